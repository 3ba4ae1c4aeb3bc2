/*
 * Callback contract for a task's start, success and failure, with an optional message.
 */
package com.syvonix.lib.applet.utils

interface TaskCallback {
    fun onStarted()

    fun onSuccess()

    fun onFailure(message: String?)
}
