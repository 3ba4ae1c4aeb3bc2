package com.syvonix.lib.applet.util.extension

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import java.io.Serializable

/**
 * Building and starting activity intents from any context.
 */
object IntentLauncher {

    /**
     * An intent for [cls] with the given extras; null values are left out.
     */
    @JvmStatic
    fun createIntent(context: Context, cls: Class<*>, extras: Array<Pair<String, Any?>>): Intent {
        val intent = Intent(context, cls)
        // Checked in order: String, Bundle and Parcelable values are also Serializable, so the
        // specific putExtra runs first.
        extras.forEach { (key, value) ->
            when (value) {
                // Null values add no key at all.
                null -> Unit
                is String -> intent.putExtra(key, value)
                is Int -> intent.putExtra(key, value)
                is Long -> intent.putExtra(key, value)
                is Boolean -> intent.putExtra(key, value)
                is Float -> intent.putExtra(key, value)
                is Double -> intent.putExtra(key, value)
                is Bundle -> intent.putExtra(key, value)
                is Parcelable -> intent.putExtra(key, value)
                is Serializable -> intent.putExtra(key, value)
                else -> intent.putExtra(key, value.toString())
            }
        }
        return intent
    }

    /**
     * Starting from a context that is not an activity needs a new task.
     */
    @JvmStatic
    fun prepare(intent: Intent): Intent = intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    @JvmStatic
    fun start(intent: Intent, context: Context) {
        if (context is Activity) {
            // From an activity NEW_TASK is removed, so the activity opens in the caller's task.
            intent.flags = intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK.inv()
        }
        context.startActivity(intent)
    }
}
