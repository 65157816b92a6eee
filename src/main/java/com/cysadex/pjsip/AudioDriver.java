/*
 * Moves 16-bit mono PCM frames between Android's AudioRecord and AudioTrack and native code, which
 * is reached through the handle passed on every JNI call. The constructor sizes one frame buffer
 * per direction, creates the recorder and player, and starts a high-priority thread for each
 * device it created. Each thread idles until startRecording or startPlaying sets its flag under
 * the matching lock and notifies. The record thread paces its reads to the frame interval and
 * hands each frame to sendRecData, while the play thread pulls frames from getPlayData and writes
 * them out. Both threads watch the shared mRunning flag, which destroy clears before joining them
 * and releasing the devices.
 */
package com.cysadex.pjsip;

import android.content.Context;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.media.audiofx.AudioEffect;
import android.os.Process;
import android.os.SystemClock;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cysadex.call.AudioProcessingUtils;
import com.cysadex.common.Intents;
import com.cysadex.log.Logger;

/**
 * The AudioDriver class implements the interface between the JNI layer
 * and the Android Audio layer.
 */
public class AudioDriver
{
    /**
     * Native handle that the Java side only passes back on each JNI call.
     */
    private final long context;
    private Thread mRecordThread;
    private Thread mPlayThread;
    /**
     * Only destroy clears this, and both thread loops exit once they see it false.
     */
    private boolean mRunning = true;

    private AudioRecord mAudioRecord;
    /**
     * The recorder's hardware effects, held so they stay on until destroy releases them.
     */
    private AudioEffect[] mAudioEffects = {};
    /**
     * Guards mRecording and is the monitor the record thread waits on, so a notify from
     * startRecording or stopRecording ends either its idle wait or its pacing wait early.
     */
    private final Object mRecLock = new Object();
    private boolean mRecording;
    /**
     * Each read fills this array and the same array goes to native code, so its length of
     * frameSize samples sets the capture frame size.
     */
    private final short[] mRecordBuffer;

    private boolean mPlaying;
    private final Object mPlayLock = new Object();
    private final short[] mPlayBuffer;

    private static final Logger log = new Logger(AudioDriver.class);

    /**
     * Shared by all instances and used only to reach LocalBroadcastManager, so setContext must run
     * before any CPU-bound report can be sent.
     */
    private static Context sContext = null;

    /* Constructor 
     * 
     * @param frameSize - number valid samples to read/write at a time in computing
     * terms.  This is not the same as the buffer size.
     */
    public AudioDriver(long context, int frameSize, int sampleRate) {
        log.i("Create, frame is ", frameSize, " rate is ", sampleRate);
        this.context = context;

        mRecordBuffer = new short[frameSize];
        mPlayBuffer = new short[frameSize];
        mSampleRate = sampleRate;

        // Frame length in whole milliseconds, truncated: 160 samples at 8000 Hz gives 20, and 100
        // samples at 8000 Hz gives 12 rather than 12.5. A sampleRate of 0 throws
        // ArithmeticException here.
        mFrameInMs = (1000 * frameSize) / mSampleRate;

        // A thread starts only for a device created here; if creation fails, that direction has no
        // thread, and a later start call only sets the flag.
        if (createRecord()) {
            mRecordThread = new Thread(mRecordRunnable, "AudioRecord");
            mRecordThread.start();
        }
        if (createPlay()) {
            mPlayThread = new Thread(mPlayRunnable, "AudioPlay");
            mPlayThread.start();
        }
    }

    /* Create audio recorder */
    private boolean createRecord() {
        // Called again by the record thread after each wake-up, so an existing recorder is kept
        // and effects and processing are set up only on the first successful creation.
        if (mAudioRecord != null) {
            return true;
        }
        // The minimum size is in bytes; a negative result is an error code for an unsupported rate
        // and format pair.
        int bufferSize = AudioRecord.getMinBufferSize(mSampleRate, CHANNEL_IN, ENCODING);
        if (bufferSize < 0) {
            log.e("Error ", bufferSize, " - audio format probably not supported");
            return false;
        }
        // Converts bytes to ms by halving them to 16-bit samples and dividing by the rate, e.g.
        // 640 bytes at 8000 Hz gives 320 samples, or 40 ms.
        log.d("AudioRecord buffer size ", bufferSize, " ", (1000 * bufferSize/2/mSampleRate), "ms");
        mAudioRecord = new AudioRecord(getAudioSource(), mSampleRate, CHANNEL_IN, 
                ENCODING, bufferSize * 10); /* x10 for buffer bigger than one frame */
        // Construction can finish without a usable device; the instance is then released and the
        // field cleared, so a later retry starts fresh.
        if (mAudioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            log.w("Failed to create audio recorder");
            mAudioRecord.release();
            mAudioRecord = null;
            return false;
        }
        log.i("created audio recorder OK");

        AudioProcessingUtils.DeviceSettings deviceSettings = AudioProcessingUtils.getDeviceSettings();
        log.i("Audio processing device settings: ", deviceSettings);

        // The returned effects are kept in mAudioEffects so that destroy can release them.
        if (deviceSettings.useHardware()) {
            log.i("Enable hardware audio processing");
            mAudioEffects = AudioProcessingUtils.enableHardwareAudioProcessing(mAudioRecord);
        }

        // Software processing is set only when a PJSUA instance exists; otherwise this step is
        // skipped without a log line.
        PJSUA pjsua = PJSUA.getInstanceOrNull();
        if (pjsua != null) {
            boolean enableSoftware = deviceSettings.useSoftware();
            log.i("Enabling software audio processing: ", enableSoftware);
            pjsua.doAudioProcessing(enableSoftware);
        }

        return true;
    }

