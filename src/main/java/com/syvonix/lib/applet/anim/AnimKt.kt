/*
 * Holds the mutable global transition, which starts as the right-to-left slide.
 */
@file:JvmName("AnimKt")

package com.syvonix.lib.applet.anim

var activityTransitionAnim: Anim = SlideFromRightToLeftAnim
