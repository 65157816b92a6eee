package com.cysadex.settings.frontend

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.widget.Toast

import androidx.core.content.ContextCompat

import com.cysadex.common.ToastDisplayer

/**
 *  ShakeListener: reports repeated shakes of the device, detected with the accelerometer.
 */
class ShakeListener(private val context: Context, private val onShakeListener: OnShakeListener) : SensorEventListener {
    /** Time in ms of the last reading above the force threshold.  */
    private var lastForce: Long = 0
    /** Time in ms of the last processed reading.  */
    private var lastTime: Long = 0
    /** X acceleration.  */
    private var lastX: Float = 0.toFloat()

    private var lastY: Float = 0.toFloat()

    private var lastZ: Float = 0.toFloat()
    /** Manager for sensor service.  */
    private var sensorMgr: SensorManager? = null

    private var shakeCount: Int = 0

    private var lastShake: Long = 0

    private val toaster = ToastDisplayer(context)

    init {
        lastX = -1.0f
        lastY = -1.0f
        lastZ = -1.0f
        // Registers on construction, so onDestroy or pause must be called to release the sensor.
        resume()
    }

    fun onDestroy() {
        pause()
    }

    fun resume() {
        val smgr = ContextCompat.getSystemService(context, SensorManager::class.java)!!
        sensorMgr = smgr
        var regSuccess = false
        try {
            val sensor = smgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
            regSuccess = smgr.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME)
        } catch (e: Exception) {
            //Shaking isn't supported by the device.
            toaster.showToast("Shaking not supported", Toast.LENGTH_LONG)
        }

        // Covers both a false return and an exception. Only the exception shows a toast.
        if (!regSuccess) {
            smgr.unregisterListener(this)
        }
    }

    fun pause() {
        if (sensorMgr != null) {
            sensorMgr!!.unregisterListener(this)
            sensorMgr = null
        }
    }

    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {
        // Ignore
    }

    override fun onSensorChanged(event: SensorEvent) {
        val sensor = event.sensor
        if (sensor.type != Sensor.TYPE_ACCELEROMETER) {
            return
        }

        val now = System.currentTimeMillis()

        // Strong readings must each follow the previous one within 500 ms, or the count starts
        // over.
        if (now - lastForce > SHAKE_TIMEOUT) {
            /* Reset shake count. */
            shakeCount = 0
        }

        // Readings less than 100 ms after the last processed one are dropped and do not update the
        // stored axis values.
        if (now - lastTime > TIME_THRESHOLD) {
            val diff = now - lastTime
            // Change in the sum of the three axes per ms, times 10000. A sum change of 4 over 120
            // ms gives 4 / 120 * 10000 ≈ 333, which counts. Opposite changes on two axes cancel
            // out.
            val force = Math.abs(event.values[0] + event.values[1] + event.values[2] - lastX - lastY - lastZ) / diff * 10000

            if (force > FORCE_THRESHOLD) {
                shakeCount++
                if (shakeCount >= SHAKE_COUNT) {
                    // After a reported shake, others are ignored for 1000 ms. The count keeps
                    // rising meanwhile, so the first strong reading after that gap fires at once.
                    if (now - lastShake > SHAKE_DURATION) {
                        lastShake = now
                        shakeCount = 0
                        onShakeListener.onShake()
                    }
                }
                lastForce = now
            }

            lastTime = now
            lastX = event.values[0]
            lastY = event.values[1]
            lastZ = event.values[2]
        }
    }

    interface OnShakeListener {
        fun onShake()
    }

    companion object {

        /** Force needed to be considered a shake.  */
        private const val FORCE_THRESHOLD = 300
        /** Time in ms between readings.  */
        private const val TIME_THRESHOLD = 100
        /** Time in ms before shake count is reset  */
        private const val SHAKE_TIMEOUT = 500
        /** Consecutive shakes required to be considered a shake.  */
        private const val SHAKE_COUNT = 10
        /** Time in ms between successive shakes.  */
        private const val SHAKE_DURATION = 1000
    }
}
