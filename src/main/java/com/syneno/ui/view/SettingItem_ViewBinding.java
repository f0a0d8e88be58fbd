/*
 * Wires a SettingItem's views to its fields: the constructor finds each one by ID inside the
 * source view and stores it on the target, and unbind later nulls every field, so the two calls
 * pair as one bind then one unbind.
 */
package com.syneno.ui.view;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.syneno.R;

public class SettingItem_ViewBinding implements Unbinder {
  /**
   * Null once unbind has run, which marks the bindings as cleared.
   */
  private SettingItem target;

  public SettingItem_ViewBinding(SettingItem target, View source) {
    this.target = target;

    // Each required lookup throws, naming the field, if the ID is absent from source or the view
    // has another type.
    target.mStatus = Utils.findRequiredViewAsType(source, R.id.status, "field 'mStatus'", TextView.class);
    target.mSettingIv = Utils.findRequiredViewAsType(source, R.id.setting_iv, "field 'mSettingIv'", ImageView.class);
    target.mSettingIvRight = Utils.findRequiredViewAsType(source, R.id.setting_iv_right, "field 'mSettingIvRight'", ImageView.class);
    target.mSettingCheck = Utils.findRequiredViewAsType(source, R.id.setting_check, "field 'mSettingCheck'", SettingCheck.class);
    target.mSettingTitle = Utils.findRequiredViewAsType(source, R.id.setting_title, "field 'mSettingTitle'", TextView.class);
    target.mSettingDesc = Utils.findRequiredViewAsType(source, R.id.setting_desc, "field 'mSettingDesc'", TextView.class);
    target.mArrowRight = Utils.findRequiredViewAsType(source, R.id.arrow_right, "field 'mArrowRight'", ImageView.class);
    target.mRightLayout = Utils.findRequiredViewAsType(source, R.id.right_layout, "field 'mRightLayout'", RelativeLayout.class);
    // Kept as a plain View, so only its presence is checked.
    target.mRedDot = Utils.findRequiredView(source, R.id.red_dot, "field 'mRedDot'");
  }

  @Override
  public void unbind() {
    SettingItem target = this.target;
    // A second unbind stops here instead of touching an already released target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mStatus = null;
    target.mSettingIv = null;
    target.mSettingIvRight = null;
    target.mSettingCheck = null;
    target.mSettingTitle = null;
    target.mSettingDesc = null;
    target.mArrowRight = null;
    target.mRightLayout = null;
    target.mRedDot = null;
  }
}
