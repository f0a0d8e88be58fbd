/*
 * Shows the device's media folders as a grid (viewMode 0) and the photos of one chosen folder as a
 * sectioned list (viewMode 1), sharing one root view whose other panels are inflated from
 * ViewStubs on first use. Folders and photos are fetched on background AsyncTasks whose query is
 * picked by parsing the activity's pick mode as an integer, and the results are cached in folders
 * and on each FolderBean. The folders list, selectedFolderIndex, viewMode, needsRefresh and the
 * two adapters are shared by the load, share and delete paths, and all of them branch on viewMode.
 * onCreate must run before onCreateView, because it sets activity; onCreateView sets viewCreated
 * and needsRefresh so the first onSetup loads folders. Folder taps reach folderSelectListener,
 * which switches modes.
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
import com.syneno.bean.FolderBean;
import com.syneno.bean.SortConfig;
import com.syneno.bean.ThumbnailBean;
import com.syneno.bean.TutorialLocalDataBean;
import com.syneno.function.gallery.ui.adapter.FolderListAdapter;
import com.syneno.function.gallery.ui.adapter.ListGridAdapter;
import com.syneno.function.orientation.BitmapLoader;
import com.syneno.function.share.ShareHelper;
import com.syneno.function.share.ui.ShareImageArrayAdapter;
import com.syneno.function.share.ui.ShareImageItem;
import com.syneno.media.MediaCallback;
import com.syneno.data.EditCounter;
import com.syneno.utils.AsyncTask;
import com.syneno.utils.FileUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * The folder grid and the photo list live under the same rootView and are shown one at a time,
 * while the share panel and the shade overlay either of them. Selection callbacks go to
 * galleryCallback, and page-level refresh requests go to callback.
 */
public class GalleryFolderFragment extends GalleryBaseActivity {
    /**
     * Cast from getActivity in onCreate. Nearly every handler dereferences it without a null
     * check, so they rely on onCreate having run with a GalleryActivity host.
     */
    private GalleryActivity activity;
    private GridView folderGridView;
    public SizeChangeListener folderSelectListener;
    /**
     * 0 shows the folder grid and 1 shows the photos of folders[selectedFolderIndex]. Each
     * mode-dependent method handles only these two values.
     */
    private int viewMode = 0;
    private int funType;
    private TutorialLocalDataBean guideData;
    /**
     * Used only for the photo list, in buildSections and in ListGridAdapter. The folder adapter
     * takes its column count from folderGridView instead.
     */
    private final int columnCount = 4;
    /**
     * Replaced with a time-stamped SortConfig whenever a background photo fetch starts. Otherwise
     * it is created with the default constructor on first need, and its getTime is passed to the
     * photo adapter on each update.
     */
    private SortConfig sortInfo;
    private FolderListAdapter folderAdapter;
    private ListGridAdapter photoAdapter;
    /**
     * Stays null until the first non-empty folder load finishes, because showFolders assigns it
     * only then. loadFolderPhotos returns early while it is null.
     */
    private ArrayList<FolderBean> folders;
    /**
     * -1 means no folder is chosen. In photo mode it must be a valid index into folders, because
     * getItemCount, onSetup and deleteSelected call folders.get with it.
     */
    private int selectedFolderIndex = -1;
    private ShareImageArrayAdapter shareAdapter;
    private ListView photoListView;
    /**
     * Comes from the photo-list ViewStub the first time the list is shown. It stays null while the
     * list has never been shown, so hiding it is then a no-op.
     */
    private View photoListLayout;
    private View rootView;
    private View shade;
    private View emptyLayout;
    private View shareLayout;
    private GridView shareGridView;
    /**
     * Built once on the first delete request and shown again on later ones, so its confirm handler
     * reads viewMode at click time.
     */
    private AlertDialog deleteDialog;
    /**
     * Shared by the photo delete task and the folder delete task. Each run resets its title,
     * maximum and progress in onPreExecute.
     */
    private ProgressDialog progressDialog;

    /**
     * Same effect as switching to the folder grid, except that the activity is not notified.
     */
    public void reset() {
        viewMode = 0;
        selectedFolderIndex = -1;
        setPhotoListVisible(false);
        setFolderGridVisible(true);
        onSetup();
    }

