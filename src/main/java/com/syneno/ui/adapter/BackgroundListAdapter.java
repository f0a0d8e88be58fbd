/*
 * Shows a RecyclerView list of background choices, each drawn as a resource image, a decoded file
 * thumbnail or a plain color swatch, and marks one of them as selected. bindHolder draws each row
 * from items and gives it the selected or unselected look by comparing its position with
 * selectedPosition. setSelectedPosition changes the look of the old and new rows directly, without
 * a rebind, and animates the new one. The last selected holder is kept through a weak reference so
 * that either path can undo its highlight. setHideItems does not notify the adapter, so it affects
 * only rows bound after the call.
 */
package com.syneno.ui.adapter;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.absbase.ui.widget.RoundImageView;
import com.android.absbase.utils.DisplayUtils;
import com.syneno.R;
import com.syneno.db.bean.BackgroundBean;
import com.syneno.media.BitmapLoader;
import com.syneno.ui.view.ColorView;
import com.syneno.ui.view.BounceScaleAnimator;
import com.syneno.utils.FontUtils;

import java.lang.ref.WeakReference;

public class BackgroundListAdapter extends BaseListAdapter<BackgroundBean> {

    /**
     * -1 means no item is selected; bindHolder compares every bound position against this value.
     */
    private int selectedPosition = -1;
    /**
     * A weak reference does not keep a discarded holder alive; get() then returns null and
     * setSelectedPosition skips resetting it.
     */
    private WeakReference<ItemViewHolder> selectedHolder = new WeakReference<>(null);
    /**
     * Starts true, so rows bind as INVISIBLE until setHideItems(false) is followed by a rebind.
     */
    private boolean hideItems = true;
    private boolean transparentText = false;

    /**
     * Sizes in pixels handed to ColorView.setDimensions; 30 dp divided by 2 gives 15 dp.
     */
    private int iconRadius = DisplayUtils.dpToPx(30) / 2;
    private int colorViewRadius = DisplayUtils.dpToPx(30) / 2;
    private int strokeWidth = DisplayUtils.dpToPx(2);
    private int selectRadius = DisplayUtils.dpToPx(15) / 2;

    /**
     * Played only on the row whose view reaches setSelectedPosition.
     */
    private final BounceScaleAnimator scaleAnimation = new BounceScaleAnimator(1.0f, 0.9f, 1.5f, 1.2f, 1.3f);
    private float unselectedScale = 1.0f;
    /**
     * Scale given to the selected row when it is bound; other rows are reset to unselectedScale.
     */
    private float selectedScale = 1.3f;

    @Override
    protected RecyclerView.ViewHolder createHolder(ViewGroup parent, int viewType) {
        RelativeLayout itemView = (RelativeLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.background_list_item, parent, false);
        ItemViewHolder viewHolder = new ItemViewHolder(itemView);
        // The tag lets setSelectedPosition get this holder back from the clicked item view.
        itemView.setTag(viewHolder);
        return viewHolder;
    }

    @Override
    protected void bindHolder(RecyclerView.ViewHolder holder, int position) {
        ItemViewHolder viewHolder = (ItemViewHolder) holder;
        BackgroundBean backgroundBean = items.get(position);
        int type = backgroundBean.getType();
        // Stored so that setSelectedPosition can tell later which views to toggle without looking
        // up the bean.
        viewHolder.position = position;
        viewHolder.itemType = type;
        // Clears any image, and the views of another type, left from a recycled holder before the
        // new type is bound.
        viewHolder.iconView.setImageBitmap(null);
        viewHolder.iconView.setVisibility(View.VISIBLE);
        viewHolder.colorView.setVisibility(View.GONE);
        viewHolder.selectBackground.setVisibility(View.GONE);
        // 2: resource, 1 and 4: file path, 3: plain color
        if (type == 2) {
            viewHolder.iconView.setImageResource(backgroundBean.getResId());
        } else if (type == 1 || type == 4) {
            // setSampleSize fills the decode options for a 48 dp square before decodeFile reads
            // the path; if the file cannot be decoded, decodeFile returns null and the icon stays
            // empty.
            int dimension = DisplayUtils.dpToPx(48);
            BitmapFactory.Options options = new BitmapFactory.Options();
            BitmapLoader.setSampleSize(options, dimension, dimension);
            Bitmap bitmap = BitmapFactory.decodeFile(backgroundBean.getPath(), options);
            viewHolder.iconView.setImageBitmap(bitmap);
        } else if (type == 3) {
            viewHolder.iconView.setVisibility(View.GONE);
            viewHolder.colorView.setVisibility(View.VISIBLE);
            viewHolder.colorView.setDimensions(iconRadius, colorViewRadius, strokeWidth, selectRadius);
            viewHolder.colorView.setColor(backgroundBean.getColor());
        }

        // Both branches set the check state or highlight and the scale, because a recycled holder
        // may still carry the selected look of another position.
        if (selectedPosition == position) {
            if (type == 3) {
                viewHolder.colorView.setChecked(true);
            } else {
                viewHolder.selectBackground.setVisibility(View.VISIBLE);
            }
            viewHolder.itemView.setScaleX(selectedScale);
            viewHolder.itemView.setScaleY(selectedScale);
            // Records the holder now showing the selected position, so a later setSelectedPosition
            // clears this view rather than a stale one.
            selectedHolder = new WeakReference<>(viewHolder);
        } else {
            if (type == 3) {
                viewHolder.colorView.setChecked(false);
            } else {
                viewHolder.selectBackground.setVisibility(View.GONE);
            }

            viewHolder.itemView.setScaleX(unselectedScale);
            viewHolder.itemView.setScaleY(unselectedScale);
        }

        // INVISIBLE keeps each row's layout space, so revealing the rows does not shift the list.
        if (hideItems) {
            viewHolder.itemView.setVisibility(View.INVISIBLE);
        } else {
            viewHolder.itemView.setVisibility(View.VISIBLE);
        }
        applyTextStyle(viewHolder.nameView);
    }

