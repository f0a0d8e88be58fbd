/*
 * A mutable pair of ints; MeshGrid.build reads it as the cell size, treating each side below 1 as
 * 1.
 */
package com.syneno.function.camera.outline;

/** A size in pixels. */
public class ImageSize {
    public int width;
    public int height;

    public ImageSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
