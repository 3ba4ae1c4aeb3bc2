package com.syvonix.lib.applet.util.swipeback;

import android.app.Activity;
import android.content.Context;
import android.view.inputmethod.InputMethodManager;

/**
 * Follows a page's swipe-back: the keyboard goes away when the swipe starts, and a finished swipe
 * is a back press on the page's activity.
 */
public class PageLifecycleHelper {

    private final SwipeBackLayout page;

    public PageLifecycleHelper(SwipeBackLayout page) {
        this.page = page;
    }

    public void onSwipeStarted() {
        // getSystemService may give null, so the keyboard is then left as it is.
        InputMethodManager imm = (InputMethodManager) page.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // The page's own window token is used, so the keyboard goes only when this window
            // holds it.
            imm.hideSoftInputFromWindow(page.getWindowToken(), 0);
        }
    }

    public void onSwipeFinished() {
        Context context = page.getContext();
        // Only an Activity can go back. A context that merely wraps one fails this test, and the
        // swipe then ends with nothing done.
        if (context instanceof Activity) {
            ((Activity) context).onBackPressed();
        }
    }
}
