/*
 * Connects a WebView's file-input requests to Android file pickers and camera apps, then returns
 * the chosen URIs to the page. A request comes in through openFileChooser or onShowFileChooser,
 * which store the WebView's callback. onFileChooser sorts the accept types and either launches an
 * action at once or offers a bottom sheet of actions. Each action checks permissions and starts an
 * activity for result, so the hosting activity must forward its onActivityResult here, where the
 * request code routes the result to the chooser or camera handler. On cancel, denial or launch
 * failure, cancelFilePathCallback answers the pending callback with null and clears it.
 */
package com.syvonix.lib.applet.page.view.webview

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.view.MenuItem
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import com.syvonix.lib.applet.externallib.bottomsheet.BottomSheet
import com.syvonix.lib.applet.externallib.bottomsheet.BottomSheetListener
import com.syvonix.lib.applet.externallib.bottomsheet.menu.BottomSheetMenuItem
import com.syvonix.lib.applet.main.FinAppDataSource
import com.syvonix.lib.applet.modules.permission.checkPermissions
import com.syvonix.lib.applet.utils.FileUtil
import com.syvonix.lib.applet.utils.ThemeUtils
import com.syvonix.uniplugins_mopsdk.R

/**
 * Keeps state for one pending request; the activity both shows the UI and receives the results
 * that must be passed back into this class.
 */
