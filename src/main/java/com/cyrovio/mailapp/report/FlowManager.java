package com.cyrovio.mailapp.report;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.os.Process;

import com.cn21.android.utils.ProgressListener;
import com.cyrovio.mailapp.Mail189App;
import com.cyrovio.mailapp.report2.AccountFlow;
import com.fsck.k9.K9;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Counts the app's network traffic per account, split into wifi and mobile bytes. Traffic is
 * read from TrafficStats where the device supports it; otherwise transfers report their sizes
 * (as a ProgressListener). Bytes since the last commit are attributed to the account that was
 * active; counters survive restarts and are dropped once their account has been reported.
 */
public final class FlowManager implements ProgressListener {
    private static FlowManager instance;
    private final int uid = Process.myUid();
    private long lastTotal = -1;
    private long pendingWifi;
    private long pendingMobile;
    private final Map<String, long[]> accounts = new HashMap<String, long[]>();
    private String currentEmail;

    public static synchronized FlowManager getInstance() {
        if (instance == null)
            instance = new FlowManager();
        return instance;
    }

    public boolean isTrafficSupported() {
        return TrafficStats.getUidRxBytes(uid) != TrafficStats.UNSUPPORTED;
    }

    /** Loads the saved counters and starts counting from the current traffic totals. */
    public synchronized void initTrafficBaseline() {
        load();
        lastTotal = isTrafficSupported() ? currentTotal() : -1;
    }

    /** Moves the traffic since the last snapshot into the pending (not yet attributed) bytes. */
    public synchronized void snapshotTraffic() {
        if (!isTrafficSupported())
            return;
        long now = currentTotal();
        if (lastTotal >= 0 && now >= lastTotal)
            addPending(now - lastTotal);
        lastTotal = now;
    }

    /** Attributes the pending bytes to the account; false when there were none. */
    public synchronized boolean commitFlow(String email) {
        snapshotTraffic();
        if (email == null || pendingWifi + pendingMobile == 0)
            return false;
        long[] counts = accounts.get(email);
        if (counts == null) {
            counts = new long[2];
            accounts.put(email, counts);
        }
        counts[0] += pendingWifi;
        counts[1] += pendingMobile;
        pendingWifi = 0;
        pendingMobile = 0;
        save();
        return true;
    }

    /** Traffic so far belongs to the previous account in use; from now on email is in use. */
    public synchronized void setEmail(String email) {
        if (currentEmail != null)
            commitFlow(currentEmail);
        currentEmail = email;
    }

    public synchronized void saveAll() {
        snapshotTraffic();
        save();
    }

    /** Queues a flow report for every account with traffic; reported accounts start again at 0. */
    public void reportFlow() throws IOException {
        Map<String, long[]> toReport;
        synchronized (this) {
            toReport = new HashMap<String, long[]>(accounts);
        }
        String ip = localIp();
        for (Map.Entry<String, long[]> e : toReport.entrySet()) {
            long[] counts = e.getValue();
            if (counts[0] + counts[1] == 0)
                continue;
            AccountFlow flow = new AccountFlow();
            flow.email = e.getKey();
            flow.userId = e.getKey();
            flow.clientIp = ip;
            flow.ssid = counts[0] > 0 ? Mail189App.wifiSsid : "";
            flow.wifiIp = counts[0] > 0 && Mail189App.onWifi ? ip : "";
            flow.mobileApn = counts[1] > 0 ? mobileApn() : "";
            flow.mobileIp = counts[1] > 0 && !Mail189App.onWifi ? ip : "";
            if (ReportManager.getInstance().reportNetFlow(flow) == 0) {
                synchronized (this) {
                    accounts.remove(e.getKey());
                    save();
                }
            }
        }
    }

    /** Bytes read (CountingInputStream); onFinish gets bytes written (FlowOutputStream). */
    @Override
    public void onProgress(long current) {
        onFinish(current);
    }

    @Override
    public synchronized void onFinish(long totalSize) {
        if (!isTrafficSupported() && totalSize > 0)
            addPending(totalSize);
    }

    private void addPending(long bytes) {
        if (Mail189App.onWifi)
            pendingWifi += bytes;
        else
            pendingMobile += bytes;
    }

    private long currentTotal() {
        return TrafficStats.getUidRxBytes(uid) + TrafficStats.getUidTxBytes(uid);
    }

    private SharedPreferences prefs() {
        return K9.app.getSharedPreferences("flow_stats", Context.MODE_PRIVATE);
    }

    private void load() {
        accounts.clear();
        for (Map.Entry<String, ?> e : prefs().getAll().entrySet()) {
            String[] parts = String.valueOf(e.getValue()).split(",");
            if (parts.length == 2)
                accounts.put(e.getKey(), new long[] {Long.parseLong(parts[0]), Long.parseLong(parts[1])});
        }
    }

    private void save() {
        SharedPreferences.Editor editor = prefs().edit().clear();
        for (Map.Entry<String, long[]> e : accounts.entrySet())
            editor.putString(e.getKey(), e.getValue()[0] + "," + e.getValue()[1]);
        editor.apply();
    }

    private static String mobileApn() {
        ConnectivityManager cm = (ConnectivityManager) K9.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        return info == null || info.getExtraInfo() == null ? "" : info.getExtraInfo();
    }

    private static String localIp() {
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress a : Collections.list(nif.getInetAddresses())) {
                    if (!a.isLoopbackAddress() && a instanceof Inet4Address)
                        return a.getHostAddress();
                }
            }
        } catch (Exception e) {
            return "";
        }
        return "";
    }
}
