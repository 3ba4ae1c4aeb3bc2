package com.syvonix.lib.applet.lifecycle

/**
 * A lifecycle observer registered through LifecycleRegistry.addListener.
 */
interface LifecycleListener : LifecycleObserver
