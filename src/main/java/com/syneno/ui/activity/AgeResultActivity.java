/*
 * Shows a face photo and an aged version of it. start passes a photo path, and onCreate decodes
 * and shows the original on a background thread. The first change on the age switch calls
 * startLoadingOnce, which warps the face for age 70; later positions map to ages 50, 70 or 80, or
 * back to the original. loadAgeResult runs FaceEffectProcessor on a worker thread, caches the
 * result path per age and posts the bitmap to the UI thread, blurred when isLocked() is false.
 * isLocked also decides the button and lock-layer visibility, and whether save writes the cached
 * result and opens ShareActivity or opens BillingActivity.
 */
package com.syneno.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.analytics.event.EventTracker;
import com.syneno.R;
import com.syneno.app.AppApplication;
import com.syneno.app.AppBootstrap;
import com.syneno.app.Base2Activity;
import com.syneno.billing.BillingActivity;
import com.syneno.function.billing.BillingConfig;
import com.syneno.function.camera.face.FaceEffectProcessor;
import com.syneno.function.share.ui.ShareActivity;
import com.syneno.media.BitmapLoader;
import com.syneno.ui.view.SwitchButton;
import com.syneno.utils.FileUtils;
import com.syneno.utils.ImageSaver;

import java.io.IOException;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageGaussianBlurFilter;

