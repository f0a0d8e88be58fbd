/*
 * A recyclable grid cell that shows either a media thumbnail with its marks and selection badge,
 * or an ad view, depending on the object passed to bindData. bindData stores that object in data
 * and switches which of item_container and ad_container is visible. The click, long-click and
 * touch listeners are attached once, on the thumbnail image. They read data when an event arrives
 * and forward it to OnItemListener only when it is a ThumbnailBean. A cell can be bound again with
 * new data, and each bind sets the visibility of the views its branch uses.
 */
package com.syneno.function.gallery.common;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syneno.R;
import com.syneno.bean.ThumbnailBean;
import com.syneno.function.gallery.utils.PlaceholderProvider;
import com.syneno.glide.ImageLoader;
import com.syneno.media.MediaType;
import com.syneno.ui.flow.ad.AdItem;
import com.syneno.utils.ImageSaver;

public class GalleryCellItem extends RelativeLayout {
    private ImageView thumbImage;
    private ImageView signIcon;
    private View selMask;
    private View selBg;
    private TextView selNum;
    private ImageView selectedIcon;
    private RelativeLayout adContainer;

    private OnItemListener itemListener;

    /**
     * Null until the first bindData. The listeners read it at event time, so they act on whatever
     * was bound last.
     */
    private Object data;

    public GalleryCellItem(Context context) {
        super(context);
        initViews();
    }

