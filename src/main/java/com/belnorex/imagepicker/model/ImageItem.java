/*
 * Holds one media-store row's id, display name and file path, and carries it between activities as
 * a Parcelable.
 */
package com.belnorex.imagepicker.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One picture or video of the device, as the picker returns it.
 */
public class ImageItem implements Parcelable {
    private long id;
    private String name;
    private String path;

    public ImageItem(long id, String name, String path) {
        this.id = id;
        this.name = name;
        this.path = path;
    }

    /**
     * Reads the fields in the same order writeToParcel writes them (id, name, path); changing one
     * order without the other breaks unparcelling.
     */
    protected ImageItem(Parcel in) {
        id = in.readLong();
        name = in.readString();
        path = in.readString();
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /** The absolute path of the file. */
    public String getPath() {
        return path;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(name);
        dest.writeString(path);
    }

    /**
     * Lets Android rebuild items, and arrays of them, from a parcel, as
     * getParcelableArrayListExtra needs.
     */
    public static final Creator<ImageItem> CREATOR = new Creator<ImageItem>() {
        @Override
        public ImageItem createFromParcel(Parcel in) {
            return new ImageItem(in);
        }

        @Override
        public ImageItem[] newArray(int size) {
            return new ImageItem[size];
        }
    };
}
