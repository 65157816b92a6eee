package com.cysadex.call

import android.content.Context

import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R
import com.cysadex.network.NetworkRepository

import org.koin.core.component.KoinComponent
import org.koin.core.component.get

/**
 * The ways an outgoing call can be placed: over the VoIP stack, through the device's native
 * dialler, as a Click to Dial (callback) call, or by asking the user each time.
 *
 * The ordinal is stored in the mailbox table's outgoing_type column, so the order of the
 * constants must never change.
 */
enum class OutgoingType(
        val callWithAnalytic: String,
        val settingAnalytic: String,
        private val friendlyNameResId: Int,
        private val dialerNameResId: Int) {
    VOIP("VoIP", "VoIP", R.string.outgoing_type_voip, R.string.outgoing_type_voip_dialer),
    MOBILE("Mobile", "Mobile", R.string.outgoing_type_mobile, R.string.outgoing_type_mobile_dialer),
    CTD("Click to dial", "Click to dial", R.string.outgoing_type_ctd, R.string.outgoing_type_ctd_dialer),
    ASK("Ask", "Always ask", R.string.outgoing_type_ask, R.string.outgoing_type_ask_dialer);

    /**
     * Whether this type can be used, given whether VoIP and Click to Dial are allowed for the
     * account. Mobile calls need a device with telephony; asking only makes sense when there is
     * more than one type to choose from.
     */
    fun isAllowed(voipOk: Boolean, ctdOk: Boolean): Boolean {
        return when (this) {
            VOIP -> voipOk
            MOBILE -> NativeTelephonyUtils.supportsTelephony()
            CTD -> ctdOk
            ASK -> countOutgoingTypes(voipOk, ctdOk) > 1
        }
    }

    /**
     * The name of this type as shown to the user, e.g. in the ask dialog and in settings.
     */
    fun getFriendlyName(context: Context): String {
        return context.getString(friendlyNameResId)
    }

    /**
     * The text the dialer shows to say how calls will be placed, naming the user's own number.
     */
    fun getDialerName(context: Context, number: String?): String {
        return context.getString(dialerNameResId, number ?: "")
    }

    /**
     * Whether a call of this type could complete now. VoIP and Click to Dial calls both need a
     * data connection; the native dialler and the ask dialog handle their own failures.
     */
    fun canCallCurrentlyComplete(): Boolean {
        return when (this) {
            VOIP, CTD -> get<NetworkRepository>().isConnected()
            MOBILE, ASK -> true
        }
    }

    companion object : KoinComponent {
        /**
         * The types a call can actually be placed with, most preferred first. ASK is not one of
         * them: it only chooses between these.
         */
        @JvmField
        val IMPORTANCE_ORDER: List<OutgoingType> = listOf(VOIP, MOBILE, CTD)

        /**
         * The number of types a call can be placed with for this account and device.
         */
        @JvmStatic
        fun countOutgoingTypes(voipOk: Boolean, ctdOk: Boolean): Int {
            return IMPORTANCE_ORDER.count { it.isAllowed(voipOk, ctdOk) }
        }
    }
}
