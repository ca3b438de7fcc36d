/*
 * Builds a Plugin for a given account and is registered by name in PluginRegistry.
 */
package com.cn21.android.k9ext.provider;

import com.fsck.k9.Account;

public interface PluginFactory {
    Plugin create(Account account);
}
