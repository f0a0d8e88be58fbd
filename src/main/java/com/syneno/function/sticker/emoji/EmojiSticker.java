/*
 * A sticker that carries a thumbnail path and a description. Its constructor runs prepare, which
 * only marks it initialized; it is built with no Resources, so the resources field stays null.
 */
package com.syneno.function.sticker.emoji;

import android.content.Context;

public class EmojiSticker extends BaseSticker {
    private String thumbnailPath;
    private String description;

    public EmojiSticker(Context context, String packageName, String thumbnailPath, String description) {
        super(packageName);
        this.thumbnailPath = thumbnailPath;
        this.description = description;
        prepare(context);
    }


    @Override
    public void prepare(Context context) {
        super.prepare(context);
        initialize();
    }

    @Override
    public void initialize() {
        super.initialize();
    }



    public String getDescription() {
        return description;
    }
}
