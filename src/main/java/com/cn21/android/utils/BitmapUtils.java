package com.cn21.android.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * Small picture helpers.
 */
public final class BitmapUtils {
    private BitmapUtils() {
    }

    /** The picture with its corners rounded by radius pixels. */
    public static Bitmap applyRadius(Bitmap bitmap, float radius) {
        return AvatarUtils.toRoundedBitmap(bitmap, radius);
    }

    /** A filled circle of the colour, size x size pixels. */
    public static Bitmap createColorBitmap(Context context, int color, int size) {
        int s = Math.max(1, size);
        Bitmap b = Bitmap.createBitmap(s, s, Bitmap.Config.ARGB_8888);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(color);
        new Canvas(b).drawCircle(s / 2f, s / 2f, s / 2f, p);
        return b;
    }
}
