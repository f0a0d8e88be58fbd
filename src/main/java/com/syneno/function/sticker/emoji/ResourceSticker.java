/*
 * A sticker pack that reads its layout from another package's resources by name. initialize looks
 * up each integer, dimension, string array, colour and logo through getIdentifier on packageName.
 * It fills the base fields only if the pack is marked loaded, and it uses the store's effect data
 * to decide whether the pack must be bought.
 */
package com.syneno.function.sticker.emoji;

import com.syneno.R;
import com.syneno.function.store.EffectBean;
import com.syneno.function.store.StoreManager;

public class ResourceSticker  extends BaseSticker {
    /**
     * super.initialize sets the flag before any loading. A second call therefore does nothing,
     * even if the first call found the pack not loaded or threw partway through, so there is no
     * retry.
     */
    @Override
    public void initialize() {
        if (!isInitialized()) {
            super.initialize();
            if (isLoaded()) {
                // getIdentifier returns 0 for a missing name, and reading resource 0 throws. So
                // each name read below must exist in the package; only bg_color has a fallback.
                int stickerIndex = resources.getIdentifier("sticker_name", "array", packageName);
                setStickerNames(resources.getStringArray(stickerIndex));

                int emoji_col_num = resources.getIdentifier("emoji_col_num", "integer", packageName);
                // Init column num.
                setColumnCount(resources.getInteger(emoji_col_num));
                int emoji_page_num = resources.getIdentifier("emoji_page_num", "integer", packageName);
                // Init Page num.
                setPageNum(resources.getInteger(emoji_page_num));
                int verticalSpacingIndex = resources.getIdentifier("vertical_spacing", "dimen", packageName);
                // Load vertical spacing.
                setVerticalSpacing(resources.getDimensionPixelSize(verticalSpacingIndex));
                int horizontalSpacingIndex = resources.getIdentifier("horizontal_spacing", "dimen", packageName);
                // Load horizontal spacing.
                horizontalSpacing = resources.getDimensionPixelSize(horizontalSpacingIndex);

                int emojiWidthIndex = resources.getIdentifier("emoji_width", "dimen", packageName);
                // Load Width.
                setEmojiWidth(resources.getDimensionPixelSize(emojiWidthIndex));

                // Looked up exactly as spelled, capital H included, because resource names are
                // case-sensitive.
                int emojiHeightIndex = resources.getIdentifier("emoji_Height", "dimen", packageName);
                // Load height.
                setEmojiHeight(resources.getDimensionPixelSize(emojiHeightIndex));
                int itemWidthIndex = resources.getIdentifier("item_width", "dimen", packageName);
                // Load item width.
                setItemWidth(resources.getDimensionPixelSize(itemWidthIndex));

                int itemHeightIndex = resources.getIdentifier("item_height", "dimen", packageName);
                // Load item height.
                setItemHeight(resources.getDimensionPixelSize(itemHeightIndex));

                int pageHeightIndex = resources.getIdentifier("page_height", "dimen", packageName);
                //Load page height.
                setPageHeight(resources.getDimensionPixelSize(pageHeightIndex));

                int editEmojiWidthIndex = resources.getIdentifier("edit_emoji_width",
                        "dimen", packageName);
                // Load edit emoji width.
                setEditEmojiWidth(resources.getDimensionPixelSize(editEmojiWidthIndex));

                int editEmojiHeightIndex = resources.getIdentifier("edit_emoji_height",
                        "dimen", packageName);
                // Load edit emoji height.
                setEditEmojiHeight(resources.getDimensionPixelSize(editEmojiHeightIndex));

                int bgColorIndex = resources.getIdentifier("bg_color",
                        "color", packageName);
                // A package without a bg_color gets the app's default emoji panel background.
                if (bgColorIndex != 0) {
                    setBgColor(resources.getColor(bgColorIndex));
                } else {
                    setBgColor(com.android.absbase.ContextHolder.getContext().getResources().getColor(R.color.emoji_pannel_default_background_color));
                }
                // Effect beans are keyed by package name; a pack with no bean counts as free.
                EffectBean effectBean = StoreManager.getInstance().getEffectBeans().get(packageName);
                setNeedBuy(effectBean != null ? effectBean.isNeedBuy() : false);
                setVisible(true);
                // Two-step lookup: the string sticker_icon_name holds the name of the drawable,
                // and that name is then resolved in the same package.
                setLogoRes(resources.getIdentifier(resources.getString(resources.getIdentifier("sticker_icon_name", "string", packageName)), "drawable", packageName));
            }
        }
    }

    /**
     * Passes a null package name, so subclasses must set packageName, resources and loaded before
     * calling initialize.
     */
    protected ResourceSticker() {
        super(null);
    }
}
