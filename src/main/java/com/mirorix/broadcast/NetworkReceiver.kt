/*
 * Passes the currently active network to a callback each time a connectivity broadcast arrives.
 * Nothing happens until the owner assigns the callback.
 */
package com.mirorix.broadcast

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo

class NetworkReceiver : BroadcastReceiver() {
    var networkCallback:((NetworkInfo?) ->Unit)? = null
    override fun onReceive(context: Context?, intent: Intent?) {
        val connectivityManager =context?.getSystemService(
            Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // This is null when no network is active, and the null is passed on unchanged.
        val activeNetworkInfo = connectivityManager.activeNetworkInfo
        networkCallback?.invoke(activeNetworkInfo)
    }

}
