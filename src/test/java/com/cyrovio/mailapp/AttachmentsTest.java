package com.cyrovio.mailapp;

import static com.cyrovio.mailapp.TestSupport.addAccount;
import static com.cyrovio.mailapp.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.cyrovio.mailapp.activity.AbsAttachmentManagementActivity;
import com.cyrovio.mailapp.activity.AttachmentBackupSettingActivity;
import com.cyrovio.mailapp.activity.AttachmentDecompressActivity;
import com.cyrovio.mailapp.activity.AttachmentPreviewActivity;
import com.cyrovio.mailapp.activity.DownloadedAttachManagementActivity;
import com.cyrovio.mailapp.activity.ECloudActivity;
import com.cyrovio.mailapp.activity.LocalAttachmentManagementActivity;
import com.cyrovio.mailapp.activity.Mail189SetsaveDirActivity;
import com.cyrovio.mailapp.activity.MainActivity;
import com.cyrovio.mailapp.activity.MessageCompose;
import com.cyrovio.mailapp.activity.MessageView;
import com.cyrovio.mailapp.view.NavigationActionBar;
import com.cyrovio.mailapp.view.SingleMessageView;
import app.calendar.CalendarManager;
import com.cn21.android.utils.CommonUtils;
import com.fsck.k9.Account;
import com.fsck.k9.K9;
import com.fsck.k9.Preferences;
import com.fsck.k9.activity.MessageReference;
import com.fsck.k9.controller.MessagingController;
import com.fsck.k9.mail.Folder;
import com.fsck.k9.mail.store.LocalStore;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/**
 * Attachments of an IMAP account on a GreenMail server started here: a mail carries a text file, a
 * packed ("winmail.dat") archive and a corrupt one; the engine synchronises the inbox before each
 * job. The cloud jobs run against the stand-in (its disk belongs to a 189 account bound to the
 * calendar).
 */
@RunWith(RobolectricTestRunner.class)
public class AttachmentsTest {
    /**
     * The same address is the GreenMail login, the mail's recipient and the account's address, and
     * it names the backup folder the auto-backup tests look up.
     */
    private static final String EMAIL = "keeper@mail.example";

    /**
     * All four fields are set again by setUp before each test.
     */
    private GreenMail greenMail;
    private MimeMessage mail;
    private Application app;
    private Account account;

    @Before
    public void setUp() throws Exception {
        CloudDiskTest.forgetProcessState();
        // The fixed port 3143 must match the host and port in the account URIs built at 357 and
        // 590.
        greenMail = new GreenMail(new ServerSetup(3143, "127.0.0.1", ServerSetup.PROTOCOL_IMAP));
        greenMail.start();
        mail = new MimeMessage(Session.getInstance(new Properties()));
        mail.setFrom(new InternetAddress("sender@mail.example", "Sender"));
        mail.setRecipient(javax.mail.Message.RecipientType.TO, new InternetAddress(EMAIL));
        mail.setSubject("Files of the week");
        // Three attachments in all. The listing and reader tests count 3, and a search for "dat"
        // matches two of them: pack.dat and broken.dat.
        MimeMultipart multipart = new MimeMultipart();
        MimeBodyPart text = new MimeBodyPart();
        text.setText("Three files are attached.", "utf-8");
        multipart.addBodyPart(text);
        multipart.addBodyPart(attachment("figures.txt", "north 12\nsouth 30\n".getBytes(StandardCharsets.UTF_8), "text/plain"));
        // The archive is declared as application/ms-tnef, so the reader treats it as a package it
        // can unpack.
        multipart.addBodyPart(attachment("pack.dat", tnef("inner.txt", "packed text"), "application/ms-tnef"));
        // This part has the same type as pack.dat but text content, so unpacking it must fail.
        multipart.addBodyPart(attachment("broken.dat", "not an archive at all".getBytes(StandardCharsets.UTF_8), "application/ms-tnef"));
        mail.setContent(multipart);
        // saveChanges writes the MIME headers before delivery; without it the parts could go out
        // without their content headers.
        mail.saveChanges();
        // setUser takes the address, the login and the password. The password "secret" must match
        // the one in the account URI.
        greenMail.setUser(EMAIL, EMAIL, "secret").deliver(mail);

        app = RuntimeEnvironment.getApplication();
        // Saving and viewing attachments write to and read from external storage, so both
        // permissions are granted up front.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // A plain IMAP URI with PLAIN auth. Uri.encode turns the '@' in the login into %40, so the
        // login does not split the host part.
        account = addAccount(app, EMAIL, "imap://PLAIN:" + Uri.encode(EMAIL) + ":secret@127.0.0.1:3143");
        ((Mail189App) app).setActiveAccount(account.getUuid());
        // The sync runs synchronously with no listener, so the message is in the local store
        // before any screen is opened.
        MessagingController.getInstance(app).synchronizeMailboxSynchronous(account, account.getInboxFolderName(), null);
    }

