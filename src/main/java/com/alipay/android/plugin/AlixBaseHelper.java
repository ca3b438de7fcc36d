/*
 * Gathers static helpers for a mail client: Base64, MIME encoded-word and address codecs, an
 * XXTEA-style cipher, DES, 3DES, HMAC and MD5 wrappers, mapping of server mail data onto K9
 * MimeMessage objects, notification, share and QR-code helpers, and SharedPreferences accessors.
 * The XXTEA pieces pair up: decryptBytes and generateXXTeaParasData pack the data with a trailing
 * length word before the forward rounds, and decryptBytes2 runs the inverse rounds and strips that
 * word. Custom headers are written and read back in pairs, such as ATTACHMENT_PARTID_MAP_HEADER,
 * X-MAILAPP-ATTACH-REFS and X-MAILAPP-MAIL-TYPE. State kept between calls lives in the static
 * deflatedBytes counter, in preference keys that one method writes and another reads, and in the
 * per-instance mMessageTrackers map, which every instance method locks on.
 */
package com.alipay.android.plugin;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import cn.com.chinatelecom.account.a.c;
import cn.com.chinatelecom.account.mulutils.a;
import cn.com.chinatelecom.account.mulutils.h;
import com.cn21.android.utils.MessageTracker;
import com.umeng.analytics.social.e;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.zip.Deflater;
import org.json.JSONObject;
import u.aly.bZ;
import u.aly.cs;
import u.aly.cx;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;
import cn.com.chinatelecom.account.mulutils.ReportJsonUtil;
import cn.com.chinatelecom.account.mulutils.StringCodec;
import com.cn21.android.utils.AttachmentHeaderCodec;
import com.cn21.android.utils.ShareUtil;
import com.cn21.sms.telecom.util.Base64Coder;
import com.cyrovio.mailapp.AppStorage;
import com.cyrovio.mailapp.Mail189App;
import com.cyrovio.mailapp.mail.local.AttachmentBodyPart;
import com.cyrovio.mailapp.mail.local.LocalMessage;
import com.cyrovio.mailapp.mail.data.Mail189AttachmentIdHeader;
import com.cyrovio.mailapp.mail.data.Mail189AttachmentInfo;
import com.cyrovio.mailapp.mail.data.Mail189MailContentData;
import com.eshore.network.stat.NetStat;
import com.fsck.k9.K9;
import com.fsck.k9.helper.NotificationBuilderHelper;
import com.fsck.k9.mail.Address;
import com.fsck.k9.mail.Flag;
import com.fsck.k9.mail.Message;
import com.fsck.k9.mail.MessagingException;
import com.fsck.k9.mail.internet.MimeBodyPart;
import com.fsck.k9.mail.internet.MimeMessage;
import com.fsck.k9.mail.internet.MimeMultipart;
import com.fsck.k9.mail.internet.MimeUtility;
import com.fsck.k9.mail.internet.TextBody;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.tencent.mm.sdk.openapi.IWXAPI;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import org.apache.james.mime4j.message.Multipart;
import org.apache.james.mime4j.message.SingleBody;
import android.telephony.TelephonyManager;
import cn.com.chinatelecom.account.mulutils.g;
import cn.com.chinatelecom.account.mulutils.k;
import com.cn21.android.utils.DecodeUtil;
import com.cn21.android.utils.PrefKeyUtil;
import com.cn21.calendar.CalendarEvent;
import com.cyrovio.mailapp.R;
import com.cyrovio.mailapp.mailapi.data.ServerSideAttachmentsHeader;
import com.fsck.k9.Account;
import com.fsck.k9.Preferences;
import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.SecretKeySpec;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.CharSet;
import org.apache.commons.lang.StringUtils;
import org.apache.james.mime4j.codec.Base64InputStream;
import org.apache.james.mime4j.codec.EncoderUtil;
import org.apache.james.mime4j.codec.QuotedPrintableInputStream;
import org.apache.james.mime4j.field.address.Group;
import org.apache.james.mime4j.field.address.Mailbox;
import org.apache.james.mime4j.util.ByteArrayBuffer;
import org.apache.james.mime4j.util.ByteSequence;
import org.apache.james.mime4j.util.CharsetUtil;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import com.cn21.android.utils.BitmapUtil;
import com.cn21.android.utils.HexUtil;
import com.cn21.android.utils.MailBoxInfo;
import com.cn21.android.utils.MailFolderInfo;
import com.cn21.android.utils.PinyinConverter;
import com.cn21.android.utils.PinyinToken;
import com.cyrovio.mailapp.StoragePaths;
import com.cyrovio.mailapp.activity.SendingSmsActivity;
import com.fsck.k9.NotificationSetting;
import com.fsck.k9.helper.NotificationBuilder;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXWebpageObject;
import im.yixin.sdk.api.IYXAPI;
import im.yixin.sdk.api.SendMessageToYX;
import im.yixin.sdk.api.YXMessage;
import im.yixin.sdk.api.YXWebPageMessageData;
import javax.crypto.Mac;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.view.Gravity;
import android.view.View;
import com.fsck.k9.helper.RequestState;
import com.fsck.k9.preferences.PreferenceUpgrader;
import com.fsck.k9.preferences.PreferenceVersion;
import java.security.Key;
import java.text.DateFormat;
import java.util.Map.Entry;
import java.util.TreeMap;

// Static resource ids and helpers for Base64 encoding, an XXTEA-style block cipher,
// deflate compression, bit operations, JSON mapping, logging and mobile traffic statistics.
public class AlixBaseHelper {

	/**
	 * Running total written by compressBytes. It is reset to 0 at the start of each call with
	 * non-empty input and grows by every chunk deflate() produces, so after the call it equals the
	 * length of the returned array. A null or empty input returns before the reset and leaves the
	 * previous value. Because it is one static field, it reflects whichever compressBytes call ran
	 * last.
	 */
	public static  int deflatedBytes;

	public static final int about_version = 2131361815;

	public static final int abbrev_bytes = 2131492864;

	public static final int abbrev_gigabytes = 2131492865;

	public static final int abbrev_kilobytes = 2131492866;

	public static final int abbrev_megabytes = 2131492867;

	public static final int abbrev_terabytes = 2131492868;

	public static final int accountField = 2131361844;

	public static final int accountSubfixLabel = 2131361845;

	public static final int account189SetupLayout = 2131361841;

	public static final int account_ct_none = 2131361842;

	public static final int account_head_layout_jewel = 2131362489;

	public static final int account_head_layout_pic = 2131362488;

	public static final int account_info_layout = 2131362486;

	public static final int account_name = 2131362491;

	public static final int account_nickname = 2131362490;

	public static final int accounts_calendar = 2131361903;

	public static final int account_delete = 2131361879;

	public static final int account_selected = 2131361877;

	public static final int action_btn = 2131362719;

	public static final int auto_focus = 2131361792;

	public static final int att_download_cancel = 2131361964;

	public static final int attachment_add_btn = 2131362572;

	public static final int attachment_download_cancel = 2131361958;

	public static final int attachment_download_progress_bar = 2131361959;

	public static final int attachment_download_progress_view = 2131361957;

	public static final int attachment_download_type = 2131361960;
	
	public static final int attachment_download_progress_view_bg = 2131230730;
	
	public static final int attachment_download_progress_text = 2131230729;

	public static final int attachment_item_LoadTextState = 2131361980;

	public static final int attachment_item_changesave = 2131361978;

	public static final int attachment_item_icon = 2131361976;

	public static final int attachment_item_info = 2131361986;

	public static final int attachment_item_info_view = 2131361985;

	public static final int attachment_item_name = 2131361981;

	public static final int attachment_item_select = 2131361974;

	public static final int attachment_item_sender = 2131361971;

	public static final int attachment_item_state = 2131361979;

	public static final int attachment_item_subject_content_view = 2131361972;

	public static final int attachment_item_subject_date = 2131361970;

	public static final int attachment_item_subject = 2131361973;

	public static final int attachment_item_subject_view = 2131361968;

	public static final int attachment_preview = 2131361987;

	public static final int attachment_rar_icon = 2130837558;

	public static final int attachment_skip = 2131362650;

	public static final int account_edit_layout = 2131361878;

	public static final int account_list_divider_closed = 2130837507;

	public static final int account_list_divider_open = 2130837508;

	public static final int account_list_switch = 2131362492;

	public static final int account_password_page = 2131362396;

	public static final int account_qrcode_cancel_image = 2131362363;

	public static final int account_qrcode_image = 2131362362;

	public static final int account_qrcode_image_share_text = 2131362867;

	public static final int account_qrcode_show_view = 2131362364;

	public static final int account_qrcode_image_view = 2131362361;

	public static final int accout_parent_view = 2131362494;

	public static final int account_title = 2131361880;

	public static final int account_settings_show_fetch_item_values_for_pop = 2131165215;

	public static final int account_settings_show_fetch_item_values = 2131165214;

	public static final int account_settings_show_fetch_item_title_for_pop = 2131165213;

	public static final int account_settings_show_fetch_item_title = 2131165212;

	public static final int account_settings_show_fetch_item_for_pop = 2131165211;

	public static final int account_settings_show_fetch_item = 2131165210;

	public static final int account_settings_display_count_values = 2131165191;

	public static final int account_settings_display_count_entries = 2131165190;

	public static final int account_settings_check_frequency_values = 2131165187;

	public static final int account_settings_check_frequency_entries = 2131165186;

	public static final int accountEdit_done = 2131361837;

	public static final int accountEdit_email = 2131361834;

	public static final int accountEdit_password = 2131361835;

	public static final int account_ct_username = 2131361838;

	public static final int account_ct_lefttime = 2131361839;

	public static final int account_ct_else = 2131361840;

	public static final int account_ct_auto = 2131361851;

	public static final int accounts_list = 2131361883;

	public static final int active_icons = 2131362247;

	public static final int account_drag_layout = 2131362497;
	public static final int account_click_bottom2 = 2131362499;
	public static final int account_setting_view = 2131362500;
	public static final int accounts_lv = 2131362498;
	public static final int account_click_bottom = 2131362493;
	public static final int account_add_image = 2131362727;
	public static final int account_add_text = 2131362728;
	public static final int account_add_div = 2131362411;
	public static final int account_image = 2131362722;
	public static final int account_div_line = 2131362723;
	public static final int accounts_sender_name = 2131362460;
	public static final int account_div = 2131362726;
	public static final int accounts_sender_name_textview = 2131362462;
	public static final int accounts_individuality_signature = 2131362463;
	public static final int accounts_individuality_signature_textview = 2131362465;
	public static final int account_sign_text = 2131362866;
	public static final int accounts_server_settings = 2131362466;
	public static final int account_item_name = 2131362724;
	public static final int accounts_server_settings_view = 2131362468;
	public static final int accounts_reminder_time = 2131361907;
	public static final int accounts_reminder_time_content = 2131361909;

	public static final int archive = 2131362990;

	public static final int attached_image_placeholder = 2130837532;

	public static final int attachment_download_complete = 2130837538;

	public static final int attachment_download_waiting = 2130837540;

	public static final int attachment_footer_appear = 2130968578;

	public static final int attachment_footer_disappear = 2130968579;

	public static final int attachment_default_icon = 2130837536;

	public static final int attachment_excel_icon = 2130837541;

	public static final int attachment_movie_icon = 2130837553;

	public static final int attachment_music_icon = 2130837554;

	public static final int attachment_pdf_icon = 2130837555;

	public static final int attachment_picture_icon = 2130837556;

	public static final int attachment_ppt_icon = 2130837557;

	public static final int attachment_word_icon = 2130837561;

	public static final int attachment_tips_view = 2131362665;

	public static final int attachment_tips_text = 2131362666;

	public static final int attachment_download_progress_line = 2131361963;

	public static final int attachment_list_item_download = 2130837549;

	public static final int attachment_list_item_download_cancel = 2130837550;

	public static final int attachment_list_item_open = 2130837551;

	public static final int attachment_grid_view = 2131362590;

	public static final int attachment_management_list = 2131361967;

	public static final int attachment_bottom_line = 2131361965;

	public static final int att_icon = 2131361956;

	public static final int att_name = 2131361961;

	public static final int att_size = 2131361962;

	public static final int avatar_choose_grid_view = 2131362404;

	public static final int avatar_image_choose_action_btn = 2130837564;

	public static final int action_view = 2131361992;

	public static final int background_exitrun_cb = 2131362893;

	public static final int background_exittips_cb = 2131362896;

	public static final int bottom_view = 2131361993;

	public static final int bubble_bottom_size = 2131296266;
	public static final int bubble_btn = 2131361988;
	public static final int additional_headers_view = 2131362660;
	public static final int automatic_synchronization_inwifi = 2131361913;
	public static final int conversation_item_time = 2131362151;
	public static final int conversation_item_picture = 2131362154;
	public static final int conversation_item_record = 2131362156;
	public static final int conversation_item_unread_type_view = 2131362161;

	public static final int agency_setholder = 2131362336;
	public static final int batch_write = 2131362083;
	public static final int batch_more = 2131362085;
	public static final int cloud_batch_bottom = 2131362203;
	public static final int cloud_fileupload_tv = 2131362105;
	public static final int cloud_newfolder_tv = 2131362106;
	public static final int cloud_trans_manage_tv = 2131362107;
	public static final int cloud_download_lv = 2131362117;
	public static final int cloud_upload_lv = 2131362116;
	public static final int cloud_upload_module = 2131362115;
	public static final int calendar_synchronous_frequency = 2131165231;
	public static final int bottom_keyboard_btn = 2131362167;

	public static final int cloud_tosave_bottom = 2131362204;
	public static final int cloud_write_bottom = 2131362202;
	public static final int cloud_more_bottom = 2131362206;
	public static final int cloud_upload_bottom = 2131362205;
	public static final int contact_cloud_list_progress_title = 2131362146;
	public static final int contact_cloud_list_loading_view = 2131362147;
	public static final int contact_cloud_list_fail = 2131362150;
	public static final int add_event = 2130837524;
	public static final int answered = 2131362659;
	public static final int agreementDialog = 2131558431;
	public static final int animator = 2131362176;


	public static final int btn_code_lock_touched_holo = 2130837587;

	public static final int btn_code_lock_default_holo = 2130837586;

	public static final int black_point = 2130837567;

	public static final int beep = 2131099648;

	public static final int batch_selectall = 2131362078;

	public static final int actionbar_background = 2131230720;

