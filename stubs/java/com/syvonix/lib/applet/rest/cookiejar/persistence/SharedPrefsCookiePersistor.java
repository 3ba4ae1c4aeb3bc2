// Stand-in for the persistent cookie store (PersistentCookieJar's SharedPrefsCookiePersistor, as
// relocated into the SDK) that keeps okhttp's cookies in SharedPreferences. Only the members the
// SDK calls: clear() and clearApplet(appId). Entries are keyed "<appId>|<cookie key>".
package com.syvonix.lib.applet.rest.cookiejar.persistence;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPrefsCookiePersistor {

    private static final String PREFERENCES_NAME = "CookiePersistence";

    private final SharedPreferences sharedPreferences;

    public SharedPrefsCookiePersistor(Context context) {
        this.sharedPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /** Removes every stored cookie. */
    public void clear() {
        sharedPreferences.edit().clear().commit();
    }

    /** Removes the cookies stored for one applet. */
    public void clearApplet(String appId) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        String prefix = appId + "|";
        for (String key : sharedPreferences.getAll().keySet()) {
            if (key.startsWith(prefix)) {
                editor.remove(key);
            }
        }
        editor.commit();
    }
}
