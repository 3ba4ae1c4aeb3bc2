/*
 * A full-size overlay view that shows a toast with a title and an optional icon, image or loading
 * spinner. show parses JSON options, picks the visual through setImage and sizes the toast box.
 * Unless the toast is loading, show also schedules an automatic hide after the given duration. One
 * shared runnable is posted and cancelled on the view's handler by show, hide and detachment, so
 * only the latest toast's timer can hide the view. With mask set, the overlay swallows touches.
 */
package com.syvonix.lib.applet.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.syvonix.lib.applet.client.FinAppTrace;
import com.syvonix.lib.applet.main.FinAppDataSource;
import com.syvonix.lib.applet.modules.imageloader.BitmapCallback;
import com.syvonix.lib.applet.modules.imageloader.ImageLoader;
import com.syvonix.lib.applet.util.extension.DensityUtil;
import com.syvonix.uniplugins_mopsdk.R;

import org.json.JSONObject;

public class ToastView extends LinearLayout {
    private LinearLayout layoutContainer;
    private ImageView imageView;
    private ProgressBar loadingView;
    private TextView textView;
    /**
     * Created in initView on the constructing thread's looper; the hide runnable runs there.
     */
    private Handler handler;
    /**
     * One shared instance, so removeCallbacks in cancelHide can cancel a pending hide.
     */
    private Runnable hideRunnable = new Runnable() {

        @Override
        public void run() {
            setVisibility(GONE);
        }
    };

    public ToastView(Context context) {
        super(context);
        initView(context);
    }

    /**
     * Empty or "none" shows no icon and a wrapping box; "success", "error" and "loading" use
     * built-in visuals; any other value is treated as an image path or URL. Every case except
     * empty or "none" uses the fixed icon box height.
     */
    private void setImage(String image) {
        if (TextUtils.isEmpty(image)) {
            loadingView.setVisibility(GONE);
            imageView.setVisibility(GONE);

            updateLayoutHeight(false);
        } else if ("success".equals(image)) {
            loadingView.setVisibility(GONE);
            imageView.setVisibility(VISIBLE);
            imageView.setImageResource(R.drawable.fin_applet_toast_success);

            updateLayoutHeight(true);
        } else if ("error".equals(image)) {
            loadingView.setVisibility(GONE);
            imageView.setVisibility(VISIBLE);
            imageView.setImageResource(R.drawable.finapplet_public_toast_error);

            updateLayoutHeight(true);
        } else if ("loading".equals(image)) {
            loadingView.setVisibility(VISIBLE);
            imageView.setVisibility(GONE);

            updateLayoutHeight(true);
        } else if ("none".equals(image)) {
            loadingView.setVisibility(GONE);
            imageView.setVisibility(GONE);

            updateLayoutHeight(false);
        } else {
            loadingView.setVisibility(GONE);
            imageView.setVisibility(VISIBLE);

            String imagePath;
            // Any value not starting with "http", https included, is appended to the source path
            // as is, e.g. "img/a.png" becomes sourcePath + "img/a.png" with no separator added.
            if (!image.startsWith("http")) {
                // relative path, resolved against the mini app source path
                String sourcePath = FinAppDataSource.INSTANCE.getAppConfig().getMiniAppSourcePath(getContext());
                imagePath = sourcePath + image;
            } else {
                // legal url
                imagePath = image;
            }
            ImageLoader.Companion
                    .get(getContext())
                    .load(imagePath, new BitmapCallback() {
                        @Override
                        public void onLoadSuccess(final Bitmap bitmap) {
                            // The callback may arrive off the UI thread, so the bitmap is posted
                            // to the view.
                            imageView.post(new Runnable() {
                                @Override
                                public void run() {
                                    imageView.setImageBitmap(bitmap);
                                }
                            });
                        }

                        @Override
                        public void onLoadFailure() {

                        }
                    });

            // The box is sized at once, before the image has loaded.
            updateLayoutHeight(true);
        }
    }

