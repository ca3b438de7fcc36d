package com.cyrovio.mailapp;

/** Resource ids under the holder names SocialMessageCompose uses; plain aliases of R fields. */
public final class Resources {
    private Resources() {
    }

    public static final class Style {
        public static final int MyDropDownListTheme = R.style.MyDropDownListTheme;
    }

    public static final class Layout {
        public static final int social_message_compose = R.layout.social_message_compose;
    }
}
