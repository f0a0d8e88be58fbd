/*
 * Describes one background; its type decides whether resId, path or color applies. Its fields
 * change through setters.
 */
package com.syneno.db.bean;

/**
 * One background of the collage: type 2 a drawable resource, 1 and 4 an image file, 3 a plain
 * colour.
 */
public class BackgroundBean {
    private int type;
    private int resId;
    private String path;
    private Integer color;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getResId() {
        return resId;
    }

    public String getPath() {
        return path;
    }

    /** Null unless the background is a colour. */
    public Integer getColor() {
        return color;
    }

    /**
     * Takes a plain int, so once a colour is set it can't be put back to null here.
     */
    public void setColor(int color) {
        this.color = color;
    }
}
