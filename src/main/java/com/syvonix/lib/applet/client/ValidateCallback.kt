package com.syvonix.lib.applet.client

/**
 * Result of AppletFileManger.validateAndDecrypt, delivered on the main thread.
 */
interface ValidateCallback {

    /**
     * The package is usable. [error] is null when the package's validity has run out (the caller
     * then shows AppletExpiredFragment before starting); otherwise it holds the directory the
     * package was decrypted into. [isTrialUser] says the applet is opened as a trial.
     */
    fun onSuccess(error: String?, isTrialUser: Boolean)

    /**
     * The package is missing or could not be decrypted.
     */
    fun onError(error: String)
}
