// Stand-in for the uni-app host's module base class (uni-app is a host program and is not rebuilt):
// the host creates a module, sets mUniSDKInstance and calls its @UniJSMethod methods from JS.
package io.dcloud.feature.uniapp.common;

import android.content.Context;

public class UniModule {

    /** The host's page instance; its context is the host Activity. */
    public UniSDKInstance mUniSDKInstance;

    public static class UniSDKInstance {
        private final Context context;

        public UniSDKInstance(Context context) {
            this.context = context;
        }

        public Context getContext() {
            return context;
        }
    }
}
