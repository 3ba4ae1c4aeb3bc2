/*
 * Runs once the camera and storage permissions are granted. It prepares a destination for a new
 * .mp4 named after the current millisecond time and records it in ContactApi.pendingFile. It then
 * starts the system video-capture activity writing to that destination. The result returns to
 * ContactApi.onActivityResult with request code 1020, which reads pendingFile back, so the field
 * must be set before the intent is launched.
 */
package com.syvonix.lib.applet.api.media;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import com.syvonix.lib.applet.model.FileInfo;
import com.syvonix.lib.applet.utils.FileUtil;

import java.io.File;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

class CameraPermissionGranted implements Function0<Unit> {
    final VideoSourceListener listener;

    CameraPermissionGranted(VideoSourceListener listener) {
        this.listener = listener;
    }

    @Override
    public Unit invoke() {
        Uri output;
        // On Q and above, the Uri comes from FileUtil.createMediaUri and its path is looked up
        // from that Uri. On N through P, a plain file is wrapped by FileUtil.getUriForFile. Older
        // versions hand the capture app a raw file Uri.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            output = FileUtil.createMediaUri(
                    listener.contactApi.activity,
                    System.currentTimeMillis() + ".mp4",
                    "video/mp4");
            listener.contactApi.pendingFile = new FileInfo(output, FileUtil.getPath(listener.contactApi.activity, output));
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            File file = FileUtil.createFile(System.currentTimeMillis() + ".mp4");
            output = FileUtil.getUriForFile(listener.contactApi.activity, file);
            listener.contactApi.pendingFile = new FileInfo(output, file.getAbsolutePath());
        } else {
            File file = FileUtil.createFile(System.currentTimeMillis() + ".mp4");
            output = Uri.fromFile(file);
            listener.contactApi.pendingFile = new FileInfo(output, file.getAbsolutePath());
        }

        String camera = listener.param.optString("camera", "back");
        // maxDuration defaults to 60 and goes into EXTRA_DURATION_LIMIT, which the platform reads
        // in seconds. A quality of 0 selects the low-quality setting of EXTRA_VIDEO_QUALITY.
        int maxDuration = listener.param.optInt("maxDuration", 60);

        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE)
                .putExtra(MediaStore.EXTRA_OUTPUT, output)
                .putExtra(MediaStore.EXTRA_DURATION_LIMIT, maxDuration)
                .putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
        listener.contactApi.activity.startActivityForResult(intent, 1020);
        return null;
    }
}
