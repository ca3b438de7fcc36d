package com.cn21.android.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.text.format.Time;

import app.calendar.cache.DateUtils;
import app.calendar.cache.EventIntents;
import app.crypto.Base64Codec;

import com.cyrovio.mailapp.activity.K9Activity;
import com.cyrovio.mailapp.activity.PermissionResultHandler;
import com.cyrovio.mailapp.gesturelock.GesturePasswordStore;
import com.cyrovio.mailapp.log.AppStatistic;
import com.fsck.k9.Account;
import com.fsck.k9.K9;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Helpers that screens and service agents share: event tracking, request signing (HMAC-SHA1,
 * Triple DES, Base64), picture capture and crop, and a few text formats.
 */
public final class MailNotifier {

    private MailNotifier() {
    }

    // ---- tracking

    public static void trackEvent(Context context, String event) {
        AppStatistic.trackEvent(context, event);
    }

    public static void onEvent(Context context, String event) {
        AppStatistic.trackEvent(context, event);
    }

    // ---- accounts and lock

    /** The mail account of the current calendar/login account, or null. */
    public static Account getCurrentAccount() {
        return AccountUtils.getCurrentAccount(K9.app);
    }

    /** The saved gesture password; empty when no gesture lock is set. */
    public static String getLockState(Context context) {
        return GesturePasswordStore.loadPassword(context);
    }

    // ---- signing

    /** HMAC-SHA1 of data (UTF-8) under key (UTF-8, may be empty), as lower-case hex. */
    public static String hmacsha1(String data, String key) {
        try {
            byte[] k = (key == null ? "" : key).getBytes("UTF-8");
            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            if (k.length > 64) {
                k = sha1.digest(k);
            }
            byte[] block = Arrays.copyOf(k, 64);
            byte[] ipad = new byte[64];
            byte[] opad = new byte[64];
            for (int i = 0; i < 64; i++) {
                ipad[i] = (byte) (block[i] ^ 0x36);
                opad[i] = (byte) (block[i] ^ 0x5c);
            }
            sha1.reset();
            sha1.update(ipad);
            byte[] inner = sha1.digest((data == null ? "" : data).getBytes("UTF-8"));
            sha1.reset();
            sha1.update(opad);
            return toHex(sha1.digest(inner));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String toHex(byte[] b) {
        StringBuilder sb = new StringBuilder(b.length * 2);
        for (byte x : b) {
            sb.append(Character.forDigit((x >> 4) & 0xf, 16)).append(Character.forDigit(x & 0xf, 16));
        }
        return sb.toString();
    }

    /**
     * Triple DES (ECB, PKCS5 padding) of data; the key is its first 24 bytes, zero-filled when
     * shorter. Returns null when the cipher fails.
     */
    public static byte[] encrypt(byte[] key, byte[] data) {
        try {
            SecretKeySpec spec = new SecretKeySpec(Arrays.copyOf(key, 24), "DESede");
            Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, spec);
            return cipher.doFinal(data);
        } catch (Exception e) {
            return null;
        }
    }

    public static String toBase64(byte[] data) {
        return Base64Codec.encode(data);
    }

    public static String encode(byte[] data) {
        return Base64Codec.encode(data);
    }

    // ---- pictures

    /** Opens the camera to take a picture into file (result code 1). */
    public static void takePhoto(final Activity activity, final File file) {
        ((K9Activity) activity).requestPermissionsWithCallback(
                new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0, new PermissionResultHandler() {
            @Override
            public void onPass() {
                // The camera writes into the file itself (through the app's FileProvider), where the caller reads it.
                Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                camera.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                camera.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(activity, "com.cyrovio.mail189.fileprovider", file));
                activity.startActivityForResult(camera, 1);
            }
        });
    }

    /** Opens the crop screen on in, with the result written to out (result code 3). */
    public static void cropImage(Activity activity, Uri in, Uri out, int width, int height) {
        try {
            android.content.Intent intent = new android.content.Intent("com.android.camera.action.CROP");
            intent.setDataAndType(in, "image/*");
            intent.putExtra("crop", "true");
            intent.putExtra("aspectX", width);
            intent.putExtra("aspectY", height);
            intent.putExtra("outputX", width);
            intent.putExtra("outputY", height);
            intent.putExtra("return-data", false);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, out);
            intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
            intent.putExtra("noFaceDetection", true);
            activity.startActivityForResult(intent, 3);
        } catch (Exception e) {
            CommonUtils.showLongToast(activity, "图片裁剪失败");
        }
    }

    /** Draws the drawable at its bounds (or intrinsic size) into a new bitmap; null if it has no size. */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        int w = drawable.getIntrinsicWidth();
        int h = drawable.getIntrinsicHeight();
        if (w <= 0 || h <= 0) {
            w = drawable.getBounds().width();
            h = drawable.getBounds().height();
        }
        if (w <= 0 || h <= 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, w, h);
        drawable.draw(canvas);
        return bitmap;
    }

    // ---- text

    public static String formatSize(Context context, long size) {
        return Formatter.formatFileSize(context, size);
    }

    /** The day of a time, "yyyy-MM-dd". */
    public static String formatDate(long millis) {
        return DateUtils.formatDate(millis);
    }

    /** A start time moved up to the next whole five minutes. */
    public static long roundTime(long millis) {
        return DateUtils.roundUpToFiveMinutes(millis);
    }

    public static String formatReminder(int remindType, Time startTime, long remindTime) {
        return EventIntents.describeReminder(remindType, startTime, remindTime);
    }

    /** Han characters spelled in pinyin (lower case, no tones, syllables joined); others kept. */
    public static String toPinyin(String text) {
        String latin = transliterate(text);
        return latin == null ? text : latin.replace(" ", "");
    }

    /** The first letter of each pinyin syllable (and of each other word). */
    public static String toInitials(String text) {
        String latin = transliterate(text);
        if (latin == null) {
            return text;
        }
        StringBuilder sb = new StringBuilder();
        for (String part : latin.split("\\s+")) {
            if (part.length() > 0) {
                sb.append(part.charAt(0));
            }
        }
        return sb.toString();
    }

    private static String transliterate(String text) {
        if (TextUtils.isEmpty(text)) {
            return text;
        }
        try {
            android.icu.text.Transliterator t = android.icu.text.Transliterator.getInstance("Han-Latin; Latin-ASCII; Lower");
            return t.transliterate(text).trim();
        } catch (RuntimeException e) {
            return null;
        }
    }
}
