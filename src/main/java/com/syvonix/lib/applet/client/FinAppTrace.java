/*
 * Gates android.util.Log output behind a debug flag: every d, w and e overload funnels into a
 * tag-taking form that logs only when isLogEnable returns true. The flag is looked up on each
 * call. It comes from the running applet container's config when the applet-process activity is a
 * FinAppHomeActivity, and from FinAppClient otherwise. Exceptions are first flattened into text
 * together with their cause chain, then logged as one error message.
 */
package com.syvonix.lib.applet.client;

import android.app.Activity;
import android.util.Log;

import com.syvonix.lib.applet.main.FinAppHomeActivity;
import com.syvonix.lib.applet.main.FinAppletContainer;

import java.io.PrintWriter;
import java.io.StringWriter;

public class FinAppTrace {
    private static final String TAG = "FinAppTrace";

    /**
     * Private so the class is used only through its static methods.
     */
    private FinAppTrace() {

    }

    public static void d(String msg) {
        d(TAG, msg);
    }

    public static void e(String msg) {
        e(TAG, msg);
    }

    /**
     * Writes the throwable's trace, then the trace of each cause further down the chain, into one
     * string. Any failure along the way is logged and replaced by a fixed placeholder, so the
     * caller always receives a non-null string.
     */
    private static String getAllStackInformation(Throwable throwable) {
        try {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            throwable.printStackTrace(pw);
            Throwable t = throwable.getCause();
            while (t != null) {
                t.printStackTrace(pw);
                t = t.getCause();
            }
            pw.close();
            return sw.toString();
        } catch (Throwable e) {
            e("class FinAppTrace.java - method getAllStackInformation(Throwable) catch error " + e.toString());
            return "unknown: get stack information error";
        }
    }

    /**
     * Evaluated on every log call rather than cached, so a change to either debug flag takes
     * effect from the next message.
     */
    public static boolean isLogEnable() {
        // In the applet process, the debug flag comes from the running container's config
        Activity activity = FinAppProcessClient.INSTANCE.getAppletProcessActivity();
        if (activity instanceof FinAppHomeActivity) {
            FinAppletContainer finAppletContainer = ((FinAppHomeActivity) activity).finAppletContainer;
            // A home activity whose container is not yet set keeps logging off, instead of falling
            // back to the client-wide flag.
            if (finAppletContainer == null) {
                return false;
            }
            FinAppConfig finAppConfig = finAppletContainer.finAppConfig;
            return finAppConfig != null && finAppConfig.isDebugMode();
        }
        // Any other activity, or no activity at all, uses the client-wide debug setting.
        return FinAppClient.INSTANCE.isDebugMode();
    }

    public static void w(String msg) {
        w(TAG, msg);
    }

    public static void d(String tag, String msg) {
        if (isLogEnable()) {
            Log.d(tag, msg);
        }
    }

    public static void e(String tag, String msg) {
        if (isLogEnable()) {
            Log.e(tag, msg);
        }
    }

    public static void w(String tag, String msg) {
        if (isLogEnable()) {
            Log.w(tag, msg);
        }
    }

    public static void d(String tag, String msg, Throwable tr) {
        if (isLogEnable()) {
            Log.d(tag, msg, tr);
        }
    }

    public static void e(Exception e) {
        e(TAG, e);
    }


    /**
     * Logs the flattened stack text as one error message under the given tag. The text is built
     * before the flag is checked, so it is still built even when logging is off.
     */
    public static void e(String tag, Exception e) {
        e(tag, getAllStackInformation(e));
    }
}
