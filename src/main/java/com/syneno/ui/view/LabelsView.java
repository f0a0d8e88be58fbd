/*
 * setLabels creates one TextView per data item, keeps the items in labels in the same order, and
 * tags each view with its index, so child index, tag and list position always agree. A tap goes to
 * onClick, which calls setSelect to flip the view's selected state and notify the select-change
 * and select-size listeners, and then calls the click listener. onMeasure and onLayout run the
 * same wrapping walk: labels go left to right, and a label that would cross the right padding
 * starts a new row.
 */
package com.syneno.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syneno.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Flow layout of tappable text labels, one per data item. Tapping a label toggles its selection
 * (several may be selected), then reports the click; selection changes and the selected count are
 * reported to their listeners.
 */
public class LabelsView extends ViewGroup implements View.OnClickListener {
    /**
     * The data items, indexed like the children. getLabels returns this list itself, not a copy.
     */
    private final List<Object> labels = new ArrayList<>();
    /**
     * The gap between labels in a row and between rows.
     */
    private final int spacing;
    private OnLabelClickListener clickListener;
    private OnLabelSelectChangeListener selectChangeListener;
    private OnLabelSelectSizeChangeListener selectSizeListener;

    public interface LabelTextProvider<T> {
        CharSequence getLabelText(TextView label, int position, T data);
    }

    public interface OnLabelClickListener {
        void onLabelClick(TextView label, Object data, int position);
    }

    public interface OnLabelSelectChangeListener {
        void onLabelSelectChange(TextView label, Object data, boolean isSelect, int position);
    }

    public interface OnLabelSelectSizeChangeListener {
        void onLabelSelectSizeChange(int size, int labelCount);
    }

    public LabelsView(Context context) {
        this(context, null);
    }

    public LabelsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        spacing = dp(8);
    }

    private int dp(float value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    /** Replaces the labels with one per item, texted by provider; nothing is selected. */
    public <T> void setLabels(List<T> items, LabelTextProvider<T> provider) {
        // Views and data are cleared together so their indices stay aligned; a null items list
        // leaves the view empty.
        removeAllViews();
        labels.clear();
        if (items != null) {
            for (int i = 0; i < items.size(); i++) {
                T item = items.get(i);
                TextView label = new TextView(getContext());
                label.setPadding(dp(12), dp(6), dp(12), dp(6));
                label.setGravity(Gravity.CENTER);
                label.setBackgroundResource(R.drawable.label_bg);
                label.setTextColor(getResources().getColorStateList(R.color.label_text_color));
                // The provider also receives the label view, so it can style the view as well as
                // return its text.
                label.setText(provider.getLabelText(label, i, item));
                // This tag is the only link from a clicked view back to its data; onClick and
                // setSelect both read it.
                label.setTag(R.id.tag_label_position, i);
                label.setOnClickListener(this);
                labels.add(item);
                addView(label);
            }
        }
    }

    public List<Object> getLabels() {
        return labels;
    }

    /** Data of the selected labels, in label order. */
    public List<Object> getSelectLabelDatas() {
        List<Object> selected = new ArrayList<>();
        for (int i = 0; i < getChildCount(); i++) {
            // Selection is read from each view's own selected state rather than stored separately.
            if (getChildAt(i).isSelected()) {
                selected.add(labels.get(i));
            }
        }
        return selected;
    }

    public void setOnLabelClickListener(OnLabelClickListener listener) {
        clickListener = listener;
    }

    public void setOnLabelSelectChangeListener(OnLabelSelectChangeListener listener) {
        selectChangeListener = listener;
    }

    public void setOnLabelSelectSizeChangeListener(OnLabelSelectSizeChangeListener listener) {
        selectSizeListener = listener;
    }

    @Override
    public void onClick(View v) {
        TextView label = (TextView) v;
        int position = (Integer) label.getTag(R.id.tag_label_position);
        // The label is toggled before the click listener runs, so inside onLabelClick it already
        // shows its new state.
        setSelect(label, !label.isSelected());
        if (clickListener != null) {
            clickListener.onLabelClick(label, labels.get(position), position);
        }
    }

    /** Sets the label's selection; a change is reported to the select and size listeners. */
    public void setSelect(TextView label, boolean select) {
        // Does nothing when the state is unchanged, so clearAllSelect reports only the labels that
        // were selected.
        if (label.isSelected() == select) {
            return;
        }
        label.setSelected(select);
        int position = (Integer) label.getTag(R.id.tag_label_position);
        if (selectChangeListener != null) {
            selectChangeListener.onLabelSelectChange(label, labels.get(position), select, position);
        }
        if (selectSizeListener != null) {
            // The count is recomputed by scanning every child on each change.
            selectSizeListener.onLabelSelectSizeChange(getSelectLabelDatas().size(), labels.size());
        }
    }

    public void clearAllSelect() {
        for (int i = 0; i < getChildCount(); i++) {
            // Each deselection notifies the listeners separately, so the size listener sees the
            // count fall one step at a time.
            setSelect((TextView) getChildAt(i), false);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int maxWidth = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        // With an UNSPECIFIED width nothing wraps and all labels stay on one row.
        boolean bounded = MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED;
        int x = 0;
        int lineHeight = 0;
        int height = 0;
        int widest = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
            int w = child.getMeasuredWidth();
            // The x > 0 test means a label wider than the row sits alone on its own row rather
            // than wrapping before anything has been placed.
            if (bounded && x > 0 && x + w > maxWidth) {
                height += lineHeight + spacing;
                x = 0;
                lineHeight = 0;
            }
            // x carries a trailing spacing, which widest removes. For example, with maxWidth 300,
            // three labels 120 wide and spacing 16: after two labels x is 272, and 272 + 120 >
            // 300, so the third label wraps and the height becomes one row height + 16 + one row
            // height.
            x += w + spacing;
            widest = Math.max(widest, x - spacing);
            lineHeight = Math.max(lineHeight, child.getMeasuredHeight());
        }
        height += lineHeight + getPaddingTop() + getPaddingBottom();
        // resolveSize keeps each measured size within the parent's limit.
        setMeasuredDimension(resolveSize(widest + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int maxRight = r - l - getPaddingRight();
        int x = getPaddingLeft();
        int y = getPaddingTop();
        int lineHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int w = child.getMeasuredWidth();
            // The same wrapping rule as in onMeasure, but applied to the final width r - l.
            if (x > getPaddingLeft() && x + w > maxRight) {
                y += lineHeight + spacing;
                x = getPaddingLeft();
                lineHeight = 0;
            }
            child.layout(x, y, x + w, y + child.getMeasuredHeight());
            x += w + spacing;
            lineHeight = Math.max(lineHeight, child.getMeasuredHeight());
        }
    }
}