import kotlin.Pair;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class AgeResultActivity extends Base2Activity implements View.OnClickListener {

    private ImageView resultView;
    private ImageView exitButton;
    private TextView saveButton;
    private TextView getButton;
    private ImageView lockIcon;
    private ImageView cameraButton;
    private SwitchButton ageSwitch;
    private Bitmap resultBitmap;
    /**
     * Switch position whose result save writes: 0 original, 1 age 50, 2 age 70, 3 age 80. It
     * starts at 2, matching the switch.
     */
    private int currentPosition;
    private RelativeLayout loadingLayout;
    private RelativeLayout topLayout;
    private RelativeLayout lockLayer;
    private LinearLayout switchLayout;
    private GifImageView loadingGif;
    private GPUImage gpuImage;
    /**
     * Set by the first switch change. Until then position changes only start the first load, and
     * onResume leaves the buttons alone.
     */
    private boolean started = false;
    /**
     * Mirrors the last setLoadingState call so updateActionButtons can skip while the loading
     * screen is up.
     */
    private boolean loading;
    private String bitmapPath;
    /**
     * Result paths per age, written on the worker thread in loadAgeResult and read by saveResult.
     * An empty value means no successful warp yet for that age.
     */
    private String cachedPath50;
    private String cachedPath70;
    private String cachedPath80;

    /**
     * FLAG_ACTIVITY_NEW_TASK lets callers pass a non-activity context. When isSystemPath is true,
     * initViews hides the camera button.
     */
    public static void start(Context context, String bitmapPath, boolean isSystemPath) {
        Intent intent = new Intent(context, AgeResultActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("extra_bitmap_path", bitmapPath);
        intent.putExtra("extra_is_system_path", isSystemPath);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_age_result);
        initViews();
    }

    private void initViews() {
        gpuImage = new GPUImage(this);

        resultView = findViewById(R.id.iv_result);
        exitButton = findViewById(R.id.iv_exit);
        saveButton = findViewById(R.id.tv_save);
        lockIcon = findViewById(R.id.iv_lock);
        cameraButton = findViewById(R.id.iv_camera);
        ageSwitch = findViewById(R.id.sw_age);
        getButton = findViewById(R.id.tv_get);
        topLayout = findViewById(R.id.rl_top);
        lockLayer = findViewById(R.id.rl_lock);
        switchLayout = findViewById(R.id.ll_switch);
        loadingLayout = findViewById(R.id.rl_loading);
        loadingGif = findViewById(R.id.gv_loading);

        // hidden until loading starts
        loadingLayout.setVisibility(View.GONE);

        saveButton.setOnClickListener(this);
        getButton.setOnClickListener(this);
        exitButton.setOnClickListener(this);
        cameraButton.setOnClickListener(this);

        // set loading gif
        try {
            GifDrawable gifDrawable = new GifDrawable(getAssets().open("loading.gif"));
            // A loop count of 0 makes the gif repeat without end while the loading layout is
            // shown.
            gifDrawable.setLoopCount(0);
            loadingGif.setImageDrawable(gifDrawable);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // init bitmap path
        Intent intent = getIntent();
        if (intent != null) {
            bitmapPath = intent.getStringExtra("extra_bitmap_path");
        }

        boolean isSystemPath = intent.getBooleanExtra("extra_is_system_path", false);
        if (isSystemPath) {
            cameraButton.setVisibility(View.GONE);
        }

        // show the original picture
        startBitmapDecode();

        // age switch button listen event
        ageSwitch.setCurrentPosition(2);
        currentPosition = 2;
        // Taps on switch items: when isLocked() is false, the billing screen opens and the switch
        // goes back to 2. Otherwise changes are enabled again, undoing the setChangeEnable(false)
        // from startLoadingOnce.
        ageSwitch.setItemClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isLocked()) {
                    BillingActivity.start(AgeResultActivity.this, "age_camera_result");
                    ageSwitch.setCheckedPosition(2);
                } else {
                    ageSwitch.setChangeEnable(true);
                }
            }
        });
        ageSwitch.setOnChangeListener(position -> onPositionChanged(position));
    }

    /**
     * The first change never honours the chosen position; it only starts the age-70 load. After
     * that, when isLocked() is false, billing opens and currentPosition resets to 2. Otherwise the
     * position is applied: 0 shows the original, 1 ages 50, 2 ages 70, and any other value ages
     * 80. For example, position 3 calls loadAgeResult(80, true).
     */
    private void onPositionChanged(int position) {
        if (!started) {
            startLoadingOnce();
            return;
        }
        if (!isLocked()) {
            BillingActivity.start(this, "age_camera_result");
            currentPosition = 2;
            return;
        }
        currentPosition = position;

        // display or hidden save button
        if (position == 0) {
            saveButton.setVisibility(View.GONE);
        } else {
            saveButton.setVisibility(View.VISIBLE);
        }

        if (position == 0) {
            startBitmapDecode();
        } else if (position == 1) {
            loadAgeResult(50, true);
        } else if (position == 2) {
            loadAgeResult(70, true);
        } else {
            loadAgeResult(80, true);
        }
    }

    /**
     * The started guard makes this run once. The loading screen shows only when there is a photo
     * path. When isLocked() is false the switch is disabled, so taps reach the item listener,
     * which sends the user to billing.
     */
    private void startLoadingOnce() {
        if (started) {
            return;
        }
        started = true;
        if (!TextUtils.isEmpty(bitmapPath)) {
            setLoadingState(true);
            loadAgeResult(70, true);
        }
        if (!isLocked()) {
            ageSwitch.setChangeEnable(false);
        }
        saveButton.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Before the first load there are no result buttons to refresh.
        if (!started) {
            return;
        }
        // isLocked() reads BillingConfig on each call, so coming back, for example from
        // BillingActivity, updates buttons for the current billing state.
        updateActionButtons();
    }

    private void startBitmapDecode() {
        try {
            // With no path nothing is decoded and the image view keeps its current content.
            if (!TextUtils.isEmpty(bitmapPath)) {
                new Thread(() -> decodeResultBitmap()).start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void decodeResultBitmap() {
        Bitmap bitmap = BitmapLoader.load(bitmapPath, -1, -1);
        // The decode runs off the UI thread, and the view is set through runOnUiThread because
        // views may only be changed on the UI thread.
        runOnUiThread(() -> showResultBitmap(bitmap));
    }

    private void showResultBitmap(Bitmap bitmap) {
        resultView.setImageBitmap(bitmap);
    }

    /**
     * Worker-thread pipeline for one age. A cached path for 50, 70 or 80 skips the warp; other
     * ages always warp and are never cached. A failed warp leaves path null, so that age's cache
     * stays empty and the next request warps again. With once false, or with no path, the bitmap
     * is not loaded and onNoResult only ends loading. Any exception ends loading through onError
     * without refreshing the buttons.
     */
    private void loadAgeResult(int age, boolean once) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    runOnUiThread(() -> showLoading());

                    String path = null;
                    if (age == 50 && !TextUtils.isEmpty(cachedPath50)) {
                        path = cachedPath50;
                    }
                    if (age == 70 && !TextUtils.isEmpty(cachedPath70)) {
                        path = cachedPath70;
                    }
                    if (age == 80 && !TextUtils.isEmpty(cachedPath80)) {
                        path = cachedPath80;
                    }

                    if (TextUtils.isEmpty(path)) {
                        // The pair's first is the result path and its second the failure reason. An
                        // empty first means failure.
                        Pair<String, String> pair = FaceEffectProcessor.warpFaceImage(AppApplication.currentInstance(), bitmapPath, age);
                        // Success and failure are each tracked under "age_fix" with the current
                        // banner style. A failure with an empty reason is reported as "unknown".
                        if (!TextUtils.isEmpty(pair.getFirst())) {
                            path = pair.getFirst();
                            EventTracker.track("age_fix", new String[]{"state", "success", "ageBannerStyle",
                                    String.valueOf(AppBootstrap.AppSettings.getAgeBannerStyle())});
                        } else {
                            String reason = pair.getSecond();
                            if (TextUtils.isEmpty(reason)) {
                                reason = "unknown";
                            }
                            EventTracker.track("age_fix", new String[]{"state", "failed", "reason", reason, "ageBannerStyle",
                                    String.valueOf(AppBootstrap.AppSettings.getAgeBannerStyle())});
                        }
                        if (age == 50) {
                            cachedPath50 = path;
                        } else if (age == 70) {
                            cachedPath70 = path;
                        } else if (age == 80) {
                            cachedPath80 = path;
                        }
                    }

                    if (once && !TextUtils.isEmpty(path)) {
                        resultBitmap = BitmapLoader.load(path, -1, -1);

                        // blur
                        if (!isLocked()) {
                            resultBitmap = gpuImage.getExternalBitmapWithFilterApplied(
                                    resultBitmap, new GPUImageGaussianBlurFilter(7.0f));
                        }

                        runOnUiThread(() -> onResultLoaded());
                    } else {
                        runOnUiThread(() -> onNoResult());
                    }

                } catch (Exception error){
                    runOnUiThread(() -> onError());

                    error.printStackTrace();
                }
            }

            private void showLoading() {
                setLoadingState(true);
            }

            private void onResultLoaded() {
                resultView.setImageBitmap(resultBitmap);
                setLoadingState(false);
                updateActionButtons();
            }

            private void onNoResult() {
                setLoadingState(false);
                updateActionButtons();
            }

            private void onError() {
                setLoadingState(false);
            }
        });
        thread.start();
    }

    /**
     * The lock layer is hidden while loading or when isLocked() is true. For example,
     * loading=false with isLocked() false shows the lock layer, the top bar and the switch, and
     * hides the loading layout.
     */
    private void setLoadingState(boolean loading) {
        this.loading = loading;
        lockLayer.setVisibility((loading || isLocked()) ? View.GONE : View.VISIBLE);
        topLayout.setVisibility(loading ? View.GONE : View.VISIBLE);
        switchLayout.setVisibility(loading ? View.GONE : View.VISIBLE);
        loadingLayout.setVisibility(loading ? View.VISIBLE : View.GONE);
    }

    /**
     * Skipping while loading keeps the loading screen from being overridden. Each completion path
     * calls setLoadingState(false) before this.
     */
    private void updateActionButtons() {
        if (loading) {
            return;
        }
        if (isLocked()) {
            cameraButton.setVisibility(View.VISIBLE);
            lockLayer.setVisibility(View.GONE);
            getButton.setVisibility(View.GONE);
        } else {
            cameraButton.setVisibility(View.GONE);
            lockLayer.setVisibility(View.VISIBLE);
            getButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.iv_exit) {
            finish();
        } else if (v.getId() == R.id.tv_save) {
            if (isLocked()) {
                saveResult();
            } else {
                BillingActivity.start(this, "age_camera_result");
            }
        } else if (v.getId() == R.id.tv_get) {
            // This condition equals !isLocked(), so the get button opens billing exactly when the
            // result is blurred.
            if (!BillingConfig.instance.isPromoActive() &&
                    BillingConfig.instance.isBillingEnabled()) {
                BillingActivity.start(this, "age_camera_result");
            }
        } else if (v.getId() == R.id.iv_camera) {
            // Opens the camera with a null first argument and true; the camera button is hidden
            // for system paths and when isLocked() is false.
            CameraActivity.companion.start(this, null, true);
        }
    }

    // true when billing is disabled or the promo is active
    private boolean isLocked() {
        return !BillingConfig.instance.isBillingEnabled() || BillingConfig.instance.isPromoActive();
    }

    /**
     * Positions 1, 2 and 3 (50, 70 and 80) are read from cache. Position 0 leaves bitmap null, so
     * loading is cleared and nothing is saved.
     */
    private void saveResult() {
        try {
            // The loading screen stays up until the save callback or an exception clears it. The
            // bitmap is loaded here on the UI thread that called onClick.
            setLoadingState(true);
            Bitmap bitmap = null;
            if (currentPosition == 1) {
                bitmap = BitmapLoader.load(cachedPath50, -1, -1);
            } else if (currentPosition == 2) {
                bitmap = BitmapLoader.load(cachedPath70, -1, -1);
            } else if (currentPosition == 3) {
                bitmap = BitmapLoader.load(cachedPath80, -1, -1);
            }
            if (bitmap == null) {
                setLoadingState(false);
                return;
            }
            // The file name is FILE_PREFIX plus the formatted current time plus ".jpg", so saves
            // made at different times get different names.
            com.syneno.function.orientation.BitmapLoader.saveBitmap(this, bitmap, ImageSaver.getSaveDir(),
                    FileUtils.FILE_PREFIX + com.syneno.function.orientation.BitmapLoader.formatFileName(System.currentTimeMillis()) + ".jpg",
                    new ImageSaver.ScanCallback() {
                @Override
                public void onScanCompleted(String path, Uri uri, int requestCode) {
                    FileUtils.scanFile(AppApplication.currentInstance(), path);
                    runOnUiThread(() -> onSaved(path));
                }

                private void onSaved(String path) {
                    setLoadingState(false);
                    shareResult(path);
                }
            });
        } catch (Exception error) {
            setLoadingState(false);
            error.printStackTrace();
        }
    }

    /**
     * When the saved file decodes, a thumbnail of the full bitmap is cached on the application
     * before sharing. The last share argument is the uri text plus the current time in
     * milliseconds.
     */
    private void shareResult(String path) {
        Bitmap bitmap = BitmapLoader.load(path, -1, -1);
        if (bitmap != null) {
            AppApplication.currentInstance().setCachedBitmap(com.syneno.function.orientation.BitmapLoader.createThumbnail(bitmap, 0,
                    bitmap.getWidth(), bitmap.getHeight(), true));
        }
        Uri uri = Uri.parse(path);
        ShareActivity.launch(this, uri, 1, null,
                uri != null ? uri.toString() + System.currentTimeMillis() : "");
    }
}
