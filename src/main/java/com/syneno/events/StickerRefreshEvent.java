/*
 * Mutable public fields and no constructor: a sender sets only the fields its type needs, and the
 * rest stay 0 or null.
 */
package com.syneno.events;

/**
 * Asks open editors to reload their stickers. type 2 also opens the sticker tab at packageName
 * and position (in the GIF list when gifTitle is set); type 3 removes packageName's stickers.
 */
public class StickerRefreshEvent {
    public int type;
    public String packageName;
    public String gifTitle;
    public int position;
}
