/*
 * A horizontal tab bar that shows a list of TabItem objects in a HorizontalRecyclerView, with an
 * IndicatorView under the tabs and an optional divider. After inflation it binds its child views
 * and adds a scroll listener that moves the indicator against each scroll delta. It also installs
 * a TabAdapter whose row clicks come back to onItemClick through an ItemClickBinder. A click
 * checks the tab by moving the indicator, marking the item selected and scrolling to it, then
 * notifies the optional click and tab-selected listeners. Selection lives on the TabItem objects
 * themselves, so the adapter clears every item before marking one.
 */
package com.syneno.ui.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.android.absbase.ContextHolder;
import com.android.absbase.helper.log.Logger;
import com.android.absbase.utils.DisplayUtils;
import com.syneno.config.AppConstants;
import com.syneno.download.DownloadCallback;
import com.syneno.download.DownloadManager;
import com.syneno.download.DownloadRequest;
import com.syneno.download.DownloadResult;
import com.syneno.R;
import com.syneno.function.billing.BillingConfig;
import com.syneno.function.store.StoreManager;
import com.syneno.glide.ImageLoader;
import com.syneno.ui.ItemClickBinder;
import com.syneno.ui.ItemClickBinder.ItemClickListener;
import com.syneno.ui.adapter.BaseListAdapter;
import com.syneno.utils.FileUtils;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The view listens to its own ItemClickBinder so it can update the indicator and selection before
 * any outside listener hears about the click.
 */
public class BottomTabView extends RelativeLayout implements ItemClickBinder.ItemClickListener {

    private static final String TAG = "BottomTabView";

    @BindView(R.id.recycler_view)
    protected HorizontalRecyclerView mHorizontalRecyclerView;
    @BindView(R.id.indicator_view)
    protected IndicatorView mIndicatorView;
    @BindView(R.id.divider)
    protected View mDivider;
    /**
     * Created in onFinishInflate; apart from setData, the public methods use it without a null
     * check, so they need the view to be inflated first.
     */
    private TabAdapter adapter;
    private ItemClickListener itemClickListener;
    private BottomTabView.OnTabSelectedListener tabSelectedListener;
    /**
     * Non-null while the fields are bound; onDetachedFromWindow unbinds and sets it to null.
     */
    protected Unbinder unbinder;

    public BottomTabView(Context context) {
        super(context);
    }

