/*
 * Implemented by the host of the sticker bar; onEmojiSelected hands over the chosen sticker as an
 * EmojiBean.
 */
package com.syneno.function.sticker.emoji.ui.bar;

import com.syneno.bean.EmojiBean;

/**
 * Events of the sticker bar: the panel opening or closing, a sticker picked, the bar closed.
 */
public interface StickerBarListener {
    void onPanelExpanded();

    void onPanelCollapsed();

    void onEmojiSelected(EmojiBean emojiBean);

    void onClose();
}
