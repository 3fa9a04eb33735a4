// Stand-in for SwipeDelMenuLayout's SwipeMenuLayout, written for this project (the library is not served here).
package com.mcxtzhang.swipemenulib;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * The first child is the content, as wide as this layout; the other children are the menu, laid out to its
 * right and revealed by swiping left. Released past half the menu's width it stays open, otherwise it closes;
 * a tap on the content of an open row closes it.
 */
public class SwipeMenuLayout extends ViewGroup {
    private final int touchSlop;
    private boolean swipeEnable = true;
    private boolean dragging;
    private int menuWidth;
    private float downX, downY, lastX;

    /**
     * This stub ignores XML attributes; the library reads swipeEnable, ios and leftSwipe from
     * them.
     */
    public SwipeMenuLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public boolean isSwipeEnable() {
        return swipeEnable;
    }

    /** false closes the menu and stops swiping. */
    public void setSwipeEnable(boolean swipeEnable) {
        this.swipeEnable = swipeEnable;
        if (!swipeEnable) scrollTo(0, 0);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (getChildCount() == 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        View content = getChildAt(0);
        measureChild(content, widthMeasureSpec, heightMeasureSpec);
        int height = content.getMeasuredHeight();
        menuWidth = 0;
        for (int i = 1; i < getChildCount(); i++) {
            View menu = getChildAt(i);
            if (menu.getVisibility() == GONE) continue;
            menu.measure(getChildMeasureSpec(MeasureSpec.UNSPECIFIED, 0, menu.getLayoutParams().width),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            menuWidth += menu.getMeasuredWidth();
        }
        setMeasuredDimension(resolveSize(content.getMeasuredWidth(), widthMeasureSpec), height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int x = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;
            int w = i == 0 ? getMeasuredWidth() : child.getMeasuredWidth();
            child.layout(x, 0, x + w, getMeasuredHeight());
            x += w;
        }
        if (getScrollX() > menuWidth) scrollTo(menuWidth, 0);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        if (!swipeEnable) return false;
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = e.getX();
                downY = e.getY();
                dragging = false;
                return getScrollX() > 0 && e.getX() < getWidth() - getScrollX();
            case MotionEvent.ACTION_MOVE:
                float dx = Math.abs(e.getX() - downX);
                if (dx > touchSlop && dx > Math.abs(e.getY() - downY)) startDrag(e.getX());
                return dragging;
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (swipeEnable) {
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downX = lastX = e.getX();
                    downY = e.getY();
                    dragging = false;
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (!dragging && Math.abs(e.getX() - downX) > touchSlop) startDrag(e.getX());
                    if (dragging) {
                        scrollTo(Math.max(0, Math.min(menuWidth, getScrollX() + Math.round(lastX - e.getX()))), 0);
                        lastX = e.getX();
                        return true;
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (dragging || getScrollX() > 0) {
                        // Here only the position at release decides; the library also opens or
                        // closes on a fast fling, measured with a velocity tracker.
                        settle(dragging && getScrollX() > menuWidth / 2 ? menuWidth : 0);
                        dragging = false;
                        setPressed(false);
                        return true;
                    }
                    break;
            }
        }
        // while swiping is on, keep receiving the gesture even if this layout itself is not clickable
        return super.onTouchEvent(e) || swipeEnable;
    }

    /**
     * Starting a drag here leaves any other open row open, unlike the library, which closes the
     * row opened before.
     */
    private void startDrag(float x) {
        dragging = true;
        lastX = x;
        setPressed(false);
        cancelLongPress();
        if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
    }

    /**
     * This private animation is the only one here; the library also offers public smoothExpand,
     * smoothClose and quickClose.
     */
    private void settle(int target) {
        ValueAnimator animator = ValueAnimator.ofInt(getScrollX(), target);
        animator.addUpdateListener(a -> scrollTo((int) a.getAnimatedValue(), 0));
        animator.start();
    }
}
