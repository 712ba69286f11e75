// Stand-in for the Box Android SDK (not served by any registry): a session task that tells its listeners when it ends.
package com.box.androidsdk.content;

import com.box.androidsdk.content.requests.BoxResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

public class BoxFutureTask<E> extends FutureTask<BoxResponse<E>> {

	public interface OnCompletedListener<E> {
		void onCompleted(BoxResponse<E> response);
	}

	private final List<OnCompletedListener<E>> listeners = new ArrayList<OnCompletedListener<E>>();

	public BoxFutureTask(Callable<BoxResponse<E>> callable) {
		super(callable);
	}

	/**
	 * A listener added after the task ended is called at once.
	 */
	public BoxFutureTask<E> addOnCompletedListener(OnCompletedListener<E> listener) {
		synchronized (listeners) {
			if (!isDone()) {
				listeners.add(listener);
				return this;
			}
		}
		listener.onCompleted(response());
		return this;
	}

	@Override
	protected void done() {
		List<OnCompletedListener<E>> ended;
		synchronized (listeners) {
			ended = new ArrayList<OnCompletedListener<E>>(listeners);
		}
		for (OnCompletedListener<E> listener : ended) {
			listener.onCompleted(response());
		}
	}

	private BoxResponse<E> response() {
		try {
			return get();
		} catch (Exception e) {
			return new BoxResponse<E>(e);
		}
	}
}
