package com.syvonix.lib.applet.modules.callback;

import com.syvonix.lib.applet.interfaces.FinCallback;

/**
 * A FinCallback for callers that only care about the result: progress reports are ignored unless
 * a subclass overrides onProgress.
 */
public abstract class FinSimpleCallback<T> implements FinCallback<T> {

    /**
     * Does nothing, so subclasses need to implement only the result methods.
     */
    @Override
    public void onProgress(int status, String info) {
    }
}
