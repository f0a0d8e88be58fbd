/*
 * The viewMode field drives the whole tab. Only mode 3 lets reload, onSetup and back do their
 * work, and lock and showContent are the only places that switch it. Unlocking runs through the
 * VaultPassword listener into showContent, and then into reload. reload fetches the items on a
 * pool thread, and showItems builds the adapter on the first result and refreshes it afterwards.
 * Imports move through onActivityResult: each pick is given a vault name, recorded, then
 * encrypted, and every success reloads this list and marks the gallery and folder tabs stale
 * through the callback set by setListeners.
 */
package com.syneno.function.gallery.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.android.absbase.utils.ToastUtils;
import com.syneno.R;
import com.syneno.app.AppBootstrap;
import com.syneno.app.GalleryBaseActivity;
import com.syneno.bean.FileItemBean;
import com.syneno.bean.SortConfig;
import com.syneno.bean.ThumbnailBean;
import com.syneno.bean.TutorialLocalDataBean;
import com.syneno.function.gallery.ui.adapter.ListGridAdapter;
import com.syneno.function.gallery.utils.EncryptCallback;
import com.syneno.function.gallery.utils.SecretVaultManager;
import com.syneno.function.gallery.utils.VaultRecordHelper;
import com.syneno.function.share.ShareFiles;
import com.syneno.utils.AsyncTask;
import com.syneno.utils.FileNameHelper;
import com.syneno.utils.VaultPassword;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * The secret vault tab. It opens on a four-digit lock (view mode 2): the first visit sets the
 * passcode, later visits check it. The gallery's bottom bar is hidden while it is locked, since the
 * keypad lays its keys out for the whole screen height. Unlocked (view mode 3) it lists the vault's
 * items by date. The add button picks pictures with PickGalleryActivity; they are moved into the
 * vault and so leave the gallery. Vault items can be picked for a collage like in the other tabs,
 * or selected (long press) to be shared or deleted. Back locks the vault again.
 */
public class SecretVaultFragment extends GalleryBaseActivity {
    /**
     * This request code is matched in onActivityResult so that only results from the import picker
     * are handled.
     */
    private static final int REQUEST_IMPORT = 10001;
    private GalleryActivity activity;
    private int funType;
    private TutorialLocalDataBean guideData;
    /**
     * The tab starts locked. lock sets this to 2 and showContent sets it to 3.
     */
    private int viewMode = 2;
    private VaultPassword vaultPassword;
    private ViewGroup lockContainer;
    private View content;
    private ListView listView;
    private ListGridAdapter adapter;
    /**
     * Starts as an empty list so getItemCount is 0 before the first load finishes.
     */
    private ArrayList<ThumbnailBean> items = new ArrayList<>();

