/*
 * Builds nested AnalyticsParams bundles for analytics events from device, network and call state.
 * getNetworkParams reads the current network from the injected NetworkRepository and adds
 * telephony or Wi-Fi detail depending on the network type, and getNetworkParamsWrapped nests that
 * result under "nwi". addCallStatsParams adds codec, call id and duration, then one RTCP bundle
 * per stream direction through addCallStatsRtcp. The other helpers map cursor columns and integer
 * codes to labels, read the last SIP call id and hash a throwable into an error id. The repository
 * is resolved lazily through Koin, so Koin must be started before the first network lookup.
 */
package com.cysadex.analytics

import android.content.Context
import android.database.Cursor
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import android.telephony.TelephonyManager
import android.text.format.Formatter

import androidx.core.content.ContextCompat

import com.cysadex.common.Constants
import com.cysadex.network.NetworkRepository
import com.cysadex.pjsip.CallMediaStats
import com.cysadex.vm.common.DBUtils

import java.util.Locale

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

object AnalyticsUtils : KoinComponent {
    private val networkRepository: NetworkRepository by inject()

    @JvmStatic
    fun phoneTypeToString(tm: TelephonyManager): String = when (tm.phoneType) {
        TelephonyManager.PHONE_TYPE_NONE -> "None"
        TelephonyManager.PHONE_TYPE_GSM -> "GSM"
        TelephonyManager.PHONE_TYPE_CDMA -> "CDMA"
        TelephonyManager.PHONE_TYPE_SIP -> "SIP"
        else -> "None"
    }

    /**
     * Locks on the AnalyticsUtils object, but getNetworkParams itself is unsynchronized, so direct
     * callers of it are not serialized with this method.
     */
    @Synchronized
    @JvmStatic
    fun getNetworkParamsWrapped(ctx: Context): AnalyticsParams {
        val params = AnalyticsParams(2)
        params.add("nwi", getNetworkParams(ctx))
        return params
    }

    @JvmStatic
    fun getNetworkParams(ctx: Context): AnalyticsParams {
        val params = AnalyticsParams(10)
        // When no network is returned, the elvis branch below records "nw" as NONE and "con" as 0
        // instead.
        networkRepository.getNetwork()?.let { info ->
            info.typeName.toString().toLowerCase(Locale.US).let { nw ->
                params.add("nw", nw).add("con", if (info.isConnected) 1 else 0)
            }
            // Null or empty subtype and extra-info strings are left out rather than sent as blank
            // values.
            info.subtypeName?.takeIf { it.isNotEmpty() }?.also {
                params.add("st", it)
            }
            info.extraInfo?.takeIf { it.isNotEmpty() }?.also {
                params["add"] = it
            }

            when (info.type) {
                ConnectivityManager.TYPE_MOBILE -> {
                    // The !! throws if the telephony service cannot be obtained.
                    val tm = ContextCompat.getSystemService<TelephonyManager>(
                        ctx.applicationContext,
                        TelephonyManager::class.java
                    )!!
                    params.add("rt", tm.networkType)
                            .add("id", tm.networkOperator)
                            .add("op", tm.networkOperatorName)
                            .add("c", tm.networkCountryIso)
                    params.add("sim", AnalyticsParams(3)
                            .add("id", tm.simOperator)
                            .add("op", tm.simOperatorName)
                            .add("c", tm.simCountryIso))
                }

                ConnectivityManager.TYPE_WIFI -> {
                    val wm = ContextCompat.getSystemService<WifiManager>(
                        ctx.applicationContext,
                        WifiManager::class.java
                    )!!
                    wm.connectionInfo?.let { wi ->
                        val ssid = wi.ssid?.replace(Regex("^\"|\"$"), "") ?: ""
                        params.add("ls", wi.linkSpeed)
                                .add("bssid", wi.bssid)
                                .add("ssid", ssid)
                                .add("rssi", wi.rssi)
                                .add("mac", wi.macAddress)
                        wm.dhcpInfo?.also {
                            // The gateway is stored as an int and rendered as a dotted-quad
                            // string.
                            params.add("gw",
                                Formatter.formatIpAddress(it.gateway))
                        }
                    }
                }

                else -> {}
            }
        } ?: params.add("nw", "NONE").add("con", 0)

        return params
    }

    @JvmStatic
    fun addCallStatsParams(
        params: AnalyticsParams,
        stats: CallMediaStats?,
        duration: Int
    ): AnalyticsParams {
        // With null stats the params are returned unchanged, without even the call id or duration.
        if (stats != null) {
            addCodecInfo(params, stats)
                    .add("cid", stats.mCallId)
                    .add("len", duration)

            addCallStatsRtcp(params, stats, stats.rx, 0) // receiving stream
            addCallStatsRtcp(params, stats, stats.tx, 1) // transmitting stream
        }
        return params
    }

