/*
 * Reports whether the device has a front-facing camera by checking the facing of every camera
 * through the legacy Camera API, and treats any failure as no front camera.
 */
package com.cysadex.pps

import android.hardware.Camera

import com.cysadex.log.Logger

import kotlin.jvm.JvmStatic

object CameraUtils {
    private val log: Logger = Logger(CameraUtils::class.java)

    @JvmStatic
    fun hasFrontFacingCamera(): Boolean {
        var hasFrontCam = false
        try {
            val cameraInfo = Camera.CameraInfo()
            for (i in 0 until Camera.getNumberOfCameras()) {
                Camera.getCameraInfo(i, cameraInfo)
                if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    hasFrontCam = true
                }
            }
        } catch (e: Exception) {
            // A front camera found before the failure still yields true.
            log.exception("Exception checking for front-facing camera, assume none", e)
        }

        return hasFrontCam
    }
}