	public static final int MyDropDownListTheme = 2131558420;
	public static final int Upgrade_dateTextView = 2131362947;
	public static final int Upgrade_progressBar = 2131362904;
	public static final int account_addNew = 2131361884;
	public static final int account_setup_head_layout = 2131361843;
	public static final int action_item_text = 2131361996;
	public static final int actionbar_but_write_notxt = 2130837522;
	public static final int activity_slide_out_left = 2130968577;
	public static final int ad_image = 2131362835;
	public static final int ad_text = 2131362839;
	public static final int ad_web = 2131362836;
	public static final int add_bcc = 2131362556;
	public static final int add_bcc_speech = 2131362555;
	public static final int add_cc = 2131362549;
	public static final int add_cc_speech = 2131362548;
	public static final int add_contacts_btn = 2131362926;
	public static final int add_contacts_layout = 2131362924;
	public static final int add_content_speech = 2131362576;
	public static final int add_subject_speech = 2131362571;
	public static final int add_to = 2131362542;
	public static final int add_to_speech = 2131362541;
	public static final int agency_email_bottom_bg = 2131362330;
	public static final int agency_email_editext = 2131362329;
	public static final int agency_history_cb = 2131362334;
	public static final int agency_interval_bottom_bg = 2131362339;
	public static final int agency_interval_editext = 2131362337;
	public static final int agency_keep_cb = 2131362333;
	public static final int agency_password_editext = 2131362331;
	public static final int agency_port_bottom_bg = 2131362342;
	public static final int agency_port_editext = 2131362340;
	public static final int agency_psw_bottom_bg = 2131362332;
	public static final int agency_server_bottom_bg = 2131362341;
	public static final int agency_server_editext = 2131362338;
	public static final int alpha_offset_height = 2131296261;
	public static final int arrows_gray_right = 2130837531;
	public static final int author_description = 2131362484;
	public static final int batch_download = 2131362081;
	public static final int bcc = 2131362553;
	public static final int bcc_action_view = 2131362554;
	public static final int bcc_bottom_bg = 2131362557;
	public static final int bcc_wrapper = 2131362551;
	public static final int black_text_color = 2131230877;
	public static final int blue = 2131230733;
	public static final int blue_background = 2130837569;
	public static final int blue_button_bg = 2130837570;
	public static final int blue_sms_background = 2130837571;
	public static final int bottom_bar = 2131362391;
	public static final int bottom_btn = 2131362598;
	public static final int bottom_button_view_press_bg = 2131230739;
	public static final int bottom_photo_btn = 2131362165;
	public static final int bottom_record_btn = 2131362166;
	public static final int bottom_send_record_unwork_btn = 2131362173;
	public static final int bottom_send_record_work_btn = 2131362174;
	public static final int btn_decrypt = 2131362691;
	public static final int btn_divider = 2131361871;
	public static final int btn_ok = 2131361952;
	public static final int business_icon_126 = 2130837605;
	public static final int business_icon_139 = 2130837606;
	public static final int business_icon_163 = 2130837607;
	public static final int business_icon_189 = 2130837608;
	public static final int business_icon_21cn = 2130837609;
	public static final int business_icon_51job = 2130837610;
	public static final int business_icon_58 = 2130837611;
	public static final int business_icon_alibaba = 2130837612;
	public static final int business_icon_alipay = 2130837613;
	public static final int business_icon_amazon = 2130837614;
	public static final int business_icon_apple = 2130837615;
	public static final int business_icon_baidu = 2130837616;
	public static final int business_icon_bill = 2130837617;
	public static final int business_icon_bocomcc = 2130837618;
	public static final int business_icon_cgb = 2130837619;
	public static final int business_icon_cmbc = 2130837620;
	public static final int business_icon_ctrip = 2130837621;
	public static final int business_icon_dazhong = 2130837622;
	public static final int business_icon_fb = 2130837623;
	public static final int business_icon_ganji = 2130837624;
	public static final int business_icon_gaopeng = 2130837625;
	public static final int business_icon_huawei = 2130837626;
	public static final int business_icon_icbc = 2130837627;
	public static final int business_icon_icloud = 2130837628;
	public static final int business_icon_jd = 2130837629;
	public static final int business_icon_kaixin = 2130837630;
	public static final int business_icon_lashou = 2130837631;
	public static final int business_icon_nuomi = 2130837632;
	public static final int business_icon_pingan = 2130837633;
	public static final int business_icon_qq = 2130837634;
	public static final int business_icon_sina = 2130837635;
	public static final int business_icon_suning = 2130837636;
	public static final int business_icon_taobao = 2130837637;
	public static final int business_icon_telecom = 2130837638;
	public static final int business_icon_weibo = 2130837639;
	public static final int business_icon_weiyou = 2130837640;
	public static final int business_icon_yeah = 2130837641;
	public static final int business_icon_yihao = 2130837642;
	public static final int business_icon_yixun = 2130837643;
	public static final int calendar_account_choose_titlebar = 2131361989;
	public static final int calendar_account_listview = 2131361991;
	public static final int calendar_account_tv = 2131361906;
	public static final int calendar_accounts = 2131361904;
	public static final int calendar_actionbar = 2131362040;
	public static final int calendar_default_synchronization_time = 2131165227;
	public static final int calendar_event_all_day_cb = 2131362011;
	public static final int calendar_event_begin_date = 2131362013;
	public static final int calendar_event_begin_ll = 2131362012;
	public static final int calendar_event_begin_time = 2131362015;
	public static final int calendar_event_begin_week = 2131362014;
	public static final int calendar_event_edit_remind_values = 2131165228;
	public static final int calendar_event_edit_repeat_values = 2131165229;
	public static final int calendar_event_edit_titlebar = 2131362009;
	public static final int calendar_event_edit_week = 2131165230;
	public static final int calendar_event_end_date = 2131362017;
	public static final int calendar_event_end_ll = 2131362016;
	public static final int calendar_event_end_time = 2131362019;
	public static final int calendar_event_end_week = 2131362018;
	public static final int calendar_event_et = 2131362010;
	public static final int calendar_event_from_date = 2131362031;
	public static final int calendar_event_from_time = 2131362033;
	public static final int calendar_event_from_week = 2131362032;
	public static final int calendar_event_remind = 2131362037;
	public static final int calendar_event_remind_repeat_choose_titlebar = 2131362006;
	public static final int calendar_event_remind_time_label = 2131362021;
	public static final int calendar_event_remind_time_rl = 2131362020;
	public static final int calendar_event_repeat = 2131362038;
	public static final int calendar_event_repeat_label = 2131362023;
	public static final int calendar_event_repeat_rl = 2131362022;
	public static final int calendar_event_to_date = 2131362034;
	public static final int calendar_event_to_time = 2131362036;
	public static final int calendar_event_to_week = 2131362035;
	public static final int calendar_event_view = 2131362027;
	public static final int calendar_event_view_title = 2131362028;
	public static final int cb_crypto_signature = 2131362564;
	public static final int cb_encrypt = 2131362567;
	public static final int cb_fileSelect = 2131362188;
	public static final int cbx_agree = 2131361954;
	public static final int cc = 2131362546;
	public static final int cc_action_view = 2131362547;
	public static final int cc_bottom_bg = 2131362550;
	public static final int cc_group = 2131362654;
	public static final int cc_wrapper = 2131362544;
	public static final int center_view = 2131361934;
	public static final int check_frequency_btn = 2131362524;
	public static final int check_frequency_line = 2131362525;
	public static final int check_rule = 2131362932;
	public static final int checkversion_ll = 2131361821;
	public static final int chip = 2131362066;
	public static final int choose_dialog_item = 2131362074;
	public static final int choose_dialog_item_divider = 2131362075;
	public static final int choose_folder_list = 2131362068;
	public static final int choose_folder_name = 2131362069;
	public static final int choose_item_list = 2131362073;
	public static final int choose_item_title = 2131362072;
	public static final int choose_item_title_view = 2131362071;
	public static final int circle_background = 2131230746;
	public static final int client_official_website = 2131361823;
	public static final int client_service = 2131361819;
	public static final int client_service_view_line = 2131361818;
	public static final int client_share = 2131361816;
	public static final int cloud_batch_select_tv = 2131362080;
	public static final int cloud_else_pic = 2130837691;
	public static final int cloud_excel_pic = 2130837692;
	public static final int cloud_folder_pic = 2130837694;
	public static final int cloud_music_pic = 2130837696;
	public static final int cloud_pdf_pic = 2130837697;
	public static final int cloud_pic_pic = 2130837698;
	public static final int cloud_ppt_pic = 2130837699;
	public static final int cloud_rar_pic = 2130837700;
	public static final int cloud_synfolder_pic = 2130837701;
	public static final int cloud_trans_manager = 2130837702;
	public static final int cloud_txt_pic = 2130837703;
	public static final int cloud_uploadordown_bottom = 2131362201;
	public static final int cloud_video_pic = 2130837707;
	public static final int cloud_word_pic = 2130837708;
	public static final int cloud_write_select_tv = 2131362091;
	public static final int cloud_zip_pic = 2130837709;
	public static final int colorpicker_onedp = 2131296270;
	public static final int compose_email_action = 2131362607;
	public static final int compose_hand_draw_btn_p = 2130837717;
	public static final int compose_id = 2131362558;
	public static final int compose_postcard_action = 2131362616;
	public static final int compose_quote_text_close = 2131362582;
	public static final int compose_quote_text_open = 2131362581;
	public static final int compose_quote_toggle = 2131362580;
	public static final int compose_sms_action = 2131362612;
	public static final int compose_sms_view = 2131362611;
	public static final int contact_add_to_cloud_action = 2131361944;
	public static final int contact_add_to_cloud_view = 2131361943;
	public static final int contact_add_to_local_action = 2131361946;
	public static final int contact_add_to_local_view = 2131361945;
	public static final int contact_bottom_bar = 2131362412;
	public static final int contact_bottom_btn_first = 2131362125;
	public static final int contact_bottom_btn_second = 2131362126;
	public static final int contact_bottom_btn_third = 2131362127;
	public static final int contact_bottom_select_all_message = 2131362139;
	public static final int contact_bottom_send_mail = 2131362141;
	public static final int contact_bottom_send_message = 2131362140;
	public static final int contact_botttom_batch_bar_view = 2131362438;
	public static final int contact_charlist_btn = 2130837739;
	public static final int contact_choose_selected_checkbox = 2131362445;
	public static final int contact_company_et = 2131362431;
	public static final int contact_company_tv = 2131362422;
	public static final int contact_companyphone_tv = 2131362423;
	public static final int contact_comphone_et = 2131362432;
	public static final int contact_current_char = 2131362419;
	public static final int contact_edit_group_lv = 2131362130;
	public static final int contact_edit_group_title = 2131362129;
	public static final int contact_edit_group_title_view = 2131362128;
	public static final int contact_email = 2131361942;
	public static final int contact_email_et = 2131362428;
	public static final int contact_group_count = 2131362136;
	public static final int contact_group_icon = 2131362134;
	public static final int contact_group_list = 2131362138;
	public static final int contact_group_name = 2131362137;
	public static final int contact_group_tv = 2131362421;
	public static final int contact_group_view = 2131362429;
	public static final int contact_head_pic = 2131361939;
	public static final int contact_import_cover_action = 2131362304;
	public static final int contact_import_dialog_action_view = 2131362303;
	public static final int contact_import_dialog_progressbar = 2131362300;
	public static final int contact_import_dialog_title = 2131362298;
	public static final int contact_import_fail = 2130837756;
	public static final int contact_import_msg = 2131362302;
	public static final int contact_import_result_image = 2131362301;
	public static final int contact_import_result_view = 2131362307;
	public static final int contact_import_success = 2130837759;
	public static final int contact_item_contactemail = 2131362452;
	public static final int contact_item_contactgroup = 2131362451;
	public static final int contact_item_contactname = 2131362450;
	public static final int contact_item_head = 2131362447;
	public static final int contact_item_name_char = 2131362443;
	public static final int contact_list = 2131362925;
	public static final int contact_list_footer_view_layout = 2131362145;
	public static final int contact_list_more_bottom = 2131362441;
	public static final int contact_mobile_et = 2131362427;
	public static final int contact_mobile_tv = 2131362420;
	public static final int contact_name = 2131361941;
	public static final int contact_name_et = 2131362426;
	public static final int contact_remark_et = 2131362434;
	public static final int contact_remark_tv = 2131362424;
	public static final int contact_remark_view = 2131362433;
	public static final int contact_search_editing_status = 2131362442;
	public static final int contact_select_enable = 2131230749;
	public static final int contact_select_not_enable = 2131230750;
	public static final int contact_selected_checkbox = 2131362444;
	public static final int contact_sideBar = 2131362416;
	public static final int contact_sidebar_text = 2131230751;
	public static final int contact_summary_list = 2131362440;
	public static final int contact_to_note_send = 2131361950;
	public static final int contact_to_note_send_view = 2131361949;
	public static final int contact_to_phone_call = 2131361948;
	public static final int contact_to_phone_call_view = 2131361947;
	public static final int contacts_layout_bottom_bg = 2131362927;
	public static final int content_bottom_bg = 2131362577;
	public static final int conversation_bottom_edittext = 2131362169;
	public static final int conversation_bottom_edittext_bg = 2131362170;
	public static final int conversation_bottom_record_btn_view = 2131362172;
	public static final int conversation_bottom_send = 2131362171;
	public static final int conversation_bottom_text_view = 2131362168;
	public static final int conversation_box = 2131362153;
	public static final int conversation_lst_mail = 2131362162;
	public static final int crypto_signature = 2131362688;
	public static final int date = 2131362625;
	public static final int date_picker_text_normal = 2131230758;
	public static final int date_picker_view_animator_height = 2131296275;
	public static final int date_picker_widget = 2131362001;
	public static final int date_point_background = 2131230760;
	public static final int date_simple = 2131362648;
	public static final int day_event = 2131362179;
	public static final int day_event_list_item = 2131362177;
	public static final int day_event_time = 2131362178;
	public static final int day_no_event = 2131362180;
	public static final int day_number_select_circle_radius = 2131296276;
	public static final int day_number_size = 2131296277;
	public static final int day_thing_point_radius = 2131296278;
	public static final int debut_logo = 2131362485;
	public static final int decode = 2131361793;
	public static final int decode_failed = 2131361794;

		/**
		 * Builds standard Base64 text by hand from the UTF-8 bytes, three bytes at a time, then
		 * wraps it into 76-character lines with chunkWithCrlf and trims the final CRLF. Example:
		 * "Ma" is bytes 0x4D 0x61, padded with one zero byte to 0x4D6100. Its four 6-bit groups
		 * are 19, 22, 4 and 0, which give "TWEA". The last character came only from the pad byte,
		 * so it is replaced by "=", giving "TWE=". Empty input yields "". Line breaks inside
		 * longer output stay in the result.
		 */
		public static String encodeBase64String( String input ) {
			String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
			String encoded = "";
			byte[] bytes;
			try {
				// If UTF-8 is rejected, the platform default charset is used instead.
				bytes = input.getBytes( "UTF-8" );
			} catch ( Exception e ) {
				bytes = input.getBytes();
			}
			
			// Pad the input to a multiple of three bytes
			int padding = (3 - bytes.length % 3) % 3;
			byte[] padded = new byte[bytes.length + padding];
			System.arraycopy( bytes, 0, padded, 0, bytes.length );
			
			for ( int i = 0; i < padded.length; i += 3 ) {
				// Masking each byte with 0xFF stops sign extension. Without it, a byte such as
				// 0xC3 would turn negative and set bits that belong to the higher 6-bit groups.
				int triple = ((padded[i] & 0xFF) << 16) + ((padded[i + 1] & 0xFF) << 8) + (padded[i + 2] & 0xFF);
				encoded = new StringBuilder( String.valueOf( encoded ) )
						.append( alphabet.charAt( triple >> 18 & 0x3f ) )
						.append( alphabet.charAt( triple >> 12 & 0x3f ) )
						.append( alphabet.charAt( triple >> 6 & 0x3f ) )
						.append( alphabet.charAt( triple & 0x3f ) )
						.toString();
			}
			
			// The padding count equals the number of trailing characters that came only from zero
			// pad bytes. Those 0, 1 or 2 characters are cut and replaced by the same number of "="
			// signs before line wrapping.
			return chunkWithCrlf( new StringBuilder( String.valueOf( encoded.substring( 0, encoded.length() - padding ) ) )
					.append( "==".substring( 0, padding ) ).toString() ).trim();
		}

		public static String encodeBase64( byte[] bytes ) {
			return bytes == null ? null : c.a( bytes );
		}
		
		public static byte[] decodeBase64( String str ) {
			return str == null ? null : c.a( str );
		}
		
		
		/**
		 * Returns null when cx.d(input) is true. Otherwise it encodes the string in the named
		 * charset and deflates it through compressBytes. An unknown charset name makes getBytes
		 * throw UnsupportedEncodingException, which leaves through the declared IOException.
		 */
		public static byte[] compressString( String input, String charset ) throws IOException {
			
			return cx.d( input ) ? null : compressBytes( input.getBytes( charset ) );
			
		}
		
		/**
		 * Deflates the whole array with default Deflater settings. The output therefore carries
		 * the zlib header and checksum, and a default java.util.zip.Inflater can reverse it. Null
		 * or empty input returns null without touching deflatedBytes.
		 */
		public static byte[] compressBytes(byte[] input) throws IOException {
			
			if ( input == null || input.length <= 0 ) {
				return null;
			}
			
			Deflater deflater = new Deflater();
			deflater.setInput( input );
			
			// Tell the deflater that there is no more data to compress
			deflater.finish();
			
			// Create an expandable byte array to hold the compressed data, 
			// You cannot use an array that's the same size 
			// as the original because there is no guarantee 
			// that the compressed data will be smaller than the uncompressed data
			ByteArrayOutputStream bos = null;
			byte[] buffer = new byte[8 * 1024];
			byte[] compressedData = null;
			deflatedBytes = 0;
			try {
				bos = new ByteArrayOutputStream();
				
				// Compress the data
				while ( !deflater.finished() ) {
					// Each deflate call fills at most the 8 KB buffer. Because finish() was called
					// before the loop, looping until finished() drains all remaining output, which
					// may take several calls for large input.
					int count = deflater.deflate( buffer );
					deflatedBytes += count;
					bos.write( buffer, 0, count );
				}
				// end() frees the deflater's native memory at once instead of waiting for garbage
				// collection. The deflater cannot be used after this call.
				deflater.end();
				
				compressedData = bos.toByteArray();
			}
			finally {
				if ( null != bos ) {
					bos.close();
				}
			}
			return compressedData;
		}
		
		/**
		 * Packs bytes into little-endian 32-bit ints, four bytes per int, and zero-fills the last
		 * partial int. With includeLength, an extra final int holds the original byte count, which
		 * intsToBytes uses later to cut the padding. Example: bytes 01 02 03 04 05 give
		 * {0x04030201, 0x00000005}, or {0x04030201, 0x00000005, 5} with the length. Empty input
		 * gives an empty array, or {0} with the length.
		 */
		private static int[] bytesToInts( byte[] bytes, boolean includeLength ) {
			// Rounds the byte count up to whole ints: 5 bytes give 1 + 1 = 2 ints, and 8 bytes
			// give exactly 2.
			int n = (bytes.length & 0x03) == 0 ? (bytes.length >>> 2) : ((bytes.length >>> 2) + 1);
			int[] result = null;
			
			if ( includeLength ) {
				result = new int[n+1];
				result[n] = bytes.length;
			}
			else {
				result = new int[n];
			}
			
			int len = bytes.length;
			
			for ( int i = 0; i < len; i++ ) {
				// Byte i goes to int i/4 at bit offset 8*(i%4), so the first byte of each group is
				// the least significant. The 0xFF mask keeps negative bytes from setting the upper
				// 24 bits.
				result[i >>> 2] |= ((int)bytes[i] & 0xFF) << ((i & 3) << 3);
			}
			
			return result;
		}
		
		/**
		 * Reverses bytesToInts. Without includeLength it emits 4 bytes per int, least significant
		 * first. With includeLength, the last int is read as the wanted byte count and only that
		 * many bytes are emitted from the start, so the padding added by bytesToInts disappears.
		 */
		private static byte[] intsToBytes( int[] ints, boolean includeLength ) {
			int n = ints.length << 2;
			
			if ( includeLength ) {
				int m = ints[ints.length - 1];
				
				// The stored count must lie between 1 and 4 * ints.length. A zero, negative or
				// larger value, such as decryption with a wrong key produces, makes the method
				// return null instead of throwing.
				if ( m > n || m <= 0 ) {
					return null;
				}
				
				n = m;
			}
			
			byte[] result = new byte[n];
			
			for ( int i = 0; i < n; i++ ) {
				// The cast to byte keeps only the low 8 bits of the shifted int, which is exactly
				// the wanted byte, so no mask is needed.
				result[i] = (byte)((ints[i >>> 2] >>> ((i & 3) << 3)));
			}
			
			return result;
		}

		/**
		 * Runs the forward XXTEA rounds, with the same schedule as encryptInts. The input is
		 * packed with its byte count as a trailing int, and every int is returned as bytes, so the
		 * output has 4 * (ceil(len/4) + 1) bytes. decryptBytes2 with the same key reverses it.
		 * Null or empty input, or a null key, gives null. Example: 5 input bytes become 3 ints and
		 * then 12 output bytes.
		 */
		public static byte[] decryptBytes( byte[] input, byte[] key ) {
			if ( input == null || input.length == 0 || key == null ) {
				return null;
			}
			
			final int ONCE = 6;
			// 0x9E3779B9 equals -1640531527 as an int, the same step that encryptInts subtracts as
			// a negative constant. ONCE is the six rounds added on top of 52 / words.
			final int DELTA = 0x9E3779B9;
			int[] in = bytesToInts( input, true );
			int[] ks = bytesToInts( key, false );
			
			// Because the length int is always appended, any non-empty input yields at least two
			// ints. So n is at least 1 and the rounds always run here.
			int n = in.length - 1;
			
			if ( n > 0 ) {
				// Keys shorter than 16 bytes are zero-extended to four ints. A longer key keeps
				// its array, but only indices 0 to 3 are ever read, since p & 3 ^ e always falls
				// in that range.
				if ( ks.length < 4 ) {
					int[] t = new int[4];
					System.arraycopy( ks, 0, t, 0, ks.length );
					
					ks = t;
				}
				
				int z = in[n];
				// The round count shrinks as the block grows. Three ints (n = 2) give 52 / 3 + 6 =
				// 23 rounds, and 14 ints give 52 / 14 + 6 = 9 rounds.
				int q = 52 / (n + 1) + ONCE;
				int sum = 0;
				
				while ( q-- > 0 ) {
					sum += DELTA;
					// e takes bits 2 and 3 of the running sum. It shifts which key word each
					// position uses from round to round.
					int e = (sum >>> 2) & 3;
					
					int p;
					
					for ( p = 0; p < n; p++ ) {
						int y = in[p + 1];
						// Each word is mixed with its left neighbour z, already updated this
						// round, and its right neighbour y, not yet updated. Because + binds
						// tighter than ^, this is the XXTEA MX expression: ((z ^ k) + (y ^ sum)) ^
						// ((z >>> 5 ^ y << 2) + (y >>> 3 ^ z << 4)).
						z = in[p] += (z ^ ks[p & 3 ^ e]) + (y ^ sum) ^ (z >>> 5 ^ y << 2) + (y >>> 3 ^ z << 4);
					}
					
					int y = in[0];
					// The last word wraps around and uses the first word as its right neighbour.
					// After the loop p equals n, so the key index is n & 3 ^ e.
					z = in[n] += (ks[p & 3 ^ e] ^ z) + (y ^ sum) ^ (z >>> 5 ^ y << 2) + (y >>> 3 ^ z << 4);
				}
			}
			
			// The length int is output too, encrypted with the rest, so the receiver recovers it
			// after decryption and can cut the padding.
			return intsToBytes( in, false );
		}

		/**
		 * Returns null for a null input or key. The input's bytes in the given charset are the
		 * data for decryptBytes, and the key goes through a.a first. The resulting bytes go to a.a
		 * for the returned string. An unknown charset name throws UnsupportedEncodingException.
		 */
		public static String decryptString(String input, String charset, String key) throws UnsupportedEncodingException {
			
			if ( input == null || key == null ) {
				return null;
			}
			
			byte[] bytes = input.getBytes( charset );
			byte[] k = a.a( key );
			byte[] result = decryptBytes( bytes, k );
			
			return a.a( result );
		}
		
		// Builds an instance of the class and fills its public fields from the matching JSON keys
		public static Object fromJson( JSONObject json, Class classz ) {
			Object instance = null;
			// getFields returns only public fields, including inherited ones, so private and
			// protected fields are never filled.
			Field[] fields = classz.getFields();
			try {
				// newInstance needs an accessible no-argument constructor. If it fails, instance
				// stays null, each later set on a key present in the JSON throws and is caught,
				// and null is returned.
				instance = classz.newInstance();
			} catch (Exception e) {
				h.a(e);
			}
			
			for ( int i = 0; i < fields.length; i ++ ) {
				String name = fields[i].getName();
				try {
					if ( json.has( name ) ) {
						// The field name chooses the JSON accessor. result, status, userType and
						// gender are read as Integer; expiresIn, userId and userTokenExpiresIn are
						// read as Long; every other name is read as String. Field.set unboxes the
						// wrapper for a primitive field. A type mismatch throws, is caught for
						// that one field, and the loop goes on to the next field.
						if ( name.equals( "result" ) || name.equals( "status" ) || name.equals( "userType" ) || name.equals( "gender" )) {
							Integer value = json.getInt(name );
							fields[i].set(instance, value );
						}
						else if ( name.equals( "expiresIn" ) || name.equals( "userId" ) || name.equals( "userTokenExpiresIn" )) {
							Long value = json.getLong( name );
							fields[i].set(instance, value );
						}
						else if ( name.equals( "birthday" ) ) {
							 String value = json.getString( name );
							 fields[i].set( instance, value );
						}
						else if ( name.equals( "appDetailDesc" ) ) {
							 String value = json.getString( name );
							 fields[i].set( instance, value );
						}
						else {
							String value =  json.getString( name );
							fields[i].set( instance, value );
						}
					}
				}
				catch ( Exception e ) {
					h.a(e);
				}
			}
			return instance;
		}

