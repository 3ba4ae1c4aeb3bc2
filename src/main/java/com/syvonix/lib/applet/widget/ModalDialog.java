/*
 * A themed dialog that shows a title, then either a scrollable message or one text input, then up
 * to two buttons. Callers fill it through the setters and then call show. show sizes the window
 * with applyLayout, which measures the title and body to cap the height of the message scroller or
 * input. An inner frame runs applyLayout again on rotation. A click on either button runs its
 * listener and then dismisses the dialog, and dismissal clears the texts and hides the views, so a
 * reused instance must be filled again before each show.
 */
package com.syvonix.lib.applet.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.syvonix.lib.applet.client.FinAppTrace;
import com.syvonix.lib.applet.util.extension.ActivityTransitions;
import com.syvonix.lib.applet.util.extension.ViewExtKt;
import com.syvonix.lib.applet.utils.ActivityUtils;
import com.syvonix.lib.applet.utils.ColorUtils;
import com.syvonix.uniplugins_mopsdk.R;

public class ModalDialog extends Dialog {
    private View buttonContainer;
    private TextView titleView;
    private TextView messageView;
    private ScrollView messageScroller;
    private EditText inputView;
    private TextView leftButton;
    private TextView rightButton;
    /**
     * Optional; cleared by resetButtons, and a null value still lets the button dismiss.
     */
    private View.OnClickListener leftClickListener;
    /**
     * Receives the input text and whether the input was shown, so one listener serves both message
     * and input dialogs.
     */
    private InputConfirmListener rightClickListener;

    public interface InputConfirmListener {
        void onConfirm(String input, boolean inputVisible);
    }

    public ModalDialog(Context context) {
        // Uses the library's modal dialog theme when none is given.
        this(context, R.style.FinAppletTheme_ModalDialog);
    }

    public ModalDialog(Context context, int themeResId) {
        super(context, themeResId);
        // Views are inflated in the constructor, so every setter can be called before show.
        initView(context);
    }

    @Override
    public void setTitle(int titleId) {
        // Goes through setTitleText so an empty string resource hides the title instead of showing
        // a blank line.
        setTitleText(getContext().getString(titleId));
    }

