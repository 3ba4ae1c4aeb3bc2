package com.syvonix.lib.applet.modules.imageloader

import android.graphics.Bitmap

/**
 * Receives the image decoded as a bitmap.
 */
interface BitmapCallback : ImageLoaderCallback<Bitmap>
