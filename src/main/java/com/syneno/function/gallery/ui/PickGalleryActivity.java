/*
 * Lets the user pick photos from the device's media folders and hands the chosen items back to the
 * calling activity. A background task loads the folder list into a grid (viewMode 2). Tapping a
 * folder goes through viewChangeListener, which switches to viewMode 3, inflates the photo list
 * and calls loadFolder. loadFolder uses the folder's cached photos or queries them in the
 * background, and buildSections with collectSection turns them into dated separators and rows for
 * ListGridAdapter. The next button returns the adapter's selected items under "pick_data", while
 * addSelectedItem and refreshSelectedBar keep a bottom strip of chosen thumbnails in sync with
 * selectedBitmaps.
 */
package com.syneno.function.gallery.ui;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.absbase.ContextHolder;
import com.android.absbase.ui.widget.RippleRelativeLayout;
import com.android.absbase.ui.widget.RippleTextView;
import com.android.absbase.utils.ToastUtils;
import com.syneno.R;
import com.syneno.app.Base2Activity;
import com.syneno.bean.BitmapBean;
import com.syneno.bean.FileItemBean;
import com.syneno.bean.FolderBean;
import com.syneno.bean.GallerySeparatorItem;
import com.syneno.bean.SortConfig;
import com.syneno.bean.ThumbnailBean;
import com.syneno.data.EditCounter;
import com.syneno.function.gallery.ui.adapter.FolderListAdapter;
import com.syneno.function.gallery.ui.adapter.ListGridAdapter;
import com.syneno.function.orientation.BitmapLoader;
import com.syneno.glide.ImageLoader;
import com.syneno.utils.AsyncTask;
import com.syneno.utils.FontUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Moves between two screens, the folder grid (viewMode 2) and one folder's photo list (viewMode
 * 3), and shares the folder list, the photo adapter and the selection state across the async
 * loaders.
 */
public class PickGalleryActivity extends Base2Activity implements View.OnClickListener {

    /**
     * The explicit component makes this activity handle the request whatever the action string
     * matches; the caller gets the result in onActivityResult with the same requestCode, carrying
     * "pick_data" as set in onClick.
     */
    public static void startPicker(Activity activity, int requestCode) {
        Intent intent = new Intent("intent_action_change_image_to_collage");
        intent.setComponent(new ComponentName(activity, PickGalleryActivity.class));
        intent.setType("image/*");
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Set in onCreate and passed as the Context to loaders and adapters, so it is null until
     * onCreate runs.
     */
    private PickGalleryActivity activity;

    /**
     * Read once when the class is loaded, so ContextHolder must already hold a context by then,
     * and later resource changes are not picked up by these three labels.
     */
    public static String todayLabel = ContextHolder.getContext().getString(R.string.today);
    public static String yesterdayLabel = ContextHolder.getContext().getString(R.string.yesterday);
    public static String thisMonthLabel = ContextHolder.getContext().getString(R.string.this_month);

    private HorizontalScrollView thumbnailScroll;
    private TextView nextButton;
    private ImageView backButton;
    private TextView cancelButton;
    private TextView titleView;
    private LinearLayout thumbnailStrip;
    private RippleRelativeLayout nextContainer;
    private View folderGridContainer;
    private View photoListContainer;
    private View emptyView;
    /**
     * Lazily built pair used by getSlideAnimation: index 0 holds the slide-in animation and index
     * 1 the slide-out one.
     */
    private Animation slideAnimations[];

    private ListView photoListView;
    /**
     * Created on the first folder load and then reused; updateItems swaps its content for each
     * folder opened.
     */
    private ListGridAdapter pickGridAdapter;
    private FolderListAdapter folderAdapter;
    /**
     * Created on the first addSelectedItem; each entry is also set as the tag of its thumbnail
     * container in the strip.
     */
    private List<GalleryActivity.SelectedItem> selectedItems;
    private RippleTextView tipView;

    /**
     * Handed to the folder adapter as its folder click listener, so a folder tap arrives here as
     * onModeChanged(3, position).
     */
    public SizeChangeListener viewChangeListener;
    /**
     * Passed to both adapters; each of its callbacks does nothing.
     */
    private ScrollSelectionListener selectionListener;
    private GridView folderGridView;

    /**
     * 2 means the folder grid is shown and 3 means one folder's photos are shown; reloadData,
     * onBackPressed and the back button branch on it.
     */
    private int viewMode = 2;
    /**
     * Index into folders of the open folder, or -1 when none; loadFolder's async result is applied
     * only while it still equals the queried position.
     */
    private int selectedFolder = -1;
    private float itemSpacing;
    private final int gridColumns = 4;
    /**
     * Reset to the current time by buildSections on each build; its time is then handed to the
     * adapter as the reference "now".
     */
    private SortConfig currentDay;
    /**
     * Replaced wholesale by each successful folder task; loadFolder and updateTitle index into it
     * with adapter positions.
     */
    private ArrayList<FolderBean> folders;
    private String todayText = todayLabel;
    private String yesterdayText = yesterdayLabel;
    private String thisMonthText = thisMonthLabel;
    /**
     * Starts true so that the first refreshSelectedBar in onCreate, with nothing selected, runs
     * the hide branch and collapses the strip.
     */
    private boolean bottomBarVisible = true;

    public int maxSelection = 30;
    /**
     * One bean per added thumbnail; its size drives whether the strip and the enabled next-button
     * background are shown.
     */
    private ArrayList<BitmapBean> selectedBitmaps = new ArrayList<>();
    private ArrayList<FileItemBean> thumbnailGroups = new ArrayList<>();

    /**
     * Builds both listeners here, so they exist before onCreate hands them to any adapter.
     */
    public PickGalleryActivity() {
        this.selectionListener = new ScrollSelectionListener() {
            @Override
            public void onSelectModeChanged(boolean isSelectMode) {
            }

            @Override
            public void onSelectModeChangedAt(boolean isSelectMode, int id) {
            }

            @Override
            public void onAllSelectChanged(boolean isAllSelected) {
            }

            @Override
            public void onAllSelectChangedAt(boolean isAllSelected, int id) {
            }
        };
        this.viewChangeListener = new SizeChangeListener() {
            @Override
            public void onModeChanged(int mode, int position) {
                // Repeated calls with the current mode are ignored, so tapping a folder while one
                // is already open does nothing.
                if (mode != viewMode) {
                    viewMode = mode;
                    updateTitle(viewMode, position);
                    // Going back to the grid clears the open folder, hides the list, shows the
                    // grid and reloads folders from the media store.
                    if (viewMode == 2) {
                        selectedFolder = -1;
                        showPhotoList(false);
                        setFolderGridVisible(true);
                        reloadData();
                    } else if (viewMode == 3) {
                        // Recorded before loadFolder so that its async result passes the position
                        // check in onPostExecute.
                        selectedFolder = position;
                        // Shows the list first, since inflating the stub sets photoListView, which
                        // loadFolder needs to attach the adapter.
                        showPhotoList(true);
                        setFolderGridVisible(false);
                        loadFolder(position);
                    }
                }
            }
        };
    }

    /**
     * Sets up the views, shows the folder grid, starts the folder load and collapses the selection
     * strip; reloadData must follow showFolderGrid so folderGridView exists when the result
     * arrives.
     */
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.setContentView(R.layout.activity_pick_gallery);
        this.initViews();
        this.viewMode = 2;
        this.activity = this;
        this.showFolderGrid(true);
        this.reloadData();
        this.refreshSelectedBar();
    }