internal class FinHTMLWebViewFilePicker(
    private val activity: Activity
) {

    /**
     * Single-URI callback, set only by openFileChooser, and nulled once it has been answered.
     */
    private var valueCallback: ValueCallback<Uri>? = null
    /**
     * Array callback, set only by onShowFileChooser; the result handlers check it before
     * valueCallback.
     */
    private var valueCallbackAboveL: ValueCallback<Array<Uri>>? = null
    /**
     * Destination given to the camera via EXTRA_OUTPUT and read back in onActivityResult, since
     * the capture result is taken from here rather than from the returned intent.
     */
    private var cameraImageFileUri: Uri? = null
    private var cameraVideoFileUri: Uri? = null

    companion object {

        /**
         * Request codes that onActivityResult uses to pick the handler for each kind of launch.
         */
        private const val REQ_CODE_FILE_CHOOSER = 1
        private const val REQ_CODE_TAKE_PHOTO = 2
        private const val REQ_CODE_TAKE_VIDEO = 3
    }

    private fun onFileChooser(acceptTypes: List<String?>?, allowMultiple: Boolean, isCaptureEnabled: Boolean) {
        var includeImage = false
        var includeVideo = false

        acceptTypes?.forEach { type ->
            when {
                type?.startsWith("image/") == true -> includeImage = true
                type?.startsWith("video/") == true -> includeVideo = true
            }
        }

        val chooseTitle = activity.getString(R.string.fin_applet_album)
        val takePhotoTitle = activity.getString(R.string.fin_applet_take_photo)
        val takeVideoTitle = activity.getString(R.string.fin_applet_take_video)

        when {
            // With both media kinds and capture on, the sheet offers only photo and video, with no
            // album entry.
            includeImage && includeVideo -> {
                if (isCaptureEnabled) {
                    showBottomSheet(
                        listOf(
                            takePhotoTitle to { takePhoto() },
                            takeVideoTitle to { takeVideo() }
                        )
                    )
                } else {
                    showBottomSheet(
                        listOf(
                            chooseTitle to { chooseFile(arrayOf("image/*", "video/*"), allowMultiple) },
                            takePhotoTitle to { takePhoto() },
                            takeVideoTitle to { takeVideo() }
                        )
                    )
                }
            }
            includeImage -> {
                if (isCaptureEnabled) {
                    takePhoto()
                } else {
                    showBottomSheet(
                        listOf(
                            chooseTitle to { chooseFile(arrayOf("image/*"), allowMultiple) },
                            takePhotoTitle to { takePhoto() }
                        )
                    )
                }
            }
            includeVideo -> {
                if (isCaptureEnabled) {
                    takeVideo()
                } else {
                    showBottomSheet(
                        listOf(
                            chooseTitle to { chooseFile(arrayOf("video/*"), allowMultiple) },
                            takeVideoTitle to { takeVideo() }
                        )
                    )
                }
            }
            else -> {
                // Reached when no type starts with image/ or video/; capture is ignored here.
                chooseFile(arrayOf("*/*"), allowMultiple)
            }
        }
    }

    /**
     * Menu item ids equal option positions and cancel gets options.size, so a selected id indexes
     * options directly. Example: two options give ids 0 and 1 and cancel id 2.
     */
    private fun showBottomSheet(options: List<Pair<String, () -> Unit>>) {
        val menuItems = options
            .mapIndexed { index, pair -> BottomSheetMenuItem(activity, index, pair.first, null) }
            .toMutableList()
        val cancelTitle = activity.getString(R.string.fin_applet_cancel)
        menuItems.add(BottomSheetMenuItem(activity, options.size, cancelTitle, null))
        val uiConfig = FinAppDataSource.finAppConfig.uiConfig
        // Dark style only when the theme name is "dark", a uiConfig exists and it enables
        // automatic dark adaptation.
        val darkMode = (ThemeUtils.getThemeName(activity) == "dark") && uiConfig != null
                && uiConfig.isAutoAdaptDarkMode()
        val styleId = if (darkMode) {
            R.style.FinAppletTheme_BottomSheet_Dark
        } else {
            R.style.FinAppletTheme_BottomSheet
        }
        BottomSheet.Builder(activity, styleId)
            .setMenuItems(menuItems)
            .setListener(object : BottomSheetListener {

                // Records a real choice so that the dismissal following it does not cancel the
                // callback the chosen action is about to answer.
                private var itemSelected = false

                override fun onSheetShown(bottomSheet: BottomSheet, data: Any?) {
                }

                override fun onSheetItemSelected(bottomSheet: BottomSheet, item: MenuItem, data: Any?) {
                    // Cancel is recognised by its title text, not by its id.
                    if (item.title.toString() == cancelTitle) {
                        cancelFilePathCallback()
                    } else {
                        options[item.itemId].second()
                        itemSelected = true
                    }
                }

                override fun onSheetDismissed(bottomSheet: BottomSheet, data: Any?, dismissEvent: Int) {
                    // Dismissing the sheet without choosing an option cancels the pending callback
                    if (!itemSelected) {
                        cancelFilePathCallback()
                    }
                }
            })
            .show()
    }

    /**
     * Both storage permissions are requested; denial or an unknown permission error answers the
     * callback with null.
     */
    private fun chooseFile(types: Array<String>, allowMultiple: Boolean) {
        checkPermissions(
            activity,
            arrayOf(
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ),
            {
                val intent = Intent(Intent.ACTION_GET_CONTENT)
                if (types.size > 1) {
                    intent.type = "*/*"
                    intent.putExtra(Intent.EXTRA_MIME_TYPES, types)
                } else if (types.isNotEmpty()) {
                    intent.type = types.first()
                    intent.putExtra(Intent.EXTRA_MIME_TYPES, types)
                } else {
                    intent.type = "*/*"
                    intent.putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("*/*"))
                }
                // When multiple selection is allowed, several results arrive as clipData, which
                // handleFileChooserResult reads first.
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, allowMultiple)
                // If no activity can take the intent, the catch cancels the callback so the page
                // is not left waiting.
                try {
                    activity.startActivityForResult(intent, REQ_CODE_FILE_CHOOSER)
                } catch (t: Throwable) {
                    t.printStackTrace()
                    cancelFilePathCallback()
                }
            },
            onRequestPermissionsResultCallback = {
                cancelFilePathCallback()
            },
            onRequestPermissionsUnknownErrorCallback = {
                cancelFilePathCallback()
            }
        )
    }

    /**
     * Needs camera and storage permissions; the destination is named from the current time in
     * milliseconds plus .jpg.
     */
    private fun takePhoto() {
        checkPermissions(
            activity,
            arrayOf(
                Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ),
            {
                // Chooses how the URI is made by SDK level: FileUtil.createImageUri from Q, a
                // camera file through FileUtil.getUriForFile from N, and a plain file URI before
                // N.
                cameraImageFileUri = when {
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q -> {
                        FileUtil.createImageUri(
                            activity, "${System.currentTimeMillis()}.jpg", "image/jpg"
                        )
                    }
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.N -> {
                        val imageFile = FileUtil.createCameraFile("${System.currentTimeMillis()}.jpg")
                        FileUtil.getUriForFile(activity, imageFile)
                    }
                    else -> {
                        Uri.fromFile(FileUtil.createCameraFile("${System.currentTimeMillis()}.jpg"))
                    }
                }
                // The camera writes to EXTRA_OUTPUT, which is why cameraImageFileUri must be set
                // before launch.
                val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                    .putExtra(MediaStore.EXTRA_OUTPUT, cameraImageFileUri)
                try {
                    activity.startActivityForResult(intent, REQ_CODE_TAKE_PHOTO)
                } catch (t: Throwable) {
                    t.printStackTrace()
                    cancelFilePathCallback()
                }
            },
            onRequestPermissionsResultCallback = {
                cancelFilePathCallback()
            },
            onRequestPermissionsUnknownErrorCallback = {
                cancelFilePathCallback()
            }
        )
    }

    /**
     * Mirrors takePhoto for video, with a .mp4 name, the video URI helper and its own request
     * code.
     */
    private fun takeVideo() {
        checkPermissions(
            activity,
            arrayOf(
                Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ),
            {
                cameraVideoFileUri = when {
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q -> FileUtil.createVideoUri(
                        activity, "${System.currentTimeMillis()}.mp4", "video/mp4"
                    )
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.N -> {
                        val videoFile = FileUtil.createCameraFile("${System.currentTimeMillis()}.mp4")
                        FileUtil.getUriForFile(activity, videoFile)
                    }
                    else -> {
                        Uri.fromFile(FileUtil.createCameraFile("${System.currentTimeMillis()}.mp4"))
                    }
                }
                val intent = Intent(MediaStore.ACTION_VIDEO_CAPTURE)
                    .putExtra(MediaStore.EXTRA_OUTPUT, cameraVideoFileUri)
                try {
                    activity.startActivityForResult(intent, REQ_CODE_TAKE_VIDEO)
                } catch (t: Throwable) {
                    t.printStackTrace()
                    cancelFilePathCallback()
                }
            },
            onRequestPermissionsResultCallback = {
                cancelFilePathCallback()
            },
            onRequestPermissionsUnknownErrorCallback = {
                cancelFilePathCallback()
            }
        )
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Results with no pending callback are ignored; RESULT_CANCELED cancels. Any other result
        // code goes on, so a camera result that is not RESULT_OK still delivers the prepared URI.
        if (valueCallback != null || valueCallbackAboveL != null) {
            if (resultCode == Activity.RESULT_CANCELED) {
                cancelFilePathCallback()
                return
            }
        } else {
            return
        }
        // An unknown request code leaves the callback pending.
        when (requestCode) {
            REQ_CODE_FILE_CHOOSER -> handleFileChooserResult(resultCode, data)
            REQ_CODE_TAKE_PHOTO -> handleCameraResult(cameraImageFileUri)
            REQ_CODE_TAKE_VIDEO -> handleCameraResult(cameraVideoFileUri)
        }
    }

    /**
     * Single accept type, never multiple selection; capture counts as enabled only when it equals
     * "camera".
     */
    fun openFileChooser(valueCallback: ValueCallback<Uri>, acceptType: String, capture: String) {
        this.valueCallback = valueCallback
        onFileChooser(listOf(acceptType), false, "camera" == capture)
    }

    /**
     * Returning true tells WebView this class will answer filePathCallback, which every cancel
     * path does with null.
     */
    fun onShowFileChooser(filePathCallback: ValueCallback<Array<Uri>>?,
                          fileChooserParams: WebChromeClient.FileChooserParams): Boolean {
        valueCallbackAboveL = filePathCallback
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            onFileChooser(
                fileChooserParams.acceptTypes?.toList(),
                fileChooserParams.mode == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE,
                fileChooserParams.isCaptureEnabled
            )
        } else {
            onFileChooser(null, false, false)
        }
        return true
    }

    /**
     * The array callback takes priority, and a null URI leaves both callbacks pending.
     */
    private fun handleCameraResult(uri: Uri?) {
        if (uri != null) {
            if (valueCallbackAboveL != null) {
                valueCallbackAboveL!!.onReceiveValue(arrayOf(uri))
                valueCallbackAboveL = null
            } else if (valueCallback != null) {
                valueCallback!!.onReceiveValue(uri)
                valueCallback = null
            }
        }
    }

    /**
     * uri is used only by the single-URI path and is non-null only for RESULT_OK with data.
     */
    private fun handleFileChooserResult(resultCode: Int, data: Intent?) {
        val uri: Uri? = if (data != null && resultCode == Activity.RESULT_OK) data.data else null
        if (valueCallbackAboveL != null) {
            // On the array path resultCode is not checked, and null data leaves the callback
            // pending.
            data?.let {
                val dataString = data.dataString
                val clipData = data.clipData
                var uris: Array<Uri>? = null
                // Multi-selection comes as clipData. Example: three picked files give a
                // three-element array. Otherwise dataString becomes a one-element array.
                if (clipData != null) {
                    uris = Array(clipData.itemCount) { i ->
                        clipData.getItemAt(i).uri
                    }
                }
                if (uris == null && dataString != null) {
                    uris = arrayOf(Uri.parse(dataString))
                }
                // If neither clipData nor dataString is present, null is delivered, which WebView
                // treats as no selection.
                valueCallbackAboveL?.onReceiveValue(uris)
                valueCallbackAboveL = null
            }
        } else if (valueCallback != null) {
            valueCallback!!.onReceiveValue(uri)
            valueCallback = null
        }
    }

    /**
     * Answers both callbacks with null and clears them, so onActivityResult's guard ignores any
     * later result.
     */
    private fun cancelFilePathCallback() {
        valueCallback?.onReceiveValue(null)
        valueCallback = null
        valueCallbackAboveL?.onReceiveValue(null)
        valueCallbackAboveL = null
    }
}
