/*
 * These are plain int codes; isGif and isVideo each match one code exactly.
 */
package com.syneno.media;

/**
 * The media type codes carried by ThumbnailBean and BitmapBean: 3 a still image, 1 a GIF, 4 a
 * video.
 */
public final class MediaType {
    public static final int IMAGE = 3;
    public static final int GIF = 1;
    public static final int VIDEO = 4;

    private MediaType() {
    }

    public static boolean isVideo(int type) {
        return type == VIDEO;
    }

    public static boolean isGif(int type) {
        return type == GIF;
    }

    /** Stills and GIFs are images. */
    public static boolean isImage(int type) {
        // Any code other than 4 counts as an image, so 3, 1 and also an unknown code such as 0 all
        // return true.
        return type != VIDEO;
    }
}
