/*
 * Runs a three-page media gallery (all items, folders, secret vault) in a ViewPager, with a tab
 * strip and a sliding underline above it. The launching intent sets launchMode. In some modes one
 * tapped item goes back to the caller through setResult. In others the user builds a
 * multi-selection in a bottom strip and hands it to CollageActivity. The fragments report
 * select-mode and count changes through galleryCallback and tabCallback, and the activity updates
 * the shared top panel, share and delete buttons and tab styling from them. buildSections and
 * fillRow turn a list of thumbnails into dated separator entries and fixed-width rows with ad
 * entries between them. readIntent must run before bindViews, permissions are checked in onStart,
 * and the media observer is registered in onResume.
 */
package com.syneno.function.gallery.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.android.absbase.ContextHolder;
import com.android.absbase.receiver.ScreenStatusBroadcastReceiver;
import com.android.absbase.ui.widget.RippleTextView;
import com.android.absbase.utils.DisplayUtils;
import com.android.absbase.utils.PrefsHelper;
import com.android.absbase.utils.ResourceUtils;
import com.android.absbase.utils.TaskRunnable;
import com.android.absbase.utils.ToastUtils;
import com.android.permissions.compat.PermissionCallbacks;
import com.android.permissions.compat.PermissionFactory;
import com.android.permissions.compat.PermissionHelper;
import com.syneno.R;
import com.syneno.ads.AdHelper;
import com.syneno.ads.info.AdInfo;
import com.syneno.app.AppBootstrap;
import com.syneno.app.Base2Activity;
import com.syneno.app.GalleryBaseActivity;
import com.syneno.bean.BitmapBean;
import com.syneno.bean.GallerySeparatorItem;
import com.syneno.bean.SortConfig;
import com.syneno.bean.ThumbnailBean;
import com.syneno.bean.TutorialLocalDataBean;
import com.syneno.billing.BillingActivity;
import com.syneno.function.billing.BillingConfig;
import com.syneno.function.collage.ui.CollageActivity;
import com.syneno.function.edit.ui.SavingVideoAnimationView;
import com.syneno.function.gallery.common.GalleryRowItem;
import com.syneno.function.gallery.ui.adapter.FolderListAdapter;
import com.syneno.function.gallery.ui.adapter.GalleryPagerAdapter;
import com.syneno.function.gallery.ui.adapter.ListGridAdapter;
import com.syneno.function.gallery.utils.GalleryUtils;
import com.syneno.function.guide.GuideHelper;
import com.syneno.function.orientation.BitmapLoader;
import com.syneno.function.store.StoreManager;
import com.syneno.function.tutorial.TutorialManager;
import com.syneno.glide.ImageLoader;
import com.syneno.media.MediaType;
import com.syneno.media.MediaUtils;
import com.syneno.ui.GuideVideoDialog;
import com.syneno.ui.activity.SettingsActivity;
import com.syneno.ui.flow.ad.AdItem;
import com.syneno.ui.view.SecretVaultGuideView;
import com.syneno.utils.FontUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Implements PermissionCallbacks so that permissionHelper can report the outcome of the storage
 * and camera request back through onPermissionsGranted and onPermissionsDenied.
 */
public class GalleryActivity extends Base2Activity implements PermissionCallbacks {

