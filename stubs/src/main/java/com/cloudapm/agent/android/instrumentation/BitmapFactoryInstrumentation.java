// Replacement of the APM agent's BitmapFactory wrapper (no registry serves the agent), written
// from the app's calls: each method calls the wrapped BitmapFactory method and returns its result.
package com.cloudapm.agent.android.instrumentation;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class BitmapFactoryInstrumentation {

    public static Bitmap decodeFile(String pathName) {
        return BitmapFactory.decodeFile(pathName);
    }

    public static Bitmap decodeResource(Resources res, int id) {
        return BitmapFactory.decodeResource(res, id);
    }
}
