/*
 * Holds one shared OkHttp client, built when the class loads, that all calls through enqueue and
 * newCall use. It also holds a lazily built debug client that logs headers. Both clients get
 * 100-second connect, read and write timeouts, TLS compatibility, a cookie jar and the request
 * interceptor. A helper flattens a JSON object into a string map for request parameters.
 */
package com.syvonix.lib.applet.utils;

import android.text.TextUtils;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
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
     * Assigned by initClient; calling initClient again swaps in a new client, and later calls
     * through enqueue and newCall use it.
     */
    private static OkHttpClient client = null;

    /**
     * Built on first request by getDebugClient and kept for the process; later debug flag changes
     * do not rebuild it.
     */
    private static volatile OkHttpClient debugClient = null;

    static {
        // Runs once on class load, so getClient, enqueue and newCall have a client without any
        // explicit setup call.
        initClient();
    }

    public static void initClient() {
        FinAppTrace.d("OkHttpUtil", "buildClient");
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .connectTimeout(100L, TimeUnit.SECONDS)
                .readTimeout(100L, TimeUnit.SECONDS)
                .writeTimeout(100L, TimeUnit.SECONDS);
        // The logging level follows isDebugMode2 at build time, so a changed flag needs another
        // initClient call to take effect.
        boolean isDebugMode2 = FinAppDataSource.INSTANCE.isDebugMode2();
        HttpClientExtKt.addHttpLoggingInterceptor(builder, isDebugMode2);
        HttpClientExtKt.enableTlsCompat(builder);
        HttpClientExtKt.setCookieJar(builder);
        builder.addInterceptor(new RequestInterceptor());
        client = builder.build();
    }

    public static OkHttpClient getClient() {
        return client;
    }

    /**
     * Synchronized so concurrent first calls build a single client; the null check inside the lock
     * makes later calls return the cached one.
     */
    public synchronized static OkHttpClient getDebugClient() {
        if (debugClient == null) {
            OkHttpClient.Builder builder = new OkHttpClient.Builder()
                    .connectTimeout(100L, TimeUnit.SECONDS)
                    .readTimeout(100L, TimeUnit.SECONDS)
                    .writeTimeout(100L, TimeUnit.SECONDS);
            // Unlike the shared client, this reads the debug flag from the app config, and the
            // extra argument enables header-level logging.
            boolean isDebugMode = FinAppDataSource.INSTANCE.getFinAppConfig().isDebugMode();
            HttpClientExtKt.addHttpLoggingInterceptor(builder, isDebugMode,
                    true /* HEADERS */);
            HttpClientExtKt.enableTlsCompat(builder);
            HttpClientExtKt.setCookieJar(builder);
            builder.addInterceptor(new RequestInterceptor());
            debugClient = builder.build();
        }

        return debugClient;
    }

    public static void enqueue(Request request, Callback callback) {
        client.newCall(request).enqueue(callback);
    }

    public static Call newCall(Request request) {
        return client.newCall(request);
    }

    /**
     * Never returns null; a null object gives an empty map.
     */
    public static Map<String, String> toMap(JSONObject jsonObject) {
        Map<String, String> map = new HashMap<>();
        if (jsonObject == null) {
            return map;
        }

        Iterator<String> iterator = jsonObject.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            // optString turns non-string values into text, so numbers and booleans are kept as
            // strings; entries whose text is empty are dropped, e.g. {"a":"x","b":""} gives {a=x}.
            String value = jsonObject.optString(key);
            if (!TextUtils.isEmpty(value)) {
                map.put(key, value);
            }
        }
        return map;
    }


}
