/*
 * Returns a new DefaultCollageItemState on each call, with every field at its default.
 */
package com.syneno.function.collage.state;

public class CollageItemStateFactory {
    public static CollageItemState create() {
        return new DefaultCollageItemState();
    }
}
