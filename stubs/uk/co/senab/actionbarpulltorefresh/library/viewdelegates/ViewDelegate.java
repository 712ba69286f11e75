// Stand-in for ActionBar-PullToRefresh (not served by any registry): says whether a view of some class may be pulled down now.
package uk.co.senab.actionbarpulltorefresh.library.viewdelegates;

import android.view.View;

public interface ViewDelegate {
	/**
	 * @param x where the touch began, relative to the view
	 * @param y where the touch began, relative to the view
	 */
	boolean isReadyForPull(View view, float x, float y);
}
