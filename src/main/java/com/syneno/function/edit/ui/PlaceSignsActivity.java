/*
 * Shows a face photo and passes the bitmap, the image view and the face landmarks to signLayout,
 * arriving by one of two routes. With a KEY_SYSTEM_PHOTO extra it loads that file scaled to fit
 * the screen, saves a copy to the cache and runs face detection; the callback then stores the
 * landmarks and hands the data to signLayout. Otherwise it takes a cached FaceDetectBean by the
 * KEY_FACE_EXTRA key, whose landmarks are already known, and centres the bitmap once signLayout
 * has been laid out. The next button opens AgeResultActivity with photoPath, which by then names
 * the file the bitmap came from or was saved to.
 */
package com.syneno.function.edit.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.absbase.ContextHolder;
import com.android.absbase.helper.log.Logger;
import com.android.absbase.utils.DelayedTask;
import com.android.absbase.utils.DisplayUtils;
import com.syneno.R;
import com.syneno.app.Base2Activity;
import com.syneno.function.DelayedCache;
import com.syneno.function.camera.face.detect.FaceDetectCallback;
import com.syneno.function.camera.face.detect.FaceDetectTask;
import com.syneno.function.camera.outline.FaceLandmarks;
import com.syneno.media.BitmapLoader;
import com.syneno.ui.activity.AgeResultActivity;
import com.syneno.ui.fragment.FaceDetectBean;
import com.syneno.ui.view.FaceDetectView;
import com.syneno.ui.view.dialog.TipDialog;
import com.syneno.utils.FileUtils;

import java.io.File;
import java.util.UUID;

public class PlaceSignsActivity extends Base2Activity implements View.OnClickListener {

    private final String logTag = PlaceSignsActivity.class.getName();
    private TextView nextText;
    /**
     * Face points handed to signLayout; set from the cached entity or from a successful detection.
     */
    protected FaceLandmarks landmarks;
    private ImageView markerImage;
    public FaceSignLayout signLayout;
    private Bitmap bitmap;
    private String photoPath;
    /**
     * Stays 0 unless loadFromFaceKey reads a positive value from the cached entity.
     */
    private float scaleFactor = 0;
    private FaceDetectView loadingView = null;
    /**
     * True only when the screen was opened with a KEY_SYSTEM_PHOTO path; forwarded to
     * AgeResultActivity.
     */
    private boolean fromSystemPhoto = false;
    private String faceKey;

