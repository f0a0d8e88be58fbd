/*
 * Read-only view of one collage item's rotation, center offset, lock, visibility and horizontal or
 * vertical flip.
 */
package com.syneno.function.collage.state;

import com.syneno.function.collage.model.CollageOffset;

public interface CollageItemState {
    int getRotation();
    CollageOffset getCenter();
    boolean isLocked();
    boolean isVisible();
    boolean isFlipHorizontal();
    boolean isFlipVertical();
}
