package com.cn21.push;

public final class R {

    private R() {
    }

    public static final class string {
        public static final int app_name = 0x7f0e01ce;

        private string() {
        }

    }

    public static final class drawable {
        public static final int cn21_push_notify_icon;

        static {
            cn21_push_notify_icon = 0x7f07016b;
        }

        private drawable() {
        }

    }

    public static final class color {
        public static final int colorAccent = 0x7f05006e;
        public static final int colorPrimary = 0x7f05006f;
        public static final int colorPrimaryDark = 0x7f050070;

        private color() {
        }

    }

}
