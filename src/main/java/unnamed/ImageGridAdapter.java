/*
 * Feeds a RecyclerView grid that mixes image thumbnails with advertisement cells, where each ad's
 * app position is a slot in adapter coordinates. setAdvertisingInfo builds the sorted adPositions
 * array, and getItemCount, getItemViewType and toImagePosition use it to decide which slots are
 * ads and which image index a slot shows. Image cells read and change selection through the
 * ImagePicker instance: a long click enters or leaves multi-select, and single clicks toggle a
 * cover view that marks an image as selected. Taps are reported to an optional
 * OnImageActionListener, and closing an ad removes it and redraws the whole grid.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.lzy.imagepicker.bean.ImageItem;
import com.melvivo.baimiao.R;
import com.melvivo.baimiao.domain.Advertising;
import com.melvivo.baimiao.domain.AdvertisingInfo;
import com.melvivo.baimiao.widget.MyImageView;
import com.melvivo.baimiao.widget.RectFrameLayout;
import com.melvivo.baimiao.widget.RectSimpleDraweeView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

public class ImageGridAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    // view type 常量
    public static final int TYPE_AD = 0;
    public static final int TYPE_IMAGE = 1;
    // 是否显示图片名字
    public boolean showNames;

    // 图片数据列表
    public ArrayList<ImageItem> images = new ArrayList<>();
    // 广告位置信息
    public int[] adPositions;
    // 广告
    public AdvertisingInfo advertisingInfo;
    public Activity activity;
    public int columnCount;
    /**
     * Holds the picker state: multi-select mode, the select limit and the selected items all live
     * there, not in the adapter.
     */
    public ImagePicker selectionManager;
    /**
     * Read in bindImage to decide which covers to show; it starts as the picker's list and can be
     * replaced through setSelectedImages.
     */
    public ArrayList<ImageItem> selectedImages;
    public LayoutInflater inflater;
    public AccessibilityManager accessibilityManager;
    /**
     * May be null; every callback site checks it before calling.
     */
    public OnImageActionListener listener;

    public ImageGridAdapter(Activity activity, ArrayList<ImageItem> images) {
        this.activity = activity;
        // A null or empty list is replaced by a new one, so the caller's empty list is not held.
        if (images == null || images.size() == 0) this.images = new ArrayList<>();
        else this.images = images;
        columnCount = DensityUtils.getColumnCount(this.activity);
        selectionManager = ImagePicker.getInstance();
        selectedImages = selectionManager.getSelectedImages();
        inflater = LayoutInflater.from(activity);
        accessibilityManager = (AccessibilityManager) this.activity.getSystemService(Context.ACCESSIBILITY_SERVICE);
        // Read once from preferences here; setShowNames changes it later without triggering a
        // refresh.
        showNames = PrefsHelper.getBoolean("data_setting_main_show", false);
    }

    /**
     * Linear search for the ad whose app position equals this adapter position; returns null when
     * there are no ads or none matches. With duplicate positions the first in list order wins.
     */
    private Advertising getAdvertisingAt(int position){
        if (advertisingInfo != null && advertisingInfo.getValue().size() > 0){
            for (Advertising advertising : advertisingInfo.getValue()){
                if (advertising.getAppPosition() == position) return advertising;
            }
        }
        return null;
    }

    /**
     * Maps an adapter position to an index into images by subtracting the ads placed before it.
     * Example: ads at {2, 5} and position 6 skip two slots, giving image 4; position 3 skips one,
     * giving image 2. A null adPositions means no ads, so positions map one to one.
     */
    private int toImagePosition(int position){
        if (adPositions == null) return position;
        int skipNum = 0;
        for (int i = 0; i < adPositions.length; i++){
            if (adPositions[i] < position) skipNum++;
        }
        return position - skipNum;
    }

    /**
     * Drops every ad at this position, duplicates included, then rebuilds adPositions in ascending
     * order the same way setAdvertisingInfo does and redraws everything.
     */
    private void removeAdvertising(int position){
        if (advertisingInfo != null && advertisingInfo.getValue().size() > 0){
            // The iterator's own remove is used because removing through the list inside a
            // for-each loop would throw ConcurrentModificationException.
            for (Iterator<Advertising> iterator = advertisingInfo.getValue().iterator(); iterator.hasNext();){
                Advertising advertising = iterator.next();
                if (advertising.getAppPosition() == position) iterator.remove();
            }
            // When the last ad is gone adPositions becomes an empty array rather than null, so
            // toImagePosition subtracts nothing and getItemCount adds no ads.
            int size = advertisingInfo.getValue().size();
            adPositions = new int[size];
            for (int i = 0; i < size; i++) {
                adPositions[i] = advertisingInfo.getValue().get(i).getAppPosition();
            }
            Arrays.sort(adPositions);
            notifyDataSetChanged();
        }
    }

    @Override
    public int getItemCount() {
        int size = images.size();
        int adNum = 0;
        // An ad counts only if its position is below the image count plus the ads counted before it.
        // Example: 10 images with ads at {2, 15} give 11 items.
        if (adPositions != null && advertisingInfo.getValue().size() > 0) {
            // The ascending order matters: each ad counted raises the bound for the next one.
            // Example: with 10 images, ads at {2, 10} give 12 items, because the first ad lifts
            // the bound to 11 and lets the second fit.
            for (int position : adPositions) {
                if (position < size + adNum) adNum++;
            }
        }
        return images != null ? size + adNum : 0;
    }

    /**
     * Indexes at or past the end give null.
     */
    public ImageItem getImageItem(int position) {
        if (position >= images.size()) return null;
        return images.get(position);
    }

    public void setOnImageActionListener(OnImageActionListener listener){
        this.listener = listener;
    }

    public void setShowNames(boolean showNames) {
        this.showNames = showNames;
    }

    /**
     * oldSize is the count the caller last saw and needFresh forces a reload; a null or empty list
     * only triggers a refresh and keeps the current images.
     */
    public void updateImages(ArrayList<ImageItem> images, int oldSize, boolean needFresh){
        if (images == null || images.size() == 0) notifyDataSetChanged();
        else {
            // Growth without a forced refresh always takes the new list.
            if (oldSize < images.size() && !needFresh) {
                this.images = images;
                notifyDataSetChanged();
                return;
            }
            // Same length and same last path count as no change, so nothing is redrawn. Example:
            // 20 old images and 20 new ones ending in the same path return here.
            if (this.images.size() == images.size()
                    && this.images.get(this.images.size() - 1).path.equals(images.get(images.size() - 1).path)) {
                return;
            }
            // Any other case, such as a shrink or a changed last image, replaces the list.
            this.images = images;
            notifyDataSetChanged();
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Any type other than TYPE_AD falls through to an image cell.
        switch (viewType){
            case TYPE_AD:
                return new AdViewHolder(inflater.inflate(R.layout.adapter_main_image_list_ad_item, parent, false));
            case TYPE_IMAGE:
                break;
        }
        return new ImageViewHolder(inflater.inflate(R.layout.adapter_main_image_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Image cells get an index into images; ad cells keep the adapter position because ads are
        // keyed by it.
        if (holder instanceof ImageViewHolder){
            ((ImageViewHolder) holder).bindImage(toImagePosition(position));
        } else if (holder instanceof AdViewHolder){
            ((AdViewHolder) holder).bindAd(position);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // A slot is an ad when some ad's app position equals it; this must agree with
        // toImagePosition and getItemCount so that ad and image counts line up.
        if (advertisingInfo != null && advertisingInfo.getValue().size() > 0){
            for (Advertising advertising : advertisingInfo.getValue()){
                if (advertising.getAppPosition() == position){
                    return TYPE_AD;
                }
            }
        }
        return TYPE_IMAGE;
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so they move whenever ads or images are inserted or removed.
        return position;
    }

    /**
     * Does not notify, so callers refresh afterwards. adPositions is rebuilt for a non-empty list,
     * kept ascending, and cleared otherwise.
     */
    public void setAdvertisingInfo(AdvertisingInfo advertisingInfo) {
        this.advertisingInfo = advertisingInfo;
        if (advertisingInfo != null && advertisingInfo.getValue().size() > 0) {
            int size = advertisingInfo.getValue().size();
            adPositions = new int[size];
            for (int i = 0; i < size; i++) {
                adPositions[i] = advertisingInfo.getValue().get(i).getAppPosition();
            }
            Arrays.sort(adPositions);
        } else {
            adPositions = null;
        }
    }

    public void setSelectedImages(ArrayList<ImageItem> selectedImages) {
        // Nothing is notified here, so callers refresh afterwards for covers to match.
        this.selectedImages = selectedImages;
    }

    /**
     * 图片的ViewHolder
     */
    public class ImageViewHolder extends RecyclerView.ViewHolder{

        public View itemView;

        public RectSimpleDraweeView thumbView;

        public RectFrameLayout coverLayout;

        public TextView nameView;

        public ImageViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            thumbView = itemView.findViewById(R.id.iv_thumb);
            coverLayout = itemView.findViewById(R.id.iv_cover);
            nameView = itemView.findViewById(R.id.iv_name);
        }

        /**
         * position is an image index, already mapped from the adapter slot.
         */
        public void bindImage(int position){
            ImageItem item = getImageItem(position);
            // An out-of-range index leaves the recycled cell showing whatever it held before.
            if (item == null) return;

            // addTime is in seconds, so it is multiplied by 1000 for Date, and position + 1 gives
            // a 1-based number. Example: addTime 60 becomes 60000 ms, one minute after the epoch.
            String imageLocationTip = String.format(activity.getString(R.string.talkback_image_location),
                    position + 1, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(item.addTime * 1000L)));
            thumbView.setContentDescription(imageLocationTip);
            thumbView.setOnClickListener(new SingleClickListener() {
                @Override
                public void onSingleClick(View v) {
                    // In multi-select the cover's visibility is the selection mark, so it is
                    // flipped first and the new state is then checked.
                    if (selectionManager.isMultiMode()){
                        if (coverLayout.getVisibility() == View.VISIBLE) coverLayout.setVisibility(View.GONE);
                        else coverLayout.setVisibility(View.VISIBLE);
                        int maxCount = selectionManager.getSelectLimit();
                        // The limit is checked only when the cover has just turned on. Example:
                        // with a limit of 50 and 50 items selected, a 51st tap shows the toast,
                        // hides the cover again and adds nothing to the selection.
                        if (coverLayout.getVisibility() == View.VISIBLE && selectedImages.size() >= maxCount) {
                            // 已经大于最大允许数量，提示应该呈现成未选中状态
                            Toast.makeText(activity.getApplicationContext(),
                                    activity.getString(R.string.ip_select_limit, maxCount), Toast.LENGTH_SHORT).show();
                            coverLayout.setVisibility(View.GONE);
                        } else selectionManager.addSelectedImageItem(position, item, coverLayout.getVisibility() == View.VISIBLE);

                        // Announces the new state to screen readers; the same selected or
                        // unselected text then becomes the thumbnail's description whether or not
                        // accessibility is on.
                        if (accessibilityManager != null && accessibilityManager.isEnabled()){
                            AccessibilityEvent event = AccessibilityEvent.obtain();
                            event.setEventType(AccessibilityEvent.TYPE_ANNOUNCEMENT);
                            event.setClassName(getClass().getName());
                            event.setPackageName(activity.getPackageName());
                            event.getText().add(String.format(activity.getString(coverLayout.getVisibility() == View.VISIBLE ?
                                    R.string.talkback_string_selected : R.string.talkback_string_unselected),
                                    String.format(activity.getString(R.string.talkback_image_location), position + 1,
                                            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(item.addTime * 1000L)))));
                            accessibilityManager.sendAccessibilityEvent(event);
                        }
                        thumbView.setContentDescription(String.format(activity.getString(coverLayout.getVisibility() == View.VISIBLE ?
                                        R.string.talkback_string_selected : R.string.talkback_string_unselected),
                                String.format(activity.getString(R.string.talkback_image_location), position + 1,
                                        new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(item.addTime * 1000L)))));

                    } else coverLayout.setVisibility(View.GONE);
                    // The listener hears every tap, in either mode and even when the limit blocked
                    // the selection.
                    if (listener != null) {
                        listener.onImageClick(itemView, item, position);
                    }
                }
            });

            thumbView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // A long click in multi-select leaves it: the selection is cleared and every
                    // cell is redrawn so all covers hide.
                    if (selectionManager.isMultiMode()){
                        coverLayout.setVisibility(View.GONE);
                        selectionManager.setMultiMode(false);
                        selectionManager.clearSelectedImages();
                        notifyDataSetChanged();
                    } else {
                        if (accessibilityManager != null && accessibilityManager.isEnabled()){
                            AccessibilityEvent event = AccessibilityEvent.obtain();
                            event.setEventType(AccessibilityEvent.TYPE_ANNOUNCEMENT);
                            event.setClassName(getClass().getName());
                            event.setPackageName(activity.getPackageName());
                            event.getText().add(String.format(activity.getString(R.string.talkback_string_selected),
                                    String.format(activity.getString(R.string.talkback_image_location), position + 1,
                                            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(item.addTime * 1000L)))));
                            accessibilityManager.sendAccessibilityEvent(event);
                        }
                        thumbView.setContentDescription(String.format(activity.getString(R.string.talkback_string_selected),
                                String.format(activity.getString(R.string.talkback_image_location), position + 1,
                                        new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(item.addTime * 1000L)))));

                        // Entering multi-select starts a fresh selection capped at 50, with this
                        // image as its first item.
                        selectionManager.clearSelectedImages();
                        selectionManager.setMultiMode(true);
                        selectionManager.setSelectLimit(50);
                        coverLayout.setVisibility(View.VISIBLE);
                        selectionManager.addSelectedImageItem(position, item, true);
                    }
                    if (listener != null) {
                        listener.onImageLongClick(itemView, item, position);
                    }
                    // Returning true consumes the long press so no single click follows it.
                    return true;
                }
            });

            if (showNames) {
                nameView.setVisibility(View.VISIBLE);
                nameView.setText(item.name);
            } else nameView.setVisibility(View.GONE);

            // Cells are recycled, so the cover is reset on every bind from whether selectedImages
            // contains the item; outside multi-select it is always hidden.
            if (selectionManager.isMultiMode()){
                if (selectedImages.contains(item)) {
                    if (coverLayout.getVisibility() != View.VISIBLE) coverLayout.setVisibility(View.VISIBLE);
                } else {
                    if (coverLayout.getVisibility() != View.GONE) coverLayout.setVisibility(View.GONE);
                }
            } else {
                if (coverLayout.getVisibility() != View.GONE) coverLayout.setVisibility(View.GONE);
            }
            ImageLoader2.getInstance().load(ImageLoader2.newRequest(thumbView, item.path, 300, 400));
        }

    }

    /**
     * 广告的ViewHolder
     */
    public class AdViewHolder extends RecyclerView.ViewHolder{

        public View itemView;

        public RectSimpleDraweeView thumbView;

        public MyImageView closeButton;

        public AdViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            this.thumbView = itemView.findViewById(R.id.iv_thumb);
            this.closeButton = itemView.findViewById(R.id.ad_close);
        }

        /**
         * position is the adapter slot, used both to find the ad and to remove it.
         */
        public void bindAd(final int position){
           final Advertising advertising = getAdvertisingAt(position);

            thumbView.setOnClickListener(new SingleClickListener() {
                @Override
                public void onSingleClick(View v) {
                    if (listener != null){
                        listener.onAdClick(itemView, advertising, position);
                    }
                }
            });

            closeButton.setOnClickListener(new SingleClickListener() {
                @Override
                public void onSingleClick(View v) {
                    // Removes every ad at this slot and redraws the grid; the images behind it
                    // move up a slot while the remaining ads keep their app positions.
                    removeAdvertising(position);
                }
            });
            ImageLoader2.getInstance().load(ImageLoader2.newRequest(thumbView, advertising.getThumb()));
        }

    }

    /**
     * Image callbacks receive an index into images, while onAdClick receives the adapter position.
     */
    public interface OnImageActionListener{
        void onImageClick(View view, ImageItem imageItem, int position);
        void onAdClick(View view, Advertising advertising, int position);
        void onImageLongClick(View view, ImageItem imageItem, int position);
    }

}
