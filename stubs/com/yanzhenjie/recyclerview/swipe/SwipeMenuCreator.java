// Stand-in for SwipeRecyclerView 1.x's SwipeMenuCreator (com.yanzhenjie:recyclerview-swipe, built on the support library): builds a row's swipe menus.
package com.yanzhenjie.recyclerview.swipe;

public interface SwipeMenuCreator {

    void onCreateMenu(SwipeMenu swipeLeftMenu, SwipeMenu swipeRightMenu, int viewType);
}