    /**
     * From an Activity, requestCode is used for startActivityForResult. From any other context no
     * request code is passed and no result comes back.
     */
    public static void start(Context context, String faceKey, int requestCode) {
        if (context == null) return;
        Intent intent = new Intent(context, PlaceSignsActivity.class);
        intent.putExtra("KEY_FACE_EXTRA", faceKey);
        if (context instanceof Activity) {
            ((Activity) context).startActivityForResult(intent, requestCode);
        } else {
            context.startActivity(intent);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_placemarkers);

        nextText = findViewById(R.id.tvNext);
        markerImage = findViewById(R.id.marker_iv);
        signLayout = findViewById(R.id.marker_fml);
        findViewById(R.id.tvNext).setOnClickListener(this);
        findViewById(R.id.ivPlaceBack).setOnClickListener(this);

        photoPath = getIntent().getStringExtra("KEY_SYSTEM_PHOTO");
        // A missing or empty photo path selects the cached-entity route instead.
        if (!TextUtils.isEmpty(photoPath)) {
            fromSystemPhoto = true;
            // The next button stays hidden until detection succeeds.
            nextText.setVisibility(View.GONE);
            int height = DisplayUtils.getScreenHeight();
            int width = DisplayUtils.getScreenWidth();
            Bitmap src = BitmapLoader.loadBitmap(photoPath, width, height);

            float editWidth, editHeight;
            int olderH = src.getHeight();
            int olderW = src.getWidth();
            // Fits the photo inside the screen and keeps its aspect ratio: first by width, then by
            // height if that is too tall. For a 1080×1920 screen and a 2000×3000 photo, the height
            // 1080×3000/2000 = 1620 fits, so the box is 1080×1620. A 1000×4000 photo gives 4320,
            // so the box becomes 1920 high and 1920×1000/4000 = 480 wide.
            editHeight = width * (float) olderH / (float) olderW;
            if (editHeight > height) {
                editHeight = height;
                editWidth = height * (float) olderW / (float) olderH;
            } else {
                editWidth = width;
            }

            // One factor scales both sides, so the bitmap matches the box: 1080/2000 = 0.54 in the
            // first example.
            float scale = editWidth / olderW;
            bitmap = BitmapLoader.scaleBitmap(src, scale);

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) editWidth, (int) editHeight);
            // The margins centre the box: the 1080×1620 box gets a top margin of (1920 − 1620)/2 =
            // 150, and the 480-wide box a left margin of (1080 − 480)/2 = 300.
            params.setMargins((int) ((width - editWidth) / 2), (int) ((height - editHeight) / 2), 0, 0);
            markerImage.setLayoutParams(params);
            markerImage.setImageBitmap(bitmap);
            // startDetection replaces photoPath with its cache copy, so the next button passes
            // that copy on.
            startDetection();
        } else {
            loadFromFaceKey();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the loading animation and frees the bitmap; a recycled bitmap must not be drawn,
        // so the field is cleared as well.
        if (loadingView != null) {
            loadingView.stopAnimation();
        }
        if (bitmap != null) {
            bitmap.recycle();
        }
        bitmap = null;
        // scaleFactor is positive only when the cached entity reported one, and then photoPath is
        // its temp path. On the system-photo path scaleFactor stays 0 and nothing is deleted.
        if (scaleFactor > 0) {
            FileUtils.deleteFile(photoPath);
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.tvNext) {
            // Passes whichever file photoPath names now: the cache copy on the system-photo route,
            // the temp or original path otherwise.
            AgeResultActivity.start(this, photoPath, fromSystemPhoto);
        } else if (id == R.id.ivPlaceBack) {
            finish();
        }
    }

    private void loadFromFaceKey() {
        try {
            faceKey = getIntent().getStringExtra("KEY_FACE_EXTRA");
            if (TextUtils.isEmpty(faceKey)) {
                return;
            }

            // When no entity is found, photoPath keeps the empty extra and the check below
            // returns.
            FaceDetectBean entity = (FaceDetectBean) DelayedCache.INSTANCE.take(faceKey);
            if (entity != null) {
                scaleFactor = entity.getScaleFactor();
                // A positive scale factor selects the entity's temporary file, otherwise its
                // original path.
                if (scaleFactor > 0) {
                    photoPath = entity.getTempPath();
                } else {
                    photoPath = entity.getOriginalPath();
                }
            }

            if (TextUtils.isEmpty(photoPath)) {
                return;
            }
            bitmap = BitmapLoader.loadBitmap(photoPath, -1, -1);
            landmarks = entity.getFacePoints();
            // Aligns once, on the first layout pass that gives signLayout its size. alignSigns asks
            // for layouts itself, so staying registered would lay the screen out again and again.
            signLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    signLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    alignSigns();
                }
            });
        } catch (Exception e) {
            // Any exception while loading, for example a failed cast or a failed load, is printed
            // and closes the screen.
            e.printStackTrace();
            finish();
        }
    }

    private void showLoading(boolean isShow) {
        if (loadingView == null) {
            // The stub is inflated on first use only, since a ViewStub can be inflated just once;
            // later calls only toggle visibility.
            ViewStub stub = findViewById(R.id.loading_view);
            loadingView = (FaceDetectView) stub.inflate();
        }
        if (isShow) {
            loadingView.setVisibility(View.VISIBLE);
        } else {
            loadingView.setVisibility(View.GONE);
        }
    }

    private FaceDetectCallback detectCallback = new FaceDetectCallback() {
        @Override
        public void onSuccess(FaceLandmarks landmarks) {
            // A result can arrive after the screen is gone; it is then ignored.
            if (isDestroyed()) return;
            if (loadingView != null) {
                loadingView.stopAnimation();
            }
            nextText.setVisibility(View.VISIBLE);
            showLoading(false);
            PlaceSignsActivity.this.landmarks = landmarks;
            signLayout.requestLayout();
            // Alignment waits for the layout requested above so signLayout has its real size, and
            // runs once, because alignLayout asks for more layouts.
            signLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    signLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    alignLayout();
                }
            });
        }

        // Unlike alignSigns, this keeps the size and margins that onCreate gave markerImage; it
        // only gives signLayout the data and then asks for one more layout.
        private void alignLayout() {
            int widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            signLayout.measure(widthSpec, heightSpec);
            signLayout.setFaceData(bitmap, markerImage, landmarks);
            runOnUiThread(() -> requestLayoutAgain());
        }

        private void requestLayoutAgain() {
            signLayout.requestLayout();
        }

        @Override
        public void onFailed(int errorCode) {
            if (isDestroyed()) return;
            if (loadingView != null) {
                loadingView.stopAnimation();
            }
            showLoading(false);
            // Retry runs startDetection again, which saves another cache copy under a new name;
            // cancel does nothing further here.
            TipDialog.show(PlaceSignsActivity.this,
                    R.string.camera_age_detect_diolag_title_tip,
                    R.string.amera_age_detect_diolag_tip,
                    R.string.camera_age_detect_success_cancel_tip,
                    R.string.camera_age_detect_failed_retry_tip,
                    () -> {
                startDetection();
                return null;
            },
                    () -> {
                return null;
            });
        }
    };

    /**
     * Each attempt saves the current bitmap at quality 100 under a new UUID name in the cache dir.
     * Detection starts 1000 ms later, unless the screen is destroyed by then; a destroyed screen
     * takes no result.
     */
    private void startDetection() {
        showLoading(true);

        if (loadingView != null) {
            loadingView.startAnimation();
        }

        photoPath = ContextHolder.getContext().getCacheDir().getAbsolutePath() + File.separator + UUID.randomUUID().toString();
        BitmapLoader.saveBitmap(bitmap, photoPath, 100);
        DelayedTask.schedule(() -> runDetection(), 1000L, 1);
    }

    private void runDetection() {
        if (isDestroyed()) return;
        // Detection works on the in-memory bitmap, not on the saved file.
        new FaceDetectTask(detectCallback).execute(bitmap);
    }

    /**
     * Places the bitmap at its own pixel size, centred in signLayout, using the size from the
     * layout pass that triggered this call. For a 1080×1920 container and a 720×960 bitmap the
     * margins are left 180 and top 480. A bitmap larger than the container gets negative margins
     * and reaches past both edges by the same amount.
     */
    private void alignSigns() {
        // Without a bitmap there is nothing to align.
        if (bitmap == null) {
            return;
        }
        int bitmapHeight = bitmap.getHeight();
        int bitmapWidth = bitmap.getWidth();

        int widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        signLayout.measure(widthSpec, heightSpec);

        // getWidth and getHeight report the last layout, not the measure above.
        int containerHeight = signLayout.getHeight();
        int containerWidth = signLayout.getWidth();
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(bitmapWidth, bitmapHeight);
        int top = (containerHeight - bitmapHeight) / 2;
        int left = (containerWidth - bitmapWidth) / 2;
        Logger.debug(logTag, "Padding left, top: " + left + "," + top);
        layoutParams.setMargins(left, top, 0, 0);

        markerImage.setLayoutParams(layoutParams);
        markerImage.setImageBitmap(bitmap);
        signLayout.setFaceData(bitmap, markerImage, landmarks);
        // A further layout 100 ms later lets signLayout lay itself out again with the new face
        // data.
        new DelayedTask(100L, 1) {
            @Override
            public void run() {
                signLayout.requestLayout();
            }
        }.schedule();
    }
}
