/*
 * Pair of callbacks a host receives around one background load: start first, then finish.
 */
package com.syneno.function.collage.ui;

/**
 * Start and end of a background load in the collage editor, which covers the screen meanwhile.
 */
public interface CollageLoadingListener {
    void onLoadingStart();

    void onLoadingFinish();
}
