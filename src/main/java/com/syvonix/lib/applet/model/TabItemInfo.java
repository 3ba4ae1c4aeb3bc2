package com.syvonix.lib.applet.model;

/**
 * One tab of the applet's tab bar, as app.json's tabBar.list gives it: the page it opens, its
 * text, its icons and its text colours.
 */
public class TabItemInfo {
    /**
     * Fields are set directly and stay null when not given.
     */
    public String pagePath;
    public String text;
    public String iconPath;
    public String selectedIconPath;
    public String color;
    public String selectedColor;

}
