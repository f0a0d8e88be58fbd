/*
 * Shows sticker sets as tabs plus a five-column grid of the selected set's images, read from the
 * app assets. The source list is copied from StickerSources in init, and the tab index, selected
 * and the adapter all index that list. Selecting a tab changes selected, rebinds the grid and
 * scrolls it to the top; the scroll helpers then jump to stored positions. Expanding or collapsing
 * the panel shows or hides the grid and tells the listener.
 */
package com.syneno.function.edit.ui;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.syneno.R;
import com.syneno.bean.EmojiBean;
import com.syneno.function.sticker.emoji.BaseSticker;
import com.syneno.function.sticker.emoji.StickerLoadListener;
import com.syneno.function.sticker.emoji.StickerManager;
import com.syneno.function.sticker.emoji.StickerRepository;
import com.syneno.function.sticker.emoji.StickerSources;
import com.syneno.function.sticker.emoji.ui.bar.StickerBarListener;
import com.syneno.ui.view.BottomTabView;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The sticker bar: a tab per sticker set and, above it, a panel with the chosen set's stickers.
 * Tapping a sticker hands it to the listener.
 */
public class EmojiBarView extends LinearLayout {
    /**
     * A snapshot taken in init. Tab i shows sources.get(i), in the order the map's values()
     * returns.
     */
    private final List<StickerSources.StickerSource> sources = new ArrayList<>();
    private BottomTabView tabView;
    private RecyclerView grid;
    private StickerBarListener listener;
    private StickerManager manager;
    /**
     * An index into sources. The click handler also uses it to index the repository's sticker list
     * for the paid flag.
     */
    private int selected;
    /**
     * Starts false whatever the grid's first visibility is, so a first setExpanded(false) does
     * nothing.
     */
    private boolean expanded;
    private String gifTitle;
    /**
     * -1 in either field means no position is stored.
     */
    private int stickerScrollPosition = -1;
    private int gifScrollPosition = -1;

    public EmojiBarView(Context context) {
        this(context, null);
    }

    public EmojiBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setManager(StickerManager manager) {
        this.manager = manager;
    }

    public void setStickerViewListener(StickerBarListener listener) {
        this.listener = listener;
    }

    /**
     * Builds the tabs and the panel; sets loaded again by the manager show up at once.
     */
    public void init() {
        // Cleared first, so a repeated init does not duplicate the sources. init also needs the
        // child views inflated, or the lookups below return null.
        sources.clear();
        sources.addAll(StickerSources.sources.values());
        tabView = findViewById(R.id.tab_layout);
        tabView.setItemLayoutId(R.layout.item_bottom_tab);
        tabView.setImageViewHighlight(true);
        List<BottomTabView.TabItem> tabs = new ArrayList<>();
        for (StickerSources.StickerSource source : sources) {
            tabs.add(new BottomTabView.TabItem(source.getLogoRes()));
        }
        tabView.setData(tabs);
        tabView.setOnItemClickListener(new BottomTabView.OnTabSelectedListener() {
            @Override
            public void onTabSelected(int position, BottomTabView.TabItem item) {
                select(position);
            }
        });
        grid = findViewById(R.id.sticker_grid);
        grid.setLayoutManager(new GridLayoutManager(getContext(), 5));
        grid.setAdapter(new StickerAdapter());
        // The load listener is registered only if setManager came before init; a manager set later
        // gets none.
        if (manager != null) {
            manager.setOnLoadListener(new StickerLoadListener() {
                @Override
                public void onLoaded() {
                    // Refreshes only the grid; the tabs are built once and do not change with
                    // later loads.
                    grid.getAdapter().notifyDataSetChanged();
                }
            });
        }
        // Opens the first set. With no sources, select returns at once and the grid stays empty,
        // because paths() gives an empty array.
        select(0);
    }

    private void select(int position) {
        if (position < 0 || position >= sources.size()) {
            return;
        }
        selected = position;
        tabView.setChecked(position);
        grid.getAdapter().notifyDataSetChanged();
        grid.scrollToPosition(0);
    }

