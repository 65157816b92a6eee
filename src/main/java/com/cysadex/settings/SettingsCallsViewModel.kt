/*
 * Builds the display state for three call settings rows (calling mode, mobile number, call
 * privacy) from the subscriber account and stored preferences, and publishes it through LiveData.
 * Each private getter builds a fresh UI model on every read. checkForUpdatedData reads all three
 * and assigns them, so observers see changes only after it runs. setAccount must come before any
 * refresh, because the calling mode and mobile number getters read the lateinit account.
 */
package com.cysadex.settings

import android.content.Context
import androidx.lifecycle.MutableLiveData
import com.cysadex.call.NativeTelephonyUtils
import com.cysadex.common.BrandingUtils
import com.cysadex.common.Constants
import com.cysadex.common.MaxViewModel
import com.cysadex.common.PhoneNumbers
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R
import com.cysadex.engine.AccountManagementInterface
import org.koin.core.component.KoinComponent
import org.koin.core.Koin

class SettingsCallsViewModel(val context: Context) : MaxViewModel(), KoinComponent {

    data class CallingModeUiModel(
            val visible: Boolean,
            val text: String?
    )

    data class MobileNumberUiModel(
            val visible: Boolean,
            val text: String
    )

    data class CallPrivacyUiModel(
            val visible: Boolean,
            val checked: Boolean
    )

    private val rootScope: Koin = getKoin()
    private val phoneNumberUtil: PhoneNumbers by lazy { rootScope.get<PhoneNumbers>() }
    private val brandingUtils: BrandingUtils by lazy { rootScope.get<BrandingUtils>() }

    private lateinit var account: AccountManagementInterface

    /**
     * Stores the account and immediately republishes all three models, so observers get values as
     * soon as an account exists.
     */
    fun setAccount(newAccount: AccountManagementInterface) {
        account = newAccount
        checkForUpdatedData()
    }

    val liveCallingModeUiModel = MutableLiveData<CallingModeUiModel>()

    private val callingModeUiModel: CallingModeUiModel
        get() {
            val callingModeCosOptions = CallingModeCosOption.getForSubscriber(account)

            val supportsAnyCallingMode = (callingModeCosOptions.supportsCallback
                    || callingModeCosOptions.supportsNativeVoice
                    || callingModeCosOptions.supportsVoip)

            // The row is hidden when no mode is supported, and also on a VoWiFi-only client even
            // if modes are supported.
            val visible = supportsAnyCallingMode && !brandingUtils.isVoWiFiOnlyClient

            // With both VoIP and native voice supported, the internet heading is used. With only
            // callback, the account's outgoing type name is shown, which may be null.
            val text = when {
                // Take Internet if both Internet and Cellular are supported
                callingModeCosOptions.supportsVoip -> context.getString(R.string.calling_mode_internet_heading)
                callingModeCosOptions.supportsNativeVoice -> context.getString(R.string.calling_mode_cellular_heading)
                else -> account.outgoingType?.getFriendlyName(context)
            }

            return CallingModeUiModel(visible, text)
        }

    val liveMobileNumberUiModel = MutableLiveData<MobileNumberUiModel>()

    private val mobileNumberUiModel: MobileNumberUiModel
        get() {
            val visible = NativeTelephonyUtils.supportsTelephony() &&
                    (account.isPushToCellAllowed() || account.isNativeVoiceAllowed())

            val rawMobileNumber = Constants.getString("mobilenumber", "")
            // The business-SIM label replaces the number only when native voice is enabled and the
            // stored flag is set. Otherwise the stored number is formatted.
            val mobileNumber = if (account.isNativeVoiceEnabled() &&
                Constants.getBoolean("autodetectedBusinessSim", false)
            ) {
                context.getString(R.string.autodetected_business_sim)
            } else {
                formatMobileNumberForDisplay(rawMobileNumber)
            }

            return MobileNumberUiModel(visible, mobileNumber)
        }

    val liveCallPrivacyUiModel = MutableLiveData<CallPrivacyUiModel>()

    private val callPrivacyUiModel: CallPrivacyUiModel
        get() {
            val outgoingPrivacy = Constants.getBoolean("com.cysadex.cp.Cable_Bahamas_Ltd_5126.OirEnabled", false)
            val incomingPrivacy = Constants.getBoolean("com.cysadex.cp.Cable_Bahamas_Ltd_5126.TirEnabled", false)

            // Checked workaround for two variables being updated with one setting.
            val checked = outgoingPrivacy && incomingPrivacy

            return CallPrivacyUiModel(false, checked)
        }

    /**
     * Writes both flags to the same value, then refreshes so the switch reflects the stored state.
     */
    fun setPrivacyEnabledTo(enabled: Boolean) {
        Constants.putBoolean("com.cysadex.cp.Cable_Bahamas_Ltd_5126.OirEnabled", enabled)
        Constants.putBoolean("com.cysadex.cp.Cable_Bahamas_Ltd_5126.TirEnabled", enabled)
        checkForUpdatedData()
    }

    /**
     * Assigning LiveData value must happen on the main thread.
     */
    fun checkForUpdatedData() {
        liveCallingModeUiModel.value = callingModeUiModel
        liveMobileNumberUiModel.value = mobileNumberUiModel
        liveCallPrivacyUiModel.value = callPrivacyUiModel
    }

    private fun formatMobileNumberForDisplay(mobileNumber: String): String {
        return when {
            // An empty stored number shows the not-set label, and a null formatter result shows an
            // empty string.
            mobileNumber.isEmpty() -> context.getString(R.string.settings_field_not_set)
            else -> phoneNumberUtil.formatNumberToDisplay(mobileNumber) ?: ""
        }
    }
}
