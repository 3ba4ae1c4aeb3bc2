/*
 * A mutable file reference with a nullable Uri and a nullable path.
 */
package com.syvonix.lib.applet.model

import android.net.Uri

data class FileInfo(
    var uri: Uri?,
    var path: String?
)
