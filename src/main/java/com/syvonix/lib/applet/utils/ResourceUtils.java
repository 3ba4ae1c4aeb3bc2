/*
 * Opens a content or file Uri as an input stream and resolves a mime type for it. Any exception is
 * logged and turned into a null return. The returned holder carries only the stream, and nothing
 * here closes it.
 */
package com.syvonix.lib.applet.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.InputStream;

public class ResourceUtils {

    public static ResourceStream openResource(Context context, Uri uri, String mimeType) {
        try {
            // Apply mime type
            if (TextUtils.isEmpty(mimeType)) {
                // A caller-supplied mime type wins; otherwise the content resolver is asked first
                // and the file extension is the fallback.
                mimeType = context.getContentResolver().getType(uri);
                if (mimeType == null) {
                    // The Uri is lowercased before extraction, so an extension such as PNG is
                    // looked up as png.
                    String extensionFromPath = MimeTypeMap.getFileExtensionFromUrl(uri.toString().toLowerCase());
                    if (extensionFromPath != null) {
                        mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extensionFromPath);
                    }
                }
            }

            // Grant temporally access permission
            context.grantUriPermission(context.getPackageName(), uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);

            // Open input stream
            InputStream stream = context.getContentResolver().openInputStream(uri);

            // The caller takes the stream and is left to close it.
            return new ResourceStream(stream, mimeType);
        } catch (Exception e) {
            Log.e("ResourceUtils", "Failed to open resource input stream", e);
        }

        // Reached only after an exception, so callers must handle null.
        return null;
    }

    /**
     * Wraps the opened stream in a public field for the caller to read from.
     */
    public static class ResourceStream {
        public InputStream inputStream;

        public ResourceStream(InputStream inputStream, String mimeType) {
            this.inputStream = inputStream;
        }
    }
}
