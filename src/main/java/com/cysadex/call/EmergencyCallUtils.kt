package com.cysadex.call

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.telephony.PhoneStateListener
import android.telephony.ServiceState
import android.telephony.TelephonyManager

import androidx.core.content.ContextCompat

import com.cysadex.log.Logger
import com.cysadex.network.NetworkRepository

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

object EmergencyCallUtils : KoinComponent {
    private val networkRepository: NetworkRepository by inject()

    /* Set by init(), which must be called before use. */
    private lateinit var telephonyManager: TelephonyManager
    private var serviceState: ServiceState? = null

    private val log: Logger = Logger(EmergencyCallUtils::class.java)

    @JvmStatic
    fun hasSIM(): Boolean {
        // Before init() this throws UninitializedPropertyAccessException.
        val simState = telephonyManager.simState
        log.i("SIM State: $simState")
        // An absent, locked or PIN-required SIM all count as no SIM.
        return simState == TelephonyManager.SIM_STATE_READY
    }

    private fun checkNetworkType(networkType: Int): Boolean {
        /* Just because this is the active network type does not mean the device is actually connected to a
         * network that can make calls (e.g. it may need to log in at a hotspot first). */
        val activeNetwork = networkRepository.getNetwork()
        if (activeNetwork != null) {
            log.i("Active Network Type: ${activeNetwork.type} Connected: ${activeNetwork.isConnected}")
        } else {
            log.i("No active network")
        }
        // Checks only the active network: with Wi-Fi active, hasWWAN() is false even if mobile
        // data is also up.
        return activeNetwork != null && activeNetwork.isConnected && activeNetwork.type == networkType
    }

    @JvmStatic
    fun hasWiFi() = checkNetworkType(ConnectivityManager.TYPE_WIFI)

    @JvmStatic
    fun hasWWAN() = checkNetworkType(ConnectivityManager.TYPE_MOBILE)

    @JvmStatic
    fun radioNetworksAvailable(context: Context): Boolean {
        // Although there is no specific check for an emergency capable dialler, being registered with
        // a mobile network for emergency calls should be equivalent
        val currentServiceState = serviceState
        var serviceStatePhoneNetworkOK = false
        // Null until the listener has reported a state; until then only the cell-tower checks
        // below apply.
        if (currentServiceState != null) {
            serviceStatePhoneNetworkOK = currentServiceState.state == ServiceState.STATE_IN_SERVICE ||
                    currentServiceState.state == ServiceState.STATE_EMERGENCY_ONLY
            log.i("Registered with a mobile network for emergency calls: $serviceStatePhoneNetworkOK")
        }

        if (serviceStatePhoneNetworkOK) {
            return true
        }

        // Otherwise fall back to checking for visible cell towers, which needs the location permission
        val hasLocationPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED

        // Without the permission the cell checks are skipped and false is returned.
        if (hasLocationPermission) {

            val allCellInfo = telephonyManager.allCellInfo
            if (allCellInfo != null) {
                // An empty list means no cells are visible, so no emergency coverage is assumed.
                val triangulated = !allCellInfo.isEmpty()
                log.i("Cell towers available: $triangulated")
                return triangulated
            } else {
                // On older devices cellLocation works but only gives single cell information
                val locationSource = telephonyManager.cellLocation != null
                log.i("Cell location found: $locationSource")
                return locationSource
            }
        }

        return false
    }

    fun init(context: Context) {
        // Throws if the system returns no TelephonyManager.
        this.telephonyManager = ContextCompat.getSystemService(context, TelephonyManager::class.java)!!
        this.telephonyManager.listen(serviceStateListener, PhoneStateListener.LISTEN_SERVICE_STATE)
    }

    // Keeps track of the latest service state
    private val serviceStateListener = object : PhoneStateListener() {
        @Synchronized
        override fun onServiceStateChanged(serviceState: ServiceState) {
            EmergencyCallUtils.serviceState = serviceState
        }
    }
}
