/*
 * Shows a page's fullscreen custom view inside a black container that fills the activity's decor
 * view, sets the window fullscreen flag, and lets the sensor choose the orientation.
 * onShowCustomView saves the callback and the requested orientation. onHideCustomView removes the
 * container, clears the flag, restores the orientation, and then tells the page the view is
 * hidden. customView records whether a view is showing, so each show is undone by one hide.
 */
package com.syvonix.lib.applet.page.view.webview;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;

/**
 * Chrome client shared by the SDK's web views: it shows a page's fullscreen view (such as an HTML
 * video) over the activity's window and puts everything back when the page leaves fullscreen.
 */
public class BaseWebChromeClient extends WebChromeClient {

    private final Activity activity;
    private View customView;
    private CustomViewCallback customViewCallback;
    private FrameLayout fullscreenContainer;
    /**
     * Saved on show and restored on hide.
     */
    private int originalOrientation;

    public BaseWebChromeClient(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        // A second request while a view is showing is refused at once through its own callback,
        // and the first view stays.
        if (customView != null) {
            callback.onCustomViewHidden();
            return;
        }
        customView = view;
        customViewCallback = callback;
        // This is read before the orientation is changed below, so hide can restore it.
        originalOrientation = activity.getRequestedOrientation();
        fullscreenContainer = new FrameLayout(activity);
        fullscreenContainer.setBackgroundColor(Color.BLACK);
        fullscreenContainer.addView(view, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Adding the container to the decor view places it over the activity's whole content.
        ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
        decorView.addView(fullscreenContainer, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    }

    @Override
    public void onHideCustomView() {
        // A hide with no view showing does nothing, so repeated hides have no effect.
        if (customView == null) {
            return;
        }
        ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
        decorView.removeView(fullscreenContainer);
        fullscreenContainer = null;
        customView = null;
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        activity.setRequestedOrientation(originalOrientation);
        // The page is told only after the window is back to its earlier state.
        customViewCallback.onCustomViewHidden();
        customViewCallback = null;
    }
}