    private void setMask(boolean mask) {
        if (mask) {
            // The overlay consumes every touch it receives, so views underneath get no clicks
            // while the toast is shown.
            setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // 除Toast外其它区域屏蔽点击事件
                    return true;
                }
            });
        } else {
            setOnTouchListener(null);
        }
    }

    public void hide() {
        setVisibility(GONE);
        // Cancelling the timer keeps a stale hide from firing after a later show.
        cancelHide();
    }

    @Override
    public void onDetachedFromWindow() {
        // Stops a pending hide from running after the view leaves the window.
        cancelHide();
        super.onDetachedFromWindow();
    }

    private void initView(Context context) {
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        // Starts hidden; only show makes it visible.
        setVisibility(GONE);

        inflate(context, R.layout.fin_applet_toast_view, this);

        layoutContainer = (LinearLayout) findViewById(R.id.toast_layout);
        imageView = (ImageView) findViewById(R.id.toast_image);
        loadingView = (ProgressBar) findViewById(R.id.toast_loading);
        textView = (TextView) findViewById(R.id.toast_text);

        handler = new Handler();
    }

    private void updateLayoutHeight(boolean isIcon) {
        ViewGroup.LayoutParams params = layoutContainer.getLayoutParams();
        // The text's parent is assumed to be a LinearLayout, since its params are cast for the top
        // margin.
        LinearLayout.LayoutParams textParams = (LayoutParams) textView.getLayoutParams();

        // Icon modes use a dp2px(120) box with a dp2px(10) gap above the text; text-only mode
        // wraps with no gap.
        if (isIcon) {
            params.height = DensityUtil.dp2px(this, 120);
            textParams.topMargin = DensityUtil.dp2px(this, 10);
        } else {
            params.height = LayoutParams.WRAP_CONTENT;
            textParams.topMargin = DensityUtil.dp2px(this, 0);
        }
    }

    public void show(boolean isLoading, String options) {
        // Cancels the previous toast's timer so it cannot hide this one early.
        cancelHide();

        String title = null;
        String icon = null;
        String image = null;
        // Defaults are 1500 ms and no mask; if the options cannot be parsed, the error is logged
        // and the defaults apply with no title or icon.
        long duration = 1500L;
        boolean mask = false;

        try {
            JSONObject jsonObject = new JSONObject(options);
            title = jsonObject.optString("title");
            icon = jsonObject.optString("icon");
            image = jsonObject.optString("image");
            duration = jsonObject.optLong("duration", 1500);
            mask = jsonObject.optBoolean("mask", false);
        } catch (Exception e) {
            FinAppTrace.e("ToastView", e.getMessage());
        }

        // optString returns "" rather than null, so an empty icon or image is treated as absent
        // here; the text is limited to 7 ems only when an icon, image or loading is shown.
        if (isLoading || !(TextUtils.isEmpty(icon) || icon.equals("none")) || !(TextUtils.isEmpty(image) || image.equals("none"))) {
            textView.setMaxEms(7);
            textView.setMaxLines(2);
        } else {
            // Resets the width cap that an earlier icon toast may have set through setMaxEms.
            textView.setMaxWidth(Integer.MAX_VALUE);
            textView.setMaxLines(2);
        }

        textView.setText(title);

        setMask(mask);

        // A loading toast posts no timer and stays until hide or another show.
        if (isLoading) {
            setImage("loading");
        } else {
            // An image takes priority over the icon; e.g. icon "success" with an empty image shows
            // the success drawable.
            if (!TextUtils.isEmpty(image)) {
                setImage(image);
            } else {
                setImage(icon);
            }

            handler.postDelayed(hideRunnable, duration);
        }

        // Shown after the content is set.
        setVisibility(VISIBLE);
    }

    public void cancelHide() {
        if (handler != null) {
            handler.removeCallbacks(hideRunnable);
        }
    }
}
