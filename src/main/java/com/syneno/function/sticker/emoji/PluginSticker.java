/*
 * A sticker pack whose contents come from a StickerSources entry picked by plugin id. prepareFrom,
 * run by the constructor, copies the names, image paths or ids, and logo from that source, then
 * sets fixed flags. It then chooses grid measurements: the emoji source uses its own sizes, and
 * every other source uses the sticker_ar dimensions. Images are read either from file paths or
 * from resource ids, as isUsingFilePaths reports.
 */
package com.syneno.function.sticker.emoji;

import android.content.Context;

import com.syneno.R;

/**
 * Declared twice on purpose? No: see below.
 */
public class PluginSticker  extends BaseSticker {

    private String[] imagePaths;
    private int[] imageIds;
    private boolean useFilePaths = true;
    private boolean flagEnabled = false;


    /**
     * Uses the app's own package name and resources, which prepareFrom needs for its dimension
     * lookups.
     */
    public PluginSticker(Context context, String pluginId, String title) {
        super(context.getPackageName(), context.getResources());
        prepareFrom(context, pluginId, title);
    }


    @Override
    public void prepareFrom(Context context, String pluginId, String title) {
        // Load complete
        loaded = true;
        // pluginId must be a key of StickerSources.sources; an unknown id gives null and the next
        // line throws NullPointerException.
        StickerSources.StickerSource source = StickerSources.sources.get(pluginId);
        stickerNames = source.getNames();
        useFilePaths = source.usesFilePathsFlag();
        // Only one of imagePaths and imageIds is filled; the other stays null, so callers must
        // check isUsingFilePaths first.
        if (source.usesFilePathsFlag()) {
            imagePaths = source.getPaths();
        } else {
            imageIds = source.getImageIds();
        }
        logoRes = source.getLogoRes();
        // Null for the emoji source, which sets no logo path.
        logoPath = source.getLogoPath();
        // Initialized.
        super.setInitialized(true);
        super.setTitle(title);
        super.setNeedBuy(false);
        // needBuy is false, so isAvailable still returns true even though visible is false.
        super.setVisible(false);
        super.setBgColor(com.android.absbase.ContextHolder.getContext().getResources().getColor(R.color.emoji_pannel_default_background_color));
        // Emoji get 5 columns, a page number of 15 and no vertical spacing. Every other source
        // gets 4, 8 and the sticker_ar dimensions. In both branches the emoji and item sizes are
        // square, and horizontalSpacing is never set, so it stays 0.
        if (StickerSources.emojiSource.getPackageId().equals(pluginId)) {
            // Init column num.
            columnCount = 5;
            // Init Page num.
            pageNum = 15;
            // Load vertical spacing.
            verticalSpacing = 0;
            // Load Width.
            emojiWidth = resources.getDimensionPixelSize(R.dimen.image_edit_emoji_item_size);
            // Load height.
            emojiHeight = emojiWidth;
            // Load item width.
            itemWidth = resources.getDimensionPixelSize(R.dimen.default_button_size);
            // Load item height.
            itemHeight = itemWidth;
            //Load page height.
            pageHeight = resources.getDimensionPixelSize(R.dimen.image_edit_grid_height);
            // Load edit emoji width.
            editEmojiWidth = resources.getDimensionPixelSize(R.dimen.image_edit_emoji_default_size);
            // Load edit emoji height.
            editEmojiHeight = resources.getDimensionPixelSize(R.dimen.image_edit_emoji_default_size);
        } else {
            //Init column num.
            columnCount = 4;
            // Init Page num.
            pageNum = 8;
            // Load vertical spacing.
            verticalSpacing = resources.getDimensionPixelSize(R.dimen.sticker_ar_item_margin);
            // Load Width.
            emojiWidth = resources.getDimensionPixelSize(R.dimen.sticker_ar_default_size);
            // Load height.
            emojiHeight = emojiWidth;
            // Load item width.
            itemWidth = resources.getDimensionPixelSize(R.dimen.sticker_ar_default_button_size);
            // Load item height.
            itemHeight = itemWidth;
            //Load page height.
            pageHeight = resources.getDimensionPixelSize(R.dimen.sticker_ar_grid_height);
            // Load edit emoji width.
            editEmojiWidth = resources.getDimensionPixelSize(R.dimen.sticker_ar_edit_default_size);
            // Load edit emoji height.
            editEmojiHeight = resources.getDimensionPixelSize(R.dimen.sticker_ar_edit_default_size);
        }

    }

    public int[] getImageIds() {
        return imageIds;
    }

    public String[] getImagePaths() {
        return imagePaths;
    }

    public boolean isUsingFilePaths() {
        return useFilePaths;
    }

}
