package com.cn21.android.utils;

import android.content.Context;

import com.fsck.k9.Account;

/**
 * The account a screen works on.
 */
public final class AccountUtil {
    private AccountUtil() {
    }

    /** The current account, else the default one. */
    public static Account getAccount(Context context) {
        return AccountUtils.getActiveAccount(context);
    }
}
