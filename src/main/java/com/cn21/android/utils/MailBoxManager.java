/*
 * Loads mailbox configurations from a bundled resource into a static map keyed by mail suffix, and
 * serves lookups through a lazily created singleton.
 */
package com.cn21.android.utils;

import android.content.Context;

import com.cyrovio.mailapp.ConfigRes;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * <br>简 述：邮箱配置管理类
 * <br>功 能：邮箱配置文件的加载
 * <br>类 型：public
 */
public class MailBoxManager {
    /**
     * Static, so every instance fills and reads the same map.
     */
    private static HashMap<String, MailboxConfig> mailBoxes = new HashMap<String, MailboxConfig>();
    private static MailBoxManager instance;
    private Context context;

    public MailBoxManager(Context context) {
        this.context = context;
        loadMailBoxes();
    }

    /**
     * The first caller's context is the one kept and used for loading.
     */
    public static MailBoxManager getInstance(Context context) {
        if(instance == null) {
            instance = new MailBoxManager(context);
        }

        return instance;
    }

    private void loadMailBoxes() {
        List<MailboxConfig> configs = MailboxConfigParser.loadMailboxConfigs(context, ConfigRes.mailboxes);
        for(Iterator<MailboxConfig> iterator = configs.iterator(); iterator.hasNext();) {
            MailboxConfig config = iterator.next();
            // When two configs share a suffix, the later one replaces the earlier.
            mailBoxes.put(config.mailSuffix, config);
        }
    }

    /**
     * Returns the shared map itself; the lock covers only reading the reference.
     */
    public HashMap<String, MailboxConfig> getMailBoxes() {
        synchronized (mailBoxes) {
            return mailBoxes;
        }
    }

    /**
     * Returns null for an unknown suffix.
     */
    public MailboxConfig getMailBox(String key) {
        synchronized (mailBoxes) {
            return mailBoxes.get(key);
        }
    }
}
