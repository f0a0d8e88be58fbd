/*
 * Holds one fixed format choice, compared against TYPE_MP4 or TYPE_GIF; any other int is stored
 * without a check.
 */
package com.syneno.bean;

/**
 * The format chosen for saving an animated collage: TYPE_MP4 or TYPE_GIF.
 */
public class ExportOption {
    public static final int TYPE_MP4 = 0;
    public static final int TYPE_GIF = 1;

    private final int type;

    public ExportOption(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
