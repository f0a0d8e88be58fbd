// Stand-in for GPUImage's GPUImageVibranceFilter: holds its value, renders nothing.
package jp.co.cyberagent.android.gpuimage.filter;

public class GPUImageVibranceFilter extends GPUImageFilter {
    private float vibrance = 0.0f;

    public void setVibrance(float vibrance) {
        this.vibrance = vibrance;
    }
}
