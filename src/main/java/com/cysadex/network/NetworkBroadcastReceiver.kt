/*
 * Reacts to connectivity broadcasts by describing the active network and appending that
 * description to the recent network usage list. Wi-Fi entries hold the SSID and BSSID, and mobile
 * entries hold the network subtype plus the operator and SIM operator codes and names read from
 * the telephony service.
 */
package com.cysadex.network

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager.CONNECTIVITY_ACTION
import android.net.wifi.WifiInfo
import android.telephony.TelephonyManager
import androidx.core.content.getSystemService
import com.cysadex.common.MaxBroadcastReceiver
import com.cysadex.common.RecentUsage
import com.cysadex.log.Logger
import org.koin.core.component.KoinComponent
import org.koin.core.component.get

class NetworkBroadcastReceiver : MaxBroadcastReceiver(CONNECTIVITY_ACTION), KoinComponent {

    companion object {
        private val log = Logger(NetworkBroadcastReceiver::class.java)
    }

    override fun onReceive(context: Context, intent: Intent) {
        log.i("Broadcast received, action: " + intent.action)
        // Intents with any other action are logged and otherwise ignored.
        if (action == intent.action) {
            onReceiveConnectivityChange(context)
        }
    }

    private fun onReceiveConnectivityChange(context: Context) {
        val networkRepository = get<NetworkRepository>()
        val network = networkRepository.getNetwork()
        if (network != null) {
            // Wi-Fi is checked first, so if both types report connected only a Wi-Fi entry is
            // added; nothing is added without an active network or with neither type connected.
            if (networkRepository.isNetworkWiFi) {
                val wifiInfo: WifiInfo? = networkRepository.wifiConnectionInfo
                if (wifiInfo != null) {
                    val ssid = wifiInfo.ssid ?: "**SSID not found**"
                    RecentUsage.NETWORKS.add("WiFi: $ssid, ${wifiInfo.bssid}")
                }
            } else if (networkRepository.isNetworkMobile) {
                val telephonyManager = context.applicationContext.getSystemService<TelephonyManager>()!!
                RecentUsage.NETWORKS.add("Mobile: ${network.subtypeName}, ${telephonyManager.networkOperator}, ${telephonyManager.networkOperatorName}, ${telephonyManager.simOperator}, ${telephonyManager.simOperatorName}")
            }
        }
    }
}
