/*
 * Describes one more-menu entry. The secondary constructors fill the unused fields: one stores an
 * integer id as text with an empty image, and the typed form stores -1 as the icon.
 */
package com.syvonix.lib.applet.page.view.moremenu

data class MoreMenuItem(
        val id: String,
        val title: String,
        val image: String,
        val icon: Int,
        val type: MoreMenuType = MoreMenuType.COMMON,
        val isEnable: Boolean = true
) {

    constructor(id: Int,
                icon: Int,
                title: String,
                isEnable: Boolean = true) : this(
            id.toString(),
            title,
            "",
            icon,
            MoreMenuType.COMMON,
            isEnable)

    @JvmOverloads
    constructor(id: String,
                title: String,
                type: MoreMenuType,
                isEnable: Boolean = true) : this(
            id,
            title,
            "",
            -1,
            type,
            isEnable)
}
