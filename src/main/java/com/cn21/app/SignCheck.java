/*
 * Compares the MD5 of the app's first signing certificate, written as uppercase hex, with an
 * expected string obtained from Helper.sad5a4(). getSignature reads the package's signatures and
 * hashes the first one, and isSignatureValid compares that hash with the expected text.
 */
package com.cn21.app;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import com.cn21.msclib.Helper;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 校验完整性签名
 */
public class SignCheck {
    private Context context;

    public SignCheck(Context context) {
        this.context = context;
    }

    public boolean isSignatureValid() {
        boolean isValid = true;
        try {
            String signStr = new String(Helper.sad5a4());

            String currentSignMd5 = getSignature(context);
            // Only the expected string is trimmed. A null from getSignature makes equals return
            // false.
            if (signStr.trim().equals(currentSignMd5)) {
                isValid = true;
            } else {
                isValid = false;
            }
        } catch (Exception e) {
        }
        return isValid;
    }

    public static String getSignature(Context context) {
        String sign = "";
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    PackageManager.GET_SIGNATURES);
            Signature[] ss = packageInfo.signatures;
            // Only the first signature is hashed, even when the package has more than one.
            Signature localSignature = ss[0];
            byte[] sigBytes = localSignature.toByteArray();
            sign = toMd5Hex(sigBytes);
        } catch (Exception e) {
            e.printStackTrace();
            sign = null;
        }
        return sign;
    }

    private static String toMd5Hex(byte[] data) {
        if (data == null || data.length == 0) {
            return null;
        }
        StringBuffer md5StrBuff = new StringBuffer();

        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");

            digest.update(data);
            byte tmpByte[] = digest.digest();
            for (int i = 0; i < tmpByte.length; i++) {
                // Pads bytes below 0x10 with a leading zero so that every byte gives two hex
                // digits; 0x0A becomes "0a" and then "0A" after the final uppercase.
                if ((tmpByte[i] & 0xFF) < 0x10)
                    md5StrBuff.append("0" + Integer.toHexString(0xFF & tmpByte[i]));
                else
                    md5StrBuff.append(Integer.toHexString(0xFF & tmpByte[i]));
            }

        } catch (NoSuchAlgorithmException e) {
            // If MD5 is unavailable, nothing is appended and an empty string is returned.
            e.printStackTrace();
        }

        return md5StrBuff.toString().toUpperCase();
    }
}
