/*
 * Shows a horizontal list of filters and, for the selected one, a strength bar, while the
 * filtering runs on a private HandlerThread. Moving the bar or opening it sets the strength on
 * currentFilter and posts a request, and each new request drops the one still waiting, so fast
 * dragging leaves only the latest. The worker hands the filter to the listener's onFilterProcess
 * and then posts back to uiHandler, which swaps currentBitmap and calls onFilterApplied. List
 * clicks change the selection and notify the listener, and tapping the default cover of the
 * selected item opens the bar.
 */
package com.syneno.function.collage.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import com.syneno.R;
import com.syneno.db.bean.FilterBean;
import com.syneno.function.edit.ui.FilterAdapter;
import com.syneno.function.edit.ui.FilterCoverView;
import com.syneno.function.filter.FilterManager;
import com.syneno.ui.view.CustomNumSeekBar;
import com.syneno.ui.view.CustomNumSeekBarListener;
import com.syneno.ui.view.HorizontalListView;

import java.util.ArrayList;

import jp.co.cyberagent.android.gpuimage.filter.GPUImage3x3TextureSamplingFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageToonFilter;

public class CollageFilterBarView2 extends LinearLayout {
    private HorizontalListView filterList;
    private LinearLayout listLayout;
    private CollageSeekBar borderSeekBar;

    private ArrayList<Bitmap> baseBitmaps = new ArrayList<>();
    private ArrayList<Bitmap> filteredBitmaps = new ArrayList<>();
    private ArrayList<Bitmap> scaledBitmaps = new ArrayList<>();

    private Bitmap sourceBitmap;
    private Bitmap currentBitmap;

    private FilterAdapter filterAdapter;

    /**
     * Index 0; openIntensityBar never opens the bar for it.
     */
    private final int defaultIndex;
    /**
     * Set to the old selection on each list click that changes it.
     */
    private int previousIndex;
    private int selectedIndex = 0;
    /**
     * Filled by saveLastIndex and read by restoreLastIndex and getLastUseFilterBean; it starts at
     * 0.
     */
    private int lastIndex;
    private String filterName = FilterManager.ORIGINAL_FILTER_NAME;
    /**
     * Reset to 100 on each new list selection and to 50 when the bar opens for a toon filter;
     * otherwise it follows the bar.
     */
    private int progress = 100;
    private long lastTime = 0;

