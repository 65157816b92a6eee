package com.cysadex.call

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.net.Uri
import android.telephony.TelephonyManager

import androidx.core.content.ContextCompat

import com.cysadex.analytics.AnalyticsUtils
import com.cysadex.common.frontend.ApplicationChoosingHelper
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R
import com.cysadex.global.App
import com.cysadex.log.Logger
import com.cysadex.network.NetworkRepository

import org.koin.core.component.KoinComponent

/**
 * Helpers for placing native cell calls and describing the device's telephony and network state.
 */
object NativeTelephonyUtils : KoinComponent {
    /**
     * InterceptOutgoingCellCallTask reads GATEWAY_PROVIDER_PACKAGE to recognise calls this app
     * placed via an access number.
     */
    const val GATEWAY_PROVIDER_PACKAGE = "com.android.phone.extra.GATEWAY_PROVIDER_PACKAGE"
    const val GATEWAY_URI = "com.android.phone.extra.GATEWAY_URI"

    private val log = Logger(NativeTelephonyUtils::class.java)
    private val rootScope = getKoin()
    private val networkRepository: NetworkRepository by lazy {
        rootScope.get<NetworkRepository>()
    }

    /**
     * Determines whether the phone has telephony functionality. Some tablets do not have telephony
     * functionality but can run the standard android image (or in our case BYOD only build) so we
     * should not enable a telephony toggle for those users
     */
    @JvmStatic
    fun supportsTelephony(): Boolean {
        val packageManager = App.context.getPackageManager()
        val supportsTelephony = packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)
        if (supportsTelephony) {
            log.d("Device supports telephony")
        } else {
            log.d("Device does NOT support telephony, or you are using the emulator")
        }
        return supportsTelephony
    }

    // List of packages that are excluded from the true app chooser dialog.
    private val falseCallPackageNamePrefixes: Set<String> = hashSetOf(
            "com.skype.raider",
            "com.media5corp.m5f.Media5fone",
            "com.cysadex."
    )

    /**
     * Dials directly, with no access number. success and failure may be null.
     */
    @JvmStatic
    fun makeNativeCall(context: Context, number: String, success: Runnable?, failure: Runnable?) {
        makeNativeCall(context, number, null, success, failure)
    }

    /**
     * Make a native call via the phone, via the access number
     */
    fun makeNativeCall(context: Context, callNumber: String, accessNumber: String) {
        // No callbacks are passed, so the caller is not told the outcome.
        makeNativeCall(context, callNumber, accessNumber, null, null)
    }

    /**
     * Initiate an outgoing native cell call, optionally via an access number, using the
     * Android ACTION_CALL intent. Uses a special version of the standard Android application
     * chooser dialog that filters out applications that do not do true handling of CALL intents
     *
     * @param context The Context of the Activity that is making the call
     * @param callNumber The number to dial
     * @param accessNumber An optional access number, or null
     * @param success A callback to be fired if calling the requested number appears to be
     * successful.
     * @param failure A callback to be fired if the call fails
     */
    private fun makeNativeCall(context: Context, callNumber: String, accessNumber: String?, success: Runnable?, failure: Runnable?) {
        log.i("Place native cell call to $callNumber")

        val callIntent = Intent(Intent.ACTION_CALL)

        // For example, callNumber 5551234 becomes tel:5551234.
        callIntent.data = Uri.parse("tel:$callNumber")
        // NEW_TASK lets the intent start from a non-Activity context.
        callIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK

        if (accessNumber != null) {
            log.i("With access number $accessNumber")

            // The dialled number stays in the data URI while the access number goes in the gateway
            // extra. The package extra lets the outgoing-call broadcast handler skip this call.
            callIntent.putExtra(GATEWAY_URI, "tel:$accessNumber")
                    .putExtra(GATEWAY_PROVIDER_PACKAGE, "com.cysadex.cp.Cable_Bahamas_Ltd_5126")
        }

        // Every activity able to handle the intent is listed. The helper is given
        // falseCallPackageNamePrefixes to exclude apps, including those under com.cysadex.
        val callApps = context.packageManager.queryIntentActivities(callIntent, 0)
        val title = context.getString(R.string.make_call_dialog_title)

        object : ApplicationChoosingHelper(context, title, callApps, falseCallPackageNamePrefixes, success, failure) {
            override fun pickAndStartActivity(chosenApp: ResolveInfo): Dialog? {
                // The chosen app gets the same callIntent, including any gateway extras. Null
                // means no further dialog is shown.
                startActivity(chosenApp, callIntent)
                return null
            }
        }.chooseApplication()
    }

    /**
     * @return A log string describing the active network
     */
    @JvmStatic
    fun getActiveNetworkLogString(context: Context): String =
        StringBuilder()
            .apply {
                // The elvis branch appends " No active network" only when getNetwork returns null.
                networkRepository.getNetwork()?.also { network ->
                    append("Active network ")
                    append(network.typeName)
                    // An empty subtype adds nothing. For example, type MOBILE with subtype LTE
                    // gives MOBILE:LTE.
                    append(if ("" == network.subtypeName) "" else ":" + network.subtypeName)
                    append(" available:")
                    append(network.isAvailable)
                    append(" connected:")
                    append(network.isConnected)
                    append(" state:")
                    append(network.detailedState)
                    append(if (network.isFailover) " failover" else "")
                    append(if (network.isRoaming) " roaming" else "")
                    if (!network.reason.isNullOrEmpty()) {
                        append(" reason:")
                        append(network.reason)
                    }
                    if (!network.extraInfo.isNullOrEmpty()) {
                        append(" extra:")
                        append(network.extraInfo)
                    }
                    if (networkRepository.isNetworkMobile) {
                        // Reached only for mobile networks. The !! throws if the TelephonyManager
                        // service cannot be obtained.
                        ContextCompat.getSystemService(context, TelephonyManager::class.java)!!.also { telephonyManager ->
                            append(" Type:{")
                            append(telephonyManager.phoneType)
                            append(" ").append(AnalyticsUtils.phoneTypeToString(telephonyManager))
                            append("}")
                            append(" Network:{")
                            append(telephonyManager.networkOperator)
                            append(" ").append(telephonyManager.networkOperatorName)
                            append(" ").append(telephonyManager.networkCountryIso)
                            append("}")
                            append(" SIM:{")
                            append(telephonyManager.simOperator)
                            append(" ").append(telephonyManager.simOperatorName)
                            append(" ").append(telephonyManager.simCountryIso)
                            append("}")
                        }
                    } else if (networkRepository.isNetworkWiFi) {
                        // Wi-Fi details are appended only when available. Other network types add
                        // nothing after the common fields.
                        networkRepository.wifiConnectionInfo?.also {
                            append("  ")
                            append(it)
                        }
                    }
                } ?: append(" No active network")
            }
        .toString()
}