    /* Create audio playback device */
    private boolean createPlay() {
        // The play thread also calls this after every wake-up, so an existing player is reused
        // instead of being rebuilt.
        if (mAudioTrack != null) {
            log.i("reusing existing audio player");
            return true;
        }

        // Our audio is 2 byte samples of 16bits
        int bytesPerSample = 2;
        // The track buffer is the platform minimum for these settings times this value.
        int multiplier = 2;  //Can change this to set bigger buffer
        mAudioTrack = new AudioTrack(AudioManager.STREAM_VOICE_CALL, mSampleRate, AudioFormat.CHANNEL_OUT_MONO,
                bytesPerSample, AudioTrack.getMinBufferSize(mSampleRate, AudioFormat.CHANNEL_OUT_MONO, bytesPerSample) * multiplier,
                AudioTrack.MODE_STREAM);        
        if (mAudioTrack.getState() != AudioTrack.STATE_INITIALIZED) {
            log.w("Failed to create audio player");
            return false;
        }
        // Set max volume level
        int result = mAudioTrack.setStereoVolume(AudioTrack.getMaxVolume(), AudioTrack.getMaxVolume());
        if (result != AudioTrack.SUCCESS) {
            // Log a warning but we can still continue even if this has failed
            log.w("Failed to set max volume for audio track");
        }

        log.i("created audio player OK");
        return true;
    }

    /* Stop the audio threads and release the audio objects */
    public void destroy() {
        log.i("destroy");
        // Cleared first so that each thread, once woken by the stop call below, leaves its loop
        // instead of waiting again.
        mRunning = false;
        if (mAudioRecord != null) {
            stopRecording();
            try {
                // Joining before the release keeps the recorder and its effects from being freed
                // while the thread may still be reading.
                mRecordThread.join();
            }
            catch (InterruptedException e) {
                // Ignored; the recorder is released anyway
            }
            for (AudioEffect effect : mAudioEffects) {
                if (effect != null) {
                    effect.release();
                }
            }
            mAudioRecord.release();
        }
        if (mAudioTrack != null) {
            stopPlaying();
            try {
                if (mPlayThread != null) {
                    mPlayThread.join();
                }
            }
            catch (InterruptedException e) {
                // Ignored; the player is released anyway
            }
            mAudioTrack.release();
        }
    }

    /**
     * Controls to stop and start recording/playing as required.
     */
    public void startRecording() {
        synchronized(mRecLock) {
            log.i("startRecording ");
            // Setting the flag and notifying under the lock means a thread that checks the flag in
            // its wait loop cannot miss the change.
            mRecording = true;
            mRecLock.notify();
        }
    }

    public void stopRecording() {
        synchronized(mRecLock) {
            log.i("stopRecording");
            mRecording = false;
            mRecLock.notify();
        }
    }

    public void startPlaying() {
        synchronized(mPlayLock) {
            log.i("startPlaying");
            mPlaying = true;
            mPlayLock.notify();
        }
    }

    public void stopPlaying() {
        synchronized(mPlayLock) {
            log.i("stopPlaying");
            mPlaying = false;
            mPlayLock.notify();
        }
    }

    public static void setContext(Context context) {
        sContext = context;
    }

    /**
     * Broadcast an intent informing the app that the process is CPU bound.
     */
    private void reportCpuBound(String direction) {
        log.w("Audio ", direction, " reports process is CPU bound");
        Intent cpuBound = new Intent(Intents.ACTION_CPU_BOUND_BROADCAST);
        // Sends the CPU-bound action through the app-local broadcast manager, obtained from the
        // context stored by setContext.
        LocalBroadcastManager.getInstance(sContext).sendBroadcast(cpuBound);
    }

    /* Capability methods */
    private int getAudioSource() {
        return MediaRecorder.AudioSource.VOICE_COMMUNICATION;
    }

    /** Native JNI calls */
    private native boolean sendRecData(long context, short[] data);
    /**
     * Each native call returns true when its direction reports the process as CPU bound;
     * sendRecData is given a captured frame, and getPlayData fills the buffer that is then played.
     */
    private native boolean getPlayData(long context, short[] data);

