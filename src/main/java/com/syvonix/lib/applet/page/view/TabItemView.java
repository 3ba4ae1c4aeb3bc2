/*
 * One tab cell inflated from a layout that holds an icon, a label, a badge and a dot. bind stores
 * the TabItemInfo, applies top or bottom styling and sets the icon visibility and label margins
 * from the icon paths. setSelected then chooses the normal or selected color and icon, turns
 * "rgb(...)" or "rgba(...)" text into hex, and loads the icon from basePath + iconPath through
 * ImageLoader. setSelected does nothing beyond the base call until bind has supplied info.
 */
package com.syvonix.lib.applet.page.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syvonix.lib.applet.model.TabItemInfo;
import com.syvonix.lib.applet.modules.imageloader.BitmapCallback;
import com.syvonix.lib.applet.modules.imageloader.ImageLoader;
import com.syvonix.lib.applet.utils.ColorUtils;
import com.syvonix.lib.applet.util.extension.DensityUtil;
import com.syvonix.lib.applet.widget.BadgeView;
import com.syvonix.uniplugins_mopsdk.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TabItemView extends LinearLayout {

    private boolean top;
    /**
     * Held by reference, so TabBar's updates change this object directly and then call bind.
     */
    private TabItemInfo info;
    private ImageView iconView;
    private TextView nameView;
    private BadgeView badgeView;
    private View dotView;

    /**
     * Prefix joined to the icon path to build the image URL.
     */
    private String basePath;

    public TabItemView(Context context, String basePath) {
        super(context);
        initViews(context);
        this.basePath = basePath;
    }

    /**
     * Accepts only integer components, with optional spaces after commas, and puts alpha last.
     * Example: "rgba(255, 0, 0, 128)" becomes #ff000080, while "rgba(0,0,0,0.5)" does not match
     * and returns #f8f8f8.
     */
    private String rgbaToHex(String rgba) {
        Pattern rgbaPattern = Pattern.compile("rgba *\\( *([0-9]+), *([0-9]+), *([0-9]+), *([0-9]+) *\\)");
        Matcher matcher = rgbaPattern.matcher(rgba);
        if (matcher.matches()) {
            return String.format("#%02x%02x%02x%02x", Integer.parseInt(matcher.group(1)), Integer.parseInt(matcher.group(2))
                    , Integer.parseInt(matcher.group(3)), Integer.parseInt(matcher.group(4)));
        }

        return "#f8f8f8";
    }

    /**
     * Example: "rgb(0, 128, 255)" becomes #0080ff, and a string that does not match returns
     * #f8f8f8.
     */
    private String rgbToHex(String rgb) {
        Pattern rgbPattern = Pattern.compile("rgb *\\( *([0-9]+), *([0-9]+), *([0-9]+) *\\)");
        Matcher matcher = rgbPattern.matcher(rgb);
        if (matcher.matches()) {
            return String.format("#%02x%02x%02x", Integer.parseInt(matcher.group(1)), Integer.parseInt(matcher.group(2))
                    , Integer.parseInt(matcher.group(3)));
        }

        return "#f8f8f8";
    }

    /**
     * Top tabs hide the icon and use the larger text size. The size is already in pixels, so it is
     * set with COMPLEX_UNIT_PX.
     */
    private void setTop(boolean top) {
        this.top = top;
        int padding;
        int textSize;
        if (top) {
            padding = getResources().getDimensionPixelSize(R.dimen.tab_bar_padding_s);
            textSize = getResources().getDimensionPixelSize(R.dimen.tab_bar_text_size_l);
            iconView.setVisibility(View.GONE);
        } else {
            padding = getResources().getDimensionPixelSize(R.dimen.tab_bar_padding_s);
            textSize = getResources().getDimensionPixelSize(R.dimen.tab_bar_text_size_s);
            iconView.setVisibility(View.VISIBLE);
        }
        setPadding(0, padding, 0, padding);
        nameView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
    }

    public TabItemInfo getInfo() {
        return info;
    }

    /**
     * Returns "" rather than null before bind.
     */
    public String getPagePath() {
        return info != null ? info.pagePath : "";
    }

    void setBadge(String txt) {
        badgeView.setText(txt);
    }

    void setDot(boolean visible) {
        dotView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        if (info == null) {
            return;
        }

        String color;
        String iconPath;
        if (selected) {
            color = info.selectedColor;
            iconPath = info.selectedIconPath;
        } else {
            color = info.color;
            iconPath = info.iconPath;
        }

        // "rgba" must be tested first because every "rgba" string also starts with "rgb".
        if (color.startsWith("rgba")) {
            color = rgbaToHex(color);
        } else if (color.startsWith("rgb")) {
            color = rgbToHex(color);
        }

        // An empty color falls back to #676767.
        if (TextUtils.isEmpty(color)) {
            color = "#676767";
        }

        nameView.setTextColor(ColorUtils.parseColor(color));
        nameView.setText(info.text);

        // The icon is loaded only while visible, so top tabs and tabs without icon paths skip
        // loading.
        if (iconView.getVisibility() == VISIBLE) {
            // This marker value uses a bundled drawable instead of a URL.
            if ("fin_applet_default_icon_path".equals(iconPath)) {
                iconView.setImageResource(R.drawable.fin_applet_tab_bar_item_back_to_home);
            } else {
                String imgUrl = basePath + iconPath;
                ImageLoader imageLoader = ImageLoader.Companion.get(getContext());
                imageLoader.load(imgUrl, new BitmapCallback() {
                    @Override
                    public void onLoadSuccess(final Bitmap bitmap) {
                        // post runs the bitmap assignment on the view's UI thread, whichever
                        // thread delivers the callback.
                        iconView.post(new Runnable() {
                            @Override
                            public void run() {
                                iconView.setImageBitmap(bitmap);
                            }
                        });
                    }

                    @Override
                    public void onLoadFailure() {}
                });
            }
        }
    }

    private void initViews(Context context) {
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        // Inflating attaches the layout to this view; the four ids below must exist in it.
        LayoutInflater.from(context).inflate(R.layout.fin_applet_tab_item, this);
        iconView = (ImageView) (findViewById(R.id.item_icon));
        nameView = (TextView) (findViewById(R.id.item_name));
        badgeView = findViewById(R.id.item_badge);
        dotView = findViewById(R.id.dot);
    }

    public void bind(boolean top, TabItemInfo info) {
        // setTop runs first, and the icon-path check below then overrides the icon visibility it
        // chose.
        setTop(top);
        this.info = info;
        nameView.setText(info.text);
        // The label's LayoutParams are cast to RelativeLayout's, so its parent in the layout must
        // be a RelativeLayout.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) nameView.getLayoutParams();
        // With no icon paths, the label gets 10dp margins above and below; otherwise it gets 5dp
        // above and none below.
        if (TextUtils.isEmpty(this.info.iconPath) && TextUtils.isEmpty(this.info.selectedIconPath)) {
            iconView.setVisibility(View.GONE);
            params.topMargin = DensityUtil.dpToPx(this, 10);
            params.bottomMargin = DensityUtil.dpToPx(this, 10);
        } else {
            iconView.setVisibility(VISIBLE);
            params.topMargin = DensityUtil.dpToPx(this, 5);
            params.bottomMargin = DensityUtil.dpToPx(this, 0);
        }
    }

    public boolean isTop() {
        return top;
    }
}
