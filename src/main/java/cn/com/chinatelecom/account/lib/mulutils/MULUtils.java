/*
 * Provides the SDK's two ciphers: XXTEA over little-endian 32-bit words, and AES for the server
 * exchange. encryptXXTea packs the UTF-8 text plus its byte length into words, runs the rounds
 * with a 16-byte key and Base64-encodes the result. decryptXXTea reverses each step and uses the
 * stored length to cut off the padding. decryptResponseData builds on decryptXXTea to open a
 * page's sealed parameters.
 */
package cn.com.chinatelecom.account.lib.mulutils;

import android.text.TextUtils;
import android.util.Base64;

import cn.com.chinatelecom.account.lib.net.NetAccess;
import cn.com.chinatelecom.account.lib.utils.Logger;

import java.security.MessageDigest;
import java.util.Iterator;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/**
 * The SDK's ciphers. XXTEA (text to Base64, key: the key's first 16 UTF-8 bytes, zero-padded) keeps
 * the local sign-in cache; AES (ECB, PKCS5; key: MD5 of the secret; Base64) carries what the
 * account server and the SDK exchange. Decrypting bad input gives "" / null, never an exception.
 */
public class MULUtils {

    /**
     * Added to sum once per encryption round; decrypt starts from the round count times this value
     * and steps back by it.
     */
    private static final int DELTA = 0x9E3779B9;

    public static String encryptXXTea(String data, String key) {
        // Empty data gives "" instead of a ciphertext, and decryptXXTea maps "" back to "".
        if (TextUtils.isEmpty(data) || key == null) {
            return "";
        }
        try {
            byte[] plain = data.getBytes("UTF-8");
            // The plaintext gets a trailing length word; the key becomes exactly four words.
            int[] v = encrypt(toInts(plain, true), toInts(fixKey(key), false));
            return Base64.encodeToString(toBytes(v, false), Base64.NO_WRAP);
        } catch (Exception e) {
            Logger.w("MULUtils", "encrypt", e);
            return "";
        }
    }

    public static String decryptXXTea(String data, String key) {
        if (TextUtils.isEmpty(data) || key == null) {
            return "";
        }
        try {
            byte[] raw = Base64.decode(data, Base64.NO_WRAP);
            // A ciphertext from encryptXXTea is whole words and at least two of them, so anything
            // else is rejected before decryption.
            if (raw.length % 4 != 0 || raw.length < 8) {
                return "";
            }
            // toBytes gives null when the decrypted length word is out of range, which a wrong key
            // or damaged text can cause.
            byte[] plain = toBytes(decrypt(toInts(raw, false), toInts(fixKey(key), false)), true);
            return plain == null ? "" : new String(plain, "UTF-8");
        } catch (Exception e) {
            Logger.w("MULUtils", "decrypt", e);
            return "";
        }
    }

    /**
     * A page's result {result, msg, paras}: paras (XXTEA with key, "a=b&c=d") is opened and its
     * values put beside result and msg. Null if the text is no such result.
     */
    public static JSONObject decryptResponseData(String data, String key) {
        try {
            JSONObject o = new JSONObject(data);
            String paras = o.optString("paras");
            if (!TextUtils.isEmpty(paras)) {
                // If the opened paras cannot be parsed into values, the whole result is null.
                JSONObject values = NetAccess.parseUrlParams(decryptXXTea(paras, key));
                if (values == null) {
                    return null;
                }
                for (Iterator<String> it = values.keys(); it.hasNext(); ) {
                    String name = it.next();
                    // Opened values replace any key of the same name, result and msg included;
                    // e.g. {result, msg, paras} whose paras opens to a=1&b=2 becomes {result, msg,
                    // a, b}.
                    o.put(name, values.get(name));
                }
                // paras is dropped once opened; a result without paras is returned unchanged.
                o.remove("paras");
            }
            return o;
        } catch (Exception e) {
            Logger.w("MULUtils", "decryptResponseData", e);
            return null;
        }
    }

    public static String aesEncrypt(String data, String secret) {
        try {
            // Any failure, e.g. null data or a null secret, yields "" instead of an exception.
            return Base64.encodeToString(aes(Cipher.ENCRYPT_MODE, secret).doFinal(data.getBytes("UTF-8")), Base64.NO_WRAP);
        } catch (Exception e) {
            Logger.w("MULUtils", "aesEncrypt", e);
            return "";
        }
    }

