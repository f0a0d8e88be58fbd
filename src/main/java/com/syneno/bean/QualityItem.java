/*
 * An immutable pair fixed at construction; the locked flag is only carried here, and no purchase
 * check happens in this class.
 */
package com.syneno.bean;

/**
 * One quality option of a list: its title and whether it is locked behind a purchase.
 */
public class QualityItem {
    private final String title;
    private final boolean locked;

    public QualityItem(String title, boolean locked) {
        this.title = title;
        this.locked = locked;
    }

    public String getTitle() {
        return title;
    }

    public boolean isLocked() {
        return locked;
    }
}
