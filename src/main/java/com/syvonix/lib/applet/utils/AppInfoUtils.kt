package com.syvonix.lib.applet.utils

import android.content.Context
import android.content.pm.PackageManager

/**
 * The host app's name (its label) and version name, null when the package manager has none.
 */
object AppInfoUtils {

    fun getAppName(context: Context): String? {
        // loadLabel resolves a label resource and falls back to the package name when no label is
        // set.
        return context.applicationInfo?.loadLabel(context.packageManager)?.toString()
    }

    fun getAppVersion(context: Context): String? {
        return try {
            // The own package is always found, but versionName is null when the manifest sets
            // none.
            context.packageManager.getPackageInfo(context.packageName, 0).versionName
        } catch (e: PackageManager.NameNotFoundException) {
            null
        }
    }
}
