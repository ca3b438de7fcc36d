package com.alipay.android.plugin;

import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import cn.com.chinatelecom.account.mulutils.a;
import cn.com.chinatelecom.account.mulutils.g;
import cn.com.chinatelecom.account.mulutils.h;
import cn.com.chinatelecom.account.mulutils.k;
import com.cn21.android.utils.AttachmentHeaderCodec;
import com.cn21.android.utils.DecodeUtil;
import com.cn21.android.utils.PrefKeyUtil;
import com.cn21.android.utils.ShareUtil;
import com.cn21.calendar.CalendarEvent;
import com.cyrovio.mailapp.R;
import com.cyrovio.mailapp.mail.data.Mail189AttachmentIdHeader;
import com.cyrovio.mailapp.mailapi.data.ServerSideAttachmentsHeader;
import com.fsck.k9.Account;
import com.fsck.k9.K9;
import com.fsck.k9.Preferences;
import com.fsck.k9.mail.Message;
import com.fsck.k9.mail.MessagingException;
import com.fsck.k9.mail.internet.MimeUtility;
import com.umeng.analytics.social.e;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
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
import org.apache.james.mime4j.dom.address.Group;
import org.apache.james.mime4j.dom.address.Mailbox;
import org.apache.james.mime4j.util.ByteArrayBuffer;
import org.apache.james.mime4j.util.ByteSequence;
import org.apache.james.mime4j.util.CharsetUtil;

public class AlixBaseHelper
{
	public final static int delete = 2131362963;
	public final static int decode = 2131361793;


    public static String decode(final Charset charset, final ByteSequence bytes,
            final int offset, final int length) {
        if (bytes instanceof ByteArrayBuffer) {
            return decode(charset, ((ByteArrayBuffer) bytes).buffer(), offset, length);
        } else {
            return decode(charset, bytes.toByteArray(), offset, length);
        }
    }

    private static String decode(final Charset charset, final byte [] bytes,
            final int offset, final int length) {
        final ByteBuffer bb = ByteBuffer.wrap(bytes, offset, length);
        return charset.decode(bb).toString();
    }

    public static String decode(final ByteSequence bytes) {
        return decode(CharsetUtil.US_ASCII, bytes, 0, bytes.length());
    }

    public static String decode(final ByteSequence bytes, final int offset, final int length) {
        return decode(CharsetUtil.US_ASCII, bytes, offset, length);
    }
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
    public static String decodeEncodedWord(String text, int startIndex, int endIndex, Message message) {
        String decodedResult = null;
        int charsetStartIndex = startIndex + 2;
        int charsetEndIndex = text.indexOf('?', charsetStartIndex);
        if (charsetEndIndex != endIndex - 2) {
            int encodingStartIndex = charsetEndIndex + 1;
            int encodingEndIndex = text.indexOf('?', encodingStartIndex);
            if (encodingEndIndex != endIndex - 2) {
                String charSet = text.substring(charsetStartIndex, charsetEndIndex);
                String encoding = text.substring(encodingStartIndex, encodingEndIndex);
                String encodedText = text.substring(encodingEndIndex + 1, endIndex - 2);
                
				String mimeCharset;
				try {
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
                currentEncodingIndex = encodedText.indexOf('?', encodedText.indexOf('?', searchIndex + 2) + 1);
                if (currentEncodingIndex != -1) searchIndex = currentEncodingIndex + 1;
            }
            int nextEncodedWordEnd = (nextEncodedWordStart == -1) ? -1 : encodedText.indexOf("?=", searchIndex);
            if (nextEncodedWordEnd == -1) break;
            nextEncodedWordEnd += 2;
            String textBeforeWord = encodedText.substring(previousContentEnd, nextEncodedWordStart);
            String decodedWord = decodeEncodedWord(encodedText, nextEncodedWordStart, nextEncodedWordEnd, message);
            if (decodedWord == null) {
                decodedBuilder.append(textBeforeWord);
                decodedBuilder.append(encodedText.substring(nextEncodedWordStart, nextEncodedWordEnd));
            } else {
                if (!previousWordDecoded || !CharsetUtil.isWhitespace(textBeforeWord))  decodedBuilder.append(textBeforeWord);
                decodedBuilder.append(decodedWord);
            }
            previousWordDecoded = (decodedWord != null);
            currentIndex = previousContentEnd = nextEncodedWordEnd;
        } while (true);
        if (previousContentEnd != 0) decodedBuilder.append(encodedText.substring(previousContentEnd)); else return encodedText;
        return decodedBuilder.toString();
    }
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
                      edit.remove(key);
                      edit.commit();
                  }
              }
          }

      }
	
	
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
	public static void e(String tag, String msg) {

		if (e.v) Log.w(tag, msg);
	}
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
    public static ByteSequence encode(final String data) {
        final ByteBuffer bb = CharsetUtil.US_ASCII.encode(CharBuffer.wrap(data));
        final ByteArrayBuffer bab = new ByteArrayBuffer(bb.remaining());
        bab.append(bb.array(), bb.position(), bb.remaining());
        return bab;
    }
    public static ByteSequence encode(final Charset charset, final String data) {
        final ByteBuffer bb = charset.encode(CharBuffer.wrap(data));
        final ByteArrayBuffer bab = new ByteArrayBuffer(bb.remaining());
        bab.append(bb.array(), bb.position(), bb.remaining());
        return bab;
    }
	public static void encode(StringBuilder sb,
            final org.apache.james.mime4j.dom.address.Address address) {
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
			h.a(e);
			digestStr = null;
		}
		return digestStr;
	}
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
		calendarStart.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));
		calendarStart.set(Calendar.YEAR, calendarStart.get(Calendar.YEAR));
		calendarStart.set(Calendar.MONTH, calendarStart.get(Calendar.MONTH));
		calendarStart.set(Calendar.DAY_OF_MONTH, calendarStart.get(Calendar.DAY_OF_MONTH));
		calendarStart.set(Calendar.HOUR_OF_DAY, 0);
		calendarStart.set(Calendar.MINUTE, 0);
		calendarStart.set(Calendar.SECOND, 0);
		return calendarStart.getTime();
	}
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
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        return prefs.getInt("gesture_attempt", 0);
    }
	public static String getIMSI(Context context) {
		TelephonyManager phoneMgr = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		String subscriberId = phoneMgr.getSubscriberId();
		if (subscriberId != null
				&& Pattern.compile("[0-9]*").matcher(subscriberId).matches()) {
			return subscriberId;
		}
		return "";
	}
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
}
