// Stand-in for GPUImage's GPUImage3x3TextureSamplingFilter: holds the sampling line size.
package jp.co.cyberagent.android.gpuimage.filter;

public class GPUImage3x3TextureSamplingFilter extends GPUImageFilter {
    private float lineSize = 1.0f;

    public void setLineSize(float size) {
        lineSize = size;
    }
}
