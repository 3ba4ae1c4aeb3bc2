/*
 * Keeps the report events for one apiUrl as lines of a LineFileStore file under
 * /reportevent/<apiUrl> and tracks how many there are.
 */
package com.syvonix.lib.applet.store

import android.content.Context
import com.syvonix.lib.applet.db.entity.ReportEvent

class ReportEventStore(context: Context, private val apiUrl: String) : LineFileStore<ReportEvent>(context) {

    /**
     * Null means unknown: loadList and saveAll set it, appendEvent adds one only when it is known,
     * and remove resets it.
     */
    private var count: Int? = null

    override fun deserializeEntity(content: String): ReportEvent? {
        return gson.fromJson(content, ReportEvent::class.java)
    }

    override fun remove(id: String) {
        count = null
        super.remove(id)
    }

    fun appendEvent(entity: ReportEvent) {
        count = count?.inc()
        super.append(entity)
    }

    override fun saveAll(entity: List<ReportEvent>) {
        count = entity.size
        super.saveAll(entity)
    }

    /**
     * apiUrl is used as path text, so each slash in it adds a directory level.
     */
    override fun getDirectory() = "/reportevent/${apiUrl}"

    override fun idOf(entity: ReportEvent) = entity.id

    override fun loadList(id: String): List<ReportEvent>? {
        return super.loadList(id).also {
            count = it?.size
        }
    }
}
