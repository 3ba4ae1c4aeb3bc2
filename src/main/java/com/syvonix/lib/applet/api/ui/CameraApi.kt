/*
 * Handles takePhoto in two steps that share photoFile. invoke asks for the camera permission, then
 * creates a timestamped jpg path in the temp folder, remembers it and starts the camera app with a
 * content uri for that path. onActivityResult picks out its own request code and reports a cancel,
 * a failure when no file was written, or the file's finfile url. Only the latest path is kept, so
 * a second takePhoto before the first result replaces it.
 */
package com.syvonix.lib.applet.api.ui

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.provider.MediaStore
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.disableAuthorized
import com.syvonix.lib.applet.api.unauthorized
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.permission.checkPermissions
import com.syvonix.lib.applet.modules.provider.FinAppletFileProvider
import org.json.JSONObject
import java.io.File

/**
 * takePhoto: a photo from the system camera app, written into the applet's temp folder and
 * answered as {"tempImagePath": "finfile://<name>"}.
 */
@Suppress("DEPRECATION")
class CameraApi(private val activity: FinAppHomeActivity) : BaseApi(activity) {

    /**
     * Written in invoke, read in onActivityResult; null until the first permitted takePhoto.
     */
    private var photoFile: File? = null

    override fun apis(): Array<String> = arrayOf("takePhoto")

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        when (event) {
            "takePhoto" -> {
                // Without an app config there is no temp folder, so the call fails with no
                // message.
                val appConfig = activity.mAppConfig ?: return callback.onFail()
                activity.checkPermissions(
                    Manifest.permission.CAMERA,
                    granted = {
                        val dir = File(appConfig.getMiniAppTempPath(activity)).apply { mkdirs() }
                        val file = File(dir, "tmp_${System.currentTimeMillis()}.jpg")
                        photoFile = file
                        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                            .putExtra(MediaStore.EXTRA_OUTPUT, FinAppletFileProvider.toContentUri(activity, file))
                            .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                        callback.startActivityForResult(intent, REQUEST_CODE_TAKE_PHOTO)
                    },
                    denied = { callback.unauthorized(event, it) },
                    disableRequestPermissions = { callback.disableAuthorized(event) }
                )
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?, callback: ICallback) {
        if (requestCode != REQUEST_CODE_TAKE_PHOTO) {
            return
        }
        val file = photoFile
        when {
            // Any result but RESULT_OK counts as a cancel, whatever the camera app left in the
            // file.
            resultCode != Activity.RESULT_OK -> callback.onCancel()
            // A camera app can return OK without writing the output, so the file's existence is
            // checked.
            file == null || !file.exists() -> callback.onFail()
            else -> callback.onSuccess(JSONObject().put("tempImagePath", "finfile://${file.name}"))
        }
    }

    companion object {
        /**
         * Lets onActivityResult ignore results started for other requests.
         */
        private const val REQUEST_CODE_TAKE_PHOTO = 1021
    }
}
