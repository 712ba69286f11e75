// Stand-in for ActionBar-PullToRefresh (not served by any registry): sets a PullToRefreshLayout up around a view group's children.
package uk.co.senab.actionbarpulltorefresh.library;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;
import uk.co.senab.actionbarpulltorefresh.library.viewdelegates.ViewDelegate;

public final class ActionBarPullToRefresh {
	private ActionBarPullToRefresh() {
	}

	public static SetupWizard from(Activity activity) {
		// The activity goes unused here, while the library puts its header view over the
		// activity's action bar.
		return new SetupWizard();
	}

	public static final class SetupWizard {
		private ViewGroup group;
		private View[] pullableViews;
		private final Map<Class<?>, ViewDelegate> delegates = new LinkedHashMap<Class<?>, ViewDelegate>();
		private OnRefreshListener listener;

		SetupWizard() {
		}

		/**
		 * The group whose children the layout is to wrap.
		 */
		public SetupWizard insertLayoutInto(ViewGroup group) {
			this.group = group;
			return this;
		}

		/**
		 * The views a pull may start on; they need not be direct children of the group.
		 */
		public SetupWizard theseChildrenArePullable(View... views) {
			pullableViews = views;
			return this;
		}

		public SetupWizard useViewDelegate(Class<?> viewClass, ViewDelegate delegate) {
			delegates.put(viewClass, delegate);
			return this;
		}

		public SetupWizard listener(OnRefreshListener listener) {
			this.listener = listener;
			return this;
		}

		/**
		 * Moves the group's children into the layout and puts the layout in their place.
		 */
		public void setup(PullToRefreshLayout layout) {
			while (group.getChildCount() > 0) {
				View child = group.getChildAt(0);
				group.removeViewAt(0);
				layout.addView(child, child.getLayoutParams());
			}
			group.addView(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			layout.setUp(Arrays.asList(pullableViews), delegates, listener);
		}
	}
}
