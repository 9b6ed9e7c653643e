/*
 * Handles horizontal drags on its own. onInterceptTouchEvent watches each gesture and claims it
 * once the horizontal travel passes the touch slop and exceeds the vertical travel. onTouchEvent
 * then moves the front child's translationX between zero and minus the width of the first child.
 * On release, moveTo animates the row to open or closed and tells the StateListener when the open
 * flag changes. open and close from code take the same moveTo path.
 */
package com.driver.hire_me.custom.swipereveallayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * A list row that slides aside to reveal what lies under it. It holds two children: the first is
 * the layer underneath (put it at the end side, layout_gravity="end"), the second the row in front.
 * Dragging the front row towards the start reveals the layer underneath; letting go past half of
 * its width leaves it open, else the row closes again.
 */
public class SwipeRevealLayout extends FrameLayout {

    /** Told when the row ends up open or closed. */
    interface StateListener {
        void onStateChanged(SwipeRevealLayout layout, boolean open);
    }

    /**
     * How far in pixels a finger must move before the gesture counts as a drag.
     */
    private final int touchSlop;
    /**
     * Where the gesture began and the front row's offset at that moment; each move is measured
     * from these.
     */
    private float downX, downY, startOffset;
    private boolean dragging;
    private boolean open;
    private StateListener stateListener;

    public SwipeRevealLayout(Context context) {
        this(context, null);
    }

    public SwipeRevealLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    void setStateListener(StateListener stateListener) {
        this.stateListener = stateListener;
    }

    public boolean isOpened() {
        return open;
    }

    public void open(boolean animation) {
        moveTo(true, animation);
    }

    public void close(boolean animation) {
        moveTo(false, animation);
    }

    private View mainView() {
        // The front row is the last child; with only one child, that child is used.
        return getChildAt(getChildCount() - 1);
    }

    private float revealWidth() {
        // With fewer than two children this is 0, so the row cannot open.
        return getChildCount() < 2 ? 0 : getChildAt(0).getWidth();
    }

    private void moveTo(boolean open, boolean animation) {
        View main = mainView();
        if (main != null) {
            float target = open ? -revealWidth() : 0;
            // Stops any slide already running so it cannot overrule the new target.
            main.animate().cancel();
            if (animation) {
                main.animate().translationX(target).setDuration(200).start();
            } else {
                main.setTranslationX(target);
            }
        }
        // The listener fires only when the state changes, so closing an already closed row stays
        // silent.
        if (this.open != open) {
            this.open = open;
            if (stateListener != null) stateListener.onStateChanged(this, open);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                startOffset = mainView() == null ? 0 : mainView().getTranslationX();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getX() - downX, dy = event.getY() - downY;
                // Only a mostly horizontal move past the slop is taken over. With a slop of 8, dx
                // 12 and dy 5 is claimed, while dx 12 and dy 15 is not.
                if (Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy)) {
                    dragging = true;
                    // Keeps a scrolling parent, such as a list, from taking the rest of the
                    // gesture.
                    if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
            default:
                break;
        }
        // Once this is true, the rest of the gesture is delivered to onTouchEvent.
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        View main = mainView();
        if (main == null || getChildCount() < 2) return super.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                startOffset = main.getTranslationX();
                return true;
            case MotionEvent.ACTION_MOVE:
                dragging = true;
                // The offset is clamped between -revealWidth and 0. With a width of 200 and a
                // start at 0, a finger move of -250 gives -200 and a move of +30 gives 0.
                float offset = Math.max(-revealWidth(), Math.min(0, startOffset + event.getX() - downX));
                main.setTranslationX(offset);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                // Opens when dragged past half of the width. With a width of 200, an offset of
                // -120 opens and -80 closes.
                moveTo(main.getTranslationX() < -revealWidth() / 2, true);
                return true;
            default:
                return true;
        }
    }
}
