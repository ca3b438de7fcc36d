// Replacement of the mail engine's StorageManager, written from the app's calls: tells listeners when external storage is mounted or removed.
package com.fsck.k9.mail.store;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class StorageManager {
    public interface StorageListener {
        void onMount(String providerId);
        void onUnmount(String providerId);
    }

    public static final String PROVIDER_ID = "InternalStorageProvider";
    private static StorageManager instance;
    private final List<StorageListener> listeners = new CopyOnWriteArrayList<StorageListener>();

    private StorageManager(Application app) {
        IntentFilter f = new IntentFilter();
        f.addAction(Intent.ACTION_MEDIA_MOUNTED);
        f.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        f.addAction(Intent.ACTION_MEDIA_REMOVED);
        f.addDataScheme("file");
        app.registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent i) {
                boolean mounted = Intent.ACTION_MEDIA_MOUNTED.equals(i.getAction());
                for (StorageListener l : listeners) { if (mounted) l.onMount(PROVIDER_ID); else l.onUnmount(PROVIDER_ID); }
            }
        }, f);
    }

    public static synchronized StorageManager getInstance(Application app) {
        if (instance == null) instance = new StorageManager(app);
        return instance;
    }
    public void addListener(StorageListener l) { listeners.add(l); }
    public void removeListener(StorageListener l) { listeners.remove(l); }
}
