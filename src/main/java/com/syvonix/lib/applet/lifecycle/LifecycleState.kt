package com.syvonix.lib.applet.lifecycle

/**
 * Stages of a lifecycle in order; a later stage is "at least" every earlier one.
 */
object LifecycleState {

    enum class Stage {
        DESTROYED,
        INITIALIZED,
        CREATED,
        STARTED,
        RESUMED;

        /**
         * Compares by declared order, so DESTROYED is below every stage, even INITIALIZED.
         */
        fun isAtLeast(stage: Stage): Boolean = this >= stage
    }
}
