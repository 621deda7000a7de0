/*
 * Turns connectivity broadcasts into Wi-Fi connected or disconnected callbacks on one listener,
 * checking the Wi-Fi network's state afresh on every broadcast rather than reading the intent.
 */
package com.ralnotor

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager

/**
 * Registered for ConnectivityManager.CONNECTIVITY_ACTION: on each change tells [listener] whether
 * Wi-Fi is connected now.
 */
class WifiStateBroadcastReceiver(private val listener: Listener) : BroadcastReceiver() {

    interface Listener {
        fun onConnected()
        fun onDisconnected()
    }

    override fun onReceive(context: Context, intent: Intent) {
        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI)
        // Missing Wi-Fi network info (null) counts as disconnected, so each broadcast yields
        // exactly one callback.
        if (wifiInfo != null && wifiInfo.isConnected) {
            listener.onConnected()
        } else {
            listener.onDisconnected()
        }
    }
}