		/**
		 * Formats in the device's default time zone, with a new formatter on each call so that
		 * threads never share one SimpleDateFormat. A null date throws.
		 */
		public static String formatDateTime( Date date ) {
			SimpleDateFormat formatter = new SimpleDateFormat( "yyyyMMdd HH:mm:ss" );
			return formatter.format( date );
		}
		
  /**
   * Tests bit pos, with 0 the least significant bit. b is sign-extended to int first, so positions
   * 8 to 31 report the sign of a negative byte.
   */
  public static boolean isBitSet(byte b, int pos) {
    return (b & (1 << pos)) != 0;
  }

  /**
   * Returns a changed copy, because Java passes the byte by value and the caller must store the
   * result. Example: setBit((byte) 0x01, 3, true) gives 0x09, and setBit((byte) 0x09, 0, false)
   * gives 0x08.
   */
  public static byte setBit(byte b, int pos, boolean value) {
    if (value) {
      b |= (1 << pos);
    } else {
      b &= ~(1 << pos);
    }
    return b;
  }

  /**
   * Same test for an int. Java masks the shift count to its low 5 bits, so pos 32 behaves like pos
   * 0.
   */
  public static boolean isBitSet(int b, int pos) {
    return (b & (1 << pos)) != 0;
  }

  /**
   * The int form of setBit follows the same by-value rule and shift masking. For example,
   * setBit(0, 31, true) gives Integer.MIN_VALUE.
   */
  public static int setBit(int b, int pos, boolean value) {
    if (value) {
      b |= (1 << pos);
    } else {
      b &= ~(1 << pos);
    }
    return b;
  }

  /**
   * Trackers are keyed by the tracker's own uid, so a second tracker with the same uid replaces
   * the first. Every access in this class locks on the map itself, and outside code that touches
   * this public field needs the same lock.
   */
  public HashMap<String, MessageTracker> mMessageTrackers = new HashMap<String, MessageTracker>();
  private String mFolderName;

  public AlixBaseHelper(String folderName)
  {
  }

  /**
   * Opens the private (mode 0) file "umeng_general_config". getTrafficStats keeps its byte
   * baselines there under "uptr" and "dntr".
   */
  public static SharedPreferences getGeneralConfigPrefs(Context context)
  {
    return context.getSharedPreferences("umeng_general_config", 0);
  }

  // Returns the received/sent bytes since the previous call, or null when unavailable
  public static bZ getTrafficStats(Context c)
  {
    bZ stats = null;
    try {
      stats = new bZ();
      long[] trafficStats = null;
      // TrafficStats is found by name, and its per-uid counters are called through reflection with
      // a null receiver because they are static. Any lookup or invocation failure lands in the
      // catch below and gives null.
      Class trafficStatsc = Class.forName("android.net.TrafficStats");
      Method uidRxBytesM = 
        trafficStatsc.getMethod("getUidRxBytes", new Class[] { Integer.TYPE });
      Method uidTxBytesM = 
        trafficStatsc.getMethod("getUidTxBytes", new Class[] { Integer.TYPE });

      int uid = c.getApplicationInfo().uid;
      if (uid == -1) {
        trafficStats = null;
      }
      else trafficStats = new long[] { ((Long)uidRxBytesM.invoke(null, new Object[] { Integer.valueOf(uid) })).longValue(), ((Long)uidTxBytesM.invoke(null, new Object[] { Integer.valueOf(uid) })).longValue() };

      // A counter of zero or less, such as the -1 that TrafficStats reports when unsupported,
      // means there is no usable total. In that case nothing is stored and null is returned.
      if (trafficStats[0] <= 0L) {
        return null; }
      if (trafficStats[1] <= 0L) return null;

      SharedPreferences prefs = getGeneralConfigPrefs(c);
      // The previous totals are read before they are overwritten. A value of -1 marks that no
      // earlier call stored one.
      long tcs_ = prefs.getLong("uptr", -1L);
      long rcs_ = prefs.getLong("dntr", -1L);

      // The current totals are saved on every call that gets this far, so each call measures from
      // the previous one. "uptr" holds sent bytes (index 1) and "dntr" holds received bytes (index
      // 0).
      prefs.edit().putLong("uptr", trafficStats[1]).putLong("dntr", trafficStats[0]).commit();

      // The first call has no baseline, so it only records the totals and returns null.
      if ((tcs_ <= 0L) || (rcs_ <= 0L)) return null;

      // Computes the deltas since the baseline. With stored received 1000 and sent 400, and
      // current 1500 and 600, the deltas are 500 received and 200 sent. A counter that went down,
      // as after a reset, gives a non-positive delta and therefore null.
      trafficStats[0] -= rcs_;
      trafficStats[1] -= tcs_;

      if (trafficStats[0] <= 0L) {
        return null; }
      if (trafficStats[1] <= 0L) return null;
      // The received delta goes to stats.b and the sent delta to stats.a. The long-to-int cast
      // keeps only the low 32 bits, so a delta above Integer.MAX_VALUE wraps.
      stats.b = (int)trafficStats[0];
      stats.ar(true);
      stats.a = (int)trafficStats[1];
      stats.a(true);
    }
    catch (Exception e) {
      cs.e("MobclickAgent", "sdk less than 2.2 has get no traffic");
      stats = null;
    }

    return stats;
  }

  /**
   * Logs at info level, not debug, and only when e.v is true.
   */
  public static void logDebug(String tag, String msg)
  {
    if (e.v)
      Log.i(tag, msg);
  }

/**
 * Opens the preferences file with the given name in private mode (0).
 */
public static SharedPreferences getPrefs(Context context, String packageName) {
    SharedPreferences settings = context.getSharedPreferences(
            packageName, 0);
    return settings;
}
	public static final int name = 2131362070;
	public static final int progress = 2131362763;
	public static final int progress_bar = 2131362217;
	public static final int progress_text = 2131362184;
	public static final int progress_view = 2131362824;
	public static final int prompt_layout = 2131362597;
	public static final int pull_to_refresh_image = 2131362837;
	public static final int pull_to_refresh_progress = 2131362841;
	public static final int pull_to_refresh_progress_image = 2131362840;
	public static final int pull_to_refresh_text = 2131362842;
	public static final int pull_to_refresh_view_defalut_height = 2131296317;
	public static final int pull_to_refresh_view_max_height = 2131296318;
	public static final int pull_to_refreshing_view_height = 2131296319;
	public static final int quick_register = 2131361850;
	public static final int quick_reply_aciotn = 2131362695;
	public static final int quick_reply_content = 2131362693;
	public static final int quick_reply_layout = 2131362675;
	public static final int quick_reply_view = 2131362692;
	public static final int quit = 2131361802;
	public static final int quoted_html = 2131362588;
	public static final int quoted_text = 2131362587;
	public static final int quoted_text_bar = 2131362583;
	public static final int quoted_text_delete = 2131362586;
	public static final int quoted_text_edit = 2131362585;
	public static final int quoted_text_show = 2131362579;
	public static final int recipient_dropdown_item = 2130903249;
	public static final int record_action_background = 2130838138;
	public static final int record_add_to_attachment = 2130838140;
	public static final int record_add_to_attachment_unable = 2130838141;
	public static final int record_animation_icon_in = 2131362848;
	public static final int record_animation_icon_out = 2131362847;
	public static final int record_cancel = 2131362852;
	public static final int record_default_background = 2130838149;
	public static final int record_play_background = 2130838153;
	public static final int record_recall_action = 2130838155;
	public static final int record_recall_action_unable = 2130838156;
	public static final int record_stop_play_background = 2130838158;
	public static final int record_time_text = 2131362850;
	public static final int record_type_icon = 2131362849;
	public static final int record_type_text = 2131362851;
	public static final int refresh_iv = 2131362183;
	public static final int register_pwd_et = 2131362902;
	public static final int remind_repeat_item_cb = 2131362025;
	public static final int remind_repeat_item_tv = 2131362024;
	public static final int remind_repeat_view = 2131362026;
	public static final int reply = 2131362983;
	public static final int reply_all = 2131362984;
	public static final int reply_type_btn = 2131362232;
	public static final int restart_preview = 2131361803;
	public static final int result_view = 2131230844;
	public static final int return_back = 2130838162;
	public static final int return_scan_result = 2131361804;
	public static final int right_line = 2131362114;
	public static final int save_btn = 2131362823;
	public static final int save_cancel = 2131362098;
	public static final int save_ok = 2131362097;
	public static final int save_path_titlebar = 2131362314;
	public static final int search_all_msg = 2131362631;
	public static final int search_bar_contact_layout = 2131362855;
	public static final int search_bar_layout = 2131362853;
	public static final int search_bar_tips_view = 2131362854;
	public static final int search_local_contact_count = 2131362856;
	public static final int search_sender_msg = 2131362633;
	public static final int search_subject_msg = 2131362632;
	public static final int searchview_appear = 2130968587;
	public static final int searchview_disappear = 2130968588;
	public static final int section_title_background = 2131230851;
	public static final int select = 2131165246;
	public static final int select_all = 2131362316;
	public static final int select_all_tv = 2131362317;
	public static final int select_to_do = 2131362318;
	public static final int select_todo_iv = 2131362319;
	public static final int select_todo_tv = 2131362320;
	public static final int selected_checkbox = 2131362620;
	public static final int sender_textview_bg_blue = 2130838175;
	public static final int sender_textview_bg_blue_deep = 2130838176;
	public static final int sender_textview_bg_red = 2130838177;
	public static final int sender_title = 2131361864;
	public static final int server_synchronization = 2130838178;
	public static final int set_listview = 2131362286;
	public static final int set_path_show = 2131362321;
	public static final int set_singlelist_item_view = 2131362888;
	public static final int seta_account_header = 2131362870;
	public static final int seta_account_info = 2131362868;
	public static final int seta_account_name = 2131362871;
	public static final int seta_toasTv = 2131362872;
	public static final int setcancel = 2131362343;
	public static final int setuser_mailbox = 2131362395;
	public static final int setuser_mailbox_view = 2131362394;
	public static final int share_else = 2131362907;
	public static final int share_mail = 2131362905;
	public static final int share_sms = 2131362906;
	public static final int share_weixin_action = 2131362956;
	public static final int share_weixin_public_action = 2131362957;
	public static final int share_yixin_action = 2131362958;
	public static final int share_yixin_public_action = 2131362959;
	public static final int show_pictures = 2131362662;
	public static final int show_pictures_section = 2131362661;
	public static final int sidebar_search_btn = 2130838190;
	public static final int simcardoptor = 2131362897;
	public static final int singlelist_item_cb = 2131362885;
	public static final int singlelist_item_tv = 2131362884;
	public static final int singlelist_item_tv1 = 2131362886;
	public static final int singlelist_item_tv2 = 2131362887;
	public static final int singlelist_item_view = 2131362181;
	public static final int singlemessage_empty_content = 2131296328;
	public static final int singnature_title = 2131361852;
	public static final int skip_btn = 2131362822;
	public static final int sms_body = 2131362928;
	public static final int sms_counter = 2131362929;
	public static final int sms_interface_linearlayout = 2131362922;
	public static final int sms_permission_agreement = 2131362942;
	public static final int sms_permission_btn_ok = 2131362943;
	public static final int sms_permission_titlebar = 2131362940;
	public static final int sms_permisson_cbx_agree = 2131362944;
	public static final int sms_resend_background = 2130838194;
	public static final int sms_rule_webview = 2131362945;
	public static final int sms_sending_icon = 2130968589;
	public static final int sms_verify_code_request_type = 2130838196;
	public static final int sms_verify_code_send_type = 2130838197;
	public static final int sort_attach_first = 2131494463;
	public static final int sort_earliest_first = 2131494472;
	public static final int sort_flagged_first = 2131494473;
	public static final int sort_flagged_last = 2131494474;
	public static final int sort_latest_first = 2131494475;
	public static final int sort_sender_alpha = 2131494476;
	public static final int sort_sender_re_alpha = 2131494477;
	public static final int sort_subject_alpha = 2131494478;
	public static final int sort_subject_re_alpha = 2131494479;
	public static final int sort_unattached_first = 2131494480;
	public static final int sort_unread_first = 2131494481;
	public static final int sort_unread_last = 2131494482;
	public static final int spam = 2131362993;
	public static final int special_mailbox_name_outbox = 2131494492;
	public static final int speech_add_btn = 2131362591;
	public static final int ssl_type_spinner = 2131362388;
	public static final int stat_notify_email_generic = 2130838202;
	public static final int stat_notify_email_generic_small = 2130838203;
	public static final int state_finish = 2130838204;
	public static final int state_waiting = 2130838205;
	public static final int subject = 2131362569;
	public static final int subject_action_view = 2131362570;
	public static final int subject_bottom_bg = 2131362573;
	public static final int sure_btn = 2131362344;
	public static final int synchronous_frequency = 2131361916;
	public static final int synchronous_frequency_content = 2131361918;
	public static final int tag_current_mail = 2131361876;
	public static final int task_state_iv = 2131362216;
	public static final int text1 = 2131362845;
	public static final int text2 = 2131362846;
	public static final int text_button_bg_white = 2130838220;
	public static final int text_color = 2131230859;
	public static final int text_color_checked = 2131230860;
	public static final int text_color_unchecked = 2131230861;
	public static final int thread_check = 2131362916;
	public static final int thread_content = 2131362920;
	public static final int thread_receiver = 2131362918;
	public static final int thread_send_date = 2131362917;
	public static final int thread_send_num = 2131362919;
	public static final int time_picker_widget = 2131362004;
	public static final int tips_for_null = 2131362439;
	public static final int tipsfor189 = 2131362903;
	public static final int title_bar = 2131362820;
	public static final int to = 2131362539;
	public static final int to_action_view = 2131362540;
	public static final int to_bottom_bg = 2131362543;
	public static final int to_group = 2131362652;
	public static final int today = 2131362706;
	public static final int toggle_cc_view = 2131362649;
	public static final int toggle_container = 2131362651;
	public static final int top_view = 2131362673;
	public static final int total_mail_view = 2131362669;
	public static final int transparent = 2131230866;
	public static final int tv_download = 2131362111;
	public static final int tv_download_progress = 2131361984;
	public static final int tv_download_progress_plan = 2131361983;
	public static final int tv_download_progress_view = 2131361982;
	public static final int tv_etransState = 2131362186;
	public static final int tv_fileCreateTime = 2131362194;
	public static final int tv_fileName = 2131362191;
	public static final int tv_fileSize = 2131362193;
	public static final int tv_file_property = 2131362192;
	public static final int tv_upload = 2131362110;
	public static final int txt_appendix = 2131362159;
	public static final int txt_content = 2131362160;
	public static final int txt_title = 2131362157;
	public static final int unblue_background = 2130838227;
	public static final int unknown_crypto_signature_user_id = 2131494532;
	public static final int upload_camera = 2131362103;
	public static final int upload_files = 2131362099;
	public static final int upload_photos = 2131362101;
	public static final int upload_white = 2130838231;
	public static final int userId = 2131362565;
	public static final int userIdRest = 2131362566;
	public static final int user_avatar_img = 2131362356;
	public static final int user_gesturelock_info = 2131361890;
	public static final int user_name_edit = 2131361865;
	public static final int user_nickname_layout = 2131361866;
	public static final int user_signature_layout = 2131361854;
	public static final int user_winning_info = 2131361888;
	public static final int vPager = 2131362076;
	public static final int verification_code = 2131362954;
	public static final int verification_resend = 2131362952;
	public static final int verification_time = 2131362953;
	public static final int verify_code_description = 2131362933;
	public static final int verify_code_et = 2131362934;
	public static final int verify_code_iv = 2131362935;
	public static final int verify_code_send_time = 2131362938;
	public static final int verify_code_type = 2131362937;
	public static final int verify_code_type_view = 2131362936;
	public static final int viewGroup = 2131362077;
	public static final int viewfinder_laser = 2131230871;
	public static final int viewfinder_mask = 2131230872;
	public static final int viewfinder_view = 2131362045;
	public static final int viewgroup = 2131361933;
	public static final int web_page_reload_action = 2131362214;
	public static final int webview = 2131362830;
	public static final int weekday_textview_color = 2131230873;
	public static final int white = 2131230874;
	public static final int white_point = 2130838236;
	public static final int write_cancel = 2131362093;
	public static final int write_ok = 2131362092;
	public static final int write_selectall = 2131362090;
	public static final int writer_bottom_bg = 2131362562;
	public static final int wview_agreement = 2131361955;
	public static final int year_and_month = 2131230876;
	public static final int yidong = 2131362900;

   public static final int header = 2131362764;

   // XXTEA block encryption, in place on v
   private static int[] encryptInts(int[] v, int[] k) {
      int n = v.length - 1;
      if(n > 0) {
         int[] k2;
         if(k.length < 4) {
            k2 = new int[4];
            System.arraycopy(k, 0, k2, 0, k.length);
         } else {
            k2 = k;
         }

         int z = v[n];
         // Same round schedule as decryptBytes: four ints (n = 3) give 52 / 4 + 6 = 19 rounds.
         int rounds = 52 / (n + 1) + 6;
         int sum = 0;

         while(rounds-- > 0) {
            // Subtracting -1640531527 adds 0x9E3779B9 with int wrap-around, so after round r the
            // sum is r times that constant.
            sum -= 1640531527;
            int keyIndex = sum >>> 2 & 3;

            int p;
            for(p = 0; p < n; p++) {
               int y = v[p + 1];
               int current = v[p];
               // z is both the new value of v[p] and the left neighbour of the next word. The
               // update order from p = 0 upward must therefore be kept.
               z = ((z ^ k2[p & 3 ^ keyIndex]) + (y ^ sum) ^ (z >>> 5 ^ y << 2) + (y >>> 3 ^ z << 4)) + current;
               v[p] = z;
            }

            int y = v[0];
            int current = v[n];
            // Wrap-around step for the last word. Its key index uses n & 3 because p equals n
            // after the loop.
            z = ((k2[p & 3 ^ keyIndex] ^ z) + (y ^ sum) ^ (z >>> 5 ^ y << 2) + (y >>> 3 ^ z << 4)) + current;
            v[n] = z;
         }
      }

      // The input array is changed in place, and the same reference is returned.
      return v;
   }
   
   /**
    * Builds a form-style query string, not a full URL, for a batch report. It holds a fixed method
    * name and sdkVersion, identity fields read from the static NetStat state, and three JSON
    * strings that ReportJsonUtil builds from the given lists. NetStat.context and
    * NetStat.deviceInfo must be set first, or the reads throw NullPointerException. Values are
    * appended as they are, with no percent-encoding applied here. userNumber is always sent empty,
    * and flows as a fixed empty list.
    */
   public static String buildReportAllBatchUrl(List refers, List userActivities, List events) {
      Context context = NetStat.context;
      String packageName = NetStat.context.getPackageName();
      StringBuilder builder = new StringBuilder();
      StringBuilder query = builder.append("method=reportAllBatch");
      query.append("&applicationID=");
      String applicationId = NetStat.applicationId;
      query.append(applicationId);
      query.append("&packageName=");
      query.append(packageName);
      query.append("&clientImei=");
      String imei = NetStat.deviceInfo.imei;
      query.append(imei);
      query.append("&clientImsi=");
      String imsi = NetStat.deviceInfo.imsi;
      query.append(imsi);
      query.append("&clientType=");
      String clientType = NetStat.deviceInfo.clientType;
      query.append(clientType);
      query.append("&clientOsVersion=");
      String osVersion = NetStat.deviceInfo.osVersion;
      query.append(osVersion);
      query.append("&userNumber=");
      query.append("&version=");
      String version = NetStat.deviceInfo.version;
      query.append(version);
      query.append("&pixel=");
      String pixel = NetStat.deviceInfo.pixel;
      query.append(pixel);
      query.append("&sdkVersion=");
      query.append("A2.0.0.1");
      query.append("&channel=");
      String channel = NetStat.channel;
      query.append(channel);
      query.append("&bases=");
      String bases = ReportJsonUtil.basesToJson(refers);
      query.append(bases);
      query.append("&events=");
      String eventsJson = ReportJsonUtil.eventsToJson(events);
      query.append(eventsJson);
      query.append("&flows=");
      query.append("{flows:[]}");
      query.append("&activities=");
      String activities = ReportJsonUtil.activitiesToJson(userActivities);
      query.append(activities);
      return query.toString();
   }

