/*
 * Checks a time stamp against a window of days, and turns the MD5 digest of UTF-8 text into
 * lower-case hex through toHex.
 */
package cn.com.chinatelecom.account.lib.mulutils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class StringUtil {

    /** True while time (ms) lies less than the given number of days back. */
    public static boolean isTimeValid(long time, int days) {
        long age = System.currentTimeMillis() - time;
        // Zero or negative stamps and stamps in the future fail; with days 7 the age must stay
        // under 604,800,000 ms.
        return time > 0 && age >= 0 && age < days * 24L * 3600L * 1000L;
    }

    public static String toHex(byte[] data) {
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data) {
            // The mask drops sign extension, so byte -1 gives "ff".
            sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return sb.toString();
    }

    /** Lower-case hex MD5 of the UTF-8 text. */
    public static String getMD5Bit32(String text) throws NoSuchAlgorithmException {
        try {
            return toHex(MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8")));
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
