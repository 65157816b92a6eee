/*
 * Tracks and switches the call audio route between earpiece, speakerphone and Bluetooth through
 * one shared instance. beginAudioContext and endAudioContext form a reference count. The first
 * begin saves the speakerphone state, takes audio focus, registers the media button receiver and
 * starts Bluetooth control, and the end that brings the count back to zero undoes all of it. Each
 * begin also posts a route request. Routes flow through requestAudioRoute and confirmAudioRoute,
 * which update mCurrentAudioRoute and notify registered listeners; BluetoothManager is handed this
 * instance.
 */
package com.cysadex.call;

import android.content.ComponentName;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;

import com.cysadex.common.Banana;
import com.cysadex.common.BrandingUtils;
import com.cysadex.log.Logger;

import java.util.HashSet;
import java.util.Set;

import org.koin.java.KoinJavaComponent;

public class AudioRouteManager implements AudioManager.OnAudioFocusChangeListener {

    public interface Listener {
        void onChangedAudioRoute(AudioRoute oldValue, AudioRoute newValue);
    }

    public enum AudioRoute {
        /**
         * default. via handset earpiece / voice-call speaker
         */
        EARPIECE,
        /**
         * via speakerphone
         */
        SPEAKER,
        BLUETOOTH;
    }

    /**
     * Created lazily by getInstance and kept for the life of the process.
     */
    private static AudioRouteManager sAudioRouteManager;

    private static final Logger log = new Logger(AudioRouteManager.class);

    /**
     * Null until the constructor's updateAudioRoute runs. updateAudioRoute only ever yields
     * EARPIECE or SPEAKER; BLUETOOTH arrives only through confirmAudioRoute.
     */
    protected AudioRoute mCurrentAudioRoute;
    public final Set<Listener> mListeners;

    private final AudioManager mAudioManager;
    private final BluetoothManager mBluetoothManager;

    private final BrandingUtils brandingUtils = KoinJavaComponent.get(BrandingUtils.class);
    /**
     * A Handler built with no arguments binds to the constructing thread's Looper, so posted route
     * requests run on that thread.
     */
    private final Handler mHandler = new Handler();

    /**
     * Nesting depth of begin/end calls; setup runs only on the step from 0 to 1 and teardown on
     * the step from 1 to 0.
     */
    private int mCount;
    /**
     * Speakerphone state seen at the first begin, restored by endAudioControl.
     */
    private boolean mPreCallSpeakerphone;
    /**
     * Built only on API 26 and later and null below that; the focus request and abandon calls use
     * it on the same condition.
     */
    private AudioFocusRequest audioFocusRequest;
    private final Context context;