   /**
    * Clears bit nth: clearBit(0b1011, 1) gives 0b1001. Java's shift takes nth modulo 32.
    */
   public static int clearBit(int number, int nth) {
      return ~(1 << nth) & number;
   }

   // Splits the text into lines of at most 76 characters, each ended by CRLF
   private static String chunkWithCrlf(String text) {
      String result = "";

      // Text of 100 characters becomes 76 characters + CRLF + 24 characters + CRLF. Empty text
      // gives an empty string, and every non-empty result ends with CRLF.
      for(int i = 0; i < text.length(); i += 76) {
         String withChunk = new StringBuilder(String.valueOf(result))
               .append(text.substring(i, Math.min(text.length(), i + 76))).toString();
         result = new StringBuilder(String.valueOf(withChunk)).append("\r\n").toString();
      }

      return result;
   }

   /**
    * Returns null if either argument is null. Otherwise both arguments are decoded with
    * StringCodec, the cipher bytes run through decryptBytes2, and the plain bytes become a String
    * in characterEncoding. If the decrypted length word is out of range, decryptBytes2 returns
    * null and the String constructor then throws NullPointerException.
    */
   public static String decryptString2(String strEncryped, String characterEncoding, String key2) throws UnsupportedEncodingException {
      String strDecrypted = null;
      if(strEncryped != null && key2 != null) {
         byte[] encrypedBytes = StringCodec.decode(strEncryped);
         byte[] key2Bytes = StringCodec.decode(key2);
         byte[] decryIntsBytes = decryptBytes2(encrypedBytes, key2Bytes);
         strDecrypted = new String(decryIntsBytes, characterEncoding);
      }

      return strDecrypted;
   }

   /**
    * Logs at error level, and only when e.v is true.
    */
   public static void logError(String tag, String msg) {
      if(e.v) {
         Log.e(tag, msg);
      }

   }

   /**
    * Logs the exception text and the message on one line, then one line per stack frame, all at
    * error level and only when e.v is true. The exception's cause chain is not printed.
    */
   public static void logErrorWithException(String tag, String msg, Exception ex) {
      if(e.v) {
         StackTraceElement[] stes = ex.getStackTrace();
         Log.e(tag, ex.toString() + ":  [" + msg + "]");

         for(StackTraceElement ste : stes) {
            Log.e(tag, "        at\t " + ste.toString());
         }
      }

   }

   /**
    * Reverses decryptBytes. It packs the ciphertext without a length int, runs decryptInts, then
    * unpacks with includeLength, reading the last plaintext int as the byte count. Null or empty
    * data or a null key gives null, and so does a wrong key whenever the recovered count falls
    * outside 1 to 4 * ints. Example: 12 cipher bytes from a 5-byte plaintext give 3 ints whose
    * last one decrypts to 5, so 5 bytes are returned.
    */
   public static byte[] decryptBytes2(byte[] v, byte[] k) {
      byte[] vDecrypted = null;
      if(v != null && v.length != 0 && k != null) {
         int[] vInts = bytesToInts(v, false);
         int[] kInts = bytesToInts(k, false);
         vInts = decryptInts(vInts, kInts);
         vDecrypted = intsToBytes(vInts, true);
      }

      return vDecrypted;
   }

   // XXTEA block decryption, in place on v
   private static int[] decryptInts(int[] v, int[] k) {
      int n = v.length - 1;
      if(n > 0) {
         int[] k2;
         if(k.length < 4) {
            k2 = new int[4];
            System.arraycopy(k, 0, k2, 0, k.length);
         } else {
            k2 = k;
         }

         int y = v[0];
         int rounds = 52 / (n + 1) + 6;

         // sum starts at rounds × 0x9E3779B9, with wrap-around, and steps back by that constant
         // each round. The constant is odd, so no smaller multiple is 0 modulo 2^32. The loop
         // therefore ends after exactly rounds passes, undoing the forward rounds in reverse
         // order.
         for(int sum = rounds * -1640531527; sum != 0; sum -= -1640531527) {
            int keyIndex = sum >>> 2 & 3;

            int p;
            // Words are undone from the last to the second, mirroring the forward order. y carries
            // the right neighbour just restored.
            for(p = n; p > 0; p--) {
               int z = v[p - 1];
               y = v[p] - ((y ^ sum) + (z ^ k2[p & 3 ^ keyIndex]) ^ (z >>> 5 ^ y << 2) + (y >>> 3 ^ z << 4));
               v[p] = y;
            }

            int z = v[n];
            // v[0] is undone last. z = v[n] has already been restored to its value from before
            // this round, which is the same neighbour v[0] saw in the forward step.
            y = v[0] -= (k2[p & 3 ^ keyIndex] ^ z) + (y ^ sum) ^ (z >>> 5 ^ y << 2) + (y >>> 3 ^ z << 4);
         }
      }

      return v;
   }

