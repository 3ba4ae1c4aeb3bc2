/*
 * Sealed transition type: each subclass gives enter and exit animation resource ids plus its
 * reverse.
 */
package com.syvonix.lib.applet.anim

sealed class Anim {
    abstract fun reverse(): Anim
    abstract val enterAnim: Int
    abstract val exitAnim: Int
}
