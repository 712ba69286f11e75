/*
 * Adds a checked flag to a LinearLayout and feeds it into the drawable state, so a background
 * selector can show state_checked. setChecked is the only place the flag changes, and toggle goes
 * through it. It refreshes the drawable state and notifies the listener only when the value really
 * changes.
 */
package com.belvivik.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.LinearLayout;

/**
 * A list row that can be checked; the checked state shows through its background's state list.
 */
public class CheckableLinearLayout extends LinearLayout implements Checkable {

  public interface OnCheckedChangeListener {
    void onCheckedChanged(CheckableLinearLayout layout, boolean isChecked);
  }

  private static final int[] CHECKED_STATE_SET = { android.R.attr.state_checked };

  private boolean mChecked;
  private OnCheckedChangeListener mOnCheckedChangeListener;

  public CheckableLinearLayout(final Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public CheckableLinearLayout(final Context context) {
    super(context);
  }

  /**
   * The listener hears every change of state, including those made by {@link #setChecked}.
   * Null removes it.
   */
  public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
    mOnCheckedChangeListener = listener;
  }

  @Override
  public boolean isChecked() {
    return mChecked;
  }

  @Override
  public void setChecked(boolean checked) {
    // Setting the current value again does nothing: no refresh and no callback.
    if (mChecked != checked) {
      mChecked = checked;
      // This leads to onCreateDrawableState, which is where the checked state gets added.
      refreshDrawableState();
      if (mOnCheckedChangeListener != null) {
        mOnCheckedChangeListener.onCheckedChanged(this, checked);
      }
    }
  }

  @Override
  public void toggle() {
    setChecked(!mChecked);
  }

  @Override
  protected int[] onCreateDrawableState(int extraSpace) {
    // One extra slot is requested so mergeDrawableStates has room for state_checked.
    final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
    if (mChecked) {
      mergeDrawableStates(drawableState, CHECKED_STATE_SET);
    }
    return drawableState;
  }
}
