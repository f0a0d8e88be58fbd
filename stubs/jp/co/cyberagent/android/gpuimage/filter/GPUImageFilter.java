// Stand-in for GPUImage's GPUImageFilter (jp.co.cyberagent.android.gpuimage): there is no GPU
// renderer here, so a filter only holds the values set on it.
package jp.co.cyberagent.android.gpuimage.filter;

public class GPUImageFilter {
    private float intensity = 1.0f;

    public GPUImageFilter() {
    }

    /**
     * The filter's strength, 0..1; the callers set it on every filter kind.
     */
    public void setIntensity(float intensity) {
        this.intensity = intensity;
    }
}
