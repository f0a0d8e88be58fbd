/*
 * Holds one collage item's state with fixed starting values: rotation 0, center at offset (0, 0),
 * unlocked, not visible and not flipped. The fields are private and nothing here assigns them
 * after construction, so each getter keeps returning these values.
 */
package com.syneno.function.collage.state;

import com.syneno.function.collage.model.CollageOffset;

public class DefaultCollageItemState implements CollageItemState {
    private int rotation = 0;
    private CollageOffset center = new CollageOffset(0.0F, 0.0F);
    private boolean locked = false;
    private boolean visible = false;
    private boolean flipHorizontal = false;
    private boolean flipVertical = false;

    /**
     * Package-private, so code outside this package gets instances through
     * CollageItemStateFactory.create.
     */
    DefaultCollageItemState() {
    }

    @Override
    public int getRotation() {
        return rotation;
    }

    @Override
    public CollageOffset getCenter() {
        return center;
    }

    @Override
    public boolean isLocked() {
        return locked;
    }

    @Override
    public boolean isVisible() {
        return visible;
    }

    @Override
    public boolean isFlipHorizontal() {
        return flipHorizontal;
    }

    @Override
    public boolean isFlipVertical() {
        return flipVertical;
    }
}
