package app.connpool;

import app.connpool.exec.Executor2;
import app.connpool.exec.Pool;

import java.util.ArrayList;

public abstract class ObjectPool<Session> implements Pool {

    private ArrayList<Session> idle = new ArrayList<Session>();
    private int maxIdle;
    private Executor2 executor;

    class ReleaseTask implements Runnable {
        Session session;

        public ReleaseTask(Session s) {
            session = s;
        }

        public void run() {
            boolean present;
            synchronized (idle) {
                present = idle.remove(session);
            }
            if (present) {
                if (check(session))
                    release(session);
                else
                    discard(session);
            }
        }
    }

    public ObjectPool() {
        this(new QueuedExecutor());
    }

    public ObjectPool(Executor2 executor2) {
        executor = executor2;
        if (executor == null)
            throw new IllegalArgumentException("Executor can not null");
    }

    /**
     * Discards all pool elements
     */
    public void clear() {
        ArrayList<Session> aList = new ArrayList<Session>();

        synchronized (idle) {
            if (idle.isEmpty())
                return;
            aList = new ArrayList<Session>(idle);
            idle.clear();
        }

        for (Session s : aList)
            discard(s);

        aList.clear();
    }

    /**
     * Adds a session to the idle list. If the pool already holds the
     * maximum number of idle sessions, the session is discarded instead.
     *
     * @param s Session to add.
     * @return true if adding succeeded
     */
    public boolean release(Session s) {
        if (s == null)
            return false;

        synchronized (idle) {
            if (idle.size() < maxIdle) {
                idle.add(s);
                return true;
            }
        }
        discard(s);
        return false;
    }

    /**
     * Schedules a re-check of an idle session on the executor. If the session
     * is still idle it is put back when check() passes and discarded otherwise.
     */
    public void closeLater(Session s) {
        executor.exec(new ReleaseTask(s));
    }

    /**
     * Retrieves a pending session from the pool
     *
     * @return A pooled session to occupy, or null if no free sessions
     * are idle
     */
    public Session acquire() {
        Session s;

        for (; ; ) {
            synchronized (idle) {
                if (idle.isEmpty())
                    return null;

                int lastElement = idle.size() - 1;
                s = idle.get(lastElement);
                idle.remove(lastElement);
            }

            if (s == null)
                return null;


            if (validate(s))
                return s;

            discard(s);
        }
    }

    public void setMaxIdle(int count) {
        Session s;

        for (; ; ) {
            synchronized (idle) {
                if (idle.size() <= count)
                    break;
                else {
                    int lastElement = idle.size() - 1;
                    s = idle.get(lastElement);
                    idle.remove(s);
                }
            }
            discard(s);
        }
        maxIdle = count;
    }

    /**
     * Checks if a session about to be retrieved is still valid. The
     * default implementation delegates to check().
     *
     * @return true if it's okay to proceed
     */
    public boolean validate(Session s) {
        return check(s);
    }

    /**
     * This method should validate a Pool session.
     *
     * @param s Some Pool session object
     * @return true if tests pass
     */
    abstract boolean check(Session s);

    /**
     * Called for a session that leaves the pool without being handed out.
     * Does nothing by default; subclasses may add cleanup or counting code.
     */
    public void discard(Session s) {
    }
}