    public GalleryFolderFragment() {
        // A request for the mode already shown is ignored. For example, tapping the third folder
        // in the grid calls onModeChanged(1, 2): viewMode becomes 1, selectedFolderIndex becomes
        // 2, the photo list replaces the grid, and loadFolderPhotos(2) runs.
        folderSelectListener = new SizeChangeListener() {
            @Override
            public void onModeChanged(int mode, int folderIndex) {
                if (mode != viewMode) {
                    viewMode = mode;
                    // The activity hears about the new mode before the views switch, so it sees
                    // the new mode while the old views are still showing.
                    activity.onViewModeChanged(viewMode, folderIndex);
                    if (viewMode == 0) {
                        // Resetting to -1 also makes any photo load still running drop its result,
                        // because showPhotos compares its folder index with this field.
                        selectedFolderIndex = -1;
                        setPhotoListVisible(false);
                        setFolderGridVisible(true);
                        onSetup();
                    } else if (viewMode == 1) {
                        // Set before loadFolderPhotos so that the task started there passes the
                        // folderIndex check in showPhotos.
                        selectedFolderIndex = folderIndex;
                        setPhotoListVisible(true);
                        setFolderGridVisible(false);
                        loadFolderPhotos(folderIndex);
                    }
                }
            }
        };
    }

