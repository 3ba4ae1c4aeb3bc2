/*
 * Web view for mini program page views that carries a JavaScript bridge, readiness flags and a
 * chain of pluggable touch handlers. Touch events are first reported to an optional passive
 * listener, then offered to the registered TouchHandlers, with the base class still seeing them.
 * preLoadViewHtml loads view.html from a source directory once. The domContentLoaded and viewReady
 * flags are only stored here, for outside callers to set and read.
 */
package com.syvonix.lib.applet.page.view.webview;

import android.content.Context;
import android.view.MotionEvent;

import com.syvonix.lib.applet.client.FinAppTrace;
import com.syvonix.lib.applet.bridge.PageWebViewBridge;
import com.syvonix.lib.applet.utils.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FinPageWebView extends PageWebView {


    /**
     * Set and read only from outside through the accessors; nothing in this class acts on these
     * two flags.
     */
    private boolean domContentLoaded;
    private boolean viewReady;
    /**
     * True once preLoadViewHtml has started loading view.html, which makes later calls return
     * early.
     */
    private boolean viewHtmlPreLoaded;
    private PageWebViewBridge pageWebViewBridge;

    public FinPageWebView(Context context) {
        super(context);

        // Only this constructor installs the PageWebViewBridge as the JS handler.
        initJsHandler();
    }

    private void initJsHandler() {
        pageWebViewBridge = new PageWebViewBridge(this);
        setJsHandler(pageWebViewBridge);
    }

    public boolean isDomContentLoaded() {
        return domContentLoaded;
    }

    public boolean isViewHtmlPreLoaded() {
        return viewHtmlPreLoaded;
    }

    public boolean isViewReady() {
        return viewReady;
    }

    /**
     * The passive listener sees each dispatched event before normal dispatch and cannot consume
     * it.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (touchListener != null) {
            touchListener.onDispatchTouchEvent(event);
        }
        return super.dispatchTouchEvent(event);

    }

    public PageWebViewBridge getPageWebViewBridge() {
        return pageWebViewBridge;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (touchListener != null) {
            touchListener.onInterceptTouchEvent2(ev);
        }
        return super.onInterceptTouchEvent(ev);
    }


    /**
     * Observer callbacks that only watch events; they return nothing, so they can't change how an
     * event is handled.
     */
    public interface OnPassivityTouchListener {
        void onTouchEvent2(MotionEvent event);

        void onInterceptTouchEvent2(MotionEvent event);

        void onDispatchTouchEvent(MotionEvent event);
    }

    private OnPassivityTouchListener touchListener;
    private final List<TouchHandler> touchHandlers = new ArrayList<>();
    /**
     * Handler that accepted the current gesture on ACTION_DOWN; cleared on ACTION_UP or
     * ACTION_CANCEL.
     */
    private TouchHandler activeTouchHandler = null;

    public void setDomContentLoaded(boolean domContentLoaded) {
        this.domContentLoaded = domContentLoaded;
    }

    public void setOnPassivityTouchListener(OnPassivityTouchListener listener) {
        touchListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (touchListener != null) {
            touchListener.onTouchEvent2(event);
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The first handler that accepts the gesture receives it until it ends
                for (TouchHandler handler : touchHandlers) {
                    if (handler.canHandleTouch(event)) {
                        activeTouchHandler = handler;
                        activeTouchHandler.handleTouch(event);
                        break;
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // A move is consumed by the active handler when it returns true, and the base
                // class then never sees it; otherwise the base class's result is returned.
                return activeTouchHandler != null && activeTouchHandler.handleTouch(event) || super.onTouchEvent(event);
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (activeTouchHandler != null) {
                    activeTouchHandler.handleTouch(event);
                    activeTouchHandler = null;
                }
                break;
        }
        // On down, up and cancel the handlers' return values are ignored, and the base class
        // handles the event too.
        return super.onTouchEvent(event);
    }

    public void setViewReady(boolean viewReady) {
        this.viewReady = viewReady;
    }

    public void preLoadViewHtml(File sourceDir) {
        if (viewHtmlPreLoaded) {
            FinAppTrace.d("FinPageWebView", "preLoadViewHtmlWhenSubPackagesLoad isViewHtmlPreLoadedWhenSubPackagesLoad is already true");
            return;
        }
        // The flag is raised before the checks and lowered again when there is no directory or no
        // view.html, so a failed call can be retried.
        viewHtmlPreLoaded = true;
        if (sourceDir == null) {
            FinAppTrace.d("FinPageWebView", "preLoadViewHtmlWhenSubPackagesLoad sourceDir is " + sourceDir);
            viewHtmlPreLoaded = false;
            return;
        }

        // The directory's URI plus a separator is the base URL, so relative references inside
        // view.html resolve against sourceDir.
        String basePath = FileUtil.getUriFromFile(sourceDir) + File.separator;
        File viewFile = new File(sourceDir, "view.html");
        if (viewFile.exists()) {
            viewHtmlPreLoaded = true;
            FinAppTrace.d("FinPageWebView", "preLoadViewHtmlWhenSubPackagesLoad isViewHtmlPreLoadedWhenSubPackagesLoad is true");
            loadDataWithBaseURL(basePath, FileUtil.readFileToString(viewFile), "text/html", "UTF-8", null);
        } else {
            FinAppTrace.d("FinPageWebView", "preLoadViewHtmlWhenSubPackagesLoad contentFile doesn't exist");
            viewHtmlPreLoaded = false;
        }
    }

    @Override
    public String tag() {
        return "FinPageWebView";
    }

    /**
     * A handler removed mid-gesture still receives the rest of that gesture, since
     * activeTouchHandler is not cleared here.
     */
    public void removeTouchHandler(TouchHandler handler) {
        touchHandlers.remove(handler);
    }

    /**
     * Duplicates are ignored; insertion order sets priority, because ACTION_DOWN picks the first
     * handler that accepts.
     */
    public void addTouchHandler(TouchHandler handler) {
        if (touchHandlers.contains(handler)) {
            return;
        }
        touchHandlers.add(handler);
    }

    /**
     * canHandleTouch is asked only on ACTION_DOWN; handleTouch then receives the rest of the
     * gesture, and its result matters only for ACTION_MOVE.
     */
    public interface TouchHandler {
        boolean canHandleTouch(MotionEvent event);

        boolean handleTouch(MotionEvent event);
    }
}
