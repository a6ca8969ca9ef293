/*
 * Intercepts a vertical drag once the single child cannot scroll any further in that direction,
 * then shifts the child by half the finger's travel, capped at the threshold. On release past the
 * threshold it sets refreshing and calls onRefresh for a downward pull or onLoadMore for an upward
 * one. While refreshing it takes no touches and the child stays shifted until finishRefresh clears
 * the flag.
 */
package com.cyvizo.pet.vet.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Holds one scrolling child. Pulled down at its top it asks the listener to refresh, pulled up at
 * its end to load more; the child stays moved until finishRefresh.
 */
public class PullToRefreshLayout extends FrameLayout {
    public interface OnPullListener {
        void onRefresh(PullToRefreshLayout pullToRefreshLayout);

        void onLoadMore(PullToRefreshLayout pullToRefreshLayout);
    }

    public OnPullListener listener;
    public float downY;
    public boolean refreshing;
    /**
     * 60 dp in pixels; it both caps the child's shift and is the distance a release must reach.
     */
    public final float threshold;

    public PullToRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        threshold = 60 * context.getResources().getDisplayMetrics().density;
    }

    public void setOnPullListener(OnPullListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // The down is recorded but not taken, so the child still gets the tap or its own
            // scroll.
            downY = event.getY();
            return false;
        }
        View child = getChildAt(0);
        float dy = event.getY() - downY;
        // Example: dy 30 with the child at its top (it cannot scroll up) is intercepted as a pull
        // down; at its end with dy -30 as a pull up.
        return !refreshing && child != null && event.getActionMasked() == MotionEvent.ACTION_MOVE
                && ((dy > 0 && !child.canScrollVertically(-1)) || (dy < 0 && !child.canScrollVertically(1)));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        View child = getChildAt(0);
        if (child == null || refreshing) return false;
        // Halved, so the finger must travel twice the threshold: at density 2 the threshold is 120
        // px and a release needs 240 px of travel.
        float dy = (event.getY() - downY) / 2;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = event.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                // Clamped both ways, so the child never moves past the threshold.
                child.setTranslationY(Math.max(-threshold, Math.min(threshold, dy)));
                return true;
            case MotionEvent.ACTION_UP:
                // With no listener set, even a long pull springs back and refreshing stays false.
                if (Math.abs(dy) >= threshold && listener != null) {
                    refreshing = true;
                    if (dy > 0) listener.onRefresh(this);
                    else listener.onLoadMore(this);
                } else {
                    child.setTranslationY(0);
                }
                return true;
            default:
                // Other actions, such as a cancel, put the child back and end handling.
                child.setTranslationY(0);
                return false;
        }
    }

    /**
     * Settles the pulled child back in place.
     */
    public void finishRefresh() {
        refreshing = false;
        View child = getChildAt(0);
        if (child != null) child.setTranslationY(0);
    }
}
