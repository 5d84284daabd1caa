/*
 * Binds a list of ImageItem thumbnails into a RecyclerView and overlays each one with a
 * recognition state. Binding records each row's thumbnail and delete view by position and caches a
 * long-image check per position. When recognition history is set, binding also reads the item's
 * status from it. setRecognizeHistoryInfo stores new history and calls applyRecognizeHistory. That
 * method maps history entries to positions by path and pushes overlays through
 * updateRecognizeStatus to the recorded views. Thumbnail touches are split into drag (in edit
 * mode), tap and long press.
 */
package unnamed;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.lzy.imagepicker.bean.ImageItem;
import com.melvivo.baimiao.R;
import com.melvivo.baimiao.domain.RecognizeHistoryInfo;
import com.melvivo.baimiao.domain.RecognizeHistoryItem;
import com.melvivo.baimiao.widget.RectSimpleDraweeView;
import com.yanzhenjie.recyclerview.SwipeRecyclerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class DocumentProcessAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public static final String TAG = "w21";
    public static final int VIEW_TYPE_ITEM = 1;

    public Activity activity;
    public ArrayList<ImageItem> items;
    public SwipeRecyclerView recyclerView;
    /**
     * Maps a position to the status code taken from the history. Codes 0 to 3 drive the overlays
     * in updateRecognizeStatus. Only setItems clears this map, so entries from earlier history
     * calls remain.
     */
    public HashMap<Integer, Integer> recognizeStatusMap = new HashMap<>();

    public RecognizeHistoryInfo recognizeHistoryInfo;

    /**
     * The view last bound at a position is recorded. updateRecognizeStatus can reach only
     * positions present here.
     */
    public final HashMap<Integer, RectSimpleDraweeView> itemViews = new HashMap<>();
    /**
     * Same bookkeeping as itemViews, but for the delete buttons. setRecognizingAll hides or shows
     * the buttons through it.
     */
    public final HashMap<Integer, ImageView> deleteViews = new HashMap<>();
    /**
     * Position to the ImageUtils.isLongImage result, computed once per position on first bind.
     */
    public final HashMap<Integer, Boolean> recognizedMap = new HashMap<>();
    /**
     * Holds positions that are long images and whose history status is 2. applyRecognizeHistory
     * shows these with the result count instead of the long-image tip.
     */
    public final HashMap<Integer, Boolean> finishedMap = new HashMap<>();

    public int itemSize;
    public LayoutInflater inflater;

    /**
     * Start point and time of the current press, shared by all holders. The move and release
     * branches measure against these values.
     */
    public float downX, downY;
    public long downTime;
    public final static int TOUCH_SLOP = 5;//像素单位，超过这个值则认为是滑动了
    public final static long LONG_PRESS_DELAY = 500;
    /**
     * Created on the thread that constructs the adapter, so the long-press runnable runs on that
     * thread's looper.
     */
    public Handler handler = new Handler();
    /**
     * The pending long-press callback. Each press replaces it, and moving past the slop or
     * releasing removes it.
     */
    public LongPressRunnable longPressRunnable;

    public OnItemActionListener listener;
    /**
     * Set by setRecognizingAll and cleared by setRecognizeHistoryInfo. While it is set, status 0
     * is drawn as recognizing rather than cleared.
     */
    public boolean isRecognizing = false;
    /**
     * Read at bind time and at each touch down. setEditMode does not rebind, so delete-button
     * visibility on rows already shown changes only when they are bound again.
     */
    public boolean editMode = false;

    public void setListener(OnItemActionListener listener) {
        this.listener = listener;
    }

    public DocumentProcessAdapter(Activity activity, SwipeRecyclerView recyclerView, ArrayList<ImageItem> images) {
        this.activity = activity;
        // A null or empty list is replaced by a new list. An empty list passed in is therefore not
        // the one held, and later additions to it are not shown.
        if (images == null || images.size() == 0) {
            this.items = new ArrayList<>();
        } else {
            this.items = images;
        }
        this.recyclerView = recyclerView;
        itemSize = DensityUtils.getItemSize(activity);
        inflater = LayoutInflater.from(activity);
    }

    public void setItems(ArrayList<ImageItem> images) {
        // Every position-keyed map is cleared because its positions refer to the old list.
        // recognizeHistoryInfo is kept, and binding reads it again through queryRecognizeStatus.
        recognizeStatusMap.clear();
        if (images == null || images.size() == 0) {
            this.items = new ArrayList<>();
        } else {
            this.items = images;
        }
        itemViews.clear();
        deleteViews.clear();
        recognizedMap.clear();
        finishedMap.clear();
        notifyDataSetChanged();
    }

    public void setRecognizingAll(boolean isRecognizingAll) {
        // isRecognizing becomes true whatever the argument. The argument only decides whether
        // recorded delete buttons are hidden (true) or shown (false).
        isRecognizing = true;
        for (int i = 0; i < getItemCount(); i++) {
            // Only positions bound so far are touched. Thumbnails that already report a ready
            // result keep their overlay.
            if (itemViews.containsKey(i) && !itemViews.get(i).isResultReady()) {
                updateRecognizeStatus(i, 1);
            }
            if (deleteViews.containsKey(i)) {
                deleteViews.get(i).setVisibility(isRecognizingAll ? View.GONE : View.VISIBLE);
            }
        }
    }

    public void setRecognizeHistoryInfo(RecognizeHistoryInfo recognizeHistoryInfo) {
        this.recognizeHistoryInfo = recognizeHistoryInfo;
        isRecognizing = false;
        // Only bound positions are redrawn now. Other positions pick up the history when they are
        // bound, through queryRecognizeStatus.
        applyRecognizeHistory();
    }

    public class ProcessViewHolder extends RecyclerView.ViewHolder {
        public View itemView;
        public RectSimpleDraweeView thumbView;
        public ImageView deleteView;
        public SwipeRecyclerView recyclerView;

        public ProcessViewHolder(View view) {
            super(view);
            itemView = view;
            thumbView = view.findViewById(R.id.iv_thumb);
            deleteView = view.findViewById(R.id.iv_item_del);
        }

        public void bindView(int position) {
            final ImageItem item = getItem(position);
            // The label gives the one-based adapter position and the add time. addTime is in
            // seconds, so a value of 1000 becomes 1,000,000 ms before formatting.
            thumbView.setContentDescription(String.format(activity.getString(R.string.talkback_image_location), getAdapterPosition() + 1, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(item.addTime * 1000L))));

            deleteView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        // getAdapterPosition is read at click time, so the listener gets the row's
                        // current position even if rows moved after binding.
                        listener.onDeleteClick(itemView, item, getAdapterPosition());
                    }
                }
            });
            deleteView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (listener != null) {
                        listener.onDeleteLongClick(itemView, item, getAdapterPosition());
                    }
                    // Reports the long click as not consumed.
                    return false;
                }
            });
            thumbView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    int action = event.getAction();
                    Logger.d(TAG, "action : " + action);
                    switch (action) {
                        case MotionEvent.ACTION_DOWN:
                            if (isEditMode()) {//编辑模式按下即开始拖拽移动
                                recyclerView.startDrag(ProcessViewHolder.this);
                                // No press is recorded and no long-press timer starts while a drag
                                // begins.
                                return false;
                            }
                            downX = event.getX();
                            downY = event.getY();
                            downTime = System.currentTimeMillis();
                            longPressRunnable = new LongPressRunnable();
                            // Fires onLongPress after 500 ms unless the move or release branch
                            // removes it first.
                            handler.postDelayed(longPressRunnable, LONG_PRESS_DELAY);
                            break;
                        case MotionEvent.ACTION_MOVE:
                            float moveX = Math.abs(event.getX() - downX);
                            float moveY = Math.abs(event.getY() - downY);
                            // More than 5 px in either axis counts as a swipe and cancels the long
                            // press. For example, a move from x 100 to x 106 cancels it.
                            if (moveX > TOUCH_SLOP || moveY > TOUCH_SLOP) {
                                handler.removeCallbacks(longPressRunnable);
                                longPressRunnable = null;
                            }
                            break;
                        case MotionEvent.ACTION_CANCEL:
                        case MotionEvent.ACTION_UP:
                            float moveX2 = Math.abs(event.getX() - downX);
                            float moveY2 = Math.abs(event.getY() - downY);

                            // The pending long press is removed on every release or cancel, so a
                            // press shorter than 500 ms never reaches onLongPress.
                            handler.removeCallbacks(longPressRunnable);
                            longPressRunnable = null;

                            long upTime = System.currentTimeMillis();
                            // A tap needs ACTION_UP within 500 ms and at most 5 px of travel on
                            // each axis. A press at (100,100) released at (103,104) after 200 ms
                            // is a tap; a release at (100,110) is not.
                            if (action == MotionEvent.ACTION_UP && upTime - downTime <= LONG_PRESS_DELAY) {//尚未触发长按事件，视为点击事件
                                if (moveX2 <= TOUCH_SLOP && moveY2 <= TOUCH_SLOP) {//视为点击，否则视为滑动恢复
                                    if (listener != null) {
                                        listener.onItemClick(itemView, item, getAdapterPosition());
                                    }
                                }
                            }
                            break;

                    }
                    // Every event is consumed, so the thumbnail's own click handling does not run.
                    return true;
                }
            });

            if (isEditMode()) {//编辑模式显示删除按钮，其他模式隐藏
                deleteView.setVisibility(View.VISIBLE);
            } else {
                deleteView.setVisibility(View.GONE);
            }

            // Views are recycled, so this view is first removed from the position it was bound to
            // before. This keeps each view registered under one position only.
            itemViews.values().remove(thumbView);
            itemViews.put(position, thumbView);
            deleteViews.values().remove(deleteView);
            deleteViews.put(position, deleteView);
            // The long-image check runs once per position, and dimensions are read from the file
            // only while they are still zero.
            if (!recognizedMap.containsKey(position)) {
                if (AppUtils.isBlank(item.originPath) && (item.width == 0 || item.height == 0)) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // With inJustDecodeBounds set, decoding fills only outWidth and outHeight
                    // without loading pixels.
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(item.path, options);
                    item.width = options.outWidth;
                    item.height = options.outHeight;
                } else if (item.originWidth == 0 || item.originHeight == 0) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(item.originPath, options);
                    item.originWidth = options.outWidth;
                    item.originHeight = options.outHeight;
                }
                // The origin dimensions are used whenever originPath is set; otherwise the item's
                // own width and height are used.
                recognizedMap.put(position, ImageUtils.isLongImage(AppUtils.isBlank(item.originPath) ? item.width : item.originWidth, AppUtils.isBlank(item.originPath) ? item.height : item.originHeight));
            }

            final int status;
            if (recognizeHistoryInfo != null) {
                // The status comes from matching the item's image key against the history, and is
                // 0 when nothing matches.
                status = queryRecognizeStatus(item);
                switch (status) {
                    case 0:
                        if (!isRecognizing) {//非识别状态下，未识别的显示正常状态
                            // Overlay changes are posted to the view's queue rather than applied
                            // during binding.
                            thumbView.post(new Runnable() {
                                public void run() {
                                    thumbView.clearOverlay();
                                }
                            });
                        } else {
                            thumbView.post(new Runnable() {
                                public void run() {
                                    thumbView.showRecognizing();
                                }
                            });
                        }
                        break;
                    case 1://识别中
                        thumbView.post(new Runnable() {
                            public void run() {
                                thumbView.showRecognizing();
                            }
                        });
                        break;
                    case 2://识别成功
                        thumbView.post(new Runnable() {
                            public void run() {
                                thumbView.showRecognizedCount(item.generalResultRowNum);
                            }
                        });
                        break;
                    case 3://识别失败
                        thumbView.post(new Runnable() {
                            public void run() {
                                thumbView.showFailure();
                            }
                        });
                        break;
                    case 4://检测到图像质量不佳
                        thumbView.post(new Runnable() {
                            public void run() {
                                thumbView.showLongImageTip();
                            }
                        });
                        break;
                }
            } else {//默认0
                status = 0;
            }

            // A long image with status 0 gets the long-image tip. Because this post is queued
            // after the one above, the tip replaces that overlay.
            if (recognizedMap.containsKey(position) && recognizedMap.get(position) && status == 0) {//尺寸不满足，直接置为图像质量差
                thumbView.post(new Runnable() {
                    public void run() {
                        thumbView.showLongImageTip();
                    }
                });
            }
            // The cropped image is shown when present, otherwise the original path, requested at
            // itemSize by itemSize.
            ImageLoader2.getInstance().load(ImageLoader2.newRequest(thumbView, AppUtils.isBlank(item.croppedPath) ? item.path : item.croppedPath, itemSize, itemSize));
        }
    }

    /**
     * Runs on the handler after the delay. The listener gets no view, item or position, only the
     * event.
     */
    public class LongPressRunnable implements Runnable {

        @Override
        public void run() {
            Logger.d(TAG, "这里处理长按事件");
            if (listener != null) {
                listener.onLongPress();
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        return VIEW_TYPE_ITEM;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Every row uses this one layout, matching the single view type returned by
        // getItemViewType.
        ProcessViewHolder holder = new DocumentProcessAdapter.ProcessViewHolder(inflater.inflate(R.layout.adapter_multi_document_process_list_item, parent, false));
        // Holders need the list so they can start drags in edit mode.
        holder.recyclerView = recyclerView;
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position, @NonNull List<Object> payloads) {
        // Payloads are ignored, so every partial update rebinds the whole row. The cast assumes
        // onCreateViewHolder made the holder.
        ProcessViewHolder h = (ProcessViewHolder) holder;
        h.bindView(position);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ProcessViewHolder) {
            ProcessViewHolder h = (ProcessViewHolder) holder;
            h.bindView(position);
        }
    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions, so an item's id changes when the item moves.
        return position;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public ImageItem getItem(int position) {
        return items.get(position);
    }

    public interface OnItemActionListener {
        void onItemClick(View view, ImageItem item, int position);

        void onDeleteClick(View view, ImageItem item, int position);

        void onDeleteLongClick(View view, ImageItem item, int position);

        void onLongPress();
    }

    public void applyRecognizeHistory() {
        if (recognizeHistoryInfo == null) {
            return;
        }
        // First pass: each history status is recorded under the position whose path or originPath
        // equals the entry's full image key. A later entry for the same position overwrites an
        // earlier one.
        List<RecognizeHistoryItem> items = recognizeHistoryInfo.getItems();
        for (RecognizeHistoryItem recognizeHistoryItem : items) {
            Logger.d(TAG, "recognizeHistoryItem : " + recognizeHistoryItem.getStatus());
            // indexOfPath returns -1 when no item matches, and such an entry is skipped.
            int index = indexOfPath(recognizeHistoryItem.getFull_image_key());
            if (index < 0) {
                continue;
            }
            // A position counts as finished only if an earlier bind found it to be a long image
            // and the entry's status is 2.
            if (recognizedMap.containsKey(index) && recognizedMap.get(index) && recognizeHistoryItem.getStatus() == 2) {//已识别成功且符合条件
                finishedMap.put(index, true);
            }
            recognizeStatusMap.put(index, recognizeHistoryItem.getStatus());
        }
        // Second pass: statuses 0 to 3 are shown on bound positions. Any other value is skipped
        // here.
        for (Map.Entry<Integer, Integer> entry : recognizeStatusMap.entrySet()) {
            int index = entry.getKey();
            int status = entry.getValue();
            switch (status) {
                case 0:
                    if (!isRecognizing) {//非识别状态下，未识别的显示正常状态
                        if (itemViews.containsKey(index)) {
                            updateRecognizeStatus(index, 0);
                        }
                    } else {
                        if (itemViews.containsKey(index)) {
                            updateRecognizeStatus(index, 1);
                        }
                    }
                    break;
                case 1:
                    if (itemViews.containsKey(index)) {
                        updateRecognizeStatus(index, 1);
                    }
                    break;
                case 2:
                    if (itemViews.containsKey(index)) {
                        updateRecognizeStatus(index, 2);
                    }
                    break;
                case 3:
                    if (itemViews.containsKey(index)) {
                        updateRecognizeStatus(index, 3);
                    }
                    break;
            }
        }
        // The third pass posts its overlays after the second pass's, so they run later and win.
        // Positions without history are reset to 0, and long images show 4, or 2 when finished.
        for (int i = 0; i < getItemCount(); i++) {
            if (!recognizeStatusMap.containsKey(i)) {
                if (itemViews.containsKey(i)) {//默认初始化
                    updateRecognizeStatus(i, 0);
                }
            }
            boolean isFinished = finishedMap.containsKey(i) && finishedMap.get(i);
            boolean recognized = recognizedMap.containsKey(i) && recognizedMap.get(i);
            if (recognized) {
                if (!isFinished) {//非成功结束的尺寸有问题
                    if (itemViews.containsKey(i)) {
                        updateRecognizeStatus(i, 4);
                    }
                } else {
                    if (itemViews.containsKey(i)) {//识别成功且符合条件
                        updateRecognizeStatus(i, 2);
                    }
                }
            }
        }
    }

    /**
     * Only positions recorded by binding can be updated. Any other position is logged and left for
     * its next bind.
     */
    private void updateRecognizeStatus(final int position, int status) {
        if (!itemViews.containsKey(position)) {
            Logger.w(TAG, "updateRecognizeStatus not containsKey");
            return;
        }
        switch (status) {
            case 0:
                if (!isRecognizing) {
                    // Each overlay is posted, and the runnable looks the view up again because
                    // setItems may clear the map before it runs.
                    itemViews.get(position).post(new Runnable() {
                        public void run() {
                            if (itemViews.containsKey(position)) {
                                itemViews.get(position).clearOverlay();
                            } else {
                                Logger.w(TAG, "updateRecognizeStatus not containsKey : " + position + " , " + 0);
                            }
                        }
                    });
                } else {
                    itemViews.get(position).post(new Runnable() {
                        public void run() {
                            if (itemViews.containsKey(position)) {
                                itemViews.get(position).showRecognizing();
                            } else {
                                Logger.w(TAG, "updateRecognizeStatus not containsKey : " + position + " , " + 1);
                            }
                        }
                    });
                }
                break;
            case 1:
                itemViews.get(position).post(new Runnable() {
                    public void run() {
                        if (itemViews.containsKey(position)) {
                            itemViews.get(position).showRecognizing();
                        } else {
                            Logger.w(TAG, "updateRecognizeStatus not containsKey : " + position + " , " + 1);
                        }
                    }
                });
                break;
            case 2:
                itemViews.get(position).post(new Runnable() {
                    public void run() {
                        if (itemViews.containsKey(position)) {
                            // The row count is read when the runnable runs, from whichever item is
                            // at that position by then.
                            itemViews.get(position).showRecognizedCount(getItem(position).generalResultRowNum);
                        } else {
                            Logger.w(TAG, "updateRecognizeStatus not containsKey : " + position + " , " + 2);
                        }
                    }
                });
                break;
            case 3:
                itemViews.get(position).post(new Runnable() {
                    public void run() {
                        if (itemViews.containsKey(position)) {
                            itemViews.get(position).showFailure();
                        } else {
                            Logger.w(TAG, "updateRecognizeStatus not containsKey : " + position + " , " + 3);
                        }
                    }
                });
                break;
            case 4:
                itemViews.get(position).post(new Runnable() {
                    public void run() {
                        if (itemViews.containsKey(position)) {
                            itemViews.get(position).showLongImageTip();
                        } else {
                            Logger.w(TAG, "updateRecognizeStatus not containsKey : " + position + " , " + 4);
                        }
                    }
                });
                break;
        }
    }

    /**
     * Returns the status of the first history entry whose full image key equals the item's key, or
     * 0 when none matches.
     */
    private int queryRecognizeStatus(ImageItem item) {
        if (recognizeHistoryInfo == null) {
            return 0;
        }
        int status = 0;
        String fullKey = ImageKeyUtils.getImageKey(item);
        for (RecognizeHistoryItem recognizeHistoryItem : recognizeHistoryInfo.getItems()) {
            if (fullKey.equals(recognizeHistoryItem.getFull_image_key())) {
                status = recognizeHistoryItem.getStatus();
                break;
            }
        }
        Logger.d(TAG, "getItemRecognize : " + status);
        return status;
    }

    /**
     * Compares origin with each item's path, then its originPath, skipping blank ones; the first
     * matching item wins. Returns -1 when nothing matches.
     */
    private int indexOfPath(String origin) {
        int index = -1;
        for (int i = 0, count = items.size(); i < count; i++) {
            if ((!AppUtils.isBlank(items.get(i).path) && items.get(i).path.equals(origin)) || (!AppUtils.isBlank(items.get(i).originPath) && items.get(i).originPath.equals(origin))) {
                index = i;
                break;
            }
        }
        return index;
    }

    public boolean isEditMode() {
        return editMode;
    }

    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
    }
}