    public BottomTabView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BottomTabView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public BottomTabView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Binding must come first, because the scroll listener and setAdapter below both use
        // mHorizontalRecyclerView.
        unbinder = ButterKnife.bind(this);
        mHorizontalRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Unbinding on detach sets the field to null, so a scroll event arriving
                // afterwards must tolerate it.
                if (mIndicatorView != null) {
                    // The indicator moves opposite to the content so it stays under its tab; for
                    // example, scrolling the list 30 px (dx = 30) shifts the indicator by -30.
                    mIndicatorView.offsetBy(-dx);
                }
            }
        });
        setAdapter(new TabAdapter());
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A detach unbinds and clears the bound fields, so they are bound again when the view
        // comes back.
        if (unbinder == null) {
            unbinder = ButterKnife.bind(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (unbinder != null) {
            unbinder.unbind();
            unbinder = null;
        }
    }

    public View getDivider() {
        return mDivider;
    }

    public void setDividerVisibility(int visibility) {
        // Null after a detach has unbound the fields.
        if (mDivider != null) {
            mDivider.setVisibility(visibility);
        }
    }

    public void setImageViewHighlight(boolean enable) {
        adapter.setHighlightEnabled(enable);
    }

    public void setAdapter(TabAdapter adapter) {
        this.adapter = adapter;
        // A new binder is built for each adapter, with this view as its listener, so clicks on any
        // supplied adapter still reach onItemClick.
        ItemClickBinder itemClickBinder = new ItemClickBinder(mHorizontalRecyclerView, this.adapter);
        itemClickBinder.setItemClickListener(this);
        this.adapter.setItemClickBinder(itemClickBinder);
        mHorizontalRecyclerView.setAdapter(this.adapter);
    }

    /**
     * This is the only entry point that creates an adapter when none exists.
     */
    public void setData(List<TabItem> items) {
        if (adapter == null) {
            setAdapter(new TabAdapter());
        }
        adapter.setItems(items);
    }

    public void setItemLayoutId(int layoutId) {
        adapter.setLayoutId(layoutId);
    }

    /**
     * Rebinds every row, which also re-reads the billing state and each item's fields.
     */
    public void refresh() {
        adapter.notifyDataSetChanged();
    }

    public void setChecked(int index) {
        // Disabled tabs are ignored here, so a click on one leaves the indicator and selection
        // unchanged, but onItemClick still notifies the listeners.
        if (adapter.getItem(index).isEnabled()) {
            mIndicatorView.setIndex(index);
            adapter.select(index);
            mHorizontalRecyclerView.smoothScrollToPosition(index);
        }
    }

    public void setProgressEnable(boolean isEnable) {
        adapter.setProgressEnabled(isEnable);
    }


    @Override
    public void onItemClick(RecyclerView recyclerView, View view, int position, long id) {
        // Selection is applied before the listeners run, so they already see the new selected
        // item.
        setChecked(position);
        if (itemClickListener != null) {
            itemClickListener.onItemClick(recyclerView, view, position, id);
        }
        if (tabSelectedListener != null) {
            tabSelectedListener.onTabSelected(position, adapter.getItem(position));
        }
    }

    public void setOnItemClickListener(ItemClickListener listener) {
        this.itemClickListener = listener;
    }

    /**
     * This overload shares its name with the item-click setter but stores a separate listener;
     * both may be set, and both fire on each click.
     */
    public void setOnItemClickListener(OnTabSelectedListener tabSelectedListener) {
        this.tabSelectedListener = tabSelectedListener;
    }

    public class TabAdapter extends BaseListAdapter<TabItem> {
        /**
         * -1 means the tips icon has not been measured yet. The posted runnable in bindHolder
         * stores the first laid-out size, and after that later binds no longer post.
         */
        private int measuredHeight = -1, measuredWidth = -1;
        protected int layoutId;
        protected int startMargin;
        protected int innerMargin;
        protected int endInnerMargin;
        protected int endMargin;
        protected int highlightColor;
        protected int normalColor;
        protected int topMargin;
        protected int bottomMargin;
        protected int defaultWidth = ViewGroup.LayoutParams.WRAP_CONTENT;
        protected int defaultHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
        protected boolean highlightEnabled = false;
        protected boolean labelVisible = false;
        protected boolean progressEnabled = false;

        public TabAdapter() {
            Resources resources = ContextHolder.getContext().getResources();
            // With a default_margin of 16 px, the edges get 16 px and each side between tabs gets
            // 8 px. Two neighbours therefore sit 8 + 8 = 16 px apart, matching the edges.
            startMargin = resources.getDimensionPixelSize(R.dimen.default_margin);
            innerMargin = startMargin / 2;
            endMargin = startMargin;
            endInnerMargin = innerMargin;

            topMargin = 0;
            bottomMargin = 0;
            highlightColor = resources.getColor(R.color.accent_color);
            normalColor = resources.getColor(R.color.edit_bottom_btn_nomal_color);
        }

        public void setProgressEnabled(boolean enabled) {
            this.progressEnabled = enabled;
        }

        public void setHighlightEnabled(boolean enabled) {
            this.highlightEnabled = enabled;
        }

        @Override
        protected RecyclerView.ViewHolder createHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View itemView = inflater.inflate(layoutId, parent, false);
            RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) itemView.getLayoutParams();
            layoutParams.topMargin = topMargin;
            layoutParams.bottomMargin = bottomMargin;
            itemView.setLayoutParams(layoutParams);
            TabViewHolder holder = new TabViewHolder(itemView);
            itemView.setTag(holder);
            return holder;
        }

        @Override
        protected void bindHolder(RecyclerView.ViewHolder holder, int position) {

            TabViewHolder itemHolder = (TabViewHolder) holder;
            TabItem item = getItems().get(position);
            // The holder remembers its item so the asynchronous download callbacks can tell
            // whether it still shows the same tab.
            itemHolder.bind(item);

            // set icon
            if (itemHolder.iconView != null) {

                // Icon sources are tried in order: drawable, then asset, then URL, then resource
                // id as the fallback.
                if (item.iconDrawable != null) {
                    itemHolder.iconView.setImageDrawable(item.iconDrawable);
                } else if (item.iconAsset != null) {
                    // Assets are turned into an android_asset file URI so ImageLoader can load
                    // them like any other path.
                    String asset = "file:///android_asset/" + item.iconAsset;
                    Logger.debug(TAG, "load asset = " + asset);
                    loadIconImage(itemHolder, asset);
                } else if (item.iconUrl != null) {
                    loadIconUrl(item, itemHolder);
                } else {
                    itemHolder.iconView.setImageResource(item.iconResId);
                }
            }

            if (itemHolder.crownView != null) {
                // The crown appears only when billing is enabled, no promotion is active and the
                // item asks for it.
                if (BillingConfig.instance.isBillingEnabled() && !BillingConfig.instance.isPromoActive() && item.needsCrown) {
                    itemHolder.crownView.setVisibility(View.VISIBLE);
                } else {
                    itemHolder.crownView.setVisibility(GONE);
                }
            }

            // set title
            if (itemHolder.titleView != null) {
                // When labels are shown, the title string takes precedence over titleResId.
                if (labelVisible) {
                    if (item.title != null) {
                        itemHolder.titleView.setText(item.title);
                    } else {
                        itemHolder.titleView.setText(item.titleResId);
                    }
                    itemHolder.titleView.setVisibility(View.VISIBLE);
                } else {
                    itemHolder.titleView.setVisibility(View.GONE);
                }

            }

            if (itemHolder.tipsView != null && itemHolder.progressView != null) {
                // This runs after loadIconUrl, so it decides the tips visibility when both views
                // exist. INVISIBLE rather than GONE keeps the space the badge occupies.
                if (progressEnabled && item.iconUrl != null) {
                    itemHolder.tipsView.setVisibility(View.VISIBLE);
                } else {
                    itemHolder.tipsView.setVisibility(View.INVISIBLE);
                }
            }

            // set margins
            RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) holder.itemView.getLayoutParams();
            // With three items and the 16/8 margins, position 0 gets 16 left and 8 right, the
            // middle item 8 and 8, and the last 8 left and 16 right. A single item takes the
            // position 0 branch.
            if (position == 0) {
                layoutParams.leftMargin = startMargin;
                layoutParams.rightMargin = endInnerMargin;
            } else if (position == getItems().size() - 1) {
                layoutParams.leftMargin = innerMargin;
                layoutParams.rightMargin = endMargin;
            } else {
                layoutParams.leftMargin = innerMargin;
                layoutParams.rightMargin = endInnerMargin;
            }

            // set highlight
            if (item.isSelected()) {
                if (itemHolder.iconView != null && highlightEnabled && highlightColor != -1) {
                    itemHolder.iconView.setColorFilter(highlightColor);
                }
                if (itemHolder.titleView != null && highlightColor != -1) {
                    itemHolder.titleView.setTextColor(highlightColor);
                }
            } else {
                if (itemHolder.iconView != null && highlightEnabled && highlightColor != -1) {
                    itemHolder.iconView.setColorFilter(normalColor);
                }
                if (itemHolder.titleView != null && normalColor != -1) {
                    itemHolder.titleView.setTextColor(normalColor);
                }
            }
            boolean promoActive = BillingConfig.instance.isPromoActive();
            // 处理显示逻辑
            if (item.needsCrown && !promoActive && BillingConfig.instance.isBillingEnabled()) {
                itemHolder.tipsView.setImageResource(R.drawable.icon_crown);
            } else {
                itemHolder.tipsView.setImageResource(R.drawable.icon_sticker_download);

                if (measuredHeight == -1 && measuredWidth == -1) {
                    // Posting waits for layout so the real size can be read. The badge is then
                    // shrunk to 80%, so a 40x40 px badge becomes 32x32, with a 2 dp top margin.
                    itemHolder.tipsView.post(new Runnable() {
                        @Override
                        public void run() {
                            RelativeLayout.LayoutParams layoutParams =
                                    (RelativeLayout.LayoutParams) itemHolder.tipsView.getLayoutParams();
                            measuredHeight = (itemHolder.tipsView.getHeight());
                            measuredWidth = itemHolder.tipsView.getWidth();

                            layoutParams.width = (int) (measuredWidth * 0.8f);
                            layoutParams.height = (int) (measuredHeight * 0.8f);
                            layoutParams.topMargin = DisplayUtils.dpToPx(2f);

                            itemHolder.tipsView.setLayoutParams(layoutParams);
                        }
                    });
                }
            }
        }

        @Override
        public long getStableItemId(int position) {
            // Ids equal positions, so an item's id changes whenever it moves in the list.
            return position;
        }

        public TabItem getItem(int index) {
            // Out-of-range indexes give null instead of throwing.
            if (index < 0 || index >= items.size()) {
                return null;
            }
            return items.get(index);
        }

        private void loadIconUrl(TabItem item, TabViewHolder holder) {
            if (item == null || holder == null) {
                return;
            }
            Logger.debug(TAG, "handleCaseIconUrl iconUrl = " + item.iconUrl);
            // The cached icon is expected at iconCacheDir/fileName. A download lands at
            // downloadDir/fileName and is unzipped into iconCacheDir to produce it.
            String fileName = StoreManager.getInstance().getFileName(item.iconUrl);
            final String filePath = AppConstants.iconCacheDir + File.separator + fileName;
            final String downloadDir = AppConstants.downloadDir;
            final String cacheDir = AppConstants.iconCacheDir;
            // A cached file is shown directly and nothing is downloaded.
            if (com.android.absbase.utils.FileUtils.exists(filePath)) {
                Logger.debug(TAG, "handleCaseIconUrl: exist file = " + filePath);
                loadIconImage(holder, filePath);

            } else {
                DownloadRequest request = new DownloadRequest(fileName, downloadDir,
                        item.iconUrl,
                        new DownloadCallback() {
                            @Override
                            public void onStart() {

                            }

                            @Override
                            public void onConnected(long total) {

                            }

                            @Override
                            public void onProgress(long finished, long total) {

                            }

                            @Override
                            public void onSuccess(DownloadResult response) {
                                try {
                                    // Any unzip or load exception is printed and the icon is left
                                    // as it was.
                                    FileUtils.unzip(downloadDir + File.separator + fileName, cacheDir);
                                    // A holder rebound to another tab keeps that tab's icon.
                                    if (holder.item == item) {
                                        loadIconImage(holder, filePath);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            }

                            @Override
                            public void onFailure(Exception exception) {
                                if (holder.item == item) {
                                    // On failure the remote URL is handed straight to the image
                                    // loader instead of the cached file.
                                    loadIconImage(holder, item.iconUrl);
                                }
                            }

                            @Override
                            public void onCancel(DownloadResult response) {

                            }
                        });

                DownloadManager.getInstance().enqueue(request);
            }
            holder.tipsView.setVisibility(View.VISIBLE);
        }

        private void loadIconImage(final TabViewHolder holder, final String url) {
            // Posting to progressView defers loading until it is laid out, so the request is sized
            // to its width and height.
            holder.progressView.post(new Runnable() {
                @Override
                public void run() {
                    int width = holder.progressView.getWidth();
                    int height = holder.progressView.getHeight();
                    ImageLoader.load(url, R.drawable.gird_icon_emoji, holder.iconView, width, height);
                }
            });
        }

        public void select(int position) {
            // Out-of-range positions and disabled items leave the selection untouched.
            TabItem item = getItem(position);
            if (item == null) {
                return;
            }
            if (item.isEnabled()) {
                // Clearing all items and then setting one keeps exactly one item selected; the
                // full refresh redraws every highlight.
                for (TabItem other : getItems()) {
                    other.setSelected(false);
                }
                item.setSelected(true);
                notifyDataSetChanged();
            }
        }

        public void setLayoutId(int layoutId) {
            this.layoutId = layoutId;
        }

        /**
         * Every view is looked up by id and may be null if the item layout lacks it, which is why
         * bindHolder checks each one.
         */
        public class TabViewHolder extends RecyclerView.ViewHolder {
            private ImageView iconView;
            private TextView titleView;
            private CircleFillProgressView progressView;
            private ImageView tipsView;

            private ImageView crownView;
            private TabItem item;

            public TabViewHolder(View itemView) {
                super(itemView);
                iconView = itemView.findViewById(R.id.image_view);
                titleView = itemView.findViewById(R.id.text_view);
                progressView = itemView.findViewById(R.id.progress_view);
                tipsView = itemView.findViewById(R.id.iv_tips);
                crownView = itemView.findViewById(R.id.iv_crown);
            }

            public void bind(TabItem item) {
                this.item = item;
            }
        }
    }

    /**
     * A plain data holder whose protected fields TabAdapter reads directly during binding.
     */
    public static class TabItem {
        protected Drawable iconDrawable;
        protected int iconResId;
        protected String iconAsset;
        protected String title;
        protected int titleResId;
        protected String iconUrl;
        protected boolean selected;
        /**
         * Items are enabled by default; a disabled item cannot be checked or selected.
         */
        protected boolean enabled = true;
        protected boolean needsCrown = false;
        /**
         * Created on the first putExtra, so getExtras returns null until then.
         */
        protected Map<String, Object> extras;

        public TabItem() {
        }

        public TabItem(int iconResId) {
            this.iconResId = iconResId;
        }

        public void setIconDrawable(Drawable drawable) {
            this.iconDrawable = drawable;
        }

        public void setIconResId(int iconResId) {
            this.iconResId = iconResId;
        }

        public void setIconAsset(String asset) {
            iconAsset = asset;
        }

        public boolean isSelected() {
            return selected;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }

        public void setIconUrl(String iconUrl) {
            this.iconUrl = iconUrl;
        }

        public boolean isEnabled() {
            return enabled;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        public void setNeedsCrown(boolean needsCrown) {
            this.needsCrown = needsCrown;
        }

        public Map<String, Object> getExtras() {
            return extras;
        }

        public void putExtra(String key, Object value) {
            if (extras == null) {
                extras = new HashMap<>();
            }
            extras.put(key, value);
        }
    }

    /**
     * Called after a clicked tab has been checked, with its position and item (null if the
     * position is out of range).
     */
    public interface OnTabSelectedListener {
        public void onTabSelected(int position, TabItem item);
    }
}
