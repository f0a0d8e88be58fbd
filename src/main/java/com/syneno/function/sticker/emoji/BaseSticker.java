/*
 * Base for a sticker pack. It holds the sticker names, grid measurements in pixels, logo,
 * background colour, and the flags for loaded, initialized, paid, visible and ready. Subclasses
 * fill these fields in prepare, prepareFrom or initialize. Here, the prepare methods do nothing
 * and initialize only sets the initialized flag. isAvailable combines the paid and visible flags
 * into whether the pack can be used.
 */
package com.syneno.function.sticker.emoji;

import android.content.Context;
import android.content.res.Resources;

public abstract class BaseSticker {
     protected String[] stickerNames;
     protected String packageName;
     protected String logoPath;
     protected int logoRes;
     private int bgColor;
     /**
      * No setter exists here; subclasses assign it directly, and ResourceSticker only loads its
      * measurements when this is true.
      */
     protected boolean loaded;
     /**
      * ResourceSticker checks this so that its initialize runs its body only once.
      */
     protected boolean initialized = false;
     protected int columnCount;

     protected int pageNum;

     protected int verticalSpacing;

     protected int horizontalSpacing;

     protected int emojiWidth;

     protected int emojiHeight;

     protected int itemWidth;

     protected int itemHeight;

     protected int pageHeight;

     protected int editEmojiWidth;

     protected int editEmojiHeight;

    /**
     * Stays null when the single-argument constructor is used, so a subclass that reads resources
     * must assign it or use the two-argument constructor.
     */
    protected Resources resources;

    protected boolean needBuy = false;

    protected boolean visible = false;

    protected String title;
    /**
     * Starts false, and this class has no setter for it.
     */
    protected boolean ready = false;


    public BaseSticker(String packageName, Resources resources) {
        this.packageName = packageName;
        this.resources = resources;
    }

    /**
     * Leaves resources null.
     */
    public BaseSticker(String packageName) {
        this.packageName = packageName;
    }


    /**
     * Hook for subclasses; the base version does nothing.
     */
    public void prepare(Context context) {
    }

    /**
     * Hook for subclasses; PluginSticker overrides it to fill every field from a StickerSources
     * entry.
     */
    public void prepareFrom(Context context, String packageName, String logo) {

    }



    public void prepareFromFlag(Context context, String packageName, boolean withPattern) {

    }

    /**
     * Sets only the flag. Subclasses that override this call it first and then load their data.
     */
    public void initialize() {
        initialized = true;
    }

    public String[] getStickerNames() {
        return stickerNames;
    }

    public void setStickerNames(String[] stickerNames) {
        this.stickerNames = stickerNames;
    }

    public String getPackageName() {
        return packageName;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public int getColumnCount() {
        return columnCount;
    }

    public void setColumnCount(int columnCount) {
        this.columnCount = columnCount;
    }

    public int getPageNum() {
        return pageNum;
    }

    public void setPageNum(int pageNum) {
        this.pageNum = pageNum;
    }

    public int getVerticalSpacing() {
        return verticalSpacing;
    }

    public void setEmojiWidth(int emojiWidth) {
        this.emojiWidth = emojiWidth;
    }

    public int getEmojiHeight() {
        return emojiHeight;
    }

    public void setEmojiHeight(int emojiHeight) {
        this.emojiHeight = emojiHeight;
    }

    public int getEmojiWidth() {
        return emojiWidth;
    }

    public void setVerticalSpacing(int verticalSpacing) {
        this.verticalSpacing = verticalSpacing;
    }

    public int getHorizontalSpacing() {
        return horizontalSpacing;
    }

    public void setHorizontalSpacing(int horizontalSpacing) {
        this.horizontalSpacing = horizontalSpacing;
    }

    public int getItemWidth() {
        return itemWidth;
    }

    public void setItemWidth(int itemWidth) {
        this.itemWidth = itemWidth;
    }

    public int getItemHeight() {
        return itemHeight;
    }

    public void setItemHeight(int itemHeight) {
        this.itemHeight = itemHeight;
    }

    public int getPageHeight() {
        return pageHeight;
    }

    public void setPageHeight(int pageHeight) {
        this.pageHeight = pageHeight;
    }

    public int getEditEmojiWidth() {
        return editEmojiWidth;
    }

    public void setEditEmojiWidth(int editEmojiWidth) {
        this.editEmojiWidth = editEmojiWidth;
    }

    public int getEditEmojiHeight() {
        return editEmojiHeight;
    }

    public void setEditEmojiHeight(int editEmojiHeight) {
        this.editEmojiHeight = editEmojiHeight;
    }

    public Resources getResources() {
        return resources;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isNeedBuy() {
        return needBuy;
    }

    public void setNeedBuy(boolean needBuy) {
        this.needBuy = needBuy;
    }

    public int getLogoRes() {
        return logoRes;
    }

    public void setLogoRes(int logoRes) {
        this.logoRes = logoRes;
    }

    public String getLogoPath() {
        return logoPath;
    }

    /**
     * A pack that needs no purchase is always available. A paid pack is available only when
     * visible: needBuy true with visible false gives false.
     */
    public boolean isAvailable() {
        if (isNeedBuy()) {
            return isVisible();
        }
        return true;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public void setInitialized(boolean initialized) {
        this.initialized = initialized;
    }

    public int getBgColor() {
        return bgColor;
    }

    public void setBgColor(int bgColor) {
        this.bgColor = bgColor;
    }

    public boolean isReady() {
        return ready;
    }
}
