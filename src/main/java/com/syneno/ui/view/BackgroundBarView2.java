/*
 * A bottom bar for choosing a background, made of a tab strip and a horizontal list of solid
 * colors read from a resource array. After inflation it builds the tabs, the color list and its
 * adapter. Tapping a list item or using the color tab selects a background, which is stored,
 * passed to the listener and then to onBackgroundChanged. The color tab either hides the list or
 * applies a randomly picked color through a ShuffledIndexer, drawing again when the pick matches
 * the last selection. The view is registered on the EventBus only while attached, and a refresh
 * event that arrives while busy is kept as pending.
 */
package com.syneno.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.android.absbase.ContextHolder;
import com.syneno.R;
import com.syneno.db.bean.BackgroundBean;
import com.syneno.event.BackgroundCategoryEvent;
import com.syneno.function.filter.ShuffledIndexer;
import com.syneno.ui.ItemClickBinder;
import com.syneno.ui.adapter.BackgroundListAdapter;
import com.syneno.ui.anim.ListItemAnimator;

import java.io.File;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BackgroundBarView2 extends LinearLayout {

    private Context context;
    private BottomTabView tabLayout;
    private HorizontalRecyclerView recyclerView;
    private ListItemAnimator itemAnimator;

    private BottomTabView.TabItem colorTab;
    private BottomTabView.TabItem galleryTab;
    private BottomTabView.TabItem photoTab;
    private BottomTabView.TabItem colorTabItem;
    private ArrayList<BottomTabView.TabItem> tabs;
    private BackgroundListAdapter categoryAdapter = null;
    private ArrayList<BackgroundBean> beans;

    private OnBackgroundActionListener listener;

    private boolean ready;
    private boolean busy;
    private int sourceType = 1;
    private BackgroundCategoryEvent pendingRefresh;

    private BackgroundBean selectedBean;
    private ShuffledIndexer beanPicker;

    public void setOnClickListener(OnBackgroundActionListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public BackgroundBarView2(Context context) {
        super(context);
        this.context = context;
    }

    public BackgroundBarView2(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        initViews();
        // ready is set only after the tabs, list and adapter exist.
        ready = true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registration is paired with attach and detach, so the bus does not keep the view after
        // it leaves the window.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        EventBus.getDefault().unregister(this);
    }

    private void bindViews() {
        recyclerView = (HorizontalRecyclerView) findViewById(R.id.filter_listview);
        tabLayout = (BottomTabView) findViewById(R.id.tab_layout);
        tabLayout.setItemLayoutId(R.layout.item_bottom_tab);
        tabLayout.setImageViewHighlight(true);
        tabLayout.setDividerVisibility(View.VISIBLE);
        tabLayout.setOnItemClickListener(new BottomTabView.OnTabSelectedListener() {
            @Override
            public void onTabSelected(int position, BottomTabView.TabItem tab) {
                // Tabs are matched by identity against the stored TabItem objects.
                if (tab == colorTab) {
                    toggleList();
                } else if (tab == galleryTab) {
                    if (listener != null) {
                        listener.onColorPick();
                    }
                } else if (tab == photoTab) {
                    if (listener != null) {
                        listener.onPickImage();
                    }
                }
            }
        });
        tabs = new ArrayList<>();
        // Both fields refer to the same item, so clicks on it take the colorTab branch.
        colorTab = colorTabItem = new BottomTabView.TabItem(R.drawable.gird_icon_background);
        tabs.add(colorTabItem);

        photoTab = new BottomTabView.TabItem(R.drawable.gird_icon_photo);
        // The photo tab is added to the strip but disabled.
        photoTab.setEnabled(false);
        tabs.add(photoTab);
        tabLayout.setData(tabs);
        tabLayout.setChecked(0);
    }

    public void initViews() {
        bindViews();
        // The order matters, because setupAdapter uses the recyclerView that bindViews looks up.
        initData();
    }

    public void loadColors() {
        beans = new ArrayList<>();
        for (int color : ContextHolder.getContext().getResources().getIntArray(R.array.colors)) {
            BackgroundBean bean = new BackgroundBean();
            bean.setColor(color);
            // Every color bean gets type 3, so the file check that type 4 needs does not apply to
            // this list.
            bean.setType(3);
            beans.add(bean);
        }
    }

    public String getSelectedBackgroundCategoryName() {
        return "";
    }

    void toggleList() {
        // A visible list is hidden; otherwise a random color is applied.
        if (recyclerView.getVisibility() == View.VISIBLE) {
            hideList();
        } else {
            autoSelect();
        }
    }

    private void hideList() {

    }

    public void setSourceType(int sourceType) {
        this.sourceType = sourceType;
    }

    private void setupAdapter() {
        categoryAdapter = new BackgroundListAdapter();
        categoryAdapter.setItems(beans);

        recyclerView.setAdapter(categoryAdapter);
        categoryAdapter.setHideItems(false);
        itemAnimator = new ListItemAnimator(recyclerView);
        itemAnimator.setAddDuration(220L);
        itemAnimator.setRemoveDuration(220L);
        recyclerView.setItemAnimator(itemAnimator);
        ItemClickBinder clickBinder = new ItemClickBinder(this.recyclerView, categoryAdapter);
        categoryAdapter.setItemClickBinder(clickBinder);
        clickBinder
                .setItemClickListener(new ItemClickBinder.ItemClickListener() {
                    @Override
                    public void onItemClick(RecyclerView parent, View view,
                                  int position, long id) {
                        // The guards skip clicks when there are no items, on the already selected
                        // position, or past the end of the list.
                        if (categoryAdapter.getItems() == null) {
                            return;
                        }
                        if (position == categoryAdapter
                                .getSelectedPosition()) {
                            return;
                        }
                        if (position >= categoryAdapter.getItems()
                                .size()) {
                            return;
                        }
                        if (position >= 0
                                && position < categoryAdapter.getItems()
                                .size()) {
                            BackgroundBean bean = categoryAdapter.getItems()
                                    .get(position);
                            if (bean.getType() == 4) {
                                // A type 4 background is selected only if the file at its path
                                // exists.
                                if (!new File(bean.getPath()).exists()) {
                                    return;
                                }
                            }
                            // selectBackground returns true in every case, so each accepted click
                            // moves the adapter's mark.
                            if (selectBackground(bean)) {
                                categoryAdapter.setSelectedPosition(position, view);
                            }

                        }

                    }
                });

    }

    public void initData() {
        loadColors();
        setupAdapter();
    }

    private void autoSelect() {
        // No pick is made while busy.
        if (busy) {
            return;
        }
        if (recyclerView.getVisibility() == View.VISIBLE) {
            hideList();
            return;
        }
        int index;
        // nextIndex returns 0 to count - 1, so every bean can be picked.
        int count = beans.size();
        // An empty color list leaves the selection unchanged.
        if (beans.size() > 0) {
            if (beanPicker == null) {
                beanPicker = new ShuffledIndexer();
            }
            index = beanPicker.nextIndex(count);
            BackgroundBean bean = beans.get(index);
            if (selectedBean != null) {
                // 和前次选中相同则重新取一个
                if (bean.getColor().equals(selectedBean.getColor())) {
                    index = beanPicker.nextIndex(count);
                }
            }
            BackgroundBean select = beans.get(index);
            if (select.getType() == 4) {
                if (!new File(select.getPath()).exists()) {
                    return;
                }
            }

            selectBackground(select);
        }
    }

    /**
     * 选中背景
     */
    public boolean selectBackground(BackgroundBean bean) {
        // The bean is stored before the listener runs, so the listener already sees it as the
        // selection.
        selectedBean = bean;

        if (listener != null) {
            listener.onBackgroundSelected(bean);
        }
        onBackgroundChanged(bean);

        return true;
    }

    private void onBackgroundChanged(BackgroundBean selected) {

    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRefreshBackgroundCategory(BackgroundCategoryEvent event) {
        if (busy) {
            // Only the latest event is kept; each new one replaces the previous pending event.
            pendingRefresh = event;
            return;
        }

    }

    public int getSelectedItemPosition() {
        // Needs setupAdapter to have run, which onFinishInflate ensures.
        return categoryAdapter.getSelectedPosition();
    }

    public void setSelectedItemPosition(int position) {
        categoryAdapter.selectPosition(position);
        // The full rebind after selectPosition refreshes every item, including the one that was
        // selected before.
        categoryAdapter.notifyDataSetChanged();
    }

    /**
     * Callbacks for the bar's actions: picking an image, picking a color, selecting a background
     * and closing.
     */
    public interface OnBackgroundActionListener {
        void onPickImage();

        /** No tab of this bar asks for it yet. */
        default void onColorPick() {
        }

        void onBackgroundSelected(BackgroundBean selected);

        void onClose();
    }

}
