// Stand-in for ActionBar-PullToRefresh (not served by any registry): a layout that starts a refresh when the user drags a pullable view down from its top.
package uk.co.senab.actionbarpulltorefresh.library;

import android.content.Context;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import java.util.List;
import java.util.Map;

import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;
import uk.co.senab.actionbarpulltorefresh.library.viewdelegates.ViewDelegate;

public class PullToRefreshLayout extends FrameLayout {
	private final ProgressBar progress;
	private final int touchSlop;

	private List<View> pullableViews;
	private Map<Class<?>, ViewDelegate> delegates;
	private OnRefreshListener listener;

	private boolean refreshing;
	/** The view a pull began on, while the touch lasts. */
	private View pulledView;
	private float downY;

	/**
	 * Only this constructor exists, so the layout can't be inflated from XML as the library's can.
	 */
	public PullToRefreshLayout(Context context) {
		super(context);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		// A plain indeterminate bar at the layout's top stands in for the library's header over
		// the action bar, and the pull's progress is never shown.
		progress = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
		progress.setIndeterminate(true);
		progress.setVisibility(GONE);
		addView(progress, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP));
	}

	void setUp(List<View> pullableViews, Map<Class<?>, ViewDelegate> delegates, OnRefreshListener listener) {
		this.pullableViews = pullableViews;
		this.delegates = delegates;
		this.listener = listener;
	}

	/**
	 * Shows or hides the refresh bar; only a pull by the user tells the listener.
	 */
	public void setRefreshing(boolean refreshing) {
		this.refreshing = refreshing;
		progress.setVisibility(refreshing ? VISIBLE : GONE);
		if (refreshing) {
			progress.bringToFront();
		}
	}

	public void setRefreshComplete() {
		setRefreshing(false);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			downY = event.getY();
			pulledView = refreshing ? null : readyViewAt(event.getX(), event.getY());
		} else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
			return pulledView != null && event.getY() - downY > touchSlop;
		}
		return false;
	}

	/**
	 * Gets the rest of a touch that began on a ready view: its child let it go, or took none of it.
	 * A drag down by a quarter of the layout's height starts the refresh.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (pulledView == null) {
			return false;
		}
		int action = event.getActionMasked();
		if (action == MotionEvent.ACTION_MOVE && event.getY() - downY > Math.max(touchSlop, getHeight() / 4)) {
			View view = pulledView;
			pulledView = null;
			setRefreshing(true);
			if (listener != null) {
				listener.onRefreshStarted(view);
			}
		} else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			pulledView = null;
		}
		return true;
	}

	/**
	 * The shown pullable view under the point that may be pulled now: the delegate for its class
	 * says so, or else the view cannot scroll further up.
	 */
	private View readyViewAt(float x, float y) {
		if (pullableViews == null) {
			return null;
		}
		Rect bounds = new Rect();
		for (View view : pullableViews) {
			if (view == null || !view.isShown()) {
				continue;
			}
			view.getDrawingRect(bounds);
			offsetDescendantRectToMyCoords(view, bounds);
			if (!bounds.contains((int) x, (int) y)) {
				continue;
			}
			ViewDelegate delegate = null;
			for (Map.Entry<Class<?>, ViewDelegate> entry : delegates.entrySet()) {
				if (entry.getKey().isInstance(view)) {
					delegate = entry.getValue();
				}
			}
			// With no delegate, a view is ready when it can't scroll up, while the library has
			// built-in delegates for list, scroll and web views.
			boolean ready = delegate != null ? delegate.isReadyForPull(view, x - bounds.left, y - bounds.top)
					: !view.canScrollVertically(-1);
			return ready ? view : null;
		}
		return null;
	}
}
