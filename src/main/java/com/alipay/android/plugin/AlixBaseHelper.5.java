package com.alipay.android.plugin;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.cn21.android.utils.AttachmentHeaderCodec;
import com.cn21.android.utils.BitmapUtil;
import com.cn21.android.utils.HexUtil;
import com.cn21.android.utils.MailBoxInfo;
import com.cn21.android.utils.MailFolderInfo;
import com.cn21.android.utils.PinyinConverter;
import com.cn21.android.utils.PinyinToken;
import com.cn21.android.utils.ShareUtil;
import com.cyrovio.mailapp.Mail189App;
import com.cyrovio.mailapp.R;
import com.cyrovio.mailapp.StoragePaths;
import com.cyrovio.mailapp.activity.SendingSmsActivity;
import com.cyrovio.mailapp.mail.data.Mail189AttachmentIdHeader;
import com.cyrovio.mailapp.mail.data.Mail189AttachmentInfo;
import com.cyrovio.mailapp.mail.part.AttachmentBodyPart;
import com.fsck.k9.Account;
import com.fsck.k9.NotificationSetting;
import com.fsck.k9.Preferences;
import com.fsck.k9.helper.NotificationBuilder;
import com.fsck.k9.mail.Message;
import com.fsck.k9.mail.MessagingException;
import com.fsck.k9.mail.internet.MimeUtility;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXWebpageObject;

