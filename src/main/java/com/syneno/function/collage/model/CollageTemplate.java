package com.syneno.function.collage.model;

import java.util.List;

/**
 * A layout of cells for a given number of photos. Templates in the last third of the offered
 * list need a purchase; the list size is set through setTemplateCount before isPaid is read.
 */
public class CollageTemplate {
    private final int index;
    private final List<CollageData> cells;
    private int templateCount;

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
        for (CollageData cell : cells) {
            if (cell.oval) {
                return true;
            }
        }
        return false;
    }

    public void setTemplateCount(int templateCount) {
        this.templateCount = templateCount;
    }

    public boolean isPaid() {
        return templateCount > 2 && index >= templateCount - templateCount / 3;
    }
}
