/*
 * Backs a screen for configuring a business SIM. It exposes the business number taken from the
 * stored SIP user name, and the mailbox identities' numbers, as LiveData. It writes the user's
 * choices to the mailbox and to Constants preferences. A change to the native voice setting makes
 * it send SIP unregister and register actions to AppService.
 */
package com.cysadex.login

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import com.cysadex.common.Constants
import com.cysadex.common.MaxViewModel
import com.cysadex.engine.AccountManagementInterface
import com.cysadex.engine.AppService
import com.cysadex.engine.MailboxRepository
import com.cysadex.log.Logger
import com.cysadex.pps.SipStore
import org.koin.core.component.KoinComponent

class ConfigureBusinessSimViewModel(
    private val context: Context,
    private val account: AccountManagementInterface,
    private val mailboxRepository: MailboxRepository,
    private val sipStore: SipStore
) : MaxViewModel(), KoinComponent {

    /**
     * Holds the numbers from the last list emitted through getLiveAdditionalIdentities. It stays
     * empty until that LiveData is observed, and setAdditionalIdentityTo reads its size.
     */
    private var additionalIdentities: List<String> = emptyList()

    val liveBusinessE164 = MutableLiveData<String?>()

    companion object {
        private val log = Logger(ConfigureBusinessSimViewModel::class.java)
    }

    init {
        // This is the only call, so liveBusinessE164 is set once at construction and does not
        // follow later SIP data changes.
        getCurrentBusinessE164()
    }

    fun getLiveAdditionalIdentities(): LiveData<List<String>> {
        // Each call builds a new mapped LiveData, and every emission overwrites
        // additionalIdentities.
        return Transformations.map(mailboxRepository.getLiveAllIdentities()) { identities ->
            additionalIdentities = identities.map { identity ->
                identity.e164Number
            }
            additionalIdentities
        }
    }

    // The business number is the SIP user name up to the '@'
    private fun getCurrentBusinessE164() {
        // A user name of 123@x gives 123, a name without '@' is kept whole, and missing PPS data
        // gives null.
        liveBusinessE164.value = sipStore.ppsData?.userName?.takeWhile { it != '@' }
    }

    fun setNativeVoiceEnabledTo(enabled: Boolean) {
        // This is read before the update so the check below can tell whether the value really
        // changed.
        val oldNativeVoiceEnabled = isNativeVoiceEnabled()
        val nativeVoicePref = ContentValues(1)
        nativeVoicePref.put("native_voice_enabled", enabled)
        account.updateMailbox(nativeVoicePref)

        if (enabled != oldNativeVoiceEnabled) {
            if (enabled) {
                log.i("Enable NativeVoice so stop the SIP stack - we don't want to receive VoIP calls when doing Cellular Calling")
            } else {
                log.i("Disable NativeVoice so start the SIP stack")
            }
            // The same unregister-then-register pair is sent in both directions of the change.
            context.startService(Intent(context, AppService::class.java).setAction("com.cysadex.cp.Cable_Bahamas_Ltd_5126.call.action.UNREGISTER"))
            context.startService(Intent(context, AppService::class.java).setAction("com.cysadex.cp.Cable_Bahamas_Ltd_5126.call.action.REGISTER"))
        } else {
            log.i("Native voice still ${if (enabled) "en" else "dis"}abled, so keep SIP stack")
        }
    }

    fun isNativeVoiceEnabled(): Boolean {
        return account.isNativeVoiceEnabled()
    }

    fun setUserHasConfiguredBusinessSimTo(enabled: Boolean) {
        Constants.putBoolean(".ConfiguredBusinessSim", enabled)
    }

    fun setAdditionalIdentityTo(additionalIdentity: String) {
        Constants.putString("mobilenumber", additionalIdentity)
        // Fewer than two cached identities marks the choice as auto-detected. If the list was
        // never observed, its size is 0 and this is true.
        Constants.putBoolean("autodetectedBusinessSim", additionalIdentities.size < 2)
    }

    fun removePushToCellNumber() {
        Constants.putString("mobilenumber", "")
    }

    fun resetOverlayPermissionDisplayed() {
        Constants.putBoolean("com.cysadex.cp.Cable_Bahamas_Ltd_5126.OverlayPermDisp", false)
    }
}
