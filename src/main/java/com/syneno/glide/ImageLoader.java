/*
 * Static helpers over Glide. Most load a URL, path or Uri into an ImageView with an optional
 * placeholder, size or thumbnail. listen attaches a RequestListener that passes each success on to
 * a LoadListener. loadBitmap delivers a bitmap to a CustomTarget rather than a view. loadFilter
 * renders filter previews with GPUImage on a ThreadPool worker; then, on the main thread, it
 * caches each preview by filter name in bitmapCache and shows it. Because the key leaves out the
 * image, init must clear that cache whenever the thumbnail source changes.
 */
package com.syneno.glide;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.absbase.utils.thread.ThreadPool;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.syneno.bean.ThumbnailBean;
import com.syneno.db.bean.FilterBean;
import com.syneno.function.filter.FilterManager;

import java.util.HashMap;
import java.util.Map;

import jp.co.cyberagent.android.gpuimage.GPUImage;

/** Image loading through Glide: thumbnails, URLs, whole bitmaps and filter previews. */
public final class ImageLoader {
    /** Filter previews already rendered, by filter name; cleared when the source image changes. */
    public static final Map<String, Bitmap> bitmapCache = new HashMap<>();

    private ImageLoader() {
    }

    /** Told when a load has its result (either method name may be overridden). */
    public interface LoadListener {
        default void onLoaded(Object resource) {
        }

        default void onResourceReady(Object resource) {
        }
    }

    public static void init() {
        // Previews are keyed only by filter name. Without this clear, a new photo would show
        // previews rendered from the old one.
        bitmapCache.clear();
    }

    private static <T> RequestBuilder<T> listen(RequestBuilder<T> builder, LoadListener listener) {
        if (listener == null) {
            // Without a listener, no RequestListener is attached and the builder comes back
            // untouched.
            return builder;
        }
        return builder.listener(new RequestListener<T>() {
            @Override
            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<T> target, boolean first) {
                // Returning false leaves failure handling to Glide. The listener hears nothing
                // about failures.
                return false;
            }

            @Override
            public boolean onResourceReady(T resource, Object model, Target<T> target, DataSource ds, boolean first) {
                listener.onLoaded(resource);
                listener.onResourceReady(resource);
                // Returning false lets Glide still hand the resource to the target, so the view is
                // filled as well.
                return false;
            }
        });
    }

    public static void load(Activity activity, String uri, int placeholder, ImageView view, LoadListener listener) {
        listen(Glide.with(activity).load(uri).placeholder(placeholder), listener).into(view);
    }

    public static void load(Activity activity, ThumbnailBean bean, int placeholder, ImageView view, LoadListener listener) {
        // A file path is preferred; the Uri is used only when the bean has no path.
        Object model = bean.getPath() != null ? bean.getPath() : bean.getUri();
        listen(Glide.with(activity).load(model).placeholder(placeholder), listener).into(view);
    }

    public static void load(Context context, String uri, int placeholder, ImageView view) {
        Glide.with(context).load(uri).placeholder(placeholder).into(view);
    }

    public static void loadThumbnail(Context context, String uri, int placeholder, ImageView view) {
        // thumbnail(0.25f) shows a quarter-size load of the same image while the full-size one
        // arrives.
        Glide.with(context).load(uri).placeholder(placeholder).thumbnail(0.25f).centerCrop().into(view);
    }

    public static void load(String url, ImageView view) {
        if (view != null) {
            // Glide.with(view) ties the request to the lifecycle of the view's host. A null view
            // is skipped.
            Glide.with(view).load(url).into(view);
        }
    }

    public static void load(String url, int placeholder, ImageView view, int width, int height) {
        // override decodes at width by height pixels instead of the view's measured size.
        Glide.with(view).load(url).placeholder(placeholder).override(width, height).into(view);
    }

    public static void loadImage(String url, ImageView view) {
        load(url, view);
    }

    /** Loads the whole bitmap at url and hands it to listener. */
    public static void loadBitmap(Context context, String url, LoadListener listener) {
        // CustomTarget's no-argument constructor asks for the original size, so the bitmap arrives
        // at full resolution. listener is called without a null check, so it must be non-null.
        Glide.with(context).asBitmap().load(url).into(new CustomTarget<Bitmap>() {
            @Override
            public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                listener.onLoaded(resource);
                listener.onResourceReady(resource);
            }

            @Override
            public void onLoadCleared(@Nullable Drawable placeholder) {
            }
        });
    }

    /** Shows thumbnail with the bean's filter applied; rendered off the main thread and cached. */
    public static void loadFilter(Context context, FilterBean bean, Bitmap thumbnail, ImageView view, LoadListener listener) {
        // With no thumbnail, nothing is shown and the listener is not told.
        if (thumbnail == null) {
            return;
        }
        String key = bean.getName();
        Bitmap cached = bitmapCache.get(key);
        // A cache hit sets the bitmap at once and returns without telling the listener.
        if (cached != null) {
            view.setImageBitmap(cached);
            return;
        }
        // The worker captures the application context, so the background job holds no Activity.
        Context app = context.getApplicationContext();
        ThreadPool.execute(() -> {
            GPUImage gpuImage = new GPUImage(app);
            gpuImage.setFilter(FilterManager.createFilter(app, bean));
            // The result may be null. It is then not cached, the view is cleared, and the listener
            // receives null.
            Bitmap result = gpuImage.getBitmapWithFilterApplied(thumbnail);
            ThreadPool.runOnMain(() -> {
                if (result != null) {
                    // Results are written on the main thread. Two requests for the same filter
                    // started before either finishes both render, and the later result replaces
                    // the earlier one.
                    bitmapCache.put(key, result);
                }
                view.setImageBitmap(result);
                if (listener != null) {
                    // Only onLoaded is called here, whereas listen and loadBitmap also call
                    // onResourceReady.
                    listener.onLoaded(result);
                }
            });
        });
    }
}
