// Stand-in for SwipeRecyclerView 1.x's SwipeMenuItemClickListener (com.yanzhenjie:recyclerview-swipe, built on the support library): a swipe menu item was tapped.
package com.yanzhenjie.recyclerview.swipe;

public interface SwipeMenuItemClickListener {

    void onItemClick(SwipeMenuBridge menuBridge);
}
