package com.cyrovio.mailapp;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import java.util.function.BooleanSupplier;

/** The job tests' one wait: runs the main looper until the condition holds, or fails after 40 s. */
final class Waits {
    private Waits() {
    }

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
}
