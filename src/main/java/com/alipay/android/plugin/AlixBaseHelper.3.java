package com.alipay.android.plugin;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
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
import com.umeng.analytics.social.e;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import org.apache.james.mime4j.dom.Multipart;
import org.apache.james.mime4j.dom.SingleBody;
import org.apache.james.mime4j.message.MultipartImpl;

public class AlixBaseHelper {
   public static final int header = 2131362764;

   // XXTEA block encryption, in place on v
   private static int[] encryptInts(int[] v, int[] k) {
      int n = v.length - 1;
      if(n > 0) {
         int[] k2;
         // A key shorter than 4 ints is zero-padded into a copy, and the caller's array is left
         // alone. Only indexes 0..3 are ever read, so ints past the fourth have no effect.
         if(k.length < 4) {
            k2 = new int[4];
            System.arraycopy(k, 0, k2, 0, k.length);
         } else {
            k2 = k;
         }

         int z = v[n];
         // Round count grows as the block shrinks: a 2-int block (n=1) gets 52/2+6 = 32 rounds, a
         // 4-int block (n=3) gets 52/4+6 = 19. Blocks of 0 or 1 int skip the loop and come back
         // unchanged.
         int rounds = 52 / (n + 1) + 6;
         int sum = 0;

         while(rounds-- > 0) {
            // All arithmetic here wraps as 32-bit int on purpose. The decryptor walks this same
            // sequence of sums in reverse.
            sum -= 1640531527;
            int keyIndex = sum >>> 2 & 3;

            int p;
            for(p = 0; p < n; p++) {
               int y = v[p + 1];
               int current = v[p];
               z = ((z ^ k2[p & 3 ^ keyIndex]) + (y ^ sum) ^ (z >>> 5 ^ y << 2) + (y >>> 3 ^ z << 4)) + current;
               v[p] = z;
            }

            int y = v[0];
            int current = v[n];
            // After the inner loop p equals n, so the last word uses key index n & 3 mixed with
            // keyIndex. The decryptor must match this.
            z = ((k2[p & 3 ^ keyIndex] ^ z) + (y ^ sum) ^ (z >>> 5 ^ y << 2) + (y >>> 3 ^ z << 4)) + current;
            v[n] = z;
         }
      }

      return v;
   }
   
