package com.syvonix.lib.applet.core.packages

import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.main.FinAppDataSource
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.rest.model.Package

/**
 * Which parts of the applet's code are in place. An applet without packages is whole once its
 * archive is synced; an applet in packages (package mode) is whole once each package is loaded,
 * and its service then waits for ready before the loading page goes.
 */
class AppPackageManager(private val activity: FinAppHomeActivity) {

    private var synced = false
    /**
     * Guarded by its own lock, because loadPackages and isSubpackagesLoaded can run on different
     * threads.
     */
    private val loadedPackages = mutableSetOf<String>()

    private val packages: List<Package>
        get() = FinAppDataSource.finAppInfo.packages ?: emptyList()

    fun isPackageMode(): Boolean = packages.isNotEmpty()

    /** The applet's files were synced to disk. */
    fun onAppletSynced() {
        synced = true
    }

    /** The given packages are in place; the service hears of them once it runs. */
    fun loadPackages(packages: List<Package>, resultHandler: (Boolean) -> Unit) {
        synchronized(loadedPackages) {
            // A package without a name is not recorded; isSubpackagesLoaded counts it as loaded
            // anyway.
            packages.forEach { pack -> pack.name?.let { loadedPackages.add(it) } }
        }
        FinAppTrace.d(TAG, "loadPackages ${packages.map { it.name }}")
        activity.runOnUiThread {
            // With every package in place, the pooled page web views can take the view html early.
            if (isSubpackagesLoaded()) {
                FinAppDataSource.webViewManager.enablePreLoad()
            }
            activity.finAppletContainer.finAppletLoader.invokeIfInitialized({
                notifyServiceLoadPackageJs(packages.toMutableList())
            })
        }
        // Called at once with true, before the work posted to the UI thread has run.
        resultHandler(true)
    }

    fun isSubpackagesLoaded(): Boolean = synchronized(loadedPackages) {
        // Nameless packages count as loaded. With no packages, all() is true.
        packages.all { it.name == null || loadedPackages.contains(it.name) }
    }

    /**
     * In package mode the synced flag plays no part.
     */
    fun isFullyExtracted(): Boolean = if (isPackageMode()) isSubpackagesLoaded() else synced

    fun shouldWaitForReady(): Boolean = isPackageMode()

    companion object {
        private const val TAG = "AppPackageManager"
    }
}
