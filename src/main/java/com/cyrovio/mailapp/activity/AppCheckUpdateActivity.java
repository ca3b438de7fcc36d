/*
 * Runs an app upgrade check straight away, without a layout of its own. createIntent adds
 * FLAG_ACTIVITY_NEW_TASK so the intent can be started from a non-activity context. onCreate marks
 * the app as not suspended, records push-click events when extra_from_push is set, and closes at
 * once while a push binding is in progress. onDestroy always clears that binding flag.
 */
package com.cyrovio.mailapp.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.cn21.android.utils.AppUpgradeManager;
import com.cyrovio.mailapp.Mail189App;
import com.cyrovio.mailapp.log.AppStatistic;
import com.cyrovio.mailapp.push.PushBindState;
import com.fsck.k9.K9;

public class AppCheckUpdateActivity extends K9Activity {
    public static Intent createIntent(Context context) {
        Intent intent = new Intent(context, AppCheckUpdateActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Mail189App app = (Mail189App)getApplication();
        if (app != null) {
            app.setAppSuspended(false);
        }

        boolean fromPush = getIntent().getBooleanExtra("extra_from_push", false);
        if (fromPush) {
            AppStatistic.trackEvent(K9.app, "PushClick");
            AppStatistic.trackEvent(K9.app, "PushNewEdition");
        }

        // 若当前在绑定中，则直接退出页面
        if (PushBindState.getInstance().getBinding()) {
            finish();
            return;
        }

        // Passes true, unlike the upgrade manager in AboutActivity, and keeps no reference after
        // starting it.
        AppUpgradeManager upgradeManager = new AppUpgradeManager(this, true, "0");
        upgradeManager.startUpgrade();
    }

    @Override
    protected void onDestroy() {
        // 重置绑定状态
        PushBindState.getInstance().setBinding(false);
        super.onDestroy();
    }
}
