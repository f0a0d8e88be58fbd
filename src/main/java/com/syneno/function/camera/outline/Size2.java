/*
 * A mutable width and height pair, the same shape as ImageSize.
 */
package com.syneno.function.camera.outline;

public class Size2 {
    public int width;
    public int height;

    public Size2(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
