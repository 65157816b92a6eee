package com.cysadex.common;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Vibrator;
import android.view.KeyEvent;

import com.cysadex.log.Logger;

/**
 * Plays an incoming call ring tone, and vibrates if the ringer mode says so.
 */
public class Ringer implements android.media.MediaPlayer.OnPreparedListener,
        android.media.MediaPlayer.OnCompletionListener
{
    private static final Logger log = new Logger(Ringer.class);
    private final Context context;

    /** The actual ring tone player. */
    private MediaPlayer mMediaPlayer;

    /** Flag indicating whether the ringer is playing. */
    private boolean mIsRinging;

    /** The vibration pattern. */
    private static final long[] PATTERN = { 30, 500, 200, 1000, 200, 30, 500 };

    /**
     * The ring tone uri, retrieved from shared preferences.
     */
    private final Uri mRingtone;

    /**
     * Takes an Activity rather than a plain Context because setVolumeControlStream is an Activity
     * method. The ring tone URI is read only once, here, so a later change to the preference does
     * not affect this instance.
     */
    public Ringer(Activity context)
    {
        this.context = context;

        // Initialise the ringtone from shared preferences.
        mRingtone = Uri.parse(CommonPreferences.getString("call ringtone"));

        // Make sure that the volume keys control the voice call stream
        // if bluetooth voice call audio is enabled, and the ring tone
        // stream otherwise.
        if (isBluetoothConnected())
        {
            log.i("Bluetooth on use voice call stream");
            context.setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
        }
        else
        {
            log.d("No bluetooth headset - use ringer");
            context.setVolumeControlStream(AudioManager.STREAM_RING);
        }
    }

    /**
     * Starts ringing
     */
    public void start()
    {
        log.i("Starting ringer for ", context);
        startRinger();
    }

    /**
     * Stops ringing, optionally stopping the vibrator too.
     * @param stopVibrator indicates whether to stop the vibrator too
     */
    public void stop(boolean stopVibrator)
    {
        log.i("Stopping ringer for ", context, "; stop vibrator? ", stopVibrator);
        stopRinger(stopVibrator);
    }

    /**
     * If it's a hardware volume key, acts a bit like a silent mode notch.
     * i.e. it silences the ringer.
     * @param keyEvent A key press event
     * @return indicates whether the key event was processed by the ringer
     */
    public boolean handleKeyEvent(KeyEvent keyEvent)
    {
        // Only ACTION_DOWN is consumed; the matching ACTION_UP is not consumed and returns false.
        if (keyEvent.getAction() == KeyEvent.ACTION_DOWN)
        {
            int keyCode = keyEvent.getKeyCode();

            if ((keyCode == KeyEvent.KEYCODE_VOLUME_UP) ||
                    (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN))
            {
                log.i("Suppressing ring");
                // Passing true also cancels the vibration, so one volume press fully silences the
                // call.
                stop(true);
                return true;
            }
        }
        return false;
    }

    /**
     * Start ringing.  Play the ring tone, through the Bluetooth headset if
     * one is connected.  Start vibrating if the audio manager says we should.
     */
    private void startRinger()
    {
        // Repeated start() calls are no-ops while ringing. mIsRinging is set only once
        // prepareAsync has been issued, so an exception while setting up leaves it false.
        if (!mIsRinging)
        {
            log.i("Start the ringer");

            // Start the vibrator if the mode or ring tone indicates we should.
            AudioManager audioManager = ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE));
            // A repeat index of 0 loops the whole PATTERN from its first entry until cancel() is
            // called in stopRinger. Entries alternate between off and on durations in
            // milliseconds, starting with off.
            if (audioManager.shouldVibrate(AudioManager.VIBRATE_TYPE_RINGER))
            {
                ((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE))
                        .vibrate(PATTERN, 0);
            }

            // Start the ring tone.
            mMediaPlayer = new MediaPlayer();

            // Set up the media player to use either the Bluetooth stream or
            // the ring tone stream.  This is essentially a partner of the
            // setVolumeControlStream call we made in the constructor,
            // and both work together to direct our ring tone output
            // via either the voice call stream or ringer stream as
            // appropriate.
            if (isBluetoothConnected())
            {
                log.i("Bluetooth enabled - play ringing through headset");
                // The voice call stream is the one routed over Bluetooth SCO, which
                // isBluetoothConnected requires to be on.
                mMediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
            }
            else
            {
                mMediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
            }

            try {
                // Try to play the desired ringtone. If that fails, default to
                // a valid system ringtone - better to play that than nothing.
                try {
                    // If the preferred URI cannot be opened, setDataSource throws and the system's
                    // valid ring tone is used instead. A failure in the fallback as well is caught
                    // by the outer handler, which only logs it.
                    mMediaPlayer.setDataSource(context, mRingtone);
                }
                catch (Exception e) {
                    mMediaPlayer.setDataSource(context, RingtoneManager.getValidRingtoneUri(context));
                }

                mMediaPlayer.setOnPreparedListener (this);
                mMediaPlayer.setOnCompletionListener (this);
                // Preparation is asynchronous and playback begins in onPrepared, so mIsRinging is
                // true before any sound is heard.
                mMediaPlayer.prepareAsync();
                mIsRinging = true;
            }
            catch (Exception e)
            {
                log.exception("Exception playing ringtone", e);
            }
        }
    }

    /**
     * Stop ringing.  Stop the ring tone from playing if necessary.  Stop the
     * vibrating if requested.
     */
    private void stopRinger(boolean stopVibrator)
    {
        // The vibrator is handled separately from the player. A call with stopVibrator false and
        // no player leaves both the vibration and mIsRinging unchanged.
        log.i("Stop the ringer");

        // Stop the vibrator if requested.
        if (stopVibrator)
        {
            ((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).cancel();
        }

        // The release is done on another thread to avoid interfering with the
        // main UI thread.
        if (mMediaPlayer != null)
        {
            log.i("Media player non-null.  Stopping it");
            try {
                // This might not be playing if we've had an error already,
                // guard it with if check
                if(mMediaPlayer.isPlaying()) {
                    mMediaPlayer.stop();
                }
            } catch (IllegalStateException e) {
                // We got an error
                log.i("Couldn't stop media player ", e.getMessage());
            }
            // The player is captured in a final local so the releasing thread keeps its own
            // reference after the field is cleared below.
            final MediaPlayer releaseMp = mMediaPlayer;
            Thread nameThread = new Thread("Media Player Releaser")
            {
                @Override
                public void run()
                {
                    releaseMp.release();
                }
            };
            nameThread.start();
            // Clearing the field makes later onPrepared or onCompletion callbacks from the old
            // player fail their identity check, so they cannot restart it.
            mMediaPlayer = null;
            mIsRinging = false;
        }
    }

    /**
     * The MediaPlayer has finished playing the ringtone. Loop
     * it by starting it again
     */
    @Override
    public void onCompletion(MediaPlayer mp)
    {
        log.d("onCompletion");
        // Ignores callbacks from a player that stopRinger has already detached.
        if (mp == mMediaPlayer)
        {
            try
            {
                // Restarting on completion is what makes the tone loop until stop() is called.
                mMediaPlayer.start();
            }
            catch (IllegalStateException e)
            {
                log.exception("Couldn't start media player", e);
            }
        }
    }

    /**
     * The MediaPlayer is now prepared. Start it
     */
    @Override
    public void onPrepared(MediaPlayer mp)
    {
        log.d("onPrepared");
        if (mp == mMediaPlayer)
        {
            try
            {
                mMediaPlayer.start();
            }
            catch (IllegalStateException e)
            {
                log.exception("Couldn't start media player", e);
            }
        }
    }

    /**
     * @return Whether a Bluetooth device is connected to our media stream.
     */
    private boolean isBluetoothConnected()
    {
        // Get references to a few things we're going to need.
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // getDefaultAdapter returns null on devices without Bluetooth.
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if (bluetoothAdapter == null)
        {
            log.i("No bluetooth adapter");
            return false;
        }

        if (!bluetoothAdapter.isEnabled())
        {
            log.i("Bluetooth is disabled");
            return false;
        }

        // SCO must be on before the profile checks. A connected headset without SCO audio still
        // counts as not connected.
        if (!audioManager.isBluetoothScoOn())
        {
            log.i("Bluetooth SCO off");
            return false;
        }
        else
        {
            // Either a HEADSET or an A2DP profile connection is enough.
            if ((bluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET)
                    == BluetoothProfile.STATE_CONNECTED)
                    || (bluetoothAdapter.getProfileConnectionState(BluetoothProfile.A2DP)
                    == BluetoothProfile.STATE_CONNECTED))
            {
                log.i("Bluetooth on and headset connected");
                return true;
            }
            else
            {
                log.i("Neither HEADSET nor A2DP bluetooth profile is connected");
                return false;
            }
        }
    }
}
