/*
 * Runs a collage editor that loads the BitmapBean sources passed in its Intent on a background
 * AsyncTask. It then wires bottom tabs, a per-cell pop-up menu and lazily inflated tool bars to
 * CollageRelativeLayout, a freestyle MediaContainerView, the sticker and text container and a
 * GraffitoView. Each tool sets actionType, and cancelOperation and confirmOperation later switch
 * on it to undo or keep the pending change. sourceBeans and sourceBitmaps stay index-aligned
 * through swaps, replacements and deletions, and paid checks decide the save crown and billing
 * redirects. Saving renders a still, or composes a video or GIF on a worker thread guarded by
 * isSaving, then shares the result.
 */
package com.syneno.function.collage.ui;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.android.absbase.ContextHolder;
import com.android.absbase.receiver.ScreenStatusBroadcastReceiver;
import com.android.absbase.utils.DisplayUtils;
import com.android.absbase.utils.PrefsHelper;
import com.android.absbase.utils.StorageUtils;
import com.android.absbase.utils.TaskRunnable;
import com.android.absbase.utils.ToastUtils;
import com.android.absbase.utils.thread.ThreadPool;
import com.syneno.R;
import com.syneno.app.AppApplication;
import com.syneno.app.config.AppState;
import com.syneno.bean.BitmapBean;
import com.syneno.bean.EditEmojiBean;
import com.syneno.bean.EmojiBean;
import com.syneno.bean.ExportOption;
import com.syneno.bean.FileItemBean;
import com.syneno.bean.LocalThumbnailBean;
import com.syneno.bean.ThumbnailBean;
import com.syneno.billing.BillingActivity;
import com.syneno.db.bean.BackgroundBean;
import com.syneno.db.bean.FilterBean;
import com.syneno.events.FilterCategoryRefreshEvent;
import com.syneno.events.FilterCategorySortEvent;
import com.syneno.events.SaveVideoFinishEvent;
import com.syneno.events.ShareContinueEvent;
import com.syneno.events.StickerRefreshEvent;
import com.syneno.events.TemplateRefreshEvent;
import com.syneno.function.billing.BillingConfig;
import com.syneno.function.camera.filter.GPUImageFilterTools;
import com.syneno.function.collage.model.CollageRatio;
import com.syneno.function.collage.model.CollageRatioListener;
import com.syneno.function.collage.model.CollageTemplate;
import com.syneno.function.collage.model.CollageTemplateProvider;
import com.syneno.function.edit.BitmapItem;
import com.syneno.function.edit.EditableItem;
import com.syneno.function.edit.TextItem;
import com.syneno.function.edit.ui.BaseMediaEditActivity;
import com.syneno.function.edit.ui.CustomTabButton;
import com.syneno.function.edit.ui.DoodleBarView;
import com.syneno.function.edit.ui.EmojiBarView;
import com.syneno.function.edit.ui.MediaContainerView;
import com.syneno.function.edit.ui.SavingVideoAnimationView;
import com.syneno.function.edit.ui.StickerSettingTopView;
import com.syneno.function.edit.ui.StickerSettingView;
import com.syneno.function.edit.ui.TextBarView;
import com.syneno.function.filter.FilterAdjustItem;
import com.syneno.function.filter.FilterAdjustManager;
import com.syneno.function.filter.FilterManager;
import com.syneno.function.filter.AdjustPresets;
import com.syneno.function.freestyle.helper.FreestyleHelper;
import com.syneno.function.gallery.ui.GalleryActivity;
import com.syneno.function.gallery.utils.EncryptCallback;
import com.syneno.function.gallery.utils.SecretVaultManager;
import com.syneno.function.gallery.utils.VaultRecordHelper;
import com.syneno.function.graffiti.GraffitoView;
import com.syneno.function.orientation.BitmapLoader;
import com.syneno.function.share.ui.ShareActivity;
import com.syneno.function.sticker.emoji.StickerLoadListener;
import com.syneno.function.sticker.emoji.StickerManager;
import com.syneno.function.sticker.emoji.ui.bar.StickerBarListener;
import com.syneno.function.sticker.emoji.ui.edit.StickerEditCallback;
import com.syneno.glide.ImageLoader;
import com.syneno.helper.PopupManager;
import com.syneno.helper.SaveActionHelper;
import com.syneno.logging.SaveLogger;
import com.syneno.media.MediaInfoHelper;
import com.syneno.stats.SaveStats;
import com.syneno.function.tutorial.TutorialManager;
import com.syneno.ui.GuideVideoDialog;
import com.syneno.ui.ItemClickBinder;
import com.syneno.ui.adapter.AdjustAdapter;
import com.syneno.ui.view.BackgroundBarView2;
import com.syneno.ui.view.FrameOverlayView;
import com.syneno.ui.view.GuideVideoView;
import com.syneno.ui.view.HorizontalRecyclerView;
import com.syneno.ui.view.IndicativeHorizontalScrollView;
import com.syneno.ui.view.TextureVideoView;
import com.syneno.utils.AsyncTask;
import com.syneno.utils.BitmapCacheManager;
import com.syneno.utils.FileNameHelper;
import com.syneno.utils.FileUtils;
import com.syneno.utils.FontUtils;
import com.syneno.utils.ImageSaver;
import com.syneno.utils.SaveFormatDialog;
import com.syneno.utils.ViewLocator;
import com.syneno.video.VideoEditWrapUtil;
import com.syneno.video.VideoSegment;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilterGroup;

