/*
 * Context extension helpers that read the app's display label, check whether the active network is
 * Wi‑Fi, and open the system installer for an APK file. Each function reads only from its
 * receiving Context and platform services, so no call order is needed.
 */
package app.util2

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build

import androidx.core.content.FileProvider

import java.io.File

/**
 * Reads the label from this package's own PackageInfo, requested with flags 0, and turns it into a
 * String.
 */
fun Context.appName(): String {
    val packageInfo = packageManager.getPackageInfo(packageName, 0)
    return packageInfo?.applicationInfo?.loadLabel(packageManager).toString()
}

@SuppressLint("MissingPermission")
fun Context.isWifiConnected(): Boolean {
    var result = false
    val connectivityManager =
        getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
    if (connectivityManager != null) {
        val activeNetworkInfo = connectivityManager.activeNetworkInfo
        // Only the currently active network is checked, so a Wi‑Fi link that is not the active
        // network gives false.
        if (activeNetworkInfo != null && activeNetworkInfo.type == ConnectivityManager.TYPE_WIFI) {
            result = true
        }
    }
    return result
}


public fun Context.installApk(path: String?) {
    // A null or empty path returns without starting anything.
    if (!path.isNullOrEmpty()) {
        val intent = Intent(Intent.ACTION_VIEW)
        val apkFile: File = File(path)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // The authority is the package name plus ".fileprovider"; for example, package
            // com.example gives com.example.fileprovider.
            val contentUri = FileProvider.getUriForFile(
                this, packageName + ".fileprovider",
                apkFile
            )
            intent.setDataAndType(
                contentUri,
                "application/vnd.android.package-archive"
            )
        } else {
            intent.setDataAndType(
                Uri.fromFile(apkFile),
                "application/vnd.android.package-archive"
            )
        }
        // NEW_TASK lets this start from a Context that is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent)
    }
}
