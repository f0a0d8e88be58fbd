/*
 * A RelativeLayout that inflates the share_image_layout_item layout into itself and exposes its
 * icon and label views. It can carry a ShareItemData for whoever binds it. The nested
 * ShareItemViews is the view-holder that ShareImageArrayAdapter keeps as a tag. ShareItemData is
 * the value each share entry carries, and it can only be set through its constructors.
 */
package com.syneno.function.share.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syneno.R;

public class ShareImageItem extends RelativeLayout {

    private TextView label;
    private ImageView icon;
    private ShareItemData itemData;

    public ShareImageItem(Context context) {
        super(context);
        initView();
    }

    public ShareImageItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public ShareImageItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    /**
     * Inflating with attachToRoot true makes the layout's views children of this item, so the
     * findViewById calls below can find them. All three constructors run this.
     */
    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.share_image_layout_item, this, true);
        icon = findViewById(R.id.share_icon);
        label = findViewById(R.id.share_label);
    }

    public ShareItemData getItemData() {
        return itemData;
    }

    /**
     * Only stores the data; the adapters set the icon drawable and label text themselves.
     */
    public void setItemData(ShareItemData itemData) {
        this.itemData = itemData;
    }

    public ImageView getIcon() {
        return icon;
    }

    public TextView getLabel() {
        return label;
    }

    /**
     * Kept as the view tag by ShareImageArrayAdapter so that recycled rows skip findViewById.
     */
    public static class ShareItemViews {
        public ImageView icon;
        public TextView label;
    }

    /**
     * No setters exist, so key, title, icon, label and the selected flag stay as they were when
     * the object was built.
     */
    public static class ShareItemData {
        private String key;
        private String title;
        private Drawable icon;
        private String label;

        private boolean selected = false;

        /**
         * Same as the five-argument form with selected false.
         */
        public ShareItemData(String key, String title, Drawable icon, String label) {
            this(key, title, icon, label, false);
        }

        public ShareItemData(String key, String title, Drawable icon, String label, boolean selected) {
            this.key = key;
            this.title = title;
            this.icon = icon;
            this.label = label;
            this.selected = selected;
        }

        public String getKey() {
            return key;
        }

        public String getTitle() {
            return title;
        }

        public String getLabel() {
            return label;
        }

        public Drawable getIcon() {
            return icon;
        }

        public boolean isSelected() {
            return selected;
        }
    }
}
