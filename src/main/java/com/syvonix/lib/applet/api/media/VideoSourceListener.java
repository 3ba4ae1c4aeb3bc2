/*
 * Receives the user's choice from the video-source bottom sheet built by ContactApi.chooseVideo
 * and starts the matching permission check. The handler objects it creates read its fields back,
 * so one listener carries the callback, event name and request parameters through the whole pick
 * or record flow. The album option asks only for read storage. The camera option asks for camera
 * plus read and write storage. The cancel entry, or any title matching neither label, starts
 * nothing.
 */
package com.syvonix.lib.applet.api.media;

import android.Manifest;
import android.view.MenuItem;

import com.syvonix.lib.applet.externallib.bottomsheet.BottomSheet;
import com.syvonix.lib.applet.externallib.bottomsheet.BottomSheetListener;
import com.syvonix.lib.applet.interfaces.ICallback;
import com.syvonix.lib.applet.modules.permission.PermissionKt;
import com.syvonix.uniplugins_mopsdk.R;

import org.json.JSONObject;

class VideoSourceListener implements BottomSheetListener {
    /**
     * Shared with the handler classes. contactApi gives access to the activity and pendingFile.
     * callback and event go into failure reports, and param carries capture options such as
     * maxDuration.
     */
    final ContactApi contactApi;
    final ICallback callback;
    final String event;
    final JSONObject param;

    VideoSourceListener(ContactApi contactApi, ICallback callback, String event, JSONObject param) {
        this.contactApi = contactApi;
        this.callback = callback;
        this.event = event;
        this.param = param;
    }

    @Override
    public void onSheetItemSelected(BottomSheet bottomSheet, MenuItem menuItem, Object o) {

        // Items are matched by their shown title rather than their id, because chooseVideo numbers
        // ids by position in sourceType. The sheet entries use the same string resources, so the
        // comparison lines up.
        String selOption = menuItem.getTitle().toString();
        if (contactApi.activity.getString(R.string.fin_applet_album).equals(selOption)) {

            PermissionKt.checkPermissions(
                    contactApi.activity,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                    new AlbumPermissionGranted(this), null,
                    new AlbumUnauthorized(this),
                    new AlbumAuthDisabled(this));

        } else if (contactApi.activity.getString(R.string.fin_applet_camera).equals(selOption)) {

            String[] permissions = new String[]{
                    Manifest.permission.CAMERA,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE};

            PermissionKt.checkPermissions(
                    contactApi.activity,
                    permissions,
                    new CameraPermissionGranted(this), null,
                    new CameraUnauthorized(this),
                    new CameraAuthDisabled(this));
        }

    }

    /**
     * Showing or dismissing the sheet needs no action. A dismissal without a choice sends nothing
     * to the callback.
     */
    @Override
    public void onSheetShown(BottomSheet bottomSheet, Object o) {
    }

    @Override
    public void onSheetDismissed(BottomSheet bottomSheet, Object o, int i) {

    }
}
