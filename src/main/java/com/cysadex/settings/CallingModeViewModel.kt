/*
 * Backs a calling-mode settings screen, holding each setting in LiveData that init seeds from its
 * store: preferences, the Constants store, overlay state, mailbox data and the injected SipStore.
 * Each setter writes to its store and then re-reads that store into the LiveData, so observers see
 * what was stored rather than what was requested. Enabling in-call features without overlay
 * permission fires a one-shot event to ask for that permission. checkOverlayPermissionChanged
 * re-reads the overlay state on demand.
 */
package com.cysadex.settings

import android.content.ContentValues
import android.content.Context
import android.net.ConnectivityManager
import android.provider.Settings
import androidx.core.content.ContextCompat
import androidx.lifecycle.MutableLiveData
import com.cysadex.common.AppDataRepository
import com.cysadex.common.CommonPreferences
import com.cysadex.common.Constants
import com.cysadex.engine.AccountManagementInterface
import com.cysadex.log.Logger
import com.cysadex.overlay.OverlayUtils
import com.cysadex.pps.SipStore
import com.cysadex.util.SingleLiveEvent
import com.cysadex.vm.common.DBUtils
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class CallingModeViewModel(context: Context, account: AccountManagementInterface)
    : CallingModeBaseViewModel(context, account), KoinComponent
{
    companion object {
        private val log = Logger(CallingModeViewModel::class.java)
    }

    val liveRingtone = MutableLiveData<String>()
    val liveUseWiFiOnly = MutableLiveData<Boolean>()
    val liveSupportsUseWiFiOnlyToggle = MutableLiveData<Boolean>()
    val liveInCallFeatures = MutableLiveData<Boolean>()
    val liveNativeVoiceSupported = MutableLiveData<Boolean>()
    // Used to trigger the Overlay Permissions dialog
    val liveAskForOverlayPermissionEvent = SingleLiveEvent<Boolean>()

    init {
        liveRingtone.value = getRingtone()
        liveUseWiFiOnly.value = getUseWiFiOnly()
        liveInCallFeatures.value = getInCallFeatures()
        liveNativeVoiceSupported.value = getNativeVoiceSupported()
        liveSupportsUseWiFiOnlyToggle.value = getSupportsUseWiFiOnlyToggle()
        // Starts false, and only setInCallFeatures sets it to true.
        liveAskForOverlayPermissionEvent.value = false
     }

    private fun getRingtone() : String? {
        return CommonPreferences.getString("call ringtone")
    }

    private fun getUseWiFiOnly() : Boolean {
        // The stored flag means cellular calls are allowed, so Wi-Fi-only is its negation. With
        // nothing stored, the default true makes Wi-Fi-only false. setUseWiFiOnly writes the
        // inverse to keep this mapping.
        return !Constants.getBoolean("com.cysadex.cp.Cable_Bahamas_Ltd_5126.UserStored3GCalls", true)
    }

    private fun getInCallFeatures() : Boolean {
        return OverlayUtils.isOverlayEnabled(context)
    }

    private fun getNativeVoiceSupported() : Boolean {
        // Passes true as the default for the cos_allow_native_voice mailbox value.
        return DBUtils.getValBool(getMailboxData(), "cos_allow_native_voice", true)
    }

    private fun getSupportsUseWiFiOnlyToggle() : Boolean {
        val sipStore: SipStore by inject()
        val ppsData = sipStore.ppsData

        // The toggle is offered only when the device has a mobile network, provisioning data is
        // loaded, and that data lets the user set cellular VoIP.
        return hasCellData() && ppsData != null && ppsData.userCanSetAllowCellVoip
    }

    private fun hasCellData() : Boolean {
        val connMgr = ContextCompat.getSystemService(context, ConnectivityManager::class.java)!!
        // allNetworkInfo lists every network the device supports, connected or not, so this
        // reports mobile capability rather than current connectivity.
        return connMgr.allNetworkInfo.any { it.type == ConnectivityManager.TYPE_MOBILE }
    }

    fun setRingtone(value: String) {
        log.user("Changed ringtone")
        CommonPreferences.putString("call ringtone", value)
        liveRingtone.value = getRingtone()
    }

    fun setUseWiFiOnly(useWiFiOnly: Boolean) {
        Constants.putBoolean("com.cysadex.cp.Cable_Bahamas_Ltd_5126.UserStored3GCalls", !useWiFiOnly)
        liveUseWiFiOnly.value = getUseWiFiOnly()
    }

    fun setInCallFeatures(enabled: Boolean) {
        // Only raises the permission request. The setting is still stored as enabled below, and
        // the displayed value then comes from OverlayUtils.
        if (enabled && !Settings.canDrawOverlays(context)) {
            liveAskForOverlayPermissionEvent.value = true
        }
        val appDataRepository: AppDataRepository by inject()
        appDataRepository.setOverlayEnabled(enabled)
        liveInCallFeatures.value = getInCallFeatures()
    }

    fun setNativeVoiceEnabled(enabled: Boolean) {
        val contentValues = ContentValues(2)
        contentValues.put("native_voice_enabled", enabled)
        account.updateMailbox(contentValues)
        // Writes native_voice_enabled to the account mailbox, but refreshes the LiveData from the
        // cos_allow_native_voice value in mailbox data.
        liveNativeVoiceSupported.value = getNativeVoiceSupported()
    }

    fun checkOverlayPermissionChanged() {
        liveInCallFeatures.value = getInCallFeatures()
    }
}
