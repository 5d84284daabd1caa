// Stand-in for com.lzy.imagepicker.bean.ImageFolderAbandon of the app's fork of the lzy ImagePicker library (not served by any registry).
package com.lzy.imagepicker.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The folders the user left out of the album (stored as JSON).
 */
public class ImageFolderAbandon implements Serializable {

    public List<ImageFolder> imageFolders = new ArrayList<>();

    public List<ImageFolder> getImageFolders() {
        return imageFolders == null ? new ArrayList<ImageFolder>() : imageFolders;
    }

    public void setImageFolders(List<ImageFolder> imageFolders) {
        this.imageFolders = imageFolders;
    }

    @Override
    public String toString() {
        return "ImageFolderAbandon{imageFolders=" + imageFolders + "}";
    }
}
