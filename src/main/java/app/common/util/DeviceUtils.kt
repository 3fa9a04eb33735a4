package app.common.util

import android.annotation.SuppressLint
import android.content.Context
import android.provider.Settings

/**
 * The device id the login requests send and the app stores: the system's ANDROID_ID.
 */
object DeviceUtils {
    @SuppressLint("HardwareIds")
    fun getDeviceId(context: Context): String =
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
}