   // Received and transmitted byte counts of this app's uid, read through reflection
   private static long[] getTrafficBytes(Context context) throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
      Class<?> trafficStats = Class.forName("android.net.TrafficStats");
      Method getRxBytes = trafficStats.getMethod("getUidRxBytes", int.class);
      Method getTxBytes = trafficStats.getMethod("getUidTxBytes", int.class);
      int uid = context.getApplicationInfo().uid;
      // A uid of -1 gives null instead of counters, and the caller must check for it.
      return uid == -1 ? null
            : new long[]{((Long) getRxBytes.invoke(null, Integer.valueOf(uid))).longValue(),
            ((Long) getTxBytes.invoke(null, Integer.valueOf(uid))).longValue()};
   }

   /**
    * Unlike encodeBase64, which returns null for null input, this returns an empty string for
    * null. Any other input is encoded by Base64Coder.encode.
    */
   public static String base64Encode(byte[] data) {
      String encoded;
      if(data == null) {
         encoded = "";
      } else {
         new Base64Coder();
         encoded = Base64Coder.encode(data);
      }

      return encoded;
   }

   /**
    * Gives two uppercase hex digits per byte, zero-padded: {0x0A, (byte) 0xFF} becomes "0AFF". An
    * empty array gives "", and a null array throws.
    */
   public static String byte2hex(byte[] b) {
      String hs = "";

      String stmp;
      for(int n = 0; n < b.length; ++n) {
         stmp = Integer.toHexString(b[n] & 255);
         if(stmp.length() == 1) {
            hs = hs + "0" + stmp;
         } else {
            hs = hs + stmp;
         }
      }

      stmp = hs.toUpperCase();
      return stmp;
   }

   /**
    * Debug-level log, written only when e.v is true.
    */
   public static void logDebug2(String tag, String msg) {
      if(e.v) {
         Log.d(tag, msg);
      }

   }

   /**
    * Logs only the exception text and the message at debug level, with no stack frames, and only
    * when e.v is true.
    */
   public static void logDebugWithException(String tag, String msg, Exception ex) {
      if(e.v) {
         Log.d(tag, ex.toString() + ":  [" + msg + "]");
      }

   }

   /**
    * Computes ceil((counter - init + n1) / c), after first raising a counter below init by c.
    * Example: counter 2, init 5, c 7 and n1 4 give counter 9 and offset 4. Then 8 / 7 = 1 with
    * remainder 1, so the result is 2. A c of 0 throws ArithmeticException.
    */
   public static int calculateNumRows(int counter, int init, int c, int n1) {
      if(counter < init) {
         counter += c;
      }

      int offset = counter - init;
      int rows = (offset + n1) / c;
      return ((offset + n1) % c > 0?1:0) + rows;
   }

   /**
    * Title-cases the first character and every character that follows whitespace, and leaves all
    * other characters as they are. Examples: "hello  world" becomes "Hello  World", and "hELLO"
    * becomes "HELLO". Null and empty strings come back unchanged.
    */
   public static String capitalize(String str) {
      if(str != null && str.length() != 0) {
         int strLen = str.length();
         StringBuffer buffer = new StringBuffer(strLen);
         boolean capitalizeNext = true;

         for(int i = 0; i < strLen; ++i) {
            char ch = str.charAt(i);
            if(isDelimiter(ch, (char[])null)) {
               buffer.append(ch);
               capitalizeNext = true;
            } else if(capitalizeNext) {
               buffer.append(Character.toTitleCase(ch));
               capitalizeNext = false;
            } else {
               buffer.append(ch);
            }
         }

         str = buffer.toString();
      }

      return str;
   }

   public static String capitalize(String str, char[] delimiters) {
      if(str != null && str.length() != 0) {
         int strLen = str.length();
         StringBuffer buffer = new StringBuffer(strLen);
         boolean capitalizeNext = true;

         for(int i = 0; i < strLen; ++i) {
            char ch = str.charAt(i);
            if(isDelimiter(ch, (char[])null)) {
               buffer.append(ch);
               capitalizeNext = true;
            } else if(capitalizeNext) {
               buffer.append(Character.toTitleCase(ch));
               capitalizeNext = false;
            } else {
               buffer.append(ch);
            }
         }

         str = buffer.toString();
      }

      return str;
   }

   /**
    * Throws IllegalArgumentException, with no message, when b is false.
    */
   public static void checkArgument(boolean b) {
      if(!b) {
         throw new IllegalArgumentException();
      }
   }

   /**
    * Returns the reference itself, so the check can wrap an expression inline.
    */
   public static <T> T checkNotNull(T reference) {
      if(reference == null) {
         throw new NullPointerException();
      } else {
         return reference;
      }
   }

   /**
    * Returns true only when isWXAppInstalled reports the app and ShareUtil.checkAppVersion accepts
    * package com.tencent.mm with 400. Each failed check shows a toast from a string resource
    * instead of throwing. A NameNotFoundException from the version check reuses the not-installed
    * message resource.
    */
   public static boolean checkWX(Context context, IWXAPI api) {
      boolean flag = false;
      if(!api.isWXAppInstalled()) {
         Toast.makeText(context, context.getResources().getString(2131494589), 0).show();
      } else {
         try {
            boolean supported = ShareUtil.checkAppVersion(context, "com.tencent.mm", 400);
            if(!supported) {
               ShareUtil.showToast(context, context.getResources().getString(2131494588), 0);
            }
            flag = supported;
         } catch (PackageManager.NameNotFoundException ex) {
            ShareUtil.showToast(context, context.getResources().getString(2131494589), 0);
         }
      }
      return flag;
   }

   /**
    * Same pattern for package im.yixin with 188, but without a separate installed check. A missing
    * package surfaces as NameNotFoundException, which shows its own toast and returns false.
    */
   public static boolean checkYX(Context context) {
      boolean supported;
      try {
         supported = ShareUtil.checkAppVersion(context, "im.yixin", 188);
         if(!supported) {
            ShareUtil.showToast(context, context.getResources().getString(2131494593), 0);
         }
      } catch (PackageManager.NameNotFoundException ex) {
         ShareUtil.showToast(context, context.getResources().getString(2131494594), 0);
         supported = false;
      }
      return supported;
   }

   /**
    * Starts "chmod <permission> <path>" as a separate process. It does not wait for the process or
    * read its exit status, so this method returns before the mode changes. Only an IOException
    * while starting the process is caught and printed. Runtime.exec(String) splits the command on
    * whitespace, so a path containing spaces becomes several arguments.
    */
   public static void chmod(String permission, String path) {
      try {
         String command = "chmod " + permission + " " + path;
         Runtime runtime = Runtime.getRuntime();
         runtime.exec(command);
      } catch (IOException ex) {
         ex.printStackTrace();
      }

   }

   /**
    * Removes the failure counter that saveGestureAttempts increments and getGestureAttempts reads.
    * All three use the preferences file named after the package.
    */
   public static void clearGestureAttempts(Context context) {
      SharedPreferences.Editor editor = context.getSharedPreferences(context.getPackageName(), 0).edit();
      editor.remove("gesture_attempt");
      editor.commit();
   }

   /**
    * Removes the gesture password that resetPassWord stores, after which getPassWord returns "".
    * The result is commit()'s success flag.
    */
   public static boolean clearPassWord(Context context) {
      SharedPreferences.Editor editor = context.getSharedPreferences(context.getPackageName(), 0).edit();
      editor.remove("gesture_password");
      return editor.commit();
   }

   /**
    * Sets nothing during K9 quiet time. Sound and vibration are applied only when vibrate is true,
    * and a null or empty ringtone is skipped. When a colour is given, the LED blinks 500 ms on and
    * 2000 ms off.
    */
   public static void configureNotification(NotificationBuilderHelper notification, String ringtone, long[] vibrationPattern, Integer ledColor, int ledSpeed, boolean vibrate) {
      if(!K9.isQuietTime()) {
         if(vibrate) {
            if(ringtone != null && !TextUtils.isEmpty(ringtone)) {
               notification.setSound(Uri.parse(ringtone));
            }

            if(vibrationPattern != null) {
               notification.setVibrate(vibrationPattern);
            }
         }

         if(ledColor != null) {
            notification.setLights(ledColor.intValue(), 500, 2000);
         }
      }
   }

   /**
    * A LocalMessage gets the flag through setFlagInternal. Any other object is cast to
    * MimeMessage, so a type that is neither throws ClassCastException.
    */
   private static void markFlag(Object message, Flag flag) throws MessagingException {
      if(message instanceof LocalMessage) {
         ((LocalMessage)message).setFlagInternal(flag, true);
      } else {
         ((MimeMessage)message).setFlag(flag, true);
      }
   }

   /**
    * Fills a K9 MimeMessage from server content data, reusing mime when one is given. It sets UID,
    * flags, internal and sent dates, preview and Message-ID headers, and sender and recipients.
    * When structure is present it adds a multipart body: one text/html part followed by one
    * AttachmentBodyPart per attachment. Failures while setting the internal date or encoding the
    * attachment map header are swallowed, while other MessagingExceptions propagate.
    * extractAttachmentIdsMapHeader reads back the part-id to attachment-id map stored here.
    */
   public static Message constructWith(Mail189MailContentData contentData, String msgCharset, MimeMessage mime) throws MessagingException {
      Object message = mime;
      if(mime == null) {
         message = new MimeMessage();
      }

      ((MimeMessage)message).setUid(contentData.messageId);
      ArrayList flagList = contentData.flags;
      if(flagList != null && !flagList.isEmpty()) {
         Iterator iter = flagList.iterator();

         while(iter.hasNext()) {
            // Only Answered, Seen and Flagged are recognised, case-insensitively. Other names are
            // ignored, and a null or empty list leaves the flags untouched.
            String flag = (String)iter.next();
            if(flag.equalsIgnoreCase("Answered")) {
               markFlag(message, Flag.ANSWERED);
            } else if(flag.equalsIgnoreCase("Seen")) {
               markFlag(message, Flag.SEEN);
            } else if(flag.equalsIgnoreCase("Flagged")) {
               markFlag(message, Flag.FLAGGED);
            }
         }
      }

      // contentData.date is treated as milliseconds since the epoch. Any exception here is
      // ignored, so a bad date never stops the conversion.
      try {
         ((MimeMessage)message).setInternalDate(new Date(contentData.date));
      } catch (Exception ignored) {
         ;
      }

      // The server's abstract is stored in X-CONTENT-PREVIEW, but only when it is non-empty.
      if(!TextUtils.isEmpty(contentData.mailabstract)) {
         ((MimeMessage)message).addHeader("X-CONTENT-PREVIEW", contentData.mailabstract);
      }

      if(contentData.headers != null) {
         // If building the sent date from headers.sendDate throws, contentData.date is used
         // instead.
         try {
            ((MimeMessage)message).addSentDate(new Date(contentData.headers.sendDate));
         } catch (Exception ex) {
            ((MimeMessage)message).addSentDate(new Date(contentData.date));
         }

         // The Message-ID from the headers wins. The server messageId, which also serves as the
         // UID, is the fallback.
         if(!TextUtils.isEmpty(contentData.headers.mailMessageId)) {
            ((MimeMessage)message).setMessageId(contentData.headers.mailMessageId);
         } else {
            ((MimeMessage)message).setMessageId(contentData.messageId);
         }

         // Only the first parsed From address is used. A From value that parses to no address
         // throws ArrayIndexOutOfBoundsException out of this method.
         Address fromAddress = Address.parse(contentData.headers.from)[0];
         ((MimeMessage)message).setSubject(contentData.headers.subject);
         ((MimeMessage)message).setFrom(fromAddress);
         // To and Cc are set only when non-empty. On a reused message, an absent header therefore
         // leaves whatever recipients it already had.
         if(!TextUtils.isEmpty(contentData.headers.to)) {
            ((MimeMessage)message).setRecipients(Message.RecipientType.TO, Address.parse(contentData.headers.to));
         }

         if(!TextUtils.isEmpty(contentData.headers.cc)) {
            ((MimeMessage)message).setRecipients(Message.RecipientType.CC, Address.parse(contentData.headers.cc));
         }
      }

      if(contentData.structure != null) {
         TextBody textBody = new TextBody(contentData.content);
         MimeMultipart multipart = new MimeMultipart();
         // The body text is always labelled text/html. A non-empty msgCharset is added as its
         // charset parameter.
         MimeBodyPart uiBodyPart = new MimeBodyPart(textBody, "text/html");
         if(!TextUtils.isEmpty(msgCharset)) {
            MimeUtility.setCharset(msgCharset, uiBodyPart);
         }

         multipart.addBodyPart(uiBodyPart);
         if(contentData.structure.attachments != null && !contentData.structure.attachments.isEmpty()) {
            HashMap attachmentIdMap = new HashMap();
            Mail189AttachmentIdHeader header = new Mail189AttachmentIdHeader();
            Iterator idHeader = contentData.structure.attachments.iterator();

            while(idHeader.hasNext()) {
               Mail189AttachmentInfo encodedHeader = (Mail189AttachmentInfo)idHeader.next();
               AttachmentBodyPart bodyPart = new AttachmentBodyPart();
               bodyPart.setHeader("Content-Type", encodedHeader.contentType);
               String contentId = encodedHeader.contentId;
               if(!TextUtils.isEmpty(contentId)) {
                  // 60 and 62 are the code points of '<' and '>'. A Content-ID is used as given
                  // only when it contains both; otherwise it is wrapped, so "abc" becomes "<abc>".
                  int sb = contentId.indexOf(60);
                  int gap = contentId.lastIndexOf(62);
                  if(sb != -1 && gap != -1) {
                     bodyPart.setHeader("Content-ID", contentId);
                  } else {
                     bodyPart.setHeader("Content-ID", "<" + contentId + ">");
                  }
               }

               StringBuilder disposition = new StringBuilder();
               int size = encodedHeader.size;
               disposition.append(encodedHeader.contentDisposition);
               // A size parameter is appended only when the server's disposition has none. For
               // example, "attachment; filename=a.txt" with size 2048 becomes "attachment;
               // filename=a.txt; size=2048".
               if(MimeUtility.getHeaderParameter(disposition.toString(), "size") == null) {
                  disposition.append(String.format(";" + " size=%d", new Object[]{Integer.valueOf(size)}));
               }

               bodyPart.setHeader("Content-Disposition", disposition.toString());
               bodyPart.setHeader("Content-Transfer-Encoding", encodedHeader.contentTransferEncoding);
               bodyPart.setSize(size);
               int imapPartId = encodedHeader.imapPartId;
               // The IMAP part id is stored in X-Android-Attachment-StoreData and also mapped to
               // the server's attachment id. Both are kept as strings, and a repeated part id
               // overwrites the earlier mapping.
               bodyPart.setHeader("X-Android-Attachment-StoreData", String.valueOf(imapPartId));
               int attachmentId = encodedHeader.id;
               attachmentIdMap.put(String.valueOf(imapPartId), String.valueOf(attachmentId));
               multipart.addBodyPart(bodyPart);
            }

            header.attachmentIdMap = attachmentIdMap;

            // The map is encoded with AttachmentHeaderCodec into ATTACHMENT_PARTID_MAP_HEADER. If
            // encoding fails, the message keeps its parts but gets no map header.
            try {
               ((MimeMessage)message).setHeader("ATTACHMENT_PARTID_MAP_HEADER", AttachmentHeaderCodec.encode(header));
            } catch (Exception ignored) {
               ;
            }
         }

         ((MimeMessage)message).setBody(multipart);
      }

      return (Message)message;
   }

   /**
    * Reads the stream line by line in the platform default charset and joins the lines with no
    * separator, so "a\nb" becomes "ab". A read error is printed and the text read so far is
    * returned. The stream is closed in every case.
    */
   public static String convertStreamToString(InputStream is) {
      BufferedReader reader = new BufferedReader(new InputStreamReader(is));
      StringBuilder sb = new StringBuilder();

      String line;
      try {
         while((line = reader.readLine()) != null) {
            sb.append(line);
         }
      } catch (IOException ex) {
         ex.printStackTrace();
      } finally {
         try {
            is.close();
         } catch (IOException ex) {
            ex.printStackTrace();
         }

      }

      return sb.toString();
   }

   /**
    * Copies a mime4j body according to its concrete type: Message and Multipart through their copy
    * constructors, SingleBody through copy(). A null body or any other Body type throws
    * IllegalArgumentException.
    */
   public static org.apache.james.mime4j.message.Body copy(org.apache.james.mime4j.message.Body srcbody) {
      Object newBody;
      if(srcbody == null) {
         throw new IllegalArgumentException("Body is null");
      } else {
         if(srcbody instanceof org.apache.james.mime4j.message.Message) {
            newBody = new org.apache.james.mime4j.message.Message((org.apache.james.mime4j.message.Message)srcbody);
         } else if(srcbody instanceof Multipart) {
            newBody = new Multipart((Multipart)srcbody);
         } else {
            if(!(srcbody instanceof SingleBody)) {
               throw new IllegalArgumentException("Unsupported body class");
            }

            newBody = ((SingleBody)srcbody).copy();
         }

         return (org.apache.james.mime4j.message.Body)newBody;
      }
   }

   /**
    * Encodes the content as a QR code, requested at 86 × 86 with error-correction level L and
    * UTF-8. Each module is then painted into an ARGB_8888 bitmap: set modules are opaque black
    * (-16777216 is 0xFF000000) and the rest opaque white (-1). The bitmap takes the size of the
    * matrix ZXing returns. Returns null when ZXing cannot encode, for example when the content is
    * too long for a QR code.
    */
   public static Bitmap createQRCodeBitmap(String content) {
      Hashtable hints = new Hashtable();
      hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.L);
      hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");

      Bitmap bitmap;
      try {
         BitMatrix matrix = (new MultiFormatWriter()).encode(content, BarcodeFormat.QR_CODE, 86, 86, hints);
         int width = matrix.getWidth();
         int height = matrix.getHeight();
         int[] pixels = new int[width * height];

         for(int y = 0; y < height; ++y) {
            for(int x = 0; x < width; ++x) {
               if(matrix.get(x, y)) {
                  pixels[y * width + x] = -16777216;
               } else {
                  pixels[y * width + x] = -1;
               }
            }
         }

         bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
         bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
      } catch (WriterException ex) {
         ex.printStackTrace();
         bitmap = null;
      }

      return bitmap;
   }

   /**
    * Renders the content as a PNG named by the MD5 hex of the content, first under
    * AppStorage.getStorageDir(). If writing there throws IOException, it writes under the app
    * cache directory instead. The bitmap is recycled afterwards. The returned File points at the
    * last location tried, whether or not that write succeeded. The quality value 80 has no effect,
    * because PNG is lossless.
    */
   public static File createQrcodeFile(String content) {
      Bitmap bitmap = createQRCodeBitmap(content);
      File destFile = new File(AppStorage.getStorageDir(), md5Hash(content, "UTF-8") + ".png");

      try {
         BufferedOutputStream stream = new BufferedOutputStream(new FileOutputStream(destFile));
         bitmap.compress(Bitmap.CompressFormat.PNG, 80, stream);
         stream.flush();
         stream.close();
      } catch (IOException ex) {
         // Fall back to the app's cache directory
         destFile = new File(Mail189App.instance.getCacheDir(), md5Hash(content, "UTF-8") + ".png");

         try {
            BufferedOutputStream fallbackStream = new BufferedOutputStream(new FileOutputStream(destFile));
            bitmap.compress(Bitmap.CompressFormat.PNG, 80, fallbackStream);
            fallbackStream.flush();
            fallbackStream.close();
         } catch (IOException fallbackEx) {
            fallbackEx.printStackTrace();
         }

         ex.printStackTrace();
      }

      if(bitmap != null) {
         bitmap.recycle();
      }

      return destFile;
   }

   /**
    * Debug log that ignores the e.v flag.
    */
   public static void logDebugUnconditional(String tag, String msg) {
      Log.d(tag, msg);
   }

   // Day of the week with Monday as 1 and Sunday as 7
   public static int dayForWeek(String pTime) throws ParseException {
      SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
      Calendar c = Calendar.getInstance();
      c.setTime(format.parse(pTime));

      int dayIndex;
      // Calendar field 7 is DAY_OF_WEEK, where Sunday is 1 and Saturday 7. Sunday is moved to 7
      // and every other day shifts down by one, so Monday gives 1. weekLowerToUpper uses this
      // numbering.
      if(c.get(7) == 1) {
         dayIndex = 7;
      } else {
         dayIndex = c.get(7) - 1;
      }

      return dayIndex;
   }

   /**
    * Returns the raw DAY_OF_WEEK, from Sunday 1 to Saturday 7, unlike dayForWeek. The text must
    * match yyyy-MM-dd or ParseException is thrown, and parsing uses the default time zone.
    */
   public static int dayOfWeek(String pTime) throws ParseException {
      SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
      Calendar c = Calendar.getInstance();
      c.setTime(format.parse(pTime));
      return c.get(7);
   }

	public final static int delete = 2131362963;


    /**
     * For a ByteArrayBuffer, the array from buffer() is passed on directly with the given offset
     * and length. Any other sequence is turned into an array with toByteArray() first.
     */
    public static String decode(final Charset charset, final ByteSequence bytes,
            final int offset, final int length) {
        if (bytes instanceof ByteArrayBuffer) {
            return decode(charset, ((ByteArrayBuffer) bytes).buffer(), offset, length);
        } else {
            return decode(charset, bytes.toByteArray(), offset, length);
        }
    }

    /**
     * Wraps the given range without copying and lets the charset decode it. As with
     * Charset.decode, malformed bytes become replacement characters.
     */
    private static String decode(final Charset charset, final byte [] bytes,
            final int offset, final int length) {
        final ByteBuffer bb = ByteBuffer.wrap(bytes, offset, length);
        return charset.decode(bb).toString();
    }

    /**
     * Decodes the whole sequence as US-ASCII, so bytes above 0x7F decode to replacement
     * characters.
     */
    public static String decode(final ByteSequence bytes) {
        return decode(CharsetUtil.US_ASCII, bytes, 0, bytes.length());
    }

    public static String decode(final ByteSequence bytes, final int offset, final int length) {
        return decode(CharsetUtil.US_ASCII, bytes, offset, length);
    }
    /**
     * Decodes the B (Base64) form of an RFC 2047 encoded word and reads the decoded bytes in
     * mimeCharset. Returns null when reading throws IOException.
     */
    public static String decodeB(String encodedWord, String mimeCharset) {
    	byte[] bytes;
		try {
			bytes = encodedWord.getBytes("US-ASCII");
		} catch (UnsupportedEncodingException e1) {
			return null;
		}
        InputStream in = new Base64InputStream(new ByteArrayInputStream(bytes));
        String decoded = null;
        try {
            decoded = MimeUtility.readToString(in, mimeCharset);
        } catch (IOException e) {}
        return decoded;
    }
    /**
     * Decodes one encoded word that spans text from startIndex up to endIndex, where endIndex is
     * just past the closing "?=". Example: "=?UTF-8?Q?caf=C3=A9?=" with 0 and 21 gives charset
     * "UTF-8", encoding "Q" and text "caf=C3=A9", which decodeQ turns into "café". Returns null
     * for empty encoded text, an unknown encoding, or a charset that fixupCharset rejects.
     */
    public static String decodeEncodedWord(String text, int startIndex, int endIndex, Message message) {
        String decodedResult = null;
        int charsetStartIndex = startIndex + 2;
        int charsetEndIndex = text.indexOf('?', charsetStartIndex);
        // If the first '?' after the charset is already the one before the final '=', the word has
        // no encoding field and nothing is decoded.
        if (charsetEndIndex != endIndex - 2) {
            int encodingStartIndex = charsetEndIndex + 1;
            int encodingEndIndex = text.indexOf('?', encodingStartIndex);
            // Likewise, a word whose encoding field runs into the closing "?=" has no text field
            // and is not decoded.
            if (encodingEndIndex != endIndex - 2) {
                String charSet = text.substring(charsetStartIndex, charsetEndIndex);
                String encoding = text.substring(encodingStartIndex, encodingEndIndex);
                String encodedText = text.substring(encodingEndIndex + 1, endIndex - 2);
                
				String mimeCharset;
				try {
					// The declared charset goes through MimeUtility.fixupCharset together with the
					// message. A MessagingException there makes the word undecodable, and null is
					// returned.
					mimeCharset = MimeUtility.fixupCharset(charSet, message);
				} catch (MessagingException e) {
					return null;
				}
                if (encodedText.length() == 0) {
                   Log.w("k9", "Missing encoded text in encoded word: '" + text.substring(startIndex, endIndex) + "'");
                } else if (encoding.equalsIgnoreCase("Q")) {
                    decodedResult = decodeQ(encodedText, mimeCharset);
                } else if (encoding.equalsIgnoreCase("B")) {
                    decodedResult = decodeB(encodedText, mimeCharset);
                } else 
                    Log.w("k9", "Warning: Unknown encoding in encoded word '" + text.substring(startIndex, endIndex) + "'");
            }
        }
        return decodedResult;
    }
    /**
     * Replaces every encoded word in the text with its decoded value and keeps the plain text
     * around it. A word that cannot be decoded stays verbatim. Text without "=?" is returned as
     * the same object. Example: "=?UTF-8?Q?a?= =?UTF-8?Q?b?= c" gives "ab c". The space between
     * the two decoded words is dropped, as RFC 2047 requires, while the space before the plain "c"
     * is kept.
     */
    public static String decodeEncodedWords(String encodedText, Message message) {
        if (encodedText.indexOf("=?") == -1) return encodedText;
        StringBuilder decodedBuilder = new StringBuilder();
        int currentIndex = 0;
        int previousContentEnd = 0;
        boolean
                previousWordDecoded = false;
        do {
            int nextEncodedWordStart = encodedText.indexOf("=?", currentIndex);
            int searchIndex = nextEncodedWordStart + 2;
            int currentEncodingIndex;
            if (nextEncodedWordStart != -1) {
                // The search for "?=" starts after the '?' that ends the encoding field. In
                // "=?UTF-8?Q?=C3=A9?=" this skips the "?=" formed by "Q?=", so the word ends at
                // the real "?=" at index 16.
                currentEncodingIndex = encodedText.indexOf('?', encodedText.indexOf('?', searchIndex + 2) + 1);
                if (currentEncodingIndex != -1) searchIndex = currentEncodingIndex + 1;
            }
            int nextEncodedWordEnd = (nextEncodedWordStart == -1) ? -1 : encodedText.indexOf("?=", searchIndex);
            // No complete word remains, so the loop ends and the rest of the text is appended
            // below.
            if (nextEncodedWordEnd == -1) break;
            nextEncodedWordEnd += 2;
            String textBeforeWord = encodedText.substring(previousContentEnd, nextEncodedWordStart);
            String decodedWord = decodeEncodedWord(encodedText, nextEncodedWordStart, nextEncodedWordEnd, message);
            if (decodedWord == null) {
                decodedBuilder.append(textBeforeWord);
                decodedBuilder.append(encodedText.substring(nextEncodedWordStart, nextEncodedWordEnd));
            } else {
                // Text between two decoded words is dropped only when it is all whitespace. Text
                // before the first word, or after a word that failed to decode, is always kept.
                if (!previousWordDecoded || !CharsetUtil.isWhitespace(textBeforeWord))  decodedBuilder.append(textBeforeWord);
                decodedBuilder.append(decodedWord);
            }
            previousWordDecoded = (decodedWord != null);
            currentIndex = previousContentEnd = nextEncodedWordEnd;
        } while (true);
        // previousContentEnd stays 0 only if no complete word was found, and then the original
        // string is returned unchanged.
        if (previousContentEnd != 0) decodedBuilder.append(encodedText.substring(previousContentEnd)); else return encodedText;
        return decodedBuilder.toString();
    }
    /**
     * Decodes the Q form of an encoded word. Each '_' becomes "=20" (a space), and the result is
     * read as quoted-printable bytes in mimeCharset. Example: "a_b=3F" becomes "a b?". Returns
     * null if reading fails.
     */
    public static String decodeQ(String value, String mimeCharset) {  
    	StringBuilder sb = new StringBuilder();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '_') {
                sb.append("=20");
            } else {
                sb.append(c);
            }
        }

        byte[] bytes;
		try {
			bytes = sb.toString().getBytes("US-ASCII");
		} catch (UnsupportedEncodingException e1) {
			return null;
		}

        // Decode the newly unQuoted string as if it was quoted-printable.
        InputStream in = new QuotedPrintableInputStream(new ByteArrayInputStream(bytes));

        String decoded = null;
        try {
            decoded = MimeUtility.readToString(in, mimeCharset);
        } catch (IOException e) {
        }

        return decoded;
	}
	public static String decrypt(String encrypt, String pwdKey)
			throws UnsupportedEncodingException, InvalidKeyException,
			NoSuchAlgorithmException, InvalidKeySpecException,
			BadPaddingException, IllegalBlockSizeException,
			NoSuchPaddingException {
		// Uses DES in ECB mode with PKCS5 padding. DESKeySpec takes the first 8 UTF-8 bytes of
		// pwdKey and throws InvalidKeyException if there are fewer than 8. The text is turned into
		// bytes by DecodeUtil.decode, and the plaintext bytes become a String in the platform
		// default charset. A wrong key usually shows up as BadPaddingException.
		byte[] rawKeyData = pwdKey.getBytes("UTF-8");
		DESKeySpec spec = new DESKeySpec(rawKeyData);
		SecretKeyFactory factory = SecretKeyFactory.getInstance("DES");
		SecretKey key = factory.generateSecret(spec);
		Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, key);
		String decrypted = new String(cipher.doFinal(DecodeUtil.decode(encrypt)));
		return decrypted;

	}
	/**
	 * 去除字符串中包含的指定字符
	 */
	public static String delete(String str, String searChars) {
		// A null or empty str, or an empty searChars, returns str unchanged.
		if (StringUtils.isEmpty(str) || StringUtils.isEmpty(searChars)) {
			return str;
		}
		return delete(str, new String[]{ searChars }); 
	}
	
	/**
	 * 去除字符串中包含的指定字符
	 * @param searChars 要删除的指定字符数组
	 */
	public static String delete(String str, String[] searChars) {
		if (StringUtils.isEmpty(str) || ArrayUtils.isEmpty(searChars)) {
			return str;
		}

		// Uses commons-lang CharSet syntax: "a-c" means a, b and c, and a leading '^' negates the
		// set. So delete("hello", "l") gives "heo", and delete("abcd", "a-c") gives "d".
		CharSet chars = CharSet.getInstance(searChars);
		StringBuffer buffer = new StringBuffer(str.length());
		char[] chrs = str.toCharArray();
		for (char chr : chrs) {
			if (!chars.contains(chr)) {
				buffer.append(chr);
			}
		}
		return buffer.toString();
	}
	
	
	/**
	 * 删除该用户相关的 *_refresh_time SharedPreferences信息
     */
      public static void deleteSharedPreferences(Context context, String userName) {

          // Only dots are escaped, so the user name is matched literally only while it contains no
          // other regex metacharacters.
          String rex = userName.replace(".", "\\.");
          SharedPreferences perferences = context.getSharedPreferences(
        		  context.getPackageName() + "_preferences" , 0);
          Set<String> keys = perferences.getAll().keySet();
          Iterator<String> iterator = keys.iterator();
          SharedPreferences.Editor edit = perferences.edit();
          while (iterator.hasNext()) {
              String key = iterator.next();
              String encrypt = PrefKeyUtil.decodeKey(context,key);
              if(!TextUtils.isEmpty(encrypt)){
                  Pattern pattern = Pattern.compile("^" + rex + "_.*_refresh_time$");
                  Matcher matcher = pattern.matcher(encrypt);
                  if(matcher.matches()) {
                      // Each match is committed at once instead of in one batch after the loop.
                      edit.remove(key);
                      edit.commit();
                  }
              }
          }

      }
	
	
	/**
	 * Hashes with any algorithm name that MessageDigest knows. Null data or an unknown algorithm
	 * gives an empty array rather than null or an exception.
	 */
	public static byte[] digest(byte[] data, String httpDigestAlgorithm) {
		byte[] digest;
		if (data == null) {
			digest = new byte[0];
		} else {
			try {
				MessageDigest messageDigest = MessageDigest.getInstance(httpDigestAlgorithm);
				messageDigest.update(data);
				digest = messageDigest.digest();
			} catch (NoSuchAlgorithmException e) {
				digest = new byte[0];
			}
		}
		return digest;
	}
	/**
	 * Warn-level log, written only when e.v is true.
	 */
	public static void e(String tag, String msg) {

		if (e.v) Log.w(tag, msg);
	}
	/**
	 * Warn-level version of logErrorWithException: the exception and the message on one line, then
	 * one line per stack frame.
	 */
	public static void e(String tag, String message, Exception ex) {
		if (e.v) {
			String now = message;
			Log.w(tag, ex.toString() + ":  [" + now + "]");
			StackTraceElement[] elements = ex.getStackTrace();

			for (StackTraceElement stackTraceElement : elements) {
				Log.w(tag, "        at\t " + stackTraceElement.toString());
			}
		}
	}
    /**
     * Encodes as US-ASCII into a mime4j ByteArrayBuffer sized to exactly the encoded bytes.
     * Charset.encode replaces non-ASCII characters with the charset's replacement byte instead of
     * failing.
     */
    public static ByteSequence encode(final String data) {
        final ByteBuffer bb = CharsetUtil.US_ASCII.encode(CharBuffer.wrap(data));
        final ByteArrayBuffer bab = new ByteArrayBuffer(bb.remaining());
        bab.append(bb.array(), bb.position(), bb.remaining());
        return bab;
    }
    /**
     * Same as the US-ASCII version, but with any charset.
     */
    public static ByteSequence encode(final Charset charset, final String data) {
        final ByteBuffer bb = charset.encode(CharBuffer.wrap(data));
        final ByteArrayBuffer bab = new ByteArrayBuffer(bb.remaining());
        bab.append(bb.array(), bb.position(), bb.remaining());
        return bab;
    }
	/**
	 * Sends the address to the Mailbox or Group encoder. A null address appends nothing, and any
	 * other Address subclass throws IllegalArgumentException.
	 */
	public static void encode(StringBuilder sb,
            final org.apache.james.mime4j.field.address.Address address) {
		if (address != null) {
            if (address instanceof Mailbox) {
                encode(sb, (Mailbox) address);
            } else if (address instanceof Group) {
                encode(sb, (Group) address);
            } else {
                throw new IllegalArgumentException("Unsuppported Address class: "
                        + address.getClass());
            }
        }
	}
	/**
	 * Writes the encoded display name, a colon, then the members as mailboxes, separated by ", "
	 * and ended by ';'. An empty group gives the name followed by ":;".
	 */
	public static void encode(StringBuilder sb, final Group group) {
        if (sb == null) {
            throw new IllegalArgumentException("StringBuilder may not be null");
        }
        if (group == null) {
            throw new IllegalArgumentException("Group may not be null");
        }
        sb.append(EncoderUtil.encodeAddressDisplayName(group.getName()));
        sb.append(':');
        boolean first = true;
        for (Mailbox mailbox : group.getMailboxes()) {
            if (first) {
                first = false;
            } else {
                sb.append(',');
            }
            sb.append(' ');
            encode(sb, mailbox);
        }
        sb.append(';');
    }
	public static void encode(StringBuilder sb, final Mailbox mailbox) {
        if (sb == null) {
            throw new IllegalArgumentException("StringBuilder may not be null");
        }
        if (mailbox == null) {
            throw new IllegalArgumentException("Mailbox may not be null");
        }
        if (mailbox.getName() != null) {
            sb.append(EncoderUtil.encodeAddressDisplayName(mailbox.getName()));
            sb.append(" <");
        }
        sb.append(EncoderUtil.encodeAddressLocalPart(mailbox.getLocalPart()));
        if (mailbox.getDomain() != null) {
            sb.append('@');
            sb.append(mailbox.getDomain());
        }
        if (mailbox.getName() != null) {
            sb.append('>');
        }
    }
    /**
     * Triple-DES encryption with the provider's default mode and padding for "DESede". keybyte
     * must have a valid DESede key length. Every failure is printed and gives null.
     */
    public static byte[] encryptMode(byte[] keybyte, byte[] src) {
        try {
            //生成密钥
            SecretKey deskey = new SecretKeySpec(keybyte, "DESede");
            //加密
            Cipher cipher = Cipher.getInstance("DESede");
            cipher.init(Cipher.ENCRYPT_MODE, deskey);
            return cipher.doFinal(src);
        } catch (java.security.NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (javax.crypto.NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    /**
     * Reads back the part-id map written by constructWith or setAttachmentIdsMapHeader. Only the
     * first header value is parsed. A missing or empty header, or a MessagingException, gives
     * null.
     */
    public static Mail189AttachmentIdHeader extractAttachmentIdsMapHeader(Message message) {
		String[] attachmentMapHeaders = null;
		try {
			attachmentMapHeaders = message.getHeader("ATTACHMENT_PARTID_MAP_HEADER");
		} catch (MessagingException e) {
		}
		if ((attachmentMapHeaders != null) && (attachmentMapHeaders.length > 0)) {
			String headerObjStr = attachmentMapHeaders[0];
			if (!TextUtils.isEmpty(headerObjStr)) {
				return AttachmentHeaderCodec.parseHeader(headerObjStr,
						Mail189AttachmentIdHeader.class);
			}
		}
		return null;
	}
	/**
	 * Same lookup for X-MAILAPP-ATTACH-REFS, which setServerSideAttachmentsHeader writes.
	 */
	public static ServerSideAttachmentsHeader extractServerSideAttachmentsHeader(Message message) {
		String[] attachmentHeaders = null;
		try {
			attachmentHeaders = message.getHeader("X-MAILAPP-ATTACH-REFS");
		} catch (MessagingException e) {
		}
		if ((attachmentHeaders != null) && (attachmentHeaders.length > 0)) {
			String headerObjStr = attachmentHeaders[0];
			if (!TextUtils.isEmpty(headerObjStr)) {
				return AttachmentHeaderCodec.parseHeader(headerObjStr,
						ServerSideAttachmentsHeader.class);
			}
		}
		return null;
	}
	/**
	 * Picks the largest unit the length exceeds and keeps one decimal, truncated, by
	 * integer-dividing by a tenth of the unit. Example: 1,500,000 bytes is above m = 1,024,000,
	 * and 1,500,000 / 102,400 = 14, so the text is "1.4" plus the MB string. k / 10 is 102 in
	 * integer arithmetic, so 2048 bytes give 20 and "2.0". The boundaries are exclusive: exactly
	 * 1024 bytes falls in the plain-byte branch.
	 */
	public static String formatSize(final Context ctx,long fileLength){
		String resultString = null;
		int result = 0;
		int k = 1024;
		int m = 1024 * 1000;
		int g = 1024 * 1000 * 1000;
		long t = (long)1024 * 1000 * 1000 * 1000;
		if (fileLength > t){
			result = (int) (fileLength / (t / 10));
			double aa = (double)result/10;
			resultString = aa + ctx.getString(R.string.tera);
		}else if (fileLength > g){
			result = (int) (fileLength /( m * 100));
			double aa = (double)result/10;
			resultString = aa + ctx.getString(R.string.gb);
		}else if(fileLength > m){
			result = (int) (fileLength / (k * 100));
			double aa = (double)result/10;
			resultString = aa + ctx.getString(R.string.mb);
		}else if(fileLength > k){
			result = (int) (fileLength / (k / 10));
			double aa = (double)result / 10;
			resultString = aa + ctx.getString(R.string.kb);
		}else{
			resultString =  fileLength +  ctx.getString(R.string.bt);
		}
		return resultString;
	}
	public static String generateBase64HmacSignature(
			String stringBaseEncode, String secretKeyEncode) {
		String digestStr;
		try {
			String signature = g.a(k.b(a.a(stringBaseEncode.getBytes())),
					k.b(a.a(secretKeyEncode.getBytes())));
			digestStr = new String(signature.getBytes());
		} catch (Exception e) {
			// Any exception from the chained g, k and a calls goes to h.a and gives null.
			h.a(e);
			digestStr = null;
		}
		return digestStr;
	}
	/**
	 * Does the same as decryptBytes, inline. The UTF-8 plaintext is packed with its byte count as
	 * a trailing int, put through the forward XXTEA rounds with the key bytes, and every int,
	 * length included, is turned back into bytes for a.a. decryptBytes2 with the same key bytes
	 * reverses the cipher step. A null plainText gives null, and exceptions go to h.a and also
	 * leave null.
	 */
	public static String generateXXTeaParasData(String plainText,
			String secretKey) {
		String encryptedStr = null;
		try {
			String baseEncodedKey = k.a(secretKey.getBytes());
			if (plainText != null && baseEncodedKey != null) {
				byte[] plainTextBytes = plainText.getBytes("UTF-8");
				byte[] keyBytes = a.a(baseEncodedKey);
				byte[] encryptedBytes = null;
				if (plainTextBytes != null && plainTextBytes.length != 0
						&& keyBytes != null) {
					int[] v = bytesToInts(plainTextBytes, true);
					int[] k = bytesToInts(keyBytes, false);
					int n = v.length - 1;
					// Same guards as decryptBytes. Non-empty plaintext always gives n of at least
					// 1 because of the length int, and short keys are zero-extended to four ints.
					if (n > 0) {
						if (k.length < 4) {
							int[] key = new int[4];
							System.arraycopy(k, 0, key, 0, k.length);
							k = key;
						}
						int z = v[n];
						int DELTA = 0x9e3779b9;
						int sum = 0;
						int q = 6 + 52 / (n + 1);
						while (0 < q--) {
							sum = sum + DELTA;
							int e = (sum >>> 2) & 3;
							int p;
							for (p = 0; p < n; p++) {
								int y = v[p + 1];
								// The MX mix from decryptBytes, written with explicit parentheses.
								// v[p] then becomes the left neighbour z for the next word.
								int mx = (((z >>> 5) ^ (y << 2)) + ((y >>> 3) ^ (z << 4)))
										^ ((sum ^ y) + (k[(p & 3) ^ e] ^ z));
								v[p] = v[p] + mx;
								z = v[p];
							}
							int y = v[0];
							int mx = (((z >>> 5) ^ (y << 2)) + ((y >>> 3) ^ (z << 4)))
									^ ((sum ^ y) + (k[(p & 3) ^ e] ^ z));
							v[n] = v[n] + mx;
							z = v[n];
						}
					}
					encryptedBytes = intsToBytes(v, false);
				}
				encryptedStr = a.a(encryptedBytes);
			}
		} catch (Exception e) {
			h.a(e);
		}
		return encryptedStr;
	}
	/**
	 * ==根据登陆的邮箱地址获取邮箱对应的账户类==
	 */
	public static Account getAccountByEmail(Context ctx, String emailAddress) {
		if (emailAddress != null) {
			Account[] reals = Preferences.getPreferences(ctx).getAccounts();
			if (reals != null && reals.length > 0) {
				// Matches ShareUtil.getAccountKey of each account's email, not the email itself,
				// so emailAddress must be in that key form. The first match in the order
				// getAccounts returns wins. A null address or no match gives null.
				for (Account account : reals) {
					String key = ShareUtil.getAccountKey(ctx,
							account.getEmail());
					if (!TextUtils.isEmpty(key) && key.equals(emailAddress)) {
						return account;
					}
				}
			}
		}
		return null;
	}
	/**
	 * Compares raw email addresses exactly and case-sensitively, and returns the uuid of the first
	 * match. A null email or no match gives null.
	 */
	public static String getAccountUuidByEmail(Context ctx, String email) {
		if (email != null) {
			Account[] reals = Preferences.getPreferences(ctx).getAccounts();
			if (reals != null && reals.length > 0) {
				for (Account account : reals) {
					if (account.getEmail().equals(email)) {
						return account.getUuid();
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * 获取Calendar日程实体对象
	 */
	public static CalendarEvent getCalendarEvent() {
		return null;
	}
	public static Date getDayStartTime() {
		Calendar calendarStart = Calendar.getInstance();
		// The zone is set before the fields are read, so year, month and day are those of GMT+8
		// even when the device uses another zone. The three set calls write back the values just
		// read, and the hour, minute and second fields are set to zero.
		calendarStart.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));
		calendarStart.set(Calendar.YEAR, calendarStart.get(Calendar.YEAR));
		calendarStart.set(Calendar.MONTH, calendarStart.get(Calendar.MONTH));
		calendarStart.set(Calendar.DAY_OF_MONTH, calendarStart.get(Calendar.DAY_OF_MONTH));
		calendarStart.set(Calendar.HOUR_OF_DAY, 0);
		calendarStart.set(Calendar.MINUTE, 0);
		calendarStart.set(Calendar.SECOND, 0);
		return calendarStart.getTime();
	}
	/**
	 * month is a zero-based Calendar constant (JANUARY is 0), not 1 to 12, and any other value
	 * throws. February gets 29 days whenever year % 4 == 0.
	 */
	public static int getDaysInMonth(int month, int year) {
		switch (month) {
		case Calendar.JANUARY:
		case Calendar.MARCH:
		case Calendar.MAY:
		case Calendar.JULY:
		case Calendar.AUGUST:
		case Calendar.OCTOBER:
		case Calendar.DECEMBER:
			return 31;
		case Calendar.APRIL:
		case Calendar.JUNE:
		case Calendar.SEPTEMBER:
		case Calendar.NOVEMBER:
			return 30;
		case Calendar.FEBRUARY:
			return (year % 4 == 0) ? 29 : 28;
		default:
			throw new IllegalArgumentException("Invalid Month");
		}

	}
	/**
	 * 获取默认的189邮箱
	 */
    public static Account getDefault189Account(){
        Account account = Preferences.getPreferences(K9.app).getDefaultAccount();
        // The default account is returned whenever its email ends with "@189.cn", without checking
        // whether it is enabled or available. Otherwise the first enabled and available account
        // ending with "@189.cn" is chosen, or null if there is none.
        if(account==null||!account.getEmail().endsWith("@189.cn")){
            for (Account candidate : Preferences.getPreferences(K9.app).getAccounts()) {
                if (candidate.isEnabled() && candidate.isAvailable() && candidate.getEmail().endsWith("@189.cn")) {
                    return candidate;
                }
            }
            return null;
        }else{
            return account;
        }
    }
    public static Account getDefault189MobileAccount(){
        Account account = Preferences.getPreferences(K9.app).getDefaultAccount();
        // Same choice as getDefault189Account, plus one more condition: ShareUtil.isMobileAccount
        // must accept the account key derived from the email. It applies to both the default
        // account and each candidate.
        if(account==null ||!account.getEmail().endsWith("@189.cn") || !ShareUtil.isMobileAccount(ShareUtil.getAccountKey(K9.app,account.getEmail()))){
            for (Account candidate : Preferences.getPreferences(K9.app).getAccounts()) {
                if (candidate.isEnabled() && candidate.isAvailable() && candidate.getEmail().endsWith("@189.cn")
                        && ShareUtil.isMobileAccount(ShareUtil.getAccountKey(K9.app,candidate.getEmail()))) {
                    return candidate;
                }
            }
            return null;
        }else{
            return account;
        }
    }
	/**
	 *
	 * @return Attempts for user to enter gesture.
	 */
	public static int getGestureAttempts(Context context) {
        // Returns the count stored by saveGestureAttempts, or 0 when none was stored or after
        // clearGestureAttempts.
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        return prefs.getInt("gesture_attempt", 0);
    }
	public static String getIMSI(Context context) {
		TelephonyManager phoneMgr = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		// getSubscriberId needs the phone-state permission and may return null. The id is returned
		// only if it is all digits, and null gives "". The pattern [0-9]* also accepts an empty
		// id.
		String subscriberId = phoneMgr.getSubscriberId();
		if (subscriberId != null
				&& Pattern.compile("[0-9]*").matcher(subscriberId).matches()) {
			return subscriberId;
		}
		return "";
	}
	/**
	 * Expands an IMAP range "a:b" into every number between the two ends, inclusive and in the
	 * given order. "3:5" gives 3, 4, 5; "5:3" gives 5, 4, 3; "4:4" gives 4. A missing start such
	 * as ":5" gives an empty list silently. A non-number such as "1:*", or an end outside unsigned
	 * 32 bits, gives an empty list and a log line. A wide range builds a large list.
	 */
	public static List<String> getImapRangeValues(String str) {
       final ArrayList<String> PartValues = new ArrayList<String>();
       if (str != null) {
            try {
                long startNum;
                long finishNum;
                int index = str.indexOf(':');
                if (index > 0) {
                    startNum = Long.parseLong(str.substring(0, index));
                    finishNum = Long.parseLong(str.substring(index + 1));
                    if (is32bitValue(startNum) && is32bitValue(finishNum)) {
                        if (startNum < finishNum) {
                            for (long i = startNum; i <= finishNum; i++) {
                                PartValues.add(Long.toString(i));
                            }
                        } else {
                            for (long i = startNum; i >= finishNum; i-- ){
                                PartValues.add(Long.toString(i));
                            }
                        }
                    } else Log.d("k9", "Invalid range: " + str);
                }
            } catch (NumberFormatException e) {
                Log.d("k9", "Invalid range value: " + str, e);
            }
        }
        return PartValues;
    }

	
	/**
	 * A null account throws. Otherwise the result is is189EmailAddress applied to the account's
	 * email.
	 */
	public static boolean is189Account(Account account){
		
		String email = account.getEmail();
		
		return is189EmailAddress(email);
	}
	
	public static boolean is189EmailAddress(String email){
		
		// This is a substring test, so "@189.cn" need not be at the end, unlike the endsWith
		// checks in getDefault189Account.
		return !TextUtils.isEmpty(email) && email.contains("@189.cn");
	}

	/**
	 * Splits on commas and expands each item: single numbers must pass isNumberValid, and ranges
	 * go to getImapRangeValues. Example: "1,4:6,x" gives 1, 4, 5, 6, and "x" is logged and
	 * dropped. Items are not trimmed, so in "1, 2" the " 2" is dropped. Null gives an empty list.
	 */
	public static List<String> getImapSequenceValues(String sequenceSet) {
		List<String> imapSequenceValues = new ArrayList<String>();
		if (sequenceSet != null) {
			String[] sequenceSetValues = sequenceSet.split(",");
			for (String item : sequenceSetValues) {
				if (item.indexOf(':') == -1) {
					if (isNumberValid(item)) {
						imapSequenceValues.add(item);
					}
				} else {
					imapSequenceValues.addAll(getImapRangeValues(item));
				}
			}
		}
		return imapSequenceValues;
	}

	/**
	 * 从xml资源中读取邮箱服务器配置
	 */
	public static ArrayList<MailBoxInfo> getMailBoxList(Context context, int xmlResId) {
		// Reads mailbox server presets from an XML resource. Each <mailbox> element opens a
		// MailBoxInfo, the <imap>, <smtp>, <pop> and <folder> elements after it fill that object,
		// and </mailbox> adds it to the list. Missing or empty port and ssl attributes become -1.
		ArrayList<MailBoxInfo> mailBoxList = new ArrayList<MailBoxInfo>();
		HashMap<String, MailFolderInfo> folderMap = new HashMap<String, MailFolderInfo>();
		XmlResourceParser parser = context.getApplicationContext().getResources().getXml(xmlResId);
		try {
			int eventType = parser.getEventType();
			MailBoxInfo mailBox = null;
			for (; eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {
				if (eventType == XmlPullParser.START_TAG) {
					if (parser.getName().equalsIgnoreCase("mailbox")) {
						mailBox = new MailBoxInfo();
						mailBox.mailInfo = parser.getAttributeValue(null, "mailInfo");
						mailBox.mailSuffix = parser.getAttributeValue(null, "mailSuffix");
						mailBox.iconName = parser.getAttributeValue(null, "iconName");
						if (mailBox.iconName != null) {
							// getIdentifier returns 0 when no drawable has that name, and
							// iconResId is then 0.
							mailBox.iconResId = context.getResources().getIdentifier(
									context.getPackageName() + ":drawable/" + mailBox.iconName, null, null);
						}
					} else if (parser.getName().equalsIgnoreCase("imap")) {
						mailBox.imapServer = parser.getAttributeValue(null, "server");
						String port = parser.getAttributeValue(null, "port");
						if (isNullOrEmpty(port)) {
							port = "-1";
						}
						mailBox.imapPort = Integer.parseInt(port);
						String ssl = parser.getAttributeValue(null, "ssl");
						if (isNullOrEmpty(ssl)) {
							ssl = "-1";
						}
						mailBox.imapSsl = Integer.parseInt(ssl);
					} else if (parser.getName().equalsIgnoreCase("smtp")) {
						mailBox.smtpServer = parser.getAttributeValue(null, "server");
						String port = parser.getAttributeValue(null, "port");
						if (isNullOrEmpty(port)) {
							port = "-1";
						}
						mailBox.smtpPort = Integer.parseInt(port);
						String ssl = parser.getAttributeValue(null, "ssl");
						if (isNullOrEmpty(ssl)) {
							ssl = "-1";
						}
						mailBox.smtpSsl = Integer.parseInt(ssl);
					} else if (parser.getName().equalsIgnoreCase("pop")) {
						mailBox.popServer = parser.getAttributeValue(null, "server");
						String port = parser.getAttributeValue(null, "port");
						if (isNullOrEmpty(port)) {
							port = "-1";
						}
						mailBox.popPort = Integer.parseInt(port);
						String ssl = parser.getAttributeValue(null, "ssl");
						if (isNullOrEmpty(ssl)) {
							ssl = "-1";
						}
						mailBox.popSsl = Integer.parseInt(ssl);
					} else if (parser.getName().equalsIgnoreCase("folder")) {
						MailFolderInfo folder = new MailFolderInfo();
						folder.name = parser.getAttributeValue(null, "name");
						folder.useCase = parser.getAttributeValue(null, "usecase");
						// Folders are keyed by their usecase attribute, so when two folders share
						// a usecase only the later one stays.
						folderMap.put(folder.useCase, folder);
						mailBox.folders = folderMap;
					}
				} else if (eventType == XmlPullParser.END_TAG) {
					// A mailbox is added only at its closing tag, so one left unclosed when
					// parsing stops is not returned.
					if (parser.getName().equalsIgnoreCase("mailbox") && mailBox != null) {
						mailBoxList.add(mailBox);
						mailBox = null;
					}
				}
			}
		} catch (NumberFormatException e) {
		} catch (XmlPullParserException e) {
		} catch (IOException e) {
		}
		// A non-numeric port or ssl, or an XML or IO error, stops reading silently. Mailboxes
		// completed before that point are still returned.
		return mailBoxList;
	}

	/**
	 * Parses a decimal UID and accepts it only if it fits in unsigned 32 bits. Any other value is
	 * logged and rejected.
	 */
	public static boolean isNumberValid(String uidNumber) {
		try {
			if (is32bitValue(Long.parseLong(uidNumber))) {
				return true;
			}
		} catch (NumberFormatException nfe) {
			// Nothing to do
		}
		Log.d("k9", "Invalid UID value: " + uidNumber);
		return false;
	}

	/**
	 * True for 0 through 4294967295. A set bit in the upper 32 rejects the value, so -1 (all bits
	 * set) and 4294967296 both give false.
	 */
	public static boolean is32bitValue(long value) {
		if ((value & 0xFFFFFFFF00000000L) != 0) {
			return false;
		} else {
			return true;
		}
	}

	public static void log() {
	}


	private static boolean isNumeric(String str) {
		// The pattern also matches the empty string, so "" counts as numeric. A null str throws.
		Pattern pattern = Pattern.compile("[0-9]*");
		Matcher isNum = pattern.matcher(str);
		if (isNum.matches()) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Each isSupport... switch in this class returns a fixed answer and reads no configuration.
	 */
	public static boolean isSupportQrcodeLogin() {
		return false;
	}
	

	public static boolean isMarketStar() {
		return false;
	}

	public static boolean isSupportFreeSms() {
		return false;
	}
	

	/**是否支持推广*/
	public static boolean isSupportPromotion(){
		return false;
	}
	
	public static boolean isSupportPromotionNotification(){
		return true;
	}
	

	/** 是否支持189个人邮箱 */
	public static boolean isSupport189Mail() {
		return true;
	}
	
	public static boolean isSupport189MailContact(){
		return true;
	}
	

	/** 是否支持发邮件赚流量 */
	public static boolean isSupportSendMailEarnFlow() {
		return false;
	}
	
	/** 欢迎界面的展示 */
	public static boolean isSupportIntroducePage() {
		return false;
	}
	
	
	public static boolean isSupportGestureLock() {
		return true;
	}
	
	/** 反馈 */
	public static boolean isSupportFeedback() {
		return true;
	}
	/**区分Jellybean之前版本和Jellybean及之后的*/
	public static boolean isJellybeanOrLater() {
		// API level 16 is Jelly Bean (Android 4.1).
		return Build.VERSION.SDK_INT >= 16;
	}
	

	/** 是否支持189天翼空间 */
	public static boolean isSupportECloud() {
		return true;
	}


	
	public static boolean isSupport189TianyiKit() {
		return true;
	}
	
	/**是否支持账号升级*/
	public static boolean isSupportAccountUpgrade() {
		return true;
	}

	/** 是否支持插件 */
	public static boolean isSupportPlugin() {
		return false;
	}
	
	public static boolean isSupportCTAppState(){
		return true;
	}

	/**是否支持189协议页面*/
	public static boolean isSupport189AgreementPage(){
		return false;
	}
	
	/** 是否支持信息上报 */
	public static boolean isSupportInfoReport() {
		return true;
	}


	public static void isTrue(boolean expression) {
		// Throws IllegalArgumentException with a fixed message when the expression is false.
		if (!expression) {
			throw new IllegalArgumentException("The validated expression is false");
		}
	}

	public static void isTrue(boolean expression, String message, long value) {
		// The message is the given text with the value appended directly: "size: " and 5 give
		// "size: 5".
		if (!expression) {
			throw new IllegalArgumentException(message + value);
		}
	}
	
	/**
	 * Splits the int into 4 bytes, least significant first: 0x12345678 gives {0x78, 0x56, 0x34,
	 * 0x12}. This is the same byte order that bytesToInts uses.
	 */
	public static byte[] intToByteArrayLH(int a) {
		byte[] b = new byte[4];
		for(int i = 0; i < 4; i++) {
			int offset = i << 3;
			b[i] = (byte)(0xff & (a >> offset));
		}
		
		return b;
	}

	/** 通过反射调用对象的公有方法，参数类型取各参数的实际类型 */
	public static Object invokeMethod(Object owner, String methodName, Object[] args) {
		Object result = null;
		// getMethod finds a public method, including an inherited one, whose parameter types equal
		// the arguments' runtime classes exactly. So an int or supertype parameter is not matched
		// by an Integer or subclass argument. Null args looks up a method with no parameters.
		Class<?> ownerClass = owner.getClass();
		Class<?>[] argsClass = null;
		if (args != null) {
			argsClass = new Class<?>[args.length];
			for (int i = 0; i < args.length; i++) {
				// A null element throws NullPointerException here, before the try block.
				argsClass[i] = args[i].getClass();
			}
		}
		try {
			// Any lookup or invocation failure is printed and gives null, the same result as a
			// void method or a method that returns null.
			result = ownerClass.getMethod(methodName, argsClass).invoke(owner, args);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/** 未指定分隔符时以空白字符作为分隔符 */
	public static boolean isDelimiter(char ch, char[] delimiters) {
		// Null delimiters means whitespace as Character.isWhitespace defines it. An empty array
		// matches nothing.
		if (delimiters == null) {
			return Character.isWhitespace(ch);
		}
		for (char delimiter : delimiters) {
			if (ch == delimiter) {
				return true;
			}
		}
		return false;
	}
	
	/** 删除字符串中属于指定字符集的字符 */
	private static String modify(String str, String[] set, boolean expect) {
		// Keeps the characters outside the commons-lang CharSet built from set. Unlike delete, a
		// null str throws and an empty set returns str unchanged.
		CharSet chars = CharSet.getInstance(set);
		StringBuffer buffer = new StringBuffer(str.length());
		char[] chrs = str.toCharArray();
		int sz = chrs.length;
		for (int i = 0; i < sz; i++) {
			if (!chars.contains(chrs[i])) {
				buffer.append(chrs[i]);
			}
		}
		return buffer.toString();
	}

	public static boolean hasLoginedAccounts() {
		Preferences accountManager = Preferences.getPreferences(Mail189App.instance);
		// A non-empty "accountUuids" entry in the K9 preferences counts as having logged-in
		// accounts. Nothing else about the accounts is checked.
		String simpleAccountsStr = accountManager.getPreferences().getString("accountUuids", null);
		if (simpleAccountsStr != null && simpleAccountsStr.length() != 0)
			return true;
		return false;
	}
	
	public static int getUnread(String cateId) {
		// Maps category ids to the status codes that showText handles. "10016" gives 1, "10045"
		// gives -1, "10034" and "10001" give -2, and anything else, including "00000", gives -3. A
		// null id throws.
		if (cateId.equals("10016"))
			return 1;
		if (cateId.equals("10045"))
			return -1;
		if (cateId.equals("10034"))
			return -2;
		if (cateId.equals("10001"))
			return -2;
		if (cateId.equals("00000"))
		{
			return -3;
		}
		return -3;
	}

    public static void notifySmsSendeFailed(Context context, String title, Account account, Bundle smsContent) {
    	// Posts a failure notification whose tap opens the intent built by
    	// SendingSmsActivity.createIntent with the account and SMS bundle. The notification id and
    	// the PendingIntent request code are both the account number. A later failure for the same
    	// account therefore replaces this notification, and FLAG_UPDATE_CURRENT swaps in the new
    	// extras.
    	NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		NotificationBuilder mNotifyBuilder = NotificationBuilder.createInstance(context);
        boolean updateExisting = false;
		mNotifyBuilder.setSmallIcon(R.drawable.notify_icon);
		mNotifyBuilder.setLargeIcon(BitmapFactory.decodeResource(Mail189App.instance.getResources(), R.drawable.icon));
		mNotifyBuilder.setWhen(System.currentTimeMillis());
		mNotifyBuilder.setTicker("\u77ed\u4fe1\u53d1\u9001\u5931\u8d25...");
		mNotifyBuilder.setContentTitle("\u77ed\u4fe1\u53d1\u9001\u5931\u8d25");
		mNotifyBuilder.setContentText(title);
		
        Intent rIntent = SendingSmsActivity.createIntent(context, account, smsContent);
		mNotifyBuilder.setContentIntent(PendingIntent.getActivity(context, account.getAccountNumber(), rIntent,
                PendingIntent.FLAG_UPDATE_CURRENT));
        // Sound and vibration play only while the account's ring flag is unset. The flag is set
        // here and the change is passed to configureNotification as its vibrate argument, so later
        // failures stay silent until something clears the flag. LED settings apply every time.
        if (!account.isRingNotified()) {
            account.setRingNotified(true);
            updateExisting = true;
        }
		
		NotificationSetting accountPreferences = account.getNotificationSetting();
        configureNotification(
                mNotifyBuilder,
                (accountPreferences.shouldRing() ? accountPreferences.getRingtone() : null),
                (accountPreferences.shouldVibrate() ? accountPreferences.getVibration() : null),
                (accountPreferences.isLed() ? Integer.valueOf(accountPreferences.getLedColor()) : null),
                0,
                updateExisting
        );
		Notification noti = mNotifyBuilder.getNotification();
		// Auto-cancel removes the notification when the user taps it.
		noti.flags  |=  Notification.FLAG_AUTO_CANCEL;
		mNotificationManager.notify(account.getAccountNumber(), noti);
    }
    
	public static void notifySmsSenderSuccess(Context context, String title, Account account) {
		// Success notification with an empty intent and only the LED, with no sound or vibration.
		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		NotificationBuilder mNotifyBuilder = NotificationBuilder.createInstance(context);
		mNotifyBuilder.setSmallIcon(R.drawable.notify_icon); 
		mNotifyBuilder.setLargeIcon(BitmapFactory.decodeResource(Mail189App.instance.getResources(), R.drawable.icon));
		mNotifyBuilder.setWhen(System.currentTimeMillis());
		mNotifyBuilder.setTicker("\u77ed\u4fe1\u53d1\u9001\u6210\u529f");
		mNotifyBuilder.setContentTitle("\u77ed\u4fe1\u53d1\u9001\u6210\u529f");
		mNotifyBuilder.setContentText(title);
		mNotifyBuilder.setContentIntent(PendingIntent.getActivity(context, account.getAccountNumber(), new Intent(),
						PendingIntent.FLAG_UPDATE_CURRENT));
		
		
		NotificationSetting accountPreferences = account.getNotificationSetting();
        configureNotification(
        		mNotifyBuilder,
                null,
                null,
                (accountPreferences.isLed() ? Integer.valueOf(accountPreferences.getLedColor()) : null),
                0,
                false
        );

		// One fixed id shared by all accounts, so each success replaces the previous success
		// notification. It stays apart from the failure notifications unless an account number
		// equals Integer.MAX_VALUE.
		final int NOTIFICATION_ID_SENDING_SMS = Integer.MAX_VALUE;
		Notification noti = mNotifyBuilder.getNotification();
		noti.flags  |=  Notification.FLAG_AUTO_CANCEL;
		mNotificationManager
				.notify(NOTIFICATION_ID_SENDING_SMS, noti);
	}

	public static String getStringHourMinute(long time) {
		// Hour and minute in 24-hour form, from epoch milliseconds, in the default time zone.
		Date date = new Date(time);
		SimpleDateFormat formatter = new SimpleDateFormat ("HH:mm");
		return formatter.format(date);
	}


	public static String getStringYearMonthDay(long time) {
		// Date part only, from epoch milliseconds, in the default time zone.
		Date date = new Date(time);
		SimpleDateFormat formatter = new SimpleDateFormat ("yyyy-MM-dd");
		return formatter.format(date);
	}
	
	/**
	 * 读取缓存的订阅服务状态
	 * @param context
	 * @param uid
	 * @return
	 */
	public static String getSubscribeState(Context context, long uid) {
		SharedPreferences sp = PreferenceManager
    			.getDefaultSharedPreferences(context);
    	// The key is a fixed prefix plus the current IMSI, so the cached state is per SIM, and
    	// setSubscribeState writes the same key. When getIMSI returns "", the bare prefix is the
    	// key.
    	return sp.getString("KEY_SUBSCRIBE_STATE3274702" + AlixBaseHelper.getIMSI(context), "");
	}
	
	/**获取存储的输密码*/
	public static String getPassWord(Context context) {
		SharedPreferences saving = context.getSharedPreferences(context.getPackageName(),
				Context.MODE_PRIVATE);
		// Returns the gesture password stored by resetPassWord, or "" when none is set.
		return saving.getString("gesture_password", "");
	}
	
	/** 重设密码 */
	public static boolean resetPassWord(Context context, String newPassword) {
		SharedPreferences saving = context.getSharedPreferences(context.getPackageName(),
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = saving.edit();
		// Overwrites any earlier gesture password and returns whether commit() succeeded.
		editor.putString("gesture_password", newPassword);
		return editor.commit();
	}
	
	/**保存手势密码失败的次数*/
	public static void saveGestureAttempts(Context context) {
		SharedPreferences saving = context.getSharedPreferences(context.getPackageName(),
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = saving.edit();
		// Each call adds one to the stored count: 0 becomes 1, then 2, and so on.
		int attempt = saving.getInt("gesture_attempt", 0);
		editor.putInt("gesture_attempt", ++attempt);
		editor.commit();
	}
	
	/**
	 * Joins the converted tokens: tokens of type 2 add their target text, and all other tokens add
	 * their source text unchanged. The whole result is lowercased, and an empty conversion gives
	 * "".
	 */
	public static String getPinYin(String str) {
		ArrayList<PinyinToken> pinyinList = PinyinConverter.getInstance().convert(str);
		StringBuilder BUild = new StringBuilder();
		if (pinyinList.size() > 0) {
			for (PinyinToken pinyingda : pinyinList) {
				if (2 == pinyingda.type) {
					BUild.append(pinyingda.target);
				} else {
					BUild.append(pinyingda.source);
				}
			}
		}
		return BUild.toString().toLowerCase();
	}
	
	/**
	 * Builds initials. A type-2 token adds the first letter of its target, plus the next 'h' when
	 * the target starts with zh, ch or sh: "zhang" gives "zh" and "san" gives "s". Other tokens
	 * add the first character of their source. Characters that ShareUtil.isSpecialChar accepts are
	 * skipped.
	 */
	public static String getPinYinInitials(String str) {
		ArrayList<PinyinToken> pinyinList = PinyinConverter.getInstance().convert(str);
		StringBuilder BUild = new StringBuilder();
		if (pinyinList.size() > 0) {
			for (PinyinToken pinyingda : pinyinList) {
				if (2 == pinyingda.type) {
					String firstChar = String.valueOf(pinyingda.target.charAt(0)).toLowerCase();
					if (!ShareUtil.isSpecialChar(pinyingda.target.charAt(0))) {
						BUild.append(firstChar);
						// zh、ch、sh 取两个字母
						if (pinyingda.target.length()>1 && firstChar.matches("[zcs]")
							&& "h".equalsIgnoreCase(String.valueOf(pinyingda.target.charAt(1)))) {
							BUild.append(String.valueOf(pinyingda.target.charAt(1)));
						}
					}
				} else {
					if (!ShareUtil.isSpecialChar(pinyingda.source.charAt(0))) BUild.append(pinyingda.source.charAt(0));
				}
			}
		}
		return BUild.toString().toLowerCase();
	}
	
	public static File getQrcodeFile(String url) {
		// Returns a cached QR PNG named by the MD5 hex of the url. It checks
		// StoragePaths.getQrcodeDir() first, then the cache directory, and only when neither holds
		// a non-empty file does it generate one with createQrcodeFile. Empty files count as
		// missing.
		File qrcodeFile = new File(StoragePaths.getQrcodeDir(), md5Hash(url, "UTF-8") + ".png");
		if (qrcodeFile.exists() && qrcodeFile.length() > 0) return qrcodeFile;
		qrcodeFile = new File(Mail189App.instance.getCacheDir(), md5Hash(url, "UTF-8") + ".png");
		if (qrcodeFile.exists() && qrcodeFile.length() > 0) return qrcodeFile;
		qrcodeFile = createQrcodeFile(url);
		return qrcodeFile;
	}
    
    public static void sendWXWebObject(IWXAPI wxapi, Context context, String shareUrl, String title,
            String defaultTitle, Bitmap thumb, boolean isTimeLine) {
        // Sends a web-page share request through the IWXAPI. Title and description both use title
        // when it is non-empty, and defaultTitle otherwise. isTimeLine picks WXSceneTimeline over
        // WXSceneSession.
        WXMediaMessage msg = new WXMediaMessage();
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = shareUrl;
        Bitmap shareBitmap = thumb;
        if (shareBitmap == null) {
            shareBitmap = BitmapFactory.decodeResource(context.getResources(),
                    R.drawable.wx_share_icon);
        } else {
            // Scales to 140 pixels wide and keeps the aspect ratio in integer arithmetic, so 280 ×
            // 200 becomes 140 × 100. A null thumb uses the wx_share_icon drawable instead.
            shareBitmap = Bitmap.createScaledBitmap(shareBitmap, 140, shareBitmap.getHeight() * 140
                    / shareBitmap.getWidth(), true);
        }
        msg.thumbData = BitmapUtil.bmpToByteArray(shareBitmap, true);  
        msg.mediaObject = webpage;
        if (!TextUtils.isEmpty(title)) {
            msg.title = title;
            msg.description = title;
        } else {
            msg.title = defaultTitle;
            msg.description = defaultTitle;
        }

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.scene = isTimeLine ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
        req.message = msg;
        req.transaction = ShareUtil.buildTransaction("ad_wx_webpage");
        wxapi.sendReq(req);
    }
    
  public static void sendYXWebObject(IYXAPI yxapi, Context context, String shareUrl,
            String desc, String defaultDesc, Bitmap thumb, boolean isTimeLine) {
        // Same flow for the IYXAPI, with two differences: the title always comes from the
        // fwh_splice_content string, and only the description falls back to defaultDesc.
        YXMessage msg = new YXMessage();
        YXWebPageMessageData webpage = new YXWebPageMessageData();
        webpage.webPageUrl = shareUrl;
        Bitmap shareBitmap = thumb;
        if (shareBitmap == null) {
            shareBitmap = BitmapFactory.decodeResource(context.getResources(),
                    R.drawable.wx_share_icon);
        } else {
            shareBitmap = Bitmap.createScaledBitmap(shareBitmap, 140, shareBitmap.getHeight() * 140
                    / shareBitmap.getWidth(), true);
        }
        msg.thumbData = BitmapUtil.bmpToByteArray(shareBitmap, true);
        msg.messageData = webpage;
        msg.title = context.getResources().getString(R.string.fwh_splice_content);
        if (!TextUtils.isEmpty(desc)) {
            msg.description = desc;
        } else {
            msg.description = defaultDesc;
        }

        SendMessageToYX.Req req = new SendMessageToYX.Req();
        // 1：朋友圈，0：会话
        req.scene = isTimeLine ? 1 : 0;
        req.message = msg;
        req.transaction = ShareUtil.buildTransaction("ad_yx_webpage");
        yxapi.sendRequest(req);
    }
  
  public static void setAttachmentIdsMapHeader(Message message, Mail189AttachmentIdHeader ids) {
	  try {
		  // Writes the part-id map under the same header name that constructWith uses. Any failure
		  // is swallowed, and the caller is not told.
		  message.setHeader("ATTACHMENT_PARTID_MAP_HEADER", AttachmentHeaderCodec.encode(ids));
	  } catch (MessagingException e) {
	  } catch (Exception e) {
		  
	  }
  }
  
  public static void parseBodyPart(com.fsck.k9.mail.BodyPart bodyPart, Mail189AttachmentInfo attachment, HashMap<String, String> attachmentMap) {
	  // Gives one body part the same attachment headers that constructWith builds inline:
	  // Content-Type, a bracketed Content-ID, a disposition with size, transfer encoding, size and
	  // store-data. It also records imapPartId to id in attachmentMap. bodyPart must be an
	  // AttachmentBodyPart, or the cast below throws ClassCastException.
	  bodyPart.setHeader("Content-Type", attachment.contentType);
	  String cid = attachment.contentId;
      if (!TextUtils.isEmpty(cid)) {
          int i = cid.indexOf('<');
          int j = cid.lastIndexOf('>');
          if (i == -1 || j == -1) {
              bodyPart.setHeader("Content-ID", "<" + cid + ">");
          } else {
              bodyPart.setHeader("Content-ID", cid);
          }
      }
	  StringBuilder contentDisposition = new StringBuilder();
	  int size = attachment.size;
	  contentDisposition.append(attachment.contentDisposition);
      if (MimeUtility.getHeaderParameter(contentDisposition.toString(), "size") == null) {
          /*
           * 头部中没有size参数时补上
           */
          contentDisposition.append(String.format("; size=%d", size));
      }
      bodyPart.setHeader("Content-Disposition", contentDisposition.toString());
      bodyPart.setHeader("Content-Transfer-Encoding", attachment.contentTransferEncoding);
      AttachmentBodyPart part = (AttachmentBodyPart) bodyPart;
      part.setSize(size);
      int attachmentId = attachment.imapPartId;
      bodyPart.setHeader("X-Android-Attachment-StoreData", String.valueOf(attachmentId));
      attachmentMap.put(String.valueOf(attachmentId), String.valueOf(attachment.id));
  }

  public static void putCalendarEvent() {
  }
  
	public static String md5Hash(String str, String encoding) {
		String rlt = "";
		// Hex from HexUtil.toHex of the MD5 of the string's bytes in encoding. Null or empty
		// input, or an unsupported encoding, gives "". The QR helpers call it with UTF-8, so the
		// same content always maps to the same file name.
		if (isNullOrEmpty(str)) return rlt;
		try {
			byte[] s;
			s = digest(str.getBytes(encoding), "MD5");
			rlt = HexUtil.toHex(s);
		} catch (UnsupportedEncodingException e) {}
		return rlt;
	}
    
	public static byte[] md5Hash(byte[] b) {
		// Raw 16-byte MD5, or an empty array for null input.
		return digest(b, "MD5");
	}

	public static String hmacsha1(String data, String key) {
		byte[] result = null;
		try {
			// HMAC-SHA1 of data, with both data and key taken as platform-default bytes and
			// hex-encoded by HexUtil.toHex. An invalid key is printed. An empty key makes
			// SecretKeySpec throw IllegalArgumentException, which is not caught.
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(key.getBytes(), "HmacSHA1"));
			result = mac.doFinal(data.getBytes());
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
		}
		return HexUtil.toHex(result);
	}
	
	public static boolean isNullOrEmpty(String str) {
		return null == str || 0 == str.length();
	}

	/**
	 * 对字节数组做MD5摘要
	 *
	 * @param origins 原始数据
	 * @return 十六进制小写的摘要字符串，失败时为null
	 */
	public static String getMessageDigest(byte[] origins){
		char[] digits = {
		    '0' , '1' , '2' , '3' , '4' , '5' ,
		    '6' , '7' , '8' , '9' , 'a' , 'b' ,
		    'c' , 'd' , 'e' , 'f'
		    };
		String resultString = null;
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(origins);
			byte[] result = md.digest();
			int l =  result.length ;
			char out[] = new char[l << 1];
			int i=0;
			for(int j=0; i<l; i++){
				// Gives two lowercase hex digits per byte. The high nibble comes from (0xF0 & b)
				// >>> 4, which stays in 0..15 even for negative bytes because the mask drops the
				// sign-extended bits; then comes the low nibble. Byte 0xAB gives "ab". A null
				// array throws inside the try and gives null.
				out[j++] = digits[ (0xF0 & result[i]) >>> 4];
				out[j++] = digits[0x0F & result[i]];
			}
			resultString = new String(out);
		} catch(Exception ex) {
		}	
		return resultString;
	}

	public static void removeAccountAssistInfo(String accountUuid) {
		// Removes the account's SENDMAILFORFLOW_ entry from the REPORT_INFO preferences while
		// holding that preferences object's lock, then clears the account's data through five
		// ShareUtil calls. A null uuid does nothing.
		if (accountUuid != null) {
			SharedPreferences reportPreferences = Mail189App.instance.getSharedPreferences("REPORT_INFO", Context.MODE_PRIVATE);
			synchronized (reportPreferences) {
				SharedPreferences.Editor editor = reportPreferences.edit();
				editor.remove("SENDMAILFORFLOW_" + accountUuid);
				editor.commit();
			}
			ShareUtil.clearAccountPrefs(accountUuid);
			ShareUtil.clearAccountCache(accountUuid);
			ShareUtil.clearAccountRecords(accountUuid);
			ShareUtil.clearAccountState(accountUuid);
			ShareUtil.clearAccountData(accountUuid);
		}
	}
	
	public static void setMailTypeExtensionHeader(Message mail, String value) {
		try {
			// Stores the mail type in X-MAILAPP-MAIL-TYPE. getMailTypeExtensionHeader reads it
			// back and removeMailTypeExtensionHeader deletes it. Errors are swallowed.
			mail.setHeader("X-MAILAPP-MAIL-TYPE", value);
		}catch(Exception e) { 
		}
	}
	public static String getMailTypeExtensionHeader(Message mail) {
		try {
			// Returns the first header value, or null when the header is absent or reading throws.
			String[] headerValue = mail.getHeader("X-MAILAPP-MAIL-TYPE");
			if (headerValue != null && headerValue.length > 0) {
				return headerValue[0];
			}

		}catch(Exception e) {
		}

		return null;
	}

	public static boolean removeMailTypeExtensionHeader(Message mail) {
		try {
			// Returns true whenever removeHeader did not throw, even if no such header existed.
			mail.removeHeader("X-MAILAPP-MAIL-TYPE");
			return true;
		}catch(MessagingException e) { 
		}
		return false;
		
	}
	

	/**
	 * 将服务器端附件引用信息写入邮件头，失败时忽略
	 */
	public static void setServerSideAttachmentsHeader(Message msg, ServerSideAttachmentsHeader ssah) {
		try {
			// Counterpart of extractServerSideAttachmentsHeader: encodes the references with
			// AttachmentHeaderCodec under X-MAILAPP-ATTACH-REFS and swallows any failure.
			msg.setHeader("X-MAILAPP-ATTACH-REFS", AttachmentHeaderCodec.encode(ssah));
		} catch (Exception e) {
		}
	}

	public static void setSubscribeState(Context context, long time, String substate) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		// Writes under the same IMSI-based key that getSubscribeState reads.
		String strImsi = "KEY_SUBSCRIBE_STATE3274702" + getIMSI(context);
		sp.edit().putString(strImsi, substate).commit();
	}

	/**
	 * 显示错误码对应的提示
	 * @param context
	 * @param code
	 * @param msg 未识别的错误码时显示的提示
	 * @param simpleMode
	 * @return 显示的提示文字
	 */
	public static String showErrorText(Context context, int code, String msg,
			boolean simpleMode) {
		// Known codes replace msg with a fixed text, and many network-type codes give a generic
		// connection-error text with the code appended. Unlisted codes keep the caller's msg,
		// which is shown and returned as given.
		switch (code) {
		case -404:
			msg = "无法连接网络，请检查网络设置";
			break;
		case -1000100:
			msg = "网络连接错误：" + code;
			break;
		case -1000101:
			msg = "网络连接错误：" + code;
			break;
		case -1000102:
			msg = "发送号码不能为空!";
			break;
		case -1000103:
			msg = "短信内容不能为空!";
			break;
		case -1000104:
			msg = "目标号码不能为空!";
			break;
		case -1000105:
			msg = "用户号码类型错误!";
			break;
		case -1000106:
			msg = "网络连接错误：" + code;
			break;
		case -1000107:
			msg = "主叫号码长度不符合规范!";
			break;
		case -1000200:
			msg = "网络连接错误：" + code;
			break;
		case -1000201:
			msg = "网络连接错误：" + code;
			break;
		case -1000202:
			msg = "网络连接错误：" + code;
			break;
		case -1000203:
			msg = "网络连接错误：" + code;
			break;
		case -1000299:
			msg = "被叫号码错误，发送失败!";
			break;
		case -1000300:
			msg = "被叫个数大于允许每次发送最大个数，发送失败!";
			break;
		case -1000301:
			msg = "被叫号码长度不合法，发送失败!";
			break;
		case -1000302:
			msg = "被叫号码不能为空!";
			break;
		case -1000303:
			msg = "被叫列表存在不合法号码，发送失败!";
			break;
		case -1000401:
			msg = "用户状态异常，短信发送失败!";
			break;
		case -1000402:
			msg = "该用户不存在!";
			break;
		case -1000403:
			msg = "网络连接错误：" + code;
			break;
		case -1000404:
			msg = "用户状态异常，短信发送失败!";
			break;
		case -1000407:
			msg = "网络连接错误：" + code;
			break;
		case -1000410:
			msg = "非手机用户不能发送异网短信!";
			break;
		case -1000420:
			msg = "网络连接错误：" + code;
			break;
		case -1000500:
			msg = "该业务平台无权限发送通行证用户短信!";
			break;
		case -1000501:
			msg = "网络连接错误：" + code;
			break;
		case -1000600:
			msg = "业务首次使用自写消息平台，需要短信验证码验证";
			break;
		case -1000601:
			msg = "业务首次使用自写消息平台，需要图形验证码验证";
			break;
		case -1000700:
			msg = "该用户定时短信超过最大待发定时短信限制,发送失败!";
			break;
		case -1000800:
			msg = "业务平台接入配置错误, 发送失败!";
			break;
		case -1000801:
			msg = "短信内容长度超过允许发送最大字数限制, 发送失败!";
			break;
		case -1000802:
			msg = "短信内容编码错误!";
			break;
		case -1001000:
			msg = "短信内容违规,发送失败!";
			break;
		case -20001:
			msg = "用户不存在";
			break;
		case -20002:
			msg = "用户状态不允许发送短信";
			break;
		case -20003:
			msg = "短信内容违规,发送失败!";
			break;
		case -20004:
			msg = "需要交叉认证图形验证码";
			break;
		case -20005:
			msg = "短信发送失败";
			break;
		case -20006:
			msg = "被叫黑名单";
			break;
		case -20007:
			msg = "主叫欠费，发送失败!";
			break;
		case -20008:
			msg = "图形验证码错误";
			break;
		case -20009:
			msg = "第一次使用计费短信";
			break;
		case -20010:
			msg = "需要输入短信验证码";
			break;
		case -20011:
			msg = "短信验证码验证错误,短信发送失败";
			break;
		case -20012:
			msg = "短信验证码颁发过于频繁";
			break;
		case -20013:
			msg = "被叫校验不合法";
			break;
		case -20014:
			msg = "周期内第一次使用计费包短信，需要输入短信验证码验证";
			break;
		case -20015:
			msg = "首次使用业务平台验证，需要输入短信验证码验";
			break;
		case -20016:
			msg = "周期内第一次使用计费包短信，需要输入图形验证码验证";
			break;
		case -20017:
			msg = "首次使用业务平台验证，需要输入图形验证码验证";
			break;
		case -20018:
			msg = "最大可设置短信额度用户账户数错误码";
			break;
		case -20019:
			msg = "最大可保存的永久短信条数错误码";
			break;
		case -20020:
			msg = "图形验证码颁发过于频繁错误码";
			break;
		case -20021:
			msg = "图形校验码图像大小超过最大值";
			break;
		case -20022:
			msg = "短信验证码校验连续出错次数超过最大值";
			break;
		case -20023:
			msg = "图形验证码校验连续出错次数超过最大值";
			break;
		case -30001:
			msg = "用户免费账户余额不足";
			break;
		case -30002:
			msg = "网络连接错误：" + code;
			break;
		case -30003:
			msg = "网络连接错误：" + code;
			break;
		case -30004:
			msg = "网络连接错误：" + code;
			break;
		case -10000:
			msg = "网络连接错误：" + code;
			break;
		case -10001:
			msg = "网络连接错误：" + code;
			break;
		case -10002:
			msg = "网络连接错误：" + code;
			break;
		case -10003:
			msg = "网络连接错误：" + code;
			break;
		case -10004:
			msg = "网络连接错误：" + code;
			break;
		case -10005:
			msg = "网络连接错误：" + code;
			break;
		case -10006:
			msg = "网络连接错误：" + code;
			break;
		case -10007:
			msg = "网络连接错误：" + code;
			break;
		case -10008:
			msg = "网络连接错误：" + code;
			break;
		case -10009:
			msg = "网络连接错误：" + code;
			break;
		case -10010:
			msg = "网络连接错误：" + code;
			break;
		case -10011:
			msg = "业务系统短信发送请求超流量";
			break;
		case -30099:
			msg = "网络连接错误：" + code;
			break;
		case -20099:
			msg = "未知用户级错误";
			break;
		case -10099:
			msg = "网络连接错误：" + code;
			break;
		case -100603:
			msg = "网络连接错误：" + code;
			break;
		case -100604:
			msg = "网络连接错误：" + code;
			break;
		case -100605:
			msg = "网络连接错误：" + code;
			break;
		case -100607:
			msg = "网络连接错误：" + code;
			break;
		case -100608:
			msg = "网络连接错误：" + code;
			break;
		case -100609:
			msg = "网络连接错误：" + code;
			break;
		case -1002001:
			msg = "周期内第一次使用计费包短信，需要短信验证码验证!";
			break;
		case -1002002:
			msg = "周期内第一次使用计费包短信，需要图形验证码验证!";
			break;
		case -1002003:
			msg = "周期内第一次使用按次计费短信，需要短信验证码验证!";
			break;
		case -1002000:
			msg = "用户短信额度不够, 部分发送失败!";
			break;
		case -100602:
			msg = "设置默认签名异常";
			break;
		case -100601:
			msg = "操作不能为空";
			break;
		}

		// simpleMode shows a plain toast; otherwise the toast is centered on screen. The text
		// shown is also returned.
		if (simpleMode) {
			ShareUtil.showToast(context, msg, 0);
		} else {
			ShareUtil.showToastWithGravity(context, msg, 0,
					Gravity.CENTER);
		}

		return msg;
	}

	/**
	 * 自定义显示进度
	 *
	 * @param activity
	 * @param title
	 * @param text
	 * @param ignoreBackKey
	 * @return
	 */
	public static ProgressDialog showProgress(final Activity activity,
			CharSequence title, CharSequence text, boolean ignoreBackKey) {
		ProgressDialog ret = new ProgressDialog(activity);
		ret.setTitle(null);
		ret.setMessage(text);
		ret.setIndeterminate(false);
		// The dialog is not cancelable, so the back key and outside touches do not dismiss it. The
		// AlixOnCancelListener runs only if code calls cancel() on the dialog. The title is
		// cleared and only text is shown, and the caller must dismiss the dialog.
		ret.setCancelable(false);
		ret.setOnCancelListener(new AlixOnCancelListener(activity));
		ret.show();
		return ret;
	}

	public static String showText(int vStatus) {
		// Maps 1, -1, -2 and -3 to fixed texts. 0 and any unlisted value keep the initial loading
		// text.
		String tips = "加载中...";
		if (vStatus == 1) {
			tips = "已订购";
		} else if (vStatus == 0) {
			tips = "加载中...";
		} else if (vStatus == -1) {
			tips = "未订购";
		} else if (vStatus == -3) {
			tips = "获取失败";
		} else if (vStatus == -2) {
			tips = "该帐号无法定购";
		}
		return tips;
	}

	/**
	 * 按给定格式解析日期字符串
	 *
	 * @param format
	 * @param strDate
	 * @return 毫秒时间
	 */
	public static long stringToDate(String format, String strDate) {
		// Parses in the default time zone and returns epoch milliseconds. SimpleDateFormat is
		// lenient by default, so out-of-range fields roll over instead of failing. An invalid
		// format pattern throws IllegalArgumentException here, outside the try.
		DateFormat formatter = new SimpleDateFormat(format);
		Date date = null;
		try {
			date = formatter.parse(strDate);
		} catch (Exception ex) {
			// A string that does not match the format gives 0.
			return 0;
		}
		return date.getTime();
	}

	public static Boolean toBooleanObject(boolean booleanValue) {
		return booleanValue ? Boolean.TRUE : Boolean.FALSE;
	}

	private static Key toKey(byte[] key) throws InvalidKeyException,
			NoSuchAlgorithmException, InvalidKeySpecException {

		// Builds a DES key from the first 8 bytes; a shorter array throws InvalidKeyException.
		DESKeySpec des = new DESKeySpec(key);
		SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
		SecretKey secretKey = keyFactory.generateSecret(des);

		return secretKey;
	}

	@SuppressLint("NewApi")
	public static void tryAccessibilityAnnounce(View view, CharSequence text) {
		// announceForAccessibility exists from API 16 on. Older systems, a null view or null text
		// skip the call.
		if (Build.VERSION.SDK_INT >= 16 && view != null && text != null) {
			view.announceForAccessibility(text);
		}
	}

	public static void v(String tag, String msg) {
		// Verbose log that ignores the e.v flag.
		Log.v(tag, msg);
	}

	public static TreeMap<Integer, PreferenceUpgrader> versions(
			PreferenceVersion... versions) {
		TreeMap<Integer, PreferenceUpgrader> result = new TreeMap<Integer, PreferenceUpgrader>();
		// only the first entry is taken
		for (int i = 0; i <= 0; i++) {
			// An empty argument list throws ArrayIndexOutOfBoundsException here.
			PreferenceVersion version = versions[0];
			result.put(version.version, version.upgrader);
		}
		return result;
	}
	
	public static String weekLowerToUpper(int week) {
		String date = null;
		// Converts 1 to 7, Monday to Sunday as dayForWeek numbers them, to the matching Chinese
		// numeral character, with 7 mapped to the Sunday character. Any other number gives null.
		switch (week) {
		case 1:
			date = "一";
			break;
		case 2:
			date = "二";
			break;
		case 3:
			date = "三";
			break;
		case 4:
			date = "四";
			break;
		case 5:
			date = "五";
			break;
		case 6:
			date = "六";
			break;
		case 7:
			date = "日";
			break;
		default:
			break;
		}
		return date;
	}


	/**
	 * @return always true
	 */
	public boolean addMessageTracker(MessageTracker tracker) {
		synchronized (mMessageTrackers) {
			// An existing tracker with the same uid is replaced without destroy() being called on
			// it.
			mMessageTrackers.put(tracker.getUid(), tracker);
		}
		return true;
	}

	/**
	 * 清理所有无效的MessageTracker
	 * @return 共清理了多少个MessageTracker
	 */
	public int clearInactiveMessageTrackers() {
		ArrayList<String> list = null;
		// Keys are gathered first and removed after the scan. Removing from the map while its
		// entry iterator is open would throw ConcurrentModificationException. The list is created
		// only when some tracker is inactive.
		synchronized (mMessageTrackers) {
			Iterator<Entry<String, MessageTracker>> iter = mMessageTrackers.entrySet().iterator();
			while (iter.hasNext()) {
				Entry<String, MessageTracker> entry = iter.next();
				MessageTracker tracker = entry.getValue();
				if (tracker.isInactive()) {
					if (null == list) {
						list = new ArrayList<String>();
					}
					list.add(entry.getKey());
				}
			}
			if (null != list) {
				for (String uid : list) {
					mMessageTrackers.remove(uid);
				}
			}
		}
		return null != list ? list.size() : 0;
	}

	/**
	 * 移除并销毁指定的MessageTracker
	 * @return always false
	 */
	public boolean destroyMessage(String uid) {
		MessageTracker tracker;
		// The tracker leaves the map under the lock, but destroy() runs after the lock is
		// released, so other map users do not wait on it. An unknown uid does nothing.
		synchronized (mMessageTrackers) {
			tracker = mMessageTrackers.remove(uid);
		}
		if (null != tracker) {
			tracker.destroy();
		}
		return false;
	}

	/**
	 * @return may be null if not exists
	 */
	public MessageTracker getMessageTracker(String uid) {
		synchronized (mMessageTrackers) {
			return mMessageTrackers.get(uid);
		}
	}

	/**
	 * 汇总所有MessageTracker按请求状态查询的结果
	 */
	public int queryPartFetchProgressesWithReqState(int message, List<RequestState> states) {
		int result = 0;
		// Sums fetchProgress(message, states) over every tracker while holding the map lock, so no
		// tracker is added or removed during the sum. An empty map gives 0.
		synchronized (mMessageTrackers) {
			java.util.Collection<MessageTracker> values = mMessageTrackers.values();
			for (MessageTracker tracker : values) {
				result += tracker.fetchProgress(message, states);
			}
		}
		return result;
	}
}
