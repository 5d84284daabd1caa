package unnamed;

import android.app.Activity;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.lzy.imagepicker.bean.ImageItem;

import java.io.File;
import java.util.ArrayList;

/**
 * The page images under a folder's joined result (RecognizeResult's preview list): one image per
 * row, screen wide, the height following the image's aspect. Each row shows the crop when its
 * file exists, otherwise the image itself, turned by its EXIF orientation.
 */
public class ImagePreviewAdapter extends RecyclerView.Adapter<ImagePreviewAdapter.PreviewHolder> {

    public Activity activity;
    public ArrayList<ImageItem> items;
    public int screenWidth;

    public ImagePreviewAdapter(Activity activity, ArrayList<ImageItem> items) {
        this.activity = activity;
        this.items = items == null ? new ArrayList<ImageItem>() : items;
        screenWidth = AppUtils.getScreenWidth(activity);
    }

    @NonNull
    @Override
    public PreviewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        SubsamplingScaleImageView imageView = new SubsamplingScaleImageView(activity);
        imageView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Rows scroll with the list, so the images themselves are neither panned nor zoomed.
        imageView.setPanEnabled(false);
        imageView.setZoomEnabled(false);
        imageView.setMinimumScaleType(SubsamplingScaleImageView.SCALE_TYPE_START);
        return new PreviewHolder(imageView);
    }

    @Override
    public void onBindViewHolder(@NonNull PreviewHolder holder, int position) {
        ImageItem item = items.get(position);
        String path = getDisplayPath(item);
        boolean cropped = path != null && path.equals(item.croppedPath);
        int width = cropped ? item.croppedWidth : item.width;
        int height = cropped ? item.croppedHeight : item.height;
        int rotation = ImageUtils.getRotationDegree(path) % 360;
        if (rotation == 90 || rotation == 270) {
            int swap = width;
            width = height;
            height = swap;
        }
        ViewGroup.LayoutParams params = holder.imageView.getLayoutParams();
        params.height = width > 0 && height > 0 ? screenWidth * height / width : screenWidth;
        holder.imageView.setLayoutParams(params);
        holder.imageView.setOrientation(rotation);
        if (path != null) {
            holder.imageView.setImage(ImageSource.uri(path));
        } else {
            holder.imageView.recycle();
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * An existing crop, then an existing path, then originPath (null when none is set).
     */
    private static String getDisplayPath(ImageItem item) {
        if (!AppUtils.isEmpty(item.croppedPath) && new File(item.croppedPath).exists()) {
            return item.croppedPath;
        }
        if (!AppUtils.isEmpty(item.path) && new File(item.path).exists()) {
            return item.path;
        }
        return AppUtils.isEmpty(item.originPath) ? null : item.originPath;
    }

    public static class PreviewHolder extends RecyclerView.ViewHolder {
        public SubsamplingScaleImageView imageView;

        public PreviewHolder(SubsamplingScaleImageView itemView) {
            super(itemView);
            imageView = itemView;
        }
    }
}
