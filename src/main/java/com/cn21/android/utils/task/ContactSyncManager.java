/*
 * Runs contact-usage updates for mail accounts one at a time on a background thread, and keeps one
 * ContactAgent per account email. startSync wraps the account and email list in a SyncTask and
 * queues it on a lazily created single-thread pool, so syncs run one after another in the order
 * they were queued. Each task gets its agent through getAgent, which reuses a cached agent while
 * it is still reachable, and then calls updateTimesContacts. Two pieces of state are shared: the
 * executor, created under the instance lock, and the agent map, guarded by its own lock.
 */
package com.cn21.android.utils.task;

import app.task.BackgroundTask;

import com.cyrovio.mailapp.mailcontact.agent.ContactAgent;
import com.cyrovio.mailapp.mailcontact.agent.data.ContactAgentBaseReturnData;
import com.fsck.k9.Account;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ContactSyncManager {
    private static ContactSyncManager instance;
    private ExecutorService executor;
    private HashMap<String, WeakReference<ContactAgent>> accountAgents = new HashMap<String, WeakReference<ContactAgent>>();

    /**
     * Synchronized so that concurrent first calls create only one pool; the pool has exactly one
     * thread, which is what serializes the sync tasks.
     */
    private synchronized Executor getExecutor() {
        if (null == executor) {
            executor = Executors.newFixedThreadPool(1);
        }

        return executor;
    }

    /**
     * Lazily creates the shared manager on first use; later calls return that same object.
     */
    public static ContactSyncManager getInstance() {
        if (null == instance) {
            instance = new ContactSyncManager();
        }

        return instance;
    }

    public void startSync(Account account, ArrayList<String> emails) {
        new SyncTask(account, emails).executeOnExecutor(getExecutor());
    }

    /**
     * Throws IllegalArgumentException for a null account. Agents are cached by account.getEmail() behind
     * weak references, so a new agent is built once the old one has been collected. A null from
     * fromAccount is returned but not cached.
     */
    public ContactAgent getAgent(Account account) {
        if (null == account) {
            throw new IllegalArgumentException();
        }

        final String accountUuid = account.getEmail();
        // Lookup and insertion happen under one lock. A thread that arrives after another has
        // built an agent for the same email finds the cached one instead of building a second.
        synchronized (accountAgents) {
            ContactAgent agent = null;
            WeakReference<ContactAgent> agentRef = accountAgents.get(accountUuid);
            if (null != agentRef) {
                agent = agentRef.get();
                if (null != agent) {
                    return agent;
                }
            }

            agent = ContactAgent.fromAccount(account);
            if (null != agent) {
                accountAgents.put(accountUuid, new WeakReference<ContactAgent>(agent));
            }

            return agent;
        }
    }

    /**
     * Holds the account and email list passed to startSync until the pool thread runs the task.
     */
    private class SyncTask extends BackgroundTask<Void, Void, Void> {
        private Account account;
        private ArrayList<String> emails;

        public SyncTask(Account account, ArrayList<String> emails) {
            this.account = account;
            this.emails = emails;
        }
        
        @Override
        protected Void doInBackground(Void... params) {
            try {
                ContactAgent agent = getAgent(account);
                ContactAgentBaseReturnData result = agent.updateTimesContacts(emails);
                if (null != result) {
                    result.getMessage();
                }
            } catch (CancellationException ce) {
                ce.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

    }
}
