/*
 * Stores each RenderingCache as one encoded JSON file under /renderingcache named by its id, with
 * no memory cache, so every load reads the file.
 */
package com.syvonix.lib.applet.store

import android.content.Context
import com.syvonix.lib.applet.db.entity.RenderingCache

class RenderingCacheStore(context: Context) : BaseFileStore<RenderingCache>(context) {
    override fun key(entity: RenderingCache) = entity.id

    override fun deserialize(content: String): RenderingCache {
        return gson.fromJson(content, RenderingCache::class.java)
    }

    override fun getDirectory() = "/renderingcache"
}