    private AudioRouteManager(Context context) {
        this.context = context;
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        mBluetoothManager = new BluetoothManager(context, this);
        mListeners = new HashSet<>(1);
        mCount = 0;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .setLegacyStreamType(AudioManager.STREAM_VOICE_CALL)
                    .build();

            audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                    .setAudioAttributes(audioAttributes)
                    .build();
        }
        updateAudioRoute();
    }

    /**
     * The first caller's context is kept; context arguments on later calls are ignored.
     */
    public static AudioRouteManager getInstance(Context context) {
        if (sAudioRouteManager == null) {
            sAudioRouteManager = new AudioRouteManager(context);
        }
        return sAudioRouteManager;
    }

    public BluetoothManager getBluetoothManager() {
        return mBluetoothManager;
    }

    /**
     * endAudioControl later returns the mode to normal, but only if it is still in-communication
     * or in-call.
     */
    public void requestInCallAudioMode() {
        mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        // Log the current voice call volume for diagnostics
        final int currentVol = mAudioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
        final int maxVol = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);

        log.i("Volume is ", currentVol, "/", maxVol);
    }

    /**
     * Should be called whenever the audio manager is needed.
     * Audio control is only set up by the first of nested calls.
     * @param route desired media route
     */
    public synchronized void beginAudioContext(AudioRoute route) {
        log.i("beginAudioContext with mCount: ", mCount);
        if (mCount == 0) {
            // Read before the route is switched below, so the user's own setting can be restored
            // at the end.
            mPreCallSpeakerphone = mAudioManager.isSpeakerphoneOn();

            setSpeakerphoneOn(route == AudioRoute.SPEAKER);
            // Reads back the real speakerphone state, so when the speakerphone is blocked, a
            // SPEAKER request still reports EARPIECE here.
            updateAudioRoute();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                mAudioManager.requestAudioFocus(audioFocusRequest);
            } else {
                mAudioManager.requestAudioFocus(this, AudioManager.STREAM_VOICE_CALL,
                                                          AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
            }

            mAudioManager.registerMediaButtonEventReceiver(new ComponentName(context, RemoteControlReceiver.class));
            mBluetoothManager.beginAudioControl();
        }

        // Every begin, not only the first, posts a route request. It is delayed 2000 ms when the
        // VoWiFi switch is shown and 0 ms otherwise. endAudioContext drops any still pending when
        // the count reaches zero.
        int delay = 0;
        if (brandingUtils.showVoWiFiSwitch())
        {
            delay = 2000;
        }

        log.i("Requesting audio route ", route, " with a delay of ", delay, "ms");
        mHandler.postDelayed(() -> requestAudioRoute(route), delay);
        mCount++;
    }

    /**
     * Updates the current audio route to the value reported by {@code mAudioManager.isSpeakerphoneOn()}.
     * Useful when the audio route has been changed without us requesting it.
     */
    private void updateAudioRoute()
    {
        // Listeners are told only when the route actually changes. In the constructor the old
        // value is null, but no listener can be registered yet.
        AudioRoute oldAudioRoute = mCurrentAudioRoute;

        if (mAudioManager.isSpeakerphoneOn())
        {
            mCurrentAudioRoute = AudioRoute.SPEAKER;
        }
        else
        {
            mCurrentAudioRoute = AudioRoute.EARPIECE;
        }
        if (oldAudioRoute != mCurrentAudioRoute)
        {
            notifyListeners(oldAudioRoute, mCurrentAudioRoute);
        }
    }

    private void endAudioControl() {
        // Clean up the audio session
        mBluetoothManager.endAudioControl();
        if (mAudioManager.getMode() == AudioManager.MODE_IN_COMMUNICATION
                || mAudioManager.getMode() == AudioManager.MODE_IN_CALL) {
            mAudioManager.setMode(AudioManager.MODE_NORMAL);
        }
        mAudioManager.unregisterMediaButtonEventReceiver(new ComponentName(context, RemoteControlReceiver.class));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mAudioManager.abandonAudioFocusRequest(audioFocusRequest);
        } else {
            mAudioManager.abandonAudioFocus(this);
        }

        // Restoring after focus and mode are released returns the speakerphone to its pre-call
        // state; updateAudioRoute then reports the result.
        setSpeakerphoneOn(mPreCallSpeakerphone);
        updateAudioRoute();
    }

    public synchronized void endAudioContext() {
        log.i("endAudioContext with mCount: ", mCount);
        // Only the end that brings the count back to zero cancels posted route requests and tears
        // down.
        mCount--;
        if (mCount == 0) {
            // A null token removes every pending callback and message on this handler, including
            // delayed route requests.
            mHandler.removeCallbacksAndMessages(null);
            endAudioControl();
        }
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
                log.d("Audio focus gained");
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                log.d("Audio focus lost");
                break;
            default:
                log.d("onAudioFocusChange ", focusChange);
                break;
        }
    }

    public void register(Listener listener) {
        synchronized (mListeners) {
            mListeners.add(listener);
        }
        // While a context is active, the new listener gets the current route at once, with null as
        // the old value, so it starts in sync.
        if (mCount > 0) {
            listener.onChangedAudioRoute(null, mCurrentAudioRoute);
        }
    }

    public void unregister(Listener listener) {
        synchronized (mListeners) {
            mListeners.remove(listener);
        }
    }

    private void notifyListeners(final AudioRoute oldAudioRoute, final AudioRoute newAudioRoute) {
        synchronized (mListeners) {
            // Callbacks run while the lock on mListeners is held.
            for (Listener listener : mListeners) {
                listener.onChangedAudioRoute(oldAudioRoute, newAudioRoute);
            }
        }
    }

    public AudioRoute getAudioRoute() {
        return mCurrentAudioRoute;
    }

    /**
     * Request an audio route. A null route is ignored.
     * @param audioRoute the desired audio route
     */
    public void requestAudioRoute(AudioRoute audioRoute) {
        log.i("Set AudioRoute from ", mCurrentAudioRoute, " to ", audioRoute);
        if (audioRoute == null) {
            return;
        }

        // A Bluetooth request only enables BluetoothManager and leaves mCurrentAudioRoute
        // unchanged. The other routes turn Bluetooth off and are confirmed at once.
        if (audioRoute == AudioRoute.BLUETOOTH) {
            mBluetoothManager.setEnabled(true);
        } else {
            mBluetoothManager.setEnabled(false);
            setSpeakerphoneOn(audioRoute == AudioRoute.SPEAKER);
            confirmAudioRoute(audioRoute);
        }
    }

    /* package */void confirmAudioRoute(AudioRoute audioRoute) {
        AudioRoute old = mCurrentAudioRoute;
        mCurrentAudioRoute = audioRoute;
        setSpeakerphoneOn(audioRoute == AudioRoute.SPEAKER);
        notifyListeners(old, audioRoute);
    }

    /**
     * Only forwards to BluetoothManager; any active audio context is left as it is.
     */
    public void onDestroy() {
        if (mBluetoothManager != null) {
            mBluetoothManager.onDestroy();
        }
    }


    /*
     * @return true if bluetooth or headset is in use
     */
    public boolean usingHeadset() {
        // A wired headset counts even when the tracked route is EARPIECE or SPEAKER.
        return mAudioManager.isWiredHeadsetOn() ||
               mCurrentAudioRoute == AudioRoute.BLUETOOTH;
    }

    /**
     * Call mAudioManager.setSpeakerphoneOn subject to Banana.blocked(Banana.Peel.SPEAKERPHONE)
     * @param on whether the speakerphone should be on
     */
    private void setSpeakerphoneOn(boolean on) {
        // While Banana.blocked(Banana.Peel.SPEAKERPHONE) is true, the speakerphone is always
        // turned off, yet confirmAudioRoute can still record SPEAKER as the current route.
        mAudioManager.setSpeakerphoneOn(on && !Banana.blocked(Banana.Peel.SPEAKERPHONE));
    }

}
