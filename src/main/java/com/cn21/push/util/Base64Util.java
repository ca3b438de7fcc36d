/*
 * Decodes Base64 text with Android's Base64 and its default flags.
 */
package com.cn21.push.util;

import android.util.Base64;

public final class Base64Util {

    public static byte[] decode(String data) {
        return Base64.decode(data, Base64.DEFAULT);
    }
}
