/*
 * Describes one folder for the folder list. Its identity and cover are fixed at construction,
 * while the item count, the cached item list and the selection flag are set later. The count and
 * the cached list are kept separately, so a folder that has changed is found by comparing the two
 * instead of reading its items again on every open.
 */
package com.syneno.bean;

import java.util.ArrayList;

/**
 * A media folder (a MediaStore bucket): its name, directory, item count, cover and, once opened,
 * its items.
 */
public class FolderBean {
    private String bucketId;
    private String dirPath;
    private String name;
    private int count;
    private ThumbnailBean cover;
    private ArrayList<ThumbnailBean> photos;
    private boolean selected;

    public FolderBean(String bucketId, String dirPath, String name, ThumbnailBean cover) {
        this.bucketId = bucketId;
        this.dirPath = dirPath;
        this.name = name;
        this.cover = cover;
    }

    public String getBucketId() {
        return bucketId;
    }

    public String getDirPath() {
        return dirPath;
    }

    public String getName() {
        return name;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    /** The newest item, shown as the folder's picture. */
    public ThumbnailBean getCover() {
        return cover;
    }

    public ArrayList<ThumbnailBean> getPhotos() {
        return photos;
    }

    public void setPhotos(ArrayList<ThumbnailBean> photos) {
        this.photos = photos;
    }

    /** True when the cached items no longer match the folder's count, so they must be read again. */
    public boolean isOutdated() {
        // Having no cached list counts as not outdated. For example, count 12 with 10 cached items
        // is outdated, and so is count 0 with any cached item.
        return photos != null && photos.size() != count;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
