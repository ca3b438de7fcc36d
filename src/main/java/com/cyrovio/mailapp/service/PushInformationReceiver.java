/*
 * Opens the screen carried as a realIntent extra in a push broadcast. It first checks that the
 * wrapped intent exists, that it names an account and that the account is still configured,
 * clearing the push cache through PushNotifier at each of those exits. It then requires a folder
 * and launches the intent only if it resolves to an activity in this app.
 */
package com.cyrovio.mailapp.service;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.cn21.android.utils.FileLogger;
import com.cyrovio.mailapp.helper.PushNotifier;
import com.fsck.k9.Account;
import com.fsck.k9.K9;
import com.fsck.k9.Preferences;

public class PushInformationReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {

		Log.d("Test", "PushInformationReceiver : onReceive");

		Intent realIntent = intent.getParcelableExtra("realIntent");
		if (realIntent == null) {
			Log.d("Test", "realIntent is null");
			FileLogger.getInstance().writeLine("onReceive : realIntent is null");
			// The cast selects the String overload of clearPushCache for the null argument.
			PushNotifier.getInstance(context).clearPushCache((String)null);
			return;
		}

		String account = realIntent.getStringExtra("account");
		if (TextUtils.isEmpty(account)) {
			Log.d("Test", "Account is null");
			FileLogger.getInstance().writeLine("onReceive : Account is null");
			PushNotifier.getInstance(context).clearPushCache((String)null);
			return;
		}
		
		Preferences prefs = Preferences.getPreferences(K9.app);
		// A null result means no configured account matches the key, so the cache for that key is
		// cleared and nothing opens.
		Account storageProviderId = prefs.getAccount(account);
		if (storageProviderId == null) {
			Log.d("Test", "Account was deleted");
			FileLogger.getInstance().writeLine("onReceive : Account was deleted");
			PushNotifier.getInstance(context).clearPushCache(account);
			return;
		}

		// Cleared here, before the folder check, so the account's cache is cleared even when no
		// screen opens.
		PushNotifier.getInstance(context).clearPushCache(account);

		String folder = realIntent.getStringExtra("folder");

		if (TextUtils.isEmpty(folder)) {
			Log.d("Test", "folder is empty");
			FileLogger.getInstance().writeLine("onReceive : folder is empty");
			return;
		}

		ComponentName target = realIntent.resolveActivity(context.getPackageManager());
		// The intent is launched only when it resolves to an activity whose package is this app's.
		if (target == null || !context.getPackageName().equals(target.getPackageName())) {
			Log.d("Test", "realIntent target is not an activity of this app");
			FileLogger.getInstance().writeLine("onReceive : realIntent target is not an activity of this app");
			return;
		}
		// Pinning the resolved component sends the launch to the activity that passed the check.
		// The URI grant flags are removed so the started activity gets no URI permissions from the
		// wrapped intent.
		realIntent.setComponent(target);
		realIntent.setFlags(realIntent.getFlags()
				& ~(Intent.FLAG_GRANT_READ_URI_PERMISSION
						| Intent.FLAG_GRANT_WRITE_URI_PERMISSION
						| Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
						| Intent.FLAG_GRANT_PREFIX_URI_PERMISSION));
		// A receiver has no task of its own to start the screen in.
		realIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		context.startActivity(realIntent);

	}

}
