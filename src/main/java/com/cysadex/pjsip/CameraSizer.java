package com.cysadex.pjsip;

import android.hardware.Camera;

import com.cysadex.log.Logger;

import java.util.List;

/**
 * Chooses the camera preview size and the size of frames sent on the wire.
 */
public class CameraSizer {

  private static final Logger log = new Logger(CameraSizer.class);

  /**
   * Scaled wire dimensions are rounded to multiples of this.
   */
  private static final int BLOCK_SIZE = 16;

  // Limit on the square of the diagonal of the wire frame size, in pixels.
  private static final int DIAG2_SIZE_LIMIT = 102400;

  // The desired size to grab frames at.
  static final int DESIRED_WIDTH = 256;
  static final int DESIRED_HEIGHT = 192;

  private CameraSizer() {
  }

  /** Decide what size to resize captured frames before passing to native
    * code for sending.  If the frame's squared diagonal exceeds the limit,
    * scale it down keeping its aspect ratio and round both dimensions to
    * the block size.
    *
    * @param camera The camera we're using to capture frames.
    * @param frameSize The current camera frame capture size.
    * @param transpose If true then rather than assuming the frameSize's
    *                  implied orientation, assume the other orientation.
    */
  public static Camera.Size getWireSize(Camera camera,
                                        Camera.Size frameSize,
                                        boolean transpose) {
    Camera.Size res;

    if (transpose) {
      // A new Size object, so frameSize itself is never modified.
      res = camera.new Size(frameSize.height, frameSize.width);
    }
    else {
      res = camera.new Size(frameSize.width, frameSize.height);
    }

    // E.g. 640x480: 409600 + 230400 > 102400; the height comes out at about 192 and the width at
    // about 256, then rounding gives 256x192.
    if (res.width*res.width + res.height*res.height > DIAG2_SIZE_LIMIT) {

      // Target a resolution that's
      // 1. proportional to the incoming frame size
      // 2. maximal to fill the limit
      //
      //  res_w = aspectRatio * res_h
      //  res_h^2 + res_w^2 = lim
      // ===>
      //  res_h^2 = lim / (1 + aspectRatio^2)

      float aspectRatio = (float)res.width / (float)res.height;

      res.height = (int)Math.sqrt(DIAG2_SIZE_LIMIT / (1.0 + aspectRatio * aspectRatio));

      res.width = (int)(res.height * aspectRatio);

      // Round the capture frame size to acceptable block sizes
      res.width = roundToBlockSize(res.width);
      res.height = roundToBlockSize(res.height);
    }

    log.i("camera frame size ", frameSize.width, "x", frameSize.height,
                        " to wire size ", res.width, "x", res.height);

    return res;
  }

  /**
   * E.g. 190 -> 198/16 = 12 -> 192; 7 -> 15/16 = 0, raised to one block -> 16.
   */
  private static int roundToBlockSize(int x) {
    // Round to the nearest number of blocks
    x = (x + (BLOCK_SIZE/2)) / BLOCK_SIZE;

    // At least one block, as a multiple of the block size
    x = (x <= 0 ? 1 : x) * BLOCK_SIZE;

    return x;
  }

  /** Try to work out a good camera preview size.  Pick a frame size no
    * smaller than, and similar (in terms of width to height ratio) to the
    * target size.
    *
    * If there's no such size, pick the smallest size that's no smaller than
    * the target size.  Failing that, pick the size whose longer side is
    * closest to the target width.
    */
  public static Camera.Size getOptimalPreviewSize(List<Camera.Size> sizes,
                                                  int targetWidth,
                                                  int targetHeight) {
    if (sizes == null) {
      return null;
    }

    // Allow some leeway in the aspect ratio (as a multiple)
    final double ASPECT_TOLERANCE = 0.1;

    // Compare sizes with the longer side as the width, so that either
    // orientation matches.
    if (targetWidth <= targetHeight) {
      // E.g. a target of 192x256 becomes 256x192.
      int tmp = targetHeight;
      targetHeight = targetWidth;
      targetWidth = tmp;
    }

    // Go for the true ratio.
    double targetRatio = (double) targetWidth / targetHeight;

    Camera.Size optimalSize = null;
    double minDiff = Double.MAX_VALUE;


    // Try to find a size match aspect ratio and size
    for (Camera.Size size : sizes) {
      // Deal with possible (inverse) rotation
      int width = size.width > size.height ? size.width : size.height;
      int height = size.width > size.height ? size.height : size.width;

      double ratio = (double) width / height;
      // E.g. for a 4:3 target (1.333), ratios from 1.233 to 1.433 are accepted, so 16:9 (1.778) is
      // skipped.
      if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE) continue;
      if (width >= targetWidth && height >= targetHeight) {
        double diff = width - targetWidth;
        // The smallest width at or above the target wins; on ties the first size listed is kept.
        if (diff < minDiff) {
          optimalSize = size;
          minDiff = diff;
        }
      }
    }


    if (optimalSize != null) {
      return optimalSize;
    }

    // Cannot find the one match the aspect ratio, ignore the requirement
    minDiff = Double.MAX_VALUE;
    for (Camera.Size size : sizes) {
      // Deal with possible (inverse) rotation
      int width = size.width > size.height ? size.width : size.height;
      int height = size.width > size.height ? size.height : size.width;

      if (width >= targetWidth && height >= targetHeight) {
        double diff = width - targetWidth;
        if (diff < minDiff) {
          optimalSize = size;
          minDiff = diff;
        }
      }
    }

    if (optimalSize != null) {
      return optimalSize;
    }

    // Nothing can be found, just try to find the closest size
    minDiff = Double.MAX_VALUE;
    // The last resort may return a size smaller than the target.
    for (Camera.Size size : sizes) {
      // Deal with possible (inverse) rotation
      int requiredMax = size.width > size.height ? size.width : size.height;

      if (Math.abs(requiredMax - targetWidth) < minDiff) {
        optimalSize = size;
        minDiff = Math.abs(requiredMax - targetWidth);
      }
    }

    return optimalSize;
  }
}
