/*
 * Feeds a RecyclerView with history records interleaved with ad rows, and translates between
 * adapter positions and history indexes. setAdvertisingInfo turns the ad list into a sorted
 * position array. adCount, getItemType and getRealPosition all derive their answers from that
 * array and the current history size, so both are changed only through setters that call
 * notifyDataSetChanged. Bound history rows wire their clicks either to toggle a check in select
 * mode or to call the listeners. Check state lives in checkedStates, which the holders write and
 * callers read back through getCheckedStates; both removal methods drop the removed ids from it.
 */
package unnamed;

import android.app.Activity;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.lzy.imagepicker.bean.ImageFolder;
import com.lzy.imagepicker.bean.ImageItem;
import com.melvivo.baimiao.R;
import com.melvivo.baimiao.domain.Advertising;
import com.melvivo.baimiao.domain.AdvertisingInfo;
import com.melvivo.baimiao.domain.RecognizeHistoryInfo;
import com.melvivo.baimiao.domain.RecognizeHistoryItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Rows of the recognition history, with ads mixed in. Ads sit at their app position, counted in
 * adapter positions; history rows are found by their index in the history list. Item listeners get
 * that index, the ad listener gets the adapter position. Checked states are keyed by the history
 * item's id. Payload 1 rebinds one row, payload 2 only its check mark.
 */