import kotlin.Pair;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CollageActivity extends BaseMediaEditActivity
        implements View.OnClickListener, CollageRelativeLayout.OnOperationListener,
                CollageRelativeLayout.OnBitmapExchangeListener, CollageLoadingListener,
                MediaContainerView.ContainerListener, StickerEditCallback, TextureVideoView.PlaybackCallback {
    /**
     * Wraps one bottom-tab or pop-menu cell: a root view plus the icon, label, new-flag, crown and
     * red-dot children looked up inside it by fixed ids. create expects the root to hold
     * image_view and text_view, since it tints both right away.
     */
    private static class TabItemHolder {

        private ImageView iconView;
        private TextView labelView;
        private ViewGroup rootView;
        private ImageView newFlagView;
        private ImageView crownView;
        private View redDotView;

        public TextView getLabelView() {
            return labelView;
        }

        public void setClickListener(View.OnClickListener listener) {
            rootView.setOnClickListener(listener);
        }

        public void setRootVisibility(int visibility) {
            rootView.setVisibility(visibility);
        }

        public void setIconResource(int resId) {
            iconView.setImageResource(resId);
        }

        public void setLabel(int resId) {
            labelView.setText(resId);
        }

        /**
         * GONE rather than INVISIBLE, so a hidden dot takes no room in the cell.
         */
        public void setRedDotVisible(boolean visible) {
            if (visible) {
                redDotView.setVisibility(View.VISIBLE);
            } else {
                redDotView.setVisibility(View.GONE);
            }
        }

        /**
         * Finds the root by id in the activity, then its children inside that root. It applies the
         * edit bottom text color to the label and a color filter to the icon, so every drawable
         * later set through setIconResource shows in that tint.
         */
        public static TabItemHolder create(Activity parent, int id) {
            TabItemHolder holder = new TabItemHolder();
            holder.rootView = (ViewGroup) parent.findViewById(id);
            holder.iconView = (ImageView) holder.rootView.findViewById(R.id.image_view);
            holder.labelView = (TextView) holder.rootView.findViewById(R.id.text_view);
            holder.newFlagView = (ImageView) holder.rootView.findViewById(R.id.newflag_view);
            holder.crownView = (ImageView) holder.rootView.findViewById(R.id.iv_crown);
            holder.redDotView = holder.rootView.findViewById(R.id.red_dot);
            int color = parent.getResources().getColor(R.color.edit_bottom_text_color);
            holder.labelView.setTextColor(color);

            int iconColor = parent.getResources().getColor(R.color.edit_bottom_btn_color_filter);
            holder.iconView.setColorFilter(iconColor);
            return holder;
        }
    }

    /**
     * Request codes for the gallery pickers; onActivityResult uses them to tell a replaced cell
     * from a picture picked as background.
     */
    private static final int REQUEST_CODE_REPLACE = 101;
    private static final int REQUEST_CODE_ADD_ALBUM = 102;

    /**
     * Intent extra key for the entry point string, read into entranceMain in onCreate.
     */
    private static final String ENTRANCE_KEY = "entrance_main";
    /**
     * Preference keys whose default true means that tab's tutorial has not been seen. initViews
     * shows a red dot on the tab while the value is still true, and selectTab writes false once
     * the tutorial was shown or skipped.
     */
    private static final String FILTER_GUIDE = "filter_guide";
    private static final String STICKER_GUIDE = "sticker_guide";

    /**
     * Values of BitmapBean.type handled here: 1 marks a GIF and 4 a video. Any other value counts
     * as a still picture in hasStaticBean.
     */
    private static final int TYPE_GIF = 1;
    private static final int TYPE_VIDEO = 4;

    /**
     * editMode guards the collage-only branches of rotate, flip, swap, save, touch mode and video
     * playback.
     */
    private static final int EDIT_MODE_COLLAGE = 0;
    private static final int EDIT_MODE_FREESTYLE = 1;

    /**
     * Picks which preset list loadAdjustList loads: image adjustments for photos, video
     * adjustments for a video cell or layer.
     */
    private static final int ADJUST_MODE_PHOTO = 1;
    private static final int ADJUST_MODE_VIDEO = 2;

    /**
     * Identifies the tool currently open. A tab or pop-menu action sets it when the tool starts,
     * and cancelOperation and confirmOperation read it to decide what to undo or commit. A value
     * with no branch there only gets the common steps at their end.
     */
    private static final int ACTION_TYPE_AREA_COLLAGE = 0;
    private static final int ACTION_TYPE_RATIO = 1;
    private static final int ACTION_TYPE_FRAME = 2;
    private static final int ACTION_TYPE_BACKGROUND = 3;
    private static final int ACTION_TYPE_STICKER = 4;
    private static final int ACTION_TYPE_STICKER_SETTING = 5;
    private static final int ACTION_TYPE_EMOJI = 6;
    private static final int ACTION_TYPE_TEXT = 7;
    private static final int ACTION_TYPE_DOODLE = 8;
    private static final int ACTION_TYPE_MUTE = 9;
    private static final int ACTION_TYPE_VIDEO_MODE = 10;
    private static final int ACTION_TYPE_DPBROUND = 11;
    private static final int ACTION_TYPE_FREESTYLE = 12;
    private static final int ACTION_TYPE_FILTER = 13;
    private static final int ACTION_TYPE_ADJUST = 14;
    private static final int ACTION_TYPE_CROPVIEW = 15;

    private TabItemHolder popCloseItem;
    private BackgroundBarView2 backgroundBar;
    private View adjustMenu;
    private TabItemHolder freestyleItem;
    private TabItemHolder popAdjustItem;
    private View crownView;
    private View doneView;
    /**
     * Paths of temp copies made by copyVideosToTemp and trimVideo; deleteTempFiles removes them
     * from onDestroy.
     */
    private ArrayList<String> tempFilePaths;
    private TextView titleView;
    private TabItemHolder videoModeItem;
    private AdjustBarView adjustBar;
    private TabItemHolder adjustItem;
    private SaveActionHelper saveHelper;
    private TabItemHolder popRotateItem;
    private FilterBean selectedFilter;
    private StickerSettingTopView stickerTopView;
    private TabItemHolder popMirrorItem;
    private RelativeLayout contentLayout;
    private boolean openStickerOnStart;
    private View topLayout;
    private GuideVideoDialog guideDialog;
    private boolean shareStarted;
    /**
     * Original bitmaps in the same order as sourceBeans. Swaps, replacements and deletions update
     * both lists at the same index.
     */
    public ArrayList<Bitmap> sourceBitmaps;
    private int topLayoutHeight;
    /**
     * Chosen by startVideoSave. It is false when an in-order collage made only of videos and GIFs
     * has a plain color background, and true otherwise. getVideoDuration also passes it to
     * getVideoSegments, so before any save it reads the default false.
     */
    private boolean includeBackground;
    private TabItemHolder voiceOffItem;
    private AlertDialog deleteDialog;
    private Handler handler;
    private TabItemHolder popDeleteItem;
    /**
     * Set to the loaded bitmaps first, later to the freestyle layers' current bitmaps by
     * refreshBitmaps, and written at the replaced index when a freestyle layer is replaced.
     */
    public ArrayList<Bitmap> resultBitmaps;
    /**
     * True when the current save writes a GIF instead of an MP4. It is read after the compose to
     * pick the output file, the MIME type and the share type.
     */
    private boolean saveAsGif;
    /**
     * Touch point recorded at drag start; onDragMove passes the offset from it to the cover view.
     */
    private float touchX;
    private CollageFilterBarView2 filterBar;
    private TabItemHolder stickerItem;
    private TabItemHolder templateItem;
    private boolean openFilterOnStart;
    private CollageCropLayout cropLayout;
    /**
     * Crop ratio in effect before the current crop session. Only the first crop ratio pick sets
     * it, so cancel restores the starting value; cancel and done both clear it.
     */
    private CollageRatio cropRatioBackup;
    private TabItemHolder cropItem;
    private LottieAnimationView loadingAnimator;
    private StickerSettingView stickerSettingView;
    private AdjustAdapter adjustAdapter;
    /**
     * Bean and bitmap of a picture picked as background. They are filled in on the background
     * thread and read in onPostExecute.
     */
    private BitmapBean pendingBean;
    private Bitmap croppedBitmap;
    private TabItemHolder backgroundItem;
    private LinearLayout operationLayout;
    private ArrayList<BitmapBean> sourceBeans;
    private LinearLayout cropRatioList;
    private EmojiBarView stickerBar;
    private MediaContainerView mediaContainer;
    private LinearLayout ratioTabList;
    private int sourceCount;
    private IndicativeHorizontalScrollView cropScroll;
    private TabItemHolder soundItem;
    private TabItemHolder frameItem;
    private View bottomTab;
    /**
     * Current load AsyncTask, kept so onDestroy can cancel it. The loader for a replacement
     * picture overwrites it.
     */
    private AsyncTask loadTask;
    private CollageCoverView coverView;
    private Animation topInAnimation;
    private TabItemHolder cropTabItem;
    private SavingVideoAnimationView savingView;
    private boolean operationShown;
    /**
     * Tag sent along with the share request; a ShareContinueEvent carrying the same tag closes
     * this editor.
     */
    private String shareTag;
    private TabItemHolder doodleItem;
    private StickerManager stickerManager;
    private GraffitoView graffitiView;
    private TextView progressText;
    /**
     * 1 for a single source and 2 for several. showAdjustMenu(false) uses it to return either to
     * the bottom tab or to the cell pop menu.
     */
    private int barMode;
    private TabItemHolder ratioItem;
    private Animation bottomInAnimation;
    private TextView guideView;
    /**
     * Still-image result of the last photo save. shareSavedFile reuses it as the thumbnail source
     * instead of rendering again.
     */
    private Bitmap savedBitmap;
    private ProgressBar loadingProgress;
    private TabItemHolder textItem;
    /**
     * Collage ratio before the current ratio session. It is captured on the first pick so
     * cancelOperation can reselect it.
     */
    private CollageRatio ratioBackup;
    private GPUImage gpuImage;
    public View popMenu;
    private Animation topOutAnimation;
    private ValueAnimator sizeAnimator;
    private View loadingCover;
    /**
     * Keeps onTouchStart from calling startTouchMode again before onTouchEnd has ended the current
     * touch mode.
     */
    private boolean touchModeStarted;
    private String entranceMain;
    private TabItemHolder replaceItem;
    private LinearLayout bottomOperationLayout;
    private ImageView exitButton;
    private FrameBarView frameBar;
    private CollageTemplateBarView templateBar;
    private RelativeLayout contentRoot;
    private DoodleBarView doodleBar;
    private FilterAdjustItem selectedAdjust;
    private GuideVideoView guideVideo;
    private LinearLayout bottomLayout;
    private TextView filterTitle;
    private EditableItem editingLayer;
    private View progressLayout;
    private TabItemHolder flipItem;
    private float touchY;
    private int actionType;
    private FilterBarCallback filterListener;
    private IndicativeHorizontalScrollView ratioScroll;
    private TextView saveButton;
    private FrameOverlayView cropCoverView;
    private Bitmap tempBitmap;
    /**
     * Mirrors the last showBottomTab request. onKeyUp reads false as an open tool and cancels that
     * tool on back.
     */
    private boolean bottomMenuShown;
    private View cancelButton;
    private ImageView sourceImage;
    private Animation bottomOutAnimation;
    private HorizontalRecyclerView adjustRecycler;
    public CollageRelativeLayout collageLayout;
    private ArrayList<Bitmap> singleBitmaps;
    private MediaContainerView freestyleLayout;
    private AlertDialog exitDialog;
    private TabItemHolder filterTabItem;
    private TabItemHolder changeItem;
    private TextBarView textBar;
    private String backgroundName;
    private int funType = 0; // 功能类型   标识
    private int editMode = EDIT_MODE_COLLAGE;
    private int templateIndex = 0;
    private boolean freestyleMode = false;
    private ArrayList<Bitmap> filteredBitmaps = new ArrayList<>();
    /**
     * Pairs of origin hash code and bitmap last fed to the filter, for collage cells and for
     * freestyle layers. Rotate, flip, mirror, replace and filter done or cancel clear them, so
     * stale filter input is dropped.
     */
    private CopyOnWriteArrayList<Pair<Integer, Bitmap>> collageFilterCache = new CopyOnWriteArrayList<>();
    private CopyOnWriteArrayList<Pair<Integer, Bitmap>> freestyleFilterCache = new CopyOnWriteArrayList<>();
    private ArrayList<Bitmap> filteredOverlays = new ArrayList<>();
    /**
     * True while the bottom tab, and not the operation layout, is the bar to restore when the pop
     * menu closes. showBottomTab(true) sets it and showOperationLayout(true) clears it.
     */
    private boolean bottomTabShown = true;
    private int selectedTab = R.id.bottom_tab_item_normal_puzzle_layout;
    private boolean videoSoundOn = false;
    private boolean videoModeInOrder = true;
    /**
     * Set for the whole of a save. It blocks a second video save and keeps onResume and
     * onCompletion from restarting videos. When the exit dialog clears it, keepSavedFile deletes
     * the composed file.
     */
    private boolean isSaving = false;
    private boolean firstShow = true;
    private boolean firstLayout = true;
    private String templatePackage = "";
    private boolean templateApplied = false;
    private boolean progressChanged = false;
    /**
     * Source-count limit for free saves. Above it the save button carries a crown and saving opens
     * billing.
     */
    private int maxSources = 15;
    private int adjustMode = ADJUST_MODE_PHOTO;
    private List<FilterAdjustItem> adjustFilters = new ArrayList<>();
    /**
     * Adjust preset lists keyed by the origin bitmap hash code of the selected cell. Each list is
     * created from the image presets on the first click, so every cell keeps its own items.
     */
    private Map<Integer, ArrayList<FilterAdjustItem>> adjustCache = new HashMap<>();
    /**
     * When the drag cover reports visible as false, the collage's drag state is reset.
     */
    private CollageCoverListener coverListener = new CollageCoverListener() {
        @Override
        public void onCoverHidden(boolean visible) {
            if (!visible) {
                collageLayout.resetDragState();
            }
        }
    };
    /**
     * Receives picks from the template bar and from the ratio and crop tab strips, and applies
     * them to the collage or crop layout.
     */
    private CollageRatioListener ratioListener = new CollageRatioListener() {

        @Override
        public void onTemplateChanged(CollageTemplate template) {
            // A template pick clears the selection and rechecks only the template for the crown.
            collageLayout.setTemplate(template);
            resetSelection();
            updateSaveCrown(checkTemplatePaid(), true);
        }

        @Override
        public void onRatioSelected(CollageRatio ratio) {
            // Backs up the current ratio only on the first pick of a session, so several picks
            // followed by cancel return to the starting ratio.
            if (ratioBackup == null) {
                ratioBackup = collageLayout.getRatio();
            }
            collageLayout.setRatio(ratio);
            templateBar.setRatio(ratio);
            resetSelection();
            updateSaveCrown(checkRatioPaid(), true);
            // The collage content rect moves with the ratio, so the freestyle, sticker and doodle
            // layers are bounded to the new rect.
            RectF rect = collageLayout.getContentRectOfScreen();
            freestyleLayout.setBoundRect(rect);
            mediaContainer.setBoundRect(rect);
            graffitiView.setBoundRect(rect);
        }

        @Override
        public void onCropRatioSelected(CollageRatio ratio) {
            if (cropRatioBackup == null) {
                cropRatioBackup = cropLayout.getRatio();
            }
            cropLayout.setRatio(ratio);
            // A crop ratio whose value is 0.0F is applied to the crop layout but is not passed to
            // the template bar.
            if (ratio.getRatioValue() != 0.0F) {
                templateBar.setRatio(ratio);
            }
            updateSaveCrown(checkCropPaid(), true);
            RectF rect = collageLayout.getContentRectOfScreen();
            freestyleLayout.setBoundRect(rect);
            mediaContainer.setBoundRect(rect);
            graffitiView.setBoundRect(rect);
        }
    };
    /**
     * Template bar position at the last done; cancel reselects it.
     */
    private int templatePos = 0;
    /**
     * Background bar position at the last done; cancel reselects it.
     */
    private int bgSelectedPos = 0;
    /**
     * True when any source bean has storage type 1. Saved results then go into the vault through
     * VaultRecordHelper and encryption before they are shared.
     */
    private boolean fromSecretVault = false;
    private FilterAdjustManager adjustManager = new FilterAdjustManager();
    /**
     * Pauses the guide video when the screen turns off. It resumes it when the screen comes on
     * unlocked or when the user is present.
     */
    private ScreenStatusBroadcastReceiver.Listener screenCallback =
            new ScreenStatusBroadcastReceiver.Listener() {
        @Override
        public void onScreenOn(Context context, Intent intent) {
            if (!ScreenStatusBroadcastReceiver.isScreenLocked(CollageActivity.this)) {
                setGuideVideoPlaying(true);
            }
        }

        @Override
        public void onScreenOff(Context context, Intent intent) {
            setGuideVideoPlaying(false);
        }

        @Override
        public void onUserPresent(Context context, Intent intent) {
            setGuideVideoPlaying(true);
        }

        @Override
        public void onReceiveStatus(Context context, Intent intent) {
        }
    };
    /**
     * Freestyle layers read back from freestyleLayout. They are reused when freestyle mode is
     * entered again, and they are the targets for filtered overlays in setFilterBitmaps.
     */
    private LinkedList<EditableItem> editLayers = new LinkedList<>();
    /**
     * Original-filter icon, decoded once when the filter bar first opens.
     */
    private Bitmap originalFilterIcon = null;
    /**
     * Sticker scroll target from a StickerRefreshEvent, applied and reset by the sticker manager's
     * onLoaded. -1 and empty strings mean nothing is pending.
     */
    private String stickerPakName = "";
    private String gifTitleText = "";
    private int stickerGifPos = -1;
    private int stickerPos = -1;

    /**
     * Starts the editor for a result. The beans go into a Bundle under "images", and that Bundle
     * is put under the "images" extra, the form onCreate reads back with getBundleExtra.
     */
    public static void startCollage(Activity activity, ArrayList<BitmapBean> beans, int requestCode, String enterMain, int funType) {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList("images", beans);
        intent.putExtra("images", bundle);
        intent.putExtra("requestCode", requestCode);
        intent.putExtra(ENTRANCE_KEY, enterMain);
        intent.putExtra("fun_type", funType);
        intent.setClass(activity, CollageActivity.class);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Same launch with background category and name extras; onCreate reads background_name into
     * backgroundName.
     */
    public static void startWithBackground(Activity activity, ArrayList<BitmapBean> beans,
                                           String category, String name, int requestCode, int funType) {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList("images", beans);
        intent.putExtra("images", bundle);
        intent.putExtra("requestCode", requestCode);
        intent.putExtra("background_category", category);
        intent.putExtra("background_name", name);
        intent.putExtra("fun_type", funType);
        intent.setClass(activity, CollageActivity.class);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Launch with a template package name. isTemplateRequest treats a requestCode of 108 as a
     * template request, which changes the title and skips the initial collage render job.
     */
    public static void startWithTemplate(Activity activity, ArrayList<BitmapBean> beans,
                                         String pakName, int requestCode, String enterMain, int funType) {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList("images", beans);
        intent.putExtra("images", bundle);
        intent.putExtra("requestCode", requestCode);
        intent.putExtra("template_packagename", pakName);
        intent.putExtra(ENTRANCE_KEY, enterMain);
        intent.putExtra("fun_type", funType);
        intent.setClass(activity, CollageActivity.class);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Reads the extras and finishes at once when there are no source beans, returning before any
     * listener is registered. Otherwise it sets the content view, starts the load task, and
     * registers the sticker loader, EventBus and the save helper. Fields assigned in initViews
     * stay null until the load task's onPostExecute runs, so code here only uses views it finds
     * itself.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        ImageLoader.init();

        Bundle bundle = intent.getBundleExtra("images");
        funType = intent.getIntExtra("fun_type", 0);
        gpuImage = new GPUImage(this);
        if (bundle != null) {
            sourceBeans = bundle.getParcelableArrayList("images");
        }
        backgroundName = intent.getStringExtra("background_name");
        templatePackage = intent.getStringExtra("template_packagename");
        entranceMain = intent.getStringExtra(ENTRANCE_KEY);
        // fromSecretVault becomes true if any bean has storage type 1, and the scan stops at the
        // first such bean.
        if (sourceBeans != null && sourceBeans.size() != 0) {
            fromSecretVault = false;
            for (BitmapBean bean : sourceBeans) {
                if (bean.getStorageType() == 1) {
                    fromSecretVault = true;
                    break;
                }
            }
            setContentView(R.layout.activity_collage);
            loadingAnimator = (LottieAnimationView) findViewById(R.id.animator_view);
            loadingCover = findViewById(R.id.loading_cover);
            savingView = (SavingVideoAnimationView) findViewById(R.id.saving_video_anim_view);
            ScreenStatusBroadcastReceiver.getInstance().addListener(screenCallback);
            savingView.setCancelClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showExitDialog();
                    hideSaving();
                }
            });
            // The loading cover consumes every touch, so the editor can't be used while media
            // loads.
            loadingCover.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });
            titleView = (TextView) findViewById(R.id.collage_title);
            saveButton = (TextView) findViewById(R.id.save);
            guideView = (TextView) findViewById(R.id.guide);
            filterTitle = (TextView) findViewById(R.id.tv_filter_title);

            guideDialog = new GuideVideoDialog(this);

            exitButton = (ImageView) findViewById(R.id.exit);
            exitButton.setColorFilter(getResources().getColor(R.color.edit_bottom_btn_color_filter));

            FontUtils.setBold(titleView);
            FontUtils.applyFont(saveButton);
            FontUtils.applyFont(guideView);

            handler = new Handler();
            // Loads all sources in the background. Paths with spaces are copied to temp files
            // first, then the bitmaps are decoded, video metadata is refreshed, videos longer than
            // 60000 ms are trimmed, and GIFs with no duration get theirs read.
            loadTask = new AsyncTask<Object, Void, ArrayList<Bitmap>>() {
                @Override
                protected ArrayList<Bitmap> doInBackground(Object... params) {
                    ArrayList<BitmapBean> beans = (ArrayList<BitmapBean>) params[0];
                    copyVideosToTemp(beans);
                    ArrayList<Bitmap> resultList;
                    try {
                        // A failure while decoding leaves the result null, and onPostExecute then
                        // finishes the activity.
                        resultList = BitmapLoader.loadBitmaps(beans);
                    } catch (Exception e) {
                        e.printStackTrace();
                        resultList = null;
                    }
                    for (BitmapBean bean : beans) {
                        if (bean.type == TYPE_VIDEO) {
                            MediaInfoHelper.updateMediaInfo(bean);
                            // Example: a 95000 ms video is cut to its first 60 seconds in a temp
                            // file, and its bean's path and metadata are replaced.
                            if (bean.duration > 60000L) {
                                trimVideo(bean);
                            }
                        } else if (bean.type == TYPE_GIF && bean.duration <= 0L) {
                            MediaInfoHelper.updateDuration(bean);
                        }
                        // a video without a readable size can not be laid out
                        if (bean.type == TYPE_VIDEO && (bean.width == 0 || bean.height == 0)) {
                            return null;
                        }
                    }
                    return resultList;
                }

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    onLoadingStart();
                }

                @Override
                protected void onPostExecute(ArrayList<Bitmap> result) {
                    super.onPostExecute(result);
                    onLoadingFinish();
                    // The editor only opens when every bean produced a bitmap; a null or shorter
                    // list finishes the activity.
                    if (result != null && result.size() == sourceBeans.size()) {
                        sourceBitmaps = result;
                        ArrayList<Integer> codes = new ArrayList<>();
                        for (Bitmap bitmap : sourceBitmaps) {
                            // Each bitmap's hashCode is registered with the adjust manager through
                            // putKeys, and new bitmaps from replace or crop are added later
                            // through addKey.
                            codes.add(bitmap.hashCode());
                        }
                        adjustManager.putKeys(codes);
                        resultBitmaps = result;
                        // initViews must run before the crown and tab calls below, since they use
                        // views it finds.
                        initViews();
                        updateSaveCrown(checkPaidFeatures(), false);
                        openInitialTab();
                        // The first onResume came before the cells existed.
                        collageLayout.playVideos(videoModeInOrder);
                    } else {
                        finish();
                    }
                }
            };
            // Runs on the pool executor with the bean list as the single parameter that
            // doInBackground reads back.
            loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, sourceBeans);
        } else {
            finish();
            return;
        }

        // Runs right after the load starts, before it finishes; titleView was found above, so it
        // already exists.
        if (isTemplateRequest()) {
            titleView.setText(R.string.entrance_template);
        }
        stickerManager = new StickerManager(this);

        // When stickers finish loading, any scroll target stored by refreshSticker is pushed into
        // the bar and then reset, so it is applied once.
        stickerManager.setOnLoadListener(new StickerLoadListener() {
            @Override
            public void onLoaded() {
                if (stickerBar != null) {
                    stickerBar.setSelectPakName(stickerPakName);
                    stickerBar.setGifTitle(gifTitleText);
                    stickerBar.setStickerAutoScrollPosition(stickerPos);
                    stickerBar.setGifAutoScrollPosition(stickerGifPos);
                    stickerPos = -1;
                    stickerGifPos = -1;
                    stickerBar.applyStickerScroll();
                    stickerBar.applyGifScroll();
                    stickerPakName = "";
                    gifTitleText = "";
                }
            }
        });
        EventBus.getDefault().register(this);
        saveHelper = new SaveActionHelper();
        saveHelper.start();
        // Creating the filter callback here attaches it to the filter bar found by id.
        // getFilterBar works this early because the content view is already set.
        if (filterListener == null) {
            filterListener = new FilterBarCallback();
            getFilterBar().setCollageFilterBarOperationListener(filterListener);
        }
    }

    /**
     * Puts a crown drawable left of the save text when buyCheck reports a paid part. With
     * everything free it still shows the crown if billing applies and the video runs past 31000 ms
     * or there are more than maxSources sources. The operation bar's crown view is only toggled
     * when reload is true.
     */
    private void updateSaveCrown(Pair<Boolean, String> buyCheck, boolean reload) {
        if (buyCheck.getFirst()) {
            Drawable crown = getResources().getDrawable(R.drawable.icon_crown);
            crown.setBounds(0, 0, crown.getIntrinsicWidth(), crown.getIntrinsicHeight());
            saveButton.setCompoundDrawables(crown, null, null, null);
            saveButton.setCompoundDrawablePadding(DisplayUtils.dpToPx(10.0F));
            if (crownView != null && reload) {
                crownView.setVisibility(View.VISIBLE);
            }
        } else {
            if (BillingConfig.INSTANCE.isBillingEnabled() && !BillingConfig.INSTANCE.isPromoActive()) {
                // Example: 20 free photos exceed maxSources of 15, so the crown stays even though
                // buyCheck found nothing.
                if (getVideoDuration() <= 31000L && sourceBeans.size() <= maxSources) {
                    saveButton.setCompoundDrawables(null, null, null, null);
                } else {
                    Drawable crown = getResources().getDrawable(R.drawable.icon_crown);
                    crown.setBounds(0, 0, crown.getIntrinsicWidth(), crown.getIntrinsicHeight());
                    saveButton.setCompoundDrawables(crown, null, null, null);
                    saveButton.setCompoundDrawablePadding(DisplayUtils.dpToPx(10.0F));
                }
            } else {
                saveButton.setCompoundDrawables(null, null, null, null);
            }
            if (crownView != null && reload) {
                crownView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Opens the tab matching the fun_type extra: 2 freestyle, 4 ratio, 5 template, 6 filter and 7
     * sticker. For 6 and 7 it also sets a flag so selectTab marks that tab's tutorial as seen
     * instead of showing it. Any other value opens no tab.
     */
    private void openInitialTab() {
        switch (funType) {
            case 2:
                selectedTab = R.id.bottom_tab_item_freestyle_layout;
                selectTab(selectedTab);
                break;
            case 4:
                selectedTab = R.id.bottom_tab_item_ratio_layout;
                selectTab(selectedTab);
                break;
            case 5:
                selectedTab = R.id.bottom_tab_item_normal_puzzle_layout;
                selectTab(selectedTab);
                break;
            case 6:
                openFilterOnStart = true;
                selectedTab = R.id.bottom_tab_item_filter_layout;
                selectTab(selectedTab);
                break;
            case 7:
                openStickerOnStart = true;
                selectedTab = R.id.bottom_tab_item_sticker_layout;
                selectTab(selectedTab);
                break;
            default:
                break;
        }
    }

    private void showSaving() {
        savingView.show();
        savingView.setProgress(1);
    }

    private void hideSaving() {
        savingView.hide();
    }

    private void showLoading() {
        loadingAnimator.setVisibility(View.VISIBLE);
        loadingAnimator.playAnimation();
    }

    private void hideLoading() {
        loadingAnimator.cancelAnimation();
        loadingAnimator.setVisibility(View.GONE);
    }

    /**
     * Finds and wires every view that needs the loaded bitmaps: tab holders, pop-menu items, crop
     * views, cover, containers and the adjust list. It then sets the first ratio and template
     * through setupRatio and shows the bottom tab. It reads sourceBitmaps and sourceBeans, so it
     * can only run after the load task succeeded, and it is called from that task's onPostExecute.
     */
    private void initViews() {
        topLayout = findViewById(R.id.rl_top_layout);
        cropLayout = (CollageCropLayout) findViewById(R.id.crop_layout);
        contentRoot = (RelativeLayout) findViewById(R.id.content);
        sourceImage = (ImageView) findViewById(R.id.sourceImg);
        templateItem = TabItemHolder.create(this, R.id.bottom_tab_item_normal_puzzle_layout);
        freestyleItem = TabItemHolder.create(this, R.id.bottom_tab_item_freestyle_layout);
        ratioItem = TabItemHolder.create(this, R.id.bottom_tab_item_ratio_layout);
        cropTabItem = TabItemHolder.create(this, R.id.bottom_tab_item_crop_layout);
        frameItem = TabItemHolder.create(this, R.id.bottom_tab_item_frame_layout);
        backgroundItem = TabItemHolder.create(this, R.id.bottom_tab_item_background_layout);
        stickerItem = TabItemHolder.create(this, R.id.bottom_tab_item_sticker_layout);
        filterTabItem = TabItemHolder.create(this, R.id.bottom_tab_item_filter_layout);
        adjustItem = TabItemHolder.create(this, R.id.bottom_tab_item_adjust_layout);
        textItem = TabItemHolder.create(this, R.id.bottom_tab_item_text_layout);
        doodleItem = TabItemHolder.create(this, R.id.bottom_tab_item_graffiti_layout);
        videoModeItem = TabItemHolder.create(this, R.id.bottom_tab_item_video_mode_layout);
        soundItem = TabItemHolder.create(this, R.id.bottom_tab_item_video_sound_layout);
        cropCoverView = (FrameOverlayView) findViewById(R.id.cropView);
        FontUtils.setBold(templateItem.getLabelView(),
                freestyleItem.getLabelView(),
                ratioItem.getLabelView(),
                cropTabItem.getLabelView(),
                frameItem.getLabelView(),
                backgroundItem.getLabelView(),
                stickerItem.getLabelView(),
                filterTabItem.getLabelView(),
                adjustItem.getLabelView(),
                textItem.getLabelView(),
                doodleItem.getLabelView(),
                videoModeItem.getLabelView(),
                soundItem.getLabelView());
        templateItem.setLabel(R.string.collage_template);
        freestyleItem.setLabel(R.string.collage_freestyle);
        ratioItem.setLabel(R.string.collage_format);
        cropTabItem.setLabel(R.string.collage_ratio);
        filterTabItem.setLabel(R.string.collage_filter);
        adjustItem.setLabel(R.string.collage_adjust);
        frameItem.setLabel(R.string.collage_border);
        backgroundItem.setLabel(R.string.collage_background);
        stickerItem.setLabel(R.string.image_edit_sticker);
        textItem.setLabel(R.string.image_preview_text);
        doodleItem.setLabel(R.string.image_edit_doodle);
        videoModeItem.setLabel(R.string.collage_video_mode_inorder);
        soundItem.setLabel(R.string.edit_bottom_soundson);
        // Red dots mark tabs whose tutorial flag still has its default true.
        if (PrefsHelper.getInstance().getBoolean(STICKER_GUIDE, true)) {
            stickerItem.setRedDotVisible(true);
        } else {
            stickerItem.setRedDotVisible(false);
        }
        if (PrefsHelper.getInstance().getBoolean(FILTER_GUIDE, true)) {
            filterTabItem.setRedDotVisible(true);
        } else {
            filterTabItem.setRedDotVisible(false);
        }
        templateItem.setClickListener(this);
        freestyleItem.setClickListener(this);
        ratioItem.setClickListener(this);
        cropTabItem.setClickListener(this);
        filterTabItem.setClickListener(this);
        adjustItem.setClickListener(this);
        frameItem.setClickListener(this);
        backgroundItem.setClickListener(this);
        stickerItem.setClickListener(this);
        textItem.setClickListener(this);
        doodleItem.setClickListener(this);
        videoModeItem.setClickListener(this);
        soundItem.setClickListener(this);
        bottomTab = findViewById(R.id.bottom_tab);
        bottomOperationLayout = (LinearLayout) findViewById(R.id.edit_operation_layout);
        operationLayout = (LinearLayout) findViewById(R.id.edit_operation_view);
        cancelButton = findViewById(R.id.edit_operation_view_cancel);
        doneView = findViewById(R.id.edit_operation_view_done);
        crownView = findViewById(R.id.edit_iv_crown);
        bottomLayout = (LinearLayout) findViewById(R.id.bottom_layout_outside);
        templateBar = (CollageTemplateBarView) findViewById(R.id.template_bar);
        ratioScroll = (IndicativeHorizontalScrollView) findViewById(R.id.ratio_scrollview);
        cropScroll = (IndicativeHorizontalScrollView) findViewById(R.id.crop_scrollview);
        contentLayout = (RelativeLayout) findViewById(R.id.image_content);
        collageLayout = (CollageRelativeLayout) findViewById(R.id.collage_layout);
        freestyleLayout = (MediaContainerView) findViewById(R.id.freestyle_layout);
        collageLayout.setMediaPlayerCallback(this);
        collageLayout.setOnBitmapExchangeListener(this);
        collageLayout.setOnOperationListener(this);
        cancelButton.setOnClickListener(this);
        doneView.setOnClickListener(this);
        // A tap ending outside any collage cell closes the pop menu and clears the selection. The
        // listener returns true, so the content area consumes all touches.
        contentLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP && !collageLayout.isItemTouched()) {
                    resetSelection();
                }
                return true;
            }
        });
        popMenu = findViewById(R.id.pop_menu);
        adjustMenu = findViewById(R.id.adjust_menu);
        popCloseItem = TabItemHolder.create(this, R.id.bottom_popmenu_item_close_layout);
        replaceItem = TabItemHolder.create(this, R.id.bottom_popmenu_item_replace_layout);
        popAdjustItem = TabItemHolder.create(this, R.id.bottom_popmenu_item_adjust_layout);
        cropItem = TabItemHolder.create(this, R.id.bottom_popmenu_item_crop_layout);
        popRotateItem = TabItemHolder.create(this, R.id.bottom_popmenu_item_rotate_layout);
        popMirrorItem = TabItemHolder.create(this, R.id.bottom_popmenu_item_mirror_layout);
        changeItem = TabItemHolder.create(this, R.id.bottom_popmenu_item_change_layout);
        flipItem = TabItemHolder.create(this, R.id.bottom_popmenu_item_flip_layout);
        popDeleteItem = TabItemHolder.create(this, R.id.bottom_popmenu_item_delete_layout);
        voiceOffItem = TabItemHolder.create(this, R.id.bottom_popmenu_item_voice_off_layout);
        // Run before labels and listeners are set, so crop and adjust only show for a single still
        // source. updateTabItems(-1) then falls through to that same single-source rule.
        updateCropAdjustItems();
        updateTabItems(-1);
        popCloseItem.setClickListener(this);
        replaceItem.setClickListener(this);
        popAdjustItem.setClickListener(this);
        cropItem.setClickListener(this);
        popRotateItem.setClickListener(this);
        popMirrorItem.setClickListener(this);
        changeItem.setClickListener(this);
        flipItem.setClickListener(this);
        popDeleteItem.setClickListener(this);
        voiceOffItem.setClickListener(this);

        popCloseItem.setLabel(R.string.edit_bottom_back);
        replaceItem.setLabel(R.string.edit_bottom_replace);
        popAdjustItem.setLabel(R.string.collage_adjust);
        cropItem.setLabel(R.string.collage_ratio);
        popRotateItem.setLabel(R.string.edit_bottom_rotate);
        popMirrorItem.setLabel(R.string.edit_bottom_mirror);
        changeItem.setLabel(R.string.edit_bottom_swap);
        flipItem.setLabel(R.string.edit_bottom_flip);
        popDeleteItem.setLabel(R.string.edit_bottom_delete);
        voiceOffItem.setLabel(R.string.edit_bottom_soundsoff);

        progressLayout = findViewById(R.id.progress_layout);
        progressText = (TextView) findViewById(R.id.progress_tv);
        FontUtils.applyFont(progressText);
        coverView = (CollageCoverView) findViewById(R.id.collage_cover);
        loadingProgress = (ProgressBar) findViewById(R.id.loading_progress);
        coverView.setListener(coverListener);
        saveButton.setOnClickListener(this);
        guideView.setOnClickListener(this);
        exitButton.setOnClickListener(this);
        mediaContainer = (MediaContainerView) findViewById(R.id.collage_container_view);
        mediaContainer.setContainerListener(this);
        mediaContainer.setStickerEditListener(this);
        // Runs on the first layout change only and removes itself at the end. In collage mode it
        // copies the now measured collage content rect to the freestyle and sticker layers.
        contentLayout.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (editMode == EDIT_MODE_COLLAGE) {
                    RectF rectF = collageLayout.getContentRectOfScreen();
                    freestyleLayout.setBoundRect(rectF);
                    mediaContainer.setBoundRect(rectF);
                } else {
                    ThreadPool.runOnMain(new Runnable() {
                        @Override
                        public void run() {
                        }
                    }, 200L);
                }
                contentLayout.removeOnLayoutChangeListener(this);
            }
        });

        graffitiView = (GraffitoView) findViewById(R.id.graffiti_view);

        // With one source, setupRatio hands the collage the one-item singleBitmaps list instead of
        // sourceBitmaps.
        sourceCount = sourceBitmaps.size();
        singleBitmaps = new ArrayList<>();
        if (sourceCount == 1) {
            singleBitmaps.add(sourceBitmaps.get(0));
        }
        editMode = EDIT_MODE_COLLAGE;
        templateIndex = 0;
        // The editor starts in collage mode on template index 0 with the default collage ratio.
        CollageRatio ratio = CollageRatio.DEFAULT_COLLAGE_RATIO;
        if (editMode == EDIT_MODE_COLLAGE) {
            titleView.setText(isTemplateRequest() ? R.string.entrance_template : R.string.entrance_collage);
            setupRatio(ratio);
        }

        updateTabIcons(R.id.bottom_tab_item_normal_puzzle_layout);

        updatePopMenuIcons();

        // barMode and adjustMode follow the sources. One still picture gets photo adjustments and
        // one video gets video adjustments, while a single GIF leaves adjustMode at its photo
        // default.
        if (sourceBeans.size() == 1) {
            barMode = 1;
            if (sourceBeans.get(0).type != TYPE_GIF) {
                if (sourceBeans.get(0).type == TYPE_VIDEO) {
                    adjustMode = ADJUST_MODE_VIDEO;
                } else {
                    adjustMode = ADJUST_MODE_PHOTO;
                }
            }
        } else if (sourceBeans.size() > 1) {
            barMode = 2;
        }
        adjustRecycler = (HorizontalRecyclerView) findViewById(R.id.adjust_recycler_view);
        adjustAdapter = new AdjustAdapter(this);
        loadAdjustList();
        adjustAdapter.setItems(adjustFilters);
        adjustRecycler.setPadding(DisplayUtils.dpToPx(20.0F));
        adjustRecycler.setAdapter(adjustAdapter);
        ItemClickBinder clickHelper = new ItemClickBinder(adjustRecycler, adjustAdapter);
        // Position 0 closes the adjust menu. Other positions take the item at the same position
        // from the selected cell's own list. That list is created from the image presets and
        // stored under the cell's origin hash code the first time, so edits stay per cell.
        clickHelper.setItemClickListener(new ItemClickBinder.ItemClickListener() {
            @Override
            public void onItemClick(RecyclerView recyclerView, View view, int position, long id) {
                if (position == 0) {
                    showAdjustMenu(false);
                    return;
                }
                ArrayList<FilterAdjustItem> filterAdjustItems = adjustCache.get(collageLayout.getCurrentOriginBitmapHashCode());
                if (filterAdjustItems == null) {
                    filterAdjustItems = AdjustPresets.getImageAdjustItems();
                    adjustCache.put(collageLayout.getCurrentOriginBitmapHashCode(), filterAdjustItems);
                }
                FilterAdjustItem item = filterAdjustItems.get(position);
                setAdjustMode(true, item);
                // The collage or freestyle layer stops taking touches while the adjust bar is
                // open; cancel or done turns touch back on.
                if (!freestyleMode) {
                    if (collageLayout != null) {
                        collageLayout.setTouchable(false);
                    }
                } else if (freestyleLayout != null) {
                    freestyleLayout.setTouchable(false);
                }
            }
        });
        adjustAdapter.setItemClickBinder(clickHelper);
        updateToolVisibility();
        // Hands the thread pool a job that asks for the rendered collage bitmap and passes it to
        // onCollageBitmapReady, except for template requests. Exceptions are printed and dropped.
        ThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (!isTemplateRequest()) {
                        onCollageBitmapReady(collageLayout.getCollageBitmap());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 250L);
        // The ratio and crop strips are built last, after setupRatio has given both layouts a
        // ratio to mark as checked.
        buildRatioTabs();
        buildCropTabs();
        showBottomTab(true, false);
    }

    /**
     * Shows or hides the crop entries for a cell type. Types 3 and 2 show the pop-menu crop and a
     * video hides it. Otherwise a single still source shows the crop tab, while anything else
     * hides both. Example: initViews passes -1, which takes those last two branches.
     */
    private void updateTabItems(int type) {
        boolean hasVideo = false;
        for (BitmapBean bean : sourceBeans) {
            if (bean.type == TYPE_VIDEO) {
                hasVideo = true;
                break;
            }
        }
        if (type == 3 || type == 2) {
            cropItem.setRootVisibility(View.VISIBLE);
        } else if (type == TYPE_VIDEO) {
            cropItem.setRootVisibility(View.GONE);
        } else if (sourceBeans.size() == 1 && !hasVideo) {
            cropTabItem.setRootVisibility(View.VISIBLE);
        } else {
            cropTabItem.setRootVisibility(View.GONE);
            cropItem.setRootVisibility(View.GONE);
        }
    }

    /**
     * Replaces adjustFilters with a fresh preset list for adjustMode; callers then hand the new
     * list to the adapter.
     */
    private void loadAdjustList() {
        if (adjustMode == ADJUST_MODE_PHOTO) {
            adjustFilters.clear();
            adjustFilters = AdjustPresets.getImageAdjustItems();
        } else if (adjustMode == ADJUST_MODE_VIDEO) {
            adjustFilters.clear();
            adjustFilters = AdjustPresets.getVideoAdjustItems();
        }
    }

    /**
     * Crop and adjust tabs only appear for exactly one source that is not a video; a single GIF
     * counts as not a video and keeps them.
     */
    private void updateCropAdjustItems() {
        boolean hasVideo = false;
        for (BitmapBean bean : sourceBeans) {
            if (bean.type == TYPE_VIDEO) {
                hasVideo = true;
                break;
            }
        }

        if (sourceBeans.size() == 1 && !hasVideo) {
            cropTabItem.setRootVisibility(View.VISIBLE);
            adjustItem.setRootVisibility(View.VISIBLE);
        } else {
            cropTabItem.setRootVisibility(View.GONE);
            adjustItem.setRootVisibility(View.GONE);
        }
    }

    /**
     * Rebuilds the collage for the current sourceCount. Templates that can't hold animation are
     * dropped when any source is a video or GIF, and the first remaining one is applied. Spacing
     * starts at 15, and saveProgress records it as the baseline that a frame cancel restores.
     * templates.get(0) needs at least one template for sourceCount. It keeps the given ratio, so
     * deleteCurrentItem can re-lay out at the same ratio.
     */
    private void setupRatio(CollageRatio ratio) {
        ArrayList<CollageTemplate> templates = new ArrayList<>();
        boolean animated = hasAnimatedBean();
        for (CollageTemplate template : CollageTemplateProvider.getTemplates(sourceCount)) {
            if (animated && template.isAnimationUnsupported()) {
                continue;
            }
            templates.add(template);
        }
        collageLayout.setRatio(ratio);
        CollageRatio cropRatio = CollageRatio.DEFAULT_CROP_RATIO;
        cropLayout.setCropView(cropCoverView);
        cropLayout.setRatio(cropRatio);

        if (sourceCount == 1) {
            collageLayout.setBitmaps(singleBitmaps, false);
        } else {
            collageLayout.setBitmaps(sourceBitmaps, false);
        }
        collageLayout.setSourceBitmapBeans(sourceBeans);
        collageLayout.setDistanceProgress(15);
        collageLayout.setTemplate(templates.get(0));
        collageLayout.saveProgress();
        collageLayout.initChildren();
        templateBar.setTemplates(templates, ratio, ratioListener);
    }

    /**
     * Switches between the grid and freestyle layers. Entering with an empty freestyle layout
     * seeds it from the collage's bitmaps and beans when no layers were saved, reapplying the last
     * used filter, or reuses editLayers otherwise. The collage template is hidden and its touch,
     * background and frame tabs turn off. Leaving restores those and detaches the freestyle
     * listeners.
     */
    private void setFreestyleMode(boolean freestyleMode) {
        this.freestyleMode = freestyleMode;
        collageLayout.clearSelection();
        if (freestyleMode) {
            freestyleLayout.setVisibility(View.VISIBLE);
            titleView.setText(R.string.entrance_freestyle);
            // Only an empty layout is seeded, so layers arranged earlier survive re-entry.
            if (freestyleLayout.getBeanSize() == 0) {
                if (editLayers.size() == 0) {
                    Pair<ArrayList<Bitmap>, ArrayList<BitmapBean>> result = getBitmapsAndBeans();
                    FreestyleHelper.initBeans(freestyleLayout, result.getFirst(), result.getSecond());
                    FilterBean lastUse = getFilterBar().getLastUseFilterBean();
                    if (lastUse != null) {
                        applyFilter(lastUse);
                    }
                } else {
                    freestyleLayout.setBeans(editLayers);
                }
                // Passes the layout's original bitmap hash code to the adjust manager in both
                // seeding cases.
                adjustManager.initKey(freestyleLayout.getOriginalBitmapHashCode());
            }
            freestyleLayout.setContainerListener(new MediaContainerView.ContainerListener() {
                @Override
                public void onLayerSelected(EditableItem layer, boolean doubleSelect) {
                    // type 7 is a video layer, which has no adjust options
                    if (7 == layer.getType()) {
                        adjustMode = ADJUST_MODE_VIDEO;
                        popAdjustItem.setRootVisibility(View.GONE);
                    } else {
                        adjustMode = ADJUST_MODE_PHOTO;
                        popAdjustItem.setRootVisibility(View.VISIBLE);
                    }
                    adjustAdapter.resetSelection();
                    loadAdjustList();
                    adjustAdapter.setItems(adjustFilters);
                    adjustAdapter.notifyDataSetChanged();
                    // true marks a freestyle call, so tapping the same layer again refreshes the
                    // menu instead of closing it.
                    showMenuForView(freestyleLayout, true);
                }

                @Override
                public void onBlankClick() {
                    editingLayer = null;
                    freestyleLayout.clearSelection();
                    resetSelection();
                }

                @Override
                public void onTouchStart() {
                }

                @Override
                public void onLayerRemoved(EditableItem layer) {
                }

                @Override
                public void onTouchEnd() {
                }

                @Override
                public void onLayerDragStart() {
                }

                @Override
                public void onLayerChanged(int action, EditableItem item) {
                }

                @Override
                public void onLayerAdded(EditableItem layer) {
                }
            });
            freestyleLayout.setStickerEditListener(new StickerEditCallback() {
                @Override
                public void onOpenStickerSetting() {
                }
            });
            freestyleLayout.setFullTouchable(false);
            freestyleLayout.setTextEditing(false, false);
            RectF rect = collageLayout.getContentRectOfScreen();
            freestyleLayout.setBoundRect(rect);
            collageLayout.setHideTemplate(true);
            collageLayout.setTouchable(false);
            backgroundItem.setRootVisibility(View.GONE);
            frameItem.setRootVisibility(View.GONE);
        } else {
            freestyleLayout.setVisibility(View.GONE);
            freestyleLayout.setContainerListener(null);
            freestyleLayout.setStickerEditListener(null);
            titleView.setText(R.string.entrance_collage);
            collageLayout.setHideTemplate(false);
            collageLayout.setTouchable(true);
            backgroundItem.setRootVisibility(View.VISIBLE);
            frameItem.setRootVisibility(View.VISIBLE);
        }
        // Both directions request a filter update, so the filtered bitmaps match whichever layer
        // set is now shown.
        getFilterBar().requestFilterUpdate();
    }

    /**
     * Sound and video-mode tabs are hidden when no source is a video or GIF or the editor is not
     * in collage mode, and this method never shows them again. The filter tab is hidden in collage
     * mode whenever any source is a video or GIF; the second check covers GIFs, which the first
     * leaves visible.
     */
    private void updateToolVisibility() {
        if (!hasAnimatedBean() || editMode != EDIT_MODE_COLLAGE) {
            soundItem.setRootVisibility(View.GONE);
            videoModeItem.setRootVisibility(View.GONE);
        }

        if (hasVideoBean() && editMode == EDIT_MODE_COLLAGE) {
            filterTabItem.setRootVisibility(View.GONE);
        } else {
            filterTabItem.setRootVisibility(View.VISIBLE);
        }

        if (hasAnimatedBean() && editMode == EDIT_MODE_COLLAGE) {
            filterTabItem.setRootVisibility(View.GONE);
        }
    }

    /**
     * Routes corner rounding to whichever layer set is active; progressChanged only tracks collage
     * changes.
     */
    public void setRoundProgress(int progress) {
        if (freestyleMode) {
            freestyleLayout.setRoundProgress(progress);
        } else {
            if (collageLayout != null) {
                collageLayout.setRoundProgress(progress);
                progressChanged = true;
            }
        }
    }

    /**
     * Routes cell spacing the same way as rounding; only collage changes set progressChanged.
     */
    public void setDistanceProgress(int progress) {
        if (freestyleMode) {
            freestyleLayout.setDistanceProgress(progress);
        } else {
            if (collageLayout != null) {
                collageLayout.setDistanceProgress(progress);
                progressChanged = true;
            }
        }
    }

    /**
     * Unregisters from EventBus and the screen receiver first. It then releases dialogs, helpers,
     * the animator, lists and views inside a try that swallows any Throwable, so the cache clear
     * and temp file deletion after it still run.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        ScreenStatusBroadcastReceiver.getInstance().removeListener(screenCallback);
        if (exitDialog != null) {
            exitDialog.dismiss();
        }
        if (guideVideo != null) {
            guideVideo.release();
        }
        if (saveHelper != null) {
            saveHelper.release();
        }
        try {
            if (sizeAnimator != null) {
                sizeAnimator.removeAllUpdateListeners();
                sizeAnimator.cancel();
                sizeAnimator = null;
            }
            if (loadTask != null) {
                loadTask.cancel(true);
            }
            if (sourceBitmaps != null) {
                sourceBitmaps.clear();
            }
            if (collageFilterCache != null) {
                collageFilterCache.clear();
            }
            if (freestyleFilterCache != null) {
                freestyleFilterCache.clear();
            }
            if (resultBitmaps != null) {
                resultBitmaps.clear();
            }
            if (filteredBitmaps != null) {
                filteredBitmaps.clear();
            }
            if (filteredOverlays != null) {
                filteredOverlays.clear();
            }
            if (singleBitmaps != null) {
                singleBitmaps.clear();
            }
            if (collageLayout != null) {
                collageLayout.release();
            }
            if (freestyleLayout != null) {
                freestyleLayout.release();
            }
            if (filterBar != null) {
                filterBar.release();
            }
            if (mediaContainer != null) {
                mediaContainer.release();
            }
            if (graffitiView != null) {
                graffitiView.release();
            }
            if (stickerManager != null) {
                stickerManager.release();
            }
            System.gc();
        } catch (Throwable throwable) {
            // releasing is best effort
        }
        BitmapCacheManager.getInstance().clear();
        deleteTempFiles();
    }

    /**
     * Sets the fixed pop-menu icons. The sound item starts as sound off, and updateVoiceItems
     * later switches it for each cell.
     */
    public void updatePopMenuIcons() {
        popCloseItem.setIconResource(R.drawable.gird_icon_back);
        replaceItem.setIconResource(R.drawable.gird_icon_replace);
        popAdjustItem.setIconResource(R.drawable.gird_icon_adjust);
        cropItem.setIconResource(R.drawable.gird_icon_corp);
        popRotateItem.setIconResource(R.drawable.gird_icon_rotate);
        popMirrorItem.setIconResource(R.drawable.gird_icon_mirror);
        changeItem.setIconResource(R.drawable.gird_icon_change);
        flipItem.setIconResource(R.drawable.gird_icon_flip);
        popDeleteItem.setIconResource(R.drawable.gird_icon_del_photo);
        voiceOffItem.setIconResource(R.drawable.gird_icon_sound_close);
    }

    /**
     * Closes the pop menu and, in collage mode, deselects the cell.
     */
    public void resetSelection() {
        dismissPopMenu();
        if (editMode == EDIT_MODE_COLLAGE) {
            collageLayout.clearSelection();
        }
    }

    /**
     * Back is handled in order. A visible guide video is hidden and handling goes on. Then an open
     * pop menu is closed, an open tool is cancelled when the bottom tab is hidden, or an open
     * adjust menu is closed. Otherwise the exit dialog shows. Back is always consumed.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (guideVideo != null && guideVideo.getVisibility() == View.VISIBLE) {
                guideVideo.setVisibility(View.GONE);
            }
            if (popMenu != null && popMenu.getVisibility() == View.VISIBLE) {
                dismissPopMenu();
                return true;
            }
            if (!bottomMenuShown) {
                cancelOperation();
                return true;
            }
            if (adjustMenu != null && adjustMenu.getVisibility() == View.VISIBLE) {
                showAdjustMenu(false);
                return true;
            }
            showExitDialog();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Plays only when start is true and the guide video is visible; every other case pauses it.
     */
    private void setGuideVideoPlaying(boolean start) {
        if (guideVideo != null) {
            if (guideVideo.getVisibility() == View.VISIBLE && start) {
                guideVideo.play();
            } else {
                guideVideo.pause();
            }
        }
    }

    /**
     * Collects every paid part in use: collage ratio, crop ratio, template, any paid emoji sticker
     * and a locked filter. With billing off or a promo active it returns (false, null). Otherwise
     * it returns (true, reasons), for example " ratio need buy layout need buy" for a paid ratio
     * and template, or (false, null) when nothing is paid.
     */
    private Pair<Boolean, String> checkPaidFeatures() {
        if (BillingConfig.INSTANCE.isBillingEnabled() && !BillingConfig.INSTANCE.isPromoActive()) {
            StringBuilder sb = new StringBuilder();
            boolean hasNotFreePart = false;
            if (collageLayout != null && collageLayout.getRatio() != null) {
                boolean ratio = collageLayout.getRatio().isPaid();
                hasNotFreePart = ratio;
                if (ratio) {
                    sb.append(" ratio need buy");
                }
            }

            if (cropLayout != null && cropLayout.getRatio() != null) {
                boolean crop = cropLayout.getRatio().isPaid();
                hasNotFreePart = hasNotFreePart || crop;
                if (crop) {
                    sb.append(" crop need buy");
                }
            }

            if (collageLayout != null && collageLayout.getTemplate() != null) {
                // The template's paid state depends on the size the template bar reports, so that
                // size is set before isPaid is read.
                collageLayout.getTemplate().setTempSize(templateBar.getTempSize());
                boolean layout = collageLayout.getTemplate().isPaid();
                hasNotFreePart = hasNotFreePart || layout;
                if (layout) {
                    sb.append(" layout need buy");
                }
            }

            // The loop stops at the first paid emoji, so emojiNotFree ends true exactly when some
            // emoji sticker is paid.
            if (collageLayout != null && mediaContainer.getBeans() != null) {
                boolean emojiNotFree = false;
                for (EditableItem item : mediaContainer.getBeans()) {
                    if (!(item instanceof EditEmojiBean)) {
                        continue;
                    }
                    EmojiBean emojiBean = ((EditEmojiBean) item).getEmojiBean();
                    if (emojiBean == null) {
                        continue;
                    }
                    emojiNotFree = emojiBean.isPaid();
                    if (emojiNotFree) {
                        sb.append(" sticker need buy");
                        break;
                    }
                }
                hasNotFreePart = hasNotFreePart || emojiNotFree;
            }

            if (filterBar != null && filterBar.getCurrentFilterBean() != null) {
                FilterBean bean = filterBar.getCurrentFilterBean();
                // A filter counts as locked when getUnLock() returns 0.
                boolean locked = bean.getUnLock() == 0;
                if (locked) {
                    sb.append(bean.getName());
                    sb.append(" filter need buy");
                }
                hasNotFreePart = hasNotFreePart || locked;
            }
            String reason = sb.toString();
            if (!hasNotFreePart) {
                reason = null;
            }
            return new Pair<>(hasNotFreePart, reason);
        } else {
            return new Pair<>(false, null);
        }
    }

    /**
     * Same gate as checkPaidFeatures, limited to the crop ratio. It runs when a crop ratio changes
     * and before crop done.
     */
    private Pair<Boolean, String> checkCropPaid() {
        if (BillingConfig.INSTANCE.isBillingEnabled() && !BillingConfig.INSTANCE.isPromoActive()) {
            StringBuilder sb = new StringBuilder();
            boolean hasNotFreePart = false;
            if (cropLayout != null && cropLayout.getRatio() != null) {
                boolean crop = cropLayout.getRatio().isPaid();
                hasNotFreePart = hasNotFreePart || crop;
                if (crop) {
                    sb.append(" crop need buy");
                }
            }
            String reason = sb.toString();
            if (!hasNotFreePart) {
                reason = null;
            }
            return new Pair<>(hasNotFreePart, reason);
        } else {
            return new Pair<>(false, null);
        }
    }

    /**
     * Same gate limited to the collage ratio; used by the ratio tab and ratio done.
     */
    private Pair<Boolean, String> checkRatioPaid() {
        if (BillingConfig.INSTANCE.isBillingEnabled() && !BillingConfig.INSTANCE.isPromoActive()) {
            StringBuilder sb = new StringBuilder();
            boolean hasNotFreePart = false;
            if (collageLayout != null && collageLayout.getRatio() != null) {
                boolean ratio = collageLayout.getRatio().isPaid();
                hasNotFreePart = hasNotFreePart || ratio;
                if (ratio) {
                    sb.append(" ratio need buy");
                }
            }
            String reason = sb.toString();
            if (!hasNotFreePart) {
                reason = null;
            }
            return new Pair<>(hasNotFreePart, reason);
        } else {
            return new Pair<>(false, null);
        }
    }

    /**
     * Same gate limited to the template, again setting the bar's size first.
     */
    private Pair<Boolean, String> checkTemplatePaid() {
        if (BillingConfig.INSTANCE.isBillingEnabled() && !BillingConfig.INSTANCE.isPromoActive()) {
            StringBuilder sb = new StringBuilder();
            boolean hasNotFreePart = false;
            if (collageLayout != null && collageLayout.getTemplate() != null) {
                collageLayout.getTemplate().setTempSize(templateBar.getTempSize());
                boolean layout = collageLayout.getTemplate().isPaid();
                hasNotFreePart = hasNotFreePart || layout;
                if (layout) {
                    sb.append(" layout need buy");
                }
            }
            String reason = sb.toString();
            if (!hasNotFreePart) {
                reason = null;
            }
            return new Pair<>(hasNotFreePart, reason);
        } else {
            return new Pair<>(false, null);
        }
    }

    /**
     * Same gate limited to emoji stickers in the sticker container.
     */
    private Pair<Boolean, String> getStickerBuyCheck() {
        if (BillingConfig.INSTANCE.isBillingEnabled() && !BillingConfig.INSTANCE.isPromoActive()) {
            StringBuilder sb = new StringBuilder();
            boolean hasNotFreePart = false;
            if (collageLayout != null) {
                mediaContainer.getBeans();
                boolean emojiNotFree = false;
                for (EditableItem item : mediaContainer.getBeans()) {
                    if (!(item instanceof EditEmojiBean)) {
                        continue;
                    }
                    EmojiBean emojiBean = ((EditEmojiBean) item).getEmojiBean();
                    if (emojiBean == null) {
                        continue;
                    }
                    emojiNotFree = emojiBean.isPaid();
                    if (emojiNotFree) {
                        sb.append(" sticker need buy");
                        break;
                    }
                }
                hasNotFreePart = hasNotFreePart || emojiNotFree;
            }
            String reason = sb.toString();
            if (!hasNotFreePart) {
                reason = null;
            }
            return new Pair<>(hasNotFreePart, reason);
        } else {
            return new Pair<>(false, null);
        }
    }

    /**
     * Same gate limited to the filter currently selected in the filter bar.
     */
    private Pair<Boolean, String> getFilterBuyCheck() {
        if (BillingConfig.INSTANCE.isBillingEnabled() && !BillingConfig.INSTANCE.isPromoActive()) {
            StringBuilder sb = new StringBuilder();
            boolean hasNotFreePart = false;
            if (filterBar != null && filterBar.getCurrentFilterBean() != null) {
                FilterBean bean = filterBar.getCurrentFilterBean();
                boolean locked = bean.getUnLock() == 0;
                if (locked) {
                    sb.append(bean.getName());
                    sb.append(" filter need buy");
                }
                hasNotFreePart = hasNotFreePart || locked;
            }
            String reason = sb.toString();
            if (!hasNotFreePart) {
                reason = null;
            }
            return new Pair<>(hasNotFreePart, reason);
        } else {
            return new Pair<>(false, null);
        }
    }

    /**
     * Sums the collage segment durations as in-order playback, whatever videoModeInOrder is, and
     * returns 0 before the collage exists.
     */
    private long getVideoDuration() {
        if (collageLayout != null) {
            return computeDuration(collageLayout.getVideoSegments(includeBackground), true);
        }
        return 0L;
    }

    /**
     * Dispatches every tab, pop-menu and bar click by view id. Save first runs the billing limit
     * check. It then either asks for a video or GIF format through SaveFormatDialog or renders a
     * still into a timestamped .jpg in the save directory. Most tab clicks store the id in
     * selectedTab, open it through selectTab and clear the cell selection.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.save) {
            // A paid part, too many sources or a too long video sends the user to billing with the
            // reasons, and nothing is saved.
            Pair<Boolean, String> checkResult = getSaveLimitCheck();
            if (checkResult.getFirst()) {
                BillingActivity.start(this, "collage-save " + checkResult.getSecond());
                return;
            }
            String saveDir = ImageSaver.getSaveDir();
            if (editMode == EDIT_MODE_COLLAGE && hasAnimatedBean()) {
                SaveStats.setAnimatedSaving(true);
            }
            if (editMode == EDIT_MODE_COLLAGE && hasVideoBean() || hasGifBean()) {
                SaveFormatDialog.show(this, null, option -> saveVideo(option));
            } else {
                if (mediaContainer != null) {
                    mediaContainer.prepareForSave();
                }

                String localPath = FileUtils.FILE_PREFIX + BitmapLoader.formatFileName(System.currentTimeMillis()) + ".jpg";
                if (editMode == EDIT_MODE_COLLAGE) {
                    createSaveTask().execute(saveDir, localPath);
                }
            }
        } else if (id == R.id.guide) {
            showGuideVideo(true);
        } else if (id == R.id.exit) {
            showExitDialog();
        } else if (id == R.id.confirm) {
            onConfirmClick();
        } else if (id == R.id.cancel) {
            onCancelClick();
        } else if (id == R.id.bottom_tab_item_freestyle_layout) {
            selectedTab = id;
            selectTab(selectedTab);
        } else if (id == R.id.bottom_tab_item_ratio_layout) {
            selectedTab = id;
            selectTab(selectedTab);
            resetSelection();
        } else if (id == R.id.bottom_tab_item_crop_layout) {
            selectedTab = id;
            selectTab(selectedTab);
            resetSelection();
        } else if (id == R.id.bottom_tab_item_frame_layout) {
            selectedTab = id;
            selectTab(selectedTab);
            resetSelection();
        } else if (id == R.id.bottom_tab_item_background_layout) {
            selectedTab = id;
            selectTab(selectedTab);
            resetSelection();
        } else if (id == R.id.bottom_tab_item_sticker_layout) {
            selectedTab = id;
            selectTab(selectedTab);
            resetSelection();
        } else if (id == R.id.bottom_tab_item_filter_layout) {
            selectedTab = id;
            selectTab(selectedTab);
            resetSelection();
        } else if (id == R.id.bottom_tab_item_text_layout) {
            selectedTab = id;
            selectTab(selectedTab);
            resetSelection();
        } else if (id == R.id.bottom_tab_item_graffiti_layout) {
            selectedTab = id;
            selectTab(selectedTab);
            resetSelection();
        } else if (id == R.id.bottom_popmenu_item_close_layout) {
            resetSelection();
        } else if (id == R.id.bottom_popmenu_item_adjust_layout) {
            actionType = ACTION_TYPE_ADJUST;
            showAdjustMenu(true);
        } else if (id == R.id.bottom_popmenu_item_crop_layout) {
            // Cropping one cell from the pop menu rechecks the crop crown and hides the bottom tab
            // and pop menu. It then opens the crop view with its strip.
            updateSaveCrown(checkCropPaid(), true);
            actionType = ACTION_TYPE_CROPVIEW;
            if (bottomTab.getVisibility() == View.VISIBLE) {
                bottomTab.setVisibility(View.GONE);
                bottomTab.startAnimation(getBottomOutAnimation());
            }
            if (popMenu.getVisibility() == View.VISIBLE) {
                popMenu.setVisibility(View.GONE);
                popMenu.startAnimation(getBottomOutAnimation());
            }
            showCropMode();
            showBars(false, true);
        } else if (id == R.id.bottom_tab_item_adjust_layout) {
            actionType = ACTION_TYPE_ADJUST;
            showAdjustMenu(true);
        } else if (id == R.id.edit_operation_view_cancel) {
            cancelOperation();
        } else if (id == R.id.edit_operation_view_done) {
            confirmOperation();
        } else if (id == R.id.bottom_popmenu_item_replace_layout) {
            // The replacement comes back in onActivityResult under REQUEST_CODE_REPLACE and goes
            // into the selected cell or layer.
            GalleryActivity.startChangeImagePicker(this, REQUEST_CODE_REPLACE);
        } else if (id == R.id.bottom_popmenu_item_change_layout) {
            Toast.makeText(this, getString(R.string.swap_hint), Toast.LENGTH_SHORT).show();
            // Swapping only starts on the grid; the hint toast shows either way.
            if (!freestyleMode && editMode == EDIT_MODE_COLLAGE) {
                collageLayout.startSwap();
            }
        } else if (id == R.id.bottom_popmenu_item_rotate_layout) {
            if (freestyleMode) {
                freestyleLayout.rotate(90.0F);
            } else if (editMode == EDIT_MODE_COLLAGE) {
                collageLayout.rotate(90);
            }
            // A rotate or flip makes the cached filter inputs stale, so rotateOrFlipDone drops
            // them and reads the bitmaps again.
            rotateOrFlipDone();
        } else if (id == R.id.bottom_popmenu_item_flip_layout) {
            if (freestyleMode) {
                freestyleLayout.flip(false);
            } else if (editMode == EDIT_MODE_COLLAGE) {
                collageLayout.flip(false);
            }
            rotateOrFlipDone();
        } else if (id == R.id.bottom_popmenu_item_mirror_layout) {
            if (freestyleMode) {
                freestyleLayout.flip(true);
            } else if (editMode == EDIT_MODE_COLLAGE) {
                collageLayout.flip(true);
            }
            rotateOrFlipDone();
        } else if (id == R.id.bottom_popmenu_item_delete_layout) {
            showDeleteDialog();
        } else if (id == R.id.bottom_tab_item_normal_puzzle_layout) {
            // Coming back from freestyle shows the grid and its frame and background tabs again.
            // It bounds the overlay layers to the collage content rect before the template tab
            // opens.
            if (editMode == EDIT_MODE_FREESTYLE) {
                editMode = EDIT_MODE_COLLAGE;
                frameItem.setRootVisibility(View.VISIBLE);
                backgroundItem.setRootVisibility(View.VISIBLE);
                collageLayout.setVisibility(View.VISIBLE);
                RectF rect = collageLayout.getContentRectOfScreen();
                freestyleLayout.setBoundRect(rect);
                mediaContainer.setBoundRect(rect);
                graffitiView.setBoundRect(rect);
            }
            selectedTab = id;
            selectTab(selectedTab);
            resetSelection();
        } else if (id == R.id.bottom_popmenu_item_voice_off_layout) {
            // The pop menu's tag is the cell it was opened for; only a video cell has its own
            // sound toggle.
            Object tag = popMenu.getTag();
            if (tag != null && tag instanceof CollageVideoView) {
                CollageVideoView view = (CollageVideoView) tag;
                view.setSoundOn(!view.isSoundOn());
                updateVoiceItems(view);
            }
        } else if (id == R.id.bottom_tab_item_video_sound_layout) {
            // Toggles the sound of every video cell at once and updates the tab icon and label to
            // match. The change applies immediately, so cancel and done leave it alone.
            actionType = ACTION_TYPE_MUTE;
            if (collageLayout != null) {
                videoSoundOn = !videoSoundOn;
                if (videoSoundOn) {
                    soundItem.setIconResource(R.drawable.gird_icon_sound);
                    soundItem.setLabel(R.string.edit_bottom_soundson);
                } else {
                    soundItem.setIconResource(R.drawable.gird_icon_sound_close);
                    soundItem.setLabel(R.string.edit_bottom_soundsoff);
                }
                for (int i = 0; i < collageLayout.getChildCount(); i++) {
                    View view = collageLayout.getChildAt(i);
                    if (view instanceof CollageVideoView) {
                        ((CollageVideoView) view).setSoundOn(videoSoundOn);
                    }
                }
            }
        } else if (id == R.id.bottom_tab_item_video_mode_layout) {
            // Flips between playing animated cells one after another and all together, and
            // restarts playback in the new mode right away.
            actionType = ACTION_TYPE_VIDEO_MODE;
            videoModeInOrder = !videoModeInOrder;
            if (videoModeInOrder) {
                videoModeItem.setLabel(R.string.collage_video_mode_inorder);
                videoModeItem.setIconResource(R.drawable.gird_icon_in_order);
            } else {
                videoModeItem.setLabel(R.string.collage_video_mode_playall);
                videoModeItem.setIconResource(R.drawable.gird_icon_play_all);
            }
            if (editMode == EDIT_MODE_COLLAGE) {
                collageLayout.playVideos(videoModeInOrder);
            }
        }
    }

    /**
     * Export option type 0 saves an MP4 (format 1); any other type saves a GIF (format 2).
     */
    private void saveVideo(ExportOption option) {
        if (option.getType() == 0) {
            startVideoSave(option, 1);
        } else {
            startVideoSave(option, 2);
        }
    }

    /**
     * Adds save-only limits to checkPaidFeatures: more than maxSources sources, or a video
     * duration over 31000 ms when any source is a video. Example: 16 photos with only free parts
     * give (true, " source counts large than 15").
     */
    private Pair<Boolean, String> getSaveLimitCheck() {
        if (BillingConfig.INSTANCE.isBillingEnabled() && !BillingConfig.INSTANCE.isPromoActive()) {
            boolean hasVideo = false;
            for (BitmapBean bean : sourceBeans) {
                if (bean.type == TYPE_VIDEO) {
                    hasVideo = true;
                }
            }
            Pair<Boolean, String> sup = checkPaidFeatures();
            String reason = sup.getSecond();
            StringBuilder sb;
            if (reason == null) {
                sb = new StringBuilder();
            } else {
                sb = new StringBuilder(reason);
            }
            boolean hasNotFreePart = sup.getFirst();
            if (sourceBeans.size() > maxSources) {
                sb.append(" source counts large than 15");
                hasNotFreePart = true;
            }
            if (hasVideo && getVideoDuration() > 31000L) {
                sb.append(" video duration large than 30 seconds");
                hasNotFreePart = true;
            }
            reason = sb.toString();
            if (!hasNotFreePart) {
                reason = null;
            }
            return new Pair<>(hasNotFreePart, reason);
        } else {
            return new Pair<>(false, null);
        }
    }

    /**
     * Inflates the guide video stub on the first show only; a hide request before that does
     * nothing.
     */
    private void showGuideVideo(boolean show) {
        if (guideVideo == null && show) {
            ViewStub viewStub = (ViewStub) findViewById(R.id.guide_video_view);
            GuideVideoView guideView = (GuideVideoView) viewStub.inflate();
            guideView.setCancelClickListener(v -> onGuideCancel(v));
            guideVideo = guideView;
        }

        if (guideVideo != null) {
            if (show) {
                guideVideo.setVisibility(View.VISIBLE);
                guideVideo.play();
            } else {
                guideVideo.setVisibility(View.GONE);
                guideVideo.pause();
            }
        }
    }

    private void onGuideCancel(View view) {
        showGuideVideo(false);
    }

    private void rotateOrFlipDone() {
        collageFilterCache.clear();
        freestyleFilterCache.clear();
        // refreshBitmaps reads the freestyle layers and the collage originals again, so
        // sourceBitmaps holds the rotated or flipped bitmap.
        refreshBitmaps();
    }

    /**
     * newOverlays must be in the same order as editLayers. Overlay i replaces the bitmap of layer
     * i when that layer is a BitmapItem and an overlay exists for it, and the layers are then
     * pushed back into the freestyle layout. The collage receives newBitmaps as one list.
     */
    public void setFilterBitmaps(ArrayList<Bitmap> newBitmaps, ArrayList<Bitmap> newOverlays) {
        if (freestyleLayout != null) {
            for (int i = 0; i < editLayers.size(); i++) {
                if (editLayers.get(i) instanceof BitmapItem && i < newOverlays.size()) {
                    ((BitmapItem) editLayers.get(i)).setBitmap(newOverlays.get(i), false);
                }
            }
            freestyleLayout.setBeans(editLayers);
        }
        if (collageLayout != null) {
            collageLayout.setFilterBitmaps(newBitmaps);
        }
    }

    /**
     * The picked image comes back in onActivityResult under REQUEST_CODE_ADD_ALBUM and becomes the
     * collage background.
     */
    private void openGallery() {
        GalleryActivity.startContentPicker(this, REQUEST_CODE_ADD_ALBUM);
    }

    /**
     * Opens the bar for a tab id. It hides every bar in the operation layout, settles the filter
     * and sticker tutorials, and turns off text editing, doodling and sticker selection that
     * belong to other tabs. Then it sets actionType, shows the matching bar, and swaps the bottom
     * tab for the operation layout. An id with no branch returns before that swap.
     */
    private void selectTab(int item) {
        int count = operationLayout.getChildCount();
        for (int i = 0; i < count; i++) {
            operationLayout.getChildAt(i).setVisibility(View.GONE);
        }
        if (item == R.id.bottom_tab_item_filter_layout) {
            // When the editor was opened straight into filters, the tutorial is marked seen
            // without showing it. Otherwise it shows once while the preference is still true.
            if (openFilterOnStart) {
                PrefsHelper.getInstance().putBoolean(FILTER_GUIDE, false);
                filterTabItem.setRedDotVisible(false);
            } else if (PrefsHelper.getInstance().getBoolean(FILTER_GUIDE, true)) {
                filterTabItem.setRedDotVisible(false);
                guideDialog.bind(TutorialManager.INSTANCE.getTutorialById("202"));
                guideDialog.show();
                guideDialog.setListener(() -> markFilterGuideShown());
            }
            collageLayout.setIsFilter(true);
        } else {
            collageLayout.setIsFilter(false);
        }
        if (item != R.id.bottom_tab_item_text_layout) {
            mediaContainer.setFullTouchable(false);
            mediaContainer.setTextEditing(false, false);
        }
        // Leaving the doodle tab while drawing is enabled returns touch to the sticker layer and
        // to the collage or freestyle layer.
        if (item != R.id.bottom_tab_item_graffiti_layout && graffitiView.isEnabled()) {
            graffitiView.setEnabled(false);
            mediaContainer.setTouchable(true);
            if (!freestyleMode) {
                collageLayout.setTouchable(true);
            } else {
                freestyleLayout.setTouchable(true);
            }
        }
        // The sticker setting bar counts as part of the sticker and text tools, so opening it
        // keeps the sticker selection.
        if (item != R.id.bottom_tab_item_sticker_layout && item != R.id.bottom_tab_item_text_layout && item != R.id.sticker_setting_stub) {
            mediaContainer.clearSelection();
        }
        if (item == R.id.bottom_tab_item_sticker_layout) {
            if (openStickerOnStart) {
                stickerItem.setRedDotVisible(false);
                PrefsHelper.getInstance().putBoolean(STICKER_GUIDE, false);
            } else if (PrefsHelper.getInstance().getBoolean(STICKER_GUIDE, true)) {
                guideDialog.bind(TutorialManager.INSTANCE.getTutorialById("205"));
                guideDialog.show();
                stickerItem.setRedDotVisible(false);
                guideDialog.setListener(() -> markStickerGuideShown());
            }
            // Only the sticker tab resizes the window for the soft keyboard; all other tabs leave
            // the layout in place.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        } else {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        }

        if (item == R.id.bottom_tab_item_ratio_layout) {
            actionType = ACTION_TYPE_RATIO;
            ratioScroll.setVisibility(View.VISIBLE);
            updateSaveCrown(checkRatioPaid(), true);
            updateTabIcons(R.id.bottom_tab_item_ratio_layout);
        } else if (item == R.id.bottom_tab_item_crop_layout) {
            showCropMode();
        } else if (item == R.id.bottom_tab_item_freestyle_layout) {
            // Freestyle shows the background bar and moves actionType to freestyle, which
            // cancelOperation and confirmOperation pass over, so only their common closing steps
            // run.
            setFreestyleMode(true);
            actionType = ACTION_TYPE_FREESTYLE;
            getBackgroundBar().setVisibility(View.VISIBLE);
            updateTabIcons(R.id.bottom_tab_item_background_layout);
        } else if (item == R.id.bottom_tab_item_background_layout) {
            actionType = ACTION_TYPE_BACKGROUND;
            getBackgroundBar().setVisibility(View.VISIBLE);
            updateTabIcons(R.id.bottom_tab_item_background_layout);
        } else if (item == R.id.bottom_tab_item_frame_layout) {
            actionType = ACTION_TYPE_FRAME;
            getFrameBar().setVisibility(View.VISIBLE);
            updateTabIcons(R.id.bottom_tab_item_frame_layout);
        } else if (item == R.id.bottom_tab_item_normal_puzzle_layout) {
            // The crown check runs before leaving freestyle; picking this tab also returns
            // freestyle layers to the grid.
            updateSaveCrown(checkTemplatePaid(), true);
            setFreestyleMode(false);
            actionType = ACTION_TYPE_AREA_COLLAGE;
            getTemplateBar().setVisibility(View.VISIBLE);
            updateTabIcons(R.id.bottom_tab_item_normal_puzzle_layout);
        } else if (item == R.id.bottom_tab_item_sticker_layout) {
            updateSaveCrown(getStickerBuyCheck(), true);
            actionType = ACTION_TYPE_STICKER;
            showStickerBar();
            updateTabIcons(item);
        } else if (item == R.id.bottom_tab_item_filter_layout) {
            updateSaveCrown(getFilterBuyCheck(), true);
            actionType = ACTION_TYPE_FILTER;
            showFilterBar();
            updateTabIcons(item);
        } else if (item == R.id.bottom_tab_item_text_layout) {
            actionType = ACTION_TYPE_TEXT;
            showTextBar();
            updateTabIcons(item);
        } else if (item == R.id.bottom_tab_item_graffiti_layout) {
            actionType = ACTION_TYPE_DOODLE;
            showDoodleBar();
            updateTabIcons(item);
        } else {
            if (item != R.id.sticker_setting_stub) {
                return;
            }
            actionType = ACTION_TYPE_STICKER_SETTING;
            showStickerSettingBar();
        }
        showBars(false, true);
    }

    private static void markFilterGuideShown() {
        PrefsHelper.getInstance().putBoolean(FILTER_GUIDE, false);
    }

    private static void markStickerGuideShown() {
        PrefsHelper.getInstance().putBoolean(STICKER_GUIDE, false);
    }

    /**
     * Shows the selected cell, or the first source when no cell is selected, in sourceImage at
     * full alpha. It waits for the next global layout to size the crop frame to the picture as
     * displayed before swapping the collage for the crop layout.
     */
    private void showCropMode() {
        int count = operationLayout.getChildCount();
        for (int i = 0; i < count; i++) {
            operationLayout.getChildAt(i).setVisibility(View.GONE);
        }
        sourceImage.setVisibility(View.VISIBLE);
        if (collageLayout.getCurrentOperationView() != null) {
            sourceImage.setImageBitmap(collageLayout.getCurrentOperationView().snapshot(255));
        } else {
            sourceImage.setImageBitmap(sourceBitmaps.get(0));
        }
        final Bitmap source = ((BitmapDrawable) sourceImage.getDrawable()).getBitmap();
        // sourceImage may not have its final size yet, so the crop frame is sized in a one-shot
        // global layout listener that removes itself first.
        sourceImage.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                sourceImage.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                float widthScale = (float) source.getWidth() / sourceImage.getWidth();
                float heightScale = (float) source.getHeight() / sourceImage.getHeight();
                int width, height;
                // fit the bitmap inside the image view
                if (widthScale > heightScale) {
                    // Example: a 4000x3000 source in a 1000x1000 view gives scales 4 and 3; the
                    // larger one, 4, divides both sides, so the crop area is 1000x750.
                    width = (int) (source.getWidth() / widthScale);
                    height = (int) (source.getHeight() / widthScale);
                } else {
                    width = (int) (source.getWidth() / heightScale);
                    height = (int) (source.getHeight() / heightScale);
                }
                cropLayout.setImageSize(width, height);
                cropCoverView.setVisibility(View.VISIBLE);
                cropLayout.setVisibility(View.VISIBLE);
                collageLayout.setVisibility(View.GONE);
                actionType = ACTION_TYPE_CROPVIEW;
                cropScroll.setVisibility(View.VISIBLE);
            }
        });
        updateTabIcons(R.id.bottom_tab_item_crop_layout);
    }

    /**
     * Inflates the frame bar on first use with spacing 15 and rounding 0, the same spacing
     * setupRatio applies. With any video or GIF source the bar is limited.
     */
    private View getFrameBar() {
        if (frameBar == null) {
            ViewStub viewStub = (ViewStub) findViewById(R.id.progress_bar_stub);
            frameBar = (FrameBarView) viewStub.inflate();
            frameBar.setProgress(15, 0);
            frameBar.setOnProgressListener(new FrameBarView.OnProgressListener() {
                @Override
                public void onRoundProgress(int progress) {
                    setRoundProgress(progress);
                }

                @Override
                public void onDistanceProgress(int progress) {
                    setDistanceProgress(progress);
                }
            });

            if (hasVideoBean() || hasGifBean()) {
                frameBar.setLimited(true, false);
            }
        }

        return frameBar;
    }

    /**
     * Inflates the adjust bar once, makes item the selected adjustment, builds its filter and sets
     * the slider range. The item is added to the adjust manager under the active bitmap's hash
     * code, and the list the manager returns is handed to the active layer along with the item.
     * Slider changes go to the manager first and then to the layer.
     */
    private View showAdjustBar(FilterAdjustItem item) {
        if (adjustBar == null) {
            ViewStub viewStub = (ViewStub) findViewById(R.id.adjust_bar_stub);
            adjustBar = (AdjustBarView) viewStub.inflate();
        }
        selectedAdjust = item;
        item.createFilter();
        adjustBar.setRange(item.getMinValue(), item.getMaxValue());
        if (!freestyleMode) {
            if (collageLayout != null) {
                collageLayout.setAdjustMode(true);
                List<FilterAdjustItem> res = adjustManager.addAndListItems(collageLayout.getCurrentOriginBitmapHashCode(), item);
                collageLayout.setAdjustItems(res, item);
                collageLayout.setFilterValue(item.getValue());
            }
        } else if (freestyleLayout != null) {
            freestyleLayout.setAdjustMode(true);
            List<FilterAdjustItem> res = adjustManager.addAndListItems(freestyleLayout.getCurrentOriginalBitmapHashCode(), item);
            freestyleLayout.setAdjustItems(res, item);
            freestyleLayout.setFilterValue(item.getValue());
        }

        adjustBar.setDefaultProgress(item.getValue());
        adjustBar.setOnProgressListener(new AdjustBarView.OnProgressListener() {
            @Override
            public void onProgressChanged(int progress) {
                setAdjustValue(progress);
                if (!freestyleMode) {
                    if (collageLayout != null) {
                        collageLayout.setFilterValue(progress);
                    }
                } else if (freestyleLayout != null) {
                    freestyleLayout.setFilterValue(progress);
                }
            }
        });
        return adjustBar;
    }

    private View getTemplateBar() {
        return templateBar;
    }

    /**
     * Finds the filter bar once by id; it lives directly in the content view, not in a stub.
     */
    private CollageFilterBarView2 getFilterBar() {
        if (filterBar == null) {
            filterBar = (CollageFilterBarView2) findViewById(R.id.filter_bar);
        }
        onFilterSelected(FilterManager.ORIGINAL_FILTER_NAME);
        return filterBar;
    }

    /**
     * Reads both layer sets again. resultBitmaps becomes the freestyle layers' current bitmaps,
     * and sourceBitmaps becomes the collage's originals, which is also the return value.
     */
    public ArrayList<Bitmap> refreshBitmaps() {
        ArrayList<Bitmap> results = new ArrayList<>();
        editLayers = freestyleLayout.getBeans();
        for (EditableItem layer : editLayers) {
            results.add(layer.getCurrentBitmap());
        }
        resultBitmaps = results;
        sourceBitmaps = collageLayout.getOriginalBitmaps();
        return sourceBitmaps;
    }

    public Pair<ArrayList<Bitmap>, ArrayList<BitmapBean>> getBitmapsAndBeans() {
        return collageLayout.getBitmapsAndBeans();
    }

    public ArrayList<Pair<Integer, Bitmap>> getBitmapsWithHashCodes() {
        return collageLayout.getBitmapsWithHashCodes();
    }

    /**
     * Pairs each freestyle layer's bitmap with that layer's origin hash code, the key the adjust
     * manager uses.
     */
    public ArrayList<Pair<Integer, Bitmap>> getFreestyleBitmapsWithHashCodes() {
        ArrayList<Pair<Integer, Bitmap>> result = new ArrayList<>();
        editLayers = freestyleLayout.getBeans();
        for (EditableItem layer : editLayers) {
            Bitmap bitmap = layer.getBitmap(false, false);
            if (!result.contains(bitmap)) {
                result.add(new Pair<>(layer.getOriginalHashCode(), bitmap));
            }
        }
        return result;
    }

    /**
     * Inflated on first use. A background pick is applied to the collage at once, and picking an
     * image opens the gallery; the restore and save steps happen in cancelOperation and
     * confirmOperation.
     */
    private BackgroundBarView2 getBackgroundBar() {
        if (backgroundBar == null) {
            ViewStub viewStub = (ViewStub) findViewById(R.id.background_bar_stub);
            backgroundBar = (BackgroundBarView2) viewStub.inflate();
            backgroundBar.setOnClickListener(new BackgroundBarView2.OnBackgroundActionListener() {
                @Override
                public void onBackgroundSelected(BackgroundBean bean) {
                    if (collageLayout != null) {
                        collageLayout.setBackgroundBean(bean);
                    }
                }

                @Override
                public void onPickImage() {
                    openGallery();
                }

                @Override
                public void onClose() {
                }
            });
        }
        return backgroundBar;
    }

    /**
     * Shows a floating copy of the dragged cell. The cell's screen rect is scaled by 1.1 around
     * the touch point, shifted by the collage view rect's left and top. Example: a touch at (100,
     * 50) with the rect at top 200 grows a 300x300 cell to 330x330 around (100, 250).
     */
    @Override
    public void onDragStart(CollageItemView view, float x, float y) {
        if (coverView != null && view != null) {
            touchX = x;
            touchY = y;
            RectF src = ViewLocator.getRectOnScreen((View) view);
            Matrix matrix = new Matrix();
            RectF contentRect = collageLayout.getViewRect();
            matrix.postScale(1.1F, 1.1F, x + contentRect.left, y + contentRect.top);
            RectF target = new RectF();
            matrix.mapRect(target, src);
            Bitmap bitmap = view.snapshot(200);
            coverView.setImageBitmap(bitmap);
            coverView.showCover(src, target, src);
        }
    }

    /**
     * Variant for a cell already moved by transX and transY. The cover starts at the moved rect
     * and goes to a rect of the same size centred on the touch point, shifted by the collage
     * rect's left and top. initSrc keeps the unmoved rect.
     */
    @Override
    public void onDragStart(CollageItemView view, float x, float y, float transX, float transY) {
        if (coverView != null && view != null) {
            touchX = x;
            touchY = y;
            RectF src = ViewLocator.getRectOnScreen((View) view);
            RectF initSrc = new RectF(src);
            src.offset(transX, transY);
            float width = src.width();
            float height = src.height();
            RectF contentRect = collageLayout.getViewRect();
            RectF touchRect = new RectF(
                    x - width / 2.0F, y - height / 2.0F, x + width / 2.0F, y + height / 2.0F);
            touchRect.offset(contentRect.left, contentRect.top);
            Bitmap bitmap = view.snapshot(200);
            coverView.setImageBitmap(bitmap);
            coverView.showCover(src, touchRect, initSrc);
        }
    }

    /**
     * Moves the cover by the distance from the recorded drag start. Example: a start at (100, 100)
     * and a move to (130, 90) shift it by (30, -10).
     */
    @Override
    public void onDragMove(float x, float y) {
        float dx = x - touchX;
        float dy = y - touchY;
        coverView.moveCover(dx, dy);
    }

    @Override
    public void onDragHide() {
        if (coverView != null) {
            coverView.setShow(false);
        }
    }

    @Override
    public void onDragRelease() {
        if (coverView != null) {
            coverView.hideCover();
        }
    }

    /**
     * Shows the touch-consuming cover with the loading animation; onLoadingFinish hides both.
     */
    @Override
    public void onLoadingStart() {
        loadingCover.setVisibility(View.VISIBLE);
        showLoading();
    }

    @Override
    public void onLoadingFinish() {
        loadingCover.setVisibility(View.GONE);
        hideLoading();
    }

    /**
     * The collage reports its bitmap list after a change, and that list replaces sourceBitmaps
     * directly.
     */
    @Override
    public void onBitmapsChanged(ArrayList<Bitmap> bitmapList) {
        sourceBitmaps = bitmapList;
    }

    /**
     * Reacts to a tapped collage cell. The crop and adjust entries follow the cell type. A video
     * cell gets video adjustments with the pop-menu adjust hidden, a still picture gets photo
     * adjustments, and a GIF keeps whatever list was loaded last. Then the pop menu opens for the
     * cell.
     */
    @Override
    public void onItemSelected(CollageItemView resultView) {
        updateCropAdjustItems();
        updateTabItems(resultView.getBitmapBean().type);
        if (resultView.getBitmapBean().type != TYPE_GIF) {
            if (resultView.getBitmapBean().type == TYPE_VIDEO) {
                adjustMode = ADJUST_MODE_VIDEO;
                popAdjustItem.setRootVisibility(View.GONE);
            } else {
                adjustMode = ADJUST_MODE_PHOTO;
                popAdjustItem.setRootVisibility(View.VISIBLE);
            }
            adjustAdapter.resetSelection();
            loadAdjustList();
            adjustAdapter.setItems(adjustFilters);
            adjustAdapter.notifyDataSetChanged();
        }
        showMenuForView((View) resultView, false);
    }

    /**
     * Tapping the cell whose menu is already open closes it in collage mode, while freestyle calls
     * always refresh the menu. A new target retags an already open menu in place. Otherwise the
     * bottom tab and operation layout are hidden and the menu slides in. The adjust menu closes
     * unless the menu was only retagged.
     */
    private void showMenuForView(View view, boolean isFreestyle) {
        if (mediaContainer != null) {
            mediaContainer.clearSelection();
        }
        if (popMenu.getVisibility() == View.VISIBLE && popMenu.getTag() == view && !isFreestyle) {
            resetSelection();
        } else {
            updatePopMenuForView(view);
            popMenu.setTag(view);
            if (popMenu.getVisibility() == View.VISIBLE) {
                return;
            }
            showBottomTab(false, true);
            showOperationLayout(false);
            popMenu.setVisibility(View.VISIBLE);
            popMenu.startAnimation(getBottomInAnimation());
        }
        if (adjustMenu.getVisibility() == View.VISIBLE) {
            adjustMenu.setVisibility(View.GONE);
            adjustMenu.startAnimation(getBottomOutAnimation());
        }
    }

    /**
     * true hides the bottom tab and pop menu and slides the adjust list in. false slides it out
     * and returns to the bottom tab for a single source (barMode 1) or to the pop menu for several
     * (barMode 2).
     */
    private void showAdjustMenu(boolean adjust) {
        if (adjustMenu == null) {
            return;
        }
        if (adjust) {
            if (bottomTab.getVisibility() == View.VISIBLE) {
                bottomTab.setVisibility(View.GONE);
                bottomTab.startAnimation(getBottomOutAnimation());
            }
            if (popMenu.getVisibility() == View.VISIBLE) {
                popMenu.setVisibility(View.GONE);
                popMenu.startAnimation(getBottomOutAnimation());
            }
            adjustMenu.setVisibility(View.VISIBLE);
            adjustMenu.startAnimation(getBottomInAnimation());
        } else {
            if (bottomTab.getVisibility() != View.VISIBLE && barMode == 1) {
                bottomTab.setVisibility(View.VISIBLE);
                bottomTab.startAnimation(getBottomInAnimation());
            }
            if (popMenu.getVisibility() != View.VISIBLE && barMode == 2) {
                popMenu.setVisibility(View.VISIBLE);
                popMenu.startAnimation(getBottomInAnimation());
                bottomTab.setVisibility(View.GONE);
                bottomTab.startAnimation(getBottomOutAnimation());
            }
            adjustMenu.setVisibility(View.GONE);
            adjustMenu.startAnimation(getBottomOutAnimation());
        }
    }

    /**
     * Enabling with an item swaps the operation layout's bars for the adjust bar, closes the
     * adjust list, shows the freestyle border and blocks freestyle touch. Disabling reverses that
     * and brings the adjust list back once the adjust bar exists. The collage's filter mode
     * follows enabled in both cases.
     */
    private void setAdjustMode(boolean enabled, FilterAdjustItem item) {
        collageLayout.setFilterMode(enabled);
        if (enabled && item != null) {
            int count = operationLayout.getChildCount();
            for (int i = 0; i < count; i++) {
                operationLayout.getChildAt(i).setVisibility(View.GONE);
            }
            showAdjustBar(item).setVisibility(View.VISIBLE);
            if (adjustBar != null) {
                adjustBar.startAnimation(getBottomInAnimation());
                adjustMenu.setVisibility(View.GONE);
                adjustMenu.startAnimation(getBottomOutAnimation());
            }

            freestyleLayout.setTouchable(false);
            freestyleLayout.setShowBorder(true);
            freestyleLayout.refresh();
            showBars(false, true);
        } else {
            freestyleLayout.setShowBorder(false);
            freestyleLayout.setTouchable(true);
            freestyleLayout.refresh();
            if (adjustBar != null) {
                adjustBar.setVisibility(View.GONE);
                adjustBar.startAnimation(getBottomOutAnimation());
                adjustMenu.setVisibility(View.VISIBLE);
                adjustMenu.startAnimation(getBottomInAnimation());
            }
        }
    }

    /**
     * Sets the swap and delete items from the current mode, then the sound and transform items
     * from the cell type, and rechecks which tabs apply.
     */
    private void updatePopMenuForView(View view) {
        if (sourceCount == 1) {
            changeItem.setRootVisibility(View.GONE);
            popDeleteItem.setRootVisibility(View.GONE);
        } else {
            changeItem.setRootVisibility(View.VISIBLE);
            popDeleteItem.setRootVisibility(View.VISIBLE);
        }
        if (freestyleMode) {
            changeItem.setRootVisibility(View.GONE);
            popDeleteItem.setRootVisibility(View.GONE);
        } else {
            changeItem.setRootVisibility(View.VISIBLE);
            popDeleteItem.setRootVisibility(View.VISIBLE);
        }
        updateVoiceItems(view);
        updateToolVisibility();
    }

    /**
     * Records the request in bottomMenuShown even when nothing changes on screen. Showing a hidden
     * tab also checks again whether FreestyleHelper supports the current bitmaps, and hides the
     * freestyle tab if it doesn't. Any show request marks the bottom tab as the bar the pop menu
     * returns to.
     */
    private void showBottomTab(boolean show, boolean animate) {
        if (bottomTab == null) {
            return;
        }
        bottomMenuShown = show;
        int visibility = bottomTab.getVisibility();
        if (show) {
            if (visibility != View.VISIBLE) {
                bottomTab.setVisibility(View.VISIBLE);
                if (animate) {
                    bottomTab.startAnimation(getBottomInAnimation());
                }
                if (FreestyleHelper.isSupported(sourceBitmaps)) {
                    freestyleItem.setRootVisibility(View.VISIBLE);
                } else {
                    freestyleItem.setRootVisibility(View.GONE);
                }
            }
            bottomTabShown = true;
        } else if (visibility != View.GONE) {
            bottomTab.setVisibility(View.GONE);
            if (animate) {
                bottomTab.startAnimation(getBottomOutAnimation());
            }
        }
    }

    /**
     * Showing the operation layout makes it the bar the pop menu returns to. The top layout is
     * hidden while the operation layout shows and comes back when it hides.
     */
    private void showOperationLayout(boolean show) {
        if (bottomOperationLayout == null) {
            return;
        }
        operationShown = show;
        int visibility = bottomOperationLayout.getVisibility();
        if (show) {
            if (visibility != View.VISIBLE) {
                bottomOperationLayout.setVisibility(View.VISIBLE);
                bottomOperationLayout.startAnimation(getBottomInAnimation());
            }
            bottomTabShown = false;
        } else if (visibility != View.GONE) {
            bottomOperationLayout.setVisibility(View.GONE);
            bottomOperationLayout.startAnimation(getBottomOutAnimation());
        }
        animateTopLayout(!show);
    }

    /**
     * Slides the top bar in or out only when its visibility changes. In that case the content,
     * sticker and doodle layers also move by half the top bar height over 300 ms. Example: with a
     * 120 px bar, hiding animates 0 to -120, so the layers move from 0 to -60.
     */
    private void animateTopLayout(boolean show) {
        int visibility = topLayout.getVisibility();
        boolean animate;
        if (show) {
            if (visibility == View.VISIBLE) {
                animate = false;
            } else {
                topLayout.setVisibility(View.VISIBLE);
                topLayout.startAnimation(getTopInAnimation());
                animate = true;
            }
        } else {
            if (visibility == View.GONE) {
                animate = false;
            } else {
                topLayout.setVisibility(View.GONE);
                topLayout.startAnimation(getTopOutAnimation());
                animate = true;
            }
        }
        if (animate) {
            // The animator and height are created once and reused; only the direction of the float
            // range changes.
            if (sizeAnimator == null) {
                topLayoutHeight = getResources().getDimensionPixelSize(R.dimen.image_eidt_top_height);
                sizeAnimator = new ValueAnimator();
                sizeAnimator.setDuration(300L);
                sizeAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        float translation = (Float) animation.getAnimatedValue() / 2.0F;
                        contentLayout.setTranslationY(translation);
                        mediaContainer.setTranslationY(translation);
                        graffitiView.setTranslationY(translation);
                    }
                });
            }
            if (show) {
                sizeAnimator.setFloatValues(-topLayoutHeight, 0.0F);
            } else {
                sizeAnimator.setFloatValues(0.0F, -topLayoutHeight);
            }
            sizeAnimator.start();
        }
    }

    /**
     * A video cell shows a sound toggle matching its current state and hides rotate, mirror and
     * flip. Any other view, or null, shows the transforms and hides the sound item.
     */
    private void updateVoiceItems(View view) {
        if (view != null && view instanceof CollageVideoView) {
            boolean soundOn = ((CollageVideoView) view).isSoundOn();
            voiceOffItem.setRootVisibility(View.VISIBLE);
            voiceOffItem.setIconResource(soundOn ? R.drawable.gird_icon_sound : R.drawable.gird_icon_sound_close);
            voiceOffItem.setLabel(soundOn ? R.string.edit_bottom_soundson : R.string.edit_bottom_soundsoff);
            popMirrorItem.setRootVisibility(View.GONE);
            popRotateItem.setRootVisibility(View.GONE);
            flipItem.setRootVisibility(View.GONE);
        } else {
            voiceOffItem.setRootVisibility(View.GONE);
            popMirrorItem.setRootVisibility(View.VISIBLE);
            popRotateItem.setRootVisibility(View.VISIBLE);
            flipItem.setRootVisibility(View.VISIBLE);
        }
    }

    /**
     * Hides a visible pop menu and brings back whichever bar it replaced, the bottom tab or the
     * operation layout. It then clears the tag so the next tap opens the menu afresh.
     */
    @Override
    public void dismissPopMenu() {
        if (popMenu != null && popMenu.getVisibility() == View.VISIBLE) {
            popMenu.setVisibility(View.GONE);
            popMenu.startAnimation(getBottomOutAnimation());
            if (bottomTabShown) {
                showBottomTab(true, true);
            } else {
                showOperationLayout(true);
            }
            popMenu.setTag(null);
        }
    }

    public void showBars(boolean bottomTab, boolean operationLayout) {
        showBottomTab(bottomTab, true);
        showOperationLayout(operationLayout);
    }

    /**
     * Each animation getter loads its animation once and resets it on later calls, so a reused
     * animation starts from the beginning again.
     */
    public Animation getBottomInAnimation() {
        if (bottomInAnimation == null) {
            bottomInAnimation = AnimationUtils.loadAnimation(this, R.anim.bottom_in);
        } else {
            bottomInAnimation.reset();
        }
        return bottomInAnimation;
    }

    public Animation getBottomOutAnimation() {
        if (bottomOutAnimation == null) {
            bottomOutAnimation = AnimationUtils.loadAnimation(this, R.anim.bottom_out);
        } else {
            bottomOutAnimation.reset();
        }
        return bottomOutAnimation;
    }

    public Animation getTopInAnimation() {
        if (topInAnimation == null) {
            topInAnimation = AnimationUtils.loadAnimation(this, R.anim.top_in);
        } else {
            topInAnimation.reset();
        }
        return topInAnimation;
    }

    public Animation getTopOutAnimation() {
        if (topOutAnimation == null) {
            topOutAnimation = AnimationUtils.loadAnimation(this, R.anim.top_out);
        } else {
            topOutAnimation.reset();
        }
        return topOutAnimation;
    }

    /**
     * Built on first use and reused after that. The dialog is shown before its window content is
     * set, so the custom layout replaces the alert layout installed when the dialog first shows.
     * Cancel only dismisses; the save-labelled button closes the editor.
     */
    private void showExitDialog() {
        if (exitDialog == null) {
            exitDialog = new AlertDialog.Builder(this).create();
            exitDialog.show();

            Window window = exitDialog.getWindow();
            window.setContentView(R.layout.layout_alert_dialog);
            TextView title = (TextView) window.findViewById(R.id.title);
            TextView detail = (TextView) window.findViewById(R.id.detail);
            TextView cancel = (TextView) window.findViewById(R.id.btn_cancel);
            TextView ok = (TextView) window.findViewById(R.id.btn_ok);
            title.setText(R.string.edit_exit_dialog_title);
            detail.setText(R.string.edit_exit_dialog_message);
            cancel.setText(R.string.edit_exit_dialog_cancel);
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    exitDialog.dismiss();
                }
            });

            ok.setText(R.string.edit_exit_dialog_save);
            ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clearing isSaving makes a running video compose discard its output through
                    // keepSavedFile. saveHelper records ACTION_EXIT before the editor closes.
                    isSaving = false;
                    if (saveHelper != null) {
                        saveHelper.setAction(SaveActionHelper.ACTION_EXIT);
                    }
                    closeEditor();
                }
            });
            exitDialog.setCancelable(true);
            exitDialog.setCanceledOnTouchOutside(false);
            FontUtils.apply(exitDialog);
        } else {
            exitDialog.show();
        }
    }

    /**
     * Built and reused like the exit dialog. Confirm removes the cell the pop menu was opened for
     * through deleteCurrentItem and then dismisses.
     */
    private void showDeleteDialog() {
        if (deleteDialog == null) {
            deleteDialog = new AlertDialog.Builder(this).create();
            deleteDialog.show();

            Window window = deleteDialog.getWindow();
            window.setContentView(R.layout.layout_alert_dialog);
            TextView title = (TextView) window.findViewById(R.id.title);
            TextView detail = (TextView) window.findViewById(R.id.detail);
            TextView cancel = (TextView) window.findViewById(R.id.btn_cancel);
            TextView ok = (TextView) window.findViewById(R.id.btn_ok);
            title.setText(R.string.edit_delete_collage_dialog_title);
            detail.setText(R.string.edit_delete_collage_dialog_message);
            cancel.setText(R.string.edit_delete_collage_dialog_cancel);
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    deleteDialog.dismiss();
                }
            });
            ok.setText(R.string.edit_delete_collage_dialog_save);
            ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    deleteCurrentItem();
                    deleteDialog.dismiss();
                }
            });
            deleteDialog.setCancelable(true);
            deleteDialog.setCanceledOnTouchOutside(false);
            FontUtils.apply(deleteDialog);
        } else {
            deleteDialog.show();
        }
    }

    /**
     * Takes the collage bitmap and draws the overlay layers straight onto it, so the returned
     * bitmap is the full composed image.
     */
    private Bitmap renderCollage() {
        Bitmap bitmap = collageLayout.getCollageBitmap();
        drawLayers(bitmap, collageLayout.getContentRect().width());
        return bitmap;
    }

    /**
     * Draws the freestyle layers (in freestyle mode), then the doodles, then stickers and text
     * onto bitmap. Each is scaled from screen to bitmap pixels by bitmap width over on-screen
     * content width. Example: a 2160 px wide bitmap for a 1080 px wide content rect draws every
     * layer at scale 2.
     */
    private Bitmap drawLayers(Bitmap bitmap, float width) {
        Canvas canvas = new Canvas(bitmap);
        if (freestyleMode) {
            freestyleLayout.draw(canvas, bitmap.getWidth() / width, 0);
        }
        graffitiView.draw(canvas, bitmap.getWidth() / width);
        mediaContainer.draw(canvas, bitmap.getWidth() / width, 0);
        return bitmap;
    }

    /**
     * Renders and saves the still in the background with params of directory and file name. The
     * scan callback keeps the bitmap for the share thumbnail and continues to onImageSaved. A
     * failed save shows a toast and closes the editor.
     */
    private AsyncTask createSaveTask() {
        return new AsyncTask<Object, Void, Boolean>() {
            @Override
            protected void onPreExecute() {
                onLoadingStart();
            }

            @Override
            protected Boolean doInBackground(Object... params) {
                final Bitmap bitmap = renderCollage();
                return BitmapLoader.saveBitmap(CollageActivity.this, bitmap, (String) params[0], (String) params[1],
                        new ImageSaver.ScanCallback() {
                    @Override
                    public void onScanCompleted(String path, Uri uri, int type) {
                        savedBitmap = bitmap;
                        onImageSaved(uri, path, 0);
                    }
                });
            }

            @Override
            protected void onPostExecute(Boolean result) {
                onLoadingFinish();
                SaveLogger.logImageSave(result);
                if (result) {
                    // Only a successful save increments the save counter.
                    SaveStats.setSaveCount(SaveStats.getSaveCount() + 1);
                    Toast.makeText(getApplicationContext(),
                            getResources().getString(R.string.image_edit_save_success), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getApplicationContext(),
                            getResources().getString(R.string.image_edit_save_fail), Toast.LENGTH_SHORT).show();
                    finish();
                }
            }
        };
    }

    /**
     * Continues after a still is saved. Vault sessions record the file under a generated name and
     * encrypt it, then share the encrypted path; if no name can be generated the flow stops with
     * the loading cover hidden. Other sessions share the saved path directly.
     */
    private void onImageSaved(final Uri destUri, final String filePath, final int mediaType) {
        new TaskRunnable(1) {
            @Override
            public void run() {
                isSaving = false;
                if (fromSecretVault) {
                    String fileName = FileNameHelper.generateName(filePath);
                    if (fileName == null) {
                        onLoadingFinish();
                        return;
                    }
                    ThumbnailBean item = new ThumbnailBean();
                    item.setStorageType(1);
                    item.setVaultPath(new File(SecretVaultManager.INSTANCE.getVaultDir(), fileName).getPath());
                    item.setPath(filePath);
                    item.setUri(destUri);
                    item.setDate(System.currentTimeMillis());
                    item.setMediaType(mediaType);
                    LocalThumbnailBean localItem = SecretVaultManager.INSTANCE.toLocalThumbnail(item);
                    if (VaultRecordHelper.insert(CollageActivity.this, fileName, localItem)) {
                        FileItemBean fileItemBean = new FileItemBean(new File(filePath).length(),
                                System.currentTimeMillis(), filePath, "");
                        SecretVaultManager.INSTANCE.encrypt(fileItemBean, new EncryptCallback() {
                            @Override
                            public void onSuccess(FileItemBean encrypted) {
                                onLoadingFinish();
                                AppState.setVaultChanged(true);
                                shareSavedFile(destUri, encrypted.getPath(), mediaType);
                            }

                            @Override
                            public void onFailure(String src, FileItemBean fileItemBean) {
                                onLoadingFinish();
                                ToastUtils.show(getString(R.string.album_select_secret_vault_encryption_failed));
                            }

                            @Override
                            public void onStart() {
                            }
                        });
                    }
                } else {
                    onLoadingFinish();
                    shareSavedFile(destUri, filePath, mediaType);
                }
            }
        }.execute();
    }

    /**
     * Handles the two picker results. A replacement is loaded for the collage's cell count and put
     * into the selected freestyle layer or collage cell. Its bitmap becomes a new adjust key and
     * the filter caches are dropped, and the lists are only written at an index inside their
     * bounds. A picked album image becomes the collage background.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_REPLACE && resultCode == RESULT_OK) {
            if (data != null) {
                final BitmapBean bean = (BitmapBean) data.getBundleExtra("images").getParcelable("images");
                if (bean != null) {
                    loadTask = new AsyncTask<Object, Void, Bitmap>() {
                        @Override
                        protected Bitmap doInBackground(Object... params) {
                            return BitmapLoader.loadBitmap((BitmapBean) params[0], (Integer) params[1]);
                        }

                        @Override
                        protected void onPreExecute() {
                            super.onPreExecute();
                            onLoadingStart();
                        }

                        @Override
                        protected void onPostExecute(Bitmap result) {
                            super.onPostExecute(result);
                            onLoadingFinish();
                            if (result != null) {
                                adjustManager.addKey(result.hashCode());
                                int currentOperationIndex = -1;
                                if (freestyleMode) {
                                    freestyleFilterCache.clear();
                                    int freestyleIndex = freestyleLayout.replaceCurrent(result);
                                    if (freestyleIndex >= 0 && freestyleIndex < resultBitmaps.size()) {
                                        resultBitmaps.set(freestyleIndex, result);
                                    }
                                } else {
                                    collageFilterCache.clear();
                                    if (editMode == EDIT_MODE_COLLAGE && collageLayout != null) {
                                        currentOperationIndex = collageLayout.replaceCurrent(result, bean);
                                    }
                                    // Bean and bitmap are replaced at the same index, so
                                    // sourceBeans and sourceBitmaps stay aligned.
                                    if (currentOperationIndex >= 0 && currentOperationIndex < sourceBeans.size()) {
                                        sourceBeans.set(currentOperationIndex, bean);
                                        sourceBitmaps.set(currentOperationIndex, result);
                                    }
                                }
                            }
                            if (!hasVideoBean() && frameBar != null) {
                                frameBar.setLimited(true, true);
                            }
                            updateToolVisibility();
                        }
                    };
                    loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, bean, collageLayout.getCellCount());
                }
            }
        } else if (requestCode == REQUEST_CODE_ADD_ALBUM && resultCode == RESULT_OK && collageLayout != null && data != null) {
            final Uri uri = data.getData();
            if (uri != null) {
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();
                        onLoadingStart();
                    }

                    @Override
                    protected Void doInBackground(Void... params) {
                        // Loads on the background thread into fields read by onPostExecute; a URI
                        // that gives no bean leaves tempBitmap as it was.
                        BitmapBean bean = BitmapLoader.getBeanFromUri(CollageActivity.this, uri);
                        if (bean != null) {
                            tempBitmap = BitmapLoader.loadBitmap(bean);
                            pendingBean = bean;
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void result) {
                        super.onPostExecute(result);
                        onLoadingFinish();
                        if (tempBitmap != null) {
                            collageLayout.setBackgroundImage(tempBitmap, pendingBean, false);
                        }
                    }
                }.execute();
            }
        }
    }

    /**
     * Resets every tab icon to its plain drawable, and sets the video-mode and sound tabs from
     * their flags.
     */
    private void updateTabIcons(int selectedTab) {
        templateItem.setIconResource(R.drawable.gird_icon_layout);
        freestyleItem.setIconResource(R.drawable.gird_icon_freestyle);
        ratioItem.setIconResource(R.drawable.gird_icon_format);
        cropTabItem.setIconResource(R.drawable.gird_icon_corp);
        filterTabItem.setIconResource(R.drawable.gird_icon_filter);
        adjustItem.setIconResource(R.drawable.gird_icon_adjust);
        cropItem.setIconResource(R.drawable.gird_icon_corp);
        frameItem.setIconResource(R.drawable.gird_icon_frame);
        backgroundItem.setIconResource(R.drawable.gird_icon_background);
        stickerItem.setIconResource(R.drawable.gird_icon_stickers);
        textItem.setIconResource(R.drawable.gird_icon_fonts);
        doodleItem.setIconResource(R.drawable.gird_icon_doodle);
        if (videoModeInOrder) {
            videoModeItem.setLabel(R.string.collage_video_mode_inorder);
            videoModeItem.setIconResource(R.drawable.gird_icon_in_order);
        } else {
            videoModeItem.setLabel(R.string.collage_video_mode_playall);
            videoModeItem.setIconResource(R.drawable.gird_icon_play_all);
        }
        if (videoSoundOn) {
            soundItem.setIconResource(R.drawable.gird_icon_sound);
            soundItem.setLabel(R.string.edit_bottom_soundson);
        } else {
            soundItem.setIconResource(R.drawable.gird_icon_sound_close);
            soundItem.setLabel(R.string.edit_bottom_soundsoff);
        }
    }

    public boolean isTemplateRequest() {
        return getIntent().getIntExtra("requestCode", 0) == 108;
    }

    /**
     * Videos restart on resume unless a save is running; onPause stops them.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (collageLayout != null && !isSaving) {
            collageLayout.playVideos(videoModeInOrder);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (collageLayout != null) {
            collageLayout.stopVideos();
        }
    }

    /**
     * First use inflates the bar and hooks it to the sticker manager. Expanding the panel makes
     * the sticker layer take touches over its full area. Later calls only make the bar visible,
     * and every call expands the panel.
     */
    private void showStickerBar() {
        if (stickerBar == null) {
            ViewStub stub = (ViewStub) findViewById(R.id.sticker_bar_stub);
            stickerBar = (EmojiBarView) stub.inflate();
            stickerBar.setManager(stickerManager);
            stickerBar.setStickerViewListener(new StickerBarListener() {
                @Override
                public void onPanelExpanded() {
                    mediaContainer.setFullTouchable(true);
                }

                @Override
                public void onPanelCollapsed() {
                    mediaContainer.setFullTouchable(false);
                }

                @Override
                public void onEmojiSelected(EmojiBean emojiBean) {
                    mediaContainer.addEmoji(emojiBean);
                }

                @Override
                public void onClose() {
                }
            });
            stickerBar.init();
            mediaContainer.setFullTouchable(true);
        } else if (stickerBar.getVisibility() != View.VISIBLE) {
            stickerBar.setVisibility(View.VISIBLE);
        }
        stickerBar.setExpanded(true, false);
    }

    /**
     * First use inflates the text bar and forwards text, clear, style and font changes to the
     * sticker layer. Every call that makes the bar visible also turns on full-area touch and text
     * editing.
     */
    private void showTextBar() {
        if (textBar == null) {
            ViewStub stub = (ViewStub) findViewById(R.id.addtext_bar_stub);
            textBar = (TextBarView) stub.inflate();
            textBar.setTextBarListener(new TextBarView.TextBarListener() {
                @Override
                public void onTextChanged(String text) {
                    mediaContainer.addText(text);
                }

                @Override
                public void onTextCleared() {
                    mediaContainer.addText((String) null);
                }

                @Override
                public void onStyleChanged(int first, int second, int third, int fourth) {
                    mediaContainer.setTextStyle(first, second, third, fourth);
                }

                @Override
                public void onFontChanged(Typeface typeface, String fontPath) {
                    mediaContainer.setTextFont(typeface, fontPath);
                }
            });
            textBar.init();
            textBar.setVisibility(View.VISIBLE);
            mediaContainer.setFullTouchable(true);
            mediaContainer.setTextEditing(true, true);
        } else if (textBar.getVisibility() != View.VISIBLE) {
            textBar.setVisibility(View.VISIBLE);
            mediaContainer.setFullTouchable(true);
            mediaContainer.setTextEditing(true, true);
        }
    }

    /**
     * Shows the filter list with the original-filter icon, and stops the active layer from taking
     * touches until cancel or done.
     */
    private void showFilterBar() {
        if (originalFilterIcon == null) {
            originalFilterIcon = BitmapFactory.decodeResource(getResources(), R.drawable.filter_icon_original);
        }
        getFilterBar().applyVisibility(View.VISIBLE, originalFilterIcon);
        if (!freestyleMode) {
            if (collageLayout != null) {
                collageLayout.setTouchable(false);
            }
        } else if (freestyleLayout != null) {
            freestyleLayout.setTouchable(false);
        }
    }

    /**
     * First use inflates the doodle bar without mosaic and shares the sticker settings top view.
     * It gives the graffiti view a transparent ARGB_8888 canvas the size of the sticker layer's
     * rect, bounded to the collage content. Every call enables drawing and takes touch from the
     * sticker, freestyle and collage layers; done or cancel gives it back.
     */
    private void showDoodleBar() {
        if (doodleBar == null) {
            ViewStub stub = (ViewStub) findViewById(R.id.doodle_bar_stub);
            doodleBar = (DoodleBarView) stub.inflate();
            doodleBar.setGraffitoView(graffitiView);
            doodleBar.setHasMosaic(false);
            doodleBar.setSaveStatus(true);
            doodleBar.init();
            doodleBar.setBackgroundColor(Color.TRANSPARENT);
            if (stickerTopView == null) {
                ViewStub topStub = (ViewStub) findViewById(R.id.sticker_setting_stub_top);
                stickerTopView = (StickerSettingTopView) topStub.inflate();
            }
            RectF rect = mediaContainer.getRect();
            Bitmap bitmap = Bitmap.createBitmap((int) rect.width(), (int) rect.height(), Bitmap.Config.ARGB_8888);
            doodleBar.setGraffitiBitmap(bitmap);
            if (editMode == EDIT_MODE_COLLAGE) {
                graffitiView.setBoundRect(collageLayout.getContentRectOfScreen());
            }
            graffitiView.setVisibility(View.VISIBLE);
        } else if (doodleBar.getVisibility() != View.VISIBLE) {
            doodleBar.setVisibility(View.VISIBLE);
        }
        doodleBar.setTopView(stickerTopView);
        graffitiView.setEnabled(true);
        mediaContainer.setTouchable(false);
        freestyleLayout.setTouchable(false);
        collageLayout.setTouchable(false);
    }

    @Override
    public void onLayerSelected(EditableItem editItem, boolean showPop) {
        // type 2 is a text layer
        if (editItem.getType() == 2 && showPop) {
            // For a text layer with showPop, switches to the text tab if needed and opens the
            // input with the layer's text, shown empty when it is still the default placeholder.
            // Without showPop only the style is shown, and any other layer type clears the text
            // bar.
            if (selectedTab != R.id.bottom_tab_item_text_layout) {
                selectedTab = R.id.bottom_tab_item_text_layout;
                resetSelection();
                int count = operationLayout.getChildCount();
                for (int i = 0; i < count; i++) {
                    operationLayout.getChildAt(i).setVisibility(View.GONE);
                }
                textBar.setVisibility(View.VISIBLE);
                mediaContainer.setFullTouchable(true);
                mediaContainer.setTextEditing(true, false);
                updateTabIcons(selectedTab);
            }
            TextItem textLayer = (TextItem) editItem;
            String text = textLayer.getText();
            textBar.showInputPopup(getResources().getString(R.string.default_string).equals(text) ? "" : text);
            textLayer.setEditing(true);
            mediaContainer.refresh();
            textBar.setStyle(textLayer.getZOrder(), textLayer.getColorStyle(), textLayer.getFontName());
        } else if (editItem.getType() == 2) {
            TextItem textLayer = (TextItem) editItem;
            textBar.setStyle(textLayer.getZOrder(), textLayer.getColorStyle(), textLayer.getFontName());
        } else if (textBar != null) {
            textBar.clearState();
        }
    }

    /**
     * While the sticker tab is open, dragging a layer collapses and hides the sticker panel.
     */
    @Override
    public void onLayerDragStart() {
        if (stickerBar != null && selectedTab == R.id.bottom_tab_item_sticker_layout) {
            stickerBar.setExpanded(false, true);
            stickerBar.setPanelVisible(false);
        }
    }

    /**
     * With more than ten sources and no video or GIF, the collage enters its touch mode when the
     * sticker layer reports a touch. The flag makes the call happen once until onTouchEnd resets
     * it.
     */
    @Override
    public void onTouchStart() {
        if (!touchModeStarted && editMode == EDIT_MODE_COLLAGE && sourceCount > 10 && !hasAnimatedBean()) {
            touchModeStarted = true;
            collageLayout.startTouchMode();
        }
    }

    @Override
    public void onTouchEnd() {
        if (editMode == EDIT_MODE_COLLAGE && !hasAnimatedBean()) {
            collageLayout.endTouchMode();
            touchModeStarted = false;
        }
    }

    @Override
    public void onLayerRemoved(EditableItem curItem) {
        if (textBar != null) {
            textBar.clearState();
        }
    }

    @Override
    public void onLayerChanged(int action, EditableItem layer) {
        if (textBar != null) {
            textBar.clearState();
        }
        updateSaveCrown(checkPaidFeatures(), true);
    }

    /**
     * Source-type scans over sourceBeans; each returns at the first matching bean.
     */
    private boolean hasVideoBean() {
        for (BitmapBean bean : sourceBeans) {
            if (bean.type == TYPE_VIDEO) {
                return true;
            }
        }
        return false;
    }

    private boolean hasGifBean() {
        for (BitmapBean bean : sourceBeans) {
            if (bean.type == TYPE_GIF) {
                return true;
            }
        }
        return false;
    }

    private boolean hasAnimatedBean() {
        for (BitmapBean bean : sourceBeans) {
            if (bean.type == TYPE_VIDEO || bean.type == TYPE_GIF) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when any source is neither a video nor a GIF; startVideoSave needs false to choose a
     * color background.
     */
    private boolean hasStaticBean() {
        for (BitmapBean bean : sourceBeans) {
            if (bean.type != TYPE_VIDEO && bean.type != TYPE_GIF) {
                return true;
            }
        }
        return false;
    }

    /**
     * Ignored during a save. In in-order mode it plays the next video or GIF cell after the
     * finished index, wrapping to the first animated cell. In play-all mode the whole set
     * restarts.
     */
    @Override
    public void onCompletion(MediaPlayer player, int index) {
        if (isSaving) {
            return;
        }
        if (videoModeInOrder) {
            // play the next animated item after the finished one, wrapping around to the first
            int nextIndex = index + 1;
            // Example: children photo, video, GIF, video. When index 1 finishes, the scan stops at
            // the GIF at 2. When index 3 finishes it reaches the end and sets 0, and the second
            // loop finds the video at 1.
            while (true) {
                if (nextIndex >= collageLayout.getChildCount()) {
                    nextIndex = 0;
                    break;
                }
                if (collageLayout.getChildAt(nextIndex) instanceof CollageItemView) {
                    BitmapBean bean = ((CollageItemView) collageLayout.getChildAt(nextIndex)).getBitmapBean();
                    if (bean != null && (bean.type == TYPE_VIDEO || bean.type == TYPE_GIF)) {
                        break;
                    }
                }
                nextIndex++;
            }
            if (nextIndex == 0) {
                for (int i = 0; i < collageLayout.getChildCount(); i++) {
                    if (collageLayout.getChildAt(i) instanceof CollageItemView) {
                        BitmapBean bean = ((CollageItemView) collageLayout.getChildAt(i)).getBitmapBean();
                        if (bean != null && (bean.type == TYPE_VIDEO || bean.type == TYPE_GIF)) {
                            nextIndex = i;
                            break;
                        }
                    }
                }
            }
            if (editMode == EDIT_MODE_COLLAGE && collageLayout.getChildCount() > nextIndex
                    && collageLayout.getChildAt(nextIndex) instanceof CollageItemView) {
                ((CollageItemView) collageLayout.getChildAt(nextIndex)).startPlayback();
            }
            return;
        }
        // In play-all mode every finished player restarts the whole set, so the cells keep starting
        // together.
        if (editMode == EDIT_MODE_COLLAGE) {
            collageLayout.replayVideos();
        }
    }

    /**
     * Starts one video or GIF save and returns at once when a save is already running. It picks
     * the background, freezes the segments and play mode, and reserves the video and GIF output
     * files. Then it runs composeVideo on a new thread while the saving overlay shows.
     */
    private void startVideoSave(final ExportOption option, int format) {
        if (isSaving) {
            return;
        }
        isSaving = true;
        Bitmap background;
        // An in-order collage made only of videos and GIFs on a color background uses that color
        // bitmap and leaves the background out. Anything else uses the rendered background bitmap.
        if (videoModeInOrder && !hasStaticBean() && collageLayout.isColorBackground()) {
            includeBackground = false;
            background = collageLayout.getCollageColorBg();
        } else {
            includeBackground = true;
            background = collageLayout.getBackgroundBitmap(false);
        }
        collageLayout.prepareForSave();
        final ArrayList<VideoSegment> segments = collageLayout.getVideoSegments(includeBackground);
        final boolean inOrder = videoModeInOrder;
        final File videoFile = ImageSaver.getOutputFile(getApplicationContext(), 3, false);
        final File gifFile = ImageSaver.getOutputFile(getApplicationContext(), 4, false);
        final Bitmap finalBackground = background;
        // Format 1 writes MP4 and 2 writes GIF; any other value keeps the previous saveAsGif.
        if (format == 1) {
            saveAsGif = false;
        } else if (format == 2) {
            saveAsGif = true;
        }
        new Thread(() -> composeVideo(finalBackground, segments, inOrder, videoFile, gifFile, option)).start();
        showSaving();
    }

    /**
     * Runs on the save thread. It draws the overlay layers onto a transparent bitmap the size of
     * the background, starts the saving animation for the computed length, and passes both output
     * paths to VideoEditWrapUtil.composeVideo. When sources remain and the save wasn't abandoned,
     * it posts SaveVideoFinishEvent once the saving view is done.
     */
    private void composeVideo(Bitmap bg, ArrayList<VideoSegment> segments, boolean inOrder, File videoFile, File gifFile, ExportOption option) {
        Looper.prepare();
        // The overlay is scaled like a still save, bitmap width over content width, so stickers
        // and doodles land where they sit on screen.
        Bitmap overlay = drawLayers(Bitmap.createBitmap(bg.getWidth(), bg.getHeight(), Bitmap.Config.ARGB_8888),
                collageLayout.getContentRect().width());
        long duration = computeDuration(segments, inOrder);
        // The saving view's animators run on the UI thread, where a new one can stop the last.
        savingView.post(() -> savingView.startSaving(duration));
        if (!includeBackground) {
            // The two calls differ only in the seventh argument, which follows includeBackground.
            VideoEditWrapUtil.composeVideo(bg, overlay, inOrder, segments, videoFile.getAbsolutePath(),
                    gifFile.getAbsolutePath(), false, saveAsGif, option, includeBackground);
        } else {
            VideoEditWrapUtil.composeVideo(bg, overlay, inOrder, segments, videoFile.getAbsolutePath(),
                    gifFile.getAbsolutePath(), true, saveAsGif, option, includeBackground);
        }
        if (sourceBitmaps != null && sourceBitmaps.size() > 0) {
            final File destFile = saveAsGif ? gifFile : videoFile;
            final boolean exists = destFile.exists();
            SaveLogger.logVideoSave(exists);
            // If the exit dialog cleared isSaving in the meantime, keepSavedFile deletes the
            // output and no event is posted.
            if (!keepSavedFile(destFile.getAbsolutePath())) {
                return;
            }
            savingView.post(() -> savingView.runWhenDone(new Runnable() {
                @Override
                public void run() {
                    // Subscribers of SaveVideoFinishEvent here run on the main thread, where
                    // onSaveVideoFinishEvent moves and shares the file.
                    EventBus.getDefault().post(new SaveVideoFinishEvent(exists, destFile.getAbsolutePath()));
                }
            }));
        }
    }

    /**
     * Sums the segment durations; in play-all mode the longest is added once more. Example:
     * segments of 10000 and 20000 ms give 30000 in order and 50000 in play-all mode.
     */
    private long computeDuration(List<VideoSegment> segments, boolean inOrder) {
        long longest = 0L;
        long total = 0L;
        for (VideoSegment segment : segments) {
            if (segment.duration > longest) {
                longest = segment.duration;
            }
            total += segment.duration;
        }
        return !inOrder ? total + longest : total;
    }

    // deletes the output when saving was cancelled meanwhile
    public boolean keepSavedFile(String path) {
        // Returns false and deletes a non-empty path when no save is running any more; true keeps
        // the file.
        if (!isSaving) {
            if (!TextUtils.isEmpty(path)) {
                FileUtils.deleteFile(path);
            }
            return false;
        }
        return true;
    }

    /**
     * Touching a collage cell stops the sticker layer from taking touches until the touch ends.
     */
    @Override
    public void onItemTouching(boolean touching) {
        if (mediaContainer != null) {
            mediaContainer.setTouchable(!touching);
        }
    }

    /**
     * Operation code 4 from the collage rechecks the paid parts for the save crown.
     */
    @Override
    public void onItemOperation(int operation) {
        if (operation == 4) {
            updateSaveCrown(checkPaidFeatures(), true);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onShareContinueEvent(ShareContinueEvent event) {
        // Compares tags so that only the share started by this editor closes it.
        if (TextUtils.equals(shareTag, event.getTag())) {
            // RESULT_OK also closes the gallery this editor was started from.
            setResult(RESULT_OK);
            finish();
        }
    }

    /**
     * On failure it shows a toast, clears isSaving and hides the overlays. On success it moves the
     * file into the gallery as image/gif or video/mp4, then either records and encrypts it into
     * the vault or scans it, and shares it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSaveVideoFinishEvent(SaveVideoFinishEvent videoEvent) {
        if (!videoEvent.success) {
            Toast.makeText(ContextHolder.getContext(),
                    getResources().getString(R.string.image_edit_save_fail), Toast.LENGTH_SHORT).show();
            isSaving = false;
            hideSaving();
            onLoadingFinish();
            return;
        }
        File file = new File(videoEvent.path);
        File newFile;
        if (saveAsGif) {
            newFile = ImageSaver.moveToGallery(ContextHolder.getContext(), file, "image/gif");
        } else {
            newFile = ImageSaver.moveToGallery(ContextHolder.getContext(), file, "video/mp4");
        }
        final Uri uri = Uri.fromFile(newFile);
        if (fromSecretVault) {
            String filePath = newFile.getAbsolutePath();
            String fileName = FileNameHelper.generateName(filePath);
            if (fileName == null) {
                hideSaving();
                onLoadingFinish();
                return;
            }
            ThumbnailBean item = new ThumbnailBean();
            item.setStorageType(1);
            item.setVaultPath(new File(SecretVaultManager.INSTANCE.getVaultDir(), fileName).getPath());
            item.setPath(filePath);
            item.setUri(uri);
            item.setDate(System.currentTimeMillis());
            // Media types 1 and 4 match the GIF and video values of BitmapBean.type.
            if (saveAsGif) {
                item.setMediaType(1);
            } else {
                item.setMediaType(4);
            }
            if (VaultRecordHelper.insert(this, fileName, SecretVaultManager.INSTANCE.toLocalThumbnail(item))) {
                FileItemBean fileItemBean = new FileItemBean(new File(filePath).length(),
                        System.currentTimeMillis(), filePath, "");
                SecretVaultManager.INSTANCE.encrypt(fileItemBean, new EncryptCallback() {
                    @Override
                    public void onSuccess(FileItemBean encrypted) {
                        hideSaving();
                        onLoadingFinish();
                        isSaving = false;
                        SaveStats.setSaveCount(SaveStats.getSaveCount() + 1);
                        Toast.makeText(getApplicationContext(),
                                getResources().getString(R.string.image_edit_save_success), Toast.LENGTH_SHORT).show();
                        AppState.setVaultChanged(true);
                        if (saveAsGif) {
                            shareSavedFile(uri, encrypted.getPath(), 1);
                        } else {
                            shareSavedFile(uri, encrypted.getPath(), 4);
                        }
                    }

                    @Override
                    public void onFailure(String src, FileItemBean fileItemBean) {
                        hideSaving();
                        onLoadingFinish();
                        ToastUtils.show(getString(R.string.album_select_secret_vault_encryption_failed));
                    }

                    @Override
                    public void onStart() {
                    }
                });
            }
        } else {
            hideSaving();
            onLoadingFinish();
            if (saveAsGif) {
                ImageSaver.scanGif(newFile, (path, scannedUri, type) -> onGifScanned(path, scannedUri, type));
            } else {
                ImageSaver.scanFile(ContextHolder.getContext(), newFile, null,
                        (path, scannedUri, type) -> onVideoScanned(path, scannedUri, type));
            }
        }
    }

    /**
     * Ends a GIF save. mediaType 4 is passed, but shareSavedFile checks saveAsGif first, so the
     * GIF is shared as type 3.
     */
    private void onGifScanned(String path, Uri uri, int type) {
        isSaving = false;
        Toast.makeText(getApplicationContext(),
                getResources().getString(R.string.image_edit_save_success), Toast.LENGTH_SHORT).show();
        shareSavedFile(uri, path, 4);
    }

    /**
     * Ends a video save and counts it toward the save counter.
     */
    private void onVideoScanned(String path, Uri uri, int type) {
        isSaving = false;
        SaveStats.setSaveCount(SaveStats.getSaveCount() + 1);
        Toast.makeText(getApplicationContext(),
                getResources().getString(R.string.image_edit_save_success), Toast.LENGTH_SHORT).show();
        shareSavedFile(uri, path, 4);
    }

    /**
     * Scans the file, then on the main thread caches a thumbnail of the saved still or of a fresh
     * render. It builds a share tag from the URI plus the current time and launches ShareActivity
     * through runSaveAction.
     */
    private void shareSavedFile(Uri destUri, String filePath, final int mediaType) {
        ImageSaver.scanFile(this, new File(filePath), true, false, 0, new ImageSaver.ScanCallback() {
            @Override
            public void onScanCompleted(final String path, final Uri scannedUri, int type) {
                ThreadPool.runOnMain(new Runnable() {
                    @Override
                    public void run() {
                        Bitmap bitmap = savedBitmap;
                        if (bitmap == null && collageLayout != null) {
                            bitmap = renderCollage();
                        }
                        if (bitmap != null) {
                            AppApplication.currentInstance()
                                    .setCachedBitmap(BitmapLoader.createThumbnail(bitmap, 0, bitmap.getWidth(), bitmap.getHeight(), true));
                        }
                        // Falls back to parsing the scanned path when the scan gives no URI.
                        final Uri shareUri = scannedUri == null ? Uri.parse(path) : scannedUri;
                        if (shareUri != null) {
                            shareTag = shareUri.toString() + System.currentTimeMillis();
                        }
                        // GIF saves share as type 3, mediaType 4 as type 2, and anything else,
                        // such as a still saved with 0, as type 1.
                        final int shareType = saveAsGif ? 3 : mediaType == 4 ? 2 : 1;
                        TaskRunnable task = new TaskRunnable(1) {
                            @Override
                            public void run() {
                                ShareActivity.launch(CollageActivity.this, shareUri, shareType, (Bundle) null, shareTag);
                            }
                        };
                        runSaveAction(task);
                    }
                });
            }
        });
    }

    @Override
    public void onBitmapExchange(int fromPos, int toPos) {
        // Swaps the bitmaps at fromPos and toPos with remove and add. Example: [A, B, C] with from
        // 0 and to 2 goes [B, C], [C, B, C], [C, B], then [C, B, A].
        Bitmap toBitmap = sourceBitmaps.get(toPos);
        Bitmap fromBitmap = sourceBitmaps.remove(fromPos);
        sourceBitmaps.add(fromPos, toBitmap);
        sourceBitmaps.remove(toPos);
        sourceBitmaps.add(toPos, fromBitmap);
        // sourceBeans follow the same exchange, so both lists keep sharing indices.
        java.util.Collections.swap(sourceBeans, fromPos, toPos);
    }

    /**
     * Priority 1 on the posting thread lets a type 2 event be cancelled here before lower-priority
     * subscribers get it, since EventBus only allows cancelling in that thread mode. On the main
     * thread, type 2 stores the scroll target and opens the sticker tab, and type 3 removes that
     * package's stickers. Every type reloads the manager.
     */
    @Subscribe(priority = 1, threadMode = ThreadMode.POSTING)
    public void refreshSticker(final StickerRefreshEvent event) {
        if (event.type == 2) {
            EventBus.getDefault().cancelEventDelivery(event);
        }
        ThreadPool.runOnMain(new Runnable() {
            @Override
            public void run() {
                if (stickerManager == null) {
                    return;
                }
                if (event.type == 2) {
                    stickerPakName = event.packageName;
                    gifTitleText = event.gifTitle;
                    // A GIF title means the position belongs to the GIF list; otherwise it is a
                    // sticker position.
                    if (!TextUtils.isEmpty(gifTitleText)) {
                        stickerGifPos = event.position;
                    } else {
                        stickerPos = event.position;
                    }
                    if (selectedTab != R.id.bottom_tab_item_sticker_layout) {
                        showStickerPanel(true, 0);
                        selectedTab = R.id.bottom_tab_item_sticker_layout;
                        selectTab(selectedTab);
                    }
                } else if (event.type == 3 && mediaContainer != null) {
                    mediaContainer.removeStickerPackage(event.packageName);
                }
                stickerManager.reload();
            }
        });
    }

    /**
     * The sticker layer asks for its settings, and selectTab opens them through its
     * sticker_setting_stub branch.
     */
    @Override
    public void onOpenStickerSetting() {
        selectTab(R.id.sticker_setting_stub);
    }

    /**
     * Inflates the setting bar, bound to the sticker layer, and the shared top view on first use.
     * The top view is attached again on every call.
     */
    private void showStickerSettingBar() {
        if (stickerSettingView == null) {
            ViewStub viewStub = (ViewStub) findViewById(R.id.sticker_setting_stub);
            stickerSettingView = (StickerSettingView) viewStub.inflate();
            stickerSettingView.setEditStickerView(mediaContainer);
            stickerSettingView.setStickerSettingListener(new StickerSettingView.StickerSettingListener() {
                @Override
                public void onSettingChanged() {
                }
            });
            stickerSettingView.setVisibility(View.VISIBLE);
            if (stickerTopView == null) {
                ViewStub topStub = (ViewStub) findViewById(R.id.sticker_setting_stub_top);
                stickerTopView = (StickerSettingTopView) topStub.inflate();
            }
        } else if (stickerSettingView.getVisibility() != View.VISIBLE) {
            stickerSettingView.setVisibility(View.VISIBLE);
        }
        stickerSettingView.setTopView(stickerTopView);
    }

    /**
     * Unless a share has started, saveHelper.onFinish is called with null after the activity
     * finishes.
     */
    @Override
    public void finish() {
        super.finish();
        if (!shareStarted && saveHelper != null) {
            saveHelper.onFinish(null);
        }
    }

    /**
     * Deletes every recorded temp copy; onDestroy calls it last.
     */
    private void deleteTempFiles() {
        if (tempFilePaths != null && tempFilePaths.size() > 0) {
            for (String path : tempFilePaths) {
                FileUtils.deleteFile(path);
            }
        }
    }

    // cuts a long video down to its first 60 seconds in a temp file
    private void trimVideo(BitmapBean bean) {
        // Each trim writes a new file named by System.nanoTime() in the cltmp directory and
        // records it for deletion; the bean then points at that file.
        String dest = StorageUtils.getDirectory(ContextHolder.getContext(), "cltmp", true) + File.separator
                + System.nanoTime() + ".mp4";
        if (tempFilePaths == null) {
            tempFilePaths = new ArrayList<>();
        }
        tempFilePaths.add(dest);
        VideoEditWrapUtil.trimVideo(bean.path, dest, 0, 60);
        bean.path = dest;
        MediaInfoHelper.updateMediaInfo(bean);
    }

    private void closeEditor() {
        finish();
    }

    /**
     * With a save helper it marks the share as started, which keeps finish from calling
     * saveHelper.onFinish, and lets the helper run the task. Without a helper the task runs
     * directly.
     */
    private void runSaveAction(TaskRunnable task) {
        if (saveHelper != null) {
            shareStarted = true;
            saveHelper.setAction(SaveActionHelper.ACTION_SHARE);
            saveHelper.execute(task, "collage");
        } else if (task != null) {
            task.execute();
        }
    }

    // copies media whose path contains spaces to a temp file
    private void copyVideosToTemp(ArrayList<BitmapBean> beans) {
        // Each copy gets a .mp4 name whatever the media type; a failed copy leaves that bean on
        // its original path.
        if (beans == null || beans.size() == 0) {
            return;
        }
        for (BitmapBean bean : beans) {
            String raw = bean.path;
            if (!TextUtils.isEmpty(raw) && raw.contains(" ")) {
                String dest = StorageUtils.getDirectory(ContextHolder.getContext(), "cltmp", true) + File.separator
                        + System.nanoTime() + ".mp4";
                try {
                    StorageUtils.copy(raw, dest, true);
                } catch (Exception e) {
                    continue;
                }

                if (tempFilePaths == null) {
                    tempFilePaths = new ArrayList<>();
                }
                tempFilePaths.add(dest);
                bean.path = dest;
                MediaInfoHelper.updateMediaInfo(bean);
            }
        }
    }

    /**
     * No popup while PopupManager already shows one.
     */
    @Override
    protected boolean canShowPopup() {
        if (PopupManager.getInstance().isPopupShowing()) {
            return false;
        }
        return super.canShowPopup();
    }

    /**
     * Checks the tab whose Integer tag indexes a CollageRatio.ALL entry matching selected, and
     * unchecks the rest.
     */
    private void updateRatioTabs(CollageRatio selected) {
        for (int i = 0; i < ratioTabList.getChildCount(); i++) {
            CustomTabButton tab = (CustomTabButton) ratioTabList.getChildAt(i);
            Object tag = tab.getTag();
            if (tag instanceof Integer) {
                if (CollageRatio.isSame(selected, CollageRatio.ALL[(Integer) tag])) {
                    tab.setChecked(true);
                } else {
                    tab.setChecked(false);
                }
            }
        }
    }

    private void updateCropTabs(CollageRatio selected) {
        for (int i = 0; i < cropRatioList.getChildCount(); i++) {
            CustomTabButton tab = (CustomTabButton) cropRatioList.getChildAt(i);
            Object tag = tab.getTag();
            if (tag instanceof Integer) {
                if (CollageRatio.isSame(selected, CollageRatio.ALL[(Integer) tag])) {
                    tab.setChecked(true);
                } else {
                    tab.setChecked(false);
                }
            }
        }
    }

    /**
     * Builds one tab per CollageRatio.ALL entry from index 1 on. Each tab is tagged with its index
     * and crowned when paid under billing without a promo. Later calls only refresh the check
     * marks, and the final call takes that branch because ratioTabList is set by then.
     */
    private void buildRatioTabs() {
        if (ratioTabList != null) {
            updateRatioTabs(collageLayout.getRatio());
            return;
        }

        ratioTabList = (LinearLayout) findViewById(R.id.ratio_list_layout);
        int unchecked = getResources().getColor(R.color.edit_bottom_unselect_color);
        int checked = getResources().getColor(R.color.edit_bottom_select_color);
        for (int i = 1; i < CollageRatio.ALL.length; i++) {
            CollageRatio current = CollageRatio.ALL[i];
            CustomTabButton item = new CustomTabButton(this, R.layout.collage_bottom_item_view);
            item.setIcon(current.getIconRes(), -1, checked, unchecked);
            item.setTextColors(unchecked, checked);
            item.setText(current.getTextRes());
            item.setTextViewVisibility(View.VISIBLE);
            item.setTag(i);
            if (!BillingConfig.INSTANCE.isPromoActive() && BillingConfig.INSTANCE.isBillingEnabled() && current.isPaid()) {
                item.setCrownVisible(true);
            } else {
                item.setCrownVisible(false);
            }
            // A click applies the ratio through ratioListener; the following call moves the check
            // mark to it.
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Object tag = v.getTag();
                    if (tag instanceof Integer) {
                        CollageRatio ratio = CollageRatio.ALL[(Integer) tag];
                        if (ratioListener != null) {
                            ratioListener.onRatioSelected(ratio);
                        }
                    }
                    buildRatioTabs();
                }
            });
            ratioTabList.addView(item);
        }
        buildRatioTabs();
    }

    /**
     * Same as buildRatioTabs for the crop strip, but starting from index 0, so the first ratio
     * entry is included.
     */
    private void buildCropTabs() {
        if (cropRatioList != null) {
            updateCropTabs(cropLayout.getRatio());
            return;
        }

        cropRatioList = (LinearLayout) findViewById(R.id.crop_list_layout);
        int unchecked = getResources().getColor(R.color.edit_bottom_unselect_color);
        int checked = getResources().getColor(R.color.edit_bottom_select_color);
        for (int i = 0; i < CollageRatio.ALL.length; i++) {
            CollageRatio current = CollageRatio.ALL[i];
            CustomTabButton item = new CustomTabButton(this, R.layout.collage_bottom_item_view);
            item.setIcon(current.getIconRes(), -1, checked, unchecked);
            item.setTextColors(unchecked, checked);
            item.setText(current.getTextRes());
            item.setTextViewVisibility(View.VISIBLE);
            item.setTag(i);
            if (!BillingConfig.INSTANCE.isPromoActive() && BillingConfig.INSTANCE.isBillingEnabled() && current.isPaid()) {
                item.setCrownVisible(true);
            } else {
                item.setCrownVisible(false);
            }
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Object tag = v.getTag();
                    if (tag instanceof Integer) {
                        CollageRatio ratio = CollageRatio.ALL[(Integer) tag];
                        if (ratioListener != null) {
                            ratioListener.onCropRatioSelected(ratio);
                        }
                    }
                    buildCropTabs();
                }
            });
            cropRatioList.addView(item);
        }
        buildCropTabs();
    }

    /**
     * Undoes the pending change of the open tool, then shows the bottom tab, restores the filter
     * bar's last index and rechecks the crown. The text and filter branches can return early,
     * closing only an inner input or list and leaving the tool open.
     */
    private void cancelOperation() {
        if (actionType == ACTION_TYPE_AREA_COLLAGE) {
            if (collageLayout != null) {
                collageLayout.restoreTemplate();
            }
            if (templateBar != null) {
                templateBar.setSelectedPosition(templatePos);
            }
        } else if (actionType == ACTION_TYPE_RATIO) {
            // A ratio session with no pick leaves ratioBackup null, so there is nothing to
            // restore.
            if (ratioBackup != null) {
                updateRatioTabs(ratioBackup);
                ratioListener.onRatioSelected(ratioBackup);
                ratioBackup = null;
            }
        } else if (actionType == ACTION_TYPE_CROPVIEW) {
            cropCoverView.setVisibility(View.GONE);
            cropLayout.setVisibility(View.GONE);
            sourceImage.setVisibility(View.GONE);
            if (cropRatioBackup != null) {
                updateCropTabs(cropRatioBackup);
                ratioListener.onCropRatioSelected(cropRatioBackup);
                cropRatioBackup = null;
            }
            collageLayout.setVisibility(View.VISIBLE);
        } else if (actionType == ACTION_TYPE_ADJUST) {
            setAdjustMode(false, null);
            if (selectedAdjust != null) {
                adjustManager.restore(getCurrentHashCode(), selectedAdjust);
            }
            if (!freestyleMode) {
                if (collageLayout != null) {
                    collageLayout.cancelAdjust();
                }
            } else if (freestyleLayout != null) {
                freestyleLayout.setAdjustMode(false);
            }

            if (!freestyleMode) {
                if (collageLayout != null) {
                    collageLayout.setTouchable(true);
                }
            } else if (freestyleLayout != null) {
                freestyleLayout.setTouchable(true);
            }
        } else if (actionType == ACTION_TYPE_FRAME) {
            if (collageLayout != null) {
                // -1 means no previous value was saved, so the current value is used, and a
                // spacing of 0 is shown as 1. Example: previous distance -1 with current 0 sets
                // the bar's spacing to 1.
                int distance = collageLayout.getPrevDistanceProgress();
                if (distance == -1) {
                    distance = collageLayout.getDistanceProgress();
                }
                if (distance == 0) {
                    distance++;
                }
                int round = collageLayout.getPrevRoundProgress();
                if (round == -1) {
                    round = collageLayout.getRoundProgress();
                }
                frameBar.setProgress(distance, round);
                collageLayout.restoreProgress();
                progressChanged = false;
            }
        } else if (actionType == ACTION_TYPE_BACKGROUND) {
            if (collageLayout != null) {
                collageLayout.restoreBackground();
            }
            if (backgroundBar != null) {
                backgroundBar.setSelectedItemPosition(bgSelectedPos);
            }
        } else if (actionType == ACTION_TYPE_STICKER) {
            if (mediaContainer != null) {
                mediaContainer.cancelEdit();
                mediaContainer.clearSelection();
            }
        } else if (actionType == ACTION_TYPE_EMOJI) {
            if (mediaContainer != null) {
                mediaContainer.cancelEdit();
                mediaContainer.clearSelection();
            }
        } else if (actionType == ACTION_TYPE_TEXT) {
            if (mediaContainer != null) {
                if (textBar != null && textBar.isEditing()) {
                    textBar.setEditing(false);
                    return;
                }
                mediaContainer.cancelEdit();
                mediaContainer.setTextEditing(false, false);
                mediaContainer.clearSelection();
            }
        } else if (actionType == ACTION_TYPE_DOODLE) {
            doodleBar.cancel();
            graffitiView.setEnabled(false);
            mediaContainer.setTouchable(true);
            mediaContainer.clearSelection();
            if (!freestyleMode) {
                collageLayout.setTouchable(true);
            } else {
                freestyleLayout.setTouchable(true);
            }
        } else if (actionType == ACTION_TYPE_STICKER_SETTING) {
            if (stickerSettingView != null) {
                stickerSettingView.cancel();
            }
        } else if (actionType == ACTION_TYPE_MUTE || actionType == ACTION_TYPE_VIDEO_MODE
                || actionType == ACTION_TYPE_DPBROUND) {
            // applied immediately, nothing to restore
        } else if (actionType == ACTION_TYPE_FILTER) {
            selectedFilter = null;
            if (filterBar == null) {
                return;
            }
            // hideFilterList returning true means it only closed the open list; the filter stays
            // applied and the tool stays open.
            if (filterBar.hideFilterList()) {
                filterTitle.setVisibility(View.GONE);
                return;
            }
            collageFilterCache.clear();
            freestyleFilterCache.clear();
            ImageLoader.bitmapCache.clear();
            filterBar.applyVisibility(View.GONE, null);
            if (!freestyleMode) {
                if (collageLayout != null) {
                    collageLayout.setTouchable(true);
                }
            } else if (freestyleLayout != null) {
                freestyleLayout.setTouchable(true);
            }
            FilterBean lastUseFilterBean = filterBar.getLastUseFilterBean();
            if (lastUseFilterBean != null) {
                // Restoring the original filter also resets the adjust manager before the filter
                // is applied again.
                if (lastUseFilterBean.getPackageName().equals("original")) {
                    adjustManager.reset();
                }
                applyFilter(lastUseFilterBean);
            }
        }
        if (mediaContainer != null) {
            mediaContainer.setFullTouchable(false);
        }
        showBars(true, false);
        if (filterBar != null) {
            filterBar.restoreLastIndex();
        }
        updateSaveCrown(checkPaidFeatures(), true);
    }

    /**
     * Commits the pending change of the open tool. Template, ratio, crop, sticker and filter first
     * run their paid check; when a part is paid they open billing with the reasons and leave the
     * tool open. After a commit the bottom tab returns and the crown is rechecked without touching
     * the operation bar's crown.
     */
    private void confirmOperation() {
        if (actionType == ACTION_TYPE_AREA_COLLAGE) {
            Pair<Boolean, String> buyCheck = checkTemplatePaid();
            if (buyCheck.getFirst()) {
                BillingActivity.start(this, "collage-done " + buyCheck.getSecond());
                return;
            }
            if (collageLayout != null) {
                collageLayout.saveTemplate();
            }
            if (templateBar != null) {
                templatePos = templateBar.getSelectedPosition();
            }
        } else if (actionType == ACTION_TYPE_ADJUST) {
            setAdjustMode(false, null);
            if (selectedAdjust != null) {
                adjustManager.commit(getCurrentHashCode(), selectedAdjust);
            }
            if (!freestyleMode) {
                if (collageLayout != null) {
                    collageLayout.setAdjustMode(false);
                    collageLayout.setTouchable(true);
                }
            } else if (freestyleLayout != null) {
                freestyleLayout.saveAdjust();
                freestyleLayout.setTouchable(true);
            }
        } else if (actionType == ACTION_TYPE_RATIO) {
            Pair<Boolean, String> buyCheck = checkRatioPaid();
            if (buyCheck.getFirst()) {
                BillingActivity.start(this, "collage-done " + buyCheck.getSecond());
                return;
            }
            ratioBackup = null;
        } else if (actionType == ACTION_TYPE_CROPVIEW) {
            Pair<Boolean, String> buyCheck = checkCropPaid();
            if (buyCheck.getFirst()) {
                BillingActivity.start(this, "collage-done " + buyCheck.getSecond());
                return;
            }
            cropRatioBackup = null;
            cropCoverView.setVisibility(View.GONE);
            cropLayout.setVisibility(View.GONE);
            sourceImage.setVisibility(View.GONE);
            // The crop is cut from sourceImage after the crop views hide. It replaces the selected
            // cell's bitmap and original, or the collage source when no cell is selected, and its
            // hash becomes a new adjust key.
            croppedBitmap = cropCoverView.getCroppedBitmap(sourceImage);
            if (collageLayout.getCurrentOperationView() != null) {
                collageLayout.getCurrentOperationView().setBitmap(croppedBitmap, null, false);
                collageLayout.getCurrentOperationView().setOriginalBitmap(croppedBitmap);
            } else if (croppedBitmap != null) {
                collageLayout.setSourceBitmap(croppedBitmap);
            }
            if (croppedBitmap != null) {
                adjustManager.addKey(croppedBitmap.hashCode());
            }
            collageLayout.setVisibility(View.VISIBLE);
        } else if (actionType == ACTION_TYPE_FRAME) {
            if (collageLayout != null) {
                collageLayout.saveProgress();
            }
        } else if (actionType == ACTION_TYPE_BACKGROUND) {
            if (collageLayout != null) {
                collageLayout.saveBackground();
            }
            if (backgroundBar != null) {
                bgSelectedPos = backgroundBar.getSelectedItemPosition();
            }
        } else if (actionType == ACTION_TYPE_STICKER) {
            Pair<Boolean, String> buyCheck = getStickerBuyCheck();
            if (buyCheck.getFirst()) {
                BillingActivity.start(this, "collage-done " + buyCheck.getSecond());
                return;
            }
            if (mediaContainer != null) {
                mediaContainer.confirmEdit();
                mediaContainer.clearSelection();
            }
        } else if (actionType == ACTION_TYPE_EMOJI) {
            if (mediaContainer != null) {
                mediaContainer.confirmEdit();
                mediaContainer.clearSelection();
            }
        } else if (actionType == ACTION_TYPE_TEXT) {
            if (mediaContainer != null) {
                mediaContainer.confirmEdit();
                mediaContainer.setTextEditing(false, false);
                mediaContainer.clearSelection();
            }
        } else if (actionType == ACTION_TYPE_DOODLE) {
            doodleBar.confirm();
            graffitiView.setEnabled(false);
            mediaContainer.setTouchable(true);
            RectF rect = new RectF();
            // The doodle becomes a bitmap layer in the sticker container at the rect the graffiti
            // view reports, and the canvas is cleared.
            Bitmap bitmap = graffitiView.getDoodleBitmap(rect);
            if (bitmap != null) {
                mediaContainer.addBitmap(bitmap, rect);
                graffitiView.clear();
            }
            mediaContainer.clearSelection();
            if (!freestyleMode) {
                collageLayout.setTouchable(true);
            } else {
                freestyleLayout.setTouchable(true);
            }
        } else if (actionType == ACTION_TYPE_STICKER_SETTING) {
            if (stickerSettingView != null) {
                stickerSettingView.confirm();
            }
        } else if (actionType == ACTION_TYPE_MUTE || actionType == ACTION_TYPE_VIDEO_MODE
                || actionType == ACTION_TYPE_DPBROUND) {
            // applied immediately, nothing to confirm
        } else if (actionType == ACTION_TYPE_FILTER) {
            Pair<Boolean, String> buyCheck = checkPaidFeatures();
            if (buyCheck.getFirst()) {
                BillingActivity.start(this, "collage-done " + buyCheck.getSecond());
                return;
            }
            if (filterBar == null) {
                return;
            }
            collageFilterCache.clear();
            freestyleFilterCache.clear();
            filterBar.saveLastIndex();
            filterTitle.setVisibility(View.GONE);
            // Returns with only the list closed and the tool still open; the selection is already
            // saved.
            if (filterBar.hideFilterList()) {
                return;
            }
            ImageLoader.bitmapCache.clear();
            if (!freestyleMode) {
                if (collageLayout != null) {
                    collageLayout.setTouchable(true);
                }
            } else if (freestyleLayout != null) {
                freestyleLayout.setTouchable(true);
            }
            refreshBitmaps();
        }
        if (mediaContainer != null) {
            mediaContainer.setFullTouchable(false);
        }
        showBars(true, false);
        updateSaveCrown(checkPaidFeatures(), false);
    }

    /**
     * Stores slider progress for the selected adjustment under the active bitmap's hash code.
     */
    private void setAdjustValue(int progress) {
        if (adjustManager != null && selectedAdjust != null) {
            adjustManager.setProgress(getCurrentHashCode(), progress, selectedAdjust);
        }
    }

    /**
     * Hash code of the selected cell's origin bitmap, or of the selected freestyle layer's in
     * freestyle mode; it keys the adjust manager.
     */
    private int getCurrentHashCode() {
        return !freestyleMode
                ? collageLayout.getCurrentOriginBitmapHashCode() : freestyleLayout.getCurrentOriginalBitmapHashCode();
    }

    /**
     * Removes the cell the pop menu was opened for, and only while more than one source remains.
     * Bean and bitmap are removed at the same index, and singleBitmaps is refilled when one source
     * is left. setupRatio then rebuilds the layout at the current ratio, and saveTemplate keeps it
     * as the state cancel restores.
     */
    private void deleteCurrentItem() {
        Object tag = popMenu.getTag();
        ViewGroup targetView = null;
        BitmapBean bean;
        if (tag instanceof CollagePathView) {
            CollagePathView view = (CollagePathView) tag;
            targetView = view;
            bean = view.getBitmapBean();
        } else if (tag instanceof CollageVideoView) {
            CollageVideoView view = (CollageVideoView) tag;
            targetView = view;
            bean = view.getBitmapBean();
        } else {
            bean = null;
        }
        if (bean != null && sourceCount > 1) {
            int index = sourceBeans.indexOf(bean);
            if (index != -1) {
                sourceBeans.remove(bean);
                sourceCount--;
                sourceBitmaps.remove(index);
                singleBitmaps.clear();
                if (sourceCount == 1) {
                    singleBitmaps.add(sourceBitmaps.get(0));
                }
                collageLayout.removeView(targetView);
                setupRatio(collageLayout.getRatio());
                collageLayout.saveTemplate();
                updatePopMenuForView(targetView);
            }
        }
    }

    /**
     * Creates the filter for bean and sets it on the filter bar at the intensity
     * FilterManager.getIntensity gives for 100 within 0 to 1, then asks the bar to render again. A
     * bean the manager can't build leaves the current filter in place.
     */
    private void applyFilter(FilterBean bean) {
        if (bean != null && filterBar != null) {
            selectedFilter = bean;
            GPUImageFilter filter = FilterManager.createFilter(this, bean);
            if (filter != null) {
                filterBar.currentFilter = filter;
                filterBar.currentFilter.setIntensity(FilterManager.getIntensity(100, 0.0F, 1.0F));
                filterBar.requestFilterUpdate();
            }
        }
    }

    /**
     * Stores the selected filter and the bar's progress for key, then builds one filter group from
     * the list the manager returns for that key. With an empty list an empty group is returned.
     */
    public GPUImageFilterGroup buildFilterGroup(int key) {
        adjustManager.putFilterItem(key, selectedFilter, getFilterBar().getCurrentProgress());
        List<FilterAdjustItem> list = adjustManager.addAndListItems(key, null);
        GPUImageFilterGroup group = new GPUImageFilterGroup();
        return list.size() > 0 ? GPUImageFilterTools.INSTANCE.createFilterGroup(list, null) : group;
    }

    private void onCancelClick() {
    }

    private void onCollageBitmapReady(Bitmap bitmap) {
    }

    private void onConfirmClick() {
    }

    @Override
    public void onBlankClick() {
    }

    @Override
    public boolean onError(MediaPlayer player, int index, int what, int extra) {
        return false;
    }

    @Override
    public boolean onInfo(MediaPlayer player, int index, int what, int extra) {
        return false;
    }

    @Subscribe(priority = 1, threadMode = ThreadMode.POSTING)
    public void onRefreshFilterCategory(FilterCategoryRefreshEvent event) {
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSortFilterCategory(FilterCategorySortEvent event) {
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void refreshTemplate(TemplateRefreshEvent event) {
    }

    @Override
    public void onPrepared(MediaPlayer player, int index) {
    }

    @Override
    public void onBufferingUpdate(MediaPlayer player, int index, int percent) {
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer player, int index, int width, int height) {
    }

    @Override
    public void onLayerAdded(EditableItem layer) {
    }

    public void onFilterSelected(String filterName) {
    }

    public void showStickerPanel(boolean show, int position) {
    }

    /**
     * Connects the filter bar to both layer sets: onFilterProcess renders filtered copies,
     * onFilterApplied pushes them, and item clicks pick or clear the filter.
     */
    class FilterBarCallback implements CollageFilterBarView2.OnFilterListener {
        @Override
        public void onFilterProcess(GPUImageFilter filter) {
            // Each collage and freestyle bitmap is filtered with the group built for its own hash
            // code, so per-bitmap adjustments combine with the chosen filter.
            ArrayList<Bitmap> bitmaps = new ArrayList<>();
            collageFilterCache.clear();
            collageFilterCache.addAll(getBitmapsWithHashCodes());
            for (Pair<Integer, Bitmap> pair : collageFilterCache) {
                bitmaps.add(gpuImage.getExternalBitmapWithFilterApplied(pair.getSecond(),
                        buildFilterGroup(pair.getFirst())));
            }
            filteredBitmaps = bitmaps;

            ArrayList<Bitmap> overlays = new ArrayList<>();
            freestyleFilterCache.clear();
            freestyleFilterCache.addAll(getFreestyleBitmapsWithHashCodes());
            for (Pair<Integer, Bitmap> pair : freestyleFilterCache) {
                overlays.add(gpuImage.getExternalBitmapWithFilterApplied(pair.getSecond(),
                        buildFilterGroup(pair.getFirst())));
            }
            filteredOverlays = overlays;
        }

        @Override
        public void onFilterApplied() {
            // Nothing is pushed when no collage bitmap was filtered.
            if (filteredBitmaps.size() > 0) {
                setFilterBitmaps(filteredBitmaps, filteredOverlays);
            }
        }

        @Override
        public void onFilterItemClick(AdapterView<?> parent, View view, int position, long id, FilterBean bean) {
            // Position 0 is the original filter: the freestyle filter is cleared and no filter is
            // set before the bar renders again.
            if (position == 0) {
                if (freestyleLayout != null) {
                    freestyleLayout.clearFilter();
                }
                filterBar.currentFilter = null;
                selectedFilter = null;
                filterBar.requestFilterUpdate();
            } else {
                applyFilter(bean);
            }
            updateSaveCrown(getFilterBuyCheck(), true);
        }

        @Override
        public void onShowFilterName(String message) {
            filterTitle.setVisibility(View.VISIBLE);
            filterTitle.setText(message);
        }
    }
}
