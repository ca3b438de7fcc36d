/*
 * Lazily creates one shared instance on the first getInstance call and returns it afterwards; the
 * context passed on later calls is ignored.
 */
package com.cyrovio.mailapp.view.CN21.elrario.badge.core.style;

import android.content.Context;

import java.util.HashMap;

public final class BadgeStyleFactory {

    private static BadgeStyleFactory instance;

    private BadgeStyleFactory(Context context) {
        new HashMap<>();
    }

    public static BadgeStyleFactory getInstance(Context context) {
        if (instance == null) {
            instance = new BadgeStyleFactory(context);
        }
        return instance;
    }

}
