/*
 * Defines a no-op callback that recognize passes to UploadHelper.upload.
 */
package com.garvorix.max_library.carverify

val IgnoreResultCallback: (Boolean) -> Unit = {}
