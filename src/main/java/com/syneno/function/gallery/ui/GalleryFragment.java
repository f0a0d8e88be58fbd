/*
 * Shows a gallery page that queries media thumbnails in the background, groups them into sections
 * together with flow ad items, and lets the user share or delete the selected ones. onSetup or
 * reload start a load task whose result goes through the activity's buildSections into a
 * ListGridAdapter, created once and updated afterwards; an empty result shows an empty view
 * instead. The inherited editMode field acts as a pending-reload flag, and the thumbnails list,
 * adapter and sortConfig are shared by the load and delete paths. Sharing opens a lazily inflated
 * sheet before its items load, and deleting goes through a confirm dialog, then a background task
 * with a progress dialog, then a section rebuild.
 */
package com.syneno.function.gallery.ui;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.syneno.R;
import com.syneno.app.GalleryBaseActivity;
import com.syneno.bean.SortConfig;
import com.syneno.bean.ThumbnailBean;
import com.syneno.bean.TutorialLocalDataBean;
import com.syneno.function.gallery.ui.ad.FlowAdHolder;
import com.syneno.function.gallery.ui.adapter.ListGridAdapter;
import com.syneno.function.orientation.BitmapLoader;
import com.syneno.function.share.ShareHelper;
import com.syneno.function.share.ui.ShareImageArrayAdapter;
import com.syneno.function.share.ui.ShareImageItem;
import com.syneno.media.MediaCallback;
import com.syneno.ui.flow.ad.AdItem;
import com.syneno.utils.AsyncTask;
import com.syneno.utils.FileUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Pick mode, checked counts, section building and selection reset all come from the host activity.
 * galleryPanel, galleryHost, selectable and editMode are inherited fields.
 */
public class GalleryFragment extends GalleryBaseActivity {
    private View rootView;
    private GalleryActivity activity;
    private ListView listView;
    private ListGridAdapter adapter;
    private ShareImageArrayAdapter shareAdapter;
    private AlertDialog deleteDialog;
    private ProgressDialog progressDialog;
    private View shadeView;
    private View shareLayout;
    private View emptyView;
    /**
     * Read from the arguments in onCreate and only handed on to the adapter when it is first
     * created.
     */
    private int funType;
    /**
     * The last non-empty load result. It stays null until one arrives, and deletion removes the
     * deleted items from it in place.
     */
    private ArrayList<ThumbnailBean> thumbnails;
    private GridView shareGridView;
    private ArrayList<Object> items;
    /**
     * Created lazily on the first bind or delete. Its time value is passed to the adapter on every
     * create or update.
     */
    private SortConfig sortConfig;
    private TutorialLocalDataBean guideData;

    /**
     * onCreate reads the arguments back under the same two keys, "fun_type" and "guide_data".
     */
    public static GalleryFragment newInstance(int funType, TutorialLocalDataBean guideData) {
        GalleryFragment f = new GalleryFragment();
        Bundle args = new Bundle();
        args.putInt("fun_type", funType);
        args.putSerializable("guide_data", guideData);
        f.setArguments(args);
        return f;
    }

    /**
     * The selection listener only reaches the adapter when the adapter is created in bindItems, so
     * it must be set before the first successful load.
     */
    public void setListeners(ScrollSelectionListener gl, PageChangeListener ps) {
        galleryPanel = gl;
        galleryHost = ps;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The cast requires the host activity to be a GalleryActivity.
        activity = (GalleryActivity) getActivity();
        if (getArguments() != null) {
            funType = getArguments().getInt("fun_type");
            guideData = (TutorialLocalDataBean) getArguments().getSerializable("guide_data");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_gallery, container, false);
        bindViews(view);
        // Marking the page selectable and setting the refresh flag makes the next onSetup start a
        // load even though no adapter exists yet.
        selectable = true;
        setNeedsRefresh(true);
        // Ads are fetched before any load starts, so flowItems already holds ready items when
        // bindItems passes them to buildSections.
        loadAd();
        if (galleryHost != null) galleryHost.onPageViewCreated(0);
        return view;
    }