    public void setHideItems(boolean hideItems) {
        this.hideItems = hideItems;
    }

    /**
     * Switches the selection on screen without notifying the adapter. It clears the old holder's
     * highlight or check and resets its scale. Then, if v carries an ItemViewHolder tag, it
     * highlights that row, starts the bounce animation and records it. With v null, as from
     * selectPosition, only the old look is cleared, and the new position looks selected once it is
     * next bound.
     */
    public void setSelectedPosition(int selectedPosition, View v) {
        this.selectedPosition = selectedPosition;
        ItemViewHolder selectedHolder = this.selectedHolder.get();
        if (selectedHolder != null) {
            if (selectedHolder.itemType == 3) {
                selectedHolder.colorView.setChecked(false);
            } else {
                selectedHolder.selectBackground.setVisibility(View.GONE);
            }

            selectedHolder.itemView.setScaleX(unselectedScale);
            selectedHolder.itemView.setScaleY(unselectedScale);
        }

        if (v != null) {
            Object tag = v.getTag();
            if (tag instanceof ItemViewHolder) {
                ItemViewHolder viewHolder = (ItemViewHolder) tag;
                if (viewHolder.itemType == 3) {
                    viewHolder.colorView.setChecked(true);
                } else {
                    viewHolder.selectBackground.setVisibility(View.VISIBLE);
                }
                scaleAnimation.createAnimator(viewHolder.itemView).start();
                this.selectedHolder = new WeakReference<>(viewHolder);
            }
        }
    }

    public void selectPosition(int position) {
        setSelectedPosition(position, null);
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    /**
     * Ids equal positions, so an item's id changes when it moves in the list.
     */
    @Override
    public long getStableItemId(int position) {
        return position;
    }

    /**
     * Picks the text color and shadow from transparentText; the zero-radius shadow call removes a
     * shadow left on a recycled view.
     */
    private void applyTextStyle(TextView textView) {
        if (transparentText) {
            textView.setTextColor(textView.getResources().getColor(R.color.transparent_bg_text_color));
            textView.setShadowLayer(10, 0, 1, textView.getResources().getColor(R.color.transparent_bg_text_shadow_color));
        } else {
            textView.setTextColor(textView.getResources().getColor(R.color.white_bg_text_color));
            textView.setShadowLayer(0, 0, 0, 0);
        }
    }

    /**
     * Looks up the row's views once, when the holder is created, and applies the font to the name;
     * position and itemType are filled in by bindHolder.
     */
    public class ItemViewHolder extends RecyclerView.ViewHolder {

        public RoundImageView iconView;
        public ColorView colorView;
        public TextView nameView;
        public View selectBackground;

        public int position;
        public int itemType;

        public ItemViewHolder(View view) {
            super(view);
            iconView = (RoundImageView) view.findViewById(R.id.iv_icon);
            colorView = (ColorView) view.findViewById(R.id.color_view);
            nameView = (TextView) view.findViewById(R.id.tv_name);
            FontUtils.applyFont(nameView);
            selectBackground = view.findViewById(R.id.select_bg);
        }
    }
}
