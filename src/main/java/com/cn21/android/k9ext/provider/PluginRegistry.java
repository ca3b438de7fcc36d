/*
 * A process-wide singleton that maps names to PluginFactory instances. createPlugin builds a new
 * Plugin for the account on each call, or returns null for an unknown name. Registering a name
 * again replaces its factory.
 */
package com.cn21.android.k9ext.provider;

import com.fsck.k9.Account;

import java.util.HashMap;

public class PluginRegistry {
    private static PluginRegistry instance;

    private HashMap<String, PluginFactory> factories;

    private PluginRegistry() {
        factories = new HashMap<String, PluginFactory>();
    }

    /**
     * The instance is created lazily under the class lock, so concurrent first calls all get the
     * same instance.
     */
    public static synchronized PluginRegistry getInstance() {
        if (instance == null) {
            instance = new PluginRegistry();
        }

        return instance;
    }

    public void registerFactory(String name, PluginFactory factory) {
        synchronized (factories) {
            factories.put(name, factory);
        }
    }

    public Plugin createPlugin(String name, Account account) {
        synchronized (factories) {
            PluginFactory factory = factories.get(name);
            if (factory != null) {
                return factory.create(account);
            } else {
                return null;
            }
        }
    }
}
