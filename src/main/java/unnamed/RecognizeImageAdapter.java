/*
 * Adapter for a grid of picked images that overlays each cell with its recognition state. bind
 * caches each cell's overlay views by position and measures once per position whether the image is
 * long. applyRecognizeHistory merges history statuses into statusMap by matching image paths, then
 * walks the cached views to show the recognizing overlay, the cover or a tip, posting most
 * visibility changes through runOnUiThread. updateVisibility and setItems also act only on cached
 * views, so they never touch positions that have not been bound. Long images show a cover with a
 * long-image tip until a success is recorded for them.
 */
package unnamed;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lzy.imagepicker.bean.ImageItem;
import com.melvivo.baimiao.R;
import com.melvivo.baimiao.domain.RecognizeHistoryInfo;
import com.melvivo.baimiao.domain.RecognizeHistoryItem;
import com.melvivo.baimiao.widget.RecognizingViewTwo;
import com.melvivo.baimiao.widget.RectFrameLayout;
import com.melvivo.baimiao.widget.RectSimpleDraweeView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * bind records each position's views in the maps below, so status updates can reach them without
 * rebinding. Each bind stores the holder's views under its position and drops the older position they held.
 */
public class RecognizeImageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public static final String TAG = "s21";

    public static final int VIEW_TYPE_ITEM = 1;

    public Activity activity;
    public ArrayList<ImageItem> items;
    /**
     * Keys are positions, values the status codes handled in applyRecognizeHistory; setItems
     * resets every position to 0, or to 2 where a cover is showing.
     */
    public HashMap<Integer, Integer> statusMap = new HashMap<>();
    /**
     * Used as both width and height of every thumbnail load request.
     */
    public int thumbSize;

    public LayoutInflater inflater;

    /**
     * Each of these maps is keyed by adapter position and holds the view of the holder last bound
     * there, as maintained by bind.
     */
    public final HashMap<Integer, RecognizingViewTwo> recognizingViews = new HashMap<>();
    public final HashMap<Integer, RectFrameLayout> coverViews = new HashMap<>();
    public final HashMap<Integer, RectFrameLayout> coverTempViews = new HashMap<>();
    public final HashMap<Integer, TextView> tipViews = new HashMap<>();
    /**
     * Holds each holder's delete button (see bind), which updateVisibility hides while showAll is
     * on.
     */
    public final HashMap<Integer, ImageView> imageViews = new HashMap<>();
    /**
     * Filled lazily by bind the first time a position is bound; a missing entry is treated
     * everywhere as not long.
     */
    public final HashMap<Integer, Boolean> longImageMap = new HashMap<>();// 超长图的位置和是否超出判断

    /**
     * Set only when history reports status 2 for a position already known to be long, and cleared
     * only by setItems; it stops the long-image pass from forcing the cover back on.
     */
    public final HashMap<Integer, Boolean> longImageRecognized = new HashMap<>();

    public OnItemActionListener listener;

    /**
     * Also read by applyRecognizeHistory, where it makes status 0 fall through to the recognizing
     * case.
     */
    public boolean showAll = false;// 将所有 未识别/识别中 的显示成识别中

    public interface OnItemActionListener {

        void onItemDelete(View view, ImageItem item, int position);

        void onItemClick(View view, ImageItem item, int position);
    }

    public void setListener(OnItemActionListener listener) {
        this.listener = listener;
    }

    /**
     * 设置是否显示识别中状态
     */
    public void updateVisibility(boolean show) {
        // The flag is stored first, so later applyRecognizeHistory calls treat pending items the
        // same way.
        showAll = show;
        for (int i = 0; i < getItemCount(); i++) {
            // Positions whose cover is visible keep their result overlay; every other cached
            // position swaps between the recognizing overlay and the delete button.
            if (coverViews.containsKey(i) && coverViews.get(i).getVisibility() == View.VISIBLE) {
                continue;
            } else {
                if (recognizingViews.containsKey(i)) {
                    recognizingViews.get(i).setVisibility(show ? View.VISIBLE : View.GONE);
                }
                if (coverTempViews.containsKey(i)) {
                    coverTempViews.get(i).setVisibility(show ? View.VISIBLE : View.GONE);
                }
                if (coverViews.containsKey(i)) {
                    coverViews.get(i).setVisibility(View.GONE);
                }
                if (imageViews.containsKey(i)) {
                    imageViews.get(i).setVisibility(show ? View.GONE : View.VISIBLE);
                }
            }
        }
    }

    public RecognizeImageAdapter(Activity activity, ArrayList<ImageItem> images) {
        this.activity = activity;
        // Null or empty input gets a fresh list, so getItemCount never dereferences null; a
        // non-empty list is kept by reference, not copied.
        if (images == null || images.size() == 0) {
            items = new ArrayList<>();
        } else {
            items = images;
        }
        thumbSize = DensityUtils.getItemSize(activity);
        inflater = LayoutInflater.from(activity);
    }

    public ImageItem getItem(int position) {
        return items.get(position);
    }

    public void setItems(ArrayList<ImageItem> images) {
        // Status and long-image flags belong to positions of the old list, so they are dropped;
        // the view maps stay because they still point at live holders.
        statusMap.clear();
        longImageMap.clear();
        longImageRecognized.clear();
        if (images == null || images.size() == 0) {
            items = new ArrayList<>();
        } else {
            items = images;
        }
        for (int i = 0; i < getItemCount(); i++) {
            // A position whose cached cover is showing is marked 2 and left as is, even though it
            // now shows a new item; every other position restarts at 0 with its recognizing
            // overlay and cover hidden.
            if (coverViews.containsKey(i) && coverViews.get(i).getVisibility() == View.VISIBLE) {
                // 保持原样
                statusMap.put(i, 2);
            } else {
                statusMap.put(i, 0);
                if (recognizingViews.containsKey(i)) {
                    recognizingViews.get(i).setVisibility(View.GONE);
                }
                if (coverViews.containsKey(i)) {
                    coverViews.get(i).setVisibility(View.GONE);
                }
            }
        }
        // Binding again fills the long-image flags for the new items.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int i) {
        return VIEW_TYPE_ITEM;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return new ItemViewHolder(inflater.inflate(R.layout.adapter_columns_image_recognize_list_item, viewGroup, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Only one view type exists, so holders from onCreateViewHolder always pass this check.
        if (holder instanceof ItemViewHolder) {
            ((ItemViewHolder) holder).bind(position);
        }
    }

    public void applyRecognizeHistory(RecognizeHistoryInfo historyInfo) {
        // First pass: merge each history entry into statusMap at the position whose path or
        // originPath equals its full image key.
        for (RecognizeHistoryItem item : historyInfo.getItems()) {
            // An unmatched key gives -1, which is still stored in statusMap; no view is keyed by
            // -1, so the later passes change nothing for it.
            int index = findPositionByPath(item.getFull_image_key());
            // 0:待识别,1:识别中,2:识别成功,3:识别失败
            // 准备检测长图
            if (longImageMap.containsKey(index) && longImageMap.get(index)) {
                // Only success for a position already measured as long is recorded, and a later
                // non-success status does not undo it.
                if (item.getStatus() == 2) {
                    // 识别成功
                    longImageRecognized.put(index, true);
                }
            }
            // With duplicate keys in one history, the last entry's status is the one kept.
            if (statusMap.containsKey(index) && statusMap.get(index) == item.getStatus()) {
                // 状态没变化就不刷新
            } else {
                statusMap.put(index, item.getStatus());
            }
        }

        // Second pass: apply every stored status, not just changed ones, so views bound since the
        // previous call catch up too.
        for (Map.Entry<Integer, Integer> entry : statusMap.entrySet()) {
            final int position = entry.getKey();
            final int status = entry.getValue();
            switch (status) {
                case 0: // 待识别
                    // With showAll off, pending items are left untouched; with it on, the missing
                    // break lets status 0 run the status 1 code.
                    if (!showAll) {
                        break; // 跳出switch
                    }
                case 1: // 识别中
                    // Visibility is checked on the calling thread and only the change is posted;
                    // the Runnable reads the map again when it runs, so it acts on whatever view
                    // is mapped at that time.
                    if (recognizingViews.containsKey(position) && recognizingViews.get(position).getVisibility() != View.VISIBLE) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                recognizingViews.get(position).setVisibility(View.VISIBLE);
                            }
                        });
                    }
                    if (coverViews.containsKey(position) && coverViews.get(position).getVisibility() != View.GONE) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Relies on coverTempViews holding the position whenever
                                // coverViews does; bind always fills both together.
                                coverTempViews.get(position).setVisibility(View.GONE);
                                coverViews.get(position).setVisibility(View.GONE);
                            }
                        });
                    }
                    break;
                case 2: // 成功
                    if (coverViews.containsKey(position) && coverViews.get(position).getVisibility() != View.VISIBLE) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                coverTempViews.get(position).setVisibility(View.VISIBLE);
                                coverViews.get(position).setVisibility(View.VISIBLE);
                            }
                        });
                    }
                    if (tipViews.containsKey(position)) {
                        // The tip text is set on the calling thread, while the visibility changes
                        // above are posted.
                        tipViews.get(position).setText(R.string.multi_recognized_item_tip);
                    }
                    if (recognizingViews.containsKey(position) && recognizingViews.get(position).getVisibility() != View.GONE) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                recognizingViews.get(position).setVisibility(View.GONE);
                            }
                        });
                    }
                    break;
                case 3: // 失败
                    if (recognizingViews.containsKey(position) && recognizingViews.get(position).getVisibility() != View.GONE) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                recognizingViews.get(position).setVisibility(View.GONE);
                            }
                        });
                    }
                    if (coverViews.containsKey(position) && coverViews.get(position).getVisibility() != View.VISIBLE) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                coverTempViews.get(position).setVisibility(View.GONE);
                                coverViews.get(position).setVisibility(View.VISIBLE);
                                // Failure shows the cover with a red border but hides the temp
                                // cover, which success shows.
                                coverViews.get(position).setBackgroundResource(R.drawable.bg_border_corner_red_trans);
                            }
                        });
                    }
                    if (tipViews.containsKey(position)) {
                        tipViews.get(position).setText(R.string.multi_recognized_item_fail_tip);
                    }
                    break;
            }
        }

        // 长图特殊处理
        for (int i = 0; i < getItemCount(); i++) {
            // Third pass, after the status pass: a long image with no recorded success gets its
            // recognizing overlay hidden, both covers shown and the long-image tip, all set
            // directly on the calling thread rather than posted.
            final int position = i;
            boolean isSuccess = longImageRecognized.containsKey(position) && longImageRecognized.get(position);
            if (longImageMap.containsKey(position) && longImageMap.get(position) && !isSuccess) {
                if (recognizingViews.containsKey(position) && recognizingViews.get(position).getVisibility() != View.GONE) {
                    recognizingViews.get(position).setVisibility(View.GONE);
                }
                if (coverViews.containsKey(position) && coverViews.get(position).getVisibility() != View.VISIBLE) {
                    coverTempViews.get(position).setVisibility(View.VISIBLE);
                    coverViews.get(position).setVisibility(View.VISIBLE);
                }
                if (tipViews.containsKey(position)) {
                    tipViews.get(position).setText(R.string.multi_recognized_long_image_tip);
                }
            }
        }
    }

    private int findPositionByPath(String fullImageKey) {
        int position = -1;
        int size = items.size();
        for (int i = 0; i < size; i++) {
            // && binds tighter than ||, so each side checks its own path for blankness before
            // comparing; the first match wins and -1 means none.
            if (!AppUtils.isBlank(items.get(i).path) && items.get(i).path.equals(fullImageKey)
                    || !AppUtils.isBlank(items.get(i).originPath) && items.get(i).originPath.equals(fullImageKey)) {
                position = i;
                break;
            }
        }
        return position;
    }

    /**
     * Holds one grid cell's views, each looked up once when the holder is created.
     */
    public class ItemViewHolder extends RecyclerView.ViewHolder {
        public RectSimpleDraweeView thumbView;
        public View itemView;
        public RectFrameLayout coverView;
        public RectFrameLayout coverTempView;
        public TextView tipView;
        public RecognizingViewTwo recognizingView;
        public ImageView deleteButton;

        public ItemViewHolder(View view) {
            super(view);
            itemView = view;
            thumbView = view.findViewById(R.id.iv_thumb);
            coverView = view.findViewById(R.id.iv_cover);
            coverTempView = view.findViewById(R.id.iv_cover_temp);
            tipView = view.findViewById(R.id.multi_recognize_tip);
            recognizingView = view.findViewById(R.id.recognizing_view);
            deleteButton = view.findViewById(R.id.iv_item_del);
        }

        public void bind(final int position) {
            final ImageItem item = getItem(position);
            // The listeners are replaced on every bind and report the item and position captured
            // by that bind.
            thumbView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onItemClick(itemView, item, position);
                    }
                }
            });
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onItemDelete(itemView, item, position);
                    }
                }
            });
            // The maps always point at the holder last bound to a position, and a recycled holder's
            // views are removed from the position it showed before.
            if (recognizingViews.get(position) != recognizingView) {
                recognizingViews.values().remove(recognizingView);
                recognizingViews.put(position, recognizingView);
            }
            if (coverViews.get(position) != coverView) {
                coverViews.values().remove(coverView);
                coverViews.put(position, coverView);
            }
            if (coverTempViews.get(position) != coverTempView) {
                coverTempViews.values().remove(coverTempView);
                coverTempViews.put(position, coverTempView);
            }
            if (tipViews.get(position) != tipView) {
                tipViews.values().remove(tipView);
                tipViews.put(position, tipView);
            }
            if (imageViews.get(position) != deleteButton) {
                imageViews.values().remove(deleteButton);
                imageViews.put(position, deleteButton);
            }
            // Each position is measured only on its first bind; the result stays attached to the
            // position, not the item, until setItems clears it.
            if (!longImageMap.containsKey(position)) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // Without originPath the size comes from path, otherwise from originPath; either
                // is read from the file only while its stored size is zero.
                if (AppUtils.isBlank(item.originPath) && (item.width == 0 || item.height == 0)) {
                    // inJustDecodeBounds makes decodeFile fill only outWidth and outHeight,
                    // without allocating pixels; if decoding fails they are set to -1.
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(item.path, options);
                    item.width = options.outWidth;
                    item.height = options.outHeight;
                } else if (item.originWidth == 0 || item.originHeight == 0) {
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(item.originPath, options);
                    item.originWidth = options.outWidth;
                    item.originHeight = options.outHeight;
                }
                // The dimensions passed are those of the same path that is later chosen for the
                // thumbnail.
                longImageMap.put(position, ImageUtils.isLongImage(AppUtils.isBlank(item.originPath) ? item.width : item.originWidth, AppUtils.isBlank(item.originPath) ? item.height : item.originHeight));
            }

            // Long images are covered with the long-image tip as soon as they are bound, before
            // any history arrives.
            if (longImageMap.containsKey(position) && longImageMap.get(position)) {
                // 长图检测
                if (recognizingViews.containsKey(position) && recognizingViews.get(position).getVisibility() != View.GONE) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            recognizingViews.get(position).setVisibility(View.GONE);
                        }
                    });
                }
                if (coverViews.containsKey(position) && coverViews.get(position).getVisibility() != View.VISIBLE) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            coverTempViews.get(position).setVisibility(View.VISIBLE);
                            coverViews.get(position).setVisibility(View.VISIBLE);
                        }
                    });
                }
                if (tipViews.containsKey(position)) {
                    tipViews.get(position).setText(R.string.multi_recognized_long_image_tip);
                }
            }

            // The thumbnail comes from originPath when present, otherwise from path, requested at
            // thumbSize by thumbSize.
            ImageLoader2.getInstance().load(ImageLoader2.newRequest(thumbView, AppUtils.isBlank(item.originPath) ? item.path : item.originPath, thumbSize, thumbSize));
        }
    }

}
