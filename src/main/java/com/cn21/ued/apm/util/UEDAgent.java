/*
 * Gives the install a lasting id and journals its UI and network events. uxStartAgent must run
 * first, directly or through init. It loads or creates the id and starts a single-thread writer.
 * Each hook builds one line on the caller's thread through record, and the writer appends lines in
 * call order. appContext, writer, uxId and userId are static state shared by all methods. Start,
 * release, setUserId and record hold the class lock while they use this state.
 */
package com.cn21.ued.apm.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.cn21.ued.apm.config.AgentSettings;
import com.cn21.ued.apm.core.AppGlobals;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * User-experience agent: gives the install its uxid and keeps a journal of the app's pages,
 * clicks, custom events, key-path logs and network requests (files/ued_apm/events.log, one
 * "time|type|fields" line each, restarted when it passes 1 MB). Nothing is recorded before
 * uxStartAgent or after uxReleaseAgent.
 */
public final class UEDAgent {
    /**
     * Equals 1048576 bytes and is checked before each write. Once the file reaches this size, the
     * next write opens it without append, so the journal restarts with that single line.
     */
    private static final long MAX_JOURNAL = 1024 * 1024;
    /**
     * Never cleared by uxReleaseAgent, so after a release init does not start the agent again, and
     * record drops entries because writer is null.
     */
    private static Context appContext;
    /**
     * Null before start and after release. record returns early while it is null, so it also
     * switches recording on and off.
     */
    private static ExecutorService writer;
    private static String uxId;
    /**
     * Written as the third field of every line, empty until setUserId is called.
     */
    private static String userId = "";

    private UEDAgent() {
    }

    public static synchronized void uxStartAgent(Context context) {
        // Keeping the application context rather than the caller's activity avoids holding that
        // activity. The same context is handed to AgentSettings and AppGlobals.
        appContext = context.getApplicationContext();
        AgentSettings.context = appContext;
        AppGlobals.appContext = appContext;
        SharedPreferences prefs = appContext.getSharedPreferences("ued_apm", Context.MODE_PRIVATE);
        uxId = prefs.getString("uxid", null);
        // On first start a random UUID with its dashes removed (32 hex characters) is stored.
        // apply saves it in the background, and uxId already holds it in memory.
        if (uxId == null) {
            uxId = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("uxid", uxId).apply();
        }
        // A repeated start reuses the running executor, so queued lines keep their order. A start
        // after release creates a new executor.
        if (writer == null)
            writer = Executors.newSingleThreadExecutor();
        // Must come after the writer exists, or record would drop the entry.
        record("start", appContext.getPackageName());
    }

    public static synchronized void uxReleaseAgent() {
        // Queued before shutdown so it is still written. shutdown lets queued writes finish but
        // refuses new ones, and the null makes later record calls return at once.
        record("release");
        if (writer != null) {
            writer.shutdown();
            writer = null;
        }
    }

    /** The install's uxid; null until the agent has started. */
    public static synchronized String getUxId() {
        return uxId;
    }

    public static synchronized void setUserId(String id) {
        // A null id is stored as "". The "user" line carries the new id twice, because record
        // reads userId after this assignment.
        userId = id == null ? "" : id;
        record("user", userId);
    }

    public static void init(Activity activity) {
        // Starts the agent lazily from the first activity when the app did not start it.
        if (appContext == null)
            uxStartAgent(activity);
        record("page_create", activity.getClass().getName());
    }

    public static void onResume(Activity activity) {
        record("page_resume", activity.getClass().getName());
    }

    public static void onPause(Activity activity) {
        record("page_pause", activity.getClass().getName());
    }

    public static void onStop(Activity activity) {
        record("page_stop", activity.getClass().getName());
    }

    public static void onHomeKeyDown(int keyCode, KeyEvent event) {
        // Only home and back are kept, recorded by their numeric key code. The KeyEvent is not
        // read.
        if (keyCode == KeyEvent.KEYCODE_HOME || keyCode == KeyEvent.KEYCODE_BACK)
            record("key", String.valueOf(keyCode));
    }

