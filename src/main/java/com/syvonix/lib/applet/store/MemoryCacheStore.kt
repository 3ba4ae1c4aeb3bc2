/*
 * Puts a key-to-entity map in front of BaseFileStore: save and remove change the map and then the
 * file, load fills the map on the first disk hit, and clear empties both.
 */
package com.syvonix.lib.applet.store

import android.content.Context
import java.util.Collections
import java.util.HashMap

abstract class MemoryCacheStore<T>(context: Context) : BaseFileStore<T>(context) {
    private val cache = Collections.synchronizedMap(HashMap<String, T>())

    @Synchronized
    override fun clear() {
        cache.clear()
        super.clear()
    }

    @Synchronized
    override fun save(entity: T) {
        cache[key(entity)] = entity
        super.save(entity)
    }

    @Synchronized
    override fun load(id: String): T? {
        // Null results are not cached, so a missing id reads the disk again on every load.
        return cache[id] ?: super.load(id)?.also {
            cache[id] = it
        }
    }

    @Synchronized
    override fun remove(id: String) {
        cache.remove(id)
        super.remove(id)
    }

}
