/*
 * Builds BackgroundTask instances; createTask gives an input-less block a throwaway Any receiver.
 */
package com.syvonix.lib.applet.utils

object BackgroundTaskFactory {
    @JvmStatic
    fun<O> createTask(block: ()-> O) = newTask(Any()) { block() }
    @JvmStatic
    fun<I, O> newTask(input: I, block: I.() -> O) = BackgroundTask(input, block)
}
