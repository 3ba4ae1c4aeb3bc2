package com.syvonix.lib.applet.main.launch

/**
 * The outcome of one load step: the data on success, the error otherwise.
 */
class Result<T, E> private constructor(val data: T?, val error: E?, val isSuccess: Boolean) {

    companion object {
        /**
         * The constructor is private, so these two are the only ways to build a Result. Test
         * isSuccess rather than data, since data may itself be null on success.
         */
        @JvmStatic
        fun <T, E> success(data: T): Result<T, E> = Result(data, null, true)

        @JvmStatic
        fun <T, E> failure(error: E): Result<T, E> = Result(null, error, false)
    }
}
