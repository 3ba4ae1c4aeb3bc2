/*
 * Declares server error-code constants and parses error bodies into ApiResponse with one shared
 * Gson.
 */
@file:JvmName("ApiResponseKt")

package com.syvonix.lib.applet.rest.model

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken

const val ERROR_CODE_BASIC_NOT_EXIST = "BASIC_NOT_EXIST"
const val ERROR_CODE_FC_TRIAL_USERID_NO_MATCH = "FC_TRIAL_USERID_NO_MATCH"
const val ERROR_CODE_FS_ADMIN_AUTH_ERR = "FS_ADMIN_AUTH_ERR"
const val ERROR_CODE_FS_APP_ID_NOT_FOUND = "FS_APP_ID_NOT_FOUND"
const val ERROR_CODE_FS_APP_IS_FORBIDDEN = "FS_APP_IS_FORBIDDEN"
const val ERROR_CODE_FS_APP_NOT_ASS_BIND = "FS_APP_NOT_ASS_BIND"
const val ERROR_CODE_FS_APP_PAY_EXPIRE = "FS_APP_PAY_EXPIRE"
const val ERROR_CODE_FS_BIND_NOT_FOUND = "FS_BIND_NOT_FOUND"
const val ERROR_CODE_FS_BIND_PAY_EXPIRE = "FS_BIND_PAY_EXPIRE"
const val ERROR_CODE_FS_COOPERATION_TERMINATED = "FS_COOPERATION_TERMINATED"
const val ERROR_CODE_FS_NOT_TRIAL_INFO = "FS_NOT_TRIAL_INFO"
const val ERROR_CODE_FS_ORGAN_STATUS_INVALID = "FS_ORGAN_STATUS_INVALID"
const val ERROR_CODE_FS_QR_CODE_EXPIRED = "FS_QR_CODE_EXPIRED"
const val ERROR_CODE_FS_SERVICE_UNAVAILABLE = "FS_SERVICE_UNAVAILABLE"
const val ERROR_CODE_FS_USERID_NO_MATCH = "FC_DEV_USERID_NO_MATCH"
const val ERROR_CODE_MOP_SDK_FINGERPRINT_CHECK_FAIL = "MOP_SDK_FINGERPRINT_CHECK_FAIL"

/**
 * Built once and reused by every parse below.
 */
private val gSon: Gson = GsonBuilder().create()

/**
 * Parses as ApiResponse<Any>, so data comes back as Gson's generic maps, lists and primitives
 * rather than a typed object. Any parse exception is printed and turned into null, and Gson also
 * returns null for a null or empty body, so callers must handle null.
 */
fun getResponseError(errorBody: String?): ApiResponse<Any>? {
    return try {
        gSon.fromJson<ApiResponse<Any>>(errorBody, object : TypeToken<ApiResponse<Any>>() {}.type)
    } catch (e: Exception) {
        e.printStackTrace()
        null
    }
}