   public static String buildReportAllBatchUrl(List refers, List userActivities, List events) {
      Context context = NetStat.context;
      String packageName = NetStat.context.getPackageName();
      StringBuilder builder = new StringBuilder();
      // Values are appended without URL encoding. A null field appears as the text "null".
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
      // userNumber is always sent empty, and flows is always an empty list.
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

   public static int clearBit(int number, int nth) {
      // Java masks the shift count to 0..31, so nth = 33 clears bit 1. For example, clearBit(7, 1)
      // gives 5.
      return ~(1 << nth) & number;
   }

   // Splits the text into lines of at most 76 characters, each ended by CRLF
   private static String chunkWithCrlf(String text) {
      String result = "";

      // The last line also ends in CRLF: 100 chars become 76 + CRLF + 24 + CRLF. Empty text gives
      // an empty string.
      for(int i = 0; i < text.length(); i += 76) {
         String withChunk = new StringBuilder(String.valueOf(result))
               .append(text.substring(i, Math.min(text.length(), i + 76))).toString();
         result = new StringBuilder(String.valueOf(withChunk)).append("\r\n").toString();
      }

      return result;
   }

   public static String decryptString2(String strEncryped, String characterEncoding, String key2) throws UnsupportedEncodingException {
      String strDecrypted = null;
      // A null input or key returns null without decoding anything.
      if(strEncryped != null && key2 != null) {
         byte[] encrypedBytes = StringCodec.decode(strEncryped);
         byte[] key2Bytes = StringCodec.decode(key2);
         byte[] decryIntsBytes = decryptBytes2(encrypedBytes, key2Bytes);
         strDecrypted = new String(decryIntsBytes, characterEncoding);
      }

      return strDecrypted;
   }

   public static void logError(String tag, String msg) {
      // Logs only while e.v is true.
      if(e.v) {
         Log.e(tag, msg);
      }

   }

   public static void logErrorWithException(String tag, String msg, Exception ex) {
      if(e.v) {
         // Each stack frame is logged as its own line. ex must not be null.
         StackTraceElement[] stes = ex.getStackTrace();
         Log.e(tag, ex.toString() + ":  [" + msg + "]");

         for(StackTraceElement ste : stes) {
            Log.e(tag, "        at\t " + ste.toString());
         }
      }

   }

   public static byte[] decryptBytes2(byte[] v, byte[] k) {
      byte[] vDecrypted = null;
      // Null or empty data, or a null key, yields null rather than an empty array.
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

         // Starts from rounds times the step, wrapping like the encryptor did, and steps back
         // toward zero. That gives exactly the same number of rounds the encryptor ran.
         for(int sum = rounds * -1640531527; sum != 0; sum -= -1640531527) {
            int keyIndex = sum >>> 2 & 3;

            int p;
            // Words are undone from last to first, the reverse of the encryptor's order, and v[0]
            // is handled separately after the loop.
            for(p = n; p > 0; p--) {
               int z = v[p - 1];
               y = v[p] - ((y ^ sum) + (z ^ k2[p & 3 ^ keyIndex]) ^ (z >>> 5 ^ y << 2) + (y >>> 3 ^ z << 4));
               v[p] = y;
            }

            int z = v[n];
            // Here p is 0, which matches the key index the encryptor used for its wrap-around
            // word.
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
      // A uid of -1 yields null instead of counts. Reflection errors propagate to the caller.
      return uid == -1 ? null
            : new long[]{((Long) getRxBytes.invoke(null, Integer.valueOf(uid))).longValue(),
            ((Long) getTxBytes.invoke(null, Integer.valueOf(uid))).longValue()};
   }

   public static String base64Encode(byte[] data) {
      String encoded;
      // Null maps to an empty string, so callers cannot tell it apart from empty input.
      if(data == null) {
         encoded = "";
      } else {
         new Base64Coder();
         encoded = Base64Coder.encode(data);
      }

      return encoded;
   }

   public static String byte2hex(byte[] b) {
      String hs = "";

      String stmp;
      for(int n = 0; n < b.length; ++n) {
         // The mask stops sign extension, so byte -1 becomes "ff" and not "ffffffff". Single
         // digits get a leading zero, so 10 becomes "0a". The output is upper-cased, and a null
         // array throws.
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

   public static void logDebug2(String tag, String msg) {
      if(e.v) {
         Log.d(tag, msg);
      }

   }

   public static void logDebugWithException(String tag, String msg, Exception ex) {
      if(e.v) {
         // Only the exception's string is logged, with no stack trace.
         Log.d(tag, ex.toString() + ":  [" + msg + "]");
      }

   }

   public static int calculateNumRows(int counter, int init, int c, int n1) {
      // A counter below init is treated as having wrapped once, so c is added back before taking
      // the offset.
      if(counter < init) {
         counter += c;
      }

      int offset = counter - init;
      // Ceiling division. With offset 4, n1 3 and c 7 this gives 1 row, and with offset 4, n1 6 it
      // gives 2. A c of 0 throws ArithmeticException.
      int rows = (offset + n1) / c;
      return ((offset + n1) % c > 0?1:0) + rows;
   }

   public static String capitalize(String str) {
      // Null or empty input is returned as is. Only the first char and each char after a delimiter
      // change, to title case, and all others keep their case.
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

   public static void checkArgument(boolean b) {
      if(!b) {
         throw new IllegalArgumentException();
      }
   }

   public static <T> T checkNotNull(T reference) {
      if(reference == null) {
         throw new NullPointerException();
      } else {
         return reference;
      }
   }

   public static boolean checkWX(Context context, IWXAPI api) {
      boolean flag = false;
      // The same message is shown when the app is missing as when its package cannot be found.
      // True comes back only when the app is installed and passes the version check.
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

   public static void chmod(String permission, String path) {
      try {
         // exec(String) splits on whitespace, so permission and path must not contain spaces. The
         // process is not waited for.
         String command = "chmod " + permission + " " + path;
         Runtime runtime = Runtime.getRuntime();
         runtime.exec(command);
      } catch (IOException ex) {
         ex.printStackTrace();
      }

   }

   public static void clearGestureAttempts(Context context) {
      SharedPreferences.Editor editor = context.getSharedPreferences(context.getPackageName(), 0).edit();
      editor.remove("gesture_attempt");
      editor.commit();
   }

   public static boolean clearPassWord(Context context) {
      SharedPreferences.Editor editor = context.getSharedPreferences(context.getPackageName(), 0).edit();
      editor.remove("gesture_password");
      // commit writes synchronously and reports whether the removal was saved.
      return editor.commit();
   }

   public static void configureNotification(NotificationBuilderHelper notification, String ringtone, long[] vibrationPattern, Integer ledColor, int ledSpeed, boolean vibrate) {
      // During quiet time no sound, vibration or lights are set at all.
      if(!K9.isQuietTime()) {
         // The ringtone is also gated by the vibrate flag, not only the pattern.
         if(vibrate) {
            if(ringtone != null && !TextUtils.isEmpty(ringtone)) {
               notification.setSound(Uri.parse(ringtone));
            }

            if(vibrationPattern != null) {
               notification.setVibrate(vibrationPattern);
            }
         }

         if(ledColor != null) {
            // Lights blink 500 ms on and 2000 ms off.
            notification.setLights(ledColor.intValue(), 500, 2000);
         }
      }
   }

   public static Message constructWith(Mail189MailContentData contentData, String msgCharset, MimeMessage mime) throws MessagingException {
      // A null mime gets a fresh MimeMessage. Otherwise the given one is filled in and returned.
      Object message = mime;
      if(mime == null) {
         message = new MimeMessage();
      }

      ((MimeMessage)message).setUid(contentData.messageId);
      ArrayList flagList = contentData.flags;
      if(flagList != null && !flagList.isEmpty()) {
         Iterator iter = flagList.iterator();

         while(iter.hasNext()) {
            String flag = (String)iter.next();
            // Flag names match case-insensitively. Names other than these three are ignored.
            if(flag.equalsIgnoreCase("Answered")) {
               ((LocalMessage)message).setFlagInternal(Flag.ANSWERED, true);
            } else if(flag.equalsIgnoreCase("Seen")) {
               ((LocalMessage)message).setFlagInternal(Flag.SEEN, true);
            } else if(flag.equalsIgnoreCase("Flagged")) {
               ((LocalMessage)message).setFlagInternal(Flag.FLAGGED, true);
            }
         }
      }

      try {
         ((MimeMessage)message).setInternalDate(new Date(contentData.date));
      } catch (Exception ignored) {
         ;
      }

      if(!TextUtils.isEmpty(contentData.mailabstract)) {
         ((MimeMessage)message).addHeader("X-CONTENT-PREVIEW", contentData.mailabstract);
      }

      if(contentData.headers != null) {
         try {
            ((MimeMessage)message).addSentDate(new Date(contentData.headers.sendDate));
         } catch (Exception ex) {
            ((MimeMessage)message).addSentDate(new Date(contentData.date));
         }

         // With no Message-ID header, the server uid stands in so every message carries one.
         if(!TextUtils.isEmpty(contentData.headers.mailMessageId)) {
            ((MimeMessage)message).setMessageId(contentData.headers.mailMessageId);
         } else {
            ((MimeMessage)message).setMessageId(contentData.messageId);
         }

         // from must parse to at least one address. Only the first is used.
         Address fromAddress = Address.parse(contentData.headers.from)[0];
         ((MimeMessage)message).setSubject(contentData.headers.subject);
         ((MimeMessage)message).setFrom(fromAddress);
         if(!TextUtils.isEmpty(contentData.headers.to)) {
            ((MimeMessage)message).setRecipients(Message.RecipientType.TO, Address.parse(contentData.headers.to));
         }

         if(!TextUtils.isEmpty(contentData.headers.cc)) {
            ((MimeMessage)message).setRecipients(Message.RecipientType.CC, Address.parse(contentData.headers.cc));
         }
      }

      // The body is rebuilt only when a structure is present. The HTML text part is always the
      // first part, ahead of the attachments.
      if(contentData.structure != null) {
         TextBody textBody = new TextBody(contentData.content);
         MimeMultipart multipart = new MimeMultipart();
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
                  // The ID is wrapped in angle brackets unless it already has both '<' and '>'.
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
               // size is appended only if the disposition lacks one. "attachment; filename=a.txt"
               // with size 1024 becomes "attachment; filename=a.txt; size=1024".
               if(MimeUtility.getHeaderParameter(disposition.toString(), "size") == null) {
                  disposition.append(String.format(";" + " size=%d", new Object[]{Integer.valueOf(size)}));
               }

               bodyPart.setHeader("Content-Disposition", disposition.toString());
               bodyPart.setHeader("Content-Transfer-Encoding", encodedHeader.contentTransferEncoding);
               bodyPart.setSize(size);
               int imapPartId = encodedHeader.imapPartId;
               bodyPart.setHeader("X-Android-Attachment-StoreData", String.valueOf(imapPartId));
               int attachmentId = encodedHeader.id;
               // This is keyed by IMAP part id, so a repeated part id keeps only the last
               // attachment id.
               attachmentIdMap.put(String.valueOf(imapPartId), String.valueOf(attachmentId));
               multipart.addBodyPart(bodyPart);
            }

            header.attachmentIdMap = attachmentIdMap;

            // If encoding fails, the message is kept without the map header.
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

   public static String convertStreamToString(InputStream is) {
      BufferedReader reader = new BufferedReader(new InputStreamReader(is));
      StringBuilder sb = new StringBuilder();

      String line;
      try {
         // readLine drops line terminators, so lines are joined with no separator. The stream is
         // decoded with the platform default charset.
         while((line = reader.readLine()) != null) {
            sb.append(line);
         }
      } catch (IOException ex) {
         ex.printStackTrace();
      } finally {
         // The stream is closed even after a read error. Text read before the error is still
         // returned.
         try {
            is.close();
         } catch (IOException ex) {
            ex.printStackTrace();
         }

      }

      return sb.toString();
   }

   public static org.apache.james.mime4j.dom.Body copy(org.apache.james.mime4j.dom.Body srcbody) {
      Object newBody;
      if(srcbody == null) {
         throw new IllegalArgumentException("Body is null");
      } else {
         // Each supported body kind is copied through its own type. Null or any other kind throws
         // IllegalArgumentException.
         if(srcbody instanceof org.apache.james.mime4j.dom.Message) {
            newBody = new org.apache.james.mime4j.message.c((org.apache.james.mime4j.dom.Message)srcbody);
         } else if(srcbody instanceof Multipart) {
            newBody = new MultipartImpl((Multipart)srcbody);
         } else {
            if(!(srcbody instanceof SingleBody)) {
               throw new IllegalArgumentException("Unsupported body class");
            }

            newBody = ((SingleBody)srcbody).copy();
         }

         return (org.apache.james.mime4j.dom.Body)newBody;
      }
   }

   public static Bitmap createQRCodeBitmap(String content) {
      Hashtable hints = new Hashtable();
      hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.L);
      hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");

      Bitmap bitmap;
      try {
         // ZXing may return a matrix larger than 86x86 when the content needs more modules, so the
         // bitmap takes the matrix's own size.
         BitMatrix matrix = (new MultiFormatWriter()).encode(content, BarcodeFormat.QR_CODE, 86, 86, hints);
         int width = matrix.getWidth();
         int height = matrix.getHeight();
         int[] pixels = new int[width * height];

         for(int y = 0; y < height; ++y) {
            for(int x = 0; x < width; ++x) {
               if(matrix.get(x, y)) {
                  // Set modules are opaque black and the rest opaque white, in ARGB.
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

   public static File createQrcodeFile(String content) {
      Bitmap bitmap = createQRCodeBitmap(content);
      // The file is named by the content's MD5, so the same content overwrites the same file.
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

      // The bitmap is recycled once written. Only the file outlives this call.
      if(bitmap != null) {
         bitmap.recycle();
      }

      return destFile;
   }

   public static void logDebugUnconditional(String tag, String msg) {
      // Logs regardless of the e.v switch.
      Log.d(tag, msg);
   }

   // Day of the week with Monday as 1 and Sunday as 7
   public static int dayForWeek(String pTime) throws ParseException {
      // A new formatter is made on each call because SimpleDateFormat is not thread-safe.
      SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
      Calendar c = Calendar.getInstance();
      c.setTime(format.parse(pTime));

      int dayIndex;
      // Field 7 is Calendar.DAY_OF_WEEK, where Sunday is 1. Sunday maps to 7, and every other day
      // shifts down by one so Monday becomes 1.
      if(c.get(7) == 1) {
         dayIndex = 7;
      } else {
         dayIndex = c.get(7) - 1;
      }

      return dayIndex;
   }

   public static int dayOfWeek(String pTime) throws ParseException {
      SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
      Calendar c = Calendar.getInstance();
      c.setTime(format.parse(pTime));
      // Raw Calendar numbering, with Sunday as 1 and Saturday as 7. A string not in yyyy-MM-dd
      // form throws ParseException.
      return c.get(7);
   }
}