    @Override
    public void show() {
        try {
            // Sizing runs before the window appears, so the first frame already has the capped
            // message or input height.
            int width = applyLayout();
            super.show();
            // Width comes from applyLayout; height wraps the content whose limits applyLayout just
            // set.
            getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
            if (isInputVisible()) {
                // The 100 ms delay lets the window attach before the keyboard is requested; the
                // cursor then moves to the end of any prefilled text.
                inputView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ActivityUtils.showSoftInput(inputView);
                        inputView.setSelection(inputView.getText().length());
                        FinAppTrace.d("ModalDialog", "mInput.realHeight=" + inputView.getHeight());
                    }
                }, 100L);
            }
        } catch (Exception e) {
            // Errors from sizing or showing are logged and not passed on, so callers of show never
            // see an exception.
            e.printStackTrace();
            FinAppTrace.e("ModalDialog", "show dialog exception");
        }
    }

    private void initView(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // From API 28 the window may extend into a display cutout on the short edges.
            getWindow().getAttributes().layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }
        View dlgView = View.inflate(context, R.layout.fin_applet_modal_dialog, null);
        buttonContainer = dlgView.findViewById(R.id.dlg_btn_view);
        titleView = dlgView.findViewById(R.id.dlg_title);
        messageView = dlgView.findViewById(R.id.dlg_msg);
        messageScroller = dlgView.findViewById(R.id.dlg_msg_scroller);
        inputView = dlgView.findViewById(R.id.dlg_input);
        leftButton = dlgView.findViewById(R.id.dlg_left_btn);
        rightButton = dlgView.findViewById(R.id.dlg_right_btn);

        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog closes whether or not a listener was set.
                if (leftClickListener != null) {
                    leftClickListener.onClick(view);
                }

                dismiss();
            }
        });
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (rightClickListener != null) {
                    // The text is read before dismiss, because the dismiss listener clears the
                    // field.
                    rightClickListener.onConfirm(inputView.getText().toString(), isInputVisible());
                }

                dismiss();
            }
        });
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // Clears every text and hides each part so that the next fill starts blank;
                // anything not set again stays hidden.
                titleView.setText(null);
                titleView.setVisibility(View.GONE);
                messageView.setText(null);
                messageView.setVisibility(View.GONE);
                inputView.setText(null);
                inputView.setHint(null);
                inputView.setVisibility(View.GONE);
                leftButton.setText(null);
                leftButton.setVisibility(View.GONE);
                rightButton.setText(null);
                rightButton.setVisibility(View.GONE);
            }
        });
        // This wrapper sees configuration changes and recomputes the body limits when the
        // orientation flips.
        OrientationFrameLayout frame = new OrientationFrameLayout(getContext());
        frame.setOrientationListener(new OrientationFrameLayout.OrientationListener() {
            @Override
            public void onOrientationChanged(int orientation) {
                applyLayout();
            }
        });
        // The content spans the frame's width, which follows the window width set in show.
        frame.addView(dlgView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(frame);
    }

    public void setRightButtonTextColor2(String color) {
        try {
            // If the color string cannot be parsed, the error is logged and the button keeps its
            // current color.
            rightButton.setTextColor(ColorUtils.parseColor(color));
        } catch (Exception e) {
            FinAppTrace.e("ModalDialog", String.format("setRightButtonTextColor(%s) parse color error", color));
        }
    }

    /**
     * A frame that reports only real orientation changes; the stored value starts undefined, so
     * the first change with a known orientation fires.
     */
    private static class OrientationFrameLayout extends FrameLayout {
        private int orientation = Configuration.ORIENTATION_UNDEFINED;
        private OrientationListener listener;

        public interface OrientationListener {
            void onOrientationChanged(int newOrientation);
        }

        public OrientationFrameLayout(Context context) {
            super(context);
        }

        public void setOrientationListener(OrientationListener l) {
            listener = l;
        }

        @Override
        protected void onConfigurationChanged(Configuration newConfig) {
            super.onConfigurationChanged(newConfig);
            // Other configuration changes, or a repeat of the same orientation, do not call the
            // listener.
            if (orientation != newConfig.orientation) {
                if (listener != null) {
                    listener.onOrientationChanged(newConfig.orientation);
                }
                // Stored after notifying, so the listener runs before the new orientation is
                // recorded.
                orientation = newConfig.orientation;
            }
        }
    }

    public void setTitleText(String text) {
        // Null or empty only hides the title; the old text stays until the next dismiss.
        if (TextUtils.isEmpty(text)) {
            titleView.setVisibility(View.GONE);
        } else {
            titleView.setText(text);
            titleView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Drops the left button and its listener; the container stays visible only while the right
     * button is visible.
     */
    public void resetButtons() {
        leftButton.setVisibility(View.GONE);
        if (rightButton.getVisibility() == View.VISIBLE) {
            buttonContainer.setVisibility(View.VISIBLE);
        } else {
            buttonContainer.setVisibility(View.GONE);
        }
        leftClickListener = null;
    }

    /**
     * Sets the input's line limit by orientation, then caps the height of the body, and returns
     * the dialog width for show.
     */
    private int applyLayout() {
        int orientation = getContext().getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            inputView.setMaxLines(2);
        } else {
            inputView.setMaxLines(6);
        }
        // Width is the smaller of dp2px(320) and the screen width minus two dp2px(16) margins;
        // e.g. with dp2px(320)=640, dp2px(16)=32 and a 720 px screen, width = min(640, 656) = 640.
        final int dlgWidth = Math.min(ActivityTransitions.dp2px(getContext(), 320),
                getContext().getResources().getDisplayMetrics().widthPixels - ActivityTransitions.dp2px(getContext(), 16) * 2);
        // The body budget is the smaller of dp2px(580) and the screen height minus two dp2px(80),
        // less dp2px(56) and two dp2px(32).
        final int dlgHeight =
                Math.min(ActivityTransitions.dp2px(getContext(), 580), getContext().getResources().getDisplayMetrics().heightPixels - ActivityTransitions.dp2px(getContext(), 80) * 2)
                        - ActivityTransitions.dp2px(getContext(), 56) - ActivityTransitions.dp2px(getContext(), 32) * 2;
        final int maxContentHeight;
        // The title is measured at the content width with unbounded height, and its height plus
        // dp2px(16) is taken off the body budget.
        if (ViewExtKt.isViewVisible(titleView)) {
            // 减去标题高度
            int measuredWidth = dlgWidth - ActivityTransitions.dp2px(getContext(), 24) * 2;
            titleView.measure(View.MeasureSpec.makeMeasureSpec(measuredWidth, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            maxContentHeight = dlgHeight - titleView.getMeasuredHeight() - ActivityTransitions.dp2px(getContext(), 16);
        } else {
            maxContentHeight = dlgHeight;
        }
        int msgOrHintWidth = dlgWidth - ActivityTransitions.dp2px(getContext(), 24) * 2;
        if (isInputVisible()) {
            CharSequence content = inputView.getText();
            CharSequence tempHint = inputView.getHint();
            // Measures whichever is longer, the text or the hint, so an empty field with a long
            // hint still gets room; a null hint always uses the text.
            CharSequence measureSpanned = tempHint == null || content.length() > tempHint.length() ? content : tempHint;
            int contentHeight, oneLineHeight, maxLinesHeight;
            // The hint is cleared so that the measurement reflects only the chosen text.
            inputView.setHint(null);
            inputView.setText(measureSpanned);
            inputView.measure(View.MeasureSpec.makeMeasureSpec(msgOrHintWidth, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            contentHeight = inputView.getMeasuredHeight();

            // A single space gives the height of one line.
            inputView.setText(" ");
            inputView.measure(View.MeasureSpec.makeMeasureSpec(msgOrHintWidth, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            oneLineHeight = inputView.getMeasuredHeight();

            // Builds one " \n" per allowed line, e.g. " \n \n" for the landscape limit of 2, to
            // measure the tallest height the line limit permits.
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < inputView.getMaxLines(); ++i) {
                sb.append(' ')
                        .append('\n');
            }
            inputView.setText(sb);
            inputView.measure(View.MeasureSpec.makeMeasureSpec(msgOrHintWidth, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            maxLinesHeight = inputView.getMeasuredHeight();

            FinAppTrace.d("ModalDialog", "preDraw oneLineHeight=" +
                    oneLineHeight +
                    " maxLinesHeight=" +
                    maxLinesHeight +
                    " contentHeight=" +
                    contentHeight);

            // The height stays between one line and the smaller of the body budget and the
            // line-limit height; e.g. a budget of 100 and a limit of 150 give 100, and a budget of
            // 40 with a 60 px line gives 60.
            inputView.setMinHeight(oneLineHeight);
            int max = Math.min(maxContentHeight, maxLinesHeight);
            if (max < oneLineHeight) {
                max = oneLineHeight;
            }
            inputView.setMaxHeight(max);
            // Restores the caller's hint and text after the temporary measuring values.
            inputView.setHint(tempHint);
            inputView.setText(content);
        } else {
            int contentHeight, oneLineHeight;

            // Measures the real message first, then a single space for the one-line height, then
            // puts the message back.
            messageView.measure(View.MeasureSpec.makeMeasureSpec(msgOrHintWidth, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            contentHeight = messageView.getMeasuredHeight();

            CharSequence content = messageView.getText();
            messageView.setText(" ");
            messageView.measure(View.MeasureSpec.makeMeasureSpec(msgOrHintWidth, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            oneLineHeight = messageView.getMeasuredHeight();
            messageView.setText(content);

            // The scroller gets the message height clamped to the budget but at least one line;
            // e.g. a 900 px message with a 600 budget gives 600, and a 20 px message with a 50 px
            // line gives 50.
            int msgHeight = Math.max(Math.min(contentHeight, maxContentHeight), oneLineHeight);
            ViewGroup.LayoutParams layoutParams = messageScroller.getLayoutParams();
            ((LinearLayout.LayoutParams) layoutParams).height = msgHeight;
            messageScroller.setLayoutParams(layoutParams);
        }
        // show applies this width to the window; on rotation the returned value is ignored.
        return dlgWidth;
    }

    /**
     * In input mode the message becomes prefilled editable text with the hint; otherwise the
     * message is shown read-only and the hint is ignored.
     */
    public void setMessage(String message, boolean input, String hint) {
        if (input) {
            inputView.setVisibility(View.VISIBLE);
            messageView.setVisibility(View.GONE);
            messageScroller.setVisibility(View.GONE);
            inputView.setText(message);
            inputView.setHint(hint);
        } else {
            inputView.setVisibility(View.GONE);
            messageView.setVisibility(View.VISIBLE);
            messageScroller.setVisibility(View.VISIBLE);
            messageView.setText(message);
        }
    }

    public void setLeftButtonTextColor2(String color) {
        try {
            leftButton.setTextColor(ColorUtils.parseColor(color));
        } catch (Exception e) {
            FinAppTrace.e("ModalDialog", String.format("setLeftButtonTextColor(%s) parse color error", color));
        }
    }

    /**
     * Setting either button also reveals the button row.
     */
    public void setLeftButton(String text, View.OnClickListener l) {
        buttonContainer.setVisibility(View.VISIBLE);
        leftButton.setText(text);
        leftButton.setVisibility(View.VISIBLE);
        leftClickListener = l;
    }

    public void setRightButton(String text, InputConfirmListener l) {
        buttonContainer.setVisibility(View.VISIBLE);
        rightButton.setText(text);
        rightButton.setVisibility(View.VISIBLE);
        rightClickListener = l;
    }

    /**
     * Visibility of the input decides the mode for show, applyLayout and the right button's
     * callback.
     */
    public boolean isInputVisible() {
        return inputView.getVisibility() == View.VISIBLE;
    }
}
