package com.belvivik.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.util.LongSparseArray;

import com.belvivik.ui.util.ApiHelper;
import com.belvivik.ui.util.OperationHandler;
import com.belvivik.ui.util.OperationHelper;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/***
 * Fragment that receives operation results and hands them to its callbacks via {@link OperationHelper}.
 */
public class OperationFragment extends Fragment implements OperationHandler {
	private static final Logger logger = LoggerFactory.getLogger("OperationActivity");
	/** saves the handled operations*/
	private static final String SAVE_HANDLED = "save_handled";

	/** whether the event receiver is currently registered */
	private boolean mRegistered = false;
	/** caches callback mappings, filled by {@link OperationHelper#initCallbacks}.*/
	private Map<String, Method> callbacks = new HashMap<String, Method>();
	/** maps operation ids to whether their result has been handled.*/
	private LongSparseArray<Boolean> handled = new LongSparseArray<Boolean>();
	/** holds the intent filter for this handler.*/
	private IntentFilter filter = new IntentFilter();
	/** cached receiver, to avoid allocating a new receiver upon every request.*/
	private BroadcastReceiver mEventReceiver = OperationHelper.createReceiver(this);

	private Handler mHandler;
	private ApiHelper mHelper;

	/** returns a cached object.*/
	public ApiHelper getHelper() { return mHelper; }

	@Override
	public void onCreate(Bundle saved) {
		super.onCreate(saved);

		// mHelper stays null until onCreate, so getHelper and getRequestId must not be used
		// earlier.
		mHelper = ApiHelper.getInstance(getActivity());
		// Callbacks posted through this handler run on the main thread.
		mHandler = new Handler(getActivity().getMainLooper());

		OperationHelper.initCallbacks(this);

		if (saved != null) {
			// The saved list holds flat pairs of operation id and flag; for example, ["42", "1",
			// "43", "0"] restores 42 as handled and 43 as not. An odd length throws
			// IndexOutOfBoundsException.
			final ArrayList<String> h = saved.getStringArrayList(SAVE_HANDLED);
			if (h != null && h.size() > 0) {
				for (int i = 0; i < h.size(); i += 2) {
					final String s = h.get(i);
					final String k = h.get(i + 1);
					handled.put(Long.parseLong(s), Integer.parseInt(k) == 1);
				}
			}
		}
	}

	/**
	 * uses the underlying {@link ApiHelper} to create a new request id.
	 */
	public Long getRequestId() {
		final Long id = mHelper.request();
		handled.put(id, Boolean.FALSE);
		return id;
	}

	// stop listening for results while paused
	@Override
	public void onPause() {
		// Once unregistered, the fragment gets no results while paused; onResume collects them
		// from the helper instead.
		OperationHelper.listenForResults(this, mEventReceiver, false);
		super.onPause();
	}

	/** listen for results again and deliver those not yet handled */
	@Override
	public void onResume() {
		super.onResume();
		OperationHelper.listenForResults(this, mEventReceiver, true);
		logger.debug("onResume");

		// Replays results that arrived while paused. An operation with a stored result and a flag
		// other than TRUE, null included, is passed to handleCallBack.
		for (int i = 0; i < handled.size(); ++i) {
			final Long opId = Long.valueOf(handled.keyAt(i));
			final Boolean val = handled.valueAt(i);
			final Intent result = mHelper.getResult(opId);
			if (result != null && val != Boolean.TRUE) {
				OperationHelper.handleCallBack(this, result);
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Nothing is written when no operations are tracked, and a restore then leaves the map
		// empty.
		if (handled != null && handled.size() > 0) {
			final ArrayList<String> list = new ArrayList<String>(handled.size() * 2);

			for (int i = 0; i < handled.size(); ++i) {
				list.add(String.valueOf(handled.keyAt(i)));
				list.add(String.valueOf((handled.valueAt(i) == Boolean.TRUE) ? 1
						: 0));
			}
			outState.putStringArrayList(SAVE_HANDLED, list);
		}
	}

	@Override
	@NonNull
	public Map<String, Method> getCallbacks() {
		return callbacks;
	}

	@Override
	@NonNull
	public IntentFilter getFilter() {
		return filter;
	}

	@Override
	@NonNull
	public Handler getHandler() {
		return mHandler;
	}

	@Override
	@NonNull
	public Context getContext() {
		return getActivity();
	}

	@Override
	public boolean isRegistered() {
		return this.mRegistered;
	}

	@Override
	public void setRegistered(boolean registered) {
		this.mRegistered = registered;
	}
}
