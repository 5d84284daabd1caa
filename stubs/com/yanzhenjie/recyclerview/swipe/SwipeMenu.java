// Stand-in for SwipeRecyclerView 1.x's SwipeMenu (com.yanzhenjie:recyclerview-swipe, built on the support library): one side's menu, kept in the x library's SwipeMenu.
package com.yanzhenjie.recyclerview.swipe;

public class SwipeMenu {
    private final com.yanzhenjie.recyclerview.SwipeMenu menu;

    public SwipeMenu(com.yanzhenjie.recyclerview.SwipeMenu menu) {
        this.menu = menu;
    }

    public void addMenuItem(SwipeMenuItem item) {
        menu.addMenuItem(item);
    }
}