    private Handler workHandler;
    /**
     * Bound to the looper of the constructing thread. A message with what 1 makes msg.obj the
     * current bitmap. The old one is recycled after onFilterApplied, unless it is sourceBitmap or
     * already recycled.
     */
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if (msg.what == 1) {
                Bitmap recycling = currentBitmap;
                currentBitmap = (Bitmap)msg.obj;
                if (operationListener != null) operationListener.onFilterApplied();

                // sourceBitmap belongs to the caller and is not recycled here.
                if (recycling != null && recycling != sourceBitmap && !recycling.isRecycled()) {
                    recycling.recycle();
                }
            }
        }
    };

    private Context context;

    public GPUImageFilter currentFilter;

    public CollageFilterBarView2(Context context) {
        this(context, null);
    }

    public CollageFilterBarView2(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CollageFilterBarView2(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The thread is started once per view and runs until release quits its looper.
        HandlerThread ht = new HandlerThread(getClass().getSimpleName()+" HandlerThread");
        ht.setPriority(Thread.NORM_PRIORITY);
        ht.start();
        this.context = context;

        workHandler = new Handler(ht.getLooper()) {

            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                // onFilterProcess runs on the worker thread, not the UI thread.
                if (msg.what == 2) {
                    FilterRequest request = (FilterRequest) msg.obj;

                    if (operationListener != null) {
                        operationListener.onFilterProcess(request.filter);
                    }
                    // Sent whether or not a listener is set, so the UI-side swap follows each
                    // processed request.
                    Message reply = Message.obtain(uiHandler, 1);
                    uiHandler.sendMessage(reply);
                }
            }
        };
        defaultIndex = 0;
        previousIndex = defaultIndex;
    }

    private class FilterRequest {
        GPUImageFilter filter;
        Bitmap bitmap;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        filterList = (HorizontalListView)findViewById(R.id.collage_filter_listview);
        listLayout = (LinearLayout) findViewById(R.id.list_layout);
        borderSeekBar = (CollageSeekBar)findViewById(R.id.collage_border_seekbar);

        CustomNumSeekBarListener seekBarListener = new CustomNumSeekBarListener() {
            @Override
            public void onProgressChanged(CustomNumSeekBar seekBar, int progress, boolean fromUser) {
                // currentFilter must be set before the bar moves. 3x3 sampling filters get a line size
                // between 0 and 2.5 from progress; all others get an intensity between 0 and 1.
                if (currentFilter instanceof GPUImage3x3TextureSamplingFilter) {
                    ((GPUImage3x3TextureSamplingFilter) currentFilter).setLineSize(FilterManager.getIntensity(progress, 0, 2.5f));
                } else {
                    currentFilter.setIntensity(FilterManager.getIntensity(progress, 0, 1f));
                }

                // Kept so that getCurrentProgress and a later reset use the bar's current
                // strength.
                CollageFilterBarView2.this.progress = progress;

                // The label maps the same progress onto 1 to 10 with one decimal and always shows
                // a plus sign; only the exact top value is shortened from "10.0" to "10".
                String s = String.format("%.1f", FilterManager.getIntensity(progress, 1, 10f));
                if("10.0".equals(s))
                {
                    s = "10";
                }
                borderSeekBar.setText("+" + s);

                requestFilterUpdate();
            }

            @Override public void onStartTrackingTouch(CustomNumSeekBar seekBar) {}
            @Override public void onStopTrackingTouch(CustomNumSeekBar seekBar) {}
        };
        borderSeekBar.setOnSeekBarChangeListener(seekBarListener);

        initFilterList();
    }

    private void initFilterList() {
        filterAdapter = new FilterAdapter(getContext(), FilterManager.getFilterList(getContext()), 4);
        filterList.setAdapter(filterAdapter);

        filterAdapter.setClickListener(new FilterCoverView.DefaultClickListener() {
            @Override
            public void onDefaultSelected() {
                // Passes the current selection, so the bar opens only when the cover of the
                // selected non-default filter is tapped.
                openIntensityBar(selectedIndex);
            }
        });

        filterList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Clicking the item already selected does nothing, and a null bean from the
                // adapter stops the change before any state is touched.
                if (selectedIndex != position) {
                    FilterBean filterBean = filterAdapter.getFilter(position);
                    if (filterBean == null) return;

                    previousIndex = selectedIndex;
                    selectedIndex = position;
                    // A new filter starts at full strength until the bar is opened.
                    progress = 100;
                    filterName = filterBean.getName();

                    filterAdapter.selectFilterView(position, view);
                    if (operationListener != null) {
                        operationListener.onFilterItemClick(parent, view, position, id, filterBean);
                    }
                }
            }
        });
    }

    /**
     * Returns true only when the strength bar was showing and has now been swapped back for the
     * list; returns false if it was not showing or the view is not inflated yet.
     */
    public boolean hideFilterList() {
        if (listLayout == null) return false;
        if (listLayout.getVisibility() == VISIBLE) {
            filterList.setVisibility(View.VISIBLE);
            listLayout.setVisibility(View.GONE);
            return true;
        }
        return false;
    }

    private void openIntensityBar(int index) {
        if (index == defaultIndex) return;
        if (selectedIndex != index) return;

        filterList.setVisibility(View.GONE);
        listLayout.setVisibility(View.VISIBLE);
        // Toon filters open at half strength instead of the value kept from the list click.
        if (currentFilter instanceof GPUImageToonFilter) progress = 50;
        reset();
        if (operationListener != null) operationListener.onShowFilterName(filterName);
    }

    public void setBaseFilterBitmaps(ArrayList<Bitmap> bitmaps) {
        baseBitmaps = bitmaps;
    }

    /**
     * Pending filter work is dropped. The bar's requests carry the bitmap it was last shown with.
     * The adapter keeps the first source bitmap it gets; later ones are ignored.
     */
    public void applyVisibility(int visibility, Bitmap bitmap) {
        // Done even when hiding, so a hidden bar does no further filtering work.
        workHandler.removeMessages(2);

        if (visibility != View.GONE && filterAdapter != null) {
            // Only set when showing; hiding keeps the previous source bitmap.
            sourceBitmap = bitmap;
            if (filterAdapter.getSourceBitmap() == null) {
                filterAdapter.setSourceBitmap(bitmap);
            }

            // Re-highlights and scrolls to the stored selection, which restoreLastIndex may have
            // changed.
            filterAdapter.selectFilter(selectedIndex);
            filterList.setSelection(selectedIndex);
            filterAdapter.notifyDataSetChanged();
        }

        setVisibility(visibility);
    }

    public Bitmap getCurrentBitmap() {
        return currentBitmap;
    }

    public Bitmap getSourceBitmap() {
        return sourceBitmap;
    }

    public int getCurrentProgress() {
        return progress;
    }

    /**
     * Shows the starting strength on the bar and filters with it.
     */
    private void reset() {
        borderSeekBar.setProgress(progress);
        requestFilterUpdate();
    }

    public void requestFilterUpdate() {
        // Only the newest request is kept: an earlier one still waiting is removed before this one
        // is queued. A request already running on the worker still finishes.
        workHandler.removeMessages(2);

        Message msg = Message.obtain(workHandler, 2);
        FilterRequest request = new FilterRequest();
        request.filter = currentFilter;
        request.bitmap = sourceBitmap;
        msg.obj = request;

        workHandler.sendMessage(msg);
    }

    /**
     * Restores the index stored by saveLastIndex without updating the adapter's highlighted
     * view.
     */
    public void restoreLastIndex() {
        selectedIndex = lastIndex;
    }

    public void saveLastIndex() {
        this.lastIndex = selectedIndex;
    }

    public FilterBean getLastUseFilterBean() {
        if (filterAdapter!=null) {
            // lastIndex is 0 until saveLastIndex runs, so before then this asks the adapter for
            // position 0.
            return filterAdapter.getFilter(lastIndex);
        }
        return null;
    }

    public FilterBean getCurrentFilterBean() {
        if (filterAdapter!=null) {
            return filterAdapter.getFilter(selectedIndex);
        }
        return null;
    }

    public void release() {
        // Hides the view and drops queued filter work first; the null bitmap is ignored because a
        // bitmap is only taken when showing.
        applyVisibility(GONE, null);

        workHandler.removeCallbacksAndMessages(null);
        uiHandler.removeCallbacksAndMessages(null);
        // Once the looper quits, the worker takes no more requests, so the view cannot filter
        // after this.
        workHandler.getLooper().quit();
    }

    /**
     * onFilterApplied, onFilterItemClick and onShowFilterName run on the thread that built the
     * view.
     */
    public interface OnFilterListener {
        public void onFilterApplied();
        public void onFilterItemClick(AdapterView<?> parent, View view, int position, long id, FilterBean bean);
        public void onShowFilterName(String name);
        public void onFilterProcess(GPUImageFilter filter);
    }

    private OnFilterListener operationListener;
    public void setCollageFilterBarOperationListener(OnFilterListener operationListener) {
        this.operationListener = operationListener;
    }
}
