/*
 * Interface for building Account objects, either new from a context or loaded by uuid from
 * preferences.
 */
package com.cn21.android.k9ext.factory;

import android.content.Context;

import com.fsck.k9.Account;
import com.fsck.k9.Preferences;

public interface AccountFactory {
	Account createAccount(Context context);

	Account createAccountFor(Preferences p, String uuid);
}