    /**
     * The receive side of the audio driver
     */
    private final Runnable mRecordRunnable = new Runnable() {
        // Result of the previous native call on this thread, so a report is sent only after two
        // true results in a row.
        private boolean mWasCpuBound;
        @Override
        public void run() {
            log.i("record thread started");
            Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
            long repeatTime = mFrameInMs;
            long time = 0;
            // A value of -1 means no frame has been sent yet; the first frame sent after a start
            // or restart sets the timing origin.
            int captureCount = -1;
            try {
                while (mRunning) {
                    synchronized (mRecLock) {
                        // The recorder is stopped each time recording is off, before the thread
                        // idles.
                        if (!mRecording && mAudioRecord != null) {
                            mAudioRecord.stop();
                        }
                        // Waits until recording is requested and a recorder exists, or shutdown
                        // begins: while recording is wanted but no recorder exists it retries
                        // every 500 ms, and while recording is off it waits for a notify.
                        while (mRunning && !(mRecording && mAudioRecord != null)) {
                            if (mRecording) {
                                // Recorder not yet available, so retry shortly
                                mRecLock.wait(500);
                            } else {
                                log.d("recording stopped");
                                mRecLock.wait();
                            }
                            // A failed creation goes back to waiting, and a success resets the
                            // pacing so that the next frame starts a new timing origin.
                            if (!createRecord()) {
                                continue;
                            }
                            repeatTime = mFrameInMs;
                            captureCount = -1;
                        }
                        if (!mRunning) {
                            break;
                        }
                        if (mAudioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                            mAudioRecord.startRecording();
                        }
                        // The wait releases mRecLock, so control calls can cut it short through
                        // notify; when the loop is behind schedule, repeatTime is 0 or less and
                        // the read happens at once.
                        if (repeatTime > 0) {
                            // Pace reads to one frame per frame interval
                            mRecLock.wait(repeatTime);
                        }
                        if (!mRunning)
                            break;
                    }
                    // The read runs outside the lock, so start and stop calls are not blocked
                    // while it waits for samples.
                    mAudioRecord.read(mRecordBuffer, 0, mRecordBuffer.length);

                    if (mRunning) {
                        // Frames are sent only while the recorder reports that it is recording.
                        if (mAudioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                            boolean event = sendRecData(context, mRecordBuffer);
                            // Report CPU bound when two frames in a row say so
                            if (event && mWasCpuBound) {
                                reportCpuBound("rec");
                            }
                            mWasCpuBound = event;
                            ++captureCount;
                            long now = SystemClock.elapsedRealtime();
                            // The next wait is set so the read after it lands at origin plus
                            // (captureCount + 1) frames. With 20 ms frames, frame 1 sent 25 ms
                            // after the origin gives 20 - 25 + 20 = 15 ms of wait.
                            if (captureCount <= 0) {
                                time = now;
                                repeatTime = mFrameInMs;
                            } else {
                                repeatTime = (captureCount * mFrameInMs) - (now - time)
                                        + mFrameInMs;
                            }
                        }
                    }
                }
            } catch (InterruptedException e) {
                log.w("interrupted");
            }
            log.i("rec thread exit");
        }
    };

    /**
     * The playback side of the audio driver
     */
    private final Runnable mPlayRunnable = new Runnable() {
        // Result of the previous getPlayData call, so a report needs two true results in a row.
        private boolean mWasCpuBound;
        @Override
        public void run() {
            log.i("Play thread running");
            Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
            try {
                while (mRunning) {
                    synchronized (mPlayLock) {
                        // The track is stopped each time playback is off, before the thread idles.
                        if (!mPlaying && mAudioTrack != null) {
                            mAudioTrack.stop();
                        }
                        // Waits until playback is requested and a player exists, or shutdown
                        // begins: with no player it retries every 500 ms, otherwise it waits for a
                        // notify, and it calls createPlay after every wake-up.
                        while (mRunning && !(mPlaying && mAudioTrack != null)) {
                            if (mAudioTrack == null) {
                                // Player not yet available, so retry shortly
                                mPlayLock.wait(500);
                            } else {
                                log.d("playing stopped");
                                mPlayLock.wait();
                            }
                            createPlay();
                        }
                        if (!mRunning) {
                            return;
                        }
                        if (mAudioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
                            mAudioTrack.play();
                        }
                    }
                    // The fetch and write run outside mPlayLock; the blocking write to the
                    // streaming track waits for room in its buffer, which paces this loop.
                    boolean event = getPlayData(context, mPlayBuffer);
                    if (event && mWasCpuBound) {
                        reportCpuBound("play");
                    }
                    mWasCpuBound = event;
                    mAudioTrack.write(mPlayBuffer, 0, mPlayBuffer.length);
                }
            } catch (InterruptedException e) {
                log.w("play interrupted");
            }
        }
    };

    /** Audio track and audio format members of class */
    private AudioTrack mAudioTrack;
    /**
     * Fixed at construction and shared by both devices and the pacing arithmetic.
     */
    private final int mSampleRate;
    /**
     * Truncated frame length in ms; the record thread uses it to pace its reads.
     */
    private final int mFrameInMs;

    /* Encoding and input channel mask used when recording audio */
    private static final int ENCODING = AudioFormat.ENCODING_PCM_16BIT;
    private static final int CHANNEL_IN = AudioFormat.CHANNEL_IN_MONO;
}
