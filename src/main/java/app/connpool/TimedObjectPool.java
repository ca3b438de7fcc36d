package app.connpool;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;

public abstract class TimedObjectPool<Session> extends ObjectPool<Session> {

    private long timeoutMillis = 2000;
    private Handler handler = new Handler(Looper.getMainLooper());
    HashMap<Session, ExpiringEntry> pending = new HashMap<Session, ExpiringEntry>();

    /**
     * Cancels the timeout timer for this session, if one was set
     */
    private void cancelTimeout(Session s) {
        if (s == null)
            return;
        ExpiringEntry entry;
        synchronized (pending) {
            entry = pending.remove(s);
        }
        if (entry != null)
            entry.cancel();
    }

    class ExpiringEntry {
        Runnable timeoutTask;

        public ExpiringEntry(long timeout, final Session s) {
            timeoutTask = new Runnable() {
                public void run() {
                    synchronized (pending) {
                        pending.remove(s);
                    }
                    closeLater(s);
                }
            };

            handler.postDelayed(timeoutTask, timeout);
        }

        public void cancel() {
            if (timeoutTask != null) {
                handler.removeCallbacks(timeoutTask);
            }
        }
    }

    /**
     * When discarding a session, we must also remove the timeout handling
     */
    public void discard(Session s) {
        cancelTimeout(s);
        super.discard(s);
    }

    /**
     * Returns a Pool session idle timeout setting. Sessions that stay
     * idle for this timespan are re-checked
     *
     * @return Milliseconds
     */
    public long getTimeout() {
        return timeoutMillis;
    }

    /**
     * Adds a session to the pool and, if it was kept, schedules its
     * idle timeout.
     *
     * @param s Session to add.
     * @return true if adding succeeded
     */
    public boolean release(Session s) {
        boolean added = super.release(s);

        if (added) {
            long timeout = timeoutFor(s);
            if (timeout > 0)
                synchronized (pending) {
                    pending.put(s, new ExpiringEntry(timeout, s));
                }
        }
        return added;
    }

    /**
     * Override this method to add custom timeout scaling.
     * Default implementation returns pool timeout.
     *
     * @param session Pool session object
     * @return Default pool timeout in milliseconds.
     */
    public long timeoutFor(Session session) {
        return getTimeout();
    }


    /**
     * Retrieves a pending session from the pool
     *
     * @return A pooled session to occupy, or null if no free sessions
     * are idle
     */
    public Session acquire() {
        Session s = super.acquire();
        cancelTimeout(s);
        return s;
    }

    /**
     * Sets a Pool session idle timeout. Sessions that stay
     * idle for this timespan are re-checked
     *
     * @param ms Session timeout in milliseconds
     */
    public void setTimeout(long ms) {
        this.timeoutMillis = ms;
    }

}