    /**
     * The two values go into the arguments Bundle under the same keys that onCreate reads back.
     */
    public static GalleryFolderFragment newInstance(int funType, TutorialLocalDataBean guideData) {
        GalleryFolderFragment fragment = new GalleryFolderFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("fun_type", funType);
        bundle.putSerializable("guide_data", guideData);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * The selection listener is handed to each adapter only when that adapter is created. Call
     * this before the first load, or the adapters keep whatever galleryCallback held at that time.
     */
    public void setCallbacks(ScrollSelectionListener selectionListener, PageChangeListener changeListener) {
        galleryCallback = selectionListener;
        callback = changeListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (GalleryActivity) getActivity();
        // Without arguments, funType stays 0 and guideData stays null, and both are then passed to
        // the photo adapter as they are.
        if (getArguments() != null) {
            funType = getArguments().getInt("fun_type");
            guideData = (TutorialLocalDataBean) getArguments().getSerializable("guide_data");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A rootView kept from an earlier onCreateView is reused. It is first detached from its
        // old parent, because Android refuses to add a view that already has a parent.
        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        } else {
            rootView = inflater.inflate(R.layout.fragment_other_gallery, container, false);
        }
        bindViews(rootView);
        // viewCreated lets onSetup run, and setNeedsRefresh(true) makes the next onSetup reload the
        // folders.
        viewCreated = true;
        // Every new view starts in folder mode, and setNeedsRefresh(true) makes the next onSetup
        // fetch the folders again.
        viewMode = 0;
        setNeedsRefresh(true);
        // Tells the pager that page 1's view exists.
        if (callback != null) callback.onPageViewCreated(1);
        return rootView;
    }

    /**
     * Only the grid and the shade are looked up here. The photo list, the empty view and the share
     * panel are found later, when they are first needed.
     */
    private void bindViews(View view) {
        rootView = view;
        folderGridView = rootView.findViewById(R.id.folder_gridview);
        shade = view.findViewById(R.id.shade);
    }

    // ---- GalleryBaseActivity overrides ----

    @Override
    public boolean onBackClick(View view) {
        // In photo mode, back returns to the folder grid and consumes the click. In folder mode it
        // returns false, so the caller handles it.
        if (viewMode == 1) {
            folderSelectListener.onModeChanged(0, -1);
            return true;
        }
        return false;
    }

    @Override
    public void onCancelClick(View view) {
        // Checks run in priority order. An open share panel is closed first; otherwise the edit
        // mode of the current adapter is left; and only when neither applies does the activity
        // finish.
        if (shareLayout != null && shareLayout.getVisibility() == View.VISIBLE) {
            shareLayout.setVisibility(View.GONE);
            shade.setVisibility(View.GONE);
            return;
        }
        if (viewMode == 0) {
            if (folderAdapter != null) {
                if (folderAdapter.isEditMode()) activity.resetFolderAdapterSelection(folderAdapter);
                else activity.finish();
            } else activity.finish();
        } else if (viewMode == 1) {
            if (photoAdapter != null) {
                if (photoAdapter.isEditMode()) activity.resetAdapterSelection(photoAdapter);
                else activity.finish();
            } else activity.finish();
        }
    }

    @Override
    public void onShareClick(View view) {
        // The panel must be built first, because updateShareAdapter sets its adapter on
        // shareGridView, which showSharePanel creates. The share targets are built from the
        // activity's two checked counts.
        showSharePanel();
        updateShareAdapter(activity.getCheckedCountDiff(), activity.getCheckedCountBase());
    }

    @Override
    public void onDeleteClick(View view) {
        showDeleteDialog();
    }

    @Override
    public boolean onKeyPress(int keyCode, KeyEvent event) {
        // Before the fragment is attached, the key is not consumed and nothing is touched.
        if (!isAdded()) return false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The back key follows the same priority order as onCancelClick, except that in photo
            // mode it returns to the folder grid instead of finishing. In folder mode outside edit
            // mode, and in photo mode before photoAdapter exists, it returns false.
            if (shareLayout != null && shareLayout.getVisibility() == View.VISIBLE) {
                shareLayout.setVisibility(View.GONE);
                shade.setVisibility(View.GONE);
                return true;
            }
            if (viewMode == 0) {
                if (folderAdapter != null && folderAdapter.isEditMode()) {
                    activity.resetFolderAdapterSelection(folderAdapter);
                    return true;
                }
            } else if (viewMode == 1) {
                if (photoAdapter != null) {
                    if (photoAdapter.isEditMode()) activity.resetAdapterSelection(photoAdapter);
                    else folderSelectListener.onModeChanged(0, -1);
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only results for request code 101 with data are handled. A need_refresh of 1 reloads
        // this page, 3 also marks page 0 for refresh, and any other value is ignored.
        // updateFolderSelection sets needsRefresh, which makes the following onSetup pass its
        // guard.
        if (requestCode == 101 && data != null) {
            int refreshType = data.getIntExtra("need_refresh", 0);
            if (refreshType == 1) {
                updateFolderSelection(true);
                onSetup();
            } else if (refreshType == 3) {
                updateFolderSelection(true);
                onSetup();
                if (callback != null) callback.markForRefresh(0);
            }
        }
    }

    @Override
    public ListGridAdapter getAdapter() {
        return photoAdapter;
    }

    @Override
    public void setUpIfAdded() {
        // Skips the refresh while the fragment is detached.
        if (isAdded()) onSetup();
    }

    @Override
    public void onThumbnailSelected(ThumbnailBean photo, int position) {
    }

    // ---- Data refresh ----

    @Override
    public void onSetup() {
        // Reload only when nothing is loaded yet or a refresh was requested, and the view exists
        if ((folderAdapter != null && !needsRefresh) || !viewCreated) return;
        if (viewMode == 0) {
            // The flag is cleared before the task starts. Once folderAdapter exists, later onSetup
            // calls do nothing until setNeedsRefresh(true) is called again.
            needsRefresh = false;
            if (activity == null) return;
            // The pick-mode string becomes the task's only parameter, and loadFolders parses it to
            // choose which folders to query.
            String pickMode = activity.getPickMode();
            createFolderLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, pickMode);
        } else if (viewMode == 1) {
            loadFolderPhotos(selectedFolderIndex);
        }
    }

    @Override
    public void reload() {
        if (viewMode == 0) {
            needsRefresh = false;
            if (activity == null) return;
            String pickMode = activity.getPickMode();
            createFolderLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, pickMode);
        } else if (viewMode == 1) {
            loadFolderPhotos(selectedFolderIndex);
        }
    }

    @Override
    public void setNeedsRefresh(boolean refresh) {
        needsRefresh = refresh;
    }

    /**
     * Marks the open folder as selected or not and always requests a refresh. Once a folder is
     * open, folders must be non-null.
     */
    public void updateFolderSelection(boolean selected) {
        if (selectedFolderIndex != -1) {
            folders.get(selectedFolderIndex).setSelected(selected);
        }
        setNeedsRefresh(true);
    }

    @Override
    public int getItemCount() {
        if (viewMode == 0) {
            return folders != null ? folders.size() : 0;
        }
        if (viewMode == 1) {
            // Requires selectedFolderIndex to be a valid index in photo mode. A folder with no
            // cached photos counts as zero.
            FolderBean folder = folders.get(selectedFolderIndex);
            return folder.getPhotos() != null ? folder.getPhotos().size() : 0;
        }
        return 0;
    }

    /**
     * Requires folders to hold folderIndex. A folder with no cached photos, or one whose
     * isOutdated() is true, is fetched in the background; any other folder is shown from its cache
     * at once.
     */
    public void loadFolderPhotos(int folderIndex) {
        if (folders == null) return;
        FolderBean folder = folders.get(folderIndex);
        final ArrayList photos = folder.getPhotos();
        // A background fetch runs when the folder has no cached photos or isOutdated() is true.
        // Otherwise the cached list is used directly.
        if (photos == null || photos.size() == 0 || folder.isOutdated()) {
            // The adapter is emptied right away, so the previous folder's photos do not stay on
            // screen while the fetch runs. The new SortConfig is stamped with the current time.
            if (photoAdapter != null) {
                String vaultPath = EditCounter.getVaultPath();
                // Opening a folder under the vault path marks page 0 for refresh.
                if (folder.getDirPath().startsWith(vaultPath) && callback != null) {
                    callback.markForRefresh(0);
                }
                // The false flag keeps insertion order rather than access order.
                LinkedHashMap positionMap = new LinkedHashMap(5, 1.0f, false);
                ArrayList emptyList = new ArrayList();
                sortInfo = new SortConfig(System.currentTimeMillis());
                photoAdapter.updateItems(emptyList, positionMap, sortInfo.getTime());
            }
            // Captured so that the task loads the folder chosen at call time, even if the
            // selection changes before it finishes.
            final FolderBean capturedFolder = folder;
            AsyncTask loadTask = new AsyncTask() {
                @Override
                protected Object doInBackground(Object[] params) {
                    return loadPhotos((String[]) params);
                }

                @Override
                protected void onPostExecute(Object result) {
                    showPhotos((ArrayList<ThumbnailBean>) result);
                }

                protected ArrayList<ThumbnailBean> loadPhotos(String... input) {
                    String mode = input[0];
                    // Integer.valueOf throws on a pick mode that is not numeric. Modes 0 and 3
                    // load all media, 1 and 4 load images only, 2 loads videos only, and any other
                    // mode yields null, which leads to the empty view.
                    int modeInt = Integer.valueOf(mode);

                    ArrayList result;
                    if (modeInt == 0) {
                        result = BitmapLoader.loadFolderMedia(activity, capturedFolder.getBucketId());
                    } else if (modeInt == 1) {
                        result = BitmapLoader.loadFolderImages(activity, capturedFolder.getBucketId());
                    } else if (modeInt == 2) {
                        result = BitmapLoader.loadFolderVideos(activity, capturedFolder.getBucketId());
                    } else if (modeInt == 3) {
                        result = BitmapLoader.loadFolderMedia(activity, capturedFolder.getBucketId());
                    } else if (modeInt == 4) {
                        result = BitmapLoader.loadFolderImages(activity, capturedFolder.getBucketId());
                    } else {
                        result = null;
                    }
                    return result;
                }

                protected void showPhotos(ArrayList<ThumbnailBean> result) {
                    // A folder opened since this load started, or the grid shown again, owns the
                    // list, so this result is dropped.
                    if (folderIndex != selectedFolderIndex) return;
                    // An empty or null result shows the empty view and sets needsRefresh back to
                    // true, so the next onSetup in photo mode tries the fetch again.
                    if (result == null || result.size() == 0) {
                        getEmptyView().setVisibility(View.VISIBLE);
                        setNeedsRefresh(true);
                        return;
                    }

                    if (emptyLayout != null) {
                        emptyLayout.setVisibility(View.GONE);
                    }
                    // Caching the list on the folder lets the next open take the direct path,
                    // unless isOutdated() reports true. The folder's count is corrected to the
                    // number actually loaded, for example from 12 down to 10.
                    capturedFolder.setPhotos(result);
                    if (capturedFolder.getCount() != result.size()) {
                        capturedFolder.setCount(result.size());
                    }

                    LinkedHashMap newPositionMap = new LinkedHashMap(5, 1.0f, false);
                    if (sortInfo == null) {
                        sortInfo = new SortConfig();
                    }

                    // The map is handed to buildSections empty, and then passed to the adapter
                    // together with the returned rows.
                    ArrayList items = activity.buildSections(result, newPositionMap, sortInfo, columnCount);

                    // The photo adapter is created on the first result and configured with mode 1,
                    // funType, guideData and galleryCallback. Later results only replace its
                    // items.
                    if (photoAdapter == null) {
                        photoAdapter = new ListGridAdapter(items, newPositionMap, columnCount, activity, sortInfo.getTime());
                        photoAdapter.setMode(1);
                        photoAdapter.setFunType(funType);
                        photoAdapter.setGuideData(guideData);
                        photoAdapter.setSelectionListener(galleryCallback);
                    } else {
                        photoAdapter.updateItems(items, newPositionMap, sortInfo.getTime());
                    }

                    if (photoListView != null) {
                        // Attached on every result, so the list shows the adapter even when it was
                        // created after the list was inflated.
                        photoListView.setAdapter(photoAdapter);
                    }
                }
            };

            // The activity's pick mode at call time is the task's single parameter.
            loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{activity.getPickMode()});
        } else {
            // Photos already loaded for this folder: build the grid from them directly
            LinkedHashMap positionMap = new LinkedHashMap(5, 1.0f, false);
            if (sortInfo == null) {
                sortInfo = new SortConfig();
            }

            ArrayList items = activity.buildSections(photos, positionMap, sortInfo, columnCount);

            if (photoAdapter == null) {
                photoAdapter = new ListGridAdapter(items, positionMap, columnCount, activity, sortInfo.getTime());
                photoAdapter.setMode(1);
                photoAdapter.setFunType(funType);
                photoAdapter.setGuideData(guideData);
                photoAdapter.setSelectionListener(galleryCallback);
            } else {
                photoAdapter.updateItems(items, positionMap, sortInfo.getTime());
            }

            if (photoListView != null) {
                photoListView.setAdapter(photoAdapter);
            }
        }
    }

