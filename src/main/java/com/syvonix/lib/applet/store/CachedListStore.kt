/*
 * Keeps the last loaded or saved list in memory so that loadList skips the file; remove drops it,
 * and a missing file leaves it null so the next call reads again.
 */
package com.syvonix.lib.applet.store

import android.content.Context

abstract class CachedListStore<T>(context: Context) : LineFileStore<T>(context) {
    private var cachedList: List<T>? = null

    override fun remove(id: String) {
        cachedList = null
        super.remove(id)
    }

    override fun saveAll(entity: List<T>) {
        cachedList = entity
        super.saveAll(entity)
    }

    override fun loadList(id: String): List<T>? {
        return cachedList ?: super.loadList(id).also { cachedList = it }
    }
}
