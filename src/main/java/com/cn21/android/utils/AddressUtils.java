package com.cn21.android.utils;

import android.content.Context;

/**
 * Shown forms of mail addresses.
 */
public final class AddressUtils {
    private AddressUtils() {
    }

    /** The address as shown: the 189 address of a number that has one, else unchanged. */
    public static String formatAddress(Context context, String address) {
        return CommonUtils.ensure189Address(context, address);
    }
}
