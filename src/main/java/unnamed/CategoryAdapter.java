/*
 * Binds a RecognizeCategoryInfo list to rows of a SwipeRecyclerView in one of two modes fixed at
 * construction. In select mode, a tap stores that category's id in selectedCategoryId and rebinds
 * every row, so only the matching row shows its check, and then passes the position to
 * selectListener. In edit mode, the edit and delete buttons pass the row position to their
 * listeners, and pressing the handle asks the SwipeRecyclerView to drag that holder. The adapter
 * never changes the list itself: callers change categoryInfo's items and then call moveItem or
 * removeItem to animate the rows.
 */
package unnamed;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.melvivo.baimiao.R;
import com.melvivo.baimiao.domain.RecognizeCategoryInfo;
import com.melvivo.baimiao.domain.RecognizeCategoryItem;
import com.yanzhenjie.recyclerview.SwipeRecyclerView;

/**
 * Rows of the recognize categories. In select mode a tap picks the row and marks it; otherwise each
 * row has rename and delete buttons and a handle that starts a drag. Listeners get the row
 * position.
 */
public class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.CategoryHolder> {

    public Activity activity;
    public LayoutInflater inflater;
    public SwipeRecyclerView recyclerView;
    public RecognizeCategoryInfo categoryInfo;
    /**
     * Set at construction; bind reads it for every row to decide which controls show and which
     * handlers are attached.
     */
    public boolean selectMode;
    /**
     * The id of the picked category, 0 for none.
     */
    public int selectedCategoryId;

    public OnItemClickListener deleteListener;
    public OnItemClickListener selectListener;
    public OnItemClickListener editListener;

    public CategoryAdapter(Activity activity, SwipeRecyclerView recyclerView, RecognizeCategoryInfo categoryInfo,
                           boolean selectMode, int selectedCategoryId) {
        this.activity = activity;
        this.recyclerView = recyclerView;
        // A null info is swapped for an empty one, so getItemCount and bind never dereference
        // null; updateData keeps the same rule.
        this.categoryInfo = categoryInfo == null ? new RecognizeCategoryInfo() : categoryInfo;
        this.selectMode = selectMode;
        this.selectedCategoryId = selectedCategoryId;
    }

    /**
     * Prepares the inflater; called once after the listeners are set.
     */
    public void init() {
        inflater = LayoutInflater.from(activity);
    }

    public void setDeleteListener(OnItemClickListener listener) {
        this.deleteListener = listener;
    }

    public void setSelectListener(OnItemClickListener listener) {
        this.selectListener = listener;
    }

    public void setEditListener(OnItemClickListener listener) {
        this.editListener = listener;
    }

    public void updateData(RecognizeCategoryInfo categoryInfo) {
        this.categoryInfo = categoryInfo == null ? new RecognizeCategoryInfo() : categoryInfo;
        // Rebinds every row, which also redraws the check marks against the current
        // selectedCategoryId.
        notifyDataSetChanged();
    }

    /**
     * The list itself has already been reordered by the caller; this only moves the row.
     */
    public void moveItem(int fromPosition, int toPosition) {
        notifyItemMoved(fromPosition, toPosition);
    }

    /**
     * The list itself has already lost the item; this only removes the row.
     */
    public void removeItem(int position) {
        notifyItemRemoved(position);
    }

    @Override
    public int getItemCount() {
        return categoryInfo.getItems().size();
    }

    @NonNull
    @Override
    public CategoryHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Creates the inflater on first use, so rows can be built even if init was never called.
        if (inflater == null) {
            inflater = LayoutInflater.from(activity);
        }
        return new CategoryHolder(inflater.inflate(R.layout.adapter_category_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull CategoryHolder holder, int position) {
        holder.bind(position);
    }

    public class CategoryHolder extends RecyclerView.ViewHolder {
        public TextView nameView;
        public ImageView checkView;
        public ImageView editView;
        public ImageView deleteView;
        public ImageView dragView;

        public CategoryHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.category_name_tv);
            checkView = itemView.findViewById(R.id.category_check_iv);
            editView = itemView.findViewById(R.id.category_edit_iv);
            deleteView = itemView.findViewById(R.id.category_delete_iv);
            dragView = itemView.findViewById(R.id.category_drag_iv);
        }

        public void bind(int position) {
            // The item is looked up by the bind-time position; the click handlers below read
            // getAdapterPosition again instead, because this value goes stale after moves and
            // removals.
            RecognizeCategoryItem item = categoryInfo.getItems().get(position);
            nameView.setText(item.getName());
            if (selectMode) {
                // INVISIBLE rather than GONE keeps the check's space in the layout for unpicked
                // rows.
                checkView.setVisibility(item.getId() == selectedCategoryId ? View.VISIBLE : View.INVISIBLE);
                editView.setVisibility(View.GONE);
                deleteView.setVisibility(View.GONE);
                dragView.setVisibility(View.GONE);
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // getAdapterPosition is negative (NO_POSITION) while a row is being
                        // removed or laid out again, so such taps are dropped.
                        int current = getAdapterPosition();
                        if (current < 0) {
                            return;
                        }
                        selectedCategoryId = categoryInfo.getItems().get(current).getId();
                        // Every row is rebound so the previously picked row loses its check and
                        // the new one gains it; picking id 7 after id 3 changes both rows.
                        notifyDataSetChanged();
                        if (selectListener != null) {
                            selectListener.onItemClick(itemView, current);
                        }
                    }
                });
            } else {
                checkView.setVisibility(View.GONE);
                editView.setVisibility(View.VISIBLE);
                deleteView.setVisibility(View.VISIBLE);
                dragView.setVisibility(View.VISIBLE);
                // Clears any tap handler a reused row view may still carry, so tapping the row
                // body does nothing in this mode.
                itemView.setOnClickListener(null);
                editView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The position is checked and read again at click time, since the row may
                        // have moved after it was bound.
                        if (editListener != null && getAdapterPosition() >= 0) {
                            editListener.onItemClick(itemView, getAdapterPosition());
                        }
                    }
                });
                deleteView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (deleteListener != null && getAdapterPosition() >= 0) {
                            deleteListener.onItemClick(itemView, getAdapterPosition());
                        }
                    }
                });
                // Pressing the handle starts the drag, since long-press dragging is off.
                dragView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // Only ACTION_DOWN starts a drag, and returning true consumes that event;
                        // every other event is passed on untouched.
                        if (event.getAction() == MotionEvent.ACTION_DOWN && recyclerView != null) {
                            recyclerView.startDrag(CategoryHolder.this);
                            return true;
                        }
                        return false;
                    }
                });
            }
        }
    }
}
