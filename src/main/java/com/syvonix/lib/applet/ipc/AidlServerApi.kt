/*
 * Pairs a name with a function that is run against an IFinAppAidlServer, and builds equality,
 * hashing and text output from both properties.
 */
package com.syvonix.lib.applet.ipc

class AidlServerApi(val name: String, val api: (IFinAppAidlServer) -> Any?) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AidlServerApi) return false

        if (name != other.name) return false
        // Function values compare through their own equals, so two distinct lambda instances
        // differ even under the same name.
        if (api != other.api) return false

        return true
    }

    override fun hashCode(): Int {
        var result = name.hashCode()
        result = 31 * result + api.hashCode()
        return result
    }

    override fun toString(): String {
        return "AidlServerApi(name=$name, api=$api)"
    }
}
