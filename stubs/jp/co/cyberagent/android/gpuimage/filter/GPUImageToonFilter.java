// Stand-in for GPUImage's GPUImageToonFilter (a 3x3 sampling filter); renders nothing.
package jp.co.cyberagent.android.gpuimage.filter;

public class GPUImageToonFilter extends GPUImage3x3TextureSamplingFilter {
}
