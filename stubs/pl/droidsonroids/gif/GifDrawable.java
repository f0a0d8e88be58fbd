/*
 * Stand-in for android-gif-drawable's GifDrawable (pl.droidsonroids.gif), whose native decoder
 * cannot load here. Frames come from Glide's StandardGifDecoder; like the real drawable it starts
 * playing when created and loops loopCount times (0 = for ever).
 */
package pl.droidsonroids.gif;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;

import com.bumptech.glide.gifdecoder.GifDecoder;
import com.bumptech.glide.gifdecoder.StandardGifDecoder;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class GifDrawable extends Drawable implements Animatable, Runnable {

    private final StandardGifDecoder decoder = new StandardGifDecoder(new FrameProvider());
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private Bitmap frame;
    /**
     * Starts at 0, so the GIF loops for ever whatever loop count the file sets, while the real
     * GifDrawable follows the file's count.
     */
    private int loopCount;
    private int loopsDone;
    private boolean running;
    private final List<AnimationListener> listeners = new ArrayList<>();

    public GifDrawable(String filePath) throws IOException {
        this(new FileInputStream(filePath));
    }

    /** Reads the whole stream, which is closed afterwards. */
    public GifDrawable(InputStream stream) throws IOException {
        // Reads any stream fully into memory, while the real GifDrawable needs a stream that
        // supports mark and throws IllegalArgumentException otherwise.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = stream.read(buffer)) != -1) {
                bytes.write(buffer, 0, read);
            }
        } finally {
            stream.close();
        }
        if (decoder.read(bytes.toByteArray()) != GifDecoder.STATUS_OK || decoder.getFrameCount() == 0) {
            throw new IOException("Not a readable GIF");
        }
        decoder.advance();
        frame = decoder.getNextFrame();
        start();
    }

    /** 0 loops for ever. */
    public void setLoopCount(int loopCount) {
        this.loopCount = loopCount;
    }

    @Override
    public void start() {
        if (!running && decoder.getFrameCount() > 1) {
            running = true;
            loopsDone = 0;
            handler.postDelayed(this, decoder.getDelay(decoder.getCurrentFrameIndex()));
        }
    }

    @Override
    public void stop() {
        running = false;
        handler.removeCallbacks(this);
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    /** Shows the next frame and schedules the one after it. */
    @Override
    public void run() {
        decoder.advance();
        // Listeners hear only the end of the final loop, and never for a GIF that loops for ever,
        // while the real GifDrawable tells them after every loop.
        if (decoder.getCurrentFrameIndex() == 0 && loopCount != 0 && ++loopsDone >= loopCount) {
            running = false;
            for (AnimationListener listener : new ArrayList<>(listeners)) {
                listener.onAnimationCompleted(loopsDone - 1);
            }
            return;
        }
        frame = decoder.getNextFrame();
        invalidateSelf();
        if (running) {
            handler.postDelayed(this, decoder.getNextDelay());
        }
    }

    public void addAnimationListener(AnimationListener listener) {
        listeners.add(listener);
    }

    public boolean removeAnimationListener(AnimationListener listener) {
        return listeners.remove(listener);
    }

    public Bitmap getCurrentFrame() {
        return frame;
    }

    public int getNumberOfFrames() {
        return decoder.getFrameCount();
    }

    /** In ms. */
    public int getFrameDuration(int index) {
        return decoder.getDelay(index);
    }

    /** Decodes the frames from the first one up to index, as each frame builds on the one before. */
    public Bitmap seekToFrameAndGet(int index) {
        decoder.resetFrameIndex();
        for (int i = 0; i <= index && i < decoder.getFrameCount(); i++) {
            decoder.advance();
            frame = decoder.getNextFrame();
        }
        invalidateSelf();
        return frame;
    }

    /** The frame shown at position ms from the start. */
    public Bitmap seekToPositionAndGet(int position) {
        int index = 0;
        for (int end = decoder.getDelay(0); end <= position && index < decoder.getFrameCount() - 1; end += decoder.getDelay(index)) {
            index++;
        }
        return seekToFrameAndGet(index);
    }

    public void seekTo(int position) {
        seekToPositionAndGet(position);
    }

    @Override
    public void draw(Canvas canvas) {
        if (frame != null) {
            canvas.drawBitmap(frame, null, getBounds(), paint);
        }
    }

    @Override
    public int getIntrinsicWidth() {
        return decoder.getWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return decoder.getHeight();
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Always translucent here, while the real GifDrawable reports OPAQUE for an opaque GIF
        // drawn at full alpha.
        return PixelFormat.TRANSLUCENT;
    }

    /** Gives the decoder fresh buffers; the frames it hands out are kept by the drawable. */
    private static class FrameProvider implements GifDecoder.BitmapProvider {
        @Override
        public Bitmap obtain(int width, int height, Bitmap.Config config) {
            return Bitmap.createBitmap(width, height, config);
        }

        @Override
        public void release(Bitmap bitmap) {
        }

        @Override
        public byte[] obtainByteArray(int size) {
            return new byte[size];
        }

        @Override
        public void release(byte[] bytes) {
        }

        @Override
        public int[] obtainIntArray(int size) {
            return new int[size];
        }

        @Override
        public void release(int[] array) {
        }
    }
}
