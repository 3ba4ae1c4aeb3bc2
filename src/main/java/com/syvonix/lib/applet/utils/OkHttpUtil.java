package com.syvonix.lib.applet.utils;

import android.text.TextUtils;

import com.syvonix.lib.applet.b.b.a0;
import com.syvonix.lib.applet.b.b.e;
import com.syvonix.lib.applet.b.b.f;
import com.syvonix.lib.applet.b.b.x;
import com.syvonix.lib.applet.client.FinAppTrace;
import com.syvonix.lib.applet.main.FinAppDataSource;
import com.syvonix.lib.applet.net.RequestInterceptor;
import com.syvonix.lib.applet.util.extension.HttpClientExtKt;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class OkHttpUtil {

    /**
     * Built once in the static initializer; calling initClient again replaces it for all later
     * calls.
     */
    private static x client = null;

    /**
     * Created lazily under the class lock in getDebugClient; volatile so a thread reading it sees
     * the fully built client.
     */
    private static volatile x debugClient = null;

    static {
        initClient();
    }

    /**
     * Timeouts are 100 seconds each. The logging level follows isDebugMode2 at build time, so a
     * mode change only takes effect after calling this again.
     */
    public static void initClient() {
        FinAppTrace.d("OkHttpUtil", "buildClient");
        x.b builder = new x.b()
                .a(100L, TimeUnit.SECONDS)
                .c(100L, TimeUnit.SECONDS)
                .d(100L, TimeUnit.SECONDS);
        boolean isDebugMode2 = FinAppDataSource.INSTANCE.isDebugMode2();
        HttpClientExtKt.addHttpLoggingInterceptor(builder, isDebugMode2);
        HttpClientExtKt.enableTlsCompat(builder);
        HttpClientExtKt.setCookieJar(builder);
        builder.a(new RequestInterceptor());
        client = builder.a();
    }

    public static x getClient() {
        return client;
    }

    /**
     * Unlike the main client, logging here follows the app config debug flag and uses the HEADERS
     * level. The instance is built once and never rebuilt.
     */
    public synchronized static x getDebugClient() {
        if (debugClient == null) {
            x.b builder = new x.b()
                    .a(100L, TimeUnit.SECONDS)
                    .c(100L, TimeUnit.SECONDS)
                    .d(100L, TimeUnit.SECONDS);
            boolean isDebugMode = FinAppDataSource.INSTANCE.getFinAppConfig().isDebugMode();
            HttpClientExtKt.addHttpLoggingInterceptor(builder, isDebugMode,
                    com.syvonix.lib.applet.b.b.j0.a_2.a_3.HEADERS);
            HttpClientExtKt.enableTlsCompat(builder);
            HttpClientExtKt.setCookieJar(builder);
            builder.a(new RequestInterceptor());
            debugClient = builder.a();
        }

        return debugClient;
    }

    public static void enqueue(a0 request, f callback) {
        client.a(request).a(callback);
    }

    public static e newCall(a0 request) {
        return client.a(request);
    }

    /**
     * Null gives an empty map. Keys whose value converts to an empty string are dropped, and
     * non-string values are stored in their string form.
     */
    public static Map<String, String> toMap(JSONObject jsonObject) {
        Map<String, String> map = new HashMap<>();
        if (jsonObject == null) {
            return map;
        }

        Iterator<String> iterator = jsonObject.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            String value = jsonObject.optString(key);
            if (!TextUtils.isEmpty(value)) {
                map.put(key, value);
            }
        }
        return map;
    }


}
