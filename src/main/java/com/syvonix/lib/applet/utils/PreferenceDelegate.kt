/*
 * Backs a Kotlin delegated property with one key in a private shared-preferences file opened
 * through the application context. The runtime type of the default picks the typed getter and
 * putter used, so a read returns the default until a write stores a value under that key.
 */
package com.syvonix.lib.applet.utils

import android.content.Context
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * A property kept in the SDK's shared preferences under [name]; [default] is read while nothing
 * is stored, and its type (String, Long, Int, Boolean or Float) picks the preference type.
 */
class PreferenceDelegate<T>(
    context: Context,
    private val name: String,
    private val default: T
) : ReadWriteProperty<Any?, T> {

    private val preferences = context.applicationContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: Any?, property: KProperty<*>): T = with(preferences) {
        // The branch follows the default, not the stored value. A null default, for example for a
        // String? property, matches no branch and throws on every read.
        when (default) {
            is String -> getString(name, default)
            is Long -> getLong(name, default)
            is Int -> getInt(name, default)
            is Boolean -> getBoolean(name, default)
            is Float -> getFloat(name, default)
            else -> throw IllegalArgumentException("Unsupported preference type")
        } as T
    }

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
        with(preferences.edit()) {
            when (value) {
                is String -> putString(name, value)
                is Long -> putLong(name, value)
                is Int -> putInt(name, value)
                is Boolean -> putBoolean(name, value)
                is Float -> putFloat(name, value)
                else -> throw IllegalArgumentException("Unsupported preference type")
            }
            // apply commits to disk in the background and returns at once, while later reads see
            // the new value immediately.
            apply()
        }
    }

    companion object {
        private const val PREFERENCES_NAME = "fin_applet_preferences"
    }
}
