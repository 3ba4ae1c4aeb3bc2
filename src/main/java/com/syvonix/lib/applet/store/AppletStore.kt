/*
 * Stores each FinApplet as one encoded JSON file under /applet named by its id, and
 * MemoryCacheStore keeps loaded or saved entries in memory.
 */
package com.syvonix.lib.applet.store

import android.content.Context
import com.syvonix.lib.applet.db.entity.FinApplet

class AppletStore(context: Context) : MemoryCacheStore<FinApplet>(context) {
    override fun key(entity: FinApplet) = entity.id

    override fun deserialize(content: String): FinApplet {
        return gson.fromJson(content, FinApplet::class.java)
    }

    override fun getDirectory() = "/applet"
}
