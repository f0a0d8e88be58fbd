/*
 * A compact share item that inflates share_image_little_item into itself, applies the app font to
 * its label, and holds a ShareItemData for its caller. Only the XML-inflation constructors exist,
 * so it cannot be built from a Context alone.
 */
package com.syneno.function.share.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syneno.R;
import com.syneno.utils.FontUtils;

public class ShareImageLittleItem extends RelativeLayout {

    private TextView label;
    private ImageView icon;
    private ShareImageItem.ShareItemData itemData;

    public ShareImageLittleItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public ShareImageLittleItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    /**
     * The font is applied after the lookup because it needs the label view that inflation creates.
     */
    private void initView() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.share_image_little_item, this, true);
        icon = findViewById(R.id.share_icon);
        label = findViewById(R.id.share_label);
        FontUtils.applyFont(label);
    }

    public ShareImageItem.ShareItemData getItemData() {
        return itemData;
    }

    /**
     * Only stores the data; it does not change the icon or label.
     */
    public void setItemData(ShareImageItem.ShareItemData itemData) {
        this.itemData = itemData;
    }

    public ImageView getIcon() {
        return icon;
    }

    public TextView getLabel() {
        return label;
    }
}
