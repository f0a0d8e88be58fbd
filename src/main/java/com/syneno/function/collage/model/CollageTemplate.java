/*
 * A template is a list of cells plus the index given by CollageTemplateProvider. isPaid compares
 * that index with the list size the caller sets, and isAnimationUnsupported checks the cells for
 * ovals.
 */
package com.syneno.function.collage.model;

import java.util.List;

/**
 * A layout of cells for a given number of photos. Templates in the last third of the offered
 * list need a purchase; the list size is set through setTempSize before isPaid is read.
 */
public class CollageTemplate {
    private final int index;
    private final List<CollageData> cells;
    /**
     * Zero until setTempSize is called, and with zero isPaid is false.
     */
    private int tempSize;

    public CollageTemplate(int index, List<CollageData> cells) {
        this.index = index;
        this.cells = cells;
    }

    public List<CollageData> getCells() {
        return cells;
    }

    /**
     * Oval cells cannot clip a playing video or GIF, so such templates are dropped for them.
     */
    public boolean isAnimationUnsupported() {
        // A single oval cell is enough; the provider's oval grid makes every cell oval.
        for (CollageData cell : cells) {
            if (cell.oval) {
                return true;
            }
        }
        return false;
    }

    public void setTempSize(int tempSize) {
        this.tempSize = tempSize;
    }

    public boolean isPaid() {
        // Example: tempSize 5 gives 5 - 1 = 4, so only index 4 is paid; tempSize 6 gives 4, so
        // indices 4 and 5 are. A size of 2 or less makes nothing paid.
        return tempSize > 2 && index >= tempSize - tempSize / 3;
    }
}