    public GalleryCellItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public GalleryCellItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews();
    }

    public void setOnItemListener(OnItemListener listener) {
        this.itemListener = listener;
    }

    /**
     * Runs from every constructor. inflate attaches the layout to this cell, so the ids are found
     * on it. setupListeners must come after the lookups, since it needs thumbImage.
     */
    private void initViews() {
        inflate(getContext(), R.layout.layout_gallery_cell_item, this);
        thumbImage = findViewById(R.id.img);
        signIcon = findViewById(R.id.sign_icon);
        selMask = findViewById(R.id.sel_mask);
        selBg = findViewById(R.id.sel_bg);
        selNum = findViewById(R.id.sel_num);
        selectedIcon = findViewById(R.id.iv_selected);
        adContainer = findViewById(R.id.ad_container);

        setupListeners();
    }

    /**
     * hasSelector turns on the selection badge and the mark on every video; isCollect picks the
     * form of the badge. For example, with a checked count of 3 and hasSelector true, isCollect
     * false shows the background with the number 3, while isCollect true shows the check icon
     * instead. A count of 0 hides all three.
     */
    public void bindData(Object object, boolean hasSelector, final boolean isCollect) {
        data = object;

        if (data instanceof ThumbnailBean) {
            // INVISIBLE rather than GONE keeps the hidden container's space in the layout.
            adContainer.setVisibility(View.INVISIBLE);
            findViewById(R.id.item_container).setVisibility(View.VISIBLE);

            final ThumbnailBean thumbItem = (ThumbnailBean) this.data;

            if (MediaType.isVideo(thumbItem.getMediaType())) {
                // In selection mode every video gets the mark; otherwise only a path that
                // ImageSaver.hasVideoMark reports gets it.
                if (hasSelector || ImageSaver.hasVideoMark(thumbItem.getPath())){
                    signIcon.setVisibility(View.VISIBLE);
                    signIcon.setImageBitmap(PlaceholderProvider.getInstance().getVideoMark());
                } else {
                    signIcon.setVisibility(View.INVISIBLE);
                }
            } else if (MediaType.isImage(thumbItem.getMediaType())) {
                if (ImageSaver.hasImageMark(thumbItem.getPath())) {
                    signIcon.setVisibility(View.VISIBLE);
                    signIcon.setImageBitmap(PlaceholderProvider.getInstance().getImageMark());
                } else {
                    signIcon.setVisibility(View.INVISIBLE);
                }
            } else {
                signIcon.setVisibility(View.INVISIBLE);
            }

            // Uses the override below, which only drives selMask.
            setSelected(thumbItem.isSelected());

            if (hasSelector) {
                if (thumbItem.getCheckedCount() > 0) {
                    selBg.setVisibility(View.VISIBLE);

                    if (isCollect) {
                        // show sel icon
                        selNum.setVisibility(View.INVISIBLE);
                        selectedIcon.setVisibility(View.VISIBLE);
                    } else {
                        // show sel num.
                        selNum.setVisibility(View.VISIBLE);
                        selNum.setText(String.valueOf(thumbItem.getCheckedCount()));

                        selectedIcon.setVisibility(View.INVISIBLE);
                    }
                } else {
                    selBg.setVisibility(View.INVISIBLE);
                    selNum.setVisibility(View.INVISIBLE);
                    selectedIcon.setVisibility(View.INVISIBLE);
                }
            } else {
                // no need show sel num.
                selBg.setVisibility(View.INVISIBLE);
                selNum.setVisibility(View.INVISIBLE);
                selectedIcon.setVisibility(View.INVISIBLE);
            }

            // Once the real image arrives, this undoes the placeholder tint and the
            // centered-inside scaling set just before loading.
            ImageLoader.LoadListener callback = new ImageLoader.LoadListener() {
                @Override
                public void onLoaded(Object resource) {
                    if (thumbImage != null) {
                        thumbImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        thumbImage.setColorFilter(null);
                    }
                }
            };

            // With a null uri nothing is loaded, and the image view keeps its drawable, tint and
            // scale type from before.
            if (thumbItem.getUri() != null) {
                thumbImage.setColorFilter(getResources().getColor(R.color.default_icon_color_filter));
                thumbImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

                // Storage type 1 hands the whole bean to ImageLoader, other types only the uri
                // string. getContext() must be an Activity, or the cast throws ClassCastException.
                if (thumbItem.getStorageType() == 1) {
                    ImageLoader.load((Activity) getContext(), thumbItem, R.drawable.album_icon_default, thumbImage, callback);
                } else {
                    ImageLoader.load((Activity) getContext(), thumbItem.getUri().toString(), R.drawable.album_icon_default, thumbImage, callback);
                }
            }
        } else if (data instanceof AdItem) {
            findViewById(R.id.item_container).setVisibility(View.INVISIBLE);
            adContainer.setVisibility(View.VISIBLE);
            // The ad view of an earlier bind leaves the container, so views don't pile up in it.
            adContainer.removeAllViews();
            final AdItem ad = (AdItem) data;
            // A view the ad already built is reused, taken out of the cell that showed it before.
            // If the ad isn't loaded yet, its view is added once ReadyListener fires.
            if (ad.isLoaded()) {
                View view = ad.getAdView();
                if (view == null) {
                    view = ad.createAdView(R.layout.ad_gallery_icon_view);
                }
                // A view can have only one parent, and addView throws IllegalStateException if it
                // still has one.
                if (view.getParent() != null) ((ViewGroup) view.getParent()).removeView(view);
                adContainer.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            } else {
                // The listener captures this cell's adContainer and adds the view built on ready
                // to it.
                ad.setReadyListener(new AdItem.ReadyListener() {
                    @Override
                    public void onReady() {
                        View view1 = ad.getAdView();
                        if (view1 == null) {
                            view1 = ad.createAdView(R.layout.ad_gallery_icon_view);
                        }
                        adContainer.addView(view1, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    }
                });
            }
        }
    }

    private void setupListeners() {
        // The listeners sit on the thumbnail image, not on the cell, so touches on the ad
        // container never reach OnItemListener.
        thumbImage.setOnLongClickListener(longClickListener);
        thumbImage.setOnTouchListener(touchListener);
        thumbImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemListener != null) {
                    if (data != null) {
                        if (data instanceof ThumbnailBean) {
                            itemListener.onItemClick(GalleryCellItem.this, (ThumbnailBean) data);
                        }
                    }
                }
            }
        });
    }

    /**
     * Returns false so the event is not consumed and the click and long-click listeners still get
     * it. ACTION_CANCEL counts as a release, so a press cut off by a scroll still reports touch
     * up.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (itemListener != null) {
                if (data != null) {
                    if (data instanceof ThumbnailBean) {
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            itemListener.onItemTouchDown(GalleryCellItem.this, (ThumbnailBean) data);
                        } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                            itemListener.onItemTouchUp(GalleryCellItem.this, (ThumbnailBean) data);
                        }
                    }
                }
            }

            return false;
        }
    };

    /**
     * Returns true even without a listener, so the long press is consumed and the click listener
     * does not fire after it.
     */
    private View.OnLongClickListener longClickListener = new OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            if (itemListener != null) {
                if (data != null) {
                    if (data instanceof ThumbnailBean) {
                        itemListener.onItemLongClick(GalleryCellItem.this, (ThumbnailBean) data);
                    }
                }
            }

            return true;
        }
    };

    /**
     * Does not call super, so the View's own selected state is left unchanged; only selMask
     * visibility follows the flag.
     */
    @Override
    public void setSelected(boolean selected) {
        if (selected) {
            selMask.setVisibility(View.VISIBLE);
        } else {
            selMask.setVisibility(View.INVISIBLE);
        }
    }

    public Object getData() {
        return data;
    }

    /**
     * Null when no drawable is set or the drawable is not a BitmapDrawable.
     */
    public Bitmap getThumbnail() {
        Bitmap bitmap = null;
        if (thumbImage.getDrawable() instanceof BitmapDrawable) {
            bitmap = ((BitmapDrawable)thumbImage.getDrawable()).getBitmap();
        }

        return bitmap;
    }

    /**
     * Each callback receives the cell and its ThumbnailBean; ad cells never trigger any of them.
     */
    public interface OnItemListener {
        void onItemClick(GalleryCellItem view, ThumbnailBean data);
        void onItemLongClick(GalleryCellItem view, ThumbnailBean data);
        void onItemTouchDown(GalleryCellItem view, ThumbnailBean data);
        void onItemTouchUp(GalleryCellItem view, ThumbnailBean data);
    }
}
