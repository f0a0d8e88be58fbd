// Stand-in for GPUImage's GPUImageHueFilter: holds its value, renders nothing.
package jp.co.cyberagent.android.gpuimage.filter;

public class GPUImageHueFilter extends GPUImageFilter {
    private float hue = 0.0f;

    public void setHue(float hue) {
        this.hue = hue;
    }
}
