package com.syvonix.lib.applet.lifecycle

/**
 * The lifecycle of an activity as the SDK follows it: observers are told of each event, and the
 * current stage can be asked at any time.
 */
abstract class Lifecycle {

    /**
     * Listed in the order an activity normally passes through; LifecycleRegistry maps each event
     * to a stage.
     */
    enum class Event {
        ON_CREATE,
        ON_START,
        ON_RESUME,
        ON_PAUSE,
        ON_STOP,
        ON_DESTROY
    }

    abstract fun addObserver(observer: LifecycleObserver)

    abstract fun removeObserver(observer: LifecycleObserver)

    abstract fun getCurrentState(): LifecycleState.Stage
}
