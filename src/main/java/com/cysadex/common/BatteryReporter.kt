package com.cysadex.common

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import androidx.core.content.ContextCompat
import com.cysadex.log.Logger
import com.cysadex.log.RollingLogFile
import java.util.Date

/**
 * A wrapper for battery-related features.
 */
@SuppressLint("MD.ContextUsingApplicationContext")
object BatteryReporter {
    private const val BATTERY_LOG_FILE_SIZE = 250000L
    const val BATTERY_LOG_FILE_NAME = "battery.txt"

    private val log = Logger(BatteryReporter::class.java)
    private var lastBatteryTime: Date? = null
    private var lastBatteryLevel = 0
    private var batteryLog: RollingLogFile? = null

    /**
     * Logs charging state and charge level
     * @param context Context of the app.
     */
    @JvmStatic
    @SuppressLint("MissingPermission")
    fun logBatteryLevel(context: Context) {
        // A null receiver returns the last sticky battery intent without registering anything. If
        // there is none, nothing is logged.
        val intent: Intent? = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        intent?.let {
            // State is defined by "status"
            val status = it.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
            var stateString = "unknown"
            when (status) {
                BatteryManager.BATTERY_STATUS_CHARGING -> stateString = "charging"
                BatteryManager.BATTERY_STATUS_DISCHARGING -> stateString = "discharging"
                BatteryManager.BATTERY_STATUS_FULL -> stateString = "full"
                BatteryManager.BATTERY_STATUS_NOT_CHARGING -> stateString = "not charging"
            }

            // Get capacity as percent ("level"/"scale") * 100
            val level = it.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
            val scale = it.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
            val levelPercent = when {
                // Integer percent, for example level 150 and scale 200 gives 75. A missing or
                // non-positive scale reports 0.
                scale > 0 -> level * 100 / scale
                else -> 0 // don't divide by 0 if getIntExtra returns a bad number
            }

            // Let's get the time.
            val batteryTime = Date()

            // Get battery health.
            var stateHealth = "unknown"
            when (it.getIntExtra(BatteryManager.EXTRA_HEALTH, -1)) {
                BatteryManager.BATTERY_HEALTH_COLD -> stateHealth = "cold"
                BatteryManager.BATTERY_HEALTH_DEAD -> stateHealth = "dead"
                BatteryManager.BATTERY_HEALTH_GOOD -> stateHealth = "good"
                BatteryManager.BATTERY_HEALTH_OVERHEAT -> stateHealth = "overheat"
                BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE -> stateHealth = "overvoltage"
                BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE -> stateHealth = "unspecified"
            }

            // Get charging plug; the extra is a bit mask, the first matching source is reported
            var plugString: String
            plugString = ""
            val plugged = it.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1)
            if (plugged != -1) {
                // Only the first matching source is reported, checked in the order AC, USB,
                // wireless. The trailing space separates it from the temperature.
                if ((plugged and BatteryManager.BATTERY_PLUGGED_AC) > 0) {
                    plugString = "mains "
                } else if ((plugged and BatteryManager.BATTERY_PLUGGED_USB) > 0) {
                    plugString = "usb "
                } else if ((plugged and BatteryManager.BATTERY_PLUGGED_WIRELESS) > 0) {
                    plugString = "wireless "
                }
            }

            // Get the battery temperature in tenths of a degree Centigrade
            val temp = it.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1)
            val tempCentigrade = when {
                // The extra is in tenths of a degree, so 315 becomes 31.5. A missing value logs as
                // 0.
                temp != -1 -> temp.toFloat() / 10
                else -> 0F
            }

            // Get the battery voltage in mV
            val voltage = it.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1)
            val volts = when {
                // Millivolts are converted to volts, so 4012 becomes 4.012. A missing value logs
                // as 0.
                voltage != -1 -> voltage.toFloat() / 1000
                else -> 0F
            }

            // Compare the battery level and time now with those recorded at the last check.
            val deltaLevel: Int
            val deltaTimeSeconds: Long
            // The first reading in a process reports a delta of 0% in 0s. Later readings compare
            // against the previous call.
            if (lastBatteryTime != null) {
                deltaLevel = levelPercent - lastBatteryLevel
                deltaTimeSeconds = (batteryTime.time - lastBatteryTime!!.time) / 1000
            } else {
                deltaLevel = 0
                deltaTimeSeconds = 0
            }
            // Finally, let's create our log from the variables we collected above!
            val message = "Battery at $levelPercent% state:$stateString health:$stateHealth $volts" +
                    "V $plugString$tempCentigrade" +
                    "C delta $deltaLevel% in ${deltaTimeSeconds}s${getFuelGauge(context)}"
            log.i(message)

            // If this is the first entry, create our battery log file.
            if (batteryLog == null)
            {
                // The file is created lazily on first use and reused afterwards. 250000 is passed
                // as its size limit.
                batteryLog = RollingLogFile(context, BATTERY_LOG_FILE_NAME, BATTERY_LOG_FILE_SIZE)
            }

            // Write to file...
            batteryLog!!.log(message)

            // Update our values...
            lastBatteryTime = batteryTime
            // The baseline for the next delta is updated only after the message has been written.
            lastBatteryLevel = levelPercent

        }
    }

    /**
     * Collect data about the battery
     *
     * @param context Context to use when getting the system service
     * @return String containing data of the battery, or an empty string if nothing could be gathered
     */
    private fun getFuelGauge(context: Context): String {
        // Utility for getting battery related info
        val fuelGauge = ContextCompat.getSystemService(
            context,
            BatteryManager::class.java
        )

        // Get all so we can check individually
        var out = ""
        // If the BatteryManager service is unavailable, the result is empty.
        fuelGauge?.let {
            val capacity = it.getLongProperty(BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER) // Microampere-hours
            val avgCurrent = it.getLongProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_AVERAGE)
            val instantCurrent = it.getLongProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW)
            val energy = it.getLongProperty(BatteryManager.BATTERY_PROPERTY_ENERGY_COUNTER)

            // getLongProperty returns Long.MIN_VALUE for unsupported properties, so those are left
            // out. Each part starts with a space so it can be appended directly.
            if (capacity != Long.MIN_VALUE) out += " capacity $capacity" + "uA"
            if (avgCurrent != Long.MIN_VALUE) out += " av current $avgCurrent" + "uA"
            if (instantCurrent != Long.MIN_VALUE) out += " instant $instantCurrent" + "uA"
            if (energy != Long.MIN_VALUE) out += " $energy" + "nWh"
        }
        return out
    }
}
