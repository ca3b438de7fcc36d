package sdk.client.core;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's event bus. A registered object receives every posted event whose type fits the
 * parameter of one of its public onEventMainThread(T) methods; the call is made on the UI thread.
 * Events posted before a subscriber registers are not replayed.
 */
public final class SdkClient {
	private static final String TAG = "SdkClient";
	private static final String METHOD = "onEventMainThread";
	private static SdkClient instance;

	private final List<Object> subscribers = new ArrayList<Object>();
	private final Handler ui = new Handler(Looper.getMainLooper());

	public static synchronized SdkClient getInstance() {
		if (instance == null) {
			instance = new SdkClient();
		}
		return instance;
	}

	public void register(Object subscriber) {
		synchronized (subscribers) {
			if (!subscribers.contains(subscriber)) {
				subscribers.add(subscriber);
			}
		}
	}

	public void unregister(Object subscriber) {
		synchronized (subscribers) {
			subscribers.remove(subscriber);
		}
	}

	/** Delivers the event to the subscribers registered now, on the UI thread. */
	public void post(final Object event) {
		if (event == null) {
			return;
		}
		final List<Object> targets;
		synchronized (subscribers) {
			targets = new ArrayList<Object>(subscribers);
		}
		Runnable deliver = new Runnable() {
			@Override
			public void run() {
				for (Object s : targets) {
					deliver(s, event);
				}
			}
		};
		if (Looper.myLooper() == Looper.getMainLooper()) {
			deliver.run();
		} else {
			ui.post(deliver);
		}
	}

	private void deliver(Object subscriber, Object event) {
		synchronized (subscribers) {
			if (!subscribers.contains(subscriber)) {
				return;
			}
		}
		for (Method m : subscriber.getClass().getMethods()) {
			Class<?>[] p = m.getParameterTypes();
			if (METHOD.equals(m.getName()) && p.length == 1 && p[0].isInstance(event)) {
				try {
					m.setAccessible(true);
					m.invoke(subscriber, event);
				} catch (IllegalAccessException e) {
					Log.w(TAG, "cannot call " + m, e);
				} catch (InvocationTargetException e) {
					Log.w(TAG, "subscriber failed: " + m, e.getCause());
				}
			}
		}
	}

	public void publish(Object event) {
		post(event);
	}

	/** The user's token changed; subscribers of String events get it. */
	public void setToken(String token) {
		post(token);
	}

	public void setIpTypeData(Object ipTypeData) {
		post(ipTypeData);
	}

	public void setScheduleSwitch(boolean enabled) {
		post(Boolean.valueOf(enabled));
	}

	public void updateSecretLevelInfo(Object info) {
		post(info);
	}

	public void updateBadge(Object switchInfo) {
		post(switchInfo);
	}

	public void notifyDataVersionChanged(Object dataVersion) {
		post(dataVersion);
	}

	public void openBillMessage(Object info) {
		post(info);
	}
}
