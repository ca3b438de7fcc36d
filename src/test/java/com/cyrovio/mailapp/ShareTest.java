package com.cyrovio.mailapp;

import static com.cyrovio.mailapp.TestSupport.addAccount;
import static com.cyrovio.mailapp.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import app.calendar.CalendarManager;
import com.cn21.android.utils.CommonUtils;
import com.cn21.calendar.ui.activity.EventEditActivity;
import com.cn21.okjsbridge.DWebView;
import com.cyrovio.mail189.wxapi.WXEntryActivity;
import com.cyrovio.mailapp.activity.AttachmentSaveActivity;
import com.cyrovio.mailapp.activity.MessageView;
import com.cyrovio.mailapp.activity.WebPageActivity;
import com.cyrovio.mailapp.view.SingleMessageView;
import com.fsck.k9.Account;
import com.fsck.k9.activity.MessageReference;
import com.fsck.k9.controller.MessagingController;
import com.fsck.k9.mail.Folder;
import com.fsck.k9.mail.store.LocalStore;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.imageio.ImageIO;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Sharing to other apps, payment from web pages and voice input. None of the other apps is on the
 * device unless a test installs it; the payment and speech SDKs answer unpaid / no engine.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    /**
     * The same address is the GreenMail login, the recipient and the user part of the account URI,
     * so the app logs in to the mailbox the mail was delivered to.
     */
    private static final String EMAIL = "sharer@mail.example";

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void shareAnAttachmentOfAMailToWechat() throws Exception {
        // The port must match the one in the account URI below; the server is stopped in finally
        // so a failing assertion does not leave the port bound for later tests.
        GreenMail greenMail = new GreenMail(new ServerSetup(3143, "127.0.0.1", ServerSetup.PROTOCOL_IMAP));
        greenMail.start();
        try {
            MimeMessage mail = new MimeMessage(Session.getInstance(new Properties()));
            mail.setFrom(new InternetAddress("sender@mail.example"));
            mail.setRecipient(javax.mail.Message.RecipientType.TO, new InternetAddress(EMAIL));
            mail.setSubject("Holiday photo");
            MimeMultipart multipart = new MimeMultipart();
            MimeBodyPart text = new MimeBodyPart();
            text.setText("The photo is attached.", "utf-8");
            multipart.addBodyPart(text);
            MimeBodyPart photo = new MimeBodyPart();
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            // A 4x4 RGB image is encoded in memory; png.size() is compared at the end with the
            // saved file's length, proving the shared file holds the whole attachment.
            ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", png);
            photo.setDataHandler(new javax.activation.DataHandler(new ByteArrayDataSource(png.toByteArray(), "image/png")));
            photo.setFileName("photo.png");
            // The attachment disposition makes the reader list the part as an attachment;
            // openReader waits until exactly one is listed.
            photo.setDisposition(MimeBodyPart.ATTACHMENT);
            multipart.addBodyPart(photo);
            mail.setContent(multipart);
            mail.saveChanges();
            // setUser creates the mailbox, and deliver puts the mail in its inbox before the app
            // syncs.
            greenMail.setUser(EMAIL, EMAIL, "secret").deliver(mail);
            // Storage permissions are granted before the reader opens, since the share path saves
            // the attachment to a file that is checked later.
            shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
            // Uri.encode escapes the '@' of the address, which would otherwise end the user-info
            // part of the URI early.
            Account account = addAccount(app, EMAIL, "imap://PLAIN:" + Uri.encode(EMAIL) + ":secret@127.0.0.1:3143");
            ((Mail189App) app).setActiveAccount(account.getUuid());
            // The synchronous sync fills the local store before openReader reads the first inbox
            // message.
            MessagingController.getInstance(app).synchronizeMailboxSynchronous(account, account.getInboxFolderName(), null);
            CommonUtils.markPrefFlag(app, "packageinflo_permission_confirm");
            // The reader is opened once; both share attempts below reuse it.
            MessageView reader = openReader(account);

            // Without WeChat: the app's own message, nothing is sent.
            GridView targets = openShareSheet(reader);
            // Asserting the whole list pins both the order of the four targets and that no other
            // target is offered.
            assertEquals(Arrays.asList(app.getString(StringRes.share_qq), app.getString(StringRes.share_wechat),
                    app.getString(StringRes.share_yixin_timeline), app.getString(StringRes.share_yixin)), labels(targets));
            choose(targets, app.getString(StringRes.share_wechat));
            assertEquals(app.getString(StringRes.wechatNotInstalled), ShadowToast.getTextOfLatestToast());
            // A null next activity shows that choosing WeChat while it is absent sends nothing.
            assertNull(shadowOf(app).getNextStartedActivity());

            // With WeChat installed: the request carrying the file goes to WeChat.
            installWechat();
            // A fresh sheet is opened because the first pick dismissed the flow; the same
            // attachment row is used.
            choose(openShareSheet(reader), app.getString(StringRes.share_wechat));
            Intent sent = shadowOf(app).getNextStartedActivity();
            assertEquals("com.tencent.mm", sent.getComponent().getPackageName());
            // The request is rebuilt from the intent's extras with the SDK's Bundle constructor,
            // which is how WeChat would read it.
            SendMessageToWX.Req req = new SendMessageToWX.Req(sent.getExtras());
            // The session scene is a chat, as opposed to the timeline.
            assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
            String path = ((com.tencent.mm.opensdk.modelmsg.WXImageObject) req.message.mediaObject).imagePath;
            assertTrue(path, path.endsWith("/photo.png"));
            assertEquals(png.size(), new java.io.File(path).length());
        } finally {
            greenMail.stop();
        }
    }

    @Test
    public void wechatResponseIsBroadcast() throws Exception {
        List<Intent> heard = new ArrayList<Intent>();
        // Only local broadcasts with the action "err_code" reach this receiver; each one is
        // collected in heard.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        }, new IntentFilter("err_code"));
        // WeChat answers a share through the SDK's channel to the app's entry activity.
        SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
        // Zero is the SDK's success code, so the app should report a successful share.
        resp.errCode = 0;
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        args.targetClassName = WXEntryActivity.class.getName();
        args.bundle = bundle;
        // send addresses an intent to the app's WXEntryActivity; the shadow application records it
        // instead of starting it.
        MMessageActV2.send(app, args);
        Intent fromWechat = shadowOf(app).getNextStartedActivity();
        fromWechat.putExtra("wx_token_key", "com.tencent.mm.openapi.token"); // WeChat's side of the channel
        // setup runs create, start and resume, so the entry activity has handled the response by
        // the time it returns.
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class, fromWechat).setup().get();
        assertTrue(entry.isFinishing());
        assertEquals(1, heard.size());
        // The default of -9 differs from 0, so the assertion fails if the extra is missing rather
        // than passing by accident.
        assertEquals(0, heard.get(0).getIntExtra("errNumber", -9));
        assertEquals("wechat", heard.get(0).getStringExtra("client"));
        assertEquals(app.getString(StringRes.shareSuccess), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aWebPageSharesItselfToWechatAsAWebPage() throws Exception {
        // Installing WeChat first makes the WeChat choice send a request instead of showing the
        // not-installed toast.
        installWechat();
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        WebPageActivity.start(host, "https://pay.mail.189.cn/order", true);
        WebPageActivity page = Robolectric.buildActivity(WebPageActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
        DWebView web = find(page.getWindow().getDecorView(), DWebView.class);
        // The bridge is fetched by its registered name and invoked reflectively as call(method,
        // JSON arguments, callback name), the way page script would call it.
        Object bridge = shadowOf(web).getJavascriptInterface("DEBridge");
        bridge.getClass().getMethod("call", String.class, String.class, String.class).invoke(bridge, "Social.shareAppMessage",
                "{\"title\":\"Spring offer\",\"desc\":\"Half price\",\"link\":\"https://mail.example/offer\",\"imgUrl\":\"\"}", "shared");
        // The sheet is opened asynchronously from the bridge call, so the test polls until a
        // dialog is showing.
        waitFor("the share sheet", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        choose((GridView) ShadowDialog.getLatestDialog().findViewById(IdRes.share_grid), app.getString(StringRes.share_wechat));
        SendMessageToWX.Req req = new SendMessageToWX.Req(shadowOf(app).getNextStartedActivity().getExtras());
        // The link from the JSON arguments becomes the web page object's URL.
        assertEquals("https://mail.example/offer", ((com.tencent.mm.opensdk.modelmsg.WXWebpageObject) req.message.mediaObject).webpageUrl);
    }

    @Test
    public void payFromAWebPageAnswersUnpaid() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        WebPageActivity.start(host, "https://pay.mail.189.cn/order", true);
        WebPageActivity page = Robolectric.buildActivity(WebPageActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
        DWebView web = find(page.getWindow().getDecorView(), DWebView.class);
        Object bridge = shadowOf(web).getJavascriptInterface("DEBridge");
        // call returns whether the bridge accepted the request; the payment answer arrives later
        // as evaluated script.
        boolean accepted = (Boolean) bridge.getClass().getMethod("call", String.class, String.class, String.class).invoke(bridge,
                "Social.startPay", "{\"type\":\"Alipay\",\"orderId\":\"A-17\",\"params\":{\"order\":\"total=12\"}}", "payDone");
        assertTrue(accepted);
        // The callback name passed to call, "payDone", is what the page's answer script invokes.
        waitFor("the page is told", () -> String.valueOf(shadowOf(web).getLastEvaluatedJavascript()).contains("payDone("));
        String answer = shadowOf(web).getLastEvaluatedJavascript();
        // Unpaid: the status of an order the user cancelled.
        assertTrue(answer, answer.contains("A-17") && answer.contains("\\\"result\\\":\\\"6001\\\""));
    }

    @Test
    public void voiceInputReportsNoEngine() throws Exception {
        // The calendar of a 189 account.
        Account account = addAccount(app, "13300000061@189.cn", "imap+ssl+://PLAIN:13300000061%40189.cn:secret@imap.189.cn:993");
        // The account is registered with the calendar before the edit screen opens, since that
        // screen works on the calendar's accounts.
        CalendarManager.getInstance().ensureAccount(account);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // The event starts 86400000 ms, that is 24 hours, from now.
        EventEditActivity.launch(host, 1, System.currentTimeMillis() + 86400000L, false, "", false);
        EventEditActivity edit = Robolectric.buildActivity(EventEditActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Idling the main looper runs tasks posted during setup and after the permission grant
        // before the long click.
        shadowOf(Looper.getMainLooper()).idle();
        edit.findViewById(IdRes.rn).performLongClick();
        // The long click reports through a toast, so the test polls until the latest toast has the
        // expected text.
        waitFor("the app's message", () -> app.getString(StringRes.wd).equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Opens the single synced inbox message in MessageView, started from a plain host activity
     * with a one-element list of references, and returns once the attachment row is listed.
     */
    private MessageView openReader(Account account) throws Exception {
        LocalStore.LocalFolder inbox = account.getLocalStore().getFolder(account.getInboxFolderName());
        inbox.open(Folder.OpenMode.READ_WRITE);
        // Only one mail was delivered, so index 0 is that mail.
        MessageReference reference = inbox.getMessages().get(0).makeMessageReference();
        Activity list = Robolectric.buildActivity(Activity.class).setup().get();
        MessageView.start(list, reference, new ArrayList<MessageReference>(Arrays.asList(reference)), null);
        shadowOf(list).getNextStartedActivityForResult(); // started with request code -1: drop it from that list too
        MessageView reader = Robolectric.buildActivity(MessageView.class, shadowOf(list).getNextStartedActivity()).setup().get();
        SingleMessageView messageView = (SingleMessageView) reader.findViewById(IdRes.single_message_view);
        // The attachment list fills asynchronously after the reader is set up.
        waitFor("the attachment is shown", () -> messageView.adapter.getCount() == 1);
        return reader;
    }

    /** The attachment row's share button, its menu's share entry, the download, then the share sheet. */
    private GridView openShareSheet(MessageView reader) throws Exception {
        SingleMessageView messageView = (SingleMessageView) reader.findViewById(IdRes.single_message_view);
        messageView.attachmentList.getChildAt(0).findViewById(IdRes.attachment_forward).performClick();
        ListView menu = (ListView) ShadowDialog.getLatestDialog().findViewById(IdRes.bottomList);
        // The forward entry must be the last item of the bottom menu, and it is clicked by that
        // position.
        int last = menu.getAdapter().getCount() - 1;
        assertEquals(app.getString(StringRes.attachment_forward), menu.getAdapter().getItem(last));
        menu.performItemClick(null, last, last);
        ShadowActivity.IntentForResult download = shadowOf(reader).getNextStartedActivityForResult();
        // The branch is skipped when the reader started no download; otherwise the save activity
        // is run, awaited and its result is returned to the reader, as the framework would do.
        if (download != null) {
            assertEquals(AttachmentSaveActivity.class.getName(), download.intent.getComponent().getClassName());
            AttachmentSaveActivity saver = Robolectric.buildActivity(AttachmentSaveActivity.class, download.intent).setup().get();
            waitFor("the attachment is fetched", saver::isFinishing);
            shadowOf(reader).receiveResult(download.intent, shadowOf(saver).getResultCode(), shadowOf(saver).getResultIntent());
        }
        // Idling lets the reader act on the click or the download result and show the share
        // dialog.
        shadowOf(Looper.getMainLooper()).idle();
        GridView grid = (GridView) ShadowDialog.getLatestDialog().findViewById(IdRes.share_grid);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        return grid;
    }

    /** WeChat on the device, signed with the certificate the served SDK checks. */
    private void installWechat() throws Exception {
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        wechat.versionCode = 1000;
        wechat.applicationInfo = new ApplicationInfo();
        wechat.applicationInfo.packageName = "com.tencent.mm";
        // The certificate is read from the SDK's private static field, so the fake package carries
        // the signature the SDK compares against.
        java.lang.reflect.Field certificate = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
        certificate.setAccessible(true);
        wechat.signatures = new Signature[] {new Signature((String) certificate.get(null))};
        // The package is known to the shadow package manager only; no activity of it exists.
        shadowOf(app.getPackageManager()).installPackage(wechat);
    }

    /**
     * Each cell is built with getView(i, null, grid) instead of reading on-screen children, so it
     * works before the grid has been laid out.
     */
    private static List<String> labels(GridView grid) {
        List<String> labels = new ArrayList<String>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            labels.add(((TextView) grid.getAdapter().getView(i, null, grid).findViewById(IdRes.share_item_label)).getText().toString());
        }
        return labels;
    }

    private static void choose(GridView grid, String label) {
        // The label must be present: indexOf gives -1 otherwise, and the click would refer to no
        // cell.
        int i = labels(grid).indexOf(label);
        grid.performItemClick(grid.getAdapter().getView(i, null, grid), i, i);
        // The click's posted work runs before the caller inspects toasts or started activities.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first search of the view tree that returns the first view of the type, checking a
     * parent before its children, or null when none matches.
     */
    private static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                T found = find(((android.view.ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