    @After
    public void tearDown() {
        // Only GreenMail is shared. Each StandInServer is stopped in its own test's finally block.
        greenMail.stop();
    }

    @Test
    public void attachmentFolderListsSearchesOpensAndDeletes() throws Exception {
        // A bare Activity acts as the caller so the intent that launch starts can be caught from
        // its shadow.
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        AbsAttachmentManagementActivity.launch(caller, account, account.getInboxFolderName());
        Intent open = shadowOf(caller).getNextStartedActivity();
        assertEquals(LocalAttachmentManagementActivity.class.getName(), open.getComponent().getClassName());
        LocalAttachmentManagementActivity screen = Robolectric.buildActivity(LocalAttachmentManagementActivity.class, open).setup().get();
        ExpandableListView list = (ExpandableListView) screen.findViewById(IdRes.attachment_list);
        // The listing loads asynchronously, so the test polls until all three attachments appear.
        waitFor("the attachments are listed", () -> shown(list).size() == 3);
        assertTrue(shown(list).contains("figures.txt"));

        // Search: the search button opens the bar; typing filters the rows.
        screen.findViewById(IdRes.search_button).performClick();
        ((TextView) screen.findViewById(IdRes.search_edit)).setText("dat");
        // Lets the delayed filtering run. Of the three names, only figures.txt lacks "dat", which
        // leaves 2 visible rows.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
        List<String> found = shown(list);
        assertEquals(2, found.size());
        assertFalse(found.contains("figures.txt"));
        screen.onBackPressed(); // back leaves the search
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
        // The first back press only closes the search bar; the screen stays open.
        assertFalse(screen.isFinishing());

        // Open: tapping the row fetches the attachment and hands it to a viewer.
        int row = shownIndex(list, "figures.txt");
        // Child views are built fresh from the adapter, in group 0. They are fetched again at 404
        // and 409 because a view built earlier keeps the old download state.
        View view = list.getExpandableListAdapter().getChildView(0, row, false, null, list);
        view.findViewById(IdRes.item_row).performClick();
        // peek leaves the intent queued, so the get at 397 still receives it.
        waitFor("a viewer is started", () -> {
            Intent next = shadowOf(screen).peekNextStartedActivity();
            return next != null && Intent.ACTION_VIEW.equals(next.getAction());
        });
        Intent viewer = shadowOf(screen).getNextStartedActivity();
        assertEquals("text/plain", viewer.getType());
        // The content is read back through the content resolver from the viewer's data Uri and
        // must match the attachment byte for byte.
        try (java.io.InputStream in = app.getContentResolver().openInputStream(viewer.getData())) {
            assertEquals("north 12\nsouth 30\n", new String(org.apache.commons.io.IOUtils.toByteArray(in), StandardCharsets.UTF_8));
        }

        // Delete: the row's delete button drops the downloaded copy; the row stays and offers the download again.
        view = list.getExpandableListAdapter().getChildView(0, row, false, null, list);
        // While the downloaded copy exists, the status icon is hidden. After the delete, 410
        // expects it visible again, which marks the row as downloadable.
        assertEquals(View.GONE, view.findViewById(IdRes.item_status_icon).getVisibility());
        view.findViewById(IdRes.item_delete).performClick();
        // Runs the refresh that the delete posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, shown(list).size());
        view = list.getExpandableListAdapter().getChildView(0, row, false, null, list);
        assertEquals(View.VISIBLE, view.findViewById(IdRes.item_status_icon).getVisibility());
    }

