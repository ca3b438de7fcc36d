/*
 * Checks the task contract behind the screens using EcloudLoginTask with a CancelRegistry and a
 * counting listener. A normal run calls onPreLogin synchronously during execute, delivers one
 * result, and then leaves the registry empty. Cancelling through the registry marks the task
 * cancelled, and the result never reaches the listener.
 */
package com.cyrovio.mailapp;

import static com.cyrovio.mailapp.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.cn21.android.utils.task.EcloudLoginTask;
import com.cyrovio.mailapp.mailapi.data.AccountEcloudLoginInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.task.CancelRegistry;

/** The task rules the screens rest on: a task's result reaches its listener; a cancelled task's doesn't. */
@RunWith(RobolectricTestRunner.class)
public class TaskRulesTest {
    /**
     * Counts how often each listener callback runs, so the tests can assert exactly one start and
     * one result, or none.
     */
    static class Listener implements EcloudLoginTask.EcloudLoginListener {
        int started, results;
        final CountDownLatch done = new CountDownLatch(1);
        @Override public void onPreLogin() { started++; }
        @Override public void onLoginResult(AccountEcloudLoginInfo info) { results++; }
    }

    /**
     * Waits up to 200 rounds of 25 ms, about 5 s, for the registry to empty, idling the main
     * looper each round; the final idle delivers a result posted after the last check.
     */
    private static void awaitBackground(CancelRegistry registry) throws InterruptedException {
        for (int i = 0; i < 200 && registry.size() > 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void resultIsDeliveredAndTheTaskLeavesItsRegistry() throws Exception {
        CancelRegistry registry = new CancelRegistry();
        Listener l = new Listener();
        new EcloudLoginTask("nobody@mail.example", registry, l).execute();
        // onPreLogin has already run by the time execute returns.
        assertEquals(1, l.started);
        awaitBackground(registry);
        assertEquals(1, l.results);
        assertEquals(0, registry.size());
    }

    @Test
    public void cancellingTheRegistryDropsTheResult() throws Exception {
        CancelRegistry registry = new CancelRegistry();
        Listener l = new Listener();
        EcloudLoginTask task = new EcloudLoginTask("nobody@mail.example", registry, l);
        task.execute();
        // Cancels every task registered in the registry, including this one.
        registry.cancelAll();
        assertTrue(task.isCancelled());
        waitFor("the cancelled task ends", task::isFinished);
        assertEquals(0, l.results);
        // The cancelled task no longer appears in the registry.
        assertFalse(registry.size() > 0);
    }
}
