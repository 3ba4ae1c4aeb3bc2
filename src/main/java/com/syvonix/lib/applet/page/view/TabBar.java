/*
 * Builds a tab bar as a vertical LinearLayout: a 1px top border, a horizontal row of TabItemView
 * cells, and a second 1px border below the row when the bar is placed at the top. Screen width is
 * split evenly across the cells, and the remainder becomes equal side padding on the row. A click
 * on a cell calls the listener with its index and TabItemInfo. The update methods change the
 * TabItemInfo objects the cells hold and then rebind them, while selectTab marks the cell whose
 * page path matches.
 */
package com.syvonix.lib.applet.page.view;

import android.content.Context;
import android.content.res.Configuration;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;

import com.syvonix.lib.applet.config.AppConfig;
import com.syvonix.lib.applet.main.FinAppDataSource;
import com.syvonix.lib.applet.model.TabItemInfo;
import com.syvonix.lib.applet.utils.ColorUtils;
import com.syvonix.lib.applet.util.extension.ActivityTransitions;
import com.syvonix.uniplugins_mopsdk.R;

import java.util.List;

public class TabBar extends LinearLayout {

    /**
     * Assigned only when buildTabs gets a non-empty tab list, so it stays null for an empty bar;
     * most public methods return early in that case.
     */
    private LinearLayout tabContainer;
    /**
     * Set only by selectTab, to the last cell whose page path matched.
     */
    private TabItemView currentItemView;
    /**
     * Read at click time rather than captured, so it can be set or replaced after the cells are
     * built.
     */
    private OnTabItemClickListener clickListener;

    public TabBar(Context context, AppConfig config) {
        super(context);
        initFromConfig(context, config);
    }

    public TabItemView getCurrentTabItemView() {
        return currentItemView;
    }

    public interface OnTabItemClickListener {
        void onTabItemClick(int pos, TabItemInfo info);
    }

    public void setTabBarListener(OnTabItemClickListener listener) {
        this.clickListener = listener;
    }

    /**
     * The bar is still built when a custom tab bar is configured; it is only hidden with GONE.
     */
    private void initFromConfig(Context context, AppConfig config) {
        buildTabs(context, config.isTopTabBar(), config.getTabBarBorderStyle(), config.getTabBarBackgroundColor(), config.getTabItemList(), config.getMiniAppSourcePath(context));
        if (config.isCustomTabBar()) {
            setVisibility(View.GONE);
        }
    }

    public TabBar(Context context, boolean top, String tabBarBorderStyle, String tabBarBackgroundColor, List<TabItemInfo> tabs, String basePath) {
        super(context);
        buildTabs(context, top, tabBarBorderStyle, tabBarBackgroundColor, tabs, basePath);
    }

