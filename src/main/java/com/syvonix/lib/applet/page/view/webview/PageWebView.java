package com.syvonix.lib.applet.page.view.webview;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A web view that shows applet content: a page (FinPageWebView) or a web-view component
 * (FinHTMLWebView). Its view id is the id the framework knows the page by.
 */
public abstract class PageWebView extends FinWebView {

    /**
     * One counter shared by all page web views, starting at 1 and never reset. It is not guarded,
     * so ids stay distinct only when views are built on one thread.
     */
    private static int nextViewId = 1;

    private final int viewId;
    private PageWebViewListener swipeListener;

    public PageWebView(Context context) {
        super(context);
        viewId = nextViewId++;
    }

    public PageWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        viewId = nextViewId++;
    }

    public int getViewId() {
        return viewId;
    }

    /** Name used in logs. */
    public abstract String tag();

    public void setSwipeListener(PageWebViewListener listener) {
        swipeListener = listener;
    }

    /**
     * Horizontal scrolling inside the page wins over the swipe-back gesture: while the content can
     * still scroll left, the listener is asked to hold the gesture.
     */
    @Override
    protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
        if (swipeListener != null) {
            // scrollX of 0 or less counts as the left edge. Any positive scroll tells the listener
            // to hold the swipe.
            swipeListener.onHorizontalScrollEdge(scrollX <= 0);
        }
    }

    /**
     * Told whether the page content sits at its left edge, where a swipe may go back.
     */
    public interface PageWebViewListener {
        default void onHorizontalScrollEdge(boolean atLeftEdge) {
        }
    }
}