    private void initViews() {
        this.backButton = this.findViewById(R.id.top_back);
        this.cancelButton = this.findViewById(R.id.cancel);
        this.thumbnailScroll = this.findViewById(R.id.scrollView);
        this.thumbnailStrip = this.findViewById(R.id.scrollView_layout);
        this.nextButton = this.findViewById(R.id.select_next);
        this.nextContainer = this.findViewById(R.id.rl_btn_next_container);
        this.titleView = this.findViewById(R.id.top_title);

        int color = getResources().getColor(R.color.default_btn_color_filter);
        backButton.setColorFilter(color);

        this.nextContainer.setOnClickListener(this);
        this.backButton.setOnClickListener(this);
        this.cancelButton.setOnClickListener(this);
        FontUtils.applyFont(this.nextButton);
        // Clears any compound drawables the layout gives the next button.
        this.nextButton.setCompoundDrawables(null, null, null, null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * A ViewStub can only be inflated once, so the inflated container is cached and later calls
     * only change its visibility.
     */
    private void showFolderGrid(boolean visible) {
        if (visible) {
            if (this.folderGridContainer == null) {
                this.folderGridContainer = ((ViewStub) this.findViewById(R.id.photo_grid_viewstub_id)).inflate();
                this.folderGridView = this.folderGridContainer.findViewById(R.id.folder_gridview);
            }

            this.folderGridContainer.setVisibility(View.VISIBLE);
        } else if (this.folderGridContainer != null) {
            this.folderGridContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Splits the items into dated sections (today, yesterday, the days of the last week, then months),
     * each a separator followed by rows of at most columnCount items.
     */
    public ArrayList<Object> buildSections(ArrayList<ThumbnailBean> mediaItems, HashMap<String, Integer> sections,
            SortConfig configUtil, int columnCount) {
        // The result mixes GallerySeparatorItem headers and ArrayList rows, and sections gets one
        // item count per header key plus a key ending in "_" and adTag that is always 0.
        ArrayList<Object> resultItems = new ArrayList<>();
        int mediaSize = mediaItems.size();
        if (mediaSize == 0) {
            return resultItems;
        }
        // Example with 6 items, columnCount 4: three from today, two from yesterday, one over a
        // week old in an earlier month. The result is [today header, [a0 a1 a2], yesterday header,
        // [a3 a4], date header, [a5]], with counts today=3, yesterday=2, date=1.
        ThumbnailBean currentItem = mediaItems.get(0);
        SortConfig nextDay = new SortConfig(currentItem.getTime());
        // Moves the caller's config to the current time, which changes its state; the isSameDay,
        // isWithinDays and isSameMonth checks below all measure against it.
        configUtil.setTime(System.currentTimeMillis());
        SortConfig yesterday = new SortConfig(configUtil.getTime() - DateUtils.DAY_IN_MILLIS);
        boolean isToday;
        boolean inThisWeek;
        // Only the first item decides the opening header, in the order today, within 7 days, this
        // month, otherwise its date; the item is placed alone in the first row before any section
        // is collected.
        if (nextDay.isSameDay(configUtil)) {
            resultItems.add(new GallerySeparatorItem(this.todayText, GalleryActivity.todayLabel));
            isToday = true;
            inThisWeek = false;
        } else if (nextDay.isWithinDays(configUtil, 7)) {
            resultItems.add(new GallerySeparatorItem(nextDay.getWeekText()));
            isToday = false;
            inThisWeek = true;
        } else {
            if (nextDay.isSameMonth(configUtil)) {
                resultItems.add(new GallerySeparatorItem(this.thisMonthText, GalleryActivity.thisMonthLabel));
            } else {
                resultItems.add(new GallerySeparatorItem(nextDay.getDateText()));
            }
            isToday = false;
            inThisWeek = false;
        }
        ArrayList<ThumbnailBean> rowItems = new ArrayList<>();
        resultItems.add(rowItems);
        rowItems.add(currentItem);

        boolean hasYesterday;
        int totalCount;
        int adCount;
        int sectionCount;
        boolean doneAfterToday;
        // Only the today and yesterday sections are collected here; when the first item is older,
        // its section is collected later by the week or month loop, starting from index 1.
        if (isToday) {
            // Starts at index 1 because item 0 already sits in the row, and uses day matching
            // (type 1).
            int[] sectionResult = this.collectSection(mediaItems, sections, nextDay, columnCount, resultItems, 1, 1, 0, 1);
            totalCount = sectionResult[0];
            adCount = sectionResult[2];
            // sectionResult[1] counts the item that opened the row, so a today group of 3 items
            // stores 3.
            sections.put(GalleryActivity.todayLabel, sectionResult[1]);
            sections.put(GalleryActivity.todayLabel + "_" + GalleryActivity.adTag, sectionResult[3]);
            if (totalCount >= mediaSize) {
                hasYesterday = false;
                sectionCount = 1;
                doneAfterToday = true;
            } else {
                // The first item after today opens the next group: yesterday when it matches the
                // day before now, otherwise a week day or a month.
                nextDay = new SortConfig(mediaItems.get(totalCount).getTime());
                if (nextDay.isSameDay(yesterday)) {
                    resultItems.add(new GallerySeparatorItem(this.yesterdayText, GalleryActivity.yesterdayLabel));
                    hasYesterday = true;
                } else if (nextDay.isWithinDays(configUtil, 7)) {
                    resultItems.add(new GallerySeparatorItem(nextDay.getWeekText()));
                    hasYesterday = false;
                    inThisWeek = true;
                } else {
                    if (nextDay.isSameMonth(configUtil)) {
                        resultItems.add(new GallerySeparatorItem(this.thisMonthText, GalleryActivity.thisMonthLabel));
                    } else {
                        resultItems.add(new GallerySeparatorItem(nextDay.getDateText()));
                    }
                    hasYesterday = false;
                }

                rowItems = new ArrayList<>();
                resultItems.add(rowItems);
                rowItems.add(mediaItems.get(totalCount));
                // totalCount now points past the item that opened the new group, which is where
                // the next collectSection continues.
                ++totalCount;
                sectionCount = 2;
                doneAfterToday = false;
            }
        } else {
            // The opening item is not collected yet, so the next loop starts at index 1 with
            // nextDay still holding that item's day.
            hasYesterday = false;
            totalCount = 1;
            adCount = 0;
            sectionCount = 1;
            doneAfterToday = false;
        }

        boolean doneAfterYesterday = false;
        if (hasYesterday) {
            // Collects the rest of yesterday's items by day match, continuing the row that the
            // yesterday header opened.
            int[] sectionResult = this.collectSection(mediaItems, sections, nextDay, columnCount, resultItems, sectionCount, totalCount, adCount, 1);
            totalCount = sectionResult[0];
            adCount = sectionResult[2];
            sections.put(GalleryActivity.yesterdayLabel, sectionResult[1]);
            sections.put(GalleryActivity.yesterdayLabel + "_" + GalleryActivity.adTag, sectionResult[3]);
            if (totalCount >= mediaSize) {
                doneAfterYesterday = true;
            } else {
                // After yesterday only a week day or a month header can follow; the yesterday
                // check is not repeated.
                nextDay = new SortConfig(mediaItems.get(totalCount).getTime());
                if (nextDay.isWithinDays(configUtil, 7)) {
                    resultItems.add(new GallerySeparatorItem(nextDay.getWeekText()));
                    inThisWeek = true;
                } else if (nextDay.isSameMonth(configUtil)) {
                    resultItems.add(new GallerySeparatorItem(this.thisMonthText, GalleryActivity.thisMonthLabel));
                } else {
                    resultItems.add(new GallerySeparatorItem(nextDay.getDateText()));
                }

                rowItems = new ArrayList<>();
                resultItems.add(rowItems);
                rowItems.add(mediaItems.get(totalCount));
                ++totalCount;
                ++sectionCount;
            }
        }

        // One section per day of the last week, until an older item starts the month sections
        boolean doneAfterWeek = false;
        if (!doneAfterYesterday && inThisWeek) {
            doneAfterWeek = true;
            int nextIndex;
            // The loop step moves totalCount just past the item that opened the following day's
            // group; when collectSection reaches the end, nextIndex equals mediaSize and the loop
            // stops.
            for (; totalCount < mediaSize; totalCount = nextIndex + 1) {
                int[] sectionResult = this.collectSection(mediaItems, sections, nextDay, columnCount, resultItems, sectionCount, totalCount, adCount, 1);
                nextIndex = sectionResult[0];
                adCount = sectionResult[2];
                // Week sections are keyed by their week text rather than a fixed label.
                sections.put(nextDay.getWeekText(), sectionResult[1]);
                sections.put(nextDay.getWeekText() + "_" + GalleryActivity.adTag, sectionResult[3]);
                if (nextIndex < mediaSize) {
                    nextDay = new SortConfig(mediaItems.get(nextIndex).getTime());
                    // The first item more than 7 days old opens a month group and leaves this
                    // loop, with doneAfterWeek cleared so the month loop takes over.
                    if (!nextDay.isWithinDays(configUtil, 7)) {
                        if (nextDay.isSameMonth(configUtil)) {
                            resultItems.add(new GallerySeparatorItem(this.thisMonthText, GalleryActivity.thisMonthLabel));
                        } else {
                            resultItems.add(new GallerySeparatorItem(nextDay.getDateText()));
                        }
                        rowItems = new ArrayList<>();
                        resultItems.add(rowItems);
                        rowItems.add(mediaItems.get(nextIndex));
                        totalCount = nextIndex + 1;
                        ++sectionCount;
                        doneAfterWeek = false;
                        break;
                    }
                    // An item still inside the week opens a new day group under its own week-text
                    // header.
                    resultItems.add(new GallerySeparatorItem(nextDay.getWeekText()));
                    rowItems = new ArrayList<>();
                    resultItems.add(rowItems);
                    rowItems.add(mediaItems.get(nextIndex));
                    ++sectionCount;
                }
            }
        }

        // Runs unless an earlier stage already used up every item; it collects month by month with
        // month matching (type 2).
        if (!doneAfterToday && !doneAfterYesterday && !doneAfterWeek) {
            int nextIndex;
            for (; totalCount < mediaSize; totalCount = nextIndex + 1) {
                int[] sectionResult = this.collectSection(mediaItems, sections, nextDay, columnCount, resultItems, sectionCount, totalCount, adCount, 2);
                nextIndex = sectionResult[0];
                adCount = sectionResult[2];
                String monthKey;
                // Only the month of now uses the this-month label as its key; any other month is
                // keyed by its date text.
                if (nextDay.isSameMonth(configUtil)) {
                    monthKey = GalleryActivity.thisMonthLabel;
                } else {
                    monthKey = nextDay.getDateText();
                }

                sections.put(monthKey, sectionResult[1]);
                sections.put(monthKey + "_" + GalleryActivity.adTag, sectionResult[3]);
                if (nextIndex < mediaSize) {
                    nextDay = new SortConfig(mediaItems.get(nextIndex).getTime());
                    // Each later month header always uses the date text.
                    resultItems.add(new GallerySeparatorItem(nextDay.getDateText()));
                    rowItems = new ArrayList<>();
                    resultItems.add(rowItems);
                    rowItems.add(mediaItems.get(nextIndex));
                    ++sectionCount;
                }
            }

            // A last section that the loop filled ends with totalCount past mediaSize and keeps its
            // count; one that holds only the item that opened it ends at mediaSize and counts 1.
            if (totalCount == mediaSize) {
                if (nextDay.isSameMonth(configUtil)) {
                    sections.put(GalleryActivity.thisMonthLabel, 1);
                } else {
                    sections.put(nextDay.getDateText(), 1);
                }
            }
        }

        // When mediaItems is empty the method returns before touching configUtil or sections.
        return resultItems;
    }

    /**
     * Appends the items from currentIndex on that fall on the same day (matchType 1) or in the same
     * month (matchType 2) as configUtil, continuing the last row and opening new rows of columnCount items.
     * Returns the index of the first item not taken, the section's item count, adCount and 0.
     */
    private int[] collectSection(ArrayList<ThumbnailBean> mediaItems, HashMap<String, Integer> sections, SortConfig configUtil,
            int columnCount, ArrayList<Object> resultItems, int sectionIndex, int currentIndex, int adCount, int matchType) {
        // Assumes the caller has just added a row holding one item, which is why rowCount and
        // itemCount start at 1; if the last entry is not a row, items go into a detached list and
        // are lost.
        Object lastItem = resultItems.get(resultItems.size() - 1);
        ArrayList rowItems = lastItem instanceof ArrayList ? (ArrayList) lastItem : new ArrayList<>();
        int mediaSize = mediaItems.size();
        int itemCount = 1;
        int rowCount = 1;
        for (; currentIndex < mediaSize; currentIndex++) {
            SortConfig itemDay = new SortConfig(mediaItems.get(currentIndex).getTime());
            // A matchType other than 1 or 2 matches nothing and returns at once with the count at
            // 1.
            boolean matches = (matchType == 1 && itemDay.isSameDay(configUtil))
                    || (matchType == 2 && itemDay.isSameMonth(configUtil));
            if (!matches) {
                break;
            }

            // With columnCount 4, the opening row takes three more items (rowCount 2, 3, 4); the
            // fifth item finds rowCount 4, starts a new row and resets rowCount to 0, which the
            // increment below turns into 1.
            if (rowCount < columnCount) {
                rowItems.add(mediaItems.get(currentIndex));
            } else {
                rowItems = new ArrayList<>();
                resultItems.add(rowItems);
                rowItems.add(mediaItems.get(currentIndex));
                rowCount = 0;
            }
            ++rowCount;
            ++itemCount;
        }

        // adCount comes back unchanged and the last slot is always 0, which buildSections stores
        // under the ad keys.
        return new int[]{currentIndex, itemCount, adCount, 0};
    }

    /**
     * Fills the photo list for folders[position]: synchronously from the folder's cached photos
     * when it has them and they are not outdated, otherwise from a background query whose result
     * is cached back into the folder.
     */
    public void loadFolder(int position) {
        // Folders are not loaded yet, so there is nothing to show; the view is left as it is.
        if (this.folders == null) {
            return;
        } else {
            final FolderBean selectedItem = this.folders.get(position);

            if (selectedItem.getPhotos() != null && selectedItem.getPhotos().size() != 0 && !selectedItem.isOutdated()) {

                // Insertion-ordered map, so the adapter sees section keys in the order
                // buildSections added them.
                LinkedHashMap<String, Integer> sortedItems = new LinkedHashMap<>(5, 1.0F, false);
                if (this.currentDay == null) {
                    this.currentDay = new SortConfig();
                }

                // Four columns per row, matching the count given to the adapter below.
                ArrayList<Object> sortedList = this.buildSections(selectedItem.getPhotos(), sortedItems, this.currentDay, 4);
                if (this.pickGridAdapter == null) {
                    // Mode 1 and the selection listener are set only when the adapter is created;
                    // later folders reuse it through updateItems.
                    this.pickGridAdapter = new ListGridAdapter(sortedList, sortedItems, 4, activity, this.currentDay.getTime());
                    this.pickGridAdapter.setMode(1);
                    this.pickGridAdapter.setSelectionListener(this.selectionListener);
                } else {
                    this.pickGridAdapter.updateItems(sortedList, sortedItems, this.currentDay.getTime());
                }

                if (this.photoListView != null) {
                    this.photoListView.setAdapter(this.pickGridAdapter);
                }
            } else {
                // Empties the existing adapter while the query runs, so the previous folder's
                // photos do not stay on screen under the new title.
                if (this.pickGridAdapter != null) {
                    if (selectedItem.getDirPath().startsWith(EditCounter.getVaultPath())) {}

                    LinkedHashMap<String, Integer> emptyItems = new LinkedHashMap<>(5, 1.0F, false);
                    ArrayList<Object> emptyList = new ArrayList<>();
                    this.currentDay = new SortConfig(System.currentTimeMillis());
                    this.pickGridAdapter.updateItems(emptyList, emptyItems, this.currentDay.getTime());
                }

                (new AsyncTask<String, Integer, ArrayList<ThumbnailBean>>() {
                    @Override
                    protected ArrayList<ThumbnailBean> doInBackground(String... params) {
                        // The task is started with "0", so it takes the image-folder branch.
                        int type = Integer.valueOf(params[0]);
                        return type == 0 ? BitmapLoader.loadFolderImages(PickGalleryActivity.this.activity, selectedItem.getBucketId())
                                : (type == 1 ? BitmapLoader.loadFolderVideos(PickGalleryActivity.this.activity, selectedItem.getBucketId())
                                : (type == 2 ? BitmapLoader.loadFolderMedia(PickGalleryActivity.this.activity, selectedItem.getBucketId())
                                : (type == 3 ? BitmapLoader.loadFolderImages(PickGalleryActivity.this.activity, selectedItem.getBucketId())
                                : (type == 4 ? BitmapLoader.loadFolderImages(PickGalleryActivity.this.activity, selectedItem.getBucketId())
                                : null))));
                    }

                    @Override
                    protected void onPostExecute(ArrayList<ThumbnailBean> result) {
                        // A folder opened since this query started owns the list, so this result
                        // is dropped.
                        if (position != PickGalleryActivity.this.selectedFolder) return;
                        // An empty or null result shows the empty view, whose button retries
                        // through reloadData.
                        if (result != null && result.size() != 0) {
                            if (PickGalleryActivity.this.emptyView != null) {
                                PickGalleryActivity.this.emptyView.setVisibility(View.GONE);
                            }

                            // Caching the photos into the folder bean lets the next open of this
                            // folder skip the query unless the folder is marked outdated.
                            selectedItem.setPhotos(result);
                            // Keeps the folder's shown count in step with the number of items
                            // actually loaded.
                            if (selectedItem.getCount() != result.size()) {
                                selectedItem.setCount(result.size());
                            }

                            LinkedHashMap<String, Integer> sortedItems = new LinkedHashMap<>(5, 1.0F, false);
                            if (PickGalleryActivity.this.currentDay == null) {
                                PickGalleryActivity.this.currentDay = new SortConfig();
                            }

                            ArrayList<Object> sortedList = PickGalleryActivity.this.buildSections(result, sortedItems, PickGalleryActivity.this.currentDay, 4);
                            if (PickGalleryActivity.this.pickGridAdapter == null) {
                                PickGalleryActivity.this.pickGridAdapter = new ListGridAdapter(sortedList, sortedItems, 4, PickGalleryActivity.this.activity, PickGalleryActivity.this.currentDay.getTime());
                                PickGalleryActivity.this.pickGridAdapter.setMode(1);
                                PickGalleryActivity.this.pickGridAdapter.setSelectionListener(PickGalleryActivity.this.selectionListener);
                            } else {
                                PickGalleryActivity.this.pickGridAdapter.updateItems(sortedList, sortedItems, PickGalleryActivity.this.currentDay.getTime());
                            }

                            // photoListView is null until the list stub is inflated; the adapter
                            // is still built so it can be reused.
                            if (PickGalleryActivity.this.photoListView != null) {
                                PickGalleryActivity.this.photoListView.setAdapter(PickGalleryActivity.this.pickGridAdapter);
                            }
                        } else {
                            PickGalleryActivity.this.getEmptyView().setVisibility(View.VISIBLE);
                        }
                    }
                }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{String.valueOf(0)});
            }

        }
    }

    /**
     * Unlike showFolderGrid, this never inflates the stub; it only toggles a grid that already
     * exists.
     */
    private void setFolderGridVisible(boolean visible) {
        if (this.folderGridContainer != null) {
            if (visible) {
                this.folderGridContainer.setVisibility(View.VISIBLE);
            } else {
                this.folderGridContainer.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Inflates the list stub once and caches both the container and its ListView, as
     * showFolderGrid does for the grid.
     */
    private void showPhotoList(boolean visible) {
        if (visible) {
            if (this.photoListContainer == null) {
                this.photoListContainer = ((ViewStub) this.findViewById(R.id.photo_list_viewstub_id)).inflate();
                this.photoListView = this.photoListContainer.findViewById(R.id.list);
            }

            this.photoListContainer.setVisibility(View.VISIBLE);
        } else if (this.photoListContainer != null) {
            this.photoListContainer.setVisibility(View.GONE);
        }
    }

    /**
     * A folder name is shown only in modes other than 2 and only once folders are loaded;
     * otherwise the generic picker title is used.
     */
    private void updateTitle(int mode, int itemPosition) {
        if (mode == 2) {
            this.titleView.setText(this.getString(R.string.album_select_secret_vault_select));
        } else if (this.folders != null) {
            this.titleView.setText(this.folders.get(itemPosition).getName());
        } else {
            this.titleView.setText(this.getString(R.string.album_select_secret_vault_select));
        }
    }

    /**
     * Reloads whatever the current mode shows; it is also the retry action of the empty view.
     */
    public void reloadData() {
        if (viewMode == 2) {
            this.createFolderTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{String.valueOf(0)});
        } else if (this.viewMode == 3) {
            this.loadFolder(selectedFolder);
        }
    }

    /**
     * Returns a new task on each call, so every reload runs its own instance.
     */
    public AsyncTask<String, Integer, ArrayList<FolderBean>> createFolderTask() {
        return new AsyncTask<String, Integer, ArrayList<FolderBean>>() {
            @Override
            protected ArrayList<FolderBean> doInBackground(String... params) {
                // Callers pass "0", so the image-folder loader is used.
                int type = Integer.valueOf(params[0]);
                return type == 0 ? BitmapLoader.loadImageFolders(PickGalleryActivity.this.activity)
                        : (type == 1 ? BitmapLoader.loadVideoFolders(PickGalleryActivity.this.activity)
                        : (type == 2 ? BitmapLoader.loadAllFolders(PickGalleryActivity.this.activity)
                        : (type == 3 ? BitmapLoader.loadImageFolders(PickGalleryActivity.this.activity)
                        : (type == 4 ? BitmapLoader.loadImageFolders(PickGalleryActivity.this.activity)
                        : null))));
            }

            @Override
            protected void onPostExecute(ArrayList<FolderBean> folders) {
                // A null or empty folder list shows the empty view and leaves the old folders
                // field in place.
                if (folders != null && folders.size() != 0) {
                    if (PickGalleryActivity.this.emptyView != null) {
                        PickGalleryActivity.this.emptyView.setVisibility(View.GONE);
                    }

                    // Replaced before the adapter is updated, because folder taps index into this
                    // field.
                    PickGalleryActivity.this.folders = folders;
                    if (PickGalleryActivity.this.folderAdapter == null) {
                        PickGalleryActivity.this.folderAdapter = new FolderListAdapter(PickGalleryActivity.this.activity, PickGalleryActivity.this.folders, 4, 3);
                        PickGalleryActivity.this.folderAdapter.setSelectionListener(PickGalleryActivity.this.selectionListener);
                        PickGalleryActivity.this.folderAdapter.setFolderClickListener(PickGalleryActivity.this.viewChangeListener);
                    } else {
                        PickGalleryActivity.this.folderAdapter.setFolders(PickGalleryActivity.this.folders);
                    }
                    // The grid may not be inflated yet; the adapter is attached now only if it is.
                    if (PickGalleryActivity.this.folderGridView != null) {
                        PickGalleryActivity.this.folderGridView.setAdapter(PickGalleryActivity.this.folderAdapter);
                    }
                } else {
                    PickGalleryActivity.this.getEmptyView().setVisibility(View.VISIBLE);
                }
            }
        };
    }

    /**
     * Inflates the empty layout on first use; once the stub is gone it falls back to the layout id
     * that the inflated view takes.
     */
    private View getEmptyView() {
        if (this.emptyView == null) {
            ViewStub emptyStub = this.findViewById(R.id.empty_gallery_viewstub_id);
            if (emptyStub != null) {
                this.emptyView = emptyStub.inflate();
            } else {
                this.emptyView = this.findViewById(R.id.empty_gallery_layout_id);
            }

            if (this.emptyView != null) {
                TextView emptyTitleView = this.emptyView.findViewById(R.id.empty_title);
                TextView contentView = this.emptyView.findViewById(R.id.empty_content);
                View buttonView = this.emptyView.findViewById(R.id.empty_bt);
                emptyTitleView.setText(R.string.gallery_empty_title);
                contentView.setText(R.string.gallery_empty_content);
                buttonView.setVisibility(View.VISIBLE);

                buttonView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Retries the load for the current mode.
                        reloadData();
                    }
                });
            }
        }

        return this.emptyView;
    }

    /**
     * Inside a folder, back returns to the folder grid instead of leaving the activity.
     */
    @Override
    public void onBackPressed() {
        if (this.viewMode == 3) {
            this.resetToFolders();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        // Cancel finishes without calling setResult, so the caller receives the default cancelled
        // result.
        if (viewId != R.id.cancel) {
            if (viewId != R.id.rl_btn_next_container) {
                if (viewId == R.id.top_back) {
                    if (this.viewMode == 3) {
                        this.resetToFolders();
                    } else {
                        this.finish();
                    }
                }
            } else if (pickGridAdapter != null && pickGridAdapter.getSelectedItems() != null && pickGridAdapter.getSelectedItems().size() > 0) {
                // Finishing is allowed only with at least one selected item in the adapter;
                // otherwise a toast asks for one photo.
                ArrayList<ThumbnailBean> list = pickGridAdapter.getSelectedItems();
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putParcelableArrayList("pick_data", list);
                intent.putExtras(bundle);
                // The first selected item's path is also set as the intent data.
                intent.setData(Uri.parse(list.get(0).getPath()));
                setResult(RESULT_OK, intent);
                this.finish();
            } else {
                ToastUtils.show(getString(R.string.at_least_one_photo));
            }
        } else {
            this.finish();
        }

    }

    /**
     * Switches straight to the grid without going through viewChangeListener, so the folder list
     * is not reloaded and selectedFolder keeps its value.
     */
    private void resetToFolders() {
        this.viewMode = 2;
        this.showFolderGrid(true);
        this.showPhotoList(false);
        this.titleView.setText(this.getString(R.string.album_select_secret_vault_select));
    }

    /**
     * Shows or hides the selected-thumbnail strip and switches the next button's background;
     * bottomBarVisible makes the slide animation run only when visibility actually changes.
     */
    private void refreshSelectedBar() {
        if (this.selectedBitmaps == null) {
        } else {
            // The tip view is hidden once fewer than two items are selected, when there is a tip
            // view and it is showing.
            if (this.selectedBitmaps.size() < 2 && this.tipView != null && this.tipView.getVisibility() == View.VISIBLE) {
                this.tipView.setVisibility(View.GONE);
            }

            if (this.selectedBitmaps.size() > 0) {
                if (!this.bottomBarVisible) {
                    this.bottomBarVisible = true;
                    this.thumbnailScroll.setVisibility(View.VISIBLE);
                    this.nextContainer.setBackgroundResource(R.drawable.default_button_bg);
                    this.thumbnailScroll.startAnimation(this.getSlideAnimation(true));
                }
            } else if (this.bottomBarVisible) {
                // The animation starts before the view is set GONE, in the same order as in the
                // show branch.
                this.bottomBarVisible = false;
                this.nextContainer.setBackgroundResource(R.drawable.default_button_notselect_bg);
                this.thumbnailScroll.startAnimation(this.getSlideAnimation(false));
                this.thumbnailScroll.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Each animation is loaded once and then reset on reuse, so it plays again from its start.
     */
    public Animation getSlideAnimation(boolean visible) {
        if (this.slideAnimations == null) {
            this.slideAnimations = new Animation[]{null, null};
        }

        Animation animation;
        if (visible) {
            if (this.slideAnimations[0] == null) {
                this.slideAnimations[0] = AnimationUtils.loadAnimation(this, R.anim.bottom_in);
            } else {
                this.slideAnimations[0].reset();
            }

            animation = this.slideAnimations[0];
        } else {
            if (this.slideAnimations[1] == null) {
                this.slideAnimations[1] = AnimationUtils.loadAnimation(this, R.anim.bottom_out);
            } else {
                this.slideAnimations[1].reset();
            }

            animation = this.slideAnimations[1];
        }

        return animation;
    }

    /**
     * Adds a selected item as a BitmapBean and as a thumbnail with a close badge at the end of the
     * strip, then scrolls the strip to it and refreshes the bar.
     */
    public void addSelectedItem(ThumbnailBean item, boolean checkAndNotify, int selectType, Bitmap cachedThumbnail) {
        BitmapBean bitmapBean = new BitmapBean();
        bitmapBean.uri = item.getUri();
        bitmapBean.degree = item.getDegree();
        bitmapBean.path = item.getPath();
        bitmapBean.mimeType = item.getMimeType();
        bitmapBean.size = item.getSize();
        // The duplicate check runs only when checkAndNotify is true and relies on BitmapBean
        // equality; otherwise the same item can be added twice.
        if (checkAndNotify && (this.selectedBitmaps.contains(bitmapBean))) {
            ToastUtils.show(getString(R.string.slecet_duplicate_picture));
            return;
        }

        this.selectedBitmaps.add(bitmapBean);
        if (this.selectedItems == null) {
            this.selectedItems = new ArrayList<>();
        }

        // The container's tag holds this pair so the close handler can find both the bean and the
        // grid item from the tapped view.
        GalleryActivity.SelectedItem selectedItem = new GalleryActivity.SelectedItem(bitmapBean, item, selectType);
        this.selectedItems.add(selectedItem);
        RelativeLayout container = new RelativeLayout(this);
        container.setTag(selectedItem);
        int imageSize = this.getResources().getDimensionPixelSize(R.dimen.album_select_bitmap_size);
        int closeButtonSize = this.getResources().getDimensionPixelSize(R.dimen.album_select_close_size);

        RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(imageSize, imageSize);
        ImageView imageView = new ImageView(this);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // Top and right margins of half the close size let the close badge sit over the image's
        // top-right corner.
        imageParams.topMargin = closeButtonSize / 2;
        imageParams.rightMargin = closeButtonSize / 2;
        container.addView(imageView, imageParams);
        // A bitmap the caller already has is shown directly; otherwise the image is loaded from
        // the bean's uri with a default placeholder.
        if (cachedThumbnail == null) {
            ImageLoader.load(this, bitmapBean.uri.toString(), R.drawable.album_icon_default, imageView);
        } else {
            imageView.setImageBitmap(cachedThumbnail);
        }

        ImageView closeButton = new ImageView(this);
        closeButton.setTag("close");
        closeButton.setImageResource(R.drawable.album_icon_cancel);
        RelativeLayout.LayoutParams closeParams = new RelativeLayout.LayoutParams(closeButtonSize, closeButtonSize);
        closeParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        closeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        container.addView(closeButton, closeParams);

        View.OnClickListener closeClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both the image and the close badge are direct children of the container, so
                // getParent reaches the tagged container from either one.
                RelativeLayout container = (RelativeLayout) view.getParent();
                GalleryActivity.SelectedItem selectedItem = (GalleryActivity.SelectedItem) container.getTag();
                // Undoes the selection in both places: the strip's bean list and view, and the
                // adapter's selection list with the item's checked count lowered by one.
                PickGalleryActivity.this.selectedBitmaps.remove(selectedItem.bitmap);
                thumbnailStrip.removeView(container);
                pickGridAdapter.getSelectedItems().remove(selectedItem.thumbnail);
                selectedItem.thumbnail.setCheckedCount(selectedItem.thumbnail.getCheckedCount() - 1);
                if (pickGridAdapter != null) {
                    pickGridAdapter.notifyDataSetChanged();
                }

                refreshSelectedBar();
            }
        };
        // Tapping the image itself also removes the item, the same as tapping the close badge.
        imageView.setOnClickListener(closeClickListener);
        closeButton.setOnClickListener(closeClickListener);
        // Adds half the close size in each direction to make room for the badge that overlaps the
        // image.
        LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(imageSize + closeButtonSize / 2, imageSize + closeButtonSize / 2);
        // Only items after the first get a left margin, so the strip starts flush.
        if (this.thumbnailStrip.getChildCount() != 0) {
            containerParams.leftMargin = (int) this.itemSpacing / 2;
        }
        this.thumbnailStrip.addView(container, containerParams);

        // Posted so the scroll happens after the new child is laid out and the strip's width
        // includes it.
        this.thumbnailStrip.post(new Runnable() {
            @Override
            public void run() {
                PickGalleryActivity.this.thumbnailScroll.fullScroll(View.FOCUS_RIGHT);
            }
        });
        this.refreshSelectedBar();
    }
}
