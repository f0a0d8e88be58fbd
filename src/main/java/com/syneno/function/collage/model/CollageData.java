/*
 * The fields are final, but rect is a mutable RectF held by reference. CollageTemplateProvider
 * sets index to the cell's position in its template's list.
 */
package com.syneno.function.collage.model;

import android.graphics.RectF;

/**
 * One cell of a template: its place in the collage in fractions (0..1) of the collage size, and
 * whether the photo is clipped to an oval instead of a rectangle.
 */
public class CollageData {
    public final int index;
    public final RectF rect;
    public final boolean oval;

    public CollageData(int index, RectF rect, boolean oval) {
        this.index = index;
        this.rect = rect;
        this.oval = oval;
    }
}