    /**
     * The arguments go into the Bundle so that they survive the fragment being recreated; onCreate
     * reads them back.
     */
    public static SecretVaultFragment newInstance(int funType, TutorialLocalDataBean guideData) {
        SecretVaultFragment fragment = new SecretVaultFragment();
        Bundle args = new Bundle();
        args.putInt("fun_type", funType);
        args.putSerializable("guide_data", guideData);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Both values go into inherited fields. galleryCallback is handed to the adapter only when
     * showItems first creates it, so it must be set before the first load. callback is used after
     * each successful import.
     */
    public void setListeners(ScrollSelectionListener selectionListener, PageChangeListener pageListener) {
        galleryCallback = selectionListener;
        callback = pageListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This cast assumes the host is always a GalleryActivity; the rest of the tab calls into
        // it freely.
        activity = (GalleryActivity) getActivity();
        if (getArguments() != null) {
            funType = getArguments().getInt("fun_type");
            guideData = (TutorialLocalDataBean) getArguments().getSerializable("guide_data");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_secret_vault, container, false);
        lockContainer = view.findViewById(R.id.vault_lock_container);
        content = view.findViewById(R.id.vault_content);
        listView = view.findViewById(R.id.list);
        view.findViewById(R.id.vault_import).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PickGalleryActivity.startPicker(activity, REQUEST_IMPORT);
            }
        });
        // The unlock listener is the only path to showContent, and so the only way the vault's
        // items are ever loaded.
        vaultPassword = new VaultPassword(activity.getMainHandler(), new VaultPassword.OnUnlockListener() {
            @Override
            public void onUnlock() {
                showContent();
            }
        });
        // A new view brings a new ListView, so the adapter is dropped. The next showItems then
        // builds a fresh adapter and attaches it, instead of updating one bound to the old list.
        adapter = null;
        // Every newly created view opens locked, whatever the state was before.
        lock();
        return view;
    }

    public int getViewMode() {
        return viewMode;
    }

    /** Shows the keypad: a new passcode is asked for until one is saved, then the saved one. */
    private void lock() {
        viewMode = 2;
        // The selection is cleared before the content is hidden, so select mode never carries over
        // into the next unlock.
        if (adapter != null) activity.resetAdapterSelection(adapter);
        content.setVisibility(View.GONE);
        // Any earlier keypad is removed first, so only one is attached at a time.
        lockContainer.removeAllViews();
        vaultPassword.reset();
        vaultPassword.initialize();
        lockContainer.addView(vaultPassword.getRootView());
        // When no passcode has been saved, the user is asked to create one; otherwise the saved
        // one is checked.
        if (AppBootstrap.getVaultPassword() == null) vaultPassword.promptNewPassword();
        else vaultPassword.promptOldPassword();
        // The bar is hidden only when this tab is on screen. When it is not, setUserVisibleHint
        // applies the right state once the tab is shown.
        if (getUserVisibleHint()) activity.setBottomPanelVisibility(View.GONE);
    }

    private void showContent() {
        viewMode = 3;
        lockContainer.removeAllViews();
        content.setVisibility(View.VISIBLE);
        activity.onViewModeChanged(viewMode, 0);
        activity.setBottomPanelVisibility(View.VISIBLE);
        // This must come after viewMode is set to 3, because reload returns at once in any other
        // mode.
        reload();
    }

    @Override
    public void onSetup() {
        if (activity != null) activity.setBottomPanelVisibility(viewMode == 3 ? View.VISIBLE : View.GONE);
        // Loads on the first visit after unlocking, or when another tab has marked this one stale.
        if (viewMode == 3 && (adapter == null || needsRefresh)) reload();
    }

    @Override
    public void reload() {
        // While the vault is locked, nothing is read from it.
        if (viewMode != 3) return;
        // The flag is cleared before the load starts, so a mark that arrives during the load stays
        // set and triggers another load on the next onSetup.
        needsRefresh = false;
        // loadItems runs on the pool thread, and showItems runs on the main thread in
        // onPostExecute.
        new AsyncTask<Void, Void, ArrayList<ThumbnailBean>>() {
            @Override
            protected ArrayList<ThumbnailBean> doInBackground(Void... params) {
                return SecretVaultManager.INSTANCE.loadItems();
            }

            @Override
            protected void onPostExecute(ArrayList<ThumbnailBean> result) {
                showItems(result);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void showItems(ArrayList<ThumbnailBean> result) {
        items = result;
        LinkedHashMap<String, Integer> labels = new LinkedHashMap<>();
        SortConfig sortConfig = new SortConfig();
        // buildSections fills labels and sortConfig as a side effect and returns the separators
        // and the rows of four cells.
        ArrayList<Object> rows = activity.buildSections(items, labels, sortConfig, 4);
        if (adapter == null) {
            // Only the first result creates the adapter. Mode 2 marks it as the vault's list, and
            // it picks up galleryCallback as that field stands at this moment.
            adapter = new ListGridAdapter(rows, labels, 4, activity, sortConfig.getTime());
            adapter.setMode(2);
            adapter.setFunType(funType);
            adapter.setGuideData(guideData);
            adapter.setSelectionListener(galleryCallback);
            listView.setAdapter(adapter);
        } else {
            // Later loads swap the rows in place and keep the adapter's listener and settings.
            adapter.updateItems(rows, labels, sortConfig.getTime());
        }
    }

    /** The pictures picked to add are recorded, then encrypted into the vault one by one. */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled picks, other request codes and empty results are ignored.
        if (requestCode != REQUEST_IMPORT || resultCode != Activity.RESULT_OK || data == null) return;
        ArrayList<ThumbnailBean> picks = data.getParcelableArrayListExtra("pick_data");
        if (picks == null) return;
        // One timestamp is shared by the whole batch, and the index i keeps names apart within it.
        // For example, the second pick is named now_1_ followed by its generated name.
        long now = System.currentTimeMillis();
        for (int i = 0; i < picks.size(); i++) {
            ThumbnailBean pick = picks.get(i);
            // Prefixed, so that files of the same name from different folders stay apart.
            String name = now + "_" + i + "_" + FileNameHelper.generateName(pick.getPath());
            pick.setStorageType(1);
            pick.setVaultPath(new File(SecretVaultManager.INSTANCE.getVaultDir(), name).getPath());
            // The record is written before encryption. If the insert fails, that pick is neither
            // encrypted nor counted, and the loop goes on with the next one.
            if (!VaultRecordHelper.insert(activity, name, SecretVaultManager.INSTANCE.toLocalThumbnail(pick))) continue;
            // The file item carries the source's size, the batch time, the source path and the
            // vault name.
            FileItemBean file = new FileItemBean(new File(pick.getPath()).length(), now, pick.getPath(), name);
            SecretVaultManager.INSTANCE.encrypt(file, new EncryptCallback() {
                @Override
                public void onStart() {
                }

                @Override
                public void onSuccess(FileItemBean encrypted) {
                    // Each file that finishes reloads the list, so a batch shows up one item at a
                    // time.
                    reload();
                    // The other tabs list the moved file until they load again.
                    if (callback != null) {
                        // Index 0 is the gallery tab and index 1 the folder tab, matching the mode
                        // values the adapter uses.
                        callback.markForRefresh(0);
                        callback.markForRefresh(1);
                    }
                }

                @Override
                public void onFailure(String src, FileItemBean fileItemBean) {
                    ToastUtils.show(getString(R.string.album_select_secret_vault_encryption_failed));
                }
            });
        }
    }

    @Override
    public boolean onBackClick(View v) {
        // Returns false while locked, which leaves the back press to the caller.
        if (viewMode != 3) return false;
        lock();
        // The locked mode is reported only after lock has run.
        activity.onViewModeChanged(viewMode, 0);
        return true;
    }

    @Override
    public void onCancelClick(View v) {
        // The first cancel leaves select mode; a cancel outside select mode closes the gallery.
        if (adapter != null && adapter.isEditMode()) activity.resetAdapterSelection(adapter);
        else activity.finish();
    }

    /** Shares the selected items through the system chooser. */
    @Override
    public void onShareClick(View v) {
        ArrayList<Uri> uris = new ArrayList<>();
        // Each selected item's uri is turned into a provider uri, and the read-grant flag lets the
        // chosen app open them.
        for (ThumbnailBean bean : adapter.getSelectedItems()) uris.add(ShareFiles.toProviderUri(bean.getUri()));
        Intent send = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(send, null));
        // The selection is cleared right after the chooser is launched, whatever the user chooses
        // there.
        activity.resetAdapterSelection(adapter);
    }

    @Override
    public void onDeleteClick(View v) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.tip)
                .setMessage(R.string.gallery_delete_dialog_message)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.confirm, (dialog, which) -> deleteSelected())
                .show();
    }

    private void deleteSelected() {
        boolean all = true;
        // The &= operator does not short-circuit, so delete runs on every selected item even after
        // a failure, and all ends up false if any delete failed.
        for (ThumbnailBean bean : adapter.getSelectedItems()) all &= SecretVaultManager.INSTANCE.delete(bean);
        Toast.makeText(activity, all ? R.string.delete_success : R.string.delete_fail, Toast.LENGTH_SHORT).show();
        activity.resetAdapterSelection(adapter);
        // Reloads so the deleted items leave the list.
        reload();
    }

    @Override
    public boolean onKeyPress(int keyCode, KeyEvent event) {
        // Only the back key is handled, and only while the fragment is attached.
        if (!isAdded() || keyCode != KeyEvent.KEYCODE_BACK) return false;
        // Back goes through two steps: the first press leaves select mode and the next one locks
        // the vault.
        if (adapter != null && adapter.isEditMode()) {
            activity.resetAdapterSelection(adapter);
            return true;
        }
        return onBackClick(null);
    }

    @Override
    public ListGridAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void setUpIfAdded() {
        if (isAdded()) onSetup();
    }

    /**
     * A tap is handled by the adapter in this tab, so this callback has nothing to do.
     */
    @Override
    public void onThumbnailSelected(ThumbnailBean bean, int position) {
    }

    @Override
    public void setNeedsRefresh(boolean flag) {
        needsRefresh = flag;
    }

    @Override
    public int getItemCount() {
        // Counts the items of the last load, not the rows of the adapter.
        return items.size();
    }

    public void leaveSelectMode() {
        if (adapter != null) activity.resetAdapterSelection(adapter);
    }

    public void setAllChecked(boolean checked) {
        if (adapter != null) adapter.selectAll(checked);
    }

    /** The vault shares through the system chooser, so it has no share sheet to hide. */
    public void hideShare() {
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Shown, the tab makes the bar follow its lock state. activity is still null if this
        // arrives before onCreate, and then nothing is done.
        if (isVisibleToUser && activity != null) {
            activity.setBottomPanelVisibility(viewMode == 3 ? View.VISIBLE : View.GONE);
        }
    }
}
