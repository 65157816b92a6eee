package com.cysadex.pjsip;

import android.content.Context;
import android.hardware.Camera;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.cysadex.analytics.AnalyticsAgent;
import com.cysadex.log.Logger;

import java.io.IOException;
import java.util.List;

/**
 * Drives a camera preview into a SurfaceHolder. All Camera work runs on a dedicated background
 * HandlerThread; UI-side callbacks only post messages to it through sendCameraThreadMessage.
 */
public class CameraPreview implements SurfaceHolder.Callback {

  private static final Logger log = new Logger(CameraPreview.class);

  private int numberOfCameras;
  private int defaultFrontCameraId = -1;
  private int defaultBackCameraId = -1;

  private SurfaceHolder holder; // null after the camera thread has quit
  private int currentCameraId;
  private final int defaultDisplayRotation; // in degrees
  private NativePreviewCallback previewCallback;

  private final int callId;
  private final CameraPreviewListener listener;
  private final OrientationEventListener orientationListener;

  private final HandlerThread backgroundThread;
  private CameraHandler cameraHandler; // null after onDestroy()

  public CameraPreview(Context context, SurfaceHolder initialHolder,
                       int callId, CameraPreviewListener listener) {
    log.i("Create CameraPreview");
    this.callId = callId;
    this.listener = listener;

    // The thread must be started before getLooper(), and the handler is built on that looper, so
    // handleMessage always runs on the background thread.
    backgroundThread = new HandlerThread("CameraBackground");
    backgroundThread.start();
    cameraHandler = new CameraHandler(backgroundThread.getLooper());

    holder = initialHolder;
    // Surface lifecycle drives the camera: surfaceChanged (re)acquires it and surfaceDestroyed
    // drops it.
    holder.addCallback(this);
    holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

    detectCameras();
    // Front camera is preferred over back; -1 if no camera was found.
    currentCameraId = getDefaultCameraId();

    // Get the rotation
    WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    int displayRotation;
    // Read once here, so later display rotations never change defaultDisplayRotation.
    switch (windowManager.getDefaultDisplay().getRotation()) {
      case Surface.ROTATION_90:  displayRotation = 90;  break;
      case Surface.ROTATION_180: displayRotation = 180; break;
      case Surface.ROTATION_270: displayRotation = 270; break;
      // Any unrecognised rotation value falls through to 0 degrees.
      default:
      case Surface.ROTATION_0:   displayRotation = 0;   break;
    }
    defaultDisplayRotation = displayRotation;

    previewCallback = new NativePreviewCallback();
    orientationListener = new OrientationEventListener(context) {
      @Override
      public void onOrientationChanged(int orientation) {
        // ORIENTATION_UNKNOWN carries no angle, so it is not forwarded to the camera thread.
        if (orientation == OrientationEventListener.ORIENTATION_UNKNOWN) {
          log.v("Unknown orientation value ", orientation);
          return;
        }
        // With no camera there is no camera info to read, nor a preview to turn.
        if (currentCameraId == -1) {
          return;
        }
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        Camera.getCameraInfo(currentCameraId, cameraInfo);
        log.v("onOrientationChanged(", orientation, ") with cameraInfo[", currentCameraId, "] ",
              cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? "front" : "back",
              " facing with .orientation=", cameraInfo.orientation);
        // The camera info above is only logged; all handling happens on the camera thread.
        sendCameraThreadMessage(CameraHandler.ORIENTATION_CHANGE, orientation);
      }
    };
  }


  // Note this doesn't destroy the surface holder, which we don't control.
  public void onDestroy() {
    // Sending QUIT nulls the handler, so later messages, including surfaceDestroyed's DROP_CAMERA,
    // are ignored; the QUIT handler releases the camera itself.
    sendCameraThreadMessage(CameraHandler.QUIT, 0);
    // QUIT also removes the holder callback, so surfaceDestroyed may never come to disable this.
    orientationListener.disable();
  }

  // SurfaceHolder callbacks

