package com.cysadex.pjsip;

import android.hardware.Camera;

import com.cysadex.log.Logger;

/**
 * Static rotation helpers. For inputs that are multiples of 90, results are 0, 90, 180 or 270.
 */
public class CameraRotationUtils {

  private static final Logger log = new Logger(CameraRotationUtils.class);

  private CameraRotationUtils() { }

  /**
   * setCameraDisplayOrientation
   *
   * Calculates the correct orientation for this camera preview for it to be displayed correctly at
   * the current display rotation.  Then calls Camera.setDisplayOrientation() to instruct the camera
   * to adjust the image accordingly.
   *
   * For front-facing cameras the result is mirrored, so it is the inverse of
   * the sum of the camera orientation and display rotation; for back-facing
   * cameras it is the difference between the camera orientation and display
   * rotation.
   *
   * cameraInfo.orientation is the angle that the camera image needs to be
   * rotated clockwise so it shows correctly on the display in its natural
   * orientation.  It should be 0, 90, 180, or 270.
   *
   * cameraDisplayRotation is the clockwise angle the display surface is
   * rotated from its 'natural' orientation (i.e. portrait for phones,
   * landscape for tablets), taking values 0-270.
   *
   * @param cameraDisplayRotation The rotation of the display from its natural orientation, in degrees.
   * @param camera The camera to set the display orientation on.
   * @param cameraId The id of the camera.
   */
  static public void setCameraDisplayOrientation(int cameraDisplayRotation,
                                                 Camera camera,
                                                 int cameraId) {
    Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
    Camera.getCameraInfo(cameraId, cameraInfo);

    int result;

    log.i("camera[", cameraId, "] has orientation ", cameraInfo.orientation);
    log.i("display has rotation ", cameraDisplayRotation, " from natural orientation");
    if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
      // E.g. orientation 270, display 0: 270, then 360 - 270 = 90.
      result = (cameraInfo.orientation + cameraDisplayRotation) % 360;
      result = (360 - result) % 360;  // compensate the mirror
      log.i("camera front-facing so set orientation display =", result);
    } else {  // back-facing
      // The + 360 keeps the operand non-negative, since Java % keeps the dividend's sign. E.g.
      // orientation 90, display 270: (90 - 270 + 360) % 360 = 180.
      result = (cameraInfo.orientation - cameraDisplayRotation + 360) % 360;
      log.i("camera back-facing so set display orientation = ", result);
    }

    camera.setDisplayOrientation(result);
  }


  /**
   * Clockwise rotation to apply to raw frames at a given device rotation: front cameras subtract
   * the device rotation, back cameras add it.
   */
  public static int getPreviewRotationRequired(int cameraId, int deviceRotation) {
    Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
    Camera.getCameraInfo(cameraId, cameraInfo);

    int ret;
    if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
      ret = (cameraInfo.orientation - deviceRotation) % 360;
    } else {
      ret = (cameraInfo.orientation + deviceRotation) % 360;
    }
    // E.g. front orientation 90, device 270: 90 - 270 = -180, corrected to 180.
    if (ret < 0) {
      ret += 360;
    }
    return ret;
  }

  /**
   * Return true if this is a "in range" orientation, that is that the
   * display orientation is one where we know it's in a natural orientation,
   * compensating for jitter around the detection boundaries as the user is
   * moving their device around.
   *
   * @param adjustedOrientation The orientation as discovered by the
   * OrientationEventListener.
   */
  public static boolean inActiveRange(int adjustedOrientation) {
    // Test for actively portrait or landscape
    int portraitLandscapeRem = adjustedOrientation % 90;

    // Get rid of any rounded results (e.g. 0deg is actually 359/0/1deg)
    // simply by ignoring the end ranges
    return portraitLandscapeRem < 20 || portraitLandscapeRem >= 70;
  }

}
