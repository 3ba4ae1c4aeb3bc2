/*
 * Runs once the album option's read-storage check passes. It opens the system document picker
 * limited to one video file and uses request code 1019, which ContactApi.onActivityResult handles
 * as an album pick.
 */
package com.syvonix.lib.applet.api.media;

import android.content.Intent;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

class AlbumPermissionGranted implements Function0<Unit> {
    final VideoSourceListener listener;

    AlbumPermissionGranted(VideoSourceListener listener) {
        this.listener = listener;
    }

    @Override
    public Unit invoke() {
        String[] allowMimeTypes = {"video/*"};
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.setType("video/*");
        intent.putExtra(Intent.EXTRA_MIME_TYPES, allowMimeTypes);
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
        listener.contactApi.activity.startActivityForResult(intent, 1019);
        return null;
    }
}
