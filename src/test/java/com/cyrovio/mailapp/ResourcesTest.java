/*
 * Checks that a pinned string resource id keeps a fixed numeric value and still resolves to a
 * string at run time.
 */
package com.cyrovio.mailapp;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ResourcesTest {
    @Test
    public void pinnedIdsKeepTheirValues() {
        Context c = RuntimeEnvironment.getApplication();
        assertEquals(2131231916, R.string.pinned_7f0804ac);
        // getString throws if no string has this id, failing the test.
        c.getString(2131231916);
    }
}