    @Test
    public void saveAttachmentToChosenFolder() throws Exception {
        // mkdirs returns true only if it created the folder, so the assert also fails when the
        // folder already exists.
        File chosen = new File(K9.getAttachmentDefaultPath(), "Chosen");
        assertTrue(chosen.mkdirs());
        MessageView reader = openReader();
        SingleMessageView messageView = (SingleMessageView) reader.findViewById(IdRes.single_message_view);
        // The share button opens a bottom menu. These tests rely on item 0 being save-to-local,
        // item 1 save-to-cloud and item 2 the secondary-screen preview.
        row(messageView, "figures.txt").findViewById(IdRes.attachment_forward).performClick();
        ListView menu = (ListView) ShadowDialog.getLatestDialog().findViewById(IdRes.bottomList);
        assertEquals(app.getString(StringRes.attachment_save_to_local), menu.getAdapter().getItem(0));
        menu.performItemClick(null, 0, 0);

        // The picker was started for a result, and Robolectric does not deliver that result on its
        // own, hence the receiveResult at 441.
        ShadowActivity.IntentForResult pick = shadowOf(reader).getNextStartedActivityForResult();
        assertEquals(Mail189SetsaveDirActivity.class.getName(), pick.intent.getComponent().getClassName());
        Mail189SetsaveDirActivity dirs = Robolectric.buildActivity(Mail189SetsaveDirActivity.class, pick.intent).setup().get();
        ListView folders = dirs.getListView();
        TextView path = (TextView) dirs.findViewById(IdRes.root_path);
        // Waits until the folder list holds more than one row.
        waitFor("the folders are listed", () -> folders.getAdapter().getCount() > 1);
        // Clicks every row whose name text is exactly "Chosen"; rows with a null item are skipped.
        for (int i = 0; i < folders.getAdapter().getCount(); i++) {
            Object entry = folders.getAdapter().getItem(i);
            View rowView = folders.getAdapter().getView(i, null, folders);
            if (entry != null && "Chosen".equals(((TextView) rowView.findViewById(IdRes.cloudfile_item_name)).getText().toString())) {
                folders.performItemClick(rowView, i, i);
            }
        }
        // The path label shows the absolute path of the folder entered, which confirms the click
        // went into the chosen folder.
        waitFor("the chosen folder is entered", () -> chosen.getAbsolutePath().equals(path.getText().toString()));
        // Confirming sets the picker's result and finishes it; the result code and intent are read
        // back from its shadow.
        dirs.findViewById(IdRes.saveto).performClick();
        assertTrue(dirs.isFinishing());
        ShadowActivity dirShadow = shadowOf(dirs);
        shadowOf(reader).receiveResult(pick.intent, dirShadow.getResultCode(), dirShadow.getResultIntent());

        File saved = new File(chosen, "figures.txt");
        // A non-zero length signals the copy has started to land. The content check after it
        // compares the full bytes.
        waitFor("the attachment is saved", () -> saved.length() > 0);
        assertEquals("north 12\nsouth 30\n", new String(java.nio.file.Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void unpackPackedAttachmentAndOpenEntry() throws Exception {
        MessageView reader = openReader();
        SingleMessageView messageView = (SingleMessageView) reader.findViewById(IdRes.single_message_view);

        // A corrupt package: the app's own message, no unpack screen.
        row(messageView, "broken.dat").performClick();
        // A corrupt package only brings up a toast with the app's message.
        waitFor("the corrupt package is refused", () ->
                app.getString(StringRes.attachments_package_unwrap_need_upgrade).equals(ShadowToast.getTextOfLatestToast()));
        // The null confirms the refused package started no screen.
        assertNull(shadowOf(reader).getNextStartedActivity());

        row(messageView, "pack.dat").performClick();
        // Peeked rather than taken, so the get at 461 still finds the intent.
        waitFor("the unpack screen opens", () -> shadowOf(reader).peekNextStartedActivity() != null);
        Intent unpack = shadowOf(reader).getNextStartedActivity();
        assertEquals(AttachmentDecompressActivity.class.getName(), unpack.getComponent().getClassName());
        AttachmentDecompressActivity entries = Robolectric.buildActivity(AttachmentDecompressActivity.class, unpack).setup().get();
        ListView list = (ListView) entries.findViewById(IdRes.decompressList);
        // The archive built by tnef holds exactly one file.
        assertEquals(1, list.getAdapter().getCount());
        View entry = list.getAdapter().getView(0, null, list);
        assertEquals("inner.txt", ((TextView) entry.findViewById(IdRes.decompressItemName)).getText().toString());
        list.performItemClick(entry, 0, 0);
        // The viewer intent is read from the application's shadow, not from the unpack screen's.
        Intent viewer = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        try (java.io.InputStream in = app.getContentResolver().openInputStream(viewer.getData())) {
            assertEquals("packed text", new String(org.apache.commons.io.IOUtils.toByteArray(in), StandardCharsets.UTF_8));
        }
    }

    @Test
    public void saveAttachmentToTheCloud() throws Exception {
        // The HTTP port comes from the standin.http.port system property and defaults to 80; the
        // second argument is passed as -1.
        StandInServer server = new StandInServer(Integer.getInteger("standin.http.port", 80), -1);
        server.start();
        try {
            // The cloud disk belongs to the 189 account bound to the calendar.
            String cloudEmail = cloudAccount("13300000031@189.cn").getEmail();
            // One file is placed in folder -11L beforehand. It is the same folder id that the
            // listing count at 499 and the upload check at 501 read.
            server.ecloud.putFile(cloudEmail, -11L, "older.txt", "kept".getBytes(StandardCharsets.UTF_8));

            MessageView reader = openReader();
            SingleMessageView messageView = (SingleMessageView) reader.findViewById(IdRes.single_message_view);
            View share = row(messageView, "figures.txt").findViewById(IdRes.attachment_forward);
            // The share button must be shown and laid out with a non-zero size before it is
            // clicked.
            assertTrue(share.isShown() && share.getWidth() > 0 && share.getHeight() > 0);
            share.performClick();
            ListView menu = (ListView) ShadowDialog.getLatestDialog().findViewById(IdRes.bottomList);
            assertEquals(app.getString(StringRes.attachment_save_to_cloud), menu.getAdapter().getItem(1));
            menu.performItemClick(null, 1, 1);

            // The folder picker of the disk: confirming uploads into the folder shown.
            Intent open = shadowOf(reader).getNextStartedActivity();
            assertEquals(ECloudActivity.class.getName(), open.getComponent().getClassName());
            ECloudActivity picker = Robolectric.buildActivity(ECloudActivity.class, open).setup().get();
            ListView files = (ListView) picker.findViewById(R.id.lv_files);
            // A count of 1 means only older.txt is listed, so the disk's content has been loaded.
            waitFor("the disk is listed", () -> files.getAdapter() != null && files.getAdapter().getCount() == 1);
            picker.findViewById(R.id.ok_btn).performClick();
            // files returns a map from file name to content; the check polls until figures.txt is
            // in it.
            waitFor("the attachment reaches the disk", () -> server.ecloud.files(cloudEmail, -11L).containsKey("figures.txt"));
            assertEquals("north 12\nsouth 30\n", new String(server.ecloud.files(cloudEmail, -11L).get("figures.txt"), StandardCharsets.UTF_8));
        } finally {
            server.stop();
        }
    }

    /** The device is on Wi-Fi and the app starts: the start runs the attachment backup. */
    private void startOnWifi() {
        // Makes the active network a connected Wi-Fi one before the app starts.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Starting MainActivity is what runs the backup; the activity itself is not kept.
        Robolectric.buildActivity(MainActivity.class).setup();
    }

    @Test
    public void autoBackupUploadsTheAccountsAttachmentsOnce() throws Exception {
        StandInServer server = new StandInServer(Integer.getInteger("standin.http.port", 80), -1);
        server.start();
        try {
            Account cloud = cloudAccount("13300000041@189.cn");
            // Settings: the account's backup switch.
            AttachmentBackupSettingActivity settings = Robolectric.buildActivity(AttachmentBackupSettingActivity.class).setup().get();
            ListView accounts = (ListView) settings.findViewById(IdRes.attachmentBackupList);
            // The backup settings show a single account row.
            assertEquals(1, accounts.getAdapter().getCount());
            // Turns the backup switch on; the back press at 526 leaves the screen. 527 then reads
            // the account again from Preferences to check the setting was stored.
            accounts.getAdapter().getView(0, null, accounts).findViewById(IdRes.backupAccountCheck).performClick();
            settings.onBackPressed();
            assertTrue(Preferences.getPreferences(app).getAccount(account.getUuid()).isAttachmentBackupEnabled());

            // On Wi-Fi, the app's start backs up into a folder named after the account.
            startOnWifi();
            waitFor("the attachments are backed up", () -> {
                // The backup folder is looked up by the mail account's address under -11L. It
                // returns null until the backup creates it.
                Long folder = server.ecloud.folderId(cloud.getEmail(), -11L, EMAIL);
                return folder != null && server.ecloud.files(cloud.getEmail(), folder).size() == 3;
            });
            long folder = server.ecloud.folderId(cloud.getEmail(), -11L, EMAIL);
            assertEquals("north 12\nsouth 30\n", new String(server.ecloud.files(cloud.getEmail(), folder).get("figures.txt"), StandardCharsets.UTF_8));

            // A second start the same day uploads nothing more.
            Robolectric.buildActivity(MainActivity.class).setup();
            // Gives the second start two seconds to upload before the count is checked again. Any
            // extra upload would raise it above 3.
            Thread.sleep(2000);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(3, server.ecloud.files(cloud.getEmail(), folder).size());
        } finally {
            server.stop();
        }
    }

    @Test
    public void autoBackupKeepsTwoAttachmentsOfOneName() throws Exception {
        // The copy constructor keeps the first mail's headers, such as sender and recipient. Its
        // content is then replaced by one part holding a different figures.txt.
        MimeMessage second = new MimeMessage(mail);
        MimeMultipart multipart = new MimeMultipart();
        multipart.addBodyPart(attachment("figures.txt", "east 7\n".getBytes(StandardCharsets.UTF_8), "text/plain"));
        second.setContent(multipart);
        second.setSubject("More figures");
        second.saveChanges();
        // The user already exists, so the mail is delivered through the user manager instead of
        // setUser.
        greenMail.getUserManager().getUser(EMAIL).deliver(second);
        // Synchronises again so the local store holds both messages before the backup runs.
        MessagingController.getInstance(app).synchronizeMailboxSynchronous(account, account.getInboxFolderName(), null);
        StandInServer server = new StandInServer(Integer.getInteger("standin.http.port", 80), -1);
        server.start();
        try {
            Account cloud = cloudAccount("13300000042@189.cn");
            AttachmentBackupSettingActivity settings = Robolectric.buildActivity(AttachmentBackupSettingActivity.class).setup().get();
            ListView accounts = (ListView) settings.findViewById(IdRes.attachmentBackupList);
            accounts.getAdapter().getView(0, null, accounts).findViewById(IdRes.backupAccountCheck).performClick();
            settings.onBackPressed();
            startOnWifi();
            // Both files named figures.txt reach the disk, each with its own content.
            waitFor("both figures files are backed up", () -> {
                Long folder = server.ecloud.folderId(cloud.getEmail(), -11L, EMAIL);
                // No folder yet means the backup has not started, so the check keeps polling.
                if (folder == null) {
                    return false;
                }
                List<String> texts = new ArrayList<>();
                // Matched by content, not by name, because the two same-named files may be stored
                // under different names.
                server.ecloud.files(cloud.getEmail(), folder).values().forEach(b -> texts.add(new String(b, StandardCharsets.UTF_8)));
                return texts.contains("north 12\nsouth 30\n") && texts.contains("east 7\n");
            });
        } finally {
            server.stop();
        }
    }

    @Test
    public void previewAttachmentOfA189Mail() throws Exception {
        // Started with the default constructor, unlike the cloud tests.
        StandInServer server = new StandInServer();
        server.start();
        try {
            // The server-side preview is offered to 189 accounts.
            String email = "13300000051@189.cn";
            // A copy of the same mail goes to a GreenMail user with a 189 address, so it also
            // carries three attachments.
            greenMail.setUser(email, email, "secret").deliver(new MimeMessage(mail));
            Account owner = addAccount(app, email, "imap://PLAIN:" + Uri.encode(email) + ":secret@127.0.0.1:3143");
            ((Mail189App) app).setActiveAccount(owner.getUuid());
            // The owner is made active and synchronised first, so openReader(owner) finds its
            // message.
            MessagingController.getInstance(app).synchronizeMailboxSynchronous(owner, owner.getInboxFolderName(), null);

            MessageView reader = openReader(owner);
            SingleMessageView messageView = (SingleMessageView) reader.findViewById(IdRes.single_message_view);
            row(messageView, "figures.txt").findViewById(IdRes.attachment_forward).performClick();
            ListView menu = (ListView) ShadowDialog.getLatestDialog().findViewById(IdRes.bottomList);
            // Item 2 of the share menu must be the secondary-screen entry.
            assertEquals(app.getString(StringRes.dialog_attachment_secondary_screen), menu.getAdapter().getItem(2));
            menu.performItemClick(null, 2, 2);

            Intent open = shadowOf(reader).getNextStartedActivity();
            assertEquals(AttachmentPreviewActivity.class.getName(), open.getComponent().getClassName());
            AttachmentPreviewActivity preview = Robolectric.buildActivity(AttachmentPreviewActivity.class, open).setup().get();
            android.webkit.WebView web = (android.webkit.WebView) preview.findViewById(IdRes.attachmentWebView);
            // The preview page loads asynchronously; the test polls until the WebView has loaded
            // some URL.
            waitFor("the preview page loads", () -> shadowOf(web).getLastLoadedUrl() != null);
            // The URL is passed as the assert message, so a failure shows what was loaded.
            assertTrue(shadowOf(web).getLastLoadedUrl(), shadowOf(web).getLastLoadedUrl().contains("/attachment/preview?ticket="));
            assertFalse(preview.isFinishing());
        } finally {
            server.stop();
        }
    }

    @Test
    public void downloadedFileIsPickedIntoCompose() throws Exception {
        // The file is written straight into the download directory, so the downloaded-files picker
        // has an entry to show.
        File downloaded = new File(AppStorage.getDownloadDir(), "minutes.txt");
        java.nio.file.Files.write(downloaded.toPath(), "minutes of the meeting".getBytes(StandardCharsets.UTF_8));
        // The flag is set before compose opens.
        CommonUtils.markPrefFlag(app, "photo_permission_confirm");
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        MessageCompose.actionCompose(from, account);
        MessageCompose compose = Robolectric.buildActivity(MessageCompose.class, shadowOf(from).getNextStartedActivity()).setup().get();

        // The attach button's picker: its downloaded-files entry.
        compose.findViewById(IdRes.tips_titup).performClick();
        // Lets the attach picker dialog appear before its entries are looked up.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        // The imageActionSave entry of the attach dialog opens the downloaded-files picker for a
        // result.
        ShadowDialog.getLatestDialog().findViewById(IdRes.imageActionSave).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(compose).getNextStartedActivityForResult();
        assertEquals(DownloadedAttachManagementActivity.class.getName(), pick.intent.getComponent().getClassName());
        DownloadedAttachManagementActivity picker = Robolectric.buildActivity(DownloadedAttachManagementActivity.class, pick.intent).setup().get();
        ExpandableListView list = (ExpandableListView) picker.findViewById(IdRes.attachment_list);
        waitFor("the downloaded file is listed", () -> shown(list).contains("minutes.txt"));
        // Selects the row first; the action button at 633 then confirms and finishes the picker.
        list.getExpandableListAdapter().getChildView(0, shownIndex(list, "minutes.txt"), false, null, list)
                .findViewById(IdRes.item_row).performClick();
        ((NavigationActionBar) picker.findViewById(IdRes.navigation_bar)).getActionButton().performClick();
        assertTrue(picker.isFinishing());

        // Hands the picker's result to compose by hand, after which its adapter must hold one
        // attachment named minutes.txt.
        shadowOf(compose).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertEquals(1, compose.attachmentAdapter.attachments.size());
        assertEquals("minutes.txt", compose.attachmentAdapter.attachments.get(0).name);
    }

    /** A 189 account bound to the calendar: the cloud disk's owner. */
    private Account cloudAccount(String email) {
        // The account URI points at imap.189.cn:993 over SSL.
        Account cloud = addAccount(app, email, "imap+ssl+://PLAIN:" + Uri.encode(email) + ":secret@imap.189.cn:993");
        // Binds the account to the calendar manager, so it becomes the owner of the cloud disk.
        CalendarManager.getInstance().ensureAccount(cloud);
        return cloud;
    }

    /** The reading screen on the synchronised mail, opened as the list opens it. */
    private MessageView openReader() throws Exception {
        return openReader(account);
    }

    private MessageView openReader(Account account) throws Exception {
        // The inbox is opened READ_WRITE, and the first message is taken. In setUp's state it is
        // the only one.
        LocalStore.LocalFolder inbox = account.getLocalStore().getFolder(account.getInboxFolderName());
        inbox.open(Folder.OpenMode.READ_WRITE);
        MessageReference reference = inbox.getMessages().get(0).makeMessageReference();
        ArrayList<MessageReference> references = new ArrayList<MessageReference>();
        references.add(reference);
        Activity list = Robolectric.buildActivity(Activity.class).setup().get();
        // Uses the same start call the list uses, with a one-element reference list, then builds
        // the reader from the intent it started.
        MessageView.start(list, reference, references, null);
        MessageView reader = Robolectric.buildActivity(MessageView.class, shadowOf(list).getNextStartedActivity()).setup().get();
        SingleMessageView messageView = (SingleMessageView) reader.findViewById(IdRes.single_message_view);
        // Polls until all three attachments are in the reader's adapter, so row lookups do not
        // miss entries.
        waitFor("the attachments are shown", () -> messageView.adapter.getCount() == 3);
        return reader;
    }

    /** The reading screen's row of the named attachment. */
    private static View row(SingleMessageView messageView, String name) {
        // Scans the attachment list's current children. An AssertionError naming the missing
        // attachment fails the test if none matches.
        for (int i = 0; i < messageView.attachmentList.getChildCount(); i++) {
            View row = messageView.attachmentList.getChildAt(i);
            if (name.equals(((TextView) row.findViewById(IdRes.attachment_name)).getText().toString())) {
                return row;
            }
        }
        throw new AssertionError("no attachment row " + name);
    }

    /** Names of the visible rows of the list's first group. */
    private static List<String> shown(ExpandableListView list) {
        List<String> names = new ArrayList<>();
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        // Returns an empty list while no adapter or group exists, so a waitFor can call this
        // safely before the listing loads.
        if (adapter == null || adapter.getGroupCount() == 0) {
            return names;
        }
        for (int i = 0; i < adapter.getChildrenCount(0); i++) {
            View row = adapter.getChildView(0, i, false, null, list);
            // Rows hidden by a search filter are left out, which is how the filter test counts 2.
            if (row.findViewById(IdRes.item_row).getVisibility() == View.VISIBLE) {
                names.add(((TextView) row.findViewById(IdRes.item_name)).getText().toString());
            }
        }
        return names;
    }

    /**
     * Unlike shown, this counts hidden rows too, so the index is a child position in the adapter.
     */
    private static int shownIndex(ExpandableListView list, String name) {
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        for (int i = 0; i < adapter.getChildrenCount(0); i++) {
            View row = adapter.getChildView(0, i, false, null, list);
            if (name.equals(((TextView) row.findViewById(IdRes.item_name)).getText().toString())) {
                return i;
            }
        }
        throw new AssertionError("no row " + name);
    }

    private static MimeBodyPart attachment(String name, byte[] content, String type) throws Exception {
        MimeBodyPart part = new MimeBodyPart();
        // The data source's type becomes the part's Content-Type, for example application/ms-tnef
        // for the packed files.
        part.setDataHandler(new javax.activation.DataHandler(new ByteArrayDataSource(content, type)));
        part.setFileName(name);
        // The attachment disposition together with the file name makes the reader list the part as
        // an attachment.
        part.setDisposition(MimeBodyPart.ATTACHMENT);
        return part;
    }

    /** A packed ("winmail.dat") file holding one attached file. */
    private static byte[] tnef(String name, String content) {
        // The layout is a 4-byte value and a 2-byte value, then three attributes. The attributes
        // are a 14-byte zero block, the ASCII name with a trailing NUL, and the content as UTF-8.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        le(out, 0x223E9F78, 4);
        le(out, 1, 2);
        tnefAttribute(out, 0x00069002, new byte[14]);
        tnefAttribute(out, 0x00018010, (name + "\0").getBytes(StandardCharsets.US_ASCII));
        tnefAttribute(out, 0x0006800F, content.getBytes(StandardCharsets.UTF_8));
        return out.toByteArray();
    }

    private static void tnefAttribute(ByteArrayOutputStream out, int id, byte[] data) {
        // Each attribute is framed as one byte 2, a 4-byte id, a 4-byte length, the data, and a
        // 2-byte checksum.
        out.write(2);
        le(out, id, 4);
        le(out, data.length, 4);
        out.write(data, 0, data.length);
        // The checksum is the unsigned sum of the data bytes; only its low 16 bits are written.
        // For example, the bytes 0x01 and 0xFF sum to 256, which is written as 0x00 then 0x01.
        int sum = 0;
        for (byte b : data) {
            sum += b & 0xff;
        }
        le(out, sum, 2);
    }

    private static void le(ByteArrayOutputStream out, int value, int bytes) {
        // Writes the low-order byte first. For example, value 0x1234 with 2 bytes gives 0x34 then
        // 0x12; any bytes above the count given are dropped.
        for (int i = 0; i < bytes; i++) {
            out.write((value >> (8 * i)) & 0xff);
        }
    }
}