    /**
     * The photo list is inflated on the first request to show it. Hiding it before it exists does
     * nothing.
     */
    private void setPhotoListVisible(boolean visible) {
        if (visible) {
            if (photoListView == null) {
                // A ViewStub removes itself from the hierarchy once inflated, so a null stub means
                // the layout already exists and is found by its own id.
                ViewStub stub = rootView.findViewById(R.id.photo_list_viewstub_id);
                if (stub == null) {
                    photoListLayout = rootView.findViewById(R.id.photo_list_layout_id);
                } else {
                    photoListLayout = stub.inflate();
                }
                photoListView = photoListLayout.findViewById(R.id.list);
            }
            photoListLayout.setVisibility(View.VISIBLE);
        } else if (photoListLayout != null) {
            photoListLayout.setVisibility(View.GONE);
        }
    }

    /**
     * A fresh task object is returned on each call, so onSetup and reload each get their own task
     * to execute.
     */
    public AsyncTask<String, Integer, ArrayList<FolderBean>> createFolderLoadTask() {
        return new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                return loadFolders((String[]) params);
            }

            @Override
            protected void onPostExecute(Object result) {
                showFolders((ArrayList<FolderBean>) result);
            }

            protected ArrayList<FolderBean> loadFolders(String... input) {
                String mode = input[0];
                // The same mode numbers as in loadPhotos apply: 0 and 3 load all folders, 1 and 4
                // image folders, and 2 video folders. Any other mode returns null.
                int modeInt = Integer.valueOf(mode);
                ArrayList result = null;

                if (modeInt == 0) {
                    result = BitmapLoader.loadAllFolders(activity);
                } else if (modeInt == 1) {
                    result = BitmapLoader.loadImageFolders(activity);
                } else if (modeInt == 2) {
                    result = BitmapLoader.loadVideoFolders(activity);
                } else if (modeInt == 3) {
                    result = BitmapLoader.loadAllFolders(activity);
                } else if (modeInt == 4) {
                    result = BitmapLoader.loadImageFolders(activity);
                }
                return result;
            }