public class RecognizeHistoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The values getItemType returns; onCreateViewHolder picks the ad or history layout by them.
     */
    public static final int TYPE_AD = 0;
    public static final int TYPE_ITEM = 1;

    public Activity activity;
    public LayoutInflater inflater;
    /**
     * Never null: the constructor and setHistoryInfo replace null with an empty
     * RecognizeHistoryInfo, so itemCount reads it without a check.
     */
    public RecognizeHistoryInfo historyInfo;
    public AdvertisingInfo advertisingInfo;
    /**
     * Ascending app positions of the ads, or null without ads.
     */
    public int[] adPositions;
    /**
     * While true, row clicks toggle checks instead of calling itemClickListener or
     * itemDetailListener, and bindCheck shows the checkbox in place of the detail view.
     */
    public boolean selectMode = false;
    /**
     * Keyed by item id, not position, so a check stays with its record when rows above it are
     * removed or ads shift it.
     */
    public final SparseBooleanArray checkedStates = new SparseBooleanArray();

    /**
     * Called on a thumbnail click outside select mode, with the history index.
     */
    public OnItemClickListener itemClickListener;
    /**
     * Called on a click on the row or its detail view outside select mode, with the history index.
     */
    public OnItemClickListener itemDetailListener;
    /**
     * Called on an ad thumbnail click, with the adapter position.
     */
    public OnItemClickListener adClickListener;
    public OnItemCheckListener itemCheckListener;

    public RecognizeHistoryAdapter(Activity activity, RecognizeHistoryInfo historyInfo) {
        this.activity = activity;
        this.inflater = LayoutInflater.from(activity);
        this.historyInfo = historyInfo == null ? new RecognizeHistoryInfo() : historyInfo;
    }

    public void setHistoryInfo(RecognizeHistoryInfo historyInfo) {
        this.historyInfo = historyInfo == null ? new RecognizeHistoryInfo() : historyInfo;
        notifyDataSetChanged();
    }

    /**
     * Null or an empty list removes the ads.
     */
    public void setAdvertisingInfo(AdvertisingInfo advertisingInfo) {
        this.advertisingInfo = advertisingInfo;
        // A null info, a null value list and an empty one all take the else branch and clear
        // adPositions.
        if (advertisingInfo != null && advertisingInfo.getValue() != null && advertisingInfo.getValue().size() > 0) {
            int size = advertisingInfo.getValue().size();
            adPositions = new int[size];
            for (int i = 0; i < size; i++) {
                adPositions[i] = advertisingInfo.getValue().get(i).getAppPosition();
            }
            // The sort is required because getItemType and getRealPosition read only the first
            // adCount() entries. That is correct only if the shown ads are the smallest positions,
            // which holds once the array is ascending.
            Arrays.sort(adPositions);
        } else {
            adPositions = null;
        }
        notifyDataSetChanged();
    }

    public SparseBooleanArray getCheckedStates() {
        return checkedStates;
    }

    /**
     * Turning select mode on or off starts with nothing checked.
     */
    public void setSelectMode(boolean selectMode) {
        this.selectMode = selectMode;
        // Checks are cleared both on entering and on leaving select mode.
        checkedStates.clear();
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.itemClickListener = listener;
    }

    public void setOnItemDetailListener(OnItemClickListener listener) {
        this.itemDetailListener = listener;
    }

    public void setOnAdClickListener(OnItemClickListener listener) {
        this.adClickListener = listener;
    }

    public void setOnItemCheckListener(OnItemCheckListener listener) {
        this.itemCheckListener = listener;
    }

    private int itemCount() {
        return historyInfo.getItems().size();
    }

    /**
     * The number of ads shown: an ad counts only when its position lies inside the list, so an ad
     * is never the last row. For example, 10 rows with ads at {2, 15} give 11 rows.
     */
    private int adCount() {
        if (adPositions == null) {
            return 0;
        }
        int count = 0;
        int size = itemCount();
        for (int position : adPositions) {
            // Each shown ad lengthens the list by one, so a later ad can still fit. With 3 rows
            // and ads at {1, 3}, 1 < 3 gives count 1 and 3 < 4 gives count 2, for 5 rows. An ad at
            // 4 in place of 3 fails 4 < 4 and is dropped, because it would be the last row.
            if (position < size + count) {
                count++;
            }
        }
        return count;
    }

    private Advertising getAdvertisingAt(int position) {
        // Without ad info the ad holder loads no picture.
        if (advertisingInfo == null || advertisingInfo.getValue() == null) {
            return null;
        }
        for (Advertising advertising : advertisingInfo.getValue()) {
            // Returns the first ad whose app position equals this adapter position.
            if (advertising.getAppPosition() == position) {
                return advertising;
            }
        }
        return null;
    }

    @Override
    public int getItemCount() {
        return itemCount() + adCount();
    }

    /**
     * 0 for an ad row, 1 for a history row.
     */
    public int getItemType(int position) {
        // Positions at or past the end are reported as history rows.
        if (adPositions != null && position < getItemCount()) {
            int shown = adCount();
            // After the sort, the first `shown` entries are exactly the ads that fit, so ads that
            // did not fit never claim a row.
            for (int i = 0; i < shown; i++) {
                if (adPositions[i] == position) {
                    return TYPE_AD;
                }
            }
        }
        return TYPE_ITEM;
    }

    @Override
    public int getItemViewType(int position) {
        return getItemType(position);
    }

    /**
     * The index in the history list of an adapter position: the position less the ads before it.
     * Example: ads at {2, 5}, position 6 gives index 4.
     */
    public int getRealPosition(int position) {
        if (adPositions == null) {
            return position;
        }
        int skip = 0;
        int shown = adCount();
        for (int i = 0; i < shown; i++) {
            // Strictly less: an ad at the position itself is not before it. Passing an ad's own
            // position therefore gives the index of the history row that follows it.
            if (adPositions[i] < position) {
                skip++;
            }
        }
        return position - skip;
    }

    /**
     * Removes the history row at this adapter position.
     */
    public void removeItem(int position) {
        // Ad rows cannot be removed this way.
        if (getItemType(position) == TYPE_AD) {
            return;
        }
        int index = getRealPosition(position);
        // A position whose index falls outside the history list is ignored.
        if (index < 0 || index >= itemCount()) {
            return;
        }
        RecognizeHistoryItem item = historyInfo.getItems().remove(index);
        // Dropping the id keeps checkedStates from reporting a record that is gone.
        checkedStates.delete(item.getId());
        notifyDataSetChanged();
    }

    /**
     * Removes the rows with these ids.
     */
    public void deleteItems(int[] ids) {
        if (ids == null) {
            return;
        }
        List<Integer> idList = new ArrayList<>();
        for (int id : ids) {
            idList.add(id);
            // The check is dropped for every given id, even one that matches no record.
            checkedStates.delete(id);
        }
        // Removing through the iterator is what lets the list shrink while it is being walked;
        // removing through the list itself would throw ConcurrentModificationException.
        for (Iterator<RecognizeHistoryItem> iterator = historyInfo.getItems().iterator(); iterator.hasNext(); ) {
            if (idList.contains(iterator.next().getId())) {
                iterator.remove();
            }
        }
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == TYPE_AD) {
            return new AdViewHolder(inflater.inflate(R.layout.adapter_recognize_history_ad_item, parent, false));
        }
        return new HistoryViewHolder(inflater.inflate(R.layout.adapter_recognize_history_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position, @NonNull List<Object> payloads) {
        // Payload 2 only redraws the check mark.
        if (holder instanceof HistoryViewHolder && payloads.size() > 0 && Integer.valueOf(2).equals(payloads.get(0))) {
            ((HistoryViewHolder) holder).bindCheck(getRealPosition(position));
            return;
        }
        // Payload 1, any other payload and an empty payload list all fall through to a full bind;
        // only the first payload is examined.
        onBindViewHolder(holder, position);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // History holders get the history index, while ad holders keep the adapter position,
        // because ads are matched by app position.
        if (holder instanceof HistoryViewHolder) {
            ((HistoryViewHolder) holder).bind(getRealPosition(position));
        } else if (holder instanceof AdViewHolder) {
            ((AdViewHolder) holder).bind(position);
        }
    }

    /**
     * The picture a row shows: the cropped image when there is one, else the image; for a
     * multi-page record its first page.
     */
    private ImageItem getCoverImage(RecognizeHistoryItem item) {
        try {
            // Scan types 2 and 3 store an ImageFolder as JSON, and the cover is its first image;
            // every other type stores a single ImageItem.
            if (item.getScan_type() == 2 || item.getScan_type() == 3) {
                ImageFolder folder = new Gson().fromJson(item.getJson_image_string(), ImageFolder.class);
                if (folder != null && folder.images != null && folder.images.size() > 0) {
                    return folder.images.get(0);
                }
                // A folder with no images yields no cover, and bind then clears the thumbnail.
                return null;
            }
            return new Gson().fromJson(item.getJson_image_string(), ImageItem.class);
        } catch (Exception e) {
            // Malformed JSON is logged rather than thrown, and the row is shown without a picture.
            Logger.logException(e);
            return null;
        }
    }

    private String getTitle(RecognizeHistoryItem item) {
        switch (item.getScan_type()) {
            case 1:
                return activity.getString(R.string.recognize_history_type_form);
            case 2:
                // Types 2 and 3 put the record's image count into the format string.
                return String.format(activity.getString(R.string.recognize_history_type_pdf), item.getImageCount());
            case 3:
                return String.format(activity.getString(R.string.recognize_history_type_album), item.getImageCount());
            default:
                // For any other type, status 3 shows the recognize_history_failed string whatever
                // text the record holds.
                if (item.getStatus() == 3) {
                    return activity.getString(R.string.recognize_history_failed);
                }
                String text = item.getModified_result_string();
                // A blank result gives an empty title, and other text is trimmed.
                return AppUtils.isBlank(text) ? "" : text.trim();
        }
    }

    public class HistoryViewHolder extends RecyclerView.ViewHolder {
        public ImageView thumbView;
        public TextView contentView;
        public TextView timeView;
        public TextView detailView;
        public CheckBox checkBox;

        public HistoryViewHolder(View itemView) {
            super(itemView);
            thumbView = itemView.findViewById(R.id.iv_thumb);
            contentView = itemView.findViewById(R.id.history_content_tv);
            timeView = itemView.findViewById(R.id.history_time_tv);
            detailView = itemView.findViewById(R.id.history_detail_tv);
            checkBox = itemView.findViewById(R.id.history_check);
        }

        public void bind(final int index) {
            // An index outside the list leaves the holder's views as they were.
            if (index < 0 || index >= itemCount()) {
                return;
            }
            RecognizeHistoryItem item = historyInfo.getItems().get(index);
            contentView.setText(getTitle(item));
            timeView.setText(AppUtils.formatDateMinute(item.getCreateTime() * 1000));
            ImageItem cover = getCoverImage(item);
            if (cover != null) {
                // The cropped path is preferred whenever it is not blank.
                String path = AppUtils.isBlank(cover.croppedPath) ? cover.path : cover.croppedPath;
                ImageLoader2.getInstance().load(ImageLoader2.newRequest(thumbView, path, 200, 200));
            } else {
                // Clearing matters for recycled holders, which would otherwise keep the previous
                // row's picture.
                thumbView.setImageDrawable(null);
            }
            bindCheck(index);

            // Each listener captures the index at bind time. Every removal calls
            // notifyDataSetChanged, so rows are rebound and receive their new index.
            thumbView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (selectMode) {
                        toggleCheck(index);
                    } else if (itemClickListener != null) {
                        itemClickListener.onItemClick(itemView, index);
                    }
                }
            });
            // One listener serves both the whole row and the detail view.
            View.OnClickListener detailClick = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (selectMode) {
                        toggleCheck(index);
                    } else if (itemDetailListener != null) {
                        itemDetailListener.onItemClick(itemView, index);
                    }
                }
            };
            itemView.setOnClickListener(detailClick);
            detailView.setOnClickListener(detailClick);
            checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The CheckBox has already flipped itself by the time onClick runs, so
                    // isChecked() is the new state.
                    setChecked(index, checkBox.isChecked());
                }
            });
        }

        public void bindCheck(int index) {
            if (index < 0 || index >= itemCount()) {
                return;
            }
            RecognizeHistoryItem item = historyInfo.getItems().get(index);
            // The checkbox and the detail view swap places when select mode changes.
            checkBox.setVisibility(selectMode ? View.VISIBLE : View.GONE);
            detailView.setVisibility(selectMode ? View.GONE : View.VISIBLE);
            // Ids that were never checked read as unchecked.
            checkBox.setChecked(checkedStates.get(item.getId(), false));
        }

        private void toggleCheck(int index) {
            RecognizeHistoryItem item = historyInfo.getItems().get(index);
            // The new state is the stored state flipped, not the view's state, because a thumbnail
            // or row click does not touch the checkbox.
            boolean checked = !checkedStates.get(item.getId(), false);
            // The view is set by hand because here the tap did not land on the checkbox.
            checkBox.setChecked(checked);
            setChecked(index, checked);
        }

        private void setChecked(int index, boolean checked) {
            RecognizeHistoryItem item = historyInfo.getItems().get(index);
            // Unchecking stores false rather than deleting the key, so callers of getCheckedStates
            // must read each value, not just count keys.
            checkedStates.put(item.getId(), checked);
            if (itemCheckListener != null) {
                // The listener gets the history index, not the adapter position.
                itemCheckListener.onItemCheck(itemView, index, checked);
            }
        }
    }

    public class AdViewHolder extends RecyclerView.ViewHolder {
        public ImageView thumbView;

        public AdViewHolder(View itemView) {
            super(itemView);
            thumbView = itemView.findViewById(R.id.iv_thumb);
        }

        public void bind(final int position) {
            Advertising advertising = getAdvertisingAt(position);
            if (advertising != null) {
                ImageLoader2.getInstance().load(ImageLoader2.newRequest(thumbView, advertising.getThumb()));
            }
            thumbView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (adClickListener != null) {
                        // The adapter position is passed through, which is the same number
                        // getAdvertisingAt matched on.
                        adClickListener.onItemClick(itemView, position);
                    }
                }
            });
        }
    }

    /**
     * Called when a row is checked or unchecked in select mode, with the row's history index.
     */
    public interface OnItemCheckListener {
        /**
         * position is the index in the history list.
         */
        void onItemCheck(View view, int position, boolean isCheck);
    }
}
