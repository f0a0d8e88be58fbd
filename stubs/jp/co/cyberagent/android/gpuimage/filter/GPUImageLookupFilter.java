// Stand-in for GPUImage's GPUImageLookupFilter: holds the lookup table picture.
package jp.co.cyberagent.android.gpuimage.filter;

import android.graphics.Bitmap;

public class GPUImageLookupFilter extends GPUImageFilter {
    private Bitmap lookupBitmap;

    public void setBitmap(Bitmap bitmap) {
        lookupBitmap = bitmap;
    }
}
