package cn.com.chinatelecom.account.lib.base.ui;

/** The sign-in screen under the name the fingerprint part looks up; see lib.ui.AuthActivity. */
public class AuthActivity extends cn.com.chinatelecom.account.lib.ui.AuthActivity {
}
