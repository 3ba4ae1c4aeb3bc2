package com.syvonix.lib.applet.cover

/**
 * Marker interface implemented by [CoversManager].
 */
interface CoverManagerContract
