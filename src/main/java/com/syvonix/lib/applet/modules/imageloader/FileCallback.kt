package com.syvonix.lib.applet.modules.imageloader

import java.io.File

/**
 * Receives the image's file: a local file, or the cached copy of a downloaded or decoded one.
 */
interface FileCallback : ImageLoaderCallback<File>
