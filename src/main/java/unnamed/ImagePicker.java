package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import com.lzy.imagepicker.bean.ImageFolder;
import com.lzy.imagepicker.bean.ImageItem;
import com.lzy.imagepicker.loader.ImageLoader;
import com.lzy.imagepicker.view.CropImageView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The shared picker state: the loaded folders, the current folder, the selected images and the
 * picker options (limits, crop, camera). The album grid, the picker screen and the camera's ID-card
 * pick all read and change this one instance.
 */
public class ImagePicker {

    private static volatile ImagePicker instance;

    private final ArrayList<ImageItem> selectedImages = new ArrayList<>();
    private final List<ImagePickerListener> listeners = new ArrayList<>();
    private List<ImageFolder> imageFolders = new ArrayList<>();
    private int currentFolderPosition = 0;
    private boolean multiMode = true;
    private int selectLimit = 9;
    private int minSelectLimit = 0;
    private boolean showCamera = true;
    private boolean crop = true;
    private CropImageView.Style cropStyle = CropImageView.Style.RECTANGLE;
    private int outputX = 800;
    private int outputY = 800;
    private int focusWidth = 280;
    private int focusHeight = 280;
    private ImageLoader imageLoader;
    private File takeImageFile;

    public interface ImagePickerListener {
        void onImageSelected(int position, ImageItem item, boolean isAdd);
    }

    private ImagePicker() {
    }

    public static ImagePicker getInstance() {
        if (instance == null) {
            synchronized (ImagePicker.class) {
                if (instance == null) {
                    instance = new ImagePicker();
                }
            }
        }
        return instance;
    }

    /** Drops the listeners, the folders and the selection. */
    public void clear() {
        listeners.clear();
        selectedImages.clear();
        imageFolders = new ArrayList<>();
        currentFolderPosition = 0;
    }

    public void addListener(ImagePickerListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(ImagePickerListener listener) {
        listeners.remove(listener);
    }

    public boolean isMultiMode() {
        return multiMode;
    }

    public void setMultiMode(boolean multiMode) {
        this.multiMode = multiMode;
    }

    public int getSelectLimit() {
        return selectLimit;
    }

    public void setSelectLimit(int selectLimit) {
        this.selectLimit = selectLimit;
    }

    public int getMinSelectLimit() {
        return minSelectLimit;
    }

    public void setMinSelectLimit(int minSelectLimit) {
        this.minSelectLimit = minSelectLimit;
    }

    public void setShowCamera(boolean showCamera) {
        this.showCamera = showCamera;
    }

    public void setCrop(boolean crop) {
        this.crop = crop;
    }

    public void setCropStyle(CropImageView.Style cropStyle) {
        this.cropStyle = cropStyle;
    }

    public void setOutputX(int outputX) {
        this.outputX = outputX;
    }

    public void setOutputY(int outputY) {
        this.outputY = outputY;
    }

    public void setFocusWidth(int focusWidth) {
        this.focusWidth = focusWidth;
    }

    public void setFocusHeight(int focusHeight) {
        this.focusHeight = focusHeight;
    }

    public void setImageLoader(ImageLoader imageLoader) {
        this.imageLoader = imageLoader;
    }

    /** The file the last camera request writes its photo to, or null before any request. */
    public File getTakeImageFile() {
        return takeImageFile;
    }

    public void setImageFolders(List<ImageFolder> imageFolders) {
        this.imageFolders = imageFolders == null ? new ArrayList<ImageFolder>() : imageFolders;
    }

    public void setCurrentFolderPosition(int position) {
        this.currentFolderPosition = position;
    }

    /** The images of the current folder, or null when no folder is loaded. */
    public ArrayList<ImageItem> getCurrentImages() {
        if (imageFolders == null || currentFolderPosition < 0 || currentFolderPosition >= imageFolders.size()) {
            return null;
        }
        return imageFolders.get(currentFolderPosition).images;
    }

    /** The live selection list; callers may keep it, as it is never replaced. */
    public ArrayList<ImageItem> getSelectedImages() {
        return selectedImages;
    }

    /** Replaces the selection with the given images. */
    public void setSelectedImages(ArrayList<ImageItem> images) {
        if (images == null || images == selectedImages) {
            return;
        }
        selectedImages.clear();
        selectedImages.addAll(images);
    }

    public void clearSelectedImages() {
        selectedImages.clear();
    }

    /** Adds or removes one image and tells the listeners. */
    public void addSelectedImageItem(int position, ImageItem item, boolean isAdd) {
        if (isAdd) {
            if (!selectedImages.contains(item)) {
                selectedImages.add(item);
            }
        } else {
            selectedImages.remove(item);
        }
        for (ImagePickerListener listener : new ArrayList<>(listeners)) {
            listener.onImageSelected(position, item, isAdd);
        }
    }

    /**
     * Opens the system camera, which writes the photo to a new file in the public pictures folder
     * (or the app's own pictures folder when that is not writable). The result comes back to the
     * activity under requestCode.
     */
    public void takePicture(Activity activity, int requestCode) {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        takePictureIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (takePictureIntent.resolveActivity(activity.getPackageManager()) == null) {
            return;
        }
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        if (dir == null || !(dir.exists() || dir.mkdirs()) || !dir.canWrite()) {
            dir = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        }
        String name = "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.CHINA).format(new Date()) + ".jpg";
        takeImageFile = new File(dir, name);
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileProvider", takeImageFile);
            takePictureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            uri = Uri.fromFile(takeImageFile);
        }
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        activity.startActivityForResult(takePictureIntent, requestCode);
    }
}