    public static String aesDecrypt(String data, String secret) {
        try {
            // Null on any failure, such as a wrong key or text that is not Base64; ResultDecryptor
            // takes null to mean the text was not sealed.
            return new String(aes(Cipher.DECRYPT_MODE, secret).doFinal(Base64.decode(data, Base64.NO_WRAP)), "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }

    private static Cipher aes(int mode, String secret) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        // MD5 always yields 16 bytes, so a secret of any length gives an AES-128 key.
        cipher.init(mode, new SecretKeySpec(MessageDigest.getInstance("MD5").digest(secret.getBytes("UTF-8")), "AES"));
        return cipher;
    }

    private static byte[] fixKey(String key) throws Exception {
        byte[] k = new byte[16];
        byte[] b = key.getBytes("UTF-8");
        // Keys longer than 16 bytes are cut and shorter ones padded with zero bytes: "abc" gives 3
        // key bytes and 13 zeros.
        System.arraycopy(b, 0, k, 0, Math.min(16, b.length));
        return k;
    }

    private static int[] encrypt(int[] v, int[] k) {
        int n = v.length - 1;
        // q is the round count, 6 + 52 / words: 2 words give 32 rounds, 14 words give 9.
        int z = v[n], y, sum = 0, e, p, q = 6 + 52 / (n + 1);
        while (q-- > 0) {
            sum += DELTA;
            // e, together with the position p, picks which key word each step mixes in.
            e = sum >>> 2 & 3;
            for (p = 0; p < n; p++) {
                y = v[p + 1];
                z = v[p] += (z >>> 5 ^ y << 2) + (y >>> 3 ^ z << 4) ^ (sum ^ y) + (k[p & 3 ^ e] ^ z);
            }
            // The last word mixes with the first, so each round runs as a cycle over the whole
            // block.
            y = v[0];
            // p equals n after the loop, so the key word is chosen for the last position.
            z = v[n] += (z >>> 5 ^ y << 2) + (y >>> 3 ^ z << 4) ^ (sum ^ y) + (k[p & 3 ^ e] ^ z);
        }
        return v;
    }

    private static int[] decrypt(int[] v, int[] k) {
        int n = v.length - 1;
        int z, y = v[0], e, p, q = 6 + 52 / (n + 1);
        // Starts from the sum encrypt reached after its q rounds, with the same int wraparound,
        // and steps back one DELTA per round until zero.
        int sum = q * DELTA;
        while (sum != 0) {
            e = sum >>> 2 & 3;
            // Words are undone in the reverse order of encryption, from the last down to the
            // second.
            for (p = n; p > 0; p--) {
                z = v[p - 1];
                y = v[p] -= (z >>> 5 ^ y << 2) + (y >>> 3 ^ z << 4) ^ (sum ^ y) + (k[p & 3 ^ e] ^ z);
            }
            z = v[n];
            // p is 0 here, so the first word uses the key word of position 0.
            y = v[0] -= (z >>> 5 ^ y << 2) + (y >>> 3 ^ z << 4) ^ (sum ^ y) + (k[p & 3 ^ e] ^ z);
            sum -= DELTA;
        }
        return v;
    }

    /** Little-endian words; withLength adds the byte count as a last word (at least two words). */
    private static int[] toInts(byte[] data, boolean withLength) {
        // Words needed for the bytes, rounded up: 5 bytes need 2 words, and withLength adds one,
        // giving 3.
        int n = (data.length + 3) / 4;
        // The array is never shorter than two words; unused words stay zero as padding.
        int[] r = new int[withLength ? Math.max(n + 1, 2) : Math.max(n, 2)];
        for (int i = 0; i < data.length; i++) {
            // Byte i goes into word i/4 at bit offset 8*(i%4), least significant byte first.
            r[i >>> 2] |= (data[i] & 0xff) << ((i & 3) << 3);
        }
        if (withLength) {
            r[r.length - 1] = data.length;
        }
        return r;
    }

    private static byte[] toBytes(int[] v, boolean withLength) {
        int n = v.length << 2;
        if (withLength) {
            int m = v[v.length - 1];
            // The stored length must fit in the words before the length word: 3 words allow at
            // most 8 bytes. Any other value is reported as a failed decryption.
            if (m < 0 || m > n - 4) {
                return null;
            }
            n = m;
        }
        byte[] r = new byte[n];
        for (int i = 0; i < n; i++) {
            // Inverse of toInts: byte i is taken from word i/4, shifted down by 8*(i%4).
            r[i] = (byte) (v[i >>> 2] >>> ((i & 3) << 3));
        }
        return r;
    }
}
