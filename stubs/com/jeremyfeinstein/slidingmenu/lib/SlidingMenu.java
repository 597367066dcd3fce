// Stand-in for SlidingMenu (com.jeremyfeinstein.slidingmenu.lib, a fork adding setLeftBehindOffset and
// setRightBehindOffset; not served): the menu (left) and the secondary menu (right) are real views behind the
// content. Showing a menu makes it visible and moves the content aside by the menu's width, leaving the behind
// offset of content on screen; a tap on that content shows the content again. Menus do not follow drags.
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

    public static final int LEFT = 0;
    public static final int RIGHT = 1;
    public static final int LEFT_RIGHT = 2;

    public interface OnOpenListener {
        void onOpen();
    }

    public interface OnCloseListener {
        void onClose();
    }

    private final FrameLayout menu;
    private final FrameLayout secondaryMenu;
    private final FrameLayout content;
    private int mode = LEFT;
    private OnOpenListener openListener;
    private OnOpenListener secondaryOpenListener;
    private OnCloseListener closeListener;

    public SlidingMenu(Context context) {
        super(context);
        menu = new FrameLayout(context);
        secondaryMenu = new FrameLayout(context);
        content = new FrameLayout(context);
        addView(menu, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.LEFT));
        addView(secondaryMenu, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.RIGHT));
        addView(content, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        menu.setVisibility(View.GONE);
        secondaryMenu.setVisibility(View.GONE);
        setWillNotDraw(false);
    }

    // Setup -----------------------------------------------------------------------------------------------------------

    /** LEFT, RIGHT or LEFT_RIGHT: which menus can be shown. */
    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setContent(View view) {
        content.removeAllViews();
        content.addView(view);
    }

    public void setMenu(View view) {
        menu.removeAllViews();
        menu.addView(view);
    }

    public void setSecondaryMenu(int layoutResId) {
        secondaryMenu.removeAllViews();
        LayoutInflater.from(getContext()).inflate(layoutResId, secondaryMenu, true);
    }

    /**
     * This returns the frame holding the menu view, unlike the library, which returns the view
     * given to setMenu.
     */
    public View getMenu() {
        return menu;
    }

    /** The width of content left on screen beside the shown menu. */
    public void setLeftBehindOffset(int offset) {
        ((LayoutParams) menu.getLayoutParams()).rightMargin = offset;
        menu.requestLayout();
    }

    public void setRightBehindOffset(int offset) {
        ((LayoutParams) secondaryMenu.getLayoutParams()).leftMargin = offset;
        secondaryMenu.requestLayout();
    }

    /** No shadow is drawn in this stand-in, so its width and drawables are not kept. */
    public void setShadowWidth(int width) {}

    public void setShadowDrawable(Drawable drawable) {}

    public void setSecondaryShadowDrawable(Drawable drawable) {}

    /** The content is not dragged in this stand-in, so no touch mode changes anything. */
    public void setTouchModeAbove(int touchMode) {
    }

    /** The menus appear at once in this stand-in, so there is no fade to draw. */
    public void setFadeEnabled(boolean enabled) {
    }

    public void setOnOpenListener(OnOpenListener listener) {
        openListener = listener;
    }

    public void setSecondaryOnOpenListner(OnOpenListener listener) {
        secondaryOpenListener = listener;
    }

    public void setOnCloseListener(OnCloseListener listener) {
        closeListener = listener;
    }

    // Show and hide ---------------------------------------------------------------------------------------------------

    public boolean isMenuShowing() {
        return menu.getVisibility() == View.VISIBLE;
    }

    public boolean isSecondaryMenuShowing() {
        return secondaryMenu.getVisibility() == View.VISIBLE;
    }

    public void showMenu() {
        showMenu(true);
    }

    /**
     * animate is ignored here and the content jumps at once, where the library slides it when
     * animate is true.
     */
    public void showMenu(boolean animate) {
        if (mode == RIGHT || isMenuShowing()) {
            return;
        }
        secondaryMenu.setVisibility(View.GONE);
        menu.setVisibility(View.VISIBLE);
        content.setTranslationX(menuWidth(menu));
        invalidate();
        if (openListener != null) {
            openListener.onOpen();
        }
    }

    public void showSecondaryMenu() {
        showSecondaryMenu(true);
    }

    public void showSecondaryMenu(boolean animate) {
        if (mode == LEFT || isSecondaryMenuShowing()) {
            return;
        }
        menu.setVisibility(View.GONE);
        secondaryMenu.setVisibility(View.VISIBLE);
        content.setTranslationX(-menuWidth(secondaryMenu));
        invalidate();
        // As in the library, a menu opened on the right without its own listener tells the open listener.
        OnOpenListener listener = secondaryOpenListener != null ? secondaryOpenListener : openListener;
        if (listener != null) {
            listener.onOpen();
        }
    }

    public void showContent() {
        showContent(true);
    }

    public void showContent(boolean animate) {
        if (!isMenuShowing() && !isSecondaryMenuShowing()) {
            return;
        }
        menu.setVisibility(View.GONE);
        secondaryMenu.setVisibility(View.GONE);
        content.setTranslationX(0);
        invalidate();
        if (closeListener != null) {
            closeListener.onClose();
        }
    }

    /** Shows the content when a menu is shown, the (left) menu otherwise. */
    public void toggle() {
        if (isMenuShowing() || isSecondaryMenuShowing()) {
            showContent();
        } else {
            showMenu();
        }
    }

    private int menuWidth(View menuView) {
        LayoutParams params = (LayoutParams) menuView.getLayoutParams();
        return Math.max(0, getWidth() - params.leftMargin - params.rightMargin);
    }

    // Layout, drawing, touch ------------------------------------------------------------------------------------------

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The content's place beside a shown menu follows the menu's width once it is known.
        content.setTranslationX(isMenuShowing() ? menuWidth(menu) : isSecondaryMenuShowing() ? -menuWidth(secondaryMenu) : 0);
    }

    private boolean onContentBeside(MotionEvent event) {
        float x = event.getX();
        float edge = content.getTranslationX();
        return (isMenuShowing() && x >= edge) || (isSecondaryMenuShowing() && x < getWidth() + edge);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // The content beside a shown menu takes no touches of its own: a tap there shows it again.
        return onContentBeside(event) || super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (onContentBeside(event)) {
            if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                showContent();
            }
            return true;
        }
        return super.onTouchEvent(event);
    }
}