    private static final String TAG = "GalleryActivity";
    /**
     * These static labels are read from ContextHolder when the class loads, and onStart reassigns
     * them from getString on each start. buildSections uses them as offsetMap keys, while the
     * instance *Text fields hold the text shown on the separators.
     */
    public static         String       todayLabel        = ContextHolder.getContext().getString(R.string.today);
    public static         String       yesterdayLabel    = ContextHolder.getContext().getString(R.string.yesterday);
    public static         String       thisMonthLabel    = ContextHolder.getContext().getString(R.string.this_month);
    /**
     * Used to build offsetMap keys: "sponsored_<adIndex>" marks a standalone ad entry, and
     * "<section key>_ad" holds how many ads fillRow placed inside that section.
     */
    public static         String       sponsoredTag      = "sponsored";
    public static         String       adTag             = "ad";
    private               int          bottomPadding;
    private               ImageView    superscriptView;
    private               androidx.appcompat.app.AlertDialog dialog;
    private               View         checkedTopPanel;
    private               View         selectBanner;
    private               GalleryPagerAdapter pagerAdapter;
    private               View         numLayout;
    private               RippleTextView selectNextButton;
    private               String             backgroundName;
    private               String             backgroundTag;
    private               GuideVideoDialog   guideDialog;
    private               boolean            hasPreloadData;
    private               PrefsHelper        preferences;
    private               PageChangeListener pageListener;
    public                GalleryViewPager   viewPager;
    private               TextView           numText;
    private               LinearLayout       selectedLayout;
    private               androidx.appcompat.app.AlertDialog tipsDialog;
    private               ContentObserver    mediaObserver;
    private               HorizontalScrollView selectedScrollView;
    private               ImageView            settingsButton;
    private               float                albumMarginLeft;
    private               ArrayList<ThumbnailBean> preloadThumbnails;
    private               AdHelper                 adHelper;
    private               View                     bottomLine;
    private               ImageView                deleteButton;
    private               ImageView                backButton;
    private               ImageView                shareButton;
    private               TextView                 secretVaultTab;
    private               LinearLayout             selectLayout;
    public                TextView                 titleText;
    private               RelativeLayout    contentLayout;
    private               int               defaultBtnColor;
    private               SecretVaultFragment secretVaultFragment;
    private               int                 selectedTextColor;
    private               List<SelectedItem>  selectedItems;
    private               ArrayList<GalleryBaseActivity> fragmentList;
    private               RippleTextView      deleteAllButton;
    private               int                 textColor;
    private               Unbinder                 unbinder;
    private               View                     topPanel;
    private               ImageView                cancelButton;
    private               String                   entranceMain;
    private               Animation[]              slideAnimations;
    private               View                     redDot;
    private               TextView                 myAlbumTab;
    public                SavingVideoAnimationView savingVideoView;
    private               ScreenReceiver           screenReceiver;
    private               int                      requiredCount;
    /**
     * Always holds all three fragments in tab order (gallery, folders, vault), so
     * fragments.get(currentTab) and the casts at indexes 1 and 2 hold whatever the pager shows.
     * fragmentList holds only the pages the adapter shows, and the vault is removed from it when
     * hidden.
     */
    private               ArrayList<GalleryBaseActivity> fragments;
    private               RelativeLayout    guideLayout;
    private               ImageView         crownButton;
    private               TextView          otherAlbumTab;
    private               Boolean           toPrivateAlbum;
    private               View              lineLayout;
    private               TextView          selectTips;
    private               String            collageTitle;
    private               TextView          selectCount;
    private               SecretVaultGuideView secretVaultGuide;
    /**
     * Index into fragments: 0 is the gallery, 1 the folder page and 2 the vault. It is set by
     * selectTab and selectTabSilently, and bindViews first reads it from the "type" extra.
     */
    private int                      currentTab      = 0;
    /**
     * maxPhotoCount caps the total size of selectedBitmaps, videos included. maxVideoCount caps
     * only video and GIF entries, as checked in canAddMedia.
     */
    public  int                      maxPhotoCount   = 30;
    public  int                      maxVideoCount   = 4;
    /**
     * Bottom padding given to the pager: selectPanelHeight while the selected-items strip is
     * shown, normalPanelHeight while only the bottom bar is. refreshSelectUi switches
     * bottomPadding between the two.
     */
    private int                      selectPanelHeight = DisplayUtils.dpToPx(169.0F);
    private int                      normalPanelHeight = DisplayUtils.dpToPx(70.0F);
    public  boolean                  secretVaultNeedHide = false;
    private String   todayText     = todayLabel;
    private String   yesterdayText = yesterdayLabel;
    private String   thisMonthText = thisMonthLabel;
    private boolean  allSelected         = false;
    private boolean  savingVideoShowing  = false;
    /**
     * readIntent assigns 0 for an unknown action, 1 for PICK, 2 for GET_CONTENT, 4 for the
     * select-to-collage action and 5 for the change-image action. The isModeX helpers each compare
     * against one value.
     */
    private int      launchMode          = 0;
    private String   mimeType            = null;
    private int      pendingIndex        = -1;
    /**
     * checkedCountBase is the count a fragment reported when its select mode changed, and
     * checkedCount is the latest count. With a base of 3 and a current count of 5,
     * getCheckedCountDiff returns 2.
     */
    private int checkedCountBase = 0;
    private int checkedCount     = 0;
    /**
     * The ordered multi-selection that feeds the bottom strip and the Next button. Each entry has
     * a matching SelectedItem and strip view made in addSelectedBitmap.
     */
    private ArrayList<BitmapBean> selectedBitmaps = new ArrayList<>();
    private boolean allowEmpty  = true;
    private boolean adsEnabled  = true;
    private String  emptyText   = "";
    private boolean fromSecretVault = false;
    private PermissionHelper permissionHelper = PermissionFactory.INSTANCE.create();
    /**
     * Both permissions are requested together in onStart. If either is permanently denied,
     * onPermissionsDenied opens the app settings page.
     */
    private String[] storagePermissions = {"android.permission.WRITE_EXTERNAL_STORAGE",
            "android.permission.CAMERA"};
    private int  funType   = 0;
    private boolean showCrown = false;
    /**
     * Given to every fragment. When the current tab's page view is created, selectTab is rerun so
     * that the title, colors and underline match it.
     */
    private com.syneno.function.gallery.ui.PageChangeListener tabCallback = new com.syneno.function.gallery.ui.PageChangeListener() {
        @Override
        public void onPageViewCreated(int pos) {
            if (pos == currentTab) {
                selectTab(currentTab);
            }
        }

        @Override
        public void markForRefresh(int pos) {
            // On the folder page, view mode 1 (inside one folder, according to updateTabStyle)
            // updates the folder selection at once, and any other mode only flags a refresh.
            if (pos == 1) {
                GalleryFolderFragment fragment = (GalleryFolderFragment) fragments.get(1);
                if (fragment.getViewMode() == 1) fragment.updateFolderSelection(true);
                else {
                    fragment.setNeedsRefresh(true);
                }
            }
            // The else below also runs for pos 0 and 1. So tab 1 always gets setNeedsRefresh(true)
            // as well, after the branch above.
            if (pos == 2) {
                // The vault page is not flagged while it is in view mode 3, the mode in which the
                // settings button acts as back.
                SecretVaultFragment fragment = (SecretVaultFragment) fragments.get(2);
                if (fragment.getViewMode() != 3) fragment.setNeedsRefresh(true);
            } else fragments.get(pos).setNeedsRefresh(true);
        }
    };
    /**
     * Gets select-mode and count reports from all three fragments, swaps the normal and checked
     * top panels, and enables or dims share and delete for the current tab.
     */
    private ScrollSelectionListener galleryCallback = new ScrollSelectionListener() {
        @Override
        public void onSelectModeChanged(boolean enabled) {
            if (enabled) {
                // INVISIBLE rather than GONE keeps the normal panel's space, so the layout does
                // not shift while the checked panel covers it.
                topPanel.setVisibility(View.INVISIBLE);
                checkedTopPanel.setVisibility(View.VISIBLE);
            } else {
                topPanel.setVisibility(View.VISIBLE);
                checkedTopPanel.setVisibility(View.GONE);
            }
        }

        @Override
        public void onSelectModeChangedAt(boolean enabled, int count) {
            // Kept as the base for getCheckedCountDiff.
            checkedCountBase = count;
        }

        @Override
        public void onAllSelectChangedAt(boolean all, int count) {
            checkedCount = count;
            // Shows selected over total for the current tab. For example, 3 checked of 40 items
            // reads "3/40".
            numText.setText(count + "/" + fragments.get(currentTab).getItemCount());
            if (currentTab == 0) {
                // At zero, the gallery tab dims share and delete to alpha 0.6, disables them and
                // leaves its adapter's edit mode, which also clears allSelected. A nonzero count
                // restores full alpha.
                if (count == 0) {
                    shareButton.setAlpha(0.6f);
                    shareButton.setEnabled(false);
                    deleteButton.setAlpha(0.6f);
                    deleteButton.setEnabled(false);
                    ListGridAdapter adapter = fragments.get(currentTab).getAdapter();
                    if (adapter != null) resetAdapterSelection(adapter);
                } else {
                    shareButton.setAlpha(1f);
                    deleteButton.setAlpha(1f);
                    shareButton.setEnabled(true);
                    deleteButton.setEnabled(true);
                }
            } else if (currentTab == 1) {
                GalleryFolderFragment fragment = (GalleryFolderFragment) fragments.get(currentTab);
                // In folder mode 1 and vault mode 3 both share and delete follow the count. In the
                // other modes only delete is toggled, since updateTabStyle hides share there. A
                // count of zero makes the fragment leave select mode in either case.
                if (fragment.getViewMode() == 1) {
                    if (count == 0) {
                        shareButton.setAlpha(0.6f);
                        shareButton.setEnabled(false);
                        deleteButton.setAlpha(0.6f);
                        deleteButton.setEnabled(false);
                        fragment.leaveSelectMode();
                    } else {
                        shareButton.setAlpha(1f);
                        deleteButton.setAlpha(1f);
                        shareButton.setEnabled(true);
                        deleteButton.setEnabled(true);
                    }
                } else {
                    if (count == 0) {
                        deleteButton.setAlpha(0.6f);
                        deleteButton.setEnabled(false);
                        fragment.leaveSelectMode();
                    } else {
                        deleteButton.setAlpha(1f);
                        deleteButton.setEnabled(true);
                    }
                }
            } else if (currentTab == 2) {
                SecretVaultFragment fragment = (SecretVaultFragment) fragments.get(currentTab);
                if (fragment.getViewMode() == 3) {
                    if (count == 0) {
                        shareButton.setAlpha(0.6f);
                        shareButton.setEnabled(false);
                        deleteButton.setAlpha(0.6f);
                        deleteButton.setEnabled(false);
                        fragment.leaveSelectMode();
                    } else {
                        shareButton.setAlpha(1f);
                        deleteButton.setAlpha(1f);
                        shareButton.setEnabled(true);
                        deleteButton.setEnabled(true);
                    }
                } else {
                    if (count == 0) {
                        deleteButton.setAlpha(0.6f);
                        deleteButton.setEnabled(false);
                        fragment.leaveSelectMode();
                    } else {
                        deleteButton.setAlpha(1f);
                        deleteButton.setEnabled(true);
                    }
                }
            }
        }

        @Override
        public void onAllSelectChanged(boolean all) {
            // Mirrors the fragment's state, so that tapping num_layout flips from what the
            // fragment actually shows.
            allSelected = all;
        }
    };
    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The screen action is registered on this receiver but ignored here. Only
            // "action_refresh_gallery" marks all three tabs for refresh.
            if (!intent.getAction().equals(ScreenStatusBroadcastReceiver.getScreenAction())) {
                // Each of the three markForRefresh calls takes the per-tab branch in tabCallback,
                // so the folder and vault pages keep their view-mode exceptions.
                if (intent.getAction().equals("action_refresh_gallery")) {
                    tabCallback.markForRefresh(0);
                    tabCallback.markForRefresh(1);
                    tabCallback.markForRefresh(2);
                }
            }
        }
    };
    private boolean hasSelected = true;

    /**
     * The collage action becomes launchMode 4 in readIntent, which shows the selection strip and
     * leaves ads enabled. entranceMain and the vault flag are read back from the extras.
     */
    public static void startCollagePicker(Context context, String entranceMain, boolean formSecretVaultSetting) {
        Intent intent = new Intent("intent_action_select_image_to_collage");
        intent.setComponent(new ComponentName(context, GalleryActivity.class));
        intent.setType("image/*");
        intent.putExtra("form_secret_vault_setting", formSecretVaultSetting);
        intent.putExtra("entrance_main", entranceMain);
        context.startActivity(intent);
    }

    /**
     * Same launch with "toPrivateAlbum" added, which makes onAttachedToWindow switch to the vault
     * tab and clear the new-album dot.
     */
    public static void startPrivateAlbumPicker(Context context, String entranceMain, boolean formSecretVaultSetting, boolean toPrivateAlbum) {
        Intent intent = new Intent("intent_action_select_image_to_collage");
        intent.setComponent(new ComponentName(context, GalleryActivity.class));
        intent.setType("image/*");
        intent.putExtra("form_secret_vault_setting", formSecretVaultSetting);
        intent.putExtra("entrance_main", entranceMain);
        intent.putExtra("toPrivateAlbum", toPrivateAlbum);
        context.startActivity(intent);
    }

    /**
     * funType is passed on to all three fragments in bindViews and later to every CollageActivity
     * start.
     */
    public static void startFunctionPicker(Context context, String entranceMain, boolean formSecretVaultSetting, int funType) {
        Intent intent = new Intent("intent_action_select_image_to_collage");
        intent.setComponent(new ComponentName(context, GalleryActivity.class));
        intent.setType("image/*");
        intent.putExtra("form_secret_vault_setting", formSecretVaultSetting);
        intent.putExtra("entrance_main", entranceMain);
        intent.putExtra("fun_type", funType);
        context.startActivity(intent);
    }

    /**
     * The change-image action becomes launchMode 5. It is a pick mode without ads, and
     * onThumbnailSelected returns the tapped item to this request code.
     */
    public static void startChangeImagePicker(Activity activity, int requestCode) {
        Intent intent = new Intent("intent_action_change_image_to_collage");
        intent.setComponent(new ComponentName(activity, GalleryActivity.class));
        intent.setType("image/*");
        activity.startActivityForResult(intent, requestCode);
    }

    public static void startContentPicker(Activity activity, int requestCode) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setComponent(new ComponentName(activity, GalleryActivity.class));
        intent.setType("image/*");
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * PICK becomes launchMode 1 and behaves like GET_CONTENT for mime handling and the returned
     * result.
     */
    public static void startForSelectImage(Activity activity, int requestCode) {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setComponent(new ComponentName(activity, GalleryActivity.class));
        intent.setType("image/*");
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * "secretVaultNeedHide" makes updateSecretVaultVisibility remove the vault tab. The combined
     * type string is resolved through MediaUtils in getPickMode.
     */
    public static void startSecretVaultPicker(Activity activity, int request) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setComponent(new ComponentName(activity, GalleryActivity.class));
        intent.setType("video/*;image/*");
        intent.putExtra("secretVaultNeedHide", true);
        activity.startActivityForResult(intent, request);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getContentResolver().unregisterContentObserver(mediaObserver);
        // A throw while unregistering refreshReceiver is caught, so the rest of the cleanup still
        // runs.
        try {
            unregisterReceiver(refreshReceiver);
        } catch (Throwable th) {
            th.printStackTrace();
        }
        if (unbinder != null) unbinder.unbind();
        if (adHelper != null) adHelper.release();
        if (selectLayout != null) {
            selectLayout.animate().cancel();
        }
        GalleryUtils.INSTANCE.release();
        unregisterReceiver(screenReceiver);
    }

    @Override
    public void onBackPressed() {
        // While the saving overlay is up, back only hides it and dismisses the vault guide saved
        // by handleIntent, and the activity stays open.
        if (savingVideoShowing) {
            hideSavingVideo();
            if (secretVaultGuide != null) {
                secretVaultGuide.dismiss();
                secretVaultGuide = null;
            }
            return;
        }
        Intent intent = getIntent();
        if (intent != null && TextUtils.equals(intent.getAction(), "intent_action_change_image_to_collage")) {
            super.onBackPressed();
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle saveInstanceState) {
        // Passing null instead of the saved bundle means no saved fragment state is restored, and
        // bindViews builds the three fragments anew.
        super.onCreate(null);
        setContentView(R.layout.activity_gallery);
        unbinder = ButterKnife.bind(this);
        AppBootstrap.INSTANCE.setFirstLaunch(false);
        // Must come before bindViews, which reads launchMode through the isModeX checks and reads
        // funType when it creates the fragments.
        readIntent();
        bindViews();
        setUpNoop();
        IntentFilter intentfilter = new IntentFilter();
        intentfilter.addAction(ScreenStatusBroadcastReceiver.getScreenAction());
        intentfilter.addAction("action_refresh_gallery");
        // Lets any sender of "action_refresh_gallery" mark all three tabs for refresh while the
        // activity lives.
        registerReceiver(refreshReceiver, intentfilter);
        // Runs after bindViews because it edits fragmentList and pagerAdapter, which bindViews
        // creates.
        updateSecretVaultVisibility();
        // StoreManager is refreshed only when write storage is already granted.
        // onPermissionsGranted repeats the same check for a later grant.
        if (permissionHelper.hasPermissions(this,
                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"})) {
            StoreManager.getInstance().refresh();
        }
        // A separate receiver forwards screen-off and user-present events to StoreManager until
        // onDestroy.
        screenReceiver = new ScreenReceiver();
        IntentFilter intentfilter2 = new IntentFilter();
        intentfilter2.addAction("android.intent.action.SCREEN_OFF");
        intentfilter2.addAction("android.intent.action.USER_PRESENT");
        registerReceiver(screenReceiver, intentfilter2);
    }

    public String getPickMode() {
        int pickMode = 1;
        if (isPickMode()) {
            if (isModeTen()) pickMode = 1;
            else if (isModeFive()) pickMode = 4;
            else if (isModeSixteen() || isModeFifteen()) {
                // Modes 15 and 16 keep the default 1 while allowEmpty is true and give 4 only when
                // it is false.
                if (!allowEmpty) pickMode = 4;
            } else if (isModeSix() || isModeSeven()) {
                // Modes 6 and 7 give 3 only on API 18 (JELLY_BEAN_MR2) and above, and otherwise
                // keep 1.
                if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)) {
                    pickMode = 3;
                }
            } else if (isModeEleven()) {
                pickMode = 1;
            } else if (isModeFour()) pickMode = 0;
            else if (!isModeFourteen() && !isModeThirteen()) {
                // Modes 13 and 14 skip this branch and keep 1. For other pick modes an empty mime
                // type gives 0, and a type that is neither image nor video by MediaUtils also
                // gives 0.
                String mimeType = getMimeType();
                if (!TextUtils.isEmpty(mimeType)) {
                    if (mimeType.equalsIgnoreCase("image/*") || MediaUtils.isImage(MediaUtils.toExtension(mimeType)))
                        pickMode = 1;
                    else if (mimeType.equalsIgnoreCase("video/*") || MediaUtils.isVideo(MediaUtils.toExtension(mimeType)))
                        pickMode = 2;
                    else pickMode = 0;
                } else pickMode = 0;
            }
        } else pickMode = 0;
        return String.valueOf(pickMode);
    }

    public String getMimeType() {
        return mimeType;
    }

    /**
     * True for every launchMode from 1 to 16, false for 0 and anything else. Mode 4 counts as a
     * pick mode too, so callers that mean "return one item" also exclude isModeFour.
     */
    public boolean isPickMode() {
        return launchMode == 2 || launchMode == 1 || launchMode == 3 || launchMode == 4 || launchMode == 14
                || launchMode == 5 || launchMode == 6 || launchMode == 7 || launchMode == 8 || launchMode == 9
                || launchMode == 12 || launchMode == 10 || launchMode == 11 || launchMode == 13 || launchMode == 15
                || launchMode == 16;
    }

    public boolean isModeThree() {
        return launchMode == 3;
    }

    public boolean isModeSix() {
        return launchMode == 6;
    }

    public boolean isModeTen() {
        return launchMode == 10;
    }

    public boolean isModeEleven() {
        return launchMode == 11;
    }

    public boolean isModeSeven() {
        return launchMode == 7;
    }

    public boolean isModeFour() {
        return launchMode == 4;
    }

    public boolean isModeFourteen() {
        return launchMode == 14;
    }

    public boolean isModeThirteen() {
        return launchMode == 13;
    }

    public boolean isModeFifteen() {
        return launchMode == 15;
    }

    public boolean isModeFive() {
        return launchMode == 5;
    }

    public boolean isModeSixteen() {
        return launchMode == 16;
    }

    public boolean isModeEight() {
        return launchMode == 8;
    }

    public boolean isModeNine() {
        return launchMode == 9;
    }

    public boolean isModeTwelve() {
        return launchMode == 12;
    }

    public void setAdsEnabled(boolean enabled) {
        adsEnabled = enabled;
    }

    @Override
    protected boolean isAdEnabled() {
        if (!adsEnabled) {
            return false;
        }
        return super.isAdEnabled();
    }

    private void readIntent() {
        Intent intent = getIntent();
        String action = intent.getAction();
        // These two flags are read for every action, and getBooleanExtra falls back to false when
        // they are absent.
        secretVaultNeedHide = intent.getBooleanExtra("secretVaultNeedHide", false);
        toPrivateAlbum = intent.getBooleanExtra("toPrivateAlbum", false);
        if (Intent.ACTION_GET_CONTENT.equals(action)) {
            launchMode = 2;
            mimeType = intent.getType();
            // The returned code is not stored. Later calls recompute it from launchMode and
            // mimeType.
            getPickMode();
        } else if (Intent.ACTION_PICK.equals(action)) {
            launchMode = 1;
            mimeType = intent.getType();
            getPickMode();
        } else if ("intent_action_select_image_to_collage".equals(action)) {
            launchMode = 4;
            mimeType = intent.getType();
        } else if ("intent_action_change_image_to_collage".equals(action)) {
            launchMode = 5;
            mimeType = intent.getType();
        } else {
            launchMode = 0;
            mimeType = null;
        }
        entranceMain = intent.getStringExtra("entrance_main");
        fromSecretVault = intent.getBooleanExtra("form_secret_vault_setting", false);
        funType = intent.getIntExtra("fun_type", 0);
        // Launches that hand a result back to a caller run without ads. Of the values listed,
        // readIntent itself assigns 1, 2 and 5.
        if ((launchMode == 1) || (launchMode == 2) || (launchMode == 15) || (launchMode == 5) || (launchMode == 16)) {
            adsEnabled = false;
        }
    }

    public void showSavingVideo() {
        // The overlay runs a 6000 ms (six-second) save animation. savingVideoShowing lets
        // onBackPressed close it before anything else.
        savingVideoView.setVisibility(View.VISIBLE);
        savingVideoView.show();
        savingVideoView.startSaving(6000L);
        savingVideoShowing = true;
    }

    public void hideSavingVideo() {
        savingVideoView.hide();
        savingVideoShowing = false;
    }

    private void bindViews() {
        // Binds views and then builds the mode-dependent bottom panel, the three fragments and the
        // pager, any preloaded item and the initial tab styling, in that order, so later steps can
        // use what earlier ones set.
        savingVideoView = findViewById(R.id.saving_video_anim_view);
        savingVideoView.setCancelClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideSavingVideo();
            }
        });
        preferences = PrefsHelper.getInstance();
        guideDialog = new GuideVideoDialog(this);
        redDot = findViewById(R.id.red_dot);
        // The red dot stays until "album_new_tag" turns false, either when the vault guide dialog
        // reports back or when the activity opens straight to the vault.
        if (preferences.getBoolean("album_new_tag", true)) {
            redDot.setVisibility(View.VISIBLE);
        } else redDot.setVisibility(View.GONE);
        defaultBtnColor = getResources().getColor(R.color.default_btn_color_filter);
        albumMarginLeft = getResources().getDimension(R.dimen.album_margin_left);
        contentLayout = findViewById(R.id.content);
        viewPager = findViewById(R.id.viewpager);
        titleText = findViewById(R.id.title);
        titleText.setOnClickListener(new MultiClickListener() {
            @Override
            public void onMultiClick(View view) {
                // A VIP user can reveal the vault with a multi-click on the title. Setting
                // secretVaultNeedHide first means later multi-clicks do nothing until onResume
                // resets it.
                if (AppBootstrap.INSTANCE.isVip() && !secretVaultNeedHide) {
                    secretVaultNeedHide = true;
                    showSecretVaultTab(true);
                }
            }
        });
        backButton = findViewById(R.id.back);
        int color = ResourceUtils.getColor(R.color.default_btn_color_filter);
        backButton.setColorFilter(color);
        guideLayout = findViewById(R.id.guide_layout);
        topPanel = findViewById(R.id.top_panel);
        selectBanner = findViewById(R.id.select_banner);
        checkedTopPanel = findViewById(R.id.checked_top_panel);
        cancelButton = findViewById(R.id.cancel);
        settingsButton = findViewById(R.id.btn_settings);
        crownButton = findViewById(R.id.btn_crown);
        // The crown needs showCrown, no subscription and billing enabled all at once, and is
        // otherwise GONE.
        if (showCrown && !AppBootstrap.INSTANCE.isSubscribed() && BillingConfig.INSTANCE.isBillingEnabled()) {
            crownButton.setVisibility(View.VISIBLE);
        } else crownButton.setVisibility(View.GONE);
        numLayout = findViewById(R.id.num_layout);
        numText = findViewById(R.id.num);
        superscriptView = findViewById(R.id.superscript);
        shareButton = findViewById(R.id.share);
        deleteButton = findViewById(R.id.delete);
        selectLayout = findViewById(R.id.select_layout);
        bottomLine = findViewById(R.id.line_bottom);
        selectedScrollView = findViewById(R.id.scrollView);
        selectedLayout = findViewById(R.id.scrollView_layout);
        selectTips = findViewById(R.id.select_tips);
        selectNextButton = findViewById(R.id.select_next);
        selectCount = findViewById(R.id.select_count);
        FontUtils.applyCountFont(selectNextButton);
        // The hint is formatted with the current cap, 30 unless maxPhotoCount was changed before
        // this point.
        selectTips.setText(getString(R.string.album_select_photos_tips, maxPhotoCount));
        // Modes 4 and 8 and modes 13 to 15 show the selection panel and its divider. Any other
        // pick mode hides them and the settings button and shows a tinted back button instead.
        if (isModeFour() || isModeEight()) {
            selectLayout.setVisibility(View.VISIBLE);
            bottomLine.setVisibility(View.VISIBLE);
            if (isModeEight()) selectNextButton.setText(R.string.set_custom_lock_background);
        } else if (isModeFourteen() || isModeFifteen() || isModeThirteen()) {
            selectLayout.setVisibility(View.VISIBLE);
            bottomLine.setVisibility(View.VISIBLE);
            if (isModeFifteen()) selectNextButton.setText(R.string.set_custom_lock_background);
        } else if (isPickMode()) {
            (selectLayout).setVisibility(View.GONE);
            (bottomLine).setVisibility(View.GONE);
            (backButton).setVisibility(View.VISIBLE);
            (backButton).setColorFilter(defaultBtnColor);
            (settingsButton).setVisibility(View.GONE);
        }
        deleteAllButton = findViewById(R.id.select_delete_all);
        FontUtils.applyTabFont(deleteAllButton);
        myAlbumTab = findViewById(R.id.my_album);
        otherAlbumTab = findViewById(R.id.other_album);
        secretVaultTab = findViewById(R.id.secret_vault);
        lineLayout = findViewById(R.id.line_layout);
        pageListener = new PageChangeListener();
        viewPager.setOnPageChangeListener(pageListener);
        selectedTextColor = getResources().getColor(R.color.gallery_select_banner_selected_text_color);
        textColor = getResources().getColor(R.color.gallery_select_banner_text_color);
        // All three fragments get the same tutorial bean and funType.
        TutorialLocalDataBean bean = TutorialManager.INSTANCE.getTutorialById("203");
        GalleryFragment galleryFragment = GalleryFragment.newInstance(funType, bean);
        GalleryFolderFragment folderFragment = GalleryFolderFragment.newInstance(funType, bean);
        secretVaultFragment = SecretVaultFragment.newInstance(funType, bean);
        // Both callbacks go to every fragment, so all pages report into the same counts, panels
        // and buttons.
        galleryFragment.setListeners(galleryCallback, tabCallback);
        folderFragment.setCallbacks(galleryCallback, tabCallback);
        secretVaultFragment.setListeners(galleryCallback, tabCallback);
        fragments = new ArrayList<>();
        fragments.add(galleryFragment);
        fragments.add(folderFragment);
        fragments.add(secretVaultFragment);
        fragmentList = new ArrayList<>();
        fragmentList.add(galleryFragment);
        fragmentList.add(folderFragment);
        // A VIP user starts without the vault page in the pager. updateSecretVaultVisibility,
        // called from onCreate right after, adds or removes it again based on VIP status and
        // secretVaultNeedHide.
        if (!AppBootstrap.INSTANCE.isVip()) {
            fragmentList.add(secretVaultFragment);
        }
        pagerAdapter = new GalleryPagerAdapter(getSupportFragmentManager(), fragmentList);
        // An offscreen limit of count minus 1 keeps every page alive. For example, 3 pages give a
        // limit of 2, so switching tabs never recreates a fragment view.
        viewPager.setOffscreenPageLimit(pagerAdapter.getCount() - 1);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCanScroll(true);
        viewPager.setPadding(0, 0, 0, normalPanelHeight);
        Intent intent = getIntent();
        // The "type" extra picks the starting tab. selectTab later applies it when tabCallback
        // reports that page's view as created.
        currentTab = intent.getIntExtra("type", 0);
        hasPreloadData = intent.getBooleanExtra("with_data", false);
        // A preloaded BitmapBean from the "data" extra is copied into a one-element ThumbnailBean
        // list. If the extra is missing, the flag is cleared and the list dropped.
        if (hasPreloadData) {
            preloadThumbnails = new ArrayList<>(1);
            BitmapBean data = intent.getParcelableExtra("data");
            if (data != null) {
                ThumbnailBean thumbnailBean = new ThumbnailBean();
                thumbnailBean.setUri(data.uri);
                thumbnailBean.setMediaType(data.type);
                thumbnailBean.setExtra(data.getExtra());
                thumbnailBean.setName(data.name);
                thumbnailBean.setSource(data.source);
                preloadThumbnails.add(thumbnailBean);
            } else {
                hasPreloadData = false;
                preloadThumbnails = null;
            }
        }
        // With hasSelected starting true and selectedBitmaps empty, this first call takes the
        // collapse branch: bottomPadding becomes normalPanelHeight, the strip hides and the Next
        // button gets its unselected background.
        refreshSelectUi();
        FontUtils.applyTabFont(myAlbumTab, otherAlbumTab, secretVaultTab, titleText);
        FontUtils.applyCountFont(numText, selectTips);
        refreshTabs();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Opening straight into the vault marks the new-album tag as seen. The underline placement
        // is posted, so it runs after layout when the vault tab's window position is known.
        if (toPrivateAlbum) {
            redDot.setVisibility(View.GONE);
            selectTab(2);
            PrefsHelper.getInstance().putBoolean("album_new_tag", false);
            secretVaultTab.post(() -> selectSecretVaultTab());
        }
    }

    private void selectSecretVaultTab() {
        pageListener.restorePosition(2);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new launch from "main" clears the old multi-selection before the guide is re-evaluated
        // for the new intent.
        entranceMain = intent.getStringExtra("entrance_main");
        if (TextUtils.equals(entranceMain, "main")) resetSelection();
        handleIntent(intent);
    }

    @OnClick(R.id.num_layout)
    void onNumLayoutClicked() {
        // Share panels are hidden on every page before flipping allSelected and applying it to the
        // current tab.
        clearSelectionStates();
        allSelected = !allSelected;
        setAllSelected(allSelected);
    }

    @OnClick(R.id.back)
    void onBackBtnClicked() {
        // The current fragment gets the back click first, for example to leave a folder, and the
        // activity finishes only when the fragment does not consume it.
        if (!(fragments.get(currentTab)).onBackClick(backButton)) {
            finish();
        }
    }

    @OnClick(R.id.cancel)
    void onCancelBtnClicked() {
        (fragments.get(currentTab)).onCancelClick(cancelButton);
    }

    @OnClick(R.id.share)
    void onShareBtnClicked() {
        (fragments.get(currentTab)).onShareClick(shareButton);
    }

    @OnClick(R.id.delete)
    void onDeleteBtnClicked() {
        // Share panels are closed before the current fragment starts its delete flow.
        clearSelectionStates();
        (fragments.get(currentTab)).onDeleteClick(deleteButton);
    }

    @OnClick(R.id.my_album)
    void onAlbumBtnClicked() {
        if (currentTab != 0) selectTab(0);
    }

    @OnClick(R.id.btn_crown)
    void onAlbumBtnCrown() {
        BillingActivity.start(this, "gallery-crown");
    }

    @OnClick(R.id.btn_settings)
    void onSettingsBtnClicked() {
        // Inside a folder (tab 1, mode 1) or in vault mode 3 the settings button shows a back
        // icon, so the click is routed to the fragment's back handling instead of opening
        // settings.
        if (currentTab == 1 && ((GalleryFolderFragment) fragments.get(1)).getViewMode() == 1) {
            (fragments.get(currentTab)).onBackClick(backButton);
            return;
        }
        if (currentTab == 2 && ((SecretVaultFragment) fragments.get(2)).getViewMode() == 3) {
            (fragments.get(currentTab)).onBackClick(backButton);
            return;
        }
        SettingsActivity.start(this);
        overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_no_animation);
    }

    @OnClick(R.id.other_album)
    void onOtherAlbumBtnClicked() {
        if (currentTab != 1) {
            clearSelectionStates();
            selectTab(1);
        }
    }

    @OnClick(R.id.secret_vault)
    void onSecretVaultBtnClicked() {
        // The first vault tap, while "album_new_tag" is still true, shows the vault tutorial
        // video. The tag is only cleared when the dialog listener fires, but the dot is hidden at
        // once.
        if (PrefsHelper.getInstance().getBoolean("album_new_tag", true)) {
            guideDialog.bind(TutorialManager.INSTANCE.getTutorialById("204"));
            guideDialog.show();
            guideDialog.setListener(() -> markAlbumTagSeen());
        }
        redDot.setVisibility(View.GONE);
        if (currentTab != 2) selectTab(2);
    }

    private void markAlbumTagSeen() {
        preferences.putBoolean("album_new_tag", false);
    }

    /**
     * Does nothing when selectLayout already has the requested visibility. Showing it clears any
     * translation left by onPageScrolled and restores bottomPadding, and hiding it drops the pager
     * padding to 0.
     */
    public void setBottomPanelVisibility(int visibility) {
        if (viewPager != null) {
            if (selectLayout != null) {
                if (selectLayout.getVisibility() == visibility) return;
                else {
                    if (visibility == View.VISIBLE) {
                        selectLayout.setTranslationY(0f);
                        viewPager.setPadding(0, 0, 0, bottomPadding);
                    } else viewPager.setPadding(0, 0, 0, 0);
                    selectLayout.setVisibility(visibility);
                }
            }
        }
    }

    @OnClick(R.id.select_next)
    void onSelectNextBtnClicked() {
        // Next needs at least one selected item, and otherwise shows a toast. The chosen action
        // runs after a possible interstitial through runAfterAd.
        if (selectedBitmaps != null && selectedBitmaps.size() > 0) {
            runAfterAd(new TaskRunnable(1) {
                @Override
                public void run() {
                    // Mode 13 uses request code 108 and the other collage starts use 106.
                    // onActivityResult finishes this activity when either returns RESULT_OK.
                    if (isModeThirteen()) {
                        if (TextUtils.isEmpty(collageTitle)) {
                            CollageActivity.startCollage(GalleryActivity.this, selectedBitmaps, 108, entranceMain, funType);
                        } else if ((selectedBitmaps.size() == requiredCount)) {
                            CollageActivity.startWithTemplate(GalleryActivity.this, selectedBitmaps, collageTitle, 108, entranceMain, funType);
                        } else {
                            // When fewer items are picked than the template needs, the last pick
                            // is repeated to fill it. With requiredCount 4 and picks [a, b], the
                            // list becomes [a, b, b, b].
                            BitmapBean pendingBean = selectedBitmaps.get(selectedBitmaps.size() - 1);
                            ArrayList list = new ArrayList<>(requiredCount);
                            list.addAll(selectedBitmaps);
                            for (int i1 = selectedBitmaps.size(); i1 < requiredCount; i1++) list.add(pendingBean);
                            CollageActivity.startWithTemplate(GalleryActivity.this, list, collageTitle, 108, entranceMain, funType);
                        }
                    } else if (!isModeFourteen()) {
                        // Mode 15 returns the selection in an "images" bundle on the launching
                        // intent and finishes. Mode 14 falls through both branches and does
                        // nothing.
                        if (isModeFifteen()) {
                            Intent intent = getIntent();
                            Bundle bundle = new Bundle();
                            bundle.putParcelableArrayList("images", selectedBitmaps);
                            intent.putExtra("images", bundle);
                            setResult(Activity.RESULT_OK, intent);
                            finish();
                        } else if (backgroundName != null) {
                            CollageActivity.startWithBackground(GalleryActivity.this, selectedBitmaps, backgroundName, backgroundTag, 106, funType);
                        } else {
                            CollageActivity.startCollage(GalleryActivity.this, selectedBitmaps, 106, entranceMain, funType);
                        }
                    }
                }
            });
        } else {
            ToastUtils.show(getResources().getString(R.string.at_least_one_photo));
        }
    }

    /**
     * Without an ad helper, or when showAd returns false, the task runs at once. Otherwise showAd
     * is given the task to run.
     */
    public void runAfterAd(TaskRunnable k) {
        if (adHelper == null || !adHelper.showAd(k, "gallery")) {
            k.execute();
        }
    }

    /**
     * hasSelected tracks whether the strip is expanded, so the slide animations and padding
     * changes run only when the count crosses between 0 and 1 or more. Delete-all is hidden below
     * 2 items, and the count label is refreshed on every call.
     */
    private void refreshSelectUi() {
        if (selectedBitmaps == null) return;
        if (selectCount != null) (selectCount).setText("" + selectedBitmaps.size());
        if (selectedBitmaps.size() < 2) {
            if ((deleteAllButton != null)) {
                if (deleteAllButton.getVisibility() == View.VISIBLE)
                    deleteAllButton.setVisibility(View.GONE);
            }
        }
        if (selectedBitmaps.size() > 0) {
            if (!hasSelected) {
                // Expanding raises bottomPadding to selectPanelHeight (169 dp), so the last grid
                // rows are not hidden under the strip.
                bottomPadding = selectPanelHeight;
                hasSelected = true;
                selectedScrollView.setVisibility(View.VISIBLE);
                selectNextButton.setBackgroundResource(R.drawable.default_button_bg);
                selectCount.setBackgroundResource(R.drawable.circle_button_bg);
                selectedScrollView.startAnimation(createSlideAnimation(true));
                if (selectLayout != null) selectLayout.setVisibility(View.VISIBLE);
                viewPager.setPadding(0, 0, 0, bottomPadding);
            }
        } else if (hasSelected) {
            bottomPadding = normalPanelHeight;
            hasSelected = false;
            selectNextButton.setBackgroundResource(R.drawable.default_button_notselect_bg);
            selectCount.setBackgroundResource(R.drawable.circle_button_noselect_bg);
            selectedScrollView.startAnimation(createSlideAnimation(false));
            selectedScrollView.setVisibility(View.GONE);
            viewPager.setPadding(0, 0, 0, bottomPadding);
        }
    }

    /**
     * Keeps one cached animation per direction in slideAnimations: index 0 slides in, index 1
     * slides out. A reused animation is reset so it starts from the beginning again.
     */
    public Animation createSlideAnimation(boolean isUp) {
        if (slideAnimations == null) slideAnimations = new Animation[]{null, null};
        Animation animation;
        if (isUp) {
            if (slideAnimations[0] == null)
                slideAnimations[0] =
                        AnimationUtils.loadAnimation(this, R.anim.bottom_in);
            else (slideAnimations[0]).reset();
            animation = slideAnimations[0];
        } else {
            if (slideAnimations[1] == null)
                slideAnimations[1] =
                        AnimationUtils.loadAnimation(this, R.anim.bottom_out);
            else (slideAnimations[1]).reset();
            animation = slideAnimations[1];
        }
        return animation;
    }

    @OnClick(R.id.select_delete_all)
    void onSelectDeleteAllBtnClick() {
        // selectedItems is not null here, because addSelectedBitmap creates it whenever it adds to
        // selectedBitmaps. Every recorded thumbnail's checked count goes back to 0 and all three
        // adapters redraw.
        if (selectedBitmaps != null && selectedBitmaps.size() > 0) {
            selectedBitmaps.clear();
            selectedLayout.removeAllViews();
            deleteAllButton.setVisibility(View.GONE);
            for (SelectedItem item : selectedItems)
                (item.thumbnail).setCheckedCount(0);
            if (fragments != null && fragments.get(0) != null && fragments.get(0).getAdapter() != null) {
                fragments.get(0).getAdapter().notifyDataSetChanged();
            }
            if (fragments != null && fragments.get(1) != null && fragments.get(1).getAdapter() != null) {
                fragments.get(1).getAdapter().notifyDataSetChanged();
            }
            if (fragments != null && fragments.get(2) != null && fragments.get(2).getAdapter() != null) {
                fragments.get(2).getAdapter().notifyDataSetChanged();
            }
        }
        refreshSelectUi();
    }

    /**
     * Hides the share UI on all three pages whatever the current tab, and relies on the fixed
     * order of fragments for the casts.
     */
    private void clearSelectionStates() {
        ((GalleryFragment) fragments.get(0)).hideShare();
        ((GalleryFolderFragment) fragments.get(1)).hideSharePanel();
        ((SecretVaultFragment) fragments.get(2)).hideShare();
    }

    /**
     * Leaving adapter edit mode also clears the activity's allSelected, so the next num_layout tap
     * starts from "select all".
     */
    public void resetAdapterSelection(ListGridAdapter adapter) {
        allSelected = false;
        adapter.setEditMode(false);
    }

    public void resetFolderAdapterSelection(FolderListAdapter adapter) {
        allSelected = false;
        adapter.setEditMode(false);
    }

    private void setAllSelected(boolean all) {
        // Folder and vault pages handle select-all themselves, and the gallery page applies it
        // through its ListGridAdapter when one exists.
        if (currentTab == 1)
            ((GalleryFolderFragment) fragments.get(1)).setAllChecked(all);
        if (currentTab == 2)
            ((SecretVaultFragment) fragments.get(2)).setAllChecked(all);
        else {
            ListGridAdapter adapter = (fragments.get(currentTab)).getAdapter();
            if (adapter != null) adapter.selectAll(all);
        }
    }

    /**
     * Any throwable from the storage lookup counts as unreadable and returns false.
     */
    private boolean canReadExternalStorage() {
        try {
            String path = Environment.getExternalStorageDirectory().getAbsolutePath();
            return new File(path).canRead();
        } catch (Throwable th) {
            return false;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Missing permissions trigger a request. On API 23 (M) and below with permissions granted,
        // an unreadable external storage root sends the user to the app settings instead.
        if (!permissionHelper.hasPermissions(this, storagePermissions)) requestStoragePermission();
        else if ((Build.VERSION.SDK_INT <= Build.VERSION_CODES.M)) {
            if (!canReadExternalStorage()) {
                permissionHelper.openAppSettings(this);
            }
        }
        // Labels are reloaded on each start and copied into the static fields, so keys and
        // separator text built after a language change use the new strings.
        todayText = getString(R.string.today);
        yesterdayText = getString(R.string.yesterday);
        thisMonthText = getString(R.string.this_month);
        todayLabel = todayText;
        yesterdayLabel = yesterdayText;
        thisMonthLabel = thisMonthText;
        (fragments.get(currentTab)).setUpIfAdded();
        if (tipsDialog != null && tipsDialog.isShowing()) tipsDialog.dismiss();
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
        checkBillingStatus();
        // Re-reads the vault flag from the current intent and shows the matching guide on each
        // start.
        handleIntent(getIntent());
    }

    private void checkBillingStatus() {
        System.currentTimeMillis();
        if (AppBootstrap.INSTANCE.getBillingMode() == 1 && !BillingConfig.INSTANCE.isPromoActive()) {
            BillingConfig.INSTANCE.isBillingEnabled();
        }
    }

    private void handleIntent(Intent intent) {
        if (intent != null) {
            // Reassigned only for a non-null intent; otherwise the earlier value decides which
            // guide is shown.
            fromSecretVault = intent.getBooleanExtra("form_secret_vault_setting", false);
        }
        // The vault guide is kept in secretVaultGuide so that onBackPressed can dismiss it while
        // the saving overlay is up.
        if (fromSecretVault) secretVaultGuide = GuideHelper.showSecretVaultGuide(this, guideLayout);
        else GuideHelper.showGuide(this, guideLayout);
    }

    private void requestStoragePermission() {
        // Uses request code 1 with a rationale string. The outcome comes back through
        // onRequestPermissionsResult into permissionHelper.
        permissionHelper.requestPermissions(this, getResources().getString(R.string.tips_ration_storate), 1, storagePermissions);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarding to the helper is what leads to onPermissionsGranted or onPermissionsDenied on
        // this activity.
        permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        (fragments.get(currentTab)).setUpIfAdded();
        if (permissionHelper.hasPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"})) {
            StoreManager.getInstance().refresh();
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // Only a permanent denial of the storage or camera permission opens the app settings, and
        // any other denial leaves the screen as is.
        if (permissionHelper.somePermissionPermanentlyDenied((Object) this, storagePermissions)) {
            permissionHelper.openAppSettings(this);
        }
    }

    public void onThumbnailSelected(ThumbnailBean thumbnail) {
        // A pick launch (PICK, GET_CONTENT or change image) returns the tapped item to its caller:
        // as the data uri, as a ThumbnailBean, and as a BitmapBean in the "images" bundle.
        if (isPickMode() && !isModeFour()) {
            Intent result = new Intent();
            result.setData(thumbnail.getUri());
            result.putExtra("intent_key_select_image_to_detect", thumbnail);
            Bundle images = new Bundle();
            images.putParcelable("images", toBitmapBean(thumbnail));
            result.putExtra("images", images);
            setResult(Activity.RESULT_OK, result);
            finish();
            return;
        }
        (fragments.get(currentTab)).onThumbnailSelected(thumbnail, 101);
    }

    public void selectTab(int type) {
        // Before switching, the current adapter leaves edit mode and the folder and vault pages
        // leave select mode, so no selection carries over to the new tab.
        ListGridAdapter adapter = (fragments.get(currentTab)).getAdapter();
        if (adapter != null) {
            resetAdapterSelection(adapter);
        }
        ((GalleryFolderFragment) fragments.get(1)).leaveSelectMode();
        ((SecretVaultFragment) fragments.get(2)).leaveSelectMode();
        // Moves the underline first. setCurrentItem then runs with currentTab already updated, so
        // onPageSelected sees no change and does not run selectTabSilently a second time.
        pageListener.restorePosition(type);
        if (type == 0) {
            currentTab = 0;
            viewPager.setCurrentItem(currentTab, false);
            (fragments.get(currentTab)).onSetup();
            updateTabStyle(type);
        } else if (type == 1) {
            currentTab = 1;
            viewPager.setCurrentItem(currentTab, false);
            (fragments.get(currentTab)).onSetup();
            updateTabStyle(type);
        } else if (type == 2) {
            currentTab = 2;
            viewPager.setCurrentItem(currentTab, false);
            (fragments.get(currentTab)).onSetup();
            updateTabStyle(type);
        }
    }

    /**
     * Used from onPageSelected after a swipe, when the pager is already on the page. It skips
     * setCurrentItem and the underline move, which onPageScrollStateChanged does at idle.
     */
    private void selectTabSilently(int type) {
        ListGridAdapter adapter = (fragments.get(currentTab)).getAdapter();
        if (adapter != null) {
            resetAdapterSelection(adapter);
        }
        ((GalleryFolderFragment) fragments.get(1)).leaveSelectMode();
        ((SecretVaultFragment) fragments.get(2)).leaveSelectMode();
        if (type == 0) {
            currentTab = 0;
            (fragments.get(currentTab)).onSetup();
            updateTabStyle(type);
        } else if (type == 1) {
            currentTab = 1;
            (fragments.get(currentTab)).onSetup();
            updateTabStyle(type);
        } else if (type == 2) {
            currentTab = 2;
            (fragments.get(currentTab)).onSetup();
            updateTabStyle(type);
        }
    }

    private void updateTabStyle(int type) {
        // tabType stays -1 for the gallery tab, so updateSettingsIcon falls through to the plain
        // settings icon there.
        int tabType = -1;
        if (type == 0) {
            titleText.setText(R.string.gallery);
            (shareButton).setVisibility(View.VISIBLE);
            myAlbumTab.setTextColor(selectedTextColor);
            otherAlbumTab.setTextColor(textColor);
            secretVaultTab.setTextColor(textColor);
        } else if (type == 1) {
            GalleryFolderFragment fragment = (GalleryFolderFragment) fragments.get(1);
            tabType = fragment.getViewMode();
            if (tabType == 0) {
                titleText.setText(R.string.other_gallery);
                (shareButton).setVisibility(View.GONE);
                myAlbumTab.setTextColor(textColor);
                otherAlbumTab.setTextColor(selectedTextColor);
                secretVaultTab.setTextColor(textColor);
            } else if (tabType == 1) {
                // Inside a folder the title is that folder's name from the fragment's selected
                // index, and share is shown again.
                titleText.setText(fragment.getFolderName(fragment.getSelectedFolderIndex()));
                (shareButton).setVisibility(View.VISIBLE);
                myAlbumTab.setTextColor(textColor);
                otherAlbumTab.setTextColor(selectedTextColor);
                secretVaultTab.setTextColor(textColor);
            }
        } else if (type == 2) {
            SecretVaultFragment fragment2 = (SecretVaultFragment) fragments.get(2);
            tabType = fragment2.getViewMode();
            if (tabType == 2) {
                titleText.setText(R.string.secret_vault);
                (shareButton).setVisibility(View.GONE);
                myAlbumTab.setTextColor(textColor);
                otherAlbumTab.setTextColor(textColor);
                secretVaultTab.setTextColor(selectedTextColor);
            } else if (tabType == 3) {
                (shareButton).setVisibility(View.VISIBLE);
                myAlbumTab.setTextColor(textColor);
                otherAlbumTab.setTextColor(textColor);
                secretVaultTab.setTextColor(selectedTextColor);
            }
        }
        updateSettingsIcon(type, tabType);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Codes 101 and 10001 belong to the current fragment. For 106 or 108 with RESULT_OK the
        // activity finishes, since the collage was made. 107 with RESULT_OK also finishes. For
        // example, 106 with RESULT_CANCELED does nothing.
        if (requestCode == 101) {
            (fragments.get(currentTab)).onActivityResult(requestCode, resultCode, data);
        } else if (requestCode == 10001) {
            (fragments.get(currentTab)).onActivityResult(requestCode, resultCode, data);
        } else if (!(106 == requestCode || 108 == requestCode) || resultCode != Activity.RESULT_OK) {
            if (107 == requestCode && resultCode == Activity.RESULT_OK) {
                finish();
            }
        } else {
            finish();
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // A shown guide overlay takes the back key first, before the fragment or the system
            // sees it.
            if (guideLayout != null && guideLayout.getChildCount() > 0) {
                guideLayout.removeAllViews();
                return true;
            }
            if ((fragments.get(currentTab)).onKeyPress(keyCode, event)) {
                return true;
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The observer is created and registered only once per activity and kept until onDestroy.
        // Any change under the image or video collection reloads all three fragments on the main
        // handler.
        if (mediaObserver == null) {
            mediaObserver = new ContentObserver(getMainHandler()) {
                @Override
                public void onChange(boolean selfChange) {
                    if (fragments != null) {
                        for (GalleryBaseActivity fragment : fragments) fragment.reload();
                    }
                }
            };
            ContentResolver contentResolver = getContentResolver();
            contentResolver.registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, false, mediaObserver);
            contentResolver.registerContentObserver(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, false, mediaObserver);
        }
        // A pending refresh flag is consumed once. The folder page is reset through the adapter
        // list, where index 1 is the folder page with or without the vault. The vault is flagged
        // for refresh and its visibility is re-evaluated with the hide flag cleared.
        if (AppBootstrap.INSTANCE.isPendingRefresh()) {
            AppBootstrap.INSTANCE.setPendingRefresh(false);
            ((GalleryFolderFragment) pagerAdapter.getFragments().get(1)).reset();
            secretVaultFragment.setNeedsRefresh(true);
            secretVaultNeedHide = false;
            updateSecretVaultVisibility();
        }
        if (fragments != null) {
            // Restores the bottom panel and padding, which onPageScrolled or a hidden panel may
            // have changed, and then refreshes the visible page.
            setBottomPanelVisibility(View.VISIBLE);
            (fragments.get(currentTab)).onRefresh();
        }
    }

    public void updateSecretVaultVisibility() {
        // Non-VIP users see the vault unless a launch asked to hide it. Otherwise the page is
        // removed from the adapter and the adapter is reattached so the pager rebuilds its pages.
        // If the vault was current, selectTab(0) moves to the gallery.
        if (!AppBootstrap.INSTANCE.isVip() && !secretVaultNeedHide) {
            showSecretVaultTab(false);
        } else {
            (secretVaultTab).setVisibility(View.GONE);
            if (fragmentList != null && fragmentList.contains((secretVaultFragment))) {
                fragmentList.remove(secretVaultFragment);
                pagerAdapter.setFragments(fragmentList);
                pagerAdapter.notifyDataSetChanged();
                viewPager.setAdapter(pagerAdapter);
            }
            if (currentTab == 2) {
                selectTab(0);
            }
        }
    }

    private void showSecretVaultTab(boolean flag) {
        (secretVaultTab).setVisibility(View.VISIBLE);
        // Adds the vault page back only if it is missing, so repeated calls do not insert
        // duplicates.
        if (fragmentList != null && !fragmentList.contains((secretVaultFragment))) {
            fragmentList.add(secretVaultFragment);
            pagerAdapter.setFragments(fragmentList);
            pagerAdapter.notifyDataSetChanged();
            viewPager.setAdapter(pagerAdapter);
        }
        if (flag) {
            selectTab(2);
        }
    }

    /**
     * viewMode is the mode a page switched to (0 to 3). In mode 1 the title becomes the name of the
     * folder at folderIndex.
     */
    public void onViewModeChanged(int viewMode, int folderIndex) {
        // View modes 0 and 1 belong to the folder tab and modes 2 and 3 to the vault tab. That
        // owning tab is what is passed to updateSettingsIcon.
        if (viewMode == 0) {
            titleText.setText(R.string.other_gallery);
            (shareButton).setVisibility(View.GONE);
            updateSettingsIcon(1, viewMode);
        } else if (viewMode == 1) {
            (shareButton).setVisibility(View.VISIBLE);
            GalleryFolderFragment fragment = (GalleryFolderFragment) fragments.get(1);
            titleText.setText(fragment.getFolderName(folderIndex));
            updateSettingsIcon(1, viewMode);
        } else if (viewMode == 2) {
            titleText.setText(R.string.secret_vault);
            (shareButton).setVisibility(View.GONE);
            updateSettingsIcon(2, viewMode);
        } else if (viewMode == 3) {
            (shareButton).setVisibility(View.VISIBLE);
            updateSettingsIcon(2, viewMode);
        }
    }

    /**
     * The settings button shows a back icon inside one album (1,1) or in vault mode 3.
     * onSettingsBtnClicked then routes its click back to the fragment.
     */
    private void updateSettingsIcon(int currentTab, int viewMode) {
        // The currentTab parameter shadows the field. updateTabStyle passes the tab type it
        // styles, and onViewModeChanged passes the tab that owns the mode.
        if (currentTab == 1 && viewMode == 1) {
            (settingsButton).setImageResource(R.drawable.guide_icon_black_back);
            (settingsButton).setColorFilter(defaultBtnColor);
        } else if (currentTab == 1 && viewMode == 0) {
            (settingsButton).setImageResource(R.drawable.icon_setting);
            (settingsButton).setColorFilter(defaultBtnColor);
        } else if (currentTab == 2 && viewMode == 3) {
            (settingsButton).setImageResource(R.drawable.guide_icon_black_back);
            (settingsButton).setColorFilter(defaultBtnColor);
        } else {
            (settingsButton).setImageResource(R.drawable.icon_setting);
            (settingsButton).setColorFilter(defaultBtnColor);
        }
    }

    public int getCheckedCountDiff() {
        return checkedCount - checkedCountBase;
    }

    public int getCheckedCountBase() {
        return checkedCountBase;
    }

    public void refreshTabs() {
        int count = selectedLayout.getChildCount();
        for (int i1 = 0; i1 < count; i1++) {
        }
        updateTabStyle(currentTab);
    }

    public ArrayList<Object> buildSections(ArrayList<ThumbnailBean> items, HashMap<String, Integer> offsetMap, SortConfig currentCal, int perLine) {
        // With an empty ad list getAdItem returns null at every index, so no ad entries or
        // sponsored keys are produced.
        return buildSections(items, offsetMap, currentCal, perLine, new ArrayList<>());
    }

    // Groups the thumbnails into dated sections (today, yesterday, this week, this month, older),
    // each followed by rows of at most perLine entries with ads placed in between.
    public ArrayList<Object> buildSections(ArrayList<ThumbnailBean> items, HashMap<String, Integer> offsetMap, SortConfig currentCal, int perLine, List<AdItem> adItems) {
        // An empty input returns an empty list and leaves offsetMap untouched.
        ArrayList<Object> sections = new ArrayList<>();
        int len = items.size();
        if (len == 0) {
            return sections;
        }
        ThumbnailBean first = items.get(0);
        // currentCal is reset to now and prevCal to exactly one day earlier for the yesterday
        // check. Each section's day or month is judged from the item that opens it.
        SortConfig itemCal = new SortConfig(first.getTime());
        currentCal.setTime(System.currentTimeMillis());
        SortConfig prevCal = new SortConfig(currentCal.getTime() - DateUtils.DAY_IN_MILLIS);
        AdItem adItem = getAdItem(adItems, 0);
        int adIndex;
        // Ad 0 goes before everything as its own entry when it is ready and its position is 1.
        // Position p means an ad entry placed before section p, with sections numbered from 1.
        if (adItem != null && adItem.isReady() && adItem.getAdInfo().getPosition() - 1 == 0) {
            sections.add(adItem);
            offsetMap.put(sponsoredTag + "_0", 0);
            adIndex = 1;
        } else {
            adIndex = 0;
        }
        boolean showedToday = false;
        boolean showedWeek = false;
        // The first item decides the first separator: today, then within 7 days (labelled with
        // week text), then the same month, and otherwise its own date text.
        if (itemCal.isSameDay(currentCal)) {
            sections.add(new GallerySeparatorItem(todayText, todayLabel));
            showedToday = true;
        } else if (itemCal.isWithinDays(currentCal, 7)) {
            sections.add(new GallerySeparatorItem(itemCal.getWeekText()));
            showedWeek = true;
        } else if (itemCal.isSameMonth(currentCal)) {
            sections.add(new GallerySeparatorItem(thisMonthText, thisMonthLabel));
        } else {
            sections.add(new GallerySeparatorItem(itemCal.getDateText()));
        }
        ArrayList itemList = new ArrayList();
        sections.add(itemList);
        itemList.add(first);
        int index = 1;
        int sectionIndex = 1;
        boolean showedYesterday = false;
        boolean todayEnded = false;
        // A "yesterday" separator is produced only right after a today section. When the first
        // item is from yesterday, the week branch above handles it instead.
        if (showedToday) {
            // For example, with 5 items from today the opener is added above, fillRow places 4
            // more and returns a count of 5, so offsetMap[todayLabel] becomes 5.
            int[] result = fillRow(items, offsetMap, itemCal, perLine, adItems, sections, 1, 1, adIndex, 1);
            index = result[0];
            adIndex = result[2];
            offsetMap.put(todayLabel, result[1]);
            offsetMap.put(todayLabel + "_" + adTag, result[3]);
            // If items remain, the next one opens the second section with the yesterday, week,
            // month or date separator, and sectionIndex becomes 2.
            if (index < len) {
                itemCal = new SortConfig(items.get(index).getTime());
                if (itemCal.isSameDay(prevCal)) {
                    sections.add(new GallerySeparatorItem(yesterdayText, yesterdayLabel));
                    showedYesterday = true;
                } else if (itemCal.isWithinDays(currentCal, 7)) {
                    sections.add(new GallerySeparatorItem(itemCal.getWeekText()));
                    showedWeek = true;
                } else if (itemCal.isSameMonth(currentCal)) {
                    sections.add(new GallerySeparatorItem(thisMonthText, thisMonthLabel));
                } else {
                    sections.add(new GallerySeparatorItem(itemCal.getDateText()));
                }
                itemList = new ArrayList();
                sections.add(itemList);
                itemList.add(items.get(index));
                index++;
                sectionIndex = 2;
            } else {
                todayEnded = true;
            }
        }
        boolean yesterdayEnded = false;
        if (showedYesterday) {
            int[] result = fillRow(items, offsetMap, itemCal, perLine, adItems, sections, sectionIndex, index, adIndex, 1);
            index = result[0];
            adIndex = result[2];
            offsetMap.put(yesterdayLabel, result[1]);
            offsetMap.put(yesterdayLabel + "_" + adTag, result[3]);
            // Running out of items inside yesterday sets yesterdayEnded, which stops both later
            // loops from running.
            if (index >= len) {
                yesterdayEnded = true;
            } else {
                itemCal = new SortConfig(items.get(index).getTime());
                if (itemCal.isWithinDays(currentCal, 7)) {
                    sections.add(new GallerySeparatorItem(itemCal.getWeekText()));
                    showedWeek = true;
                } else if (itemCal.isSameMonth(currentCal)) {
                    sections.add(new GallerySeparatorItem(thisMonthText, thisMonthLabel));
                } else {
                    sections.add(new GallerySeparatorItem(itemCal.getDateText()));
                }
                itemList = new ArrayList();
                sections.add(itemList);
                itemList.add(items.get(index));
                index++;
                sectionIndex++;
            }
        }
        boolean weekEnded = false;
        // Within the week range each new day opens its own section under the week text. weekEnded
        // stays true only if the items ran out inside the week.
        if (!yesterdayEnded && showedWeek) {
            weekEnded = true;
            for (; index < len; index++) {
                // fillRow uses diffType 1, so it stops at the first item from a different day, not
                // just a different week.
                int[] result = fillRow(items, offsetMap, itemCal, perLine, adItems, sections, sectionIndex, index, adIndex, 1);
                index = result[0];
                adIndex = result[2];
                offsetMap.put(itemCal.getWeekText(), result[1]);
                offsetMap.put(itemCal.getWeekText() + "_" + adTag, result[3]);
                if (index < len) {
                    itemCal = new SortConfig(items.get(index).getTime());
                    // The first item older than 7 days opens a month or date section. The explicit
                    // index++ is needed because break skips the loop's own increment, and
                    // weekEnded is reset so the month loop continues from there.
                    if (!itemCal.isWithinDays(currentCal, 7)) {
                        if (itemCal.isSameMonth(currentCal)) {
                            sections.add(new GallerySeparatorItem(thisMonthText, thisMonthLabel));
                        } else {
                            sections.add(new GallerySeparatorItem(itemCal.getDateText()));
                        }
                        itemList = new ArrayList();
                        sections.add(itemList);
                        itemList.add(items.get(index));
                        index++;
                        sectionIndex++;
                        weekEnded = false;
                        break;
                    }
                    // A new day in the week adds the item without index++ here, and the for loop's
                    // increment steps past this opener.
                    sections.add(new GallerySeparatorItem(itemCal.getWeekText()));
                    itemList = new ArrayList();
                    sections.add(itemList);
                    itemList.add(items.get(index));
                    sectionIndex++;
                }
            }
        }
        // The month-level loop runs unless the items already ran out in the today, yesterday or
        // week stage.
        if (!todayEnded && !yesterdayEnded && !weekEnded) {
            int next;
            for (; index < len; index = next + 1) {
                // diffType 2 splits sections by month. The key is thisMonthLabel for the current
                // month and the date text otherwise.
                int[] result = fillRow(items, offsetMap, itemCal, perLine, adItems, sections, sectionIndex, index, adIndex, 2);
                next = result[0];
                adIndex = result[2];
                String key;
                if (itemCal.isSameMonth(currentCal)) {
                    key = thisMonthLabel;
                } else {
                    key = itemCal.getDateText();
                }
                offsetMap.put(key, result[1]);
                offsetMap.put(key + "_" + adTag, result[3]);
                if (next < len) {
                    itemCal = new SortConfig(items.get(next).getTime());
                    // Each section after the first in this loop is labelled with its date text,
                    // and the loop's next + 1 skips the opener added here.
                    sections.add(new GallerySeparatorItem(itemCal.getDateText()));
                    itemList = new ArrayList();
                    sections.add(itemList);
                    itemList.add(items.get(next));
                    sectionIndex++;
                }
            }
            // A last section that the loop filled ends with index past len and keeps its count;
            // one that holds only the item that opened it ends with index at len and counts 1.
            if (index == len) {
                if (itemCal.isSameMonth(currentCal)) {
                    offsetMap.put(thisMonthLabel, 1);
                } else {
                    offsetMap.put(itemCal.getDateText(), 1);
                }
            }
        }
        // If no ad was used anywhere (adIndex still 0), a ready ad 0 is appended at the very end
        // with key "sponsored_0".
        if (sections.size() != 0 && adIndex == 0) {
            AdItem adItem2 = getAdItem(adItems, adIndex);
            if (adItem2 != null && adItem2.isReady()) {
                sections.add(adItem2);
                offsetMap.put(sponsoredTag + "_" + adIndex, 0);
            }
        }
        return sections;
    }

    // Fills rows of the current section until an item falls outside it;
    // returns {next item index, items placed + 1, next ad index, ads placed}.
    private int[] fillRow(ArrayList<ThumbnailBean> items, HashMap<String, Integer> offsetMap, SortConfig currentCal, int perLine,
                          List<AdItem> adItems, ArrayList<Object> results, int sectionIndex, int index, int adIndex, int diffType) {
        // Continues the last row of results when it is a list and otherwise starts a new one. j
        // counts entries in that row and starts at 1 for the opener. With perLine 4 and 9 items
        // the rows hold 4, 4 and 1.
        AdItem adItem = getAdItem(adItems, adIndex);
        Object last = results.get(results.size() - 1);
        ArrayList list = last instanceof ArrayList ? (ArrayList) last : new ArrayList();
        int size = items.size();
        int res = 1;
        int adCount = 0;
        int j = 1;
        for (; index < size; index++) {
            AdInfo adInfo;
            // An ad for this section is placed inline once the section holds at least count
            // entries. With count 3, the opener and two items make res 3, and the ad becomes the
            // fourth entry.
            if (adItem != null && adItem.isValid() && (adInfo = adItem.getAdInfo()).getPosition() == sectionIndex
                    && adInfo.getCount() <= res + adCount) {
                if (j < perLine) {
                    list.add(adItem);
                } else {
                    list = new ArrayList();
                    results.add(list);
                    list.add(adItem);
                    j = 0;
                }
                j++;
                adCount++;
                // index-- makes the loop look at the same item again after placing an ad, since
                // the ad took the slot.
                index--;
                adIndex++;
                adItem = getAdItem(adItems, adIndex);
            } else {
                SortConfig itemCal = new SortConfig(items.get(index).getTime());
                // The item is outside the current section when it is from another day (diffType 1)
                // or another month (diffType 2). That ends the fill.
                if ((diffType != 1 || !itemCal.isSameDay(currentCal)) && (diffType != 2 || !itemCal.isSameMonth(currentCal))) {
                    if (adItem != null && adItem.isValid()) {
                        if (adItem.getAdInfo().getPosition() == sectionIndex) {
                            // An ad for this section that was not placed yet is added at the
                            // section's end, unless the last entry in the row is already an ad.
                            // Ads for earlier sections are then skipped.
                            if (!(list.get(j - 1) instanceof AdItem)) {
                                if (j < perLine) {
                                    list.add(adItem);
                                } else {
                                    ArrayList newRow = new ArrayList();
                                    results.add(newRow);
                                    newRow.add(adItem);
                                }
                            }
                            adIndex++;
                            adItem = getAdItem(adItems, adIndex);
                        }
                        while (adItem != null && adItem.getAdInfo().getPosition() < sectionIndex) {
                            adIndex++;
                            adItem = getAdItem(adItems, adIndex);
                        }
                    }
                    // A ready ad whose position is the next section becomes a standalone entry
                    // between the two sections.
                    if (adItem != null && adItem.isReady() && adItem.getAdInfo().getPosition() - 1 == sectionIndex) {
                        results.add(adItem);
                        offsetMap.put(sponsoredTag + "_" + adIndex, 0);
                        adIndex++;
                        getAdItem(adItems, adIndex);
                    }
                    break;
                }
                if (j < perLine) {
                    list.add(items.get(index));
                } else {
                    list = new ArrayList();
                    results.add(list);
                    list.add(items.get(index));
                    j = 0;
                }
                j++;
                res++;
            }
        }
        return new int[]{index, res, adIndex, adCount};
    }

    private AdItem getAdItem(List<AdItem> items, int index) {
        // Returns null for a null list or an out-of-range index, and that null ends ad placement
        // in both builders.
        if (items != null && items.size() > index) {
            return items.get(index);
        }
        return null;
    }

    public void addSelectedBitmap(ThumbnailBean thumbnail, boolean edit, int type, Bitmap bitmap) {
        // canAddMedia enforces the photo and video caps. A duplicate is rejected only when edit is
        // true, by BitmapBean equality.
        if (canAddMedia(thumbnail.getMediaType())) {
            BitmapBean bitmapBean = toBitmapBean(thumbnail);
            if (edit && selectedBitmaps.contains(bitmapBean)) {
                ToastUtils.show(getString(R.string.slecet_duplicate_picture));
                return;
            }
            selectedBitmaps.add(bitmapBean);
            if (maxPhotoCount != 1 && !isModeFourteen() && !isModeFifteen()) {
                isModeThirteen();
            }
            if (selectedItems == null) selectedItems = new ArrayList<>();
            // type is used as an index into fragments when the item is removed, so it must be 0, 1
            // or 2.
            SelectedItem selectedItem = new SelectedItem(bitmapBean, thumbnail, type);
            selectedItems.add(selectedItem);
            RelativeLayout layout = new RelativeLayout(this);
            layout.setTag(selectedItem);
            int imageSize = getResources().getDimensionPixelSize(R.dimen.album_select_bitmap_size);
            int closeSize = getResources().getDimensionPixelSize(R.dimen.album_select_close_size);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(imageSize,
                    imageSize);
            ImageView imageView = new ImageView(this);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // The image is inset by half the close-icon size at top and right, so the close icon
            // at the top-right overlaps the image corner.
            layoutParams.topMargin = (closeSize / 2);
            layoutParams.rightMargin = (closeSize / 2);
            layout.addView(imageView, layoutParams);
            if (bitmap == null)
                ImageLoader.loadThumbnail(this, bitmapBean.uri.toString(), R.drawable.album_icon_default, imageView);
            else imageView.setImageBitmap(bitmap);
            ImageView closeView = new ImageView(this);
            closeView.setTag("close");
            closeView.setImageResource(R.drawable.album_icon_cancel);
            layoutParams = new RelativeLayout.LayoutParams(closeSize, closeSize);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
            layout.addView(closeView, layoutParams);
            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tapped view's parent carries the SelectedItem tag. Removing it drops the
                    // bean, the strip view and one checked count on the thumbnail, and redraws the
                    // tab it came from.
                    RelativeLayout parent = (RelativeLayout) v.getParent();
                    SelectedItem selectedItem = (SelectedItem) parent.getTag();
                    selectedBitmaps.remove(selectedItem.bitmap);
                    selectedLayout.removeView(parent);
                    selectedItem.thumbnail.setCheckedCount(selectedItem.thumbnail.getCheckedCount() - 1);
                    ListGridAdapter adapter = fragments.get(selectedItem.tab).getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                    refreshSelectUi();
                }
            };
            imageView.setOnClickListener(onClickListener);
            closeView.setOnClickListener(onClickListener);
            LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(imageSize +
                    closeSize / 2, imageSize + closeSize / 2);
            // Every entry but the first gets a left margin of half albumMarginLeft.
            if (selectedLayout.getChildCount() != 0)
                layoutParams2.leftMargin = (((int) albumMarginLeft) / 2);
            (selectedLayout).addView(layout, layoutParams2);
            // The scroll to the far right is posted so that it runs after the new child has been
            // laid out.
            selectedLayout.post(new Runnable() {
                @Override
                public void run() {
                    selectedScrollView.fullScroll(View.FOCUS_RIGHT);
                }
            });
        }
        refreshSelectUi();
    }

    private BitmapBean toBitmapBean(ThumbnailBean thumbnail) {
        BitmapBean bitmapBean = new BitmapBean();
        bitmapBean.uri = thumbnail.getUri();
        bitmapBean.type = thumbnail.getMediaType();
        bitmapBean.name = thumbnail.getName();
        bitmapBean.path = thumbnail.getPath();
        bitmapBean.origin = thumbnail.getOrigin();
        bitmapBean.setExtra(thumbnail.getExtra());
        // The storage type is read from the bean after its fields are set. Type 1 takes source
        // from the thumbnail's origin, and any other type takes the thumbnail's source.
        if (bitmapBean.getStorageType() == 1) bitmapBean.source = thumbnail.getOrigin();
        else bitmapBean.source = thumbnail.getSource();
        return bitmapBean;
    }

    public boolean canAddMedia(int mediaType) {
        // With the default caps, the 31st item is refused by the total cap. A fifth video or GIF
        // is refused while four are selected, and images are limited only by the total.
        int size = selectedBitmaps.size();
        boolean canAdd = false;
        if (size >= maxPhotoCount) {
            ToastUtils.show(getString(R.string.album_select_photos_toast, maxPhotoCount));
        } else if (mediaType != MediaType.VIDEO && mediaType != MediaType.GIF || countVideos() < maxVideoCount) {
            canAdd = true;
        } else {
            ToastUtils.show(getString(R.string.album_select_videos_toast, maxVideoCount));
        }
        return canAdd;
    }

    public int countVideos() {
        int videos = 0;
        // GIFs count toward the video cap together with videos.
        for (BitmapBean bitmapBean : selectedBitmaps) {
            if (bitmapBean.type == MediaType.VIDEO || bitmapBean.type == MediaType.GIF)
                ++videos;
        }
        return videos;
    }

    @Override
    public void finish() {
        super.finish();
    }

    public void onRowReleased(GalleryRowItem item) {
        // Hands touch interception back to the row's parent and re-enables pager swiping after a
        // row gesture ends.
        ViewParent parent = item.getParent();
        if (parent != null) {
            parent.requestDisallowInterceptTouchEvent(false);
        }
        viewPager.setCanScroll(true);
    }

    private void resetSelection() {
        onSelectDeleteAllBtnClick();
    }

    private void setUpNoop() {

    }

    /**
     * Forwards only screen-off and user-present events to StoreManager and ignores any other
     * action.
     */
    private class ScreenReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (("android.intent.action.SCREEN_OFF").equals(intent.getAction())) {
                StoreManager.getInstance().onScreenOff();
            } else if (("android.intent.action.USER_PRESENT").equals(intent.getAction())) {
                StoreManager.getInstance().onUserPresent();
            }
        }
    }

    /**
     * Links one strip entry to its BitmapBean in selectedBitmaps, the grid thumbnail whose checked
     * count it raised, and the tab whose adapter must redraw when it is removed.
     */
    static class SelectedItem {
        BitmapBean   bitmap;
        ThumbnailBean thumbnail;
        int           tab;

        public SelectedItem(BitmapBean bitmap, ThumbnailBean thumbnail, int tab) {
            this.bitmap = bitmap;
            this.thumbnail = thumbnail;
            this.tab = tab;
        }
    }

    /**
     * Moves the lineLayout underline with the pager swipe and snaps it under the current tab when
     * scrolling stops. It is created in bindViews before currentTab is read, so toLeft starts true
     * and lastOffset at 0.
     */
    class PageChangeListener implements ViewPager.OnPageChangeListener {
        int     currentPage = currentTab;
        boolean dragging    = false;
        boolean toLeft = currentTab == 0;
        int     lastOffset;

        PageChangeListener() {
            lastOffset = !toLeft ? BitmapLoader.sampleLevel : 0;
        }

        @Override
        public void onPageSelected(int position) {
            // A page change made by selectTab already matches currentTab and is ignored. Only a
            // swipe reaches selectTabSilently.
            if (position != currentTab) {
                currentPage = position;
                selectTabSilently(currentPage);
            }
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // lastOffset is -1 right after restorePosition, so the first scroll event after a snap
            // only records the offset and neither sets the direction nor moves the underline.
            if (dragging && lastOffset != -1) {
                if (lastOffset > positionOffsetPixels) toLeft = false;
                else if (lastOffset < positionOffsetPixels) toLeft = true;
            }
            if (lastOffset != -1) {
                int[] values = new int[2];
                otherAlbumTab.getLocationInWindow(values);
                // maxScrollX is the folder tab's distance from the album margin as a fraction of
                // screen width. For a tab at x 400, a margin of 40 and a width of 1080 it is about
                // 0.333, so a 540 px swipe moves the underline 180 px.
                float maxScrollX = (values[0] - GalleryActivity.this.albumMarginLeft) / DisplayUtils.getScreenWidth();
                if (positionOffsetPixels != 0) {
                    if (position == 0) {
                        (lineLayout).scrollTo((int) (-positionOffsetPixels * maxScrollX), 0);
                    } else if (position == 1) {
                        (lineLayout).scrollTo(-values[0] + (int) (-positionOffsetPixels * maxScrollX), 0);
                        // Swiping from page 1 toward page 2 slides the selection panel down in
                        // step with the offset and removes the pager padding, unless split mode is
                        // on. Idle state resets the translation.
                        if (!AppBootstrap.INSTANCE.isSplitMode()) {
                            (selectLayout).setTranslationY(selectLayout.getHeight() * positionOffset);
                            viewPager.setPadding(0, 0, 0, 0);
                        }
                    } else if (position == 2) {
                        (secretVaultTab).getLocationInWindow(values);
                        (lineLayout).scrollTo(-values[0] + (int) (-positionOffsetPixels * maxScrollX), 0);
                    }
                }
            }
            lastOffset = positionOffsetPixels;
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            dragging = state == ViewPager.SCROLL_STATE_DRAGGING;
            // At rest the underline snaps under currentTab, and a visible panel is put back in
            // place.
            if (state == ViewPager.SCROLL_STATE_IDLE) {
                restorePosition(currentTab);
                if (selectLayout.getVisibility() == View.VISIBLE) selectLayout.setTranslationY(0f);
            }
        }

        /**
         * Scrolls the underline so it sits under the given tab: that tab's window x minus the
         * album margin for tabs 1 and 2, and 0 for tab 0. lastOffset is then -1, so the next
         * scroll event only records its offset.
         */
        public void restorePosition(int position) {
            if (position == 0) {
                currentPage = 0;
                lineLayout.scrollTo(0, 0);
                lastOffset = -1;
            } else if (position == 1) {
                currentPage = 1;
                int[] values = new int[2];
                (otherAlbumTab).getLocationInWindow(values);
                (lineLayout).scrollTo(-values[0] + (int) GalleryActivity.this.albumMarginLeft, 0);
                lastOffset = -1;
            } else if (position == 2) {
                currentPage = 2;
                int[] values = new int[2];
                secretVaultTab.getLocationInWindow(values);
                lineLayout.scrollTo(-values[0] + (int) GalleryActivity.this.albumMarginLeft, 0);
                lastOffset = -1;
            }
        }
    }
}
