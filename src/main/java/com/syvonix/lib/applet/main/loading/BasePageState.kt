/*
 * Abstract base through which page-loading states share ActivityState behaviour for the home
 * activity.
 */
package com.syvonix.lib.applet.main.loading

import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.state.ActivityState

abstract class BasePageState(activity: FinAppHomeActivity) : ActivityState(activity)