    public static void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions,
                                                  int[] grantResults) {
        // Pairs names and results by index and stops at the shorter array. Each result is written
        // as its integer grant code.
        for (int i = 0; i < permissions.length && i < grantResults.length; i++)
            record("permission", permissions[i], String.valueOf(grantResults[i]));
    }

    public static void uxOnFragmentResume(Fragment fragment) {
        record("page_resume", fragment.getClass().getName());
    }

    public static void uxOnFragmentPause(Fragment fragment) {
        record("page_pause", fragment.getClass().getName());
    }

    public static void setUserVisibleHint(Fragment fragment, boolean isVisibleToUser) {
        // Visibility changes are journalled as the same resume and pause entries that pages
        // produce.
        record(isVisibleToUser ? "page_resume" : "page_pause", fragment.getClass().getName());
    }

    public static void uxOnHiddenChanged(Fragment fragment, boolean hidden) {
        record(hidden ? "page_pause" : "page_resume", fragment.getClass().getName());
    }

    public static void uxOnWindowFocusChanged(Context context, boolean hasFocus) {
        record("focus", context.getClass().getName(), String.valueOf(hasFocus));
    }

    /** Records clicks: the up event of a touch. */
    public static void uxDispatchTouchEvent(Context context, MotionEvent ev) {
        // One click is recorded per gesture, at the up event. Raw screen coordinates are
        // truncated, so 120.7, 300.2 becomes "120,300".
        if (ev.getActionMasked() == MotionEvent.ACTION_UP)
            record("click", context.getClass().getName(), (int) ev.getRawX() + "," + (int) ev.getRawY());
    }

    public static void dispatchTouchEvent(MotionEvent ev) {
        // Same as uxDispatchTouchEvent, with an empty page field.
        if (ev.getActionMasked() == MotionEvent.ACTION_UP)
            record("click", "", (int) ev.getRawX() + "," + (int) ev.getRawY());
    }

    public static void trackCustomKVEvent(Context context, String event, Map<String, String> strParams,
                                          Map<String, Double> numParams) {
        // Maps are written through toString, for example {k=v}. A null map gives an empty field.
        record("event", event, strParams == null ? "" : strParams.toString(),
                numParams == null ? "" : numParams.toString());
    }

    public static void trackKeyPathLog(String desc, String param, String info) {
        record("keypath", desc, param, info);
    }

    /** Journal entry of one failed HttpClient request (see instrumentation.HttpInstrumentation). */
    public static void httpReport(Context context, long timestamp, String url, String statusCode, String method,
                                  String connectionTimeout, String errorCode, String networkType, String totalTime,
                                  String error, String bytesReceived) {
        // This timestamp is written as a field of its own, apart from the line's leading recording
        // time.
        record("http", String.valueOf(timestamp), url, statusCode, method, connectionTimeout, errorCode, networkType,
                totalTime, error, bytesReceived);
    }

    /** Journal entry of one finished network request (see UxNetworkPerformance). */
    public static void networkReport(String... fields) {
        // The varargs array is passed through, so each element becomes one field.
        record("network", fields);
    }

    private static synchronized void record(final String type, final String... fields) {
        if (writer == null || appContext == null)
            return;
        // A line looks like "12345|focus|u1|com.example.Main|true": recording time, type, user id,
        // then the fields.
        final StringBuilder line = new StringBuilder().append(System.currentTimeMillis()).append('|').append(type)
                .append('|').append(userId);
        // Newlines become spaces so that each entry stays on one line, and null fields are written
        // as "".
        for (String f : fields)
            line.append('|').append(f == null ? "" : f.replace('\n', ' '));
        // Resolved on the caller's thread. The directory and file are touched only on the writer
        // thread.
        final File dir = new File(appContext.getFilesDir(), "ued_apm");
        writer.execute(new Runnable() {
            @Override
            public void run() {
                // If the directory is missing and cannot be made, the entry is dropped without
                // notice.
                if (!dir.isDirectory() && !dir.mkdirs())
                    return;
                File journal = new File(dir, "events.log");
                try {
                    // Appends while the file is under MAX_JOURNAL and truncates once it has
                    // reached the limit.
                    FileWriter w = new FileWriter(journal, journal.length() < MAX_JOURNAL);
                    try {
                        w.write(line.append('\n').toString());
                    } finally {
                        // Closing in finally releases the file even when write throws.
                        w.close();
                    }
                } catch (IOException e) {
                    // A failed write loses only this entry, and later entries are still attempted.
                    e.printStackTrace();
                }
            }
        });
    }
}
