package com.syvonix.lib.applet.rest.model

/**
 * 合法性校验
 */
data class ValidateDomainCrtValue(
    val md5: String,
    val expired: Boolean
)
