package com.cyrovio.mailapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.cyrovio.mailapp.activity.CloudTransManageActivity;
import com.cyrovio.mailapp.activity.EcloudManageActivity;
import com.fsck.k9.Account;
import com.fsck.k9.Preferences;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServer;

/**
 * The cloud disk screen against the stand-in cloud API (HTTP only, in this JVM; the SDK's hosts
 * resolve to 127.0.0.1 through the run's hosts file): a file held on the disk is listed, and a
 * local file picked for upload arrives on the disk and is listed after the transfer screen closes.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudDiskTest {
    private static final String EMAIL = "cloud.user@mail.example";
    private static final long ROOT = -11L;

    private StandInServer server;

    @Before
    public void startStandIn() throws Exception {
        server = new StandInServer(Integer.getInteger("standin.http.port", 80), -1);
        server.start();
    }

    @After
    public void stopStandIn() {
        server.stop();
    }

    @Test
    public void browseAndUpload() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Preferences prefs = Preferences.getPreferences(app);
        Account account = prefs.newAccount();
        account.i(EMAIL);
        account.w("imap+ssl+://PLAIN:" + Uri.encode(EMAIL) + ":secret@imap.mail.example:993");
        account.save(prefs);
        server.ecloud.putFile(EMAIL, ROOT, "report.txt", "quarterly".getBytes(StandardCharsets.UTF_8));

        Intent start = new Intent(app, EcloudManageActivity.class).putExtra("account", account.getUuid());
        EcloudManageActivity activity = Robolectric.buildActivity(EcloudManageActivity.class, start).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.lv_files);
        waitFor("the disk is listed", () -> names(list).contains("report.txt"));

        // Upload: the bottom bar's upload button, the chooser's first entry (files), the picker's answer.
        File local = new File(app.getFilesDir(), "notes.txt");
        byte[] content = "meeting notes".getBytes(StandardCharsets.UTF_8);
        try (FileOutputStream out = new FileOutputStream(local)) {
            out.write(content);
        }
        activity.findViewById(R.id.cloud_fileupload_view).performClick();
        Dialog chooser = ShadowDialog.getLatestDialog();
        assertNotNull(chooser);
        ListView entries = (ListView) chooser.findViewById(IdRes.bottomList);
        entries.performItemClick(null, 0, 0);
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult pick = shadow.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        shadow.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(local)));

        waitFor("the upload reaches the stand-in", () -> server.ecloud.files(EMAIL, ROOT).containsKey("notes.txt"));
        assertArrayEquals(content, server.ecloud.files(EMAIL, ROOT).get("notes.txt"));

        // Closing the transfer screen reloads the folder.
        ShadowActivity.IntentForResult transfers = shadow.getNextStartedActivityForResult();
        assertEquals(CloudTransManageActivity.class.getName(), transfers.intent.getComponent().getClassName());
        shadow.receiveResult(transfers.intent, Activity.RESULT_OK, new Intent());
        waitFor("the upload is listed", () -> names(list).contains("notes.txt"));
        assertTrue(names(list).contains("report.txt"));
    }

    /** File names shown by the list's rows. */
    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            TextView name = (TextView) adapter.getView(i, null, list).findViewById(R.id.tv_fileName);
            names.add(name.getText().toString());
        }
        return names;
    }

    private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        shadowOf(Looper.getMainLooper()).idle();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out: " + what);
            }
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
