package com.cysadex.call.frontend;

import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.OrientationEventListener;

import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.host.Device;
import com.cysadex.main.ui.MainActivity;

import org.junit.Test;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSensor;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A VoIP call turned to video from More, the camera preview turned off and on again, back to audio;
 * then video again as on a phone without a camera, turned, and ended.
 */
public class VideoCallTest extends CallTestBase {
    @Test
    public void videoFromMore() throws Exception {
        // The phone has an accelerometer, which tells the video screen how it is turned.
        SensorManager sensors = Device.app().getSystemService(SensorManager.class);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        aliceOnMain();
        keyIn(BOB);
        click(R.id.ctd_call);
        screen(InAudioCallActivity.class);
        assertTrue("connected", callState(0, 5));

        moreOption("Video");
        screen(InVideoActivity.class);
        until("far end answers with video", () -> pjsua().getCallRemoteVideo(0) == 1);
        // Once the camera is up the screen looks for the far end's video, and shows it when it comes.
        until("far end's video shown", () -> !view(R.id.progressSpinner).isShown());
        until("preview shown", () -> !view(R.id.pressToSend).isShown());

        // The preview off and on again: the far end's video keeps the video screen up meanwhile.
        click(R.id.localVideoSurround);
        until("preview off", () -> view(R.id.pressToSend).isShown());
        click(R.id.localVideoSurround);
        until("preview on", () -> !view(R.id.pressToSend).isShown());

        click(R.id.in_video_arrow_downward);
        screen(InAudioCallActivity.class);
        until("audio only", () -> pjsua().getCallRemoteVideo(0) == 0);
        until("turns no longer followed", () -> !turnsFollowed());

        // Without a camera the video screen still follows the phone's turns, and a turn throws nothing.
        Camera.CameraInfo front = new Camera.CameraInfo();
        Camera.getCameraInfo(0, front);
        ShadowCamera.clearCameraInfo();
        moreOption("Video");
        screen(InVideoActivity.class);
        until("turns followed", VideoCallTest::turnsFollowed);
        Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[] {0f, 9.8f, 0f}).build(), accelerometer);
        ShadowCamera.addCameraInfo(0, front);

        click(R.id.hangupButton);
        assertTrue("ended", callState(0, 6));
        screen(MainActivity.class);
    }

    /** Whether a screen listens to the accelerometer for the phone's turns. */
    private static boolean turnsFollowed() {
        return shadowOf(Device.app().getSystemService(SensorManager.class)).getListeners().stream()
                .anyMatch(listener -> listener.getClass().getName().startsWith(OrientationEventListener.class.getName()));
    }
}