    /**
     * @param animate slides the panel in or out
     */
    public void setExpanded(boolean expanded, boolean animate) {
        // A repeated call with the same state does nothing, including not calling the listener.
        if (this.expanded == expanded) {
            return;
        }
        this.expanded = expanded;
        setPanelVisible(expanded);
        if (animate) {
            grid.startAnimation(AnimationUtils.loadAnimation(getContext(), expanded ? R.anim.bottom_in : R.anim.bottom_out));
        }
        if (listener != null) {
            if (expanded) {
                listener.onPanelExpanded();
            } else {
                listener.onPanelCollapsed();
            }
        }
    }

    public void setPanelVisible(boolean visible) {
        // Changes only the visibility; expanded and the listener are left as they are.
        grid.setVisibility(visible ? VISIBLE : GONE);
    }

    /**
     * Opens the set of this package; an empty name keeps the current set.
     */
    public void setSelectPakName(String packageName) {
        for (int i = 0; i < sources.size(); i++) {
            // Every matching entry is selected in turn, so with duplicate ids the last one wins. A
            // null or empty name matches nothing.
            if (!TextUtils.isEmpty(packageName) && packageName.equals(sources.get(i).getPackageId())) {
                select(i);
            }
        }
    }

    /**
     * The title of the animated set to open with applyGifScroll; empty for none.
     */
    public void setGifTitle(String title) {
        gifTitle = title;
    }

    public void setStickerAutoScrollPosition(int position) {
        stickerScrollPosition = position;
    }

    public void setGifAutoScrollPosition(int position) {
        gifScrollPosition = position;
    }

    /**
     * Scrolls the open set to the position given before; -1 does nothing.
     */
    public void applyStickerScroll() {
        // The position stays stored, so each call repeats the same jump on whichever set is open.
        if (stickerScrollPosition >= 0) {
            grid.scrollToPosition(stickerScrollPosition);
        }
    }

    /**
     * Opens the set titled by setGifTitle and scrolls it to its position.
     */
    public void applyGifScroll() {
        for (int i = 0; i < sources.size(); i++) {
            // A title match selects that set, which scrolls it to the top, and then the grid jumps
            // to the stored GIF position.
            if (!TextUtils.isEmpty(gifTitle) && gifTitle.equals(sources.get(i).getTitle())) {
                select(i);
                if (gifScrollPosition >= 0) {
                    grid.scrollToPosition(gifScrollPosition);
                }
            }
        }
    }

    private class StickerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private String[] paths() {
            // An empty source list, or a set with null paths, gives an empty array, so the grid
            // shows no items instead of failing.
            String[] paths = sources.isEmpty() ? null : sources.get(selected).getPaths();
            return paths != null ? paths : new String[0];
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            ImageView view = new ImageView(parent.getContext());
            int size = parent.getResources().getDimensionPixelSize(R.dimen.sticker_item_size);
            view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, size));
            view.setScaleType(ImageView.ScaleType.FIT_CENTER);
            return new RecyclerView.ViewHolder(view) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final String path = paths()[position];
            ImageView view = (ImageView) holder.itemView;
            // Each bind decodes the asset on the calling thread and closes the stream. A missing
            // or unreadable asset leaves the item blank.
            try (InputStream in = getContext().getAssets().open(path)) {
                view.setImageBitmap(BitmapFactory.decodeStream(in));
            } catch (Exception e) {
                view.setImageDrawable(null);
            }
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    List<BaseSticker> stickers = StickerRepository.getInstance().getStickers();
                    // Reads the repository's entry at the same index as the open set; when that
                    // list is shorter, the sticker counts as free.
                    boolean paid = selected < stickers.size() && stickers.get(selected).isNeedBuy();
                    if (listener != null) {
                        // selected is read at click time, so the package id is that of the set
                        // open when the tap happens.
                        listener.onEmojiSelected(new EmojiBean(sources.get(selected).getPackageId(), path, paid));
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return paths().length;
        }
    }
}
