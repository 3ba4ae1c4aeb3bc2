/*
 * The stage changes before any observer is called, so getCurrentState inside a callback already
 * returns the new stage.
 */
package com.syvonix.lib.applet.lifecycle

import java.util.concurrent.CopyOnWriteArrayList

/**
 * Holds the current stage of one activity and passes each event to its observers in the order
 * they were added.
 */
class LifecycleRegistry : Lifecycle() {

    /**
     * Adding one observer twice keeps a single entry. Dispatch iterates a snapshot, so adding or
     * removing from inside a callback affects only later events.
     */
    private val observers = CopyOnWriteArrayList<LifecycleObserver>()

    private var state = LifecycleState.Stage.INITIALIZED

    override fun addObserver(observer: LifecycleObserver) {
        observers.addIfAbsent(observer)
    }

    fun addListener(listener: LifecycleListener) {
        addObserver(listener)
    }

    override fun removeObserver(observer: LifecycleObserver) {
        observers.remove(observer)
    }

    override fun getCurrentState(): LifecycleState.Stage = state

    fun handleLifecycleEvent(event: Event) {
        // Stopping falls back to CREATED and pausing to STARTED: RESUMED then ON_PAUSE gives
        // STARTED, and ON_STOP then gives CREATED.
        state = when (event) {
            Event.ON_CREATE, Event.ON_STOP -> LifecycleState.Stage.CREATED
            Event.ON_START, Event.ON_PAUSE -> LifecycleState.Stage.STARTED
            Event.ON_RESUME -> LifecycleState.Stage.RESUMED
            Event.ON_DESTROY -> LifecycleState.Stage.DESTROYED
        }
        observers.forEach {
            when (event) {
                Event.ON_CREATE -> it.onCreate()
                Event.ON_START -> it.onStart()
                Event.ON_RESUME -> it.onResume()
                Event.ON_PAUSE -> it.onPause()
                Event.ON_STOP -> it.onStop()
                Event.ON_DESTROY -> it.onDestroy()
            }
        }
    }
}
