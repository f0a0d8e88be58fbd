/*
 * A plain data holder; coordinates has one row per cell and is not size-checked.
 */
package com.syneno.function.camera.collage.model;

/**
 * The cells of a collage layout: for each cell its corners left-top, right-top, right-bottom, left-bottom as x,y
 * fractions of the layout's width and height.
 */
public class CollageItem {
    public float[][] coordinates;
}
