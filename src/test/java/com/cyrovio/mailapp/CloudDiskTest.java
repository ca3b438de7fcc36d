/*
 * Drives the cloud disk screens in Robolectric against a StandInServer that is started before each
 * test and stopped after it, and checks both what the screens list and what the server holds. Each
 * test builds an account, seeds files on the server under an address and folder id, clicks through
 * the real views, and feeds picker and screen results back with receiveResult. Tests then wait on
 * a condition before asserting. The helpers row and names read rows by building each adapter view
 * afresh. forgetProcessState clears process-wide singletons before the server starts.
 */
package com.cyrovio.mailapp;

import static com.cyrovio.mailapp.TestSupport.addAccount;
import static com.cyrovio.mailapp.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.cyrovio.mailapp.activity.CloudTransManageActivity;
import com.cyrovio.mailapp.activity.ECloudAttachMentActivity;
import com.cyrovio.mailapp.activity.EcloudManageActivity;
import com.cyrovio.mailapp.activity.MessageCompose;
import com.cyrovio.mailapp.view.NavigationActionBar;
import com.cyrovio.mailapp.view.Text2BubblesViewGroup;
import com.fsck.k9.Account;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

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
 * local file picked for upload arrives on the disk and is listed after the transfer screen closes;
 * a folder made and then renamed through the name dialog's own OK reaches the disk;
 * files picked from the disk in compose reach the sent mail (GreenMail) as links that download them.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudDiskTest {
    /**
     * The address the server keys its files by in most tests; the mail test uses its own address.
     */
    private static final String EMAIL = "cloud.user@mail.example";
    /**
     * Folder id that files are put under and read back from on the server; files seeded here are
     * listed as soon as the screen opens, so it is the folder the screen starts in.
     */
    private static final long ROOT = -11L;

    /**
     * A new one is made in startStandIn for each test.
     */
    private StandInServer server;

    @Before
    public void startStandIn() throws Exception {
        // Runs before the server is built, so nothing a previous test left in the process is
        // reused against this one.
        forgetProcessState();
        // The HTTP port comes from the standin.http.port system property, or 80 when it is unset;
        // it must match the port the SDK dials on the hosts it resolves locally.
        server = new StandInServer(Integer.getInteger("standin.http.port", 80), -1);
        server.start();
    }

    @After
    public void stopStandIn() {
        // JUnit runs this even after a failed test, so the next test can bind the same port again.
        server.stop();
    }

    @Test
    public void browseAndUpload() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The IMAP store URI is only an account setting here; this test starts no mail server.
        Account account = addAccount(app, EMAIL, "imap+ssl+://PLAIN:" + Uri.encode(EMAIL) + ":secret@imap.mail.example:993");
        // Seeded before the activity is built, so the first listing already contains it.
        server.ecloud.putFile(EMAIL, ROOT, "report.txt", "quarterly".getBytes(StandardCharsets.UTF_8));

        Intent start = new Intent(app, EcloudManageActivity.class).putExtra("account", account.getUuid());
        // setup() takes the activity through create, start and resume, which starts the first
        // listing.
        EcloudManageActivity activity = Robolectric.buildActivity(EcloudManageActivity.class, start).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.lv_files);
        waitFor("the disk is listed", () -> names(list).contains("report.txt"));

        // Upload: the bottom bar's upload button, the chooser's first entry (files), the picker's answer.
        File local = new File(app.getFilesDir(), "notes.txt");
        // These bytes are compared with what the server holds, so the upload must not change the
        // content.
        byte[] content = "meeting notes".getBytes(StandardCharsets.UTF_8);
        try (FileOutputStream out = new FileOutputStream(local)) {
            out.write(content);
        }
        activity.findViewById(R.id.cloud_fileupload_view).performClick();
        Dialog chooser = ShadowDialog.getLatestDialog();
        assertNotNull(chooser);
        ListView entries = (ListView) chooser.findViewById(IdRes.bottomList);
        // Position 0 is the chooser's files entry; the view argument is null and the id is 0.
        entries.performItemClick(null, 0, 0);
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult pick = shadow.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        // Answers the picker with a file Uri of the local copy; RESULT_OK is what sends the
        // activity into the upload.
        shadow.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(local)));

        // Waits on the server rather than the list, because the list only reloads after the
        // transfer screen closes.
        waitFor("the upload reaches the stand-in", () -> server.ecloud.files(EMAIL, ROOT).containsKey("notes.txt"));
        assertArrayEquals(content, server.ecloud.files(EMAIL, ROOT).get("notes.txt"));

        // Closing the transfer screen reloads the folder.
        ShadowActivity.IntentForResult transfers = shadow.getNextStartedActivityForResult();
        // The upload also started the transfer screen for a result; it is the next such intent
        // after the picker's.
        assertEquals(CloudTransManageActivity.class.getName(), transfers.intent.getComponent().getClassName());
        // Returning from the transfer screen triggers the reload; report.txt must still be listed
        // afterwards.
        shadow.receiveResult(transfers.intent, Activity.RESULT_OK, new Intent());
        waitFor("the upload is listed", () -> names(list).contains("notes.txt"));
        assertTrue(names(list).contains("report.txt"));
    }

    @Test
    public void aPhotoTakenWithTheCameraIsUploaded() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Account account = addAccount(app, EMAIL, "imap+ssl+://PLAIN:" + Uri.encode(EMAIL) + ":secret@imap.mail.example:993");
        Intent start = new Intent(app, EcloudManageActivity.class).putExtra("account", account.getUuid());
        EcloudManageActivity activity = Robolectric.buildActivity(EcloudManageActivity.class, start).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.lv_files);
        // Only an adapter is awaited, since nothing was seeded and the list stays empty.
        waitFor("the disk is listed", () -> list.getAdapter() != null);

        // The chooser's third entry (camera); the camera writes the photo where it is told and,
        // like many cameras, answers without data.
        activity.findViewById(R.id.cloud_fileupload_view).performClick();
        ((ListView) ShadowDialog.getLatestDialog().findViewById(IdRes.bottomList)).performItemClick(null, 2, 2);
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult camera = shadow.getNextStartedActivityForResult();
        // Position 2 of the chooser must start an image capture.
        assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri output = camera.intent.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
        assertNotNull("the camera is told where to write", output);
        byte[] photo = "jpeg bytes".getBytes(StandardCharsets.UTF_8);
        // The photo is written through the content resolver because the output Uri can be a
        // content Uri served by FileProvider; this is why forgetProcessState clears its cached
        // roots.
        try (java.io.OutputStream out = app.getContentResolver().openOutputStream(output)) {
            out.write(photo);
        }
        // The result carries no data, so the photo can only be found at the output Uri the
        // activity chose.
        shadow.receiveResult(camera.intent, Activity.RESULT_OK, null);

        // The app picks the photo's name, so the check counts files and compares the bytes of the
        // single file.
        waitFor("the photo reaches the stand-in", () -> server.ecloud.files(EMAIL, ROOT).size() == 1);
        assertArrayEquals(photo, server.ecloud.files(EMAIL, ROOT).values().iterator().next());
    }

    @Test
    public void downloadShowsInTheTransferList() throws Exception {
        Account account = account(EMAIL);
        server.ecloud.putFile(EMAIL, ROOT, "report.txt", "quarterly".getBytes(StandardCharsets.UTF_8));
        Intent start = new Intent(RuntimeEnvironment.getApplication(), EcloudManageActivity.class).putExtra("account", account.getUuid());
        EcloudManageActivity activity = Robolectric.buildActivity(EcloudManageActivity.class, start).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.lv_files);
        waitFor("the disk is listed", () -> names(list).contains("report.txt"));

        // Tapping a file that is not on the device downloads it; the bottom bar opens the transfers.
        row(list, "report.txt").performClick();
        activity.findViewById(R.id.cloud_trans_manage_view).performClick();
        // The transfer screen is started without a result here, unlike after an upload.
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(CloudTransManageActivity.class.getName(), open.getComponent().getClassName());
        CloudTransManageActivity transfers = Robolectric.buildActivity(CloudTransManageActivity.class, open).setup().get();
        ListView downloads = (ListView) transfers.findViewById(IdRes.download_list);
        // A row counts as finished when its delete control is GONE; the row is rebuilt on each
        // check, so it shows the latest state.
        waitFor("the download is finished in the list", () -> downloads.getAdapter().getCount() == 1
                && downloads.getAdapter().getView(0, null, downloads).findViewById(IdRes.trans_delete).getVisibility() == View.GONE);
        // The tab the screen opens on shows the row.
        waitFor("the downloads are shown", () -> downloads.isShown() && downloads.getChildCount() == 1);
        // Built again for the name check and then passed to the item click.
        View done = downloads.getAdapter().getView(0, null, downloads);
        assertEquals("report.txt", ((TextView) done.findViewById(IdRes.trans_file_name)).getText().toString());

        // The finished row opens the downloaded file.
        downloads.performItemClick(done, 0, 0);
        Intent viewer = shadowOf(transfers).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        // The viewer's Uri is read back through the content resolver to prove it leads to the
        // downloaded bytes.
        try (java.io.InputStream in = activity.getContentResolver().openInputStream(viewer.getData())) {
            assertEquals("quarterly", new String(org.apache.commons.io.IOUtils.toByteArray(in), StandardCharsets.UTF_8));
        }
    }

    @Test
    public void aFolderIsMadeAndRenamedThroughTheNameDialog() throws Exception {
        Account account = account(EMAIL);
        Intent start = new Intent(RuntimeEnvironment.getApplication(), EcloudManageActivity.class).putExtra("account", account.getUuid());
        EcloudManageActivity activity = Robolectric.buildActivity(EcloudManageActivity.class, start).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.lv_files);
        // The disk is empty, so only an adapter is awaited.
        waitFor("the disk is listed", () -> list.getAdapter() != null);

        // New folder: the dialog's own OK, under the name typed.
        activity.findViewById(R.id.cloud_newfolder_view).performClick();
        nameAndConfirm("Plans");
        // The server must hold the folder before the list is checked.
        waitFor("the folder is made", () -> server.ecloud.folderId(EMAIL, ROOT, "Plans") != null);
        waitFor("the folder is listed", () -> names(list).contains("Plans"));

        // Rename: the folder's row held, the batch bar's More, Rename.
        View decor = activity.getWindow().getDecorView();
        // Measuring and laying out the window gives the ListView real children; an unlaid ListView
        // has none, and getChildAt(0) would return null.
        decor.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 720, 1280);
        // Plans is the only entry, so child 0 is its row; the long click puts the list in batch
        // mode.
        list.getChildAt(0).performLongClick();
        activity.findViewById(R.id.batch_more).performClick();
        activity.findViewById(R.id.more_rename_tv).performClick();
        nameAndConfirm("Plans 2027");
        // Only the new name is checked on the server.
        waitFor("the folder is renamed", () -> server.ecloud.folderId(EMAIL, ROOT, "Plans 2027") != null);
    }

    /** Types a name into the name dialog and taps the button that shows the dialog's OK. */
    private static void nameAndConfirm(String name) {
        // The dialog most recently shown, which is the name dialog the previous click opened.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(IdRes.inputText)).setText(name);
        TextView ok = (TextView) dialog.findViewById(IdRes.positiveButton);
        // The button must show the app's plain_ok text, so that a different button with the same
        // id fails here.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.plain_ok), ok.getText().toString());
        ok.performClick();
    }

    @Test
    public void cloudFilesAttachedToAMailReachItAsLinks() throws Exception {
        String email = "13300000021@189.cn";
        // Its own address keeps this test's disk files and mailbox apart from the other tests.
        Account account = account(email);
        // SMTP on 3025 and POP3 on 3110, both on loopback, so that sending and the account's store
        // stay in this JVM.
        GreenMail mail = new GreenMail(new ServerSetup[] {new ServerSetup(3025, "127.0.0.1", ServerSetup.PROTOCOL_SMTP),
                new ServerSetup(3110, "127.0.0.1", ServerSetup.PROTOCOL_POP3)});
        mail.start();
        mail.setUser(email, email, "secret");
        // The account is repointed at GreenMail and saved, so compose sends through it.
        account.setStoreUri("pop3://" + Uri.encode(email) + ":secret@127.0.0.1:3110");
        account.setTransportUri("smtp://" + Uri.encode(email) + ":secret:PLAIN@127.0.0.1:3025");
        account.save(com.fsck.k9.Preferences.getPreferences(RuntimeEnvironment.getApplication()));
        server.ecloud.putFile(email, ROOT, "plan.txt", "the plan".getBytes(StandardCharsets.UTF_8));
        server.ecloud.putFile(email, ROOT, "budget.txt", "the budget".getBytes(StandardCharsets.UTF_8));
        // The flag is marked before compose starts, so the picker flow below runs with it already
        // set.
        com.cn21.android.utils.CommonUtils.markPrefFlag(RuntimeEnvironment.getApplication(), "photo_permission_confirm");
        // A plain Activity launches compose, so the intent it starts can be captured and replayed
        // into a built MessageCompose.
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        MessageCompose.actionCompose(from, account);
        MessageCompose compose = Robolectric.buildActivity(MessageCompose.class, shadowOf(from).getNextStartedActivity()).setup().get();

        // The attach button's picker: its cloud entry opens the cloud disk for picking.
        compose.findViewById(IdRes.tips_titup).performClick();
        // Lets main-looper work queued by the click run for 100 ms, so the picker dialog is the
        // latest one.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        ShadowDialog.getLatestDialog().findViewById(IdRes.imageActionForward).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(compose).getNextStartedActivityForResult();
        assertEquals(ECloudAttachMentActivity.class.getName(), pick.intent.getComponent().getClassName());
        ECloudAttachMentActivity cloud = Robolectric.buildActivity(ECloudAttachMentActivity.class, pick.intent).setup().get();
        ListView list = (ListView) cloud.findViewById(R.id.lv_files);
        waitFor("the disk is listed", () -> names(list).contains("plan.txt"));
        row(list, "plan.txt").performClick();
        row(list, "budget.txt").performClick();
        ((NavigationActionBar) cloud.findViewById(R.id.navigation_bar)).getRightButton().performClick();
        // The pick is confirmed once the cloud activity is finishing and its result is set.
        waitFor("the pick is confirmed", cloud::isFinishing);

        // Activities built apart do not pass results to each other here, so the cloud activity's
        // result code and intent are handed to compose by hand.
        shadowOf(compose).receiveResult(pick.intent, shadowOf(cloud).getResultCode(), shadowOf(cloud).getResultIntent());
        // One attachment for each of the two rows tapped.
        assertEquals(2, compose.attachmentAdapter.attachments.size());

        // Sent, the mail links both files; each link downloads the file from the stand-in.
        Text2BubblesViewGroup to = (Text2BubblesViewGroup) compose.findViewById(IdRes.cc_bcc);
        to.getInputField().setText("receiver@example.test,");
        ((TextView) compose.findViewById(IdRes.subject)).setText("Plan and budget");
        ((NavigationActionBar) compose.findViewById(IdRes.actionBar)).getActionButton().performClick();
        // Runs main-looper work queued by the send before waiting on GreenMail.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
        waitFor("the mail arrives", () -> mail.getReceivedMessages().length == 1);
        // The body is read before GreenMail stops, since its received messages belong to the
        // server.
        String body = text(mail.getReceivedMessages()[0]);
        mail.stop();
        for (String[] file : new String[][] {{"plan.txt", "the plan"}, {"budget.txt", "the budget"}}) {
            java.util.regex.Matcher link = java.util.regex.Pattern.compile("href=\"([^\"]+)\"[^>]*>" + file[0]).matcher(body);
            assertTrue(body, link.find());
            // Each link is opened over plain HTTP and must resolve to the local server to return
            // the file's text.
            try (java.io.InputStream in = new java.net.URL(link.group(1)).openStream()) {
                assertEquals(file[1], new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
    }

    private static Account account(String email) {
        Application app = RuntimeEnvironment.getApplication();
        // The storage grant and the same IMAP store URI as the upload tests; callers that need a
        // real mail server change the URIs afterwards.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Account account = addAccount(app, email, "imap+ssl+://PLAIN:" + Uri.encode(email) + ":secret@imap.mail.example:993");
        return account;
    }

    /**
     * Each test gets a new app, storage and stand-in, but the process keeps the cloud session, the
     * transfer manager of the last account and the file provider's roots: drop them.
     */
    static void forgetProcessState() throws Exception {
        // Dropping the current session makes the next screen log in again against this test's
        // server.
        com.cn21.ecloud.service.SessionManager.get().setCurSession(null);
        com.cyrovio.mailapp.service.TransferManagerHolder.getInstance().release();
        // FileProvider caches its path roots in the static sCache map; reflection empties it so
        // roots built for an earlier test's storage are not reused.
        java.lang.reflect.Field roots = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
    }

    /** The list's row of the named file. */
    private static View row(ListView list, String name) {
        // Each row is built with a null convert view, so every call inflates a fresh view that
        // reflects the adapter's current data.
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            if (name.equals(((TextView) row.findViewById(R.id.tv_fileName)).getText().toString())) {
                return row;
            }
        }
        // A missing row fails the test here instead of with a null click.
        throw new AssertionError("no row " + name);
    }

    /** The text of a mail's parts. */
    private static String text(javax.mail.Part part) throws Exception {
        // Multiparts are walked recursively and their parts joined in order, so nested
        // alternatives all end up in one string.
        Object content = part.getContent();
        if (content instanceof javax.mail.Multipart) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < ((javax.mail.Multipart) content).getCount(); i++) {
                sb.append(text(((javax.mail.Multipart) content).getBodyPart(i)));
            }
            return sb.toString();
        }
        // Non-multipart content goes through String.valueOf, so text parts give their text and any
        // other object gives its toString.
        return String.valueOf(content);
    }

    /** File names shown by the list's rows. */
    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        // A null adapter gives an empty list, so waitFor can call this before the first listing
        // arrives.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            TextView name = (TextView) adapter.getView(i, null, list).findViewById(R.id.tv_fileName);
            names.add(name.getText().toString());
        }
        return names;
    }
}