  @Override
  public void surfaceCreated(SurfaceHolder surfaceHolder) {
    log.i("surfaceCreated() callback for holder ", surfaceHolder);
    // The QUIT handler removes the callback from whatever holder is current, so a new holder is
    // adopted rather than ignored.
    if (surfaceHolder != holder) {
      log.w("Unexpected change in holder from ", holder, " to ", surfaceHolder);
      holder = surfaceHolder;
    }
    // Orientation events only flow while a surface exists; surfaceDestroyed (or onDestroy)
    // disables them again.
    orientationListener.enable();
  }

  @Override
  public void surfaceChanged(SurfaceHolder surfaceHolder,
                             int format,
                             int width,
                             int height) {
    log.i("surfaceChanged():", width, "x", height, " format ", format);
    if (surfaceHolder != holder) {
      log.w("Unexpected change in holder from ", holder, " to ", surfaceHolder);
      holder = surfaceHolder;
    }

    // TODO Does this need to depend on width or height?
    sendCameraThreadMessage(CameraHandler.REACQUIRE_CAMERA, currentCameraId);
  }

  @Override
  public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
    log.i("surfaceDestroyed");

    // The camera handler may already be null here; sendCameraThreadMessage
    // ignores the message in that case.
    sendCameraThreadMessage(CameraHandler.DROP_CAMERA, currentCameraId);
    orientationListener.disable();
  }


  /**
   * Any camera that is not front-facing counts as a back camera. Must run before
   * getDefaultCameraId().
   */
  private void detectCameras() {
    numberOfCameras = Camera.getNumberOfCameras();
    Camera.CameraInfo cameraInfo = new Camera.CameraInfo();

    // Fill in the default front and back cameraIds.
    // If there is more than one camera of the same type, the last one found
    // is used.
    defaultFrontCameraId = -1;
    defaultBackCameraId = -1;

    for (int cameraNum = 0; cameraNum < numberOfCameras; cameraNum++) {
      Camera.getCameraInfo(cameraNum, cameraInfo);
      log.i("camera[",
            cameraNum,
            "] is facing ",
            cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK ?
                "back" : "forward",
            " at orientation ",
            cameraInfo.orientation);

      if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
        log.i("Set default front cameraID to ", cameraNum);
        defaultFrontCameraId = cameraNum;
      } else {
        log.i("Set default back cameraID to ", cameraNum);
        defaultBackCameraId = cameraNum;
      }
    }
    if (defaultFrontCameraId == -1 && defaultBackCameraId == -1) {
      log.e("No cameras found!");
    }
  }

  private int getDefaultCameraId() {
    if (defaultFrontCameraId != -1) {
      return defaultFrontCameraId;
    }
    if (defaultBackCameraId != -1) {
      return defaultBackCameraId;
    }
    return -1;
  }

  /**
   * Flipping needs both a front and a back camera.
   */
  public boolean canFlip() {
    return (defaultFrontCameraId != -1) && (defaultBackCameraId != -1);
  }

  public void flipCamera() {
    int newCameraId = -1;
    if (currentCameraId == defaultFrontCameraId) {
      newCameraId = defaultBackCameraId;

      if (newCameraId == -1) {
        log.e("Asked to flip from front but no back camera found");
        return;
      }
    }

    if (currentCameraId == defaultBackCameraId) {
      newCameraId = defaultFrontCameraId;

      if (newCameraId == -1) {
        log.e("Asked to flip from back but no front camera found");
        return;
      }
    }

    if (newCameraId == currentCameraId) {
      log.e("New and old camera Ids both " + newCameraId);
      return;
    }

    log.i("flipping from camera ", currentCameraId, " to ", newCameraId);
    // Updated on this thread before the message is sent; the camera thread reads currentCameraId
    // for its rotation calculations.
    currentCameraId = newCameraId;
    // SWITCH_CAMERA only acts while a camera is held; otherwise the new id is picked up by the
    // next REACQUIRE, which carries currentCameraId.
    sendCameraThreadMessage(CameraHandler.SWITCH_CAMERA, newCameraId);

    boolean usingFront = (currentCameraId == defaultFrontCameraId);
    AnalyticsAgent.logEvent("Video switch cameras",
                            "Camera", usingFront ? "Front" : "Rear");
  }

  public void sendVideo(boolean sendVideo) {
    // The flag is kept on the camera thread and re-applied on every later acquire.
    sendCameraThreadMessage(CameraHandler.SEND_VIDEO, sendVideo ? 1 : 0);
  }

  // Methods straddling both threads
  private synchronized void sendCameraThreadMessage(int messageId, int arg1) {
    // Do nothing if we've already destroyed this
    if (cameraHandler != null) {
      // The lock makes the null check and the nulling on QUIT atomic, so nothing is posted after
      // QUIT whichever thread calls.
      cameraHandler.sendMessage(cameraHandler.obtainMessage(messageId, arg1, 0));

      // Set the camera thread handler to null as we shouldn't send any more messages
      if (messageId == CameraHandler.QUIT) {
        cameraHandler = null;
      }
    }
  }

  /**
   * Used from the camera thread for open retries. It shares the lock, so it sees the null set by
   * QUIT.
   */
  private synchronized void sendCameraThreadMessageDelayed(int messageId,
                                                              int arg1,
                                                              long delay) {
    // Do nothing if we've already destroyed this
    if (cameraHandler != null) {
      cameraHandler.sendMessageDelayed(cameraHandler.obtainMessage(messageId, arg1, 0), delay);
    }
  }


  public native void setVideoTXEnabled(int callId, boolean enable);
  public native void setVideoTXEncodedSize(int callId, int width, int height);

  public interface CameraPreviewListener {
    public void onCameraAcquired();
  }

  /**
   * Its own fields are only touched on the background thread; it also reads the outer holder,
   * previewCallback and currentCameraId.
   */
  class CameraHandler extends Handler {

    // Messages
    private static final int ACQUIRE_CAMERA   = 0;  // arg = cameraId
    private static final int REACQUIRE_CAMERA = 1;  // arg = cameraId
    private static final int SWITCH_CAMERA    = 2;  // arg = cameraId
    private static final int DROP_CAMERA      = 3;
    private static final int ORIENTATION_CHANGE = 4; // arg = orientation;
    private static final int QUIT             = 5;
    private static final int SEND_VIDEO       = 6; // arg = send video flag

    private Camera camera;
    private Camera.Size previewSize;
    private Camera.Size wireSize;

    // State
    private boolean sendVideoEnabled;

    // Cache the current rotation, so we know if and when it changes
    private int mRotation;

    /**
     * The first orientation is accepted even mid-transition, so the rotation is set at least once.
     * It is never reset to true.
     */
    private boolean awaitingInitialOrientation = true;

    public CameraHandler(Looper looper) {
      super(looper);
      log.d("Created CameraHandler");
    }

    @Override
    public void handleMessage(Message msg) {
      switch (msg.what) {
        case ACQUIRE_CAMERA: {
          acquireCamera(msg.arg1);
        } break;

        case REACQUIRE_CAMERA: {
          // acquireCamera refuses while a camera is held, hence the release first.
          if (camera != null) {
            log.i("release and re-acquire camera");
            releaseCamera();
          }
          acquireCamera(msg.arg1);
        } break;

        case SWITCH_CAMERA: {
          // Does nothing while no camera is held, e.g. after the surface was destroyed.
          if (camera != null) {
            releaseCamera();
            acquireCamera(msg.arg1);
          }
        } break;

        case DROP_CAMERA: {
          // A pending open retry would reopen the camera with no surface to show it on.
          removeMessages(ACQUIRE_CAMERA);
          releaseCamera();
        } break;

        case ORIENTATION_CHANGE: {
          handleOrientationChange(msg.arg1);
        } break;

        case QUIT: {
          // Release anything still held, detach from the holder and stop the thread.
          if (camera != null) {
            releaseCamera();
          }
          if (holder != null) {
            holder.removeCallback(CameraPreview.this);
            holder = null;
          }
          if (previewCallback != null) {
            previewCallback = null;
          }
          // Quitting the looper discards pending messages, including any delayed ACQUIRE_CAMERA
          // retry.
          getLooper().quit();
        } break;

        case SEND_VIDEO: {
          sendVideoEnabled = (msg.arg1 == 1);
          log.i("In call ", callId, " ",
              	sendVideoEnabled ? "Send video" : "Don't send video");

          if (camera != null) {
            // Frames are only forwarded to native code while sending is enabled.
            camera.setPreviewCallback(sendVideoEnabled ? previewCallback : null);
          }
          CameraPreview.this.setVideoTXEnabled(callId, sendVideoEnabled);
        } break;
      }
    }

    /**
     * Opens and configures the camera, attaches the surface and starts the preview. On open or
     * configuration failure it retries every 100 ms until it succeeds, the surface goes or QUIT
     * stops the thread.
     */
    private void acquireCamera(int cameraId) {
      // Only one camera can be held at a time
      if (camera != null) {
        log.e("Need to release existing camera before acquiring!");
          return;
      }

      try {
        log.i("Open camera ", cameraId);
        camera = Camera.open(cameraId);

        if (camera != null) {

          // Pass in the default display rotation, compensated for the camera
          // orientation.
          CameraRotationUtils.setCameraDisplayOrientation(defaultDisplayRotation,
                                                          camera,
                                                          currentCameraId);

          // Get the rotation (in degrees) required to compensate for the
          // difference between the rotation of this camera and the device as
          // a whole.
          mRotation = CameraRotationUtils.getPreviewRotationRequired(currentCameraId,
                                                                     0 /*device rotation*/);
          // Whether we should transpose width and height
          boolean switchDimensions = (mRotation % 180) != 0;

          // Pick a preview size from those supported
          List<Camera.Size> previewSizes = camera.getParameters().getSupportedPreviewSizes();

          for (Camera.Size s : previewSizes) {
            log.i("  preview size ", s.width, "x", s.height);
          }

          log.i("Want output size of ", CameraSizer.DESIRED_WIDTH, "x", CameraSizer.DESIRED_HEIGHT,
                               " (or v.v.)");
          previewSize = CameraSizer.getOptimalPreviewSize(previewSizes,
                                                          CameraSizer.DESIRED_WIDTH,
                                                          CameraSizer.DESIRED_HEIGHT);

          // Set the camera parameters (including the desired preview size)
          Camera.Parameters params = camera.getParameters();
          // With no preview size chosen, the camera keeps its default size and the encoder size is
          // left unchanged.
          if (previewSize != null) {
            log.i("Set preview size to ", previewSize.width, "x", previewSize.height);
            if (switchDimensions) {
              log.i("..which actually comes out as ",
                             previewSize.height, "x", previewSize.width);
            }

            // Actually set the camera preview size based on the chosen size
            params.setPreviewSize(previewSize.width, previewSize.height);

            wireSize = CameraSizer.getWireSize(camera, previewSize, switchDimensions);
            setVideoTXEncodedSize(callId, wireSize.width, wireSize.height);
          }
          log.i("Set camera parameters");
          camera.setParameters(params);

          // Passes the same parameters just applied, so native code knows the actual format and
          // size.
          previewCallback.setCameraParams(params, mRotation);
          // releaseCamera disabled TX and the preview callback, so both are restored here if
          // sending was already on.
          if (sendVideoEnabled) {
            CameraPreview.this.setVideoTXEnabled(callId, true);

            log.i("request preview callbacks");
            camera.setPreviewCallback(previewCallback);
          }
        }
      } catch (Exception e) {
        log.exception("Failed to connect to camera!", e);

        // Camera could not be opened or configured. Release one that did open, so the retry can
        // open it again, and try to acquire the camera again after a delay.
        if (camera != null) {
          camera.release();
        }
        camera = null;
        // The retry opens currentCameraId, not the cameraId argument.
        sendCameraThreadMessageDelayed(CameraHandler.ACQUIRE_CAMERA,
                                       currentCameraId,
                                       100);
      }

      if (camera != null) {
        try {
          log.i("call setPreviewDisplay() for camera to surface ", holder);
          // A failure here is only logged; startPreview is still attempted.
          camera.setPreviewDisplay(holder);
        } catch (IOException e) {
          log.exception("IOException caused by setPreviewDisplay()", e);
        }
      }

      if (camera != null) {
        try {
          log.i("start preview");

          // Start previewing
          camera.startPreview();
        } catch (Exception e) {
          log.exception("Exception from startPreview", e);
        }
      }

      // Called even when the open failed and a retry is pending.
      if (CameraPreview.this.listener != null) {
        CameraPreview.this.listener.onCameraAcquired();
      }
    }

    void releaseCamera() {
      // TX is disabled even when no camera is held.
      CameraPreview.this.setVideoTXEnabled(callId, false);

      if (camera != null) {
        log.i("Release camera ", camera);
        camera.stopPreview();
        log.d("preview stopped");
        // Free up the preview display before freeing the underlying camera
        try {
          camera.setPreviewDisplay(null);
        } catch (IOException e) {
          log.w("Exception ", e, " clearing preview display");
        }
        log.d("preview display cleared");
        camera.setPreviewCallback(null);
        log.d("preview callback cleared");
        camera.release();
        log.d("Camera released");
        camera = null;

        // Clear the camera parameters in the native callback object.
        if (previewCallback != null) {
          // Resets native frame info to an invalid -1 x -1 size.
          previewCallback.setCameraParams(null, 0);
        }
      }
    }

    private void handleOrientationChange(int orientation) {
      Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
      Camera.getCameraInfo(currentCameraId, cameraInfo);
      log.v("onOrientationChanged(", orientation,
                              ") with cameraInfo[", currentCameraId, "] ",
                              cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ?
                                  "front" : "back",
                              " facing with .orientation=", cameraInfo.orientation);

      // Intermediate values are seen as the device moves between portrait
      // and landscape.  Apart from the first orientation received, we only
      // act on orientations that are clearly in an active range, and discard
      // the 'in transition' ones.
      // Only act while a camera is held.
      if (camera != null &&
          (awaitingInitialOrientation ||
           CameraRotationUtils.inActiveRange(orientation))) {

        awaitingInitialOrientation = false;

        // Round the incoming orientation to a 90 degree rotation, to save us worrying about
        // irregular but repeatable values which the accelerometer might give.
        int roundedOrientation = (((orientation + 45) / 90) * 90) % 360;

        // Ensure we've not got a value of -90 from a naive computation.
        if (roundedOrientation < 0) {
          roundedOrientation += 360;
        }

        // The desired rotation depends on both device and camera orientation, so request
        // it from CameraRotationUtils.
        int desiredRotation =
          CameraRotationUtils.getPreviewRotationRequired(currentCameraId, roundedOrientation);

        // Only adjust the preview/camera params if the rotation changed.
        if (mRotation != desiredRotation) {
          mRotation = desiredRotation;
          boolean switchDimensions = (mRotation % 180) != 0;

          previewCallback.setCameraRotation(mRotation);

          // Recalculate the wire size, as the dimensions may have swapped.
          Camera.Size lastWireSize = wireSize;
          // Derived from the preview size chosen at acquire, transposed when needed.
          wireSize = CameraSizer.getWireSize(camera, previewSize, switchDimensions);

          // Update the encoder with the new size, but only if it's changed.
          if (!wireSize.equals(lastWireSize)) {
            CameraPreview.this.setVideoTXEncodedSize(callId, wireSize.width, wireSize.height);
          }
        }
      }
    }
  }
}
