/*
 * Callback through which a scope list reports each item whose checked state the user changes.
 */
package com.syvonix.lib.applet.modules.applet_scope.callback

import com.syvonix.lib.applet.modules.applet_scope.bean.AppletScopeBean

interface AppletScopeCheckCallback {
    /**
     * 权限点击回调
     */
    fun onCheckChanged(bean: AppletScopeBean)
}
