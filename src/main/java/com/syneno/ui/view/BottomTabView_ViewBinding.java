/*
 * Fills BottomTabView's three bound fields by view id, and Utils fails if a required view is
 * missing or of the wrong type; unbinding clears them.
 */
package com.syneno.ui.view;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.syneno.R;

public class BottomTabView_ViewBinding implements Unbinder {
  private BottomTabView target;

  public BottomTabView_ViewBinding(BottomTabView target, View source) {
    this.target = target;

    target.mHorizontalRecyclerView = Utils.findRequiredViewAsType(source, R.id.recycler_view, "field 'mHorizontalRecyclerView'", HorizontalRecyclerView.class);
    target.mIndicatorView = Utils.findRequiredViewAsType(source, R.id.indicator_view, "field 'mIndicatorView'", IndicatorView.class);
    target.mDivider = Utils.findRequiredView(source, R.id.divider, "field 'mDivider'");
  }

  @Override
  public void unbind() {
    BottomTabView target = this.target;
    // Unbinding twice throws, which is why BottomTabView nulls its unbinder after each unbind.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mHorizontalRecyclerView = null;
    target.mIndicatorView = null;
    target.mDivider = null;
  }
}
