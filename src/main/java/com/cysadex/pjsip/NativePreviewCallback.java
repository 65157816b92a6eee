package com.cysadex.pjsip;

import android.graphics.ImageFormat;
import android.hardware.Camera;

import com.cysadex.log.Logger;

/**
 * Forwards preview frames and frame geometry to native code.
 */
class NativePreviewCallback implements Camera.PreviewCallback {

  private static final Logger log = new Logger(NativePreviewCallback.class);

  Camera.Size mImageSize;
  int         mImageFormat;
  int         mImageRotation;

  /** Note the new camera parameters, updating the callback state.
   *
   * @param cParams May be null, in which case we reset the member
   * vars to their default invalid values.
   */
  public void setCameraParams(Camera.Parameters cParams, int rotation) {

    // Writes into the Size from the last non-null call, so a non-null call must come first.
    if (cParams == null) {
      mImageFormat = ImageFormat.NV21;
      mImageSize.width = -1;
      mImageSize.height = -1;
    }
    else {
      mImageFormat = cParams.getPreviewFormat();
      mImageSize = cParams.getPreviewSize();
    }
    mImageRotation = rotation;

    log.i("Set parameters for native preview: " +
                        "format=", mImageFormat,  " " +
                        "size=", mImageSize.width, "x",
                        mImageSize.height, " " +
                        "rotated ", mImageRotation, " degrees");

    // Always pass this on to the native layer, so that it can handle
    // receiving the preview frames.
    nativeSetFrameInfo(mImageFormat, mImageSize.width, mImageSize.height, mImageRotation);
  }

  // Update the native layer with a new rotation, but only if it has
  // actually changed.
  public void setCameraRotation(int rotation) {

    // Skips the native call when the rotation is unchanged.
    if (rotation != mImageRotation) {
      log.i("Changing rotation from ", mImageRotation, " to ", rotation);
      mImageRotation = rotation;

      // Pass the full frame info so the native layer stays consistent.
      nativeSetFrameInfo(mImageFormat, mImageSize.width, mImageSize.height, mImageRotation);
    }
  }

  @Override
  public void onPreviewFrame(byte[] data, Camera cam) {
    // Called on the thread that opened the camera, which here is the camera background thread.
    nativePreviewFrame(data);
  }

  private native static void nativeSetFrameInfo(int imageFormat,
                                                int width,
                                                int height,
                                                int rotation);

  private native static void nativePreviewFrame(byte[] data);
}
