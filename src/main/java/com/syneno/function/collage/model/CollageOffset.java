/*
 * Both fields are final, so a different shift needs a new instance.
 */
package com.syneno.function.collage.model;

/**
 * A shift of a collage cell's picture, in pixels.
 */
public class CollageOffset {
    public final float x;
    public final float y;

    public CollageOffset(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
