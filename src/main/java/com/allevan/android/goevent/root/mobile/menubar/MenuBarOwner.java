package com.allevan.android.goevent.root.mobile.menubar;

/**
 * An activity that shows a menu bar its screens may change.
 */
public interface MenuBarOwner {

    /**
     * The bar shown; screens change it through its setters.
     */
    MenuBar getMenuBar();

    /**
     * Puts back what the screens changed.
     */
    void resetMenuBar();
}