    @Override
    public boolean onKeyPress(int keyCode, KeyEvent event) {
        // Back first closes a visible share sheet, then leaves edit mode. In every other case it
        // returns false so the default handling runs.
        if (isAdded() && keyCode == KeyEvent.KEYCODE_BACK) {
            if (shareLayout != null && shareLayout.getVisibility() == View.VISIBLE) {
                shareLayout.setVisibility(View.GONE);
                shadeView.setVisibility(View.GONE);
                return true;
            } else if (adapter != null && adapter.isEditMode()) {
                activity.resetAdapterSelection(adapter);
                return true;
            }
        }
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // For request 101, a need_refresh value of 1 reloads this page, while 4 and 5 reload it
        // and also ask the host to mark page 1 for refresh. Null data or any other value changes
        // nothing.
        if (requestCode == 101) {
            if (data != null) {
                int re = data.getIntExtra("need_refresh", 0);
                if (re == 1) {
                    setNeedsRefresh(true);
                    onSetup();
                } else if (re == 5) {
                    setNeedsRefresh(true);
                    onSetup();
                    if (galleryHost != null) galleryHost.markForRefresh(1);
                } else if (re == 4) {
                    setNeedsRefresh(true);
                    onSetup();
                    if (galleryHost != null) galleryHost.markForRefresh(1);
                }
            }
        }
    }

    private void bindViews(View view) {
        rootView = view;
        listView = view.findViewById(R.id.list);
        shadeView = view.findViewById(R.id.shade);
    }

