// Stands in for the SwipeRevealLayout library (com.chauthai.swipereveallayout), which no registry
// here serves. A small replacement written for this project from the app's callers: a FrameLayout
// of two children, the first a layer behind (e.g. a delete button), the second the main row on top.
// Dragging the main row sideways to the left reveals the layer behind; on release it snaps open
// (by the width of the layer behind) or closed. No custom XML attributes: give the layer behind a
// fixed or wrap_content width and android:layout_gravity="end".
package com.chauthai.swipereveallayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.FrameLayout;

public class SwipeRevealLayout extends FrameLayout {
    private final int touchSlop;
    private float downX, downY, startTranslation;
    private boolean dragging;
    private boolean opened;

    public SwipeRevealLayout(Context context) { this(context, null); }

    public SwipeRevealLayout(Context context, AttributeSet attrs) { this(context, attrs, 0); }

    public SwipeRevealLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    private View mainView() { return getChildCount() > 0 ? getChildAt(getChildCount() - 1) : null; }

    private int revealWidth() { return getChildCount() > 1 ? getChildAt(0).getWidth() : 0; }

    public boolean isOpened() { return opened; }

    public boolean isClosed() { return !opened; }

    public void open(boolean animate) { moveTo(-revealWidth(), animate); opened = true; }

    public void close(boolean animate) { moveTo(0, animate); opened = false; }

    private void moveTo(float x, boolean animate) {
        View main = mainView();
        if (main == null) return;
        main.animate().cancel();
        if (animate) main.animate().translationX(x).setDuration(200).start();
        else main.setTranslationX(x);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        View main = mainView();
        if (opened && main != null && !dragging) main.setTranslationX(-revealWidth());
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        close(false); // a recycled row comes back closed
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startDrag(ev);
                return false;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - downX, dy = ev.getY() - downY;
                if (!dragging && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy)) {
                    dragging = true;
                    ViewParent p = getParent();
                    if (p != null) p.requestDisallowInterceptTouchEvent(true);
                }
                return dragging;
            default:
                dragging = false;
                return false;
        }
    }

    private void startDrag(MotionEvent ev) {
        downX = ev.getX();
        downY = ev.getY();
        View main = mainView();
        if (main != null) main.animate().cancel();
        startTranslation = main == null ? 0 : main.getTranslationX();
        dragging = false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        View main = mainView();
        if (main == null || revealWidth() == 0) return super.onTouchEvent(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startDrag(ev);
                return true;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - downX;
                if (!dragging && Math.abs(dx) > touchSlop) {
                    dragging = true;
                    ViewParent p = getParent();
                    if (p != null) p.requestDisallowInterceptTouchEvent(true);
                }
                if (dragging) {
                    float x = Math.max(-revealWidth(), Math.min(0f, startTranslation + dx));
                    main.setTranslationX(x);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    if (main.getTranslationX() < -revealWidth() / 2f) open(true);
                    else close(true);
                }
                dragging = false;
                return true;
            default:
                return true;
        }
    }
}
