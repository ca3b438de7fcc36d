package com.cyrovio.mailapp.view;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import java.lang.reflect.Method;

/**
 * Colours and icon modes of the status bar, on stock Android (API 21+, light icons API 23+) and
 * on MIUI and Flyme, whose own switches are reached by reflection.
 */
public final class StatusBarUtils {

    private StatusBarUtils() {
    }

    public static boolean isXiaomi() {
        return "Xiaomi".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static boolean isMeizu() {
        return "Meizu".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /** The status bar gets the colour; the content stays below it. */
    public static void setStatusBarColor(Activity activity, int color) {
        if (Build.VERSION.SDK_INT >= 21) {
            Window window = activity.getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(color);
        }
    }

    public static void setStatusBarColor2(Activity activity, int color) {
        setStatusBarColor(activity, color);
    }

    /** The status bar gets the colour, and the content view is kept clear of it. */
    public static void setTranslucentPadding(Activity activity, int color) {
        setStatusBarColor(activity, color);
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        if (content != null && content.getChildCount() > 0) {
            content.getChildAt(0).setFitsSystemWindows(true);
        }
    }

    public static boolean hasSystemLightMode() {
        return Build.VERSION.SDK_INT >= 23;
    }

    /** Whether the device has its own dark-icon switch (MIUI, Flyme). */
    public static boolean hasAlternateLightMode() {
        return isXiaomi() || isMeizu();
    }

    /** Dark status bar icons (for a light bar) when light is true, else light icons. */
    public static void setSystemLightMode(Activity activity, boolean light) {
        if (Build.VERSION.SDK_INT >= 23) {
            View decor = activity.getWindow().getDecorView();
            int flags = decor.getSystemUiVisibility();
            if (light) {
                flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            } else {
                flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            }
            decor.setSystemUiVisibility(flags);
        }
    }

    public static void setStatusBarMode(Activity activity, boolean dark) {
        setSystemLightMode(activity, dark);
    }

    /**
     * Without a dark-icon switch, a light bar would hide the white icons: the bar is darkened
     * instead.
     */
    public static void setDefaultLightMode(Activity activity, boolean light) {
        if (hasSystemLightMode()) {
            setSystemLightMode(activity, light);
        } else if (light && Build.VERSION.SDK_INT >= 21) {
            Window window = activity.getWindow();
            int c = window.getStatusBarColor();
            window.setStatusBarColor(Color.rgb(Color.red(c) * 4 / 5, Color.green(c) * 4 / 5, Color.blue(c) * 4 / 5));
        }
    }

    /** MIUI's dark icon mode; returns false when the device has none (stock mode is set then). */
    public static boolean setMiuiStatusBarDarkMode(Activity activity, boolean dark) {
        setSystemLightMode(activity, dark);
        Window window = activity.getWindow();
        try {
            Class<?> lp = Class.forName("android.view.MiuiWindowManager$LayoutParams");
            int flag = lp.getField("EXTRA_FLAG_STATUS_BAR_DARK_MODE").getInt(lp);
            Method setExtraFlags = window.getClass().getMethod("setExtraFlags", int.class, int.class);
            setExtraFlags.invoke(window, dark ? flag : 0, flag);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Colours the status bar area of a screen whose root is a drawer. */
    public static void setDrawerStatusBarColor(Activity activity, MainDrawerLayout drawer, int color) {
        setStatusBarColor(activity, color);
        if (drawer != null) {
            drawer.setFitsSystemWindows(true);
            drawer.setStatusBarBackgroundColor(color);
        }
    }

    /** Puts a picture behind the status bar; view, when given, is kept clear of the bar. */
    public static void setStatusBarImage(Activity activity, int drawableRes, View view) {
        if (Build.VERSION.SDK_INT < 21) {
            return;
        }
        Window window = activity.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.TRANSPARENT);
        ViewGroup decor = (ViewGroup) window.getDecorView();
        removeStatusBarView(activity);
        StatusBarView bar = new StatusBarView(activity);
        bar.setBackgroundResource(drawableRes);
        decor.addView(bar, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getStatusBarHeight(activity)));
        if (view != null) {
            view.setPadding(view.getPaddingLeft(), getStatusBarHeight(activity), view.getPaddingRight(), view.getPaddingBottom());
        }
    }

    /** Takes away the picture setStatusBarImage put behind the status bar. */
    public static void removeStatusBarView(Activity activity) {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        for (int i = decor.getChildCount() - 1; i >= 0; i--) {
            if (decor.getChildAt(i) instanceof StatusBarView) {
                decor.removeViewAt(i);
            }
        }
    }

    public static int getStatusBarHeight(Activity activity) {
        int id = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? activity.getResources().getDimensionPixelSize(id) : 0;
    }
}
