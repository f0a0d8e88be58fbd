/*
 * Inflates the row layout into itself, binds its children with ButterKnife, then fills them from
 * the SettingItem styleable attributes. The check and the right arrow are exclusive: showing one
 * hides the other. setCheck and isChecked act only on the check, whose state does not depend on
 * whether it is visible.
 */
package com.syneno.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syneno.R;
import butterknife.ButterKnife;

/**
 * One row of a settings screen: icon, title, optional description, and on the right an arrow or an
 * on/off check. Title, description, icon and whether it shows the check come from its XML attributes.
 */
public class SettingItem extends RelativeLayout {
    TextView mStatus;
    ImageView mSettingIv;
    ImageView mSettingIvRight;
    SettingCheck mSettingCheck;
    TextView mSettingTitle;
    TextView mSettingDesc;
    ImageView mArrowRight;
    RelativeLayout mRightLayout;
    View mRedDot;

    public SettingItem(Context context) {
        this(context, null);
    }

    public SettingItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.setting_item, this, true);
        // Must follow inflate, since binding looks up the children the layout has just added.
        ButterKnife.bind(this);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SettingItem);
        mSettingTitle.setText(a.getString(R.styleable.SettingItem_settingItemTitle));
        CharSequence desc = a.getString(R.styleable.SettingItem_settingItemDesc);
        mSettingDesc.setText(desc);
        // A missing description attribute yields null, which collapses the description line
        // instead of leaving an empty gap.
        mSettingDesc.setVisibility(desc == null ? GONE : VISIBLE);
        // 0 means the icon attribute is absent; the icon view is then hidden rather than left
        // blank.
        int icon = a.getResourceId(R.styleable.SettingItem_settingItemIcon, 0);
        if (icon != 0) {
            mSettingIv.setImageResource(icon);
        } else {
            mSettingIv.setVisibility(GONE);
        }
        boolean showCheck = a.getBoolean(R.styleable.SettingItem_settingItemShowCheck, false);
        mSettingCheck.setVisibility(showCheck ? VISIBLE : GONE);
        mArrowRight.setVisibility(showCheck ? GONE : VISIBLE);
        // Returns the attribute array to the system; nothing may be read from it after this.
        a.recycle();
    }

    public void setCheck(boolean checked) {
        mSettingCheck.setChecked(checked);
    }

    public boolean isChecked() {
        return mSettingCheck.isChecked();
    }
}
