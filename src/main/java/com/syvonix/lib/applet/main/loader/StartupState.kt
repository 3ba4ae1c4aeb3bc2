package com.syvonix.lib.applet.main.loader

import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.state.ActivityState

/**
 * The marker states of a launch: launching, ready and exiting. They carry no work of their own.
 */
abstract class StartupState(activity: FinAppHomeActivity) : ActivityState(activity)
