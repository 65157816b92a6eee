/*
 * Names debug override settings, each backed by a CommonPreferences key, and reads them as
 * booleans or integers. Two minimum periods follow, one for SIM-check timing and one for CoS
 * refresh.
 */
package com.cysadex.settings

import com.cysadex.common.CommonPreferences

enum class Overrides(private val prefKey: String) {
    COS_OVERRIDES_ENABLED("cos overrides enabled"),
    COS_REFRESH_PERIOD_SECONDS("cos refresh period seconds"),
    PROV_OVERRIDES_ENABLED("provisioning overrides enabled"),
    THREEG_CALLS("3g calls"),
    VIDEO("video"),
    G711("g711"),
    SILK_WB("silk"),
    SILK_NB("silknb"),
    PRIMARY_PHONE("primary phone"),
    VOICE_QUALITY_OVERRIDES_ENABLED("voice quality settings enabled"),
    SILK_DTX("silk_use_dtx"),
    SILK_FEC("silk_use_fec"),
    SILK_COMPLEXITY("silk complexity"),
    DUPLICATE_MEDIA_PACKETS("duplicate packets"),
    USE_8KAUDIO("8kaudio"),
    TX_LOSS("tx loss"),
    RX_LOSS("rx loss"),
    DELIBERATE_CRASH("Cause deliberate crash"),
    UPGRADE_DEBUG_LOGS("upgrade debug logs"),
    MUTE_ON_ANSWER("mute on answer"),
    SIM_CHECK_OVERRIDES_ENABLED("sim check overrides enabled"),
    SIM_CHECK_REFRESH_PERIOD_SECONDS("sim check refresh period seconds");

    fun getPrefKey() = prefKey

    /**
     * A key that was never stored reads as false.
     */
    fun isEnabled(): Boolean {
        return isEnabled(false)
    }

    private fun isEnabled(defaultValue: Boolean): Boolean {
        return CommonPreferences.getBoolean(prefKey, defaultValue)
    }

    fun getInt(): Int {
        return try {
            // The value is stored as a string. A missing key gives "0" and non-numeric text is
            // caught, so both cases return 0.
            Integer.parseInt(CommonPreferences.getString(prefKey, "0"))
        } catch (ex: NumberFormatException) {
            0
        }
    }
}

/**
 * 15 * 60 = 900 seconds.
 */
const val MINIMUM_SIM_CHECK_TIMER_SECONDS = 15 * 60

/**
 * 600 seconds, which is ten minutes.
 */
const val MINIMUM_COS_REFRESH_PERIOD_SECONDS = 600
