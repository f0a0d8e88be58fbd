/*
 * Carries one picked media item between screens as a Parcelable. writeToParcel and the Parcel
 * constructor move every field in one fixed order, and CREATOR rebuilds beans from that stream.
 * Identity rests on uri and path alone, so two beans for the same file compare equal whatever
 * their other fields hold. Whether the item belongs to the vault is worked out from origin instead
 * of being stored.
 */
package com.syneno.bean;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Objects;

/** One picked media item handed between screens: where it is and what it is. */
public class BitmapBean implements Parcelable {
    public Uri uri;
    public String path;
    public String name;
    /** Media type: 1 GIF, 4 video, other values stills. */
    public int type;
    public String mimeType;
    public long size;
    public int degree;
    public long duration;
    public int width;
    public int height;
    /** For a vault item, the readable (decrypted) copy. */
    public String origin;
    public String source;
    public String extra;

    public BitmapBean() {
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; adding or moving a field on
     * one side only shifts every later value.
     */
    protected BitmapBean(Parcel in) {
        uri = in.readParcelable(Uri.class.getClassLoader());
        path = in.readString();
        name = in.readString();
        type = in.readInt();
        mimeType = in.readString();
        size = in.readLong();
        degree = in.readInt();
        duration = in.readLong();
        width = in.readInt();
        height = in.readInt();
        origin = in.readString();
        source = in.readString();
        extra = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(uri, flags);
        dest.writeString(path);
        dest.writeString(name);
        dest.writeInt(type);
        dest.writeString(mimeType);
        dest.writeLong(size);
        dest.writeInt(degree);
        dest.writeLong(duration);
        dest.writeInt(width);
        dest.writeInt(height);
        dest.writeString(origin);
        dest.writeString(source);
        dest.writeString(extra);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<BitmapBean> CREATOR = new Creator<BitmapBean>() {
        @Override
        public BitmapBean createFromParcel(Parcel in) {
            return new BitmapBean(in);
        }

        @Override
        public BitmapBean[] newArray(int size) {
            return new BitmapBean[size];
        }
    };

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    /** 1 for an item of the secret vault (it has a readable origin copy), 0 otherwise. */
    public int getStorageType() {
        // Worked out on every call instead of stored, so setting origin is what turns a bean into
        // storage type 1.
        return TextUtils.isEmpty(origin) ? 0 : 1;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof BitmapBean)) {
            return false;
        }
        BitmapBean other = (BitmapBean) o;
        return Objects.equals(uri, other.uri) && Objects.equals(path, other.path);
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, so equal beans share a hash in sets and
        // maps.
        return Objects.hash(uri, path);
    }
}