    /**
     * Nothing is added when tabs is null or empty, but the orientation is set and the background
     * string is normalized first.
     */
    private void buildTabs(Context context, boolean top, String tabBarBorderStyle, String tabBarBackgroundColor, List<TabItemInfo> tabs, String basePath) {
        setOrientation(LinearLayout.VERTICAL);
        // Only "black", "white" and strings starting with '#' are kept; a null value or anything
        // else (for example "rgb(...)") falls back to #f8f8f8.
        if (tabBarBackgroundColor != null) {
            if ("black".equals(tabBarBackgroundColor)) {
                tabBarBackgroundColor = "#000000";
            } else if ("white".equals(tabBarBackgroundColor)) {
                tabBarBackgroundColor = "#ffffff";
            } else if (!tabBarBackgroundColor.startsWith("#")) {
                tabBarBackgroundColor = "#f8f8f8";
            }
        } else {
            tabBarBackgroundColor = "#f8f8f8";
        }
        if (tabs == null || tabs.isEmpty()) {
            return;
        }

        setBackgroundColor(ColorUtils.parseColor(tabBarBackgroundColor));
        View borderTop = new View(context);
        borderTop.setBackgroundColor(ColorUtils.parseColor(tabBarBorderStyle));
        // updateColors finds this border by this id to recolor it.
        borderTop.setId(R.id.border);
        addView(borderTop, new LayoutParams(LayoutParams.MATCH_PARENT, 1));

        tabContainer = new LinearLayout(context);
        tabContainer.setOrientation(LinearLayout.HORIZONTAL);
        int tabNum = tabs.size();
        // Example: width 1080 with 7 tabs gives 154px per cell (1078 total), and the remainder of
        // 2 becomes 1px of padding on each side.
        int width = ActivityTransitions.getScreenWidth(context) / tabNum;
        int padding = (ActivityTransitions.getScreenWidth(context) % tabNum) / 2;
        tabContainer.setPadding(padding, 0, padding, 0);
        addView(tabContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        for (int i = 0; i < tabs.size(); i++) {
            final TabItemInfo tabItem = tabs.get(i);
            // Copied into a final local so each click listener reports its own position.
            final int index = i;
            TabItemView itemView = new TabItemView(context, basePath);
            itemView.bind(top, tabItem);
            itemView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clickListener != null) {
                        clickListener.onTabItemClick(index, tabItem);
                    }
                }
            });
            tabContainer.addView(itemView, new LayoutParams(width, LayoutParams.MATCH_PARENT));
        }

        // A top bar gets a border on both edges, while a bottom bar has only the top border.
        if (top) {
            View borderBottom = new View(context);
            borderBottom.setBackgroundColor(ColorUtils.parseColor(tabBarBorderStyle));
            addView(borderBottom, new LayoutParams(LayoutParams.MATCH_PARENT, 1));
        }
    }

    /**
     * A null or empty argument leaves that value as it is. Colors are written into each cell's
     * shared TabItemInfo; bind refreshes the label and icon layout, and setSelected is what
     * applies the text color.
     */
    public void updateColors(String color, String selectedColor, String backgroundColor, String borderStyle) {
        if (backgroundColor != null && !backgroundColor.isEmpty()) {
            setBackgroundColor(ColorUtils.parseColor(backgroundColor));
        }
        if (borderStyle != null && !borderStyle.isEmpty()) {
            findViewById(R.id.border).setBackgroundColor(ColorUtils.parseColor(borderStyle));
        }

        if (tabContainer == null) {
            return;
        }
        int count = tabContainer.getChildCount();
        for (int i = 0; i < count; i++) {
            TabItemView itemView = (TabItemView) tabContainer.getChildAt(i);
            if (itemView == null) {
                continue;
            }
            TabItemInfo info = itemView.getInfo();
            if (info == null) {
                continue;
            }

            if (color != null && !color.isEmpty()) {
                info.color = color;
            }

            if (selectedColor != null && !selectedColor.isEmpty()) {
                info.selectedColor = selectedColor;
            }

            // Passes the cell's own stored top flag so the rebind keeps its current style.
            itemView.bind(itemView.isTop(), info);
        }
    }

    /**
     * Unlike the icon paths, an empty text is accepted and replaces the label; only null leaves it
     * unchanged.
     */
    public void updateTabItem(int index, String text, String iconPath, String selectedIconPath) {
        if (tabContainer == null) {
            return;
        }
        // getChildAt returns null for an out-of-range index, so a bad index ends at the null check
        // below.
        TabItemView tabItemView = (TabItemView) tabContainer.getChildAt(index);
        if (tabItemView == null) {
            return;
        }

        TabItemInfo info = tabItemView.getInfo();
        if (info == null) {
            return;
        }

        if (text != null) {
            info.text = text;
        }

        if (iconPath != null && !iconPath.isEmpty()) {
            info.iconPath = iconPath;
        }

        if (selectedIconPath != null && !selectedIconPath.isEmpty()) {
            info.selectedIconPath = selectedIconPath;
        }

        tabItemView.bind(tabItemView.isTop(), info);
    }

    public void setTabDot(int pos, boolean show) {
        if (tabContainer == null) {
            return;
        }
        TabItemView itemView = (TabItemView) tabContainer.getChildAt(pos);
        itemView.setDot(show);
    }

    public void setTabBadge(int pos, String text) {
        if (tabContainer == null) {
            return;
        }
        TabItemView itemView = (TabItemView) tabContainer.getChildAt(pos);
        if (itemView == null) {
            return;
        }
        itemView.setBadge(text);
    }

    /**
     * Every non-matching cell is deselected. If nothing matches, currentItemView keeps its earlier
     * value. TextUtils.equals treats two nulls as equal.
     */
    public void selectTab(String pagePath) {
        int childCount = tabContainer.getChildCount();
        for (int i = 0; i < childCount; i++) {
            TabItemView item = (TabItemView) tabContainer.getChildAt(i);
            if (TextUtils.equals(pagePath, item.getPagePath())) {
                item.setSelected(true);
                currentItemView = item;
            } else {
                item.setSelected(false);
            }
        }
    }

    public void updateTabWidths(int orientation) {
        int childCount = tabContainer.getChildCount();
        int tabBarWidth;
        boolean isFloatModel = FinAppDataSource.INSTANCE.getFinAppConfig().isFloatModel();
        // In landscape outside float mode, the navigation bar height is added to the width, so the
        // cells also span that area.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE && !isFloatModel) {
            tabBarWidth = ActivityTransitions.getScreenWidth(getContext()) + ActivityTransitions.getNavigationBarHeight(getContext());
        } else {
            tabBarWidth = ActivityTransitions.getScreenWidth(getContext());
        }
        // Uses the same split as buildTabs: even cell width, with half of the leftover pixels as
        // padding on each side.
        int width = tabBarWidth / childCount;
        int padding = (tabBarWidth % childCount) / 2;
        tabContainer.setPadding(padding, 0, padding, 0);
        for (int i = 0; i < childCount; i++) {
            TabItemView item = (TabItemView) tabContainer.getChildAt(i);
            LayoutParams params = (LayoutParams) item.getLayoutParams();
            // Edits each cell's existing LayoutParams in place instead of assigning new ones.
            params.width = width;
        }
    }
}
