/*
 * Holds a server error code and message, and turns HTTP status codes or server error names into
 * localized titles, falling back to the message. The status code is not a constructor field:
 * callers set it with setHttpStatusCode after building the object. Until then it stays 0, which
 * has no title, so the error text is used.
 */
package com.syvonix.lib.applet.rest.model

import android.content.Context
import com.syvonix.lib.applet.util.extension.replaceAppletPlaceholder
import com.syvonix.uniplugins_mopsdk.R

data class ApiError(
    val errcode: String,
    val error: String
) {
    companion object {
        private val TAG = ApiError::class.java.simpleName

        /**
         * Only 404, 403 and 500 have titles; any other code, including the -1 from unknown names,
         * falls through to the default.
         */
        private val ERROR_TITLE_MAP = mapOf(
            404 to R.string.fin_applet_launch_title_error,
            403 to R.string.fin_applet_launch_title_forbidden,
            500 to R.string.fin_applet_launch_title_internal_server_error
        )

        /**
         * Looks up the string resource for the code and runs placeholder replacement on either
         * that title or defaultValue, so both paths return processed text. Example: 403 gives the
         * forbidden title, while 418 gives defaultValue.
         */
        fun getErrorTitle(context: Context, errorCode: Int, defaultValue: String): String {
            return ERROR_TITLE_MAP[errorCode]?.let {
                context.getString(it)
            }?.let {
                it.replaceAppletPlaceholder()
            } ?: defaultValue.replaceAppletPlaceholder()
        }

        /**
         * Maps a server error name to 404, 500 or 403 and delegates; an unknown name becomes -1,
         * which yields defaultValue.
         */
        fun getErrorTitleByErrorName(context: Context, errorName: String, defaultValue: String): String {
            return getErrorTitle(
                context, when (errorName) {
                    ERROR_CODE_FS_APP_ID_NOT_FOUND -> {
                        404  // applet not found
                    }
                    ERROR_CODE_FS_BIND_NOT_FOUND,
                    "FS_SYSTEM_CALL",
                    "FS_GET_DOMAIN_INFO_ERROR",
                    "FS_GET_GROUP_FAILED",
                    "FS_DB_ERR" -> {
                        500 // internal server error
                    }
                    "FS_BIND_IS_FORBIDDEN",
                    ERROR_CODE_FS_COOPERATION_TERMINATED,
                    ERROR_CODE_FS_APP_PAY_EXPIRE,
                    ERROR_CODE_FS_SERVICE_UNAVAILABLE,
                    ERROR_CODE_FS_BIND_PAY_EXPIRE,
                    ERROR_CODE_FS_APP_IS_FORBIDDEN,
                    ERROR_CODE_FS_ORGAN_STATUS_INVALID,
                    "FS_LICENSE_INVALID_ERR",
                    "FS_SIGNATURE_SDKKEY_INVAILD",
                    ERROR_CODE_FS_APP_NOT_ASS_BIND -> {
                        403 // forbidden
                    }
                    "FS_APP_SEQUENCE_NOT_FOUND" -> {
                        404  // applet sequence not found
                    }
                    else -> -1
                }, defaultValue
            )
        }

        /**
         * Builds an error with an empty errcode.
         */
        fun withError(error: String): ApiError {
            return ApiError(errcode = "", error = error)
        }
    }

    private var statusCode = 0

    fun getErrorTitle(context: Context): String {
        return getErrorTitle(context, statusCode, this.error)
    }

    fun getErrorMsg(): String {
        return error.replaceAppletPlaceholder()
    }

    fun getErrorCode(): Int {
        return statusCode
    }

    fun setHttpStatusCode(code: Int) {
        this.statusCode = code
    }
}
