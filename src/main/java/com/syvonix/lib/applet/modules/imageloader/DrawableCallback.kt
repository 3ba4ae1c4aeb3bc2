package com.syvonix.lib.applet.modules.imageloader

import android.graphics.drawable.Drawable

/**
 * Receives the image as a drawable.
 */
interface DrawableCallback : ImageLoaderCallback<Drawable>
