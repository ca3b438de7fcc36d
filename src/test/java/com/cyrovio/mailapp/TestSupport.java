package com.cyrovio.mailapp;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import com.cn21.android.utils.CommonUtils;
import com.fsck.k9.Account;
import com.fsck.k9.Preferences;
import java.util.function.BooleanSupplier;

/** What the job tests share: waiting on the main looper, a saved account, the first start's prompts seen. */
final class TestSupport {
    private TestSupport() {
    }

    /** Runs the main looper until the condition holds, or fails after 40 s. */
    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 40000;
        shadowOf(Looper.getMainLooper()).idle();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out: " + what);
            }
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** A saved account with the address and, unless null, the store URI. */
    static Account addAccount(Context context, String email, String storeUri) {
        Preferences prefs = Preferences.getPreferences(context);
        Account account = prefs.newAccount();
        account.i(email);
        if (storeUri != null) {
            account.w(storeUri);
        }
        account.save(prefs);
        return account;
    }

    /** The agreement and permission prompts of the first start, as already answered. */
    static void passStartPrompts(Context context) {
        CommonUtils.markPrefFlag(context, "agreement_tips_dialog");
        CommonUtils.markPrefFlag(context, "agreement_tips_dialog_" + CommonUtils.getVersionName(context));
        CommonUtils.markPrefFlag(context, "permission_tips_dialog");
    }
}
