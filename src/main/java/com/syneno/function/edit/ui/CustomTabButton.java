package com.syneno.function.edit.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.absbase.ui.widget.RippleLinearLayout;
import com.syneno.R;
import com.syneno.utils.FontUtils;

/**
 * 自定义RadioTabButton，加入字体选定
 * Custom RadioTabButton
 */
public class CustomTabButton extends RippleLinearLayout
		implements Checkable {

	private boolean checked = false;

	/**
	 * -1 (opaque white) acts as a sentinel here: refreshState restores the filter captured at
	 * construction instead of applying a color.
	 */
	private int uncheckedColorFilter;

	private int checkedColorFilter;

	private ImageView iconView;

	/**
	 * -1 means no image for that state. Checked then falls back to the color filter, and unchecked
	 * keeps the current image.
	 */
	private int uncheckedImage = -1;

	private int checkedImage = -1;

	private ColorFilter defaultColorFilter;

	/**
	 * 0 means keep the current text color, so fully transparent cannot be chosen.
	 */
	private int uncheckedTextColor = 0;

	private int checkedTextColor = 0;

	/**
	 * When false, a click on a checked button is ignored, which gives radio-like behaviour.
	 */
	private boolean canUncheck = true;

	private TextView labelView;

	private ImageView crownView;

	/**
	 * When false, setChecked still updates visuals but calls no listener.
	 */
	private boolean notifyOnChange = true;

	private boolean updating;


	/**
	 * Click listener
	 */
	private OnClickListener clickListener;

	/**
	 * Checked listener
	 */
	private CheckedChangeListener checkedChangeListener;

	/**
	 * Like {@link #checkedChangeListener}, set through the package-private widget setter
	 */
	private CheckedChangeListener checkedChangeWidgetListener;


	/**
	 * Interface definition for a callback to be invoked when the checked state of a CustomTabButton is changed.
	 *
	 */
	public static interface CheckedChangeListener {
		/**
		 * Called when the checked state of a CustomTabButton has changed.
		 *
		 * @param buttonView The CustomTabButton view whose state has changed.
		 * @param isChecked The new checked state of buttonView.
		 */
		public void onCheckedChanged(CustomTabButton buttonView, boolean isChecked);
	}


	/**
	 * Multimode radio tab button
	 *
	 * @param context Context of the button
	 * @param layoutResId Resource ID for the layout
	 */
	public CustomTabButton(Context context, int layoutResId) {
		super(context);

		// Runs before inflation so orientation, gravity and the internal click handler are set
		// first.
		init(context);

		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(layoutResId, this, true);

		iconView = findViewById(R.id.image);
		labelView = findViewById(R.id.text);
		crownView = findViewById(R.id.iv_crown);

		// Kept so an unchecked state with uncheckedColorFilter -1 can restore it.
		defaultColorFilter = iconView.getColorFilter();

		FontUtils.applyFont(labelView);
	}


	/**
	 * Multimode radio tab button
	 *
	 * @param context Context of the button
	 * @param attrs AttributeSet with additional configurations
	 */
	public CustomTabButton(Context context, final AttributeSet attrs) {
		super(context, attrs);

		init(context);

		readAttributes(attrs);
	}


	private void init(Context context) {
		setOrientation(LinearLayout.VERTICAL);
		setGravity(Gravity.CENTER);

		// The only call to super.setOnClickListener. The public setter only stores clickListener,
		// so this toggle handler is never replaced.
		super.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Such a click is swallowed, and clickListener is not called either.
				if (isChecked() && !canUncheck)
					return;

				// Toggling first means clickListener already sees the new checked state.
				toggle();

				if (clickListener != null) {
					clickListener.onClick(v);
				}
			}
		});
	}


	/**
	 * Read all attributes and parse them to configuration fields
	 *
	 * @param attrs AttributeSet with additional configurations
	 */
	private void readAttributes(final AttributeSet attrs) {
		TypedArray array = getContext().obtainStyledAttributes(attrs,
				R.styleable.CustomRaidoTabButton);

		int layoutResId = array.getResourceId(R.styleable.CustomRaidoTabButton_crtb0Layout,
				R.layout.custom_radio_tab_button_layout);
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(layoutResId, this, true);

		iconView = findViewById(R.id.image);
		labelView = findViewById(R.id.text);
		crownView = findViewById(R.id.iv_crown);

		FontUtils.applyFont(labelView);

		uncheckedImage = array.getResourceId(R.styleable.CustomRaidoTabButton_crtb4Image, -1);
		checkedImage = array.getResourceId(R.styleable.CustomRaidoTabButton_crtb6CheckedImage, -1);

		if (uncheckedImage != -1)
			iconView.setImageResource(uncheckedImage);

		String labelText = array.getString(R.styleable.CustomRaidoTabButton_crtb7Text);
		if (labelText != null)
			labelView.setText(labelText);

		uncheckedTextColor = array.getColor(R.styleable.CustomRaidoTabButton_crtb8TextColor,
				0);
		checkedTextColor = array.getColor(R.styleable.CustomRaidoTabButton_crtb9CheckedTextColor, 0);

		if (!checked) {
			if (uncheckedTextColor != 0)
				labelView.setTextColor(uncheckedTextColor);
		} else {
			if (checkedTextColor != 0)
				labelView.setTextColor(checkedTextColor);
		}

		// Runs before any listener can be set, so only visuals change here. canUncheck and
		// notifyOnChange are read after it.
		setChecked(array.getBoolean(R.styleable.CustomRaidoTabButton_crtb1Checked, false));

		canUncheck = array.getBoolean(R.styleable.CustomRaidoTabButton_crtb2CanUncheck, true);
		notifyOnChange = array.getBoolean(R.styleable.CustomRaidoTabButton_crtb3NotifyOnChange, true);

		array.recycle();
	}


	/**
	 * Set new unchecked image
	 *
	 * @param uncheckedImage Image to set
	 */
	private void setImage(int uncheckedImage) {
		this.uncheckedImage = uncheckedImage;
	}


	/**
	 * Set new checked image
	 *
	 * @param checkedImage Image to set
	 */
	private void setCheckedImage(int checkedImage) {
		this.checkedImage = checkedImage;
	}


	/**
	 * Set text of the button
	 *
	 * @param text Text to set
	 */
	public void setText(CharSequence text) {
		labelView.setText(text);
	}


	/**
	 * Set text of the button from a string resource
	 *
	 * @param resId String resource to set
	 */
	public void setText(int resId) {
		labelView.setText(resId);
	}


	/**
	 * Change visibility of the crown
	 *
	 * @param flag True to show crown
	 */
	public void setCrownVisible(boolean flag) {
		if (flag) {
			crownView.setVisibility(View.VISIBLE);
		} else {
			crownView.setVisibility(View.GONE);
		}
	}


	/**
	 * Set images and color filters for both states
	 *
	 * @param uncheckedResId Resource identifier for not selected state
	 * @param checkedResId Resource identifier for selected state
	 * @param checkedColorFilter RGB filter color for selected state
	 * @param uncheckedColorFilter RGB filter color for not selected state
	 */
	public void setIcon(int uncheckedResId, int checkedResId,
			int checkedColorFilter, int uncheckedColorFilter) {
		this.uncheckedImage = uncheckedResId;
		this.checkedImage = checkedResId;
		this.checkedColorFilter = checkedColorFilter;
		this.uncheckedColorFilter = uncheckedColorFilter;

		refreshState();
	}


	/**
	 * Set colors of the text
	 *
	 * @param uncheckedColor Color for not selected state
	 * @param checkedColor Color for selected state
	 */
	public void setTextColors(int uncheckedColor, int checkedColor) {
		// The unchecked color is applied at once, whatever the state. The checked color is only
		// stored and shows at the next refreshState. Passing 0 leaves that color unchanged.
		if (uncheckedColor != 0) {
			this.uncheckedTextColor = uncheckedColor;
			labelView.setTextColor(uncheckedTextColor);
		}
		if (checkedColor != 0) {
			this.checkedTextColor = checkedColor;
		}
	}


	/**
	 * Set visibility of the text view
	 *
	 * @param visibility Visibility mode to set
	 */
	public void setTextViewVisibility(int visibility) {
		labelView.setVisibility(visibility);
	}


	/**
	 * Refresh state of the button, visually
	 */
	private void refreshState() {
		if (isChecked()) {
			if (checkedImage != -1) {
				iconView.setImageResource(checkedImage);
			} else {
				iconView.setColorFilter(checkedColorFilter);
			}
			if (checkedTextColor != 0)
				labelView.setTextColor(checkedTextColor);
		} else {
			if (uncheckedColorFilter == -1) {
				iconView.setColorFilter(defaultColorFilter);
			} else {
				iconView.setColorFilter(uncheckedColorFilter);
			}
			if (uncheckedImage != -1)
				iconView.setImageResource(uncheckedImage);
			if (uncheckedTextColor != 0)
				labelView.setTextColor(uncheckedTextColor);
		}

		invalidate();
	}


	@Override
	public void setOnClickListener(View.OnClickListener listener) {
		this.clickListener = listener;
	}


	/**
	 * Apply alpha to the icon and the text color
	 */
	public void setAlpha(int alpha) {
		// alpha is 0–255. The text color list is replaced by one color built from its default
		// color. A later refreshState with a nonzero text color overwrites this alpha.
		iconView.setAlpha(alpha);
		int color = labelView.getTextColors().getDefaultColor();
		int r = Color.red(color);
		int g = Color.green(color);
		int b = Color.blue(color);
		labelView.setTextColor(Color.argb(alpha, r, g, b));
	}


	/**
	 * <p>Changes the checked state of this button.</p>
	 *
	 * @param checked true to check the button, false to uncheck it
	 */
	@Override
	public void setChecked(boolean checked) {
		// Only a real change acts. refreshState runs even when notification is off, and listeners
		// fire once per change.
		if (this.checked != checked) {
			this.checked = checked;

			refreshState();

			// A setChecked made from inside a listener changes state and visuals but notifies no
			// one.
			if (updating || !notifyOnChange) {
				return;
			}

			// Avoid infinite recursions if setChecked() is called from a listener
			updating = true;
			if (checkedChangeListener != null) {
				checkedChangeListener.onCheckedChanged(this, this.checked);
			}
			if (checkedChangeWidgetListener != null) {
				checkedChangeWidgetListener.onCheckedChanged(this, this.checked);
			}

			updating = false;
		}
	}


	/**
	 * Change state of the view to opposite
	 */
	@Override
	public void toggle() {
		setChecked(!checked);
	}


	/**
	 * Return state of the view
	 */
	@Override
	public boolean isChecked() {
		return checked;
	}


	/**
	 * Set listener which will be called on checked changed
	 *
	 * @param listener Listener which will be called on checked changed
	 */
	public void setOnCheckedChangeListener(CheckedChangeListener listener) {
		this.checkedChangeListener = listener;
	}


	/**
	 * Set a second listener which will be called on checked changed
	 *
	 * @param listener Listener to set
	 */
	void setOnCheckedChangeWidgetListener(CheckedChangeListener listener) {
		// Called after checkedChangeListener on each notified change.
		this.checkedChangeWidgetListener = listener;
	}

}
