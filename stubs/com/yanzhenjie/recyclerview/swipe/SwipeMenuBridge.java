// Stand-in for SwipeRecyclerView 1.x's SwipeMenuBridge (com.yanzhenjie:recyclerview-swipe, built on the support library): which menu item of which row was tapped.
package com.yanzhenjie.recyclerview.swipe;

public class SwipeMenuBridge {
    private final com.yanzhenjie.recyclerview.SwipeMenuBridge bridge;
    private final int adapterPosition;

    public SwipeMenuBridge(com.yanzhenjie.recyclerview.SwipeMenuBridge bridge, int adapterPosition) {
        this.bridge = bridge;
        this.adapterPosition = adapterPosition;
    }

    public void closeMenu() {
        bridge.closeMenu();
    }

    /**
     * Position of the tapped item inside its menu.
     */
    public int getPosition() {
        return bridge.getPosition();
    }

    /**
     * Position of the row whose menu was tapped.
     */
    public int getAdapterPosition() {
        return adapterPosition;
    }
}
