/*
 * Loads emoji pictures from the app's assets by name.
 */
package com.syneno.function.loader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.android.absbase.ContextHolder;

import java.io.InputStream;

/**
 * Emoji images ship as assets named after the emoji.
 */
public class EmojiBitmapLoader {
    private static final String EMOJI_DIR = "stickers/emoji/";

    /**
     * The asset path of an emoji, e.g. "heart" gives "stickers/emoji/heart.png".
     */
    public static String getPath(String emojiName) {
        return EMOJI_DIR + emojiName + ".png";
    }

    /**
     * Returns null when the emoji has no readable image.
     */
    public static Bitmap load(String emojiName) {
        // try-with-resources closes the asset stream on success and failure alike.
        try (InputStream in = ContextHolder.getContext().getAssets().open(getPath(emojiName))) {
            return BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            return null;
        }
    }
}