    private void showShareSheet() {
        if (shareLayout == null) {
            // On the first call the stub still exists and is inflated. If it has already been
            // replaced, the inflated layout is looked up by its own id.
            ViewStub shareIamgeViewStub = rootView
                    .findViewById(R.id.share_iamge_viewstub_id);
            if (shareIamgeViewStub == null) {
                shareLayout = rootView.findViewById(R.id.share_iamge_layout_id);
            } else {
                shareLayout = shareIamgeViewStub.inflate();
            }
            shareGridView = shareLayout.findViewById(R.id.share_gridview);
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) shareGridView.getLayoutParams();
            // The grid takes two thirds of the screen minus the title height. For example, a
            // screen height of 1920 with a 120 px title gives 1280 - 120 = 1160 px.
            layoutParams.height = BitmapLoader.screenHeight * 2 / 3 - (activity.getResources().getDimensionPixelSize(R.dimen.share_textview_height));
            shareGridView.setLayoutParams(layoutParams);
            shareGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                    if (view instanceof ShareImageItem) {
                        ShareImageItem item = (ShareImageItem) view;
                        ShareImageItem.ShareItemData itemData = item.getItemData();
                        // Only an installed target is shared to. Once shareToApp has been called,
                        // edit mode ends and the sheet closes whether or not it succeeded, and a
                        // failed share shows the same not-installed toast.
                        boolean isInstalled = ShareHelper.isInstalled(activity,
                                itemData.getKey());
                        if (isInstalled) {
                            boolean isShared = ShareHelper.shareToApp(activity, itemData.getKey(), itemData.getTitle(),
                                    collectPhotoUris(), activity.getCheckedCountDiff(), activity.getCheckedCountBase());
                            adapter.setEditMode(false);
                            shareLayout.setVisibility(View.GONE);
                            shadeView.setVisibility(View.GONE);
                            if (!isShared) {
                                Toast.makeText(activity, R.string.not_install, Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(activity, R.string.not_install, Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            });

            // Any touch on the shade closes the sheet and is consumed, so it never reaches the
            // list underneath.
            shadeView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    shareLayout.setVisibility(View.GONE);
                    shadeView.setVisibility(View.GONE);
                    return true;
                }
            });

        }
        shareLayout.setVisibility(View.VISIBLE);
        shadeView.setVisibility(View.VISIBLE);
    }

    /**
     * Relies on shareGridView, which showShareSheet sets, so onShareClick calls that first. The
     * first call creates the adapter and later calls only swap its items.
     */
    private void loadShareItems(int diff, int base) {
        if (shareAdapter == null) {
            shareAdapter = new ShareImageArrayAdapter(activity,
                    ShareHelper.getShareItems(activity, diff, base));
            shareGridView.setAdapter(shareAdapter);
        } else {
            shareAdapter.setItems(ShareHelper.getShareItems(activity, diff, base));
            shareAdapter.notifyDataSetChanged();
        }
    }

    /**
     * The URIs keep the order in which the adapter returns the selected items.
     */
    private ArrayList<Uri> collectPhotoUris() {
        ArrayList<ThumbnailBean> t = adapter.getSelectedItems();
        int size = t.size();
        ArrayList<Uri> result = new ArrayList<Uri>(size);
        for (int i = 0; i < size; ++i) {
            result.add(t.get(i).getUri());
        }
        return result;
    }

    @Override
    public void setNeedsRefresh(boolean flag) {
        editMode = flag;
    }

    @Override
    public void onSetup() {
        // A load starts only when there is no adapter yet or a refresh is pending, and only while
        // the page is selectable. The flag is cleared before the task starts, so a repeated call
        // does not start a second load.
        if (adapter == null || editMode) {
            if (selectable) {
                setNeedsRefresh(false);
                // params[0] is the sort type, passed as null here, and params[1] is the pick mode,
                // which loadByType parses as the category.
                createLoadTask().execute(AsyncTask.THREAD_POOL_EXECUTOR, null, activity.getPickMode());
            }
        }
    }

    @Override
    public void reload() {
        // Unlike onSetup, this loads regardless of the adapter and selectable state. It only needs
        // the activity to be attached.
        if (activity == null) return;
        setNeedsRefresh(false);
        createLoadTask().execute(AsyncTask.THREAD_POOL_EXECUTOR, null, activity.getPickMode());
    }

    public AsyncTask<String, Integer, ArrayList<ThumbnailBean>> createLoadTask() {
        return new AsyncTask<String, Integer, ArrayList<ThumbnailBean>>() {
            @Override
            protected ArrayList<ThumbnailBean> doInBackground(String... params) {
                return loadByType(params);
            }

            @Override
            protected void onPostExecute(ArrayList<ThumbnailBean> result) {
                bindItems(result);
            }

            protected ArrayList<ThumbnailBean> loadByType(String... params) {
                // Categories 0 and 3 query all media, 1 and 4 images only, and 2 videos only. For
                // example, "2" yields a video list, while any other number returns null and the
                // empty view is shown.
                int cat = Integer.valueOf(params[1]);
                ArrayList<ThumbnailBean> thumbnails = null;
                String sortType = params[0];
                if (cat == 0) {
                    thumbnails = BitmapLoader.queryAll(GalleryFragment.this.activity, sortType);
                } else if (cat == 1) {
                    thumbnails = BitmapLoader.queryImages(GalleryFragment.this.activity, sortType);
                } else if (cat == 2) {
                    thumbnails = BitmapLoader.queryVideos(GalleryFragment.this.activity, sortType);
                } else if (cat == 3) {
                    thumbnails = BitmapLoader.queryAll(GalleryFragment.this.activity, sortType);
                } else if (cat == 4) {
                    thumbnails = BitmapLoader.queryImages(GalleryFragment.this.activity, sortType);
                }
                return thumbnails;
            }

            protected void bindItems(ArrayList<ThumbnailBean> thumbnails) {
                // On a null or empty result the previous thumbnails and adapter are kept and only
                // the empty view is made visible.
                if (thumbnails != null && thumbnails.size() != 0) {
                    if (emptyView != null) emptyView.setVisibility(View.GONE);

                    GalleryFragment.this.thumbnails = thumbnails;
                    // An insertion-ordered map, since access order is false, that buildSections
                    // fills with section labels. The same value 4 goes to buildSections and to the
                    // adapter, so the two stay consistent.
                    LinkedHashMap<String, Integer> label = new LinkedHashMap<String, Integer>(5, 1.0f, false);
                    if (sortConfig == null) sortConfig = new SortConfig();
                    items = activity.buildSections(GalleryFragment.this.thumbnails, label, sortConfig,
                            4, flowItems);
                    // The adapter is built once with its mode, function type, guide data and
                    // listener. Later loads only update its items and labels, and the list is
                    // re-bound either way.
                    if (adapter == null) {
                        adapter = new ListGridAdapter(items, label, 4,
                                activity, sortConfig.getTime());
                        adapter.setMode(0);
                        adapter.setFunType(funType);
                        adapter.setGuideData(guideData);
                        adapter.setSelectionListener(galleryPanel);
                    } else {
                        adapter.updateItems(items, label, sortConfig.getTime());
                    }
                    if (listView != null) listView.setAdapter(adapter);
                } else {
                    ensureEmptyView().setVisibility(View.VISIBLE);
                }
            }
        };
    }

    public void showDeleteConfirm() {
        // The dialog is built on the first request and reused afterwards. Back cancels it, but a
        // touch outside does not.
        if (deleteDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(R.string.tip);
            builder.setMessage(R.string.gallery_delete_dialog_message);
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    deleteDialog.dismiss();
                }
            });
            builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The deletion task is started before the dialog is dismissed.
                    deleteSelected();
                    deleteDialog.dismiss();
                }
            });
            deleteDialog = builder.create();
            deleteDialog.setCancelable(true);
            deleteDialog.setCanceledOnTouchOutside(false);
            deleteDialog.show();
        } else {
            deleteDialog.show();
        }
    }

    private void deleteSelected() {
        // The selection is captured once here. Both the dialog maximum and the final success check
        // use this snapshot, and an empty selection starts no task at all.
        final ArrayList<ThumbnailBean> t = adapter.getSelectedItems();
        final int size = t.size();
        if (size == 0) return;

        final AsyncTask<Void, Integer, ArrayList<ThumbnailBean>> delTask = new AsyncTask<Void, Integer, ArrayList<ThumbnailBean>>() {
            @Override
            protected ArrayList<ThumbnailBean> doInBackground(Void... params) {
                return deleteFiles(params);
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                updateProgress(values);
            }

            @Override
            protected void onPostExecute(ArrayList<ThumbnailBean> result) {
                onDeleteFinished(result);
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // A reused dialog is dismissed first, then re-titled, given the new maximum and
                // reset to zero before it is shown again.
                if (progressDialog == null) {
                    progressDialog = new ProgressDialog(activity, android.app.AlertDialog.THEME_HOLO_LIGHT);
                    progressDialog.setCancelable(false);
                    progressDialog.setCanceledOnTouchOutside(false);
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    progressDialog.setMax(t.size());
                    progressDialog.setTitle(R.string.doing_delete);
                    progressDialog.setProgress(0);
                    progressDialog.show();
                } else {
                    dismissProgress();
                    progressDialog.setTitle(R.string.doing_delete);
                    progressDialog.setMax(t.size());
                    progressDialog.show();
                    progressDialog.setProgress(0);
                }
            }

            protected void updateProgress(Integer... values) {
                // Each callback publishes 1, so the bar advances by one for every item reported,
                // whether or not that item was deleted.
                progressDialog.setProgress(progressDialog.getProgress() + values[0]);
                super.onProgressUpdate(values);
            }

            // The result list is filled only by callbacks and returned as soon as
            // BitmapLoader.deletePhotos returns, so only items reported before that return are
            // counted as deleted.
            protected ArrayList<ThumbnailBean> deleteFiles(Void... params) {
                final ArrayList<ThumbnailBean> result = new ArrayList<ThumbnailBean>();
                MediaCallback<ThumbnailBean> cb = new MediaCallback<ThumbnailBean>() {
                    @Override
                    public void onItem(ThumbnailBean item, boolean success) {
                        publishProgress(1);
                        if (success) result.add(item);
                    }

                    @Override
                    public void onDone(boolean success) {}
                };
                String arr[] = FileUtils.toPaths(t);
                BitmapLoader.deletePhotos(activity, arr, cb, true);
                return result;
            }

            protected void onDeleteFinished(ArrayList<ThumbnailBean> result) {
                dismissProgress();
                // Success is reported only if every selected item came back as deleted. For
                // example, with 5 selected and 4 reported as deleted the fail toast appears, and
                // only those 4 are removed.
                if (result.size() == size) {
                    Toast.makeText(activity,
                            R.string.delete_success, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(activity,
                            R.string.delete_fail, Toast.LENGTH_SHORT).show();
                }
                if (galleryHost != null) {
                    galleryHost.markForRefresh(1);
                }
                // Items are removed by equality with the reported beans. The empty view appears
                // once nothing remains.
                thumbnails.removeAll(result);
                if (thumbnails.size() == 0) {
                    ensureEmptyView().setVisibility(View.VISIBLE);
                }
                adapter.clearSelection();
                LinkedHashMap<String, Integer> label = new LinkedHashMap<String, Integer>(5, 1.0f, false);
                if (sortConfig == null) sortConfig = new SortConfig();
                // Sections are rebuilt from the remaining thumbnails with the four-argument
                // buildSections, which takes no flow ad items.
                ArrayList<Object> items = activity.buildSections(thumbnails, label, sortConfig, 4);
                adapter.updateItems(items, label, sortConfig.getTime());
                adapter.setEditMode(false);

                super.onPostExecute(result);
            }
        };

        // Runs on the shared thread pool rather than a serial executor.
        delTask.execute(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onThumbnailSelected(ThumbnailBean bean, int size) {

    }

    @Override
    public void setUpIfAdded() {
        if (isAdded())
            onSetup();
    }

    @Override
    public void onCancelClick(View v) {
        // A click closes an open share sheet and does nothing more. Otherwise it leaves edit mode
        // if it is on, or else finishes the activity.
        if (shareLayout != null && shareLayout.getVisibility() == View.VISIBLE) {
            shareLayout.setVisibility(View.GONE);
            shadeView.setVisibility(View.GONE);
            return;
        }
        if (adapter != null) {
            if (adapter.isEditMode()) {
                activity.resetAdapterSelection(adapter);
            } else {
                activity.finish();
            }
        } else {
            activity.finish();
        }
    }

    @Override
    public void onShareClick(View v) {
        showShareSheet();
        loadShareItems(activity.getCheckedCountDiff(), activity.getCheckedCountBase());
    }

    @Override
    public void onDeleteClick(View v) {
        showDeleteConfirm();
    }

    @Override
    public ListGridAdapter getAdapter() {
        return adapter;
    }

    /**
     * Returns the size of the last loaded thumbnail list.
     */
    @Override
    public int getItemCount() {
        if (thumbnails.size() != 0) {
            return thumbnails.size();
        } else {
            return 0;
        }
    }

    /**
     * Inflated on first use in the same stub-or-layout way as the share sheet. Its text and button
     * are set only once.
     */
    private View ensureEmptyView() {
        if (emptyView == null) {
            ViewStub emptyViewStub = rootView
                    .findViewById(R.id.empty_gallery_viewstub_id);
            if (emptyViewStub != null) {
                emptyView = emptyViewStub.inflate();
            } else {
                emptyView = rootView.findViewById(R.id.empty_gallery_layout_id);
            }
            if (emptyView != null) {
                TextView title = emptyView.findViewById(R.id.empty_title);
                TextView content = emptyView.findViewById(R.id.empty_content);
                View go_btn = emptyView.findViewById(R.id.empty_bt);
                title.setText(R.string.gallery_empty_title);
                content.setText(R.string.gallery_empty_content);
                go_btn.setVisibility(View.VISIBLE);
                go_btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The button calls reload, so it works even when onSetup would skip
                        // loading.
                        reload();
                    }
                });
            }
        }
        return emptyView;
    }

    @Override
    public boolean onBackClick(View v) {
        return false;
    }

    /**
     * Acts only while the shade is visible, and hides both the share sheet and the shade.
     */
    public void hideShare() {
        if (shadeView != null && shadeView.getVisibility() == View.VISIBLE) {
            if (shareLayout != null)
                shareLayout.setVisibility(View.GONE);
            if (shadeView != null)
                shadeView.setVisibility(View.GONE);
        }
    }

    /**
     * Any exception thrown while checking or dismissing the dialog is ignored.
     */
    private void dismissProgress() {
        try {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Throwable e) {
        }
    }

    /**
     * Starts as an empty list and is replaced only when the holder reports that it is ready.
     */
    private List<AdItem> flowItems = new ArrayList<>();
    private FlowAdHolder flowAd;

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Ad resources are released after the base class handles its own destruction.
        releaseAd();
    }

    private void loadAd() {
        if (flowAd == null) {
            flowAd = FlowAdHolder.create("galleryflow", "ad4", "", 0);
        }
        if (flowAd.isReady())
            flowItems = flowAd.getItems();
    }

    /**
     * Each item is released and the list emptied, but the list object itself is kept. The holder
     * is set to null so that the next loadAd creates a new one.
     */
    private void releaseAd() {
        if (flowItems != null) {
            for (AdItem item : flowItems)
                item.release();
            flowItems.clear();
        }
        if (flowAd != null) {
            flowAd.release();
            flowAd = null;
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Becoming visible shows the bottom panel. The activity is still null before onCreate, so
        // early calls are skipped.
        if (isVisibleToUser && activity != null) {
            activity.setBottomPanelVisibility(View.VISIBLE);
        }
    }
}
