// Stand-in for GPUImage's GPUImageView: there is no GPU renderer here. The view keeps its filter,
// shows its picture as it came over a TextureView surface, and capture() gives that picture back.
package jp.co.cyberagent.android.gpuimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

public class GPUImageView extends FrameLayout {
    private final TextureView surfaceView;
    private GPUImageFilter filter;
    private Bitmap image;

    public GPUImageView(Context context) {
        this(context, null);
    }

    public GPUImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 1);
    }

    /**
     * surfaceType 1 is the texture view surface, the only kind this stand-in has.
     */
    public GPUImageView(Context context, AttributeSet attrs, int surfaceType) {
        super(context, attrs);
        setWillNotDraw(false);
        surfaceView = new TextureView(context);
        addView(surfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public View getSurfaceView() {
        return surfaceView;
    }

    /**
     * Ignored here, while GPUImageView passes the mode to its GL surface.
     */
    public void setRenderMode(int renderMode) {
    }

    public GPUImageFilter getFilter() {
        return filter;
    }

    public void setFilter(GPUImageFilter filter) {
        this.filter = filter;
        requestRender();
    }

    public void setImage(Bitmap bitmap) {
        image = bitmap;
        requestRender();
    }

    public void requestRender() {
        invalidate();
    }

    public Bitmap capture() throws InterruptedException {
        // Returns an unfiltered copy at the image's own size, while GPUImageView reads back its
        // rendered, filtered surface.
        return image.copy(image.getConfig() != null ? image.getConfig() : Bitmap.Config.ARGB_8888, true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (image != null && !image.isRecycled()) {
            canvas.drawBitmap(image, null, new Rect(0, 0, getWidth(), getHeight()), null);
        }
    }
}