    @JvmStatic
    fun addCodecInfo(
        params: AnalyticsParams,
        stats: CallMediaStats
    ): AnalyticsParams {
        val cdc = AnalyticsParams(2)
                .add("n", stats.mCodecName)
                .add("khz", stats.mClockRate / 1000)
        params.add("cdc", cdc)
        return params
    }

    private fun addCallStatsRtcp(
        anal: AnalyticsParams,
        s: CallMediaStats,
        r: CallMediaStats.RTCP,
        dir: Int
    ) {
        val ar = AnalyticsParams(40)
        // Direction 0 goes under "nwr" and 1 under "nwt"; the bundle is attached before filling,
        // so it is present even if neither report below adds to it.
        anal[if (dir == 0) "nwr" else "nwt"] = ar

        // add the Correspondent RTCP RR (Receiver report)
        if (dir == 0 || r.updateRtcp != 0L) {
            val rr = AnalyticsParams()
                    .add("ssrc", String.format("%08X", r.ssrc))
                    .add("bs", r.bytes)
                    .add("ps", r.pkt)
                    .add("lst", r.loss)
                    .add("j", r.jitter.last / 1000)
            ar.add("rr", rr)

            // add RTP RTT info only in TX stream
            if (dir == 1) {
                ar["rtprtt"] = s.rtt_calculated_via_RR_lastseqno
            }
        }

        // add the RTCP XR (Extended Report), if present
        if (r.updateRtcpXr != 0L) {
            ar.add("xr", AnalyticsParams()
                    .add("bdn", r.burst_den)
                    .add("bdr", r.burst_dur)
                    .add("gdn", r.gap_den)
                    .add("gdr", r.gap_dur)
                    .add("dr", r.discard_rate)
                    .add("lr", r.loss_rate)
                    .add("esd", r.end_sys_delay)
                    .add("rtt", r.rnd_trip_delay)
                    .add("mcq", if (r.mos_cq != 127) r.mos_cq else 0)
                    .add("jb", AnalyticsParams(3)
                            .add("am", r.jb_abs_max)
                            .add("mx", r.jb_max)
                            .add("nm", r.jb_nom)))
        }
    }

    @JvmStatic
    fun getParamsForMessage(c: Cursor): AnalyticsParams {
        val params = AnalyticsParams()
        // With logging disabled the cursor is not read and an empty bundle is returned.
        if (AnalyticsAgent.isLoggingEnabled()) {
            // Codes outside 0 to 4 fall back to the same label as 0.
            val type = when (c.getInt(DBUtils.MC_COL_TYPE)) {
                0 -> "Voicemail"
                1 -> "Report"
                2 -> "Fax"
                3 -> "Missed reminder"
                4 -> "Video"
                else -> "Voicemail"
            }
            params["Type"] = type

            // Only a stored value of exactly 1 counts as deleted; every other value is Normal, and
            // read status below follows the same rule.
            val deletedStatus = if (1 == c.getInt(c.getColumnIndex("deleted")))
                "Deleted"
            else
                "Normal"
            params["DeletedStatus"] = deletedStatus

            val readStatus = if (1 == c.getInt(c.getColumnIndex("read")))
                "Read"
            else
                "Unread"
            params["ReadStatus"] = readStatus
        }
        return params
    }

    @JvmStatic
    fun calcValueForCallType(type: Int): String {
        return when (type) {
            1 -> "Received"
            2 -> "Made"
            3 -> "Missed"
            4 -> "Rejected"
            else -> "Unknown type"
        }
    }

    @JvmStatic
    val latestSipCallId: String
        get() = Constants.getString("SipCallID", "Unknown")

    /**
     * @return A hash of the top trace element's class + line number, plus the text of the throwable
     */
    @JvmStatic
    fun calcErrorId(t: Throwable): Int {
        var trace = t.stackTrace

        // The cause's frames are used only when the throwable has none of its own, but the message
        // below still comes from the outer throwable.
        if ((trace == null || trace.isEmpty()) && t.cause != null) {
            trace = t.cause!!.stackTrace
        }

        var errorId = 0
        if (trace != null && trace.isNotEmpty()) {
            val topLine = trace[0]
            val uniqueString = topLine.className + topLine.lineNumber + t.message
            errorId = uniqueString.hashCode()
        }

        // Stays 0 when neither the throwable nor its cause has any stack frames.
        return errorId
    }
}