            protected void showFolders(ArrayList<FolderBean> result) {
                // On an empty result, folders and the adapter keep their previous contents and
                // only the empty view is shown. If folderAdapter is still null, a later onSetup
                // fetches again anyway.
                if (result == null || result.size() == 0) {
                    getEmptyView().setVisibility(View.VISIBLE);
                } else {
                    if (emptyLayout != null) {
                        emptyLayout.setVisibility(View.GONE);
                    }
                    // Replacing the list changes what selectedFolderIndex and getFolderName refer
                    // to.
                    folders = result;
                    if (folderAdapter == null) {
                        // The folder adapter takes its column count from the grid and receives
                        // folderSelectListener, so a tap on a folder switches to photo mode.
                        folderAdapter = new FolderListAdapter(activity, folders, folderGridView.getNumColumns(), 1);
                        folderAdapter.setSelectionListener(galleryCallback);
                        folderAdapter.setFolderClickListener(folderSelectListener);
                    } else {
                        folderAdapter.setFolders(folders);
                    }
                    if (folderGridView != null) {
                        folderGridView.setAdapter(folderAdapter);
                    }
                }
            }
        };
    }

    /**
     * The empty view is built once, from its stub or by id, with its texts and a retry button that
     * calls reload. It is hidden only by the next non-empty folder or photo result.
     */
    private View getEmptyView() {
        if (emptyLayout == null) {
            ViewStub stub = rootView.findViewById(R.id.empty_gallery_viewstub_id);
            if (stub != null) {
                emptyLayout = stub.inflate();
            } else {
                emptyLayout = rootView.findViewById(R.id.empty_gallery_layout_id);
            }
            if (emptyLayout != null) {
                TextView title = emptyLayout.findViewById(R.id.empty_title);
                TextView content = emptyLayout.findViewById(R.id.empty_content);
                View button = emptyLayout.findViewById(R.id.empty_bt);
                title.setText(R.string.gallery_empty_title);
                content.setText(R.string.gallery_empty_content);
                button.setVisibility(View.VISIBLE);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        reload();
                    }
                });
            }
        }
        return emptyLayout;
    }

    // ---- Share panel ----

    private void showSharePanel() {
        // The panel is built once. The grid height is two thirds of the screen width minus the
        // height of the text row: for example, a width of 1080 and a row of 120 give 720 - 120 =
        // 600 pixels.
        if (shareLayout == null) {
            ViewStub stub = rootView.findViewById(R.id.share_iamge_viewstub_id);
            if (stub == null) {
                shareLayout = rootView.findViewById(R.id.share_iamge_layout_id);
            } else {
                shareLayout = stub.inflate();
            }
            shareGridView = shareLayout.findViewById(R.id.share_gridview);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) shareGridView.getLayoutParams();
            params.height = (BitmapLoader.screenWidth * 2) / 3
                    - activity.getResources().getDimensionPixelSize(R.dimen.share_textview_height);
            shareGridView.setLayoutParams(params);

            shareGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Only taps on ShareImageItem views are handled. Other views in the grid are
                    // ignored.
                    if (view instanceof ShareImageItem) {
                        ShareImageItem.ShareItemData item = ((ShareImageItem) view).getItemData();
                        if (ShareHelper.isInstalled(activity, item.getKey())) {
                            boolean success = ShareHelper.shareToApp(activity, item.getKey(),
                                    item.getTitle(), collectPhotoUris(),
                                    activity.getCheckedCountDiff(), activity.getCheckedCountBase());
                            // After an attempted share, edit mode is left and the panel closed
                            // whether or not the share succeeded. A failed share shows the same
                            // "not installed" toast as a missing app.
                            photoAdapter.setEditMode(false);
                            shareLayout.setVisibility(View.GONE);
                            shade.setVisibility(View.GONE);
                            if (!success) {
                                Toast.makeText(activity, R.string.not_install, Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(activity, R.string.not_install, Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            });

            // The shade consumes every touch and closes the panel, so a tap outside the panel
            // cannot reach the views underneath.
            shade.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    shareLayout.setVisibility(View.GONE);
                    shade.setVisibility(View.GONE);
                    return true;
                }
            });
        }
        shareLayout.setVisibility(View.VISIBLE);
        shade.setVisibility(View.VISIBLE);
    }

    private void updateShareAdapter(int count, int total) {
        // The adapter is created on the first open. Later opens rebuild the targets from the
        // current counts and notify the grid.
        if (shareAdapter == null) {
            shareAdapter = new ShareImageArrayAdapter(activity,
                    ShareHelper.getShareItems(activity, count, total));
            shareGridView.setAdapter(shareAdapter);
        } else {
            shareAdapter.setItems(ShareHelper.getShareItems(activity, count, total));
            shareAdapter.notifyDataSetChanged();
        }
    }

    private ArrayList<Uri> collectPhotoUris() {
        // URIs exist only in photo mode, taken from the selected items. Folder mode returns null.
        if (viewMode == 1) {
            // Every selected item is cast to ThumbnailBean, and the list keeps the same order as
            // the selection.
            ArrayList photos = photoAdapter.getSelectedItems();
            int count = photos.size();
            ArrayList uris = new ArrayList(count);
            for (int i = 0; i < count; i++) {
                uris.add(((ThumbnailBean) photos.get(i)).getUri());
            }
            return uris;
        }
        return null;
    }

    public void hideSharePanel() {
        // Acts only while the shade is visible, which is the case whenever the panel was opened
        // through showSharePanel.
        if (shade != null && shade.getVisibility() == View.VISIBLE) {
            if (shareLayout != null) {
                shareLayout.setVisibility(View.GONE);
            }
            if (shade != null) {
                shade.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Applies to the adapter of the current mode. It does nothing while that adapter has not been
     * created.
     */
    public void setAllChecked(boolean checked) {
        if (viewMode == 0) {
            if (folderAdapter != null) {
                folderAdapter.selectAll(checked);
            }
        } else if (viewMode == 1) {
            if (photoAdapter != null) {
                photoAdapter.selectAll(checked);
            }
        }
    }

    public void leaveSelectMode() {
        if (viewMode == 0) {
            if (folderAdapter != null) {
                activity.resetFolderAdapterSelection(folderAdapter);
            }
        } else if (viewMode == 1) {
            if (photoAdapter != null) {
                activity.resetAdapterSelection(photoAdapter);
            }
        }
    }

    public int getViewMode() {
        return viewMode;
    }

    /**
     * Returns null for an index at or past the end. It needs folders to be loaded and the index to
     * be non-negative.
     */
    public String getFolderName(int index) {
        if (folders.size() > index) {
            return folders.get(index).getName();
        }
        return null;
    }

    public int getSelectedFolderIndex() {
        return selectedFolderIndex;
    }

    private void setFolderGridVisible(boolean visible) {
        if (folderGridView != null) {
            if (visible) {
                folderGridView.setVisibility(View.VISIBLE);
            } else {
                folderGridView.setVisibility(View.GONE);
            }
        }
    }

    public void showDeleteDialog() {
        // The dialog can be dismissed with the back key but not by touching outside it. Confirm
        // deletes in the mode that is current when it is clicked.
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
                    deleteSelected(viewMode);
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

    private void deleteSelected(int mode) {
        // Photo mode deletes the selected photos of the open folder. Folder mode deletes whole
        // folders.
        if (mode == 1) {
            // The items selected in the photo adapter are passed to the delete. An empty list ends
            // here.
            ArrayList selected = photoAdapter.getSelectedItems();
            if (selected.size() == 0) return;

            // Requires selectedFolderIndex to be valid. A folder without a cached photo list stops
            // here.
            FolderBean folder = folders.get(selectedFolderIndex);
            final ArrayList photos = folder.getPhotos();
            if (photos == null) return;

            String vaultPath = EditCounter.getVaultPath();
            // Deleting from a folder under the vault path marks page 0 for refresh.
            if (folder.getDirPath().startsWith(vaultPath) && callback != null) {
                callback.markForRefresh(0);
            }

            new AsyncTask() {
                @Override
                protected Object doInBackground(Object[] voids) {
                    return doDelete((Void[]) voids);
                }

                @Override
                protected void onProgressUpdate(Object[] values) {
                    updateProgress((Integer[]) values);
                }

                @Override
                protected void onPostExecute(Object result) {
                    onDeleted((ArrayList<ThumbnailBean>) result);
                }

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    // The progress maximum is the number of selected photos. A reused dialog is
                    // dismissed and shown again so that it starts from 0.
                    if (progressDialog == null) {
                        progressDialog = new ProgressDialog(activity, android.app.AlertDialog.THEME_HOLO_LIGHT);
                        progressDialog.setCancelable(false);
                        progressDialog.setCanceledOnTouchOutside(false);
                        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                        progressDialog.setMax(selected.size());
                        progressDialog.setTitle(R.string.doing_delete);
                        progressDialog.setProgress(0);
                        progressDialog.show();
                    } else {
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        progressDialog.setTitle(R.string.doing_delete);
                        progressDialog.setMax(selected.size());
                        progressDialog.show();
                        progressDialog.setProgress(0);
                    }
                }

                protected void updateProgress(Integer... values) {
                    // Each published value is added to the current progress. Every photo publishes
                    // 1, so with 5 selected the bar runs from 1 to 5 out of 5.
                    progressDialog.setProgress(progressDialog.getProgress() + values[0].intValue());
                    super.onProgressUpdate(values);
                }

                protected ArrayList<ThumbnailBean> doDelete(Void... voids) {
                    final ArrayList deletedItems = new ArrayList();
                    // The selected items are converted to paths. The callback publishes progress
                    // for each item and collects only the ones it reports as deleted.
                    BitmapLoader.deletePhotos(activity, FileUtils.toPaths(selected),
                            new MediaCallback<ThumbnailBean>() {
                                @Override
                                public void onItem(ThumbnailBean item, boolean success) {
                                    publishProgress(new Integer[]{Integer.valueOf(1)});
                                    if (success) {
                                        deletedItems.add(item);
                                    }
                                }

                                @Override
                                public void onDone(boolean success) {
                                }
                            }, false);
                    return deletedItems;
                }

                protected void onDeleted(ArrayList<ThumbnailBean> deleted) {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }

                    // Only photos reported as deleted leave the cached list, so failed ones stay
                    // visible. Emptying the folder shows the empty view while the list is still
                    // rebuilt.
                    photos.removeAll(deleted);
                    if (photos.size() == 0) {
                        getEmptyView().setVisibility(View.VISIBLE);
                    }

                    // Requests a reload so the next onSetup queries the store again, and the
                    // selection is dropped before the sections are rebuilt.
                    setNeedsRefresh(true);
                    photoAdapter.clearSelection();

                    LinkedHashMap positionMap = new LinkedHashMap(5, 1.0f, false);
                    if (sortInfo == null) {
                        sortInfo = new SortConfig();
                    }

                    ArrayList newItems = activity.buildSections(photos, positionMap, sortInfo, columnCount);
                    photoAdapter.updateItems(newItems, positionMap, sortInfo.getTime());
                    // The list leaves edit mode after being rebuilt from the remaining photos.
                    photoAdapter.setEditMode(false);

                    super.onPostExecute(deleted);
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);

        } else if (mode == 0) {
            ArrayList selected = folderAdapter.getSelectedFolders();
            int folderCount = selected.size();
            if (folderCount == 0) return;

            // The progress maximum is the sum of the selected folders' photo counts. For example,
            // folders of 3 and 5 photos give a maximum of 8.
            int totalCount = 0;
            boolean containsVault = false;

            for (int i = 0; i < folderCount; i++) {
                FolderBean folder = (FolderBean) selected.get(i);
                String vaultPath = EditCounter.getVaultPath();
                if (folder.getDirPath().startsWith(vaultPath)) {
                    containsVault = true;
                }
                totalCount += folder.getCount();
            }

            // If any selected folder lies under the vault path, page 0 is marked for refresh.
            if (containsVault && callback != null) {
                callback.markForRefresh(0);
            }

            // The adapter's selection and edit mode are cleared as soon as the delete is queued,
            // before any folder is touched.
            folderAdapter.clearSelection();
            folderAdapter.setEditMode(false);

            final int finalTotalCount = totalCount;
            new AsyncTask() {
                @Override
                protected Object doInBackground(Object[] voids) {
                    return doDeleteFolders((Void[]) voids);
                }

                @Override
                protected void onProgressUpdate(Object[] values) {
                    updateProgress((Integer[]) values);
                }

                @Override
                protected void onPostExecute(Object result) {
                    onFoldersDeleted((ArrayList<FolderBean>) result);
                }

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    if (progressDialog == null) {
                        progressDialog = new ProgressDialog(activity, android.app.AlertDialog.THEME_HOLO_LIGHT);
                        progressDialog.setCancelable(false);
                        progressDialog.setCanceledOnTouchOutside(false);
                        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                        progressDialog.setProgress(0);
                        progressDialog.setMax(finalTotalCount);
                        progressDialog.setTitle(R.string.doing_delete);
                        progressDialog.show();
                    } else {
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        progressDialog.setTitle(R.string.doing_delete);
                        progressDialog.setMax(finalTotalCount);
                        progressDialog.show();
                        progressDialog.setProgress(0);
                    }
                }

                protected void updateProgress(Integer... values) {
                    progressDialog.setProgress(progressDialog.getProgress() + values[0].intValue());
                    super.onProgressUpdate(values);
                }

                protected ArrayList<FolderBean> doDeleteFolders(Void... voids) {
                    int total = selected.size();
                    ArrayList successFolders = new ArrayList(total);

                    for (int i = 0; i < total; i++) {
                        final FolderBean folder = (FolderBean) selected.get(i);
                        // The count before deletion decides, after the call, whether the folder
                        // was emptied.
                        final int initialCount = folder.getCount();
                        final int deletedCount = BitmapLoader.deleteFolderPhotos(activity, folder,
                                new MediaCallback<ThumbnailBean>() {
                                    @Override
                                    public void onItem(ThumbnailBean item, boolean success) {
                                        publishProgress(new Integer[]{Integer.valueOf(1)});
                                    }

                                    @Override
                                    public void onDone(boolean success) {
                                        publishProgress(new Integer[]{Integer.valueOf(initialCount)});
                                    }
                                });
                        // A folder counts as deleted only if deletedCount reaches initialCount.
                        // Otherwise its count drops to what remains and it is marked selected
                        // again: for example, 10 photos with 7 deleted leaves a count of 3.
                        if (deletedCount >= initialCount) {
                            successFolders.add(folder);
                        } else {
                            folder.setCount(initialCount - deletedCount);
                            folder.setSelected(true);
                        }
                    }
                    return successFolders;
                }

                protected void onFoldersDeleted(ArrayList<FolderBean> deletedFolders) {
                    super.onPostExecute(deletedFolders);
                    // Only fully deleted folders leave the shared list, which the adapter then
                    // shows again.
                    folders.removeAll(deletedFolders);

                    if (folders.size() == 0) {
                        getEmptyView().setVisibility(View.VISIBLE);
                    }

                    folderAdapter.setFolders(folders);
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    // The success toast appears only when every selected folder was fully deleted.
                    // For example, 2 of 3 deleted gives the failure toast.
                    if (deletedFolders.size() == selected.size()) {
                        Toast.makeText(activity, R.string.delete_success, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(activity, R.string.delete_fail, Toast.LENGTH_SHORT).show();
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Each time the page becomes visible with an activity attached, the activity's bottom
        // panel is shown.
        if (isVisibleToUser && activity != null) {
            activity.setBottomPanelVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
