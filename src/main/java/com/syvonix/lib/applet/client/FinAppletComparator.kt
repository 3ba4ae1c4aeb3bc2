package com.syvonix.lib.applet.client

import com.syvonix.lib.applet.db.entity.FinApplet

/**
 * Orders used applets for FinAppManager.getUsedApplets: the most recently used first, and among
 * applets last used at the same time, the more often used first.
 */
object FinAppletComparator : Comparator<FinApplet> {

    override fun compare(o1: FinApplet, o2: FinApplet): Int {
        // o2 comes first for descending order. Equal time and count give 0.
        val byTime = o2.timeLastUsed.compareTo(o1.timeLastUsed)
        if (byTime != 0) {
            return byTime
        }
        return o2.numberUsed.compareTo(o1.numberUsed)
    }
}
