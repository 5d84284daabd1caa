// Stand-in for com.lzy.imagepicker.bean.ImageFolder of the app's fork of the lzy ImagePicker library (not served by any registry); the fork's folder is Serializable and Parcelable.
package com.lzy.imagepicker.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A folder of images: its name, its path and the images in it (never null).
 */
public class ImageFolder implements Serializable, Parcelable {

    public String name;
    public String path;
    public ImageItem cover;
    public ArrayList<ImageItem> images = new ArrayList<>();

    public ImageFolder() {
    }

    @SuppressWarnings("unchecked")
    protected ImageFolder(Parcel in) {
        name = in.readString();
        path = in.readString();
        cover = (ImageItem) in.readSerializable();
        ArrayList<ImageItem> list = (ArrayList<ImageItem>) in.readSerializable();
        images = list == null ? new ArrayList<ImageItem>() : list;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(path);
        dest.writeSerializable(cover);
        dest.writeSerializable(images);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ImageFolder> CREATOR = new Creator<ImageFolder>() {
        @Override
        public ImageFolder createFromParcel(Parcel in) {
            return new ImageFolder(in);
        }

        @Override
        public ImageFolder[] newArray(int size) {
            return new ImageFolder[size];
        }
    };

    /** Two folders are the same when path and name match. */
    @Override
    public boolean equals(Object o) {
        if (o instanceof ImageFolder) {
            ImageFolder other = (ImageFolder) o;
            return this.path != null && this.path.equalsIgnoreCase(other.path)
                    && (this.name == null ? other.name == null : this.name.equalsIgnoreCase(other.name));
        }
        return super.equals(o);
    }

    @Override
    public int hashCode() {
        return path == null ? 0 : path.toLowerCase().hashCode();
    }

    @Override
    public String toString() {
        return "ImageFolder{name='" + name + "', path='" + path + "', images=" + (images == null ? 0 : images.size()) + "}";
    }
}
