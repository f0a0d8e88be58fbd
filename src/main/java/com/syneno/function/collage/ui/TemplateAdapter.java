/*
 * Feeds template thumbnails to an adapter view. getView reuses or creates a square TemplateView
 * and hands it the template, the aspect ratio and a paint colour chosen by whether the position is
 * the selected one. The view then draws each cell from its relative rect. Any change to the data,
 * ratio or selection calls notifyDataSetChanged, so every visible item is rebound with the new
 * values.
 */
package com.syneno.function.collage.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.syneno.R;
import com.syneno.function.collage.model.CollageData;
import com.syneno.function.collage.model.CollageRatio;
import com.syneno.function.collage.model.CollageTemplate;

import java.util.ArrayList;

/**
 * The template bar's items: each template drawn as its cells inside a frame of the current ratio,
 * the selected one in the highlight colour.
 */
public class TemplateAdapter extends BaseAdapter {
    private final Context context;
    private ArrayList<CollageTemplate> templates;
    private CollageRatio ratio;
    /**
     * This is not checked against the list size; a value past the end highlights no item.
     */
    private int selected = 0;

    public TemplateAdapter(Context context, ArrayList<CollageTemplate> templates, CollageRatio ratio) {
        this.context = context;
        this.templates = templates;
        this.ratio = ratio;
    }

    @Override
    public int getCount() {
        return templates.size();
    }

    @Override
    public Object getItem(int position) {
        // An out-of-range position throws from ArrayList.get inside getTemplate.
        return getTemplate(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public CollageTemplate getTemplate(int position) {
        return templates.get(position);
    }

    public void select(int position, View view) {
        setSelected(position);
    }

    public void setSelected(int position) {
        selected = position;
        notifyDataSetChanged();
    }

    public int getSelected() {
        return selected;
    }

    public void setData(ArrayList<CollageTemplate> templates) {
        this.templates = templates;
        notifyDataSetChanged();
    }

    public void setRatio(CollageRatio ratio) {
        this.ratio = ratio;
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is reused only when it is one of this adapter's views; anything else is
        // replaced with a fresh one.
        TemplateView view = convertView instanceof TemplateView ? (TemplateView) convertView : new TemplateView(context);
        view.template = getTemplate(position);
        // A missing ratio, or one of 0, draws a square frame, which also keeps the divisions in
        // onDraw away from zero.
        view.ratio = ratio == null || ratio.getRatioValue() == 0 ? 1 : ratio.getRatioValue();
        // The colour is reset on every bind, so a reused view never keeps an old highlight.
        view.paint.setColor(context.getResources().getColor(position == selected
                ? R.color.collage_main_selected_color : R.color.collage_template_color));
        view.invalidate();
        return view;
    }

    /**
     * Its side is fixed from the dimension resource at construction and does not follow the
     * parent's size.
     */
    private static class TemplateView extends View {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        final RectF cell = new RectF();
        final int size;
        CollageTemplate template;
        float ratio;

        TemplateView(Context context) {
            super(context);
            size = context.getResources().getDimensionPixelSize(R.dimen.collage_template_item_size);
            setLayoutParams(new ViewGroup.LayoutParams(size, size));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // the frame of the ratio, fitted into the item with a margin of a tenth
            float box = size * 0.8f;
            // ratio is width over height. Above 1 the frame is full width and shorter; below 1 it
            // is full height and narrower. For example, size 100 and ratio 2 give box 80, w 80, h
            // 40, left 10 and top 30.
            float w = ratio >= 1 ? box : box * ratio;
            float h = ratio >= 1 ? box / ratio : box;
            float left = (size - w) / 2;
            float top = (size - h) / 2;
            // The gap insets every side of each cell, so neighbouring cells are separated by twice
            // it. A size of 100 gives 2.5 px per side and 5 px between cells.
            float gap = size / 40f;
            for (CollageData data : template.getCells()) {
                // data.rect holds fractions of the frame, hence the scaling by w and h. For
                // example, a left of 0.5 in a frame 80 wide starting at 10 lands at 50, plus the
                // gap.
                cell.set(left + data.rect.left * w + gap, top + data.rect.top * h + gap,
                        left + data.rect.right * w - gap, top + data.rect.bottom * h - gap);
                // Oval cells are drawn as the ellipse inscribed in the inset rect.
                if (data.oval) {
                    canvas.drawOval(cell, paint);
                } else {
                    canvas.drawRect(cell, paint);
                }
            }
        }
    }
}
