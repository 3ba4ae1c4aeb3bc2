package com.syvonix.lib.applet.util.swipeback;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.ViewDragHelper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * A layout whose content view can be dragged to the right from the left edge. Released past a
 * third of the width (or flung), the content slides out and the swipe counts as going back;
 * otherwise it slides back in.
 */
public class SwipeBackLayout extends FrameLayout {

    /**
     * On a 1080 px wide layout the content must be released past 360 px to finish without a fling.
     */
    private static final float FINISH_FRACTION = 1f / 3;

    private final ViewDragHelper dragHelper;
    private final List<PageLifecycleHelper> lifecycleHelpers = new ArrayList<>();
    private View contentView;
    private boolean enableGesture = true;
    /**
     * Starts true, so content that never reports its edge can always be swiped.
     */
    private boolean contentAtLeftEdge = true;
    /**
     * Set by a release that finishes and cleared when the settle ends; while it is set, no new
     * swipe may start.
     */
    private boolean finishing;
    private SwipeBackInterceptCallback swipeBackInterceptCallback;

    public SwipeBackLayout(Context context) {
        super(context);
        dragHelper = ViewDragHelper.create(this, new DragCallback());
        dragHelper.setEdgeTrackingEnabled(ViewDragHelper.EDGE_LEFT);
    }

    public void setContentView(View contentView) {
        this.contentView = contentView;
    }

    public void setEnableGesture(boolean enableGesture) {
        this.enableGesture = enableGesture;
    }

    public void setSwipeBackInterceptCallback(SwipeBackInterceptCallback callback) {
        swipeBackInterceptCallback = callback;
    }

    public void addLifecycleHelper(PageLifecycleHelper helper) {
        // Duplicates are skipped so that one helper is not told twice about one swipe.
        if (!lifecycleHelpers.contains(helper)) {
            lifecycleHelpers.add(helper);
        }
    }

    public void removeLifecycleHelper(PageLifecycleHelper helper) {
        lifecycleHelpers.remove(helper);
    }

    /**
     * Page content reports whether it sits at its left edge; a swipe starts only there.
     */
    public void onHorizontalScrollEdge(boolean atLeftEdge) {
        contentAtLeftEdge = atLeftEdge;
    }

    /**
     * Whether an edge drag may start a swipe-back now.
     */
    public boolean shouldInterceptBack() {
        return enableGesture && contentView != null && contentAtLeftEdge && !finishing;
    }

    /**
     * Puts the content back in place when the page's activity returns.
     */
    public void onResume() {
        // Only while nothing is dragging or settling, so the helper's own movement is not fought;
        // moving by -left puts left at 0.
        if (contentView != null && dragHelper.getViewDragState() == ViewDragHelper.STATE_IDLE) {
            contentView.offsetLeftAndRight(-contentView.getLeft());
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!shouldInterceptBack()) {
            return super.onInterceptTouchEvent(ev);
        }
        // An exception thrown here leaves the touch to the children instead of ending the process.
        try {
            return dragHelper.shouldInterceptTouchEvent(ev);
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A drag or settle in progress keeps getting events even after the gesture stops being
        // allowed (finishing is set on release), so it can complete.
        if (!shouldInterceptBack() && dragHelper.getViewDragState() == ViewDragHelper.STATE_IDLE) {
            return super.onTouchEvent(event);
        }
        dragHelper.processTouchEvent(event);
        return true;
    }

    @Override
    public void computeScroll() {
        // Each frame moves the settle one step and asks for the next; when it ends, the state
        // turns IDLE and onViewDragStateChanged sees it.
        if (dragHelper.continueSettling(true)) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    private void onSwipeFinished() {
        // The callback goes first: while it takes the swipe, the helpers are not told, so there is
        // no back press.
        if (swipeBackInterceptCallback != null && swipeBackInterceptCallback.shouldInterceptBack()) {
            swipeBackInterceptCallback.onSwipeBack();
        } else {
            // A copy is walked, so a helper that removes itself while going back does not break
            // the loop.
            for (PageLifecycleHelper helper : new ArrayList<>(lifecycleHelpers)) {
                helper.onSwipeFinished();
            }
        }
        // The content comes back in place: a page that stays (its panel closed, or the applet
        // kept) shows again, and one that went back has been removed already.
        contentView.offsetLeftAndRight(-contentView.getLeft());
    }

    /**
     * Lets a page take a finished swipe-back for itself (for example to close a panel it shows)
     * instead of going back.
     */
    public interface SwipeBackInterceptCallback {

        /** True while a finished swipe should go to onSwipeBack instead of going back. */
        boolean shouldInterceptBack();

        void onSwipeBack();
    }

    private class DragCallback extends ViewDragHelper.Callback {

        @Override
        public boolean tryCaptureView(View child, int pointerId) {
            // Plain touches never capture; the content is captured only through onEdgeDragStarted.
            return false;
        }

        @Override
        public void onEdgeDragStarted(int edgeFlags, int pointerId) {
            // Checked again because the state may have changed since the touch was intercepted.
            if (contentView != null && shouldInterceptBack()) {
                dragHelper.captureChildView(contentView, pointerId);
            }
        }

        @Override
        public void onViewCaptured(View capturedChild, int activePointerId) {
            for (PageLifecycleHelper helper : new ArrayList<>(lifecycleHelpers)) {
                helper.onSwipeStarted();
            }
        }

        @Override
        public int getViewHorizontalDragRange(View child) {
            // Only the content may move horizontally, across the full width; any other child gets
            // 0.
            return child == contentView ? getWidth() : 0;
        }

        @Override
        public int clampViewPositionHorizontal(View child, int left, int dx) {
            // Example: with a width of 1080, left is held between 0 and 1080, so the content never
            // moves left of its place.
            return Math.min(Math.max(left, 0), getWidth());
        }

        @Override
        public void onViewReleased(View releasedChild, float xvel, float yvel) {
            int width = getWidth();
            // A rightward fling above four times the minimum velocity finishes wherever the
            // content is; a leftward fling has negative xvel and never does.
            boolean finish = xvel > dragHelper.getMinVelocity() * 4
                    || releasedChild.getLeft() > width * FINISH_FRACTION;
            // A release that settles back clears the flag, so its idle does not count as going
            // back.
            finishing = finish;
            // Slides to left == width (out) or to 0 (back), keeping the top where it is.
            dragHelper.settleCapturedViewAt(finish ? width : 0, releasedChild.getTop());
            // Starts the frame loop in computeScroll.
            invalidate();
        }

        @Override
        public void onViewDragStateChanged(int state) {
            // Cleared before the call, so a later idle cannot run onSwipeFinished twice.
            if (state == ViewDragHelper.STATE_IDLE && finishing) {
                finishing = false;
                onSwipeFinished();
            }
        }
    }
}
