// Stand-in for GPUImage's GPUImage (jp.co.cyberagent.android.gpuimage): there is no GPU renderer
// here, so "rendering" gives the picture back as it came, as a new bitmap.
package jp.co.cyberagent.android.gpuimage;

import android.content.Context;
import android.graphics.Bitmap;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

public class GPUImage {

    private GPUImageFilter filter;

    public GPUImage(Context context) {
    }

    public void setFilter(GPUImageFilter filter) {
        this.filter = filter;
    }

    public Bitmap getBitmapWithFilterApplied(Bitmap bitmap) {
        return getExternalBitmapWithFilterApplied(bitmap, filter);
    }

    public Bitmap getExternalBitmapWithFilterApplied(Bitmap bitmap, GPUImageFilter filter) {
        // Ignores the filter and returns an unfiltered mutable copy; GPUImage renders the bitmap
        // through the filter instead.
        return bitmap.copy(bitmap.getConfig() != null ? bitmap.getConfig() : Bitmap.Config.ARGB_8888, true);
    }
}
