package com.cysadex.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import androidx.core.content.getSystemService

/**
 * As a data class, equality and hashing depend only on the context.
 */
data class NetworkRepository(private val context: Context) {

    /**
     * Both services are fetched once at construction, and the "!!" throws there if either is
     * unavailable.
     */
    private val connectivityManager: ConnectivityManager = context.getSystemService<ConnectivityManager>()!!
    /**
     * The application context keeps the WiFi manager from holding on to a shorter-lived context.
     */
    private val wifiManager: WifiManager = context.applicationContext.getSystemService<WifiManager>()!!

    /**
     * Get information about the active network.
     */
    fun getNetwork(): NetworkInfo? {
        return connectivityManager.activeNetworkInfo
    }

    /**
     * Returns true if the device is currently connected to the network.
     */
    fun isConnected(): Boolean {
        val network = getNetwork()
        // No active network counts as not connected.
        return network?.isConnected ?: false
    }

    /**
     * Returns true if the device is currently disconnected from the network.
     */
    fun isNotConnected(): Boolean {
        return !isConnected()
    }

    /**
     * Returns true if the device is currently connected to the mobile network.
     */
    val isNetworkMobile: Boolean
        get() {
            // Checked by network type, apart from the active network, so both this and
            // isNetworkWiFi can be true at once.
            val info = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE)
            return info != null && info.isConnected
        }

    /**
     * Returns true if the device is currently connected to a WiFi network.
     */
    val isNetworkWiFi: Boolean
        get() {
            val info = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI)
            return info != null && info.isConnected
        }

    /**
     * Get information about the WiFi network.
     */
    val wifiConnectionInfo: WifiInfo?
        get() = wifiManager.connectionInfo
}
