package com.syvonix.lib.applet.interfaces;

import com.syvonix.lib.applet.rest.model.Package;

import java.util.List;

/**
 * Events of the applet service layer reported to its container.
 */
public interface OnEventListener {

    void onServiceStart();

    void onServiceReady();

    void notifyServiceSubscribeHandler(String event, String params, int viewId);

    /**
     * Called with the packages whose JS the service layer is to load.
     */
    void notifyServiceLoadPackageJs(List<Package> packages);
}
