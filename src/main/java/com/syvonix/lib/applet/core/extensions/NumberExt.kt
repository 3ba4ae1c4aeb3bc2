package com.syvonix.lib.applet.core.extensions

import com.syvonix.lib.applet.util.extension.orZero

/**
 * Null becomes 0 (the same as orZero).
 */
fun Int?.unwrap(): Int = orZero()
