/*
 * Carries one gallery item through lists, adapters and screens, and travels between screens as a
 * Parcelable. The selection flag and checkedCount exist only in memory and are never parcelled, so
 * a bean rebuilt from a Parcel starts unselected with a count of 0. Equality and hash follow path,
 * and fall back to uri only when neither bean has a path.
 */
package com.syneno.bean;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One media item of the gallery: a MediaStore row, or a file kept in the secret vault (storage
 * type 1, whose path and uri name the readable copy of the encrypted vault file). Two beans are
 * equal when they name the same file, so lists rebuilt from a query match the beans already held.
 */
public class ThumbnailBean implements Parcelable {
    private Uri uri;
    private String path;
    private String name;
    private int mediaType;
    private String mimeType;
    private long size;
    private int degree;
    private long date;
    private boolean selected;
    private int checkedCount;
    private int storageType;
    private String vaultPath;
    private String origin;
    private String source;
    private String extra;

    public ThumbnailBean() {
    }

    /**
     * Must read the fields in writeToParcel's order; selected and checkedCount are skipped on both
     * sides.
     */
    protected ThumbnailBean(Parcel in) {
        uri = in.readParcelable(Uri.class.getClassLoader());
        path = in.readString();
        name = in.readString();
        mediaType = in.readInt();
        mimeType = in.readString();
        size = in.readLong();
        degree = in.readInt();
        date = in.readLong();
        storageType = in.readInt();
        vaultPath = in.readString();
        origin = in.readString();
        source = in.readString();
        extra = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(uri, flags);
        dest.writeString(path);
        dest.writeString(name);
        dest.writeInt(mediaType);
        dest.writeString(mimeType);
        dest.writeLong(size);
        dest.writeInt(degree);
        dest.writeLong(date);
        dest.writeInt(storageType);
        dest.writeString(vaultPath);
        dest.writeString(origin);
        dest.writeString(source);
        dest.writeString(extra);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ThumbnailBean> CREATOR = new Creator<ThumbnailBean>() {
        @Override
        public ThumbnailBean createFromParcel(Parcel in) {
            return new ThumbnailBean(in);
        }

        @Override
        public ThumbnailBean[] newArray(int size) {
            return new ThumbnailBean[size];
        }
    };

    public Uri getUri() {
        return uri;
    }

    public void setUri(Uri uri) {
        this.uri = uri;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        // Changing path, or changing uri when there is no path, changes equality and hash, so do
        // not change them while the bean is in a set or used as a map key.
        this.path = path;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** 1 is a GIF, 4 a video, other values are still images (see MediaType). */
    public int getMediaType() {
        return mediaType;
    }

    public void setMediaType(int mediaType) {
        this.mediaType = mediaType;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public int getDegree() {
        return degree;
    }

    public void setDegree(int degree) {
        this.degree = degree;
    }

    /** The time the item was taken or added, in milliseconds. */
    public long getTime() {
        return date;
    }

    /**
     * Sets the value that getTime returns.
     */
    public void setDate(long date) {
        this.date = date;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /** How many times the item sits in the collage selection strip. */
    public int getCheckedCount() {
        return checkedCount;
    }

    public void setCheckedCount(int checkedCount) {
        this.checkedCount = checkedCount;
    }

    /** 1 for an item of the secret vault, 0 for a MediaStore item. */
    public int getStorageType() {
        return storageType;
    }

    /**
     * Not worked out from origin, unlike in BitmapBean, so it has to be set together with origin
     * and vaultPath.
     */
    public void setStorageType(int storageType) {
        this.storageType = storageType;
    }

    /** The encrypted file in the vault folder. */
    public String getVaultPath() {
        return vaultPath;
    }

    public void setVaultPath(String vaultPath) {
        this.vaultPath = vaultPath;
    }

    /** For a vault item, its readable copy (as path); empty for media store items. */
    public String getOrigin() {
        return origin;
    }

    public void setOrigin(String origin) {
        this.origin = origin;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // instanceof lets a subclass compare equal to a base bean that has the same path.
        if (!(o instanceof ThumbnailBean)) return false;
        ThumbnailBean other = (ThumbnailBean) o;
        // Once either bean has a path, path alone decides: a bean with a path never equals one
        // without, even if their uris match. For example, two beans with path /a.jpg and different
        // uris are equal.
        if (path != null || other.path != null) return TextUtils.equals(path, other.path);
        // When both paths are null, the beans are equal only if this uri is set and equals the
        // other's; two beans with neither a path nor a uri are equal only when they are the same
        // object.
        return uri != null && uri.equals(other.uri);
    }

    @Override
    public int hashCode() {
        // Mirrors equals by hashing path when present, otherwise uri, otherwise 0, so equal beans
        // always share a hash.
        return path != null ? path.hashCode() : uri != null ? uri.hashCode() : 0;
    }
}
