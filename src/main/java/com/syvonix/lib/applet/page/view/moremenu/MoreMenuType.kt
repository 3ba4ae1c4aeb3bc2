package com.syvonix.lib.applet.page.view.moremenu

/**
 * What a more-menu item does when tapped: SHARE and FEEDBACK are the built-in items, COMMON is an
 * item the host registered, which the host handles.
 */
enum class MoreMenuType {
    SHARE,
    FEEDBACK,
    COMMON
}
