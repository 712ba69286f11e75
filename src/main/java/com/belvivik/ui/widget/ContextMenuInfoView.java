package com.belvivik.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.widget.LinearLayout;

/**
 * Simple view to allow LongPress context menu info.
 */
public class ContextMenuInfoView extends LinearLayout {

  /**
   * Null until setContextMenuInfo is called; getContextMenuInfo hands this to the long-press
   * context menu.
   */
  private ContextMenu.ContextMenuInfo mContextMenuInfo;

  public ContextMenuInfoView(final Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public ContextMenuInfoView(final Context context) {
    super(context);
  }

  /**
   * Sets the context menu info.
   * 
   * @param cmi
   *          the new ContextMenuInfo
   */
  public void setContextMenuInfo(final ContextMenu.ContextMenuInfo cmi) {
    // Replaces any earlier info; null clears it.
    mContextMenuInfo = cmi;
  }

  /**
   * Returns the context menu info set through {@link #setContextMenuInfo}.
   * 
   * @see android.view.View#getContextMenuInfo()
   */
  @Override
  protected ContextMenu.ContextMenuInfo getContextMenuInfo() {
    return mContextMenuInfo;
  }
}
