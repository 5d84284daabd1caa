// Stand-in for SwipeRecyclerView 1.x's SwipeMenuRecyclerView (com.yanzhenjie:recyclerview-swipe, built on the support library): the 1.x API on top of the AndroidX com.yanzhenjie.recyclerview:x SwipeRecyclerView.
package com.yanzhenjie.recyclerview.swipe;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.RecyclerView;

import com.yanzhenjie.recyclerview.OnItemMenuClickListener;
import com.yanzhenjie.recyclerview.SwipeRecyclerView;

public class SwipeMenuRecyclerView extends SwipeRecyclerView {

    public SwipeMenuRecyclerView(Context context) {
        super(context);
    }

    public SwipeMenuRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SwipeMenuRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The 1.x creator receives the row's view type where the x creator receives its position.
     */
    public void setSwipeMenuCreator(final SwipeMenuCreator menuCreator) {
        if (menuCreator == null) {
            super.setSwipeMenuCreator((com.yanzhenjie.recyclerview.SwipeMenuCreator) null);
            return;
        }
        super.setSwipeMenuCreator(new com.yanzhenjie.recyclerview.SwipeMenuCreator() {
            @Override
            public void onCreateMenu(com.yanzhenjie.recyclerview.SwipeMenu leftMenu,
                                     com.yanzhenjie.recyclerview.SwipeMenu rightMenu, int position) {
                RecyclerView.Adapter adapter = getOriginAdapter();
                int viewType = adapter == null ? 0 : adapter.getItemViewType(position);
                menuCreator.onCreateMenu(new SwipeMenu(leftMenu), new SwipeMenu(rightMenu), viewType);
            }
        });
    }

    public void setSwipeMenuItemClickListener(final SwipeMenuItemClickListener menuItemClickListener) {
        if (menuItemClickListener == null) {
            setOnItemMenuClickListener(null);
            return;
        }
        setOnItemMenuClickListener(new OnItemMenuClickListener() {
            @Override
            public void onItemClick(com.yanzhenjie.recyclerview.SwipeMenuBridge menuBridge, int adapterPosition) {
                menuItemClickListener.onItemClick(new SwipeMenuBridge(menuBridge, adapterPosition));
            }
        });
    }

    public interface LoadMoreListener extends SwipeRecyclerView.LoadMoreListener {
    }
}
