/*
 * Holds one shared set of replaceable factories for accounts, stores, transports and sockets, plus
 * a report provider. The defaults call the K-9 Account constructors and the static Store and
 * Transport lookups, and sockets come from MailSocketConnector; the setters swap in other
 * implementations. The report provider starts null, so getReportProvider and getReportManager
 * return null and getLogger fails until setReportProvider is called.
 */
package com.cn21.android.k9ext.factory;

import android.app.Application;
import android.content.Context;

import com.cn21.android.k9ext.socket.ParamSocketFactory;
import com.cn21.android.k9ext.socket.ReportListener;
import com.cn21.android.k9ext.socket.ReportListenerProvider;
import com.cn21.android.k9ext.socket.MailSocketConnector;
import com.fsck.k9.Account;
import com.fsck.k9.Preferences;
import com.fsck.k9.mail.MessagingException;
import com.fsck.k9.mail.Store;
import com.fsck.k9.mail.Transport;
import com.fsck.k9.mail.store.LocalStore;

public final class MailComponents {
	/**
	 * Created lazily by getInstance and never replaced afterwards.
	 */
	private static MailComponents instance;
	private ReportListenerProvider reportProvider;
	private TransportFactory transportFactory = new TransportFactory() {
		@Override
		public Transport createTransport(Account account)
				throws MessagingException {
			return Transport.getInstance(account);
		}
	};
	private StoreFactory storeFactory = new StoreFactory() {
		@Override
		public Store createRemoteStore(Account account)
				throws MessagingException {
			return Store.getRemoteInstance(account);
		}

		@Override
		public LocalStore createLocalStore(Account account, Application app)
				throws MessagingException {
			return Store.getLocalInstance(account, app);
		}
	};
	private AccountFactory accountFactory = new AccountFactory() {
		@Override
		public Account createAccount(Context context) {
			return new Account(context);
		}

		@Override
		public Account createAccountFor(Preferences p, String uuid) {
			return new Account(p, uuid);
		}
	};
	private ParamSocketFactory socketFactory = new MailSocketConnector();

	/**
	 * Synchronized static method, so the first call creates the instance under the class lock and
	 * every later call returns that same object.
	 */
	public static synchronized MailComponents getInstance() {
		if (instance == null)
			synchronized (MailComponents.class) {
				if (instance == null)
					instance = new MailComponents();
			}
		return instance;
	}

	private MailComponents() {
	}

	/**
	 * The setters and most getters lock this instance, so a factory swapped in on one thread is
	 * seen by the next getter on another.
	 */
	public synchronized void setTransportFactory(
			TransportFactory transportFactory) {
		this.transportFactory = transportFactory;
	}

	public synchronized ParamSocketFactory getSocketFactory() {
		return socketFactory;
	}

	public synchronized ReportListenerProvider getReportProvider() {
		return reportProvider;
	}

	public synchronized StoreFactory getStoreFactory() {
		return storeFactory;
	}

	public synchronized TransportFactory getTransportFactory() {
		return transportFactory;
	}

	public synchronized void setStoreFactory(StoreFactory storeFactory) {
		this.storeFactory = storeFactory;
	}

	public synchronized void setAccountFactory(AccountFactory accountFactory) {
		this.accountFactory = accountFactory;
	}

	public synchronized AccountFactory getAccountFactory() {
		return accountFactory;
	}

	public synchronized void setSocketFactory(ParamSocketFactory socketFactory) {
		this.socketFactory = socketFactory;
	}

	/** Names callers use for this holder. */
	public MailComponents getServiceFactory() {
		return this;
	}

	/**
	 * Returns this same holder, as getServiceFactory and getManager do; none of the three takes
	 * the lock.
	 */
	public MailComponents getServices() {
		return this;
	}

	public MailComponents getManager() {
		return this;
	}

	public synchronized ReportListenerProvider getReportManager() {
		return reportProvider;
	}

	/** The report listener of the provider, under the names callers use for error logs. */
	public synchronized ReportListener getLogger() {
		// Throws NullPointerException when setReportProvider has not yet been given a provider.
		return reportProvider.getReportListener();
	}

	/**
	 * Same listener as getLogger, taken through that method's lock.
	 */
	public ReportListener getErrorLogger() {
		return getLogger();
	}

	public synchronized void setReportProvider(ReportListenerProvider reportProvider) {
		this.reportProvider = reportProvider;
	}
}
