package com.syvonix.lib.applet.page.view

/**
 *  自定义导航栏颜色
 *  @param frontColor: 前景颜色
 *  @param backgroundColor: 背景颜色
 */
data class NavigationBarColor(var frontColor: Int, var backgroundColor: Int)