import im.yixin.sdk.api.IYXAPI;
import im.yixin.sdk.api.SendMessageToYX;
import im.yixin.sdk.api.YXMessage;
import im.yixin.sdk.api.YXWebPageMessageData;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import org.apache.commons.lang.CharSet;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class AlixBaseHelper {

	public static final int header = 2131362764;
	
	public static boolean is189Account(Account account){
		
		String email = account.getEmail();
		
		return is189EmailAddress(email);
	}
	
	public static boolean is189EmailAddress(String email){
		
		// The text only has to contain "@189.cn" somewhere. Null or empty addresses are false.
		return !TextUtils.isEmpty(email) && email.contains("@189.cn");
	}

	/**
	 * Commas split the set. Single values are kept only if they pass isNumberValid, and items
	 * containing ':' go to getImapRangeValues without that check. Null input gives an empty list.
	 * For "7,x", only "7" is kept.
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
		ArrayList<MailBoxInfo> mailBoxList = new ArrayList<MailBoxInfo>();
		// One map is shared by every mailbox in the file. Each mailbox's folders field points to
		// that same map, so a later folder with the same usecase replaces an earlier one.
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
							// getIdentifier returns 0 when no drawable has that name, so iconResId
							// stays 0 for unknown icons.
							mailBox.iconResId = context.getResources().getIdentifier(
									context.getPackageName() + ":drawable/" + mailBox.iconName, null, null);
						}
					} else if (parser.getName().equalsIgnoreCase("imap")) {
						mailBox.imapServer = parser.getAttributeValue(null, "server");
						String port = parser.getAttributeValue(null, "port");
						if (isNullOrEmpty(port)) {
							// A missing or empty attribute becomes -1 instead of failing parseInt.
							// The same default applies to every port and ssl value below.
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
						folderMap.put(folder.useCase, folder);
						mailBox.folders = folderMap;
					}
				} else if (eventType == XmlPullParser.END_TAG) {
					// A mailbox is added only when its end tag is reached, so an unclosed trailing
					// mailbox is dropped.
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
		return mailBoxList;
	}

	public static boolean isNumberValid(String uidNumber) {
		try {
			// Only decimal text from 0 to 4294967295 is accepted. Unparsable text and out-of-range
			// numbers are both logged and rejected.
			if (is32bitValue(Long.parseLong(uidNumber))) {
				return true;
			}
		} catch (NumberFormatException nfe) {
			// Nothing to do
		}
		Log.d("k9", "Invalid UID value: " + uidNumber);
		return false;
	}

	public static boolean is32bitValue(long value) {
		// The mask keeps only the upper 32 bits, so any value with one of them set fails. That
		// includes every negative long, since its sign bits are set. For example, 4294967295
		// passes and 4294967296 fails.
		if ((value & 0xFFFFFFFF00000000L) != 0) {
			return false;
		} else {
			return true;
		}
	}

	public static void log() {
	}


	private static boolean isNumeric(String str) {
		Pattern pattern = Pattern.compile("[0-9]*");
		Matcher isNum = pattern.matcher(str);
		if (isNum.matches()) {
			return true;
		} else {
			return false;
		}
	}
	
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
		// API level 16 is Jelly Bean.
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
		if (!expression) {
			throw new IllegalArgumentException("The validated expression is false");
		}
	}

	public static void isTrue(boolean expression, String message, long value) {
		if (!expression) {
			// The value is appended straight after the message, so ("size=", 5) gives "size=5".
			throw new IllegalArgumentException(message + value);
		}
	}
	
	public static byte[] intToByteArrayLH(int a) {
		byte[] b = new byte[4];
		for(int i = 0; i < 4; i++) {
			// The low byte comes first. For example, 0x12345678 gives {0x78, 0x56, 0x34, 0x12}.
			int offset = i << 3;
			b[i] = (byte)(0xff & (a >> offset));
		}
		
		return b;
	}

	/** 通过反射调用对象的公有方法，参数类型取各参数的实际类型 */
	public static Object invokeMethod(Object owner, String methodName, Object[] args) {
		Object result = null;
		Class<?> ownerClass = owner.getClass();
		Class<?>[] argsClass = null;
		if (args != null) {
			argsClass = new Class<?>[args.length];
			for (int i = 0; i < args.length; i++) {
				// Parameter types are the runtime classes of the arguments, and getMethod needs an
				// exact match. An Integer argument will not find a method declared with int, and
				// args must not contain null. Lookup or invocation failures are printed, and null
				// is returned.
				argsClass[i] = args[i].getClass();
			}
		}
		try {
			result = ownerClass.getMethod(methodName, argsClass).invoke(owner, args);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/** 未指定分隔符时以空白字符作为分隔符 */
	public static boolean isDelimiter(char ch, char[] delimiters) {
		// A null array means any whitespace character is a delimiter. An empty array matches
		// nothing.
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
		// Characters in the set are dropped, and the rest are kept in their original order.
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
		String simpleAccountsStr = accountManager.getPreferences().getString("accountUuids", null);
		// Accounts count as present only when the stored uuid list is a non-empty string.
		if (simpleAccountsStr != null && simpleAccountsStr.length() != 0)
			return true;
		return false;
	}
	
	public static int getUnread(String cateId) {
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
		// Ids that are not listed fall back to -3, the same as "00000".
		return -3;
	}

    public static void notifySmsSendeFailed(Context context, String title, Account account, Bundle smsContent) {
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
		// Using the account number as the request code keeps one PendingIntent per account.
		// FLAG_UPDATE_CURRENT puts the latest SMS content into it.
		mNotifyBuilder.setContentIntent(PendingIntent.getActivity(context, account.getAccountNumber(), rIntent,
                PendingIntent.FLAG_UPDATE_CURRENT));
        // The ring flag is set only once per account, and updateExisting is true only on the call
        // that sets it.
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
		noti.flags  |=  Notification.FLAG_AUTO_CANCEL;
		// The account number is also the notification id, so a newer failure for the same account
		// replaces the older one.
		mNotificationManager.notify(account.getAccountNumber(), noti);
    }
    
	public static void notifySmsSenderSuccess(Context context, String title, Account account) {
		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		NotificationBuilder mNotifyBuilder = NotificationBuilder.createInstance(context);
		mNotifyBuilder.setSmallIcon(R.drawable.notify_icon); 
		mNotifyBuilder.setLargeIcon(BitmapFactory.decodeResource(Mail189App.instance.getResources(), R.drawable.icon));
		mNotifyBuilder.setWhen(System.currentTimeMillis());
		mNotifyBuilder.setTicker("\u77ed\u4fe1\u53d1\u9001\u6210\u529f");
		mNotifyBuilder.setContentTitle("\u77ed\u4fe1\u53d1\u9001\u6210\u529f");
		mNotifyBuilder.setContentText(title);
		// The content intent carries an empty Intent.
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

		// Every success notification shares this id whatever the account, so each one replaces the
		// previous.
		final int NOTIFICATION_ID_SENDING_SMS = Integer.MAX_VALUE;
		Notification noti = mNotifyBuilder.getNotification();
		noti.flags  |=  Notification.FLAG_AUTO_CANCEL;
		mNotificationManager
				.notify(NOTIFICATION_ID_SENDING_SMS, noti);
	}

	public static String getStringHourMinute(long time) {
		Date date = new Date(time);
		// The format uses the default locale and time zone, and a new formatter is made on each
		// call.
		SimpleDateFormat formatter = new SimpleDateFormat ("HH:mm");
		return formatter.format(date);
	}


	public static String getStringYearMonthDay(long time) {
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
    	// The key is the fixed prefix followed by the IMSI. A missing value gives "".
    	return sp.getString("KEY_SUBSCRIBE_STATE3274702" + AlixBaseHelper.getIMSI(context), "");
	}
	
	/**获取存储的输密码*/
	public static String getPassWord(Context context) {
		SharedPreferences saving = context.getSharedPreferences(context.getPackageName(),
				Context.MODE_PRIVATE);
		return saving.getString("gesture_password", "");
	}
	
	/** 重设密码 */
	public static boolean resetPassWord(Context context, String newPassword) {
		SharedPreferences saving = context.getSharedPreferences(context.getPackageName(),
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = saving.edit();
		editor.putString("gesture_password", newPassword);
		return editor.commit();
	}
	
	/**保存手势密码失败的次数*/
	public static void saveGestureAttempts(Context context) {
		SharedPreferences saving = context.getSharedPreferences(context.getPackageName(),
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = saving.edit();
		// The count starts from 0 when nothing has been stored yet.
		int attempt = saving.getInt("gesture_attempt", 0);
		editor.putInt("gesture_attempt", ++attempt);
		editor.commit();
	}
	
	public static String getPinYin(String str) {
		ArrayList<PinyinToken> pinyinList = PinyinConverter.getInstance().convert(str);
		StringBuilder BUild = new StringBuilder();
		if (pinyinList.size() > 0) {
			for (PinyinToken pinyingda : pinyinList) {
				// Tokens of type 2 contribute their target text, and all others keep their source
				// text. The result is lower-cased.
				if (2 == pinyingda.type) {
					BUild.append(pinyingda.target);
				} else {
					BUild.append(pinyingda.source);
				}
			}
		}
		return BUild.toString().toLowerCase();
	}
	
	public static String getPinYinInitials(String str) {
		ArrayList<PinyinToken> pinyinList = PinyinConverter.getInstance().convert(str);
		StringBuilder BUild = new StringBuilder();
		if (pinyinList.size() > 0) {
			for (PinyinToken pinyingda : pinyinList) {
				if (2 == pinyingda.type) {
					// Only the first letter of each pinyin token is kept, plus the h of zh, ch or
					// sh. "zhang" gives "zh" and "san" gives "s". Special characters are skipped.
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
		// The file name is the MD5 hex of the URL. The QR code directory is checked before the
		// cache directory, and zero-length files are ignored there. A new file is created only
		// when neither directory has one.
		File qrcodeFile = new File(StoragePaths.getQrcodeDir(), md5Hash(url, "UTF-8") + ".png");
		if (qrcodeFile.exists() && qrcodeFile.length() > 0) return qrcodeFile;
		qrcodeFile = new File(Mail189App.instance.getCacheDir(), md5Hash(url, "UTF-8") + ".png");
		if (qrcodeFile.exists() && qrcodeFile.length() > 0) return qrcodeFile;
		qrcodeFile = createQrcodeFile(url);
		return qrcodeFile;
	}
    
    public static void sendWXWebObject(IWXAPI wxapi, Context context, String shareUrl, String title,
            String defaultTitle, Bitmap thumb, boolean isTimeLine) {
        WXMediaMessage msg = new WXMediaMessage();
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = shareUrl;
        Bitmap shareBitmap = thumb;
        if (shareBitmap == null) {
            shareBitmap = BitmapFactory.decodeResource(context.getResources(),
                    R.drawable.wx_share_icon);
        } else {
            // The width is fixed at 140 and the height keeps the aspect ratio with integer
            // division. For example, 280x200 becomes 140x100 and 300x200 becomes 140x93.
            shareBitmap = Bitmap.createScaledBitmap(shareBitmap, 140, shareBitmap.getHeight() * 140
                    / shareBitmap.getWidth(), true);
        }
        msg.thumbData = BitmapUtil.bmpToByteArray(shareBitmap, true);  
        msg.mediaObject = webpage;
        // Title and description both take the same text, falling back to defaultTitle when title
        // is empty.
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
        YXMessage msg = new YXMessage();
        YXWebPageMessageData webpage = new YXWebPageMessageData();
        webpage.webPageUrl = shareUrl;
        Bitmap shareBitmap = thumb;
        if (shareBitmap == null) {
            shareBitmap = BitmapFactory.decodeResource(context.getResources(),
                    R.drawable.wx_share_icon);
        } else {
            // This uses the same 140-pixel scaling as the WeChat share.
            shareBitmap = Bitmap.createScaledBitmap(shareBitmap, 140, shareBitmap.getHeight() * 140
                    / shareBitmap.getWidth(), true);
        }
        msg.thumbData = BitmapUtil.bmpToByteArray(shareBitmap, true);
        msg.messageData = webpage;
        // The title always comes from a resource. Only the description uses desc, falling back to
        // defaultDesc when desc is empty.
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
		  // If encoding or setting the header fails, the message is left without the header and no
		  // error is reported.
		  message.setHeader("ATTACHMENT_PARTID_MAP_HEADER", AttachmentHeaderCodec.encode(ids));
	  } catch (MessagingException e) {
	  } catch (Exception e) {
		  
	  }
  }
  
  public static void parseBodyPart(com.fsck.k9.mail.b bodyPart, Mail189AttachmentInfo attachment, HashMap<String, String> attachmentMap) {
	  bodyPart.setHeader("Content-Type", attachment.contentType);
	  String cid = attachment.contentId;
      if (!TextUtils.isEmpty(cid)) {
          // The id is wrapped only when it lacks '<' or '>'. "abc" becomes "<abc>", and "<abc>" is
          // kept as is.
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
      // A size parameter is appended only when the disposition lacks one. For example,
      // "attachment; filename=a.txt" with size 1024 becomes "attachment; filename=a.txt;
      // size=1024".
      if (MimeUtility.getHeaderParameter(contentDisposition.toString(), "size") == null) {
          /*
           * 头部中没有size参数时补上
           */
          contentDisposition.append(String.format("; size=%d", size));
      }
      bodyPart.setHeader("Content-Disposition", contentDisposition.toString());
      bodyPart.setHeader("Content-Transfer-Encoding", attachment.contentTransferEncoding);
      // The caller must pass an AttachmentBodyPart, otherwise this cast throws ClassCastException.
      AttachmentBodyPart part = (AttachmentBodyPart) bodyPart;
      part.setSize(size);
      int attachmentId = attachment.imapPartId;
      bodyPart.setHeader("X-Android-Attachment-StoreData", String.valueOf(attachmentId));
      // Keys are the IMAP part id just stored in the header, and values are the attachment id,
      // both as decimal strings.
      attachmentMap.put(String.valueOf(attachmentId), String.valueOf(attachment.id));
  }

  public static void putCalendarEvent() {
  }
  
	public static String md5Hash(String str, String encoding) {
		String rlt = "";
		// Null or empty input gives "", as does an unsupported encoding.
		if (isNullOrEmpty(str)) return rlt;
		try {
			byte[] s;
			s = digest(str.getBytes(encoding), "MD5");
			rlt = HexUtil.toHex(s);
		} catch (UnsupportedEncodingException e) {}
		return rlt;
	}
    
	public static byte[] md5Hash(byte[] b) {
		return digest(b, "MD5");
	}

	public static String hmacsha1(String data, String key) {
		byte[] result = null;
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			// Key and data are turned into bytes with the platform default charset, so non-ASCII
			// input depends on that charset.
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
				// The high nibble is written before the low one, so byte 0xA5 gives "a5" and the
				// 16-byte digest gives 32 characters.
				out[j++] = digits[ (0xF0 & result[i]) >>> 4];
				out[j++] = digits[0x0F & result[i]];
			}
			resultString = new String(out);
		} catch(Exception ex) {
		}	
		return resultString;
	}

	public static void removeAccountAssistInfo(String accountUuid) {
		if (accountUuid != null) {
			SharedPreferences reportPreferences = Mail189App.instance.getSharedPreferences("REPORT_INFO", Context.MODE_PRIVATE);
			// Locking the shared preferences object serializes this edit with other code that
			// locks the same instance.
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
			mail.setHeader("X-MAILAPP-MAIL-TYPE", value);
		}catch(Exception e) { 
		}
	}
	public static String getMailTypeExtensionHeader(Message mail) {
		try {
			// Only the first value is returned. A missing header or any exception gives null.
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
			// The result is true unless removeHeader throws MessagingException.
			mail.removeHeader("X-MAILAPP-MAIL-TYPE");
			return true;
		}catch(MessagingException e) { 
		}
		return false;
		
	}
	
}
