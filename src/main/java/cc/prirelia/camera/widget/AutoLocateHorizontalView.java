/*
 * A RecyclerView that keeps one chosen item centred: a LinearSnapHelper settles scrolls, and
 * onLayout pads both sides by half the spare width so even the first and last items can reach the
 * middle. Taps, idle scrolls, moveToPosition and the posted first-layout task all funnel into
 * select, which drops repeats and then updates a SelectableAdapter and the listener in that order.
 * initPos is read only once, inside the task posted by the first layout that has items and
 * children, so later changes to it have no effect.
 */
package cc.prirelia.camera.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Horizontal strip whose selected item sits in the middle. A tap on an item, a drag that comes to
 * rest on an item, or moveToPosition selects it; each new selection is reported once to the
 * listener. The initial position is selected and reported after the first layout.
 */
public class AutoLocateHorizontalView extends RecyclerView {

    public interface OnSelectedPositionChangedListener {
        void selectedPositionChanged(int position);
    }

    /**
     * Implemented by adapters that draw the selected item differently.
     */
    public interface SelectableAdapter {
        void setSelectedPosition(int position);
    }

    private OnSelectedPositionChangedListener listener;
    private int initPos = 0;
    /**
     * Starts at NO_POSITION so the first select, even of position 0, is never dropped as a repeat.
     */
    private int selectedPos = NO_POSITION;
    private boolean firstLayoutDone = false;
    /**
     * Besides snapping, the helper finds the item under the centre when a scroll comes to rest.
     */
    private final LinearSnapHelper snapHelper = new LinearSnapHelper();

    public AutoLocateHorizontalView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AutoLocateHorizontalView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Without this, items scrolled into the side padding added in onLayout would be clipped.
        setClipToPadding(false);
        setOverScrollMode(OVER_SCROLL_NEVER);
        snapHelper.attachToRecyclerView(this);
        // Listeners are set on attach and cleared on detach because recycled views are reused for
        // other positions; the position is looked up at click time.
        addOnChildAttachStateChangeListener(new OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(@NonNull View view) {
                view.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int position = getChildAdapterPosition(v);
                        // NO_POSITION comes back for a view that is being removed, so such taps
                        // are ignored.
                        if (position != NO_POSITION) {
                            moveToPosition(position);
                        }
                    }
                });
            }

            @Override
            public void onChildViewDetachedFromWindow(@NonNull View view) {
                view.setOnClickListener(null);
            }
        });
    }

    public void setOnSelectedPositionChangedListener(OnSelectedPositionChangedListener listener) {
        this.listener = listener;
    }

    public void setInitPos(int initPos) {
        this.initPos = initPos;
    }

    /**
     * Selects the item at once and scrolls it to the middle.
     */
    public void moveToPosition(int position) {
        Adapter adapter = getAdapter();
        // No adapter or an out-of-range position is silently ignored.
        if (adapter == null || position < 0 || position >= adapter.getItemCount()) {
            return;
        }
        // Selecting before scrolling reports at once; if the scroll comes to rest on the same
        // item, the idle callback's select is dropped as a repeat.
        select(position);
        View child = getLayoutManager() == null ? null : getLayoutManager().findViewByPosition(position);
        if (child != null) {
            smoothScrollBy(childCenterOffset(child), 0);
        } else {
            // An item that is not laid out has no view to measure, so this falls back to scrolling
            // it into view.
            smoothScrollToPosition(position);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Side padding lets the first and last items reach the middle.
        if (getChildCount() > 0) {
            // For example, width 1080 and child width 200 give 440 on each side; the first child's
            // width stands for all items, and max(0, ...) covers a child wider than the view.
            int half = Math.max(0, (getWidth() - getChildAt(0).getWidth()) / 2);
            // Padding is set only when it differs, since each setPadding change requests another
            // layout.
            if (getPaddingLeft() != half || getPaddingRight() != half) {
                setPadding(half, getPaddingTop(), half, getPaddingBottom());
            }
        }
        if (!firstLayoutDone && getAdapter() != null && getAdapter().getItemCount() > 0 && getChildCount() > 0) {
            // Set before posting so the task is queued only once.
            firstLayoutDone = true;
            post(new Runnable() {
                @Override
                public void run() {
                    // Clamps into range: initPos 7 with 5 items gives 4, a negative initPos gives
                    // 0.
                    int position = Math.max(0, Math.min(initPos, getAdapter().getItemCount() - 1));
                    // Other layout managers get the selection without the scroll.
                    if (getLayoutManager() instanceof LinearLayoutManager) {
                        // Offset 0 from the padded start puts the item in the middle.
                        ((LinearLayoutManager) getLayoutManager()).scrollToPositionWithOffset(position, 0);
                    }
                    select(position);
                }
            });
        }
    }

    @Override
    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);
        if (state == SCROLL_STATE_IDLE && getLayoutManager() != null) {
            View snapView = snapHelper.findSnapView(getLayoutManager());
            if (snapView != null) {
                int position = getChildAdapterPosition(snapView);
                if (position != NO_POSITION) {
                    select(position);
                }
            }
        }
    }

    private int childCenterOffset(View child) {
        // Middle of the content area; with 440 padding on both sides of a 1080 view it is 540, so
        // a child spanning 600 to 800 gives 700 - 540 = 160 pixels to scroll.
        int center = (getWidth() + getPaddingLeft() - getPaddingRight()) / 2;
        return (child.getLeft() + child.getRight()) / 2 - center;
    }

    private void select(int position) {
        if (position == selectedPos) {
            return;
        }
        selectedPos = position;
        if (getAdapter() instanceof SelectableAdapter) {
            ((SelectableAdapter) getAdapter()).setSelectedPosition(position);
        }
        if (listener != null) {
            listener.selectedPositionChanged(position);
        }
    }
}
