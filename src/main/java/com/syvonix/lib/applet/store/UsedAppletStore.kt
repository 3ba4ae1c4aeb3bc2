/*
 * Records applet usage as a cached list of UsedApplet entries under /usedapplet.
 */
package com.syvonix.lib.applet.store

import android.content.Context
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.db.entity.UsedApplet

class UsedAppletStore(context: Context) : CachedListStore<UsedApplet>(context) {
    override fun idOf(entity: UsedApplet) = entity.id

    override fun getDirectory() = "/usedapplet"

    override fun deserializeEntity(content: String): UsedApplet? {
        return gson.fromJson(content, UsedApplet::class.java)
    }

    /**
     * Copies the applet's id, last-used time and use count and upserts them, replacing any entry
     * with that id and moving it to the end.
     */
    fun recordUsage(applet: FinApplet) {
        upsert(
            UsedApplet(
                applet.id,
                applet.timeLastUsed,
                applet.numberUsed
            )
        )
    }
}
