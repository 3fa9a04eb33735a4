package com.garvorix.max_library.interfaces

/**
 * Result of a library screen for the host: onSuccess with the result JSON, onError with a code and a
 * message (only some screens report errors).
 */
interface ResultListener {
    fun onSuccess(data: String)
    fun onError(code: Int, msg: String) {}
}
