package com.cn21.calendar;

import java.util.List;

/** Result of an EventService request, called on a background thread. */
public interface EventCallback<T> {
	void onResult(List<T> result);

	void onFailed();
}
