/*
 * Feeds a list of filter cells, each showing a FilterBean's preview image, name, lock badge and
 * selection cover. Selection lives in each bean's checked flag rather than in the adapter:
 * selectFilter and selectFilterView clear every flag, set one and refresh, and setSourceBitmap
 * checks only the first bean. getView reads those flags to show the cover and bold the name, and
 * reads BillingConfig to decide the lock badge. Types 1 and 7 load their previews through
 * ImageLoader with the shared thumbnail, which stays null until setSourceBitmap runs.
 */
package com.syneno.function.edit.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.media.ThumbnailUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syneno.R;
import com.syneno.db.bean.FilterBean;
import com.syneno.function.billing.BillingConfig;
import com.syneno.glide.ImageLoader;

import java.util.List;

public class FilterAdapter extends ArrayAdapter {
    private Context context;
    private List<FilterBean> filters;
    private LayoutInflater inflater;
    private Bitmap sourceBitmap;
    private Bitmap thumbnail;
    /**
     * The constructor ends by setting this to 0, so the initializer's 1 never survives
     * construction; afterwards only the select methods change it.
     */
    private int selectedPosition = 1;
    private ImageView coverImage;
    private final int coverId;
    private int mode;
    private final int originalTextBg;
    private final int textHeight;
    private final int itemHeight;
    private FilterCoverView.DefaultClickListener filterClickListener;

    public FilterAdapter(Context context, List<FilterBean>filters, int mode){
        super(context, 0, filters);
        coverId = 1001;
        this.context = context;
        this.filters = filters;
        // The context must be an Activity; any other Context fails this cast with a
        // ClassCastException.
        this.inflater = ((Activity)context).getLayoutInflater();
        this.mode = mode;
        Resources res = context.getResources();
        textHeight = res.getDimensionPixelSize(R.dimen.filter_text_height);
        itemHeight = res.getDimensionPixelSize(R.dimen.filter_height);
        originalTextBg = res.getColor(R.color.filter_original_tv_bg);
        // Only mode 1 builds the square cover image, itemHeight pixels on each side, given coverId
        // (1001) as its view id.
        if (mode == 1) {
            coverImage = new ImageView(context);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((itemHeight), (itemHeight));
            coverImage.setLayoutParams(params);
            coverImage.setScaleType(ImageView.ScaleType.CENTER);
            coverImage.setId(coverId);
        }
        selectedPosition = 0;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder vh;
        View view;
        // A recycled row keeps its ViewHolder in the view tag, so every property below is set
        // again on each call; a property left unset would show the previous item's state.
        if (convertView == null) {
            vh = new ViewHolder();
            view = inflater.inflate(R.layout.filter_item, null);
            vh.imageView = view.findViewById(R.id.filter_item_image);
            vh.lockView = view.findViewById(R.id.filter_item_lock);
            vh.labelView = view.findViewById(R.id.filter_item_text);
            vh.coverView = view.findViewById(R.id.rl_filter_select);
            view.setTag(vh);

        } else {
            vh = (ViewHolder) convertView.getTag();
            view = convertView;
        }
        FilterBean filter = filters.get(position);
        int type = filter.getType();
        vh.coverView.setVisibility(filter.isChecked() ? View.VISIBLE : View.GONE);
        vh.coverView.setDefaultClickListener(filterClickListener);

        if (filter.isChecked()) {
            vh.labelView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        }
        else {
            vh.labelView.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
        }
        // The lock badge shows only when the bean is still locked (getUnLock is 0), no promotion
        // is active and billing is enabled; any other combination hides it.
        if (filter.getUnLock() == 0 && !BillingConfig.instance.isPromoActive()
                && BillingConfig.instance.isBillingEnabled()) {
            vh.lockView.setVisibility(View.VISIBLE);
        }
        else {
            vh.lockView.setVisibility(View.GONE);
        }
        // Clears the image first so a recycled row does not keep the prior item's bitmap when the
        // new type sets a different one or none.
        vh.imageView.setImageBitmap(null);

        if (type == 1) {
            ImageLoader.loadFilter(getContext(), filter, thumbnail, vh.imageView, null);
            vh.labelView.setText(filter.getName());
        }
        else if (type == 3) {
            vh.labelView.setText(filter.getName());
            vh.labelView.setVisibility(View.VISIBLE);
        }
        else if (type == 2) {
        }
        else if (type == 4) {
            vh.imageView.setImageBitmap(sourceBitmap);
            vh.labelView.setText(filter.getName());
        }
        else if (type == 7) {
            ImageLoader.loadFilter(getContext(), filter, thumbnail, vh.imageView, null);
            vh.labelView.setText(filter.getName());
        }
        return view;
    }

    private class ViewHolder {
        ImageView imageView;
        ImageView lockView;
        TextView labelView;
        FilterCoverView coverView;
    }

    /**
     * Updates the checked flags exactly as selectFilter does; the view argument is cast to
     * RelativeLayout, so passing another view type throws.
     */
    public void selectFilterView(int position,View view){
        selectedPosition = position;
        RelativeLayout selectView = (RelativeLayout)view;
        for (int i = 0; i < filters.size(); i++) {
            FilterBean filter = filters.get(i);
            filter.setChecked(false);
        }
        FilterBean selectedFilter = filters.get(position);
        selectedFilter.setChecked(true);
        notifyDataSetChanged();
    }

    /**
     * Unchecks every bean, then checks the one at position; an index outside the list throws from
     * List.get after the flags are already cleared. notifyDataSetChanged makes getView redraw
     * covers and label weights.
     */
    public void selectFilter(int position){
        selectedPosition = position;
        for (int i = 0; i < filters.size(); i++) {
            FilterBean filter = filters.get(i);
            filter.setChecked(false);
        }
        FilterBean selectedFilter = filters.get(position);
        selectedFilter.setChecked(true);
        notifyDataSetChanged();
    }

    public void setSourceBitmap(Bitmap source) {
        this.sourceBitmap = source;
        // extractThumbnail center-crops and scales the source to the filter_thumb dimensions; type
        // 1 and 7 rows pass this thumbnail to ImageLoader, while type 4 rows show the full source.
        this.thumbnail = ThumbnailUtils.extractThumbnail(source,
                (int)context.getResources().getDimension(R.dimen.filter_thumb_width),
                (int)context.getResources().getDimension(R.dimen.filter_thumb_height));
        // Resets selection to the first item; an empty list leaves nothing checked.
        for (int i = 0; i < filters.size(); i++) {
            FilterBean filter = filters.get(i);
            if(i==0){
                filter.setChecked(true);
            }else {
                filter.setChecked(false);
            }
        }

        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return filters.size();
    }

    /**
     * Returns null for any position at or past the end, so getItem yields null there instead of
     * throwing; a negative position still reaches List.get.
     */
    public FilterBean getFilter(int position) {
        if (position < filters.size()) {
            return filters.get(position);
        }
        return null;
    }

    @Override
    public Object getItem(int position) {
        return getFilter(position);
    }

    @Override
    public boolean isEnabled(int position) {
        return super.isEnabled(position);
    }

    public void setClickListener(FilterCoverView.DefaultClickListener clickListener) {
        filterClickListener = clickListener;
    }

    public Bitmap getSourceBitmap() {
        return sourceBitmap;
    }
}
