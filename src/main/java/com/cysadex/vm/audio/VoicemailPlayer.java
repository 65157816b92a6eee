package com.cysadex.vm.audio;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;

import com.cysadex.engine.MessageListInterface;
import com.cysadex.log.Logger;
import com.cysadex.util.CloseableUtils;
import com.cysadex.vm.cache.MessageBody;
import com.cysadex.vm.interfaces.DownloadProgressListener;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Plays voicemails.
 * If the voicemail file has not been fully downloaded yet, the player waits
 * for the download to complete and then plays the file.
 * <p>
 * IMPORTANT NOTE: The {@link MediaPlayer} class is documented as being
 * asynchronous as it creates it's own threads of execution. Therefore, certain
 * actions need to be taken on the UI thread even though they are only triggered
 * the by the user and could be thought of as UI events. For this reason, the
 * majority of the {@link VoicemailPlayer} class methods are executed on the UI
 * thread to ensure that the user does not experience race conditions. Therefore
 * if you write/update a UI class that uses {@link VoicemailPlayer} you should
 * assume that those functions will be executed on the UI thread.
 * <p>
 * One thing to be aware of though is that the
 * {@link DownloadProgressListener#onDownloadProgress(long, long)}
 * method is executed on threads other than the UI thread.
 */
public class VoicemailPlayer
    implements MediaPlayer.OnPreparedListener,
               MediaPlayer.OnErrorListener,
               MediaPlayer.OnCompletionListener,
               MediaPlayer.OnSeekCompleteListener {

    // Constants
    private static final Logger log = new Logger(VoicemailPlayer.class);
    private static final int MSEC_PER_SEC = 1000;
    /**
     * Weak keys let restoreState tell whether a PlayerState was made by this live instance. A
     * deserialized copy is a different object and finds no entry here, so its seek is always
     * re-applied. Entries vanish once the state object is no longer referenced.
     */
    private static final Map<PlayerState, VoicemailPlayer> sPlayerStateMap =
        Collections.synchronizedMap(new WeakHashMap<PlayerState, VoicemailPlayer>(1));
    private static final MediaPlayerFactory sMediaPlayerFactory = new MediaPlayerFactory();
    private static final VoicemailPlaybackListener NULL_LISTENER = new VoicemailPlaybackListener() {

        @Override
        public void onStateUpdated() {
        }

        @Override
        public void onPlaybackComplete() {
        }

        @Override
        public void onPlaybackFailed() {
        }

        @Override
        public void onSeekRequiresDownload() {
        }
    };

    // Internal variables
    private final MessageListInterface mMessageList;
    private final MessageBody mVoicemail;
    private final Handler mHandler;
    private VoicemailPlaybackListener mListener;
    private MediaPlayer mMediaPlayer;

    // Position from which the time-based position estimate starts
    private int mBasePosition;

    // Time at which the position estimate started
    private long mBaseTime;

    // Progress related variables
    private int mCurrentPosition;
    private boolean mSeekSet;
    private boolean mSeeking;
    private int mSeekingTo;
    private int mSavedMillisSeek;
    private int mSavedDurationMillis;

    // State related variables
    private boolean mUserWantsUsToPlay;
    private boolean mPrepared;
    private boolean mPrepareCalled;
    private boolean mPercentageSeekSet;
    private float mSavedPercentageSeek;
    private boolean mPlayingFromFile;

    private final DownloadProgressListener BACKGROUND_PROGRESS_LISTENER = new BackgroundProgressListener();
    private final Runnable UPDATE_RUNNABLE = () -> mListener.onStateUpdated();
    /**
     * Reposts itself every 50 ms while playback is wanted. Clearing mUserWantsUsToPlay ends the
     * loop after one more update.
     */
    private final Runnable UPDATE_AND_SCHEDULE_RUNNABLE = new Runnable() {
        @Override
        public void run() {
            mListener.onStateUpdated();
            if (mUserWantsUsToPlay) {
                mHandler.postDelayed(this, 50);
            }
        }
    };

    /**
     * Handles download progress events while the {@link VoicemailPlayer} object
     * is in the background and not playing the voicemail.
     */
    final class BackgroundProgressListener implements DownloadProgressListener {

        @Override
        public boolean onDownloadProgress(long bytesWritten, long totalBytes) {
            updateUiOnUiThread();
            return false;
        }

        @Override
        public void onDownloadFailed() {
            updateUiOnUiThread();
        }

        @Override
        public void onDownloadComplete() {
            updateUiOnUiThread();
        }
    }

    /**
     * A {@link VoicemailPlayer} player
     *
     * @param voicemail A voicemail to represent
     */
    public VoicemailPlayer(final MessageBody voicemail,
                           MessageListInterface messageList,
                           VoicemailPlaybackListener listener,
                           Handler handler) {
        log.i("Creating a new VoicemailPlayer");
        mVoicemail = voicemail;
        mMessageList = messageList;
        mListener = listener;
        mHandler = handler;

        mVoicemail.checkFileAsExpected();
        // A new player does not prioritise its download until play is called.
        setPriorityMessage(false);
        mVoicemail.setDownloadProgressListener(BACKGROUND_PROGRESS_LISTENER);
    }

    private void createMediaPlayer() throws IOException {
        mMediaPlayer = sMediaPlayerFactory.createMediaPlayer();

        if (mVoicemail.isComplete()) {
            log.d("Voicemail is complete, creating a file player");
            prepareFilePlayer(mMediaPlayer);
        } else {
            log.d("Voicemail is incomplete, waiting...");
            waitForCompleteFileAndPlay(mMediaPlayer);
        }

        mMediaPlayer.setOnPreparedListener(this);
        mMediaPlayer.setOnErrorListener(this);
        mMediaPlayer.setOnCompletionListener(this);
        mMediaPlayer.setOnSeekCompleteListener(this);
    }

    private void waitForCompleteFileAndPlay(final MediaPlayer mp) {
        // This replaces the background listener. The callbacks run on download threads, so any
        // player work is posted to the handler.
        mVoicemail.setDownloadProgressListener(new DownloadProgressListener() {

            @Override
            public boolean onDownloadProgress(long bytesWritten, long totalBytes) {
                // Update UI in case we were waiting for buffering
                updateUiOnUiThread();
                return false;
            }

            @Override
            public void onDownloadFailed() {
                log.w("Failed to download voicemail while attempting to ",
                      "download whole file");

                mHandler.post( () -> {
                    log.d("Notifying listener of failure");
                    cleanUpAndReportPlaybackFailed();
                });
            }

            @Override
            public void onDownloadComplete() {
                // Ensure that we don't process these on a background thread
                log.i("File has finished downloading with media player: ", mp);

                mHandler.post( () -> {
                    // Only do playback if the user is still wants playback
                    if (mUserWantsUsToPlay) {
                        log.i("User still wants us to play with media player: ", mp);
                        try {
                            prepareFilePlayer(mp);
                        } catch (IOException e) {
                            handleFailureToCreateMediaPlayer(e);
                        } catch (IllegalStateException e) {
                            // MediaPlayer transitioned to error state
                            cleanUpAndReportPlaybackFailed();
                        }
                    } else {
                        cleanUpAndThrowAwayMediaPlayer();
                    }
                });
            }
        });
    }

    private void prepareFilePlayer(MediaPlayer player) throws IOException {
        log.i("File is complete, using a file-based media player: ", player);

        mPlayingFromFile = true;

        // No longer wan't progress update now that it's done
        mVoicemail.setDownloadProgressListener(null);

        // Drop down to a file media player
        RandomAccessFile file = new RandomAccessFile(mVoicemail.getFile(), "r");
        player.reset();
        // The player is reset first so a player that was waiting for the download can take a new
        // data source. The file is closed straight after setDataSource, because the player no
        // longer needs the caller's descriptor once that call returns.
        try {
            player.setDataSource(file.getFD());
        } finally {
            CloseableUtils.safeClose(file);
        }

        callPrepareAndSetPreparedFlag(player);
    }

    private void callPrepareAndSetPreparedFlag(MediaPlayer player) {
        log.d("callPrepareAndSetPreparedFlag with media player: " , player);
        // The stream type has to be set before prepare. mPrepareCalled marks the gap until
        // onPrepared sets mPrepared, which is the gap isBuffering reports as waiting for the media
        // player.
        player.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);

        mPrepareCalled = true;
        player.prepareAsync();
    }

    /**
     * Get how much of the voicemail file has been downloaded
     *
     * @return Downloaded as a percentage
     */
    public float getPercentageDownloaded() {
        return mVoicemail.getPercentageWritten();
    }

    public boolean isAskedToPlay() {
        log.d("isAskedToPlay");
        return mUserWantsUsToPlay;
    }

    /**
     * Pause/Stops play back
     */
    public void pause() {
        log.d("pause");
        mUserWantsUsToPlay = false;

        // An unprepared player has nothing to pause. Discarding it also stops any wait for the
        // download, and cleanup copes with a null player.
        if (!mPrepared) {
            log.d("media play not ready");
            cleanUpAndThrowAwayMediaPlayer();
        } else {
            log.d("media player ready");
            mMediaPlayer.pause();
        }

        updateUiOnUiThread();
    }

    /**
     * Start play back at the last position
     */
    public void play() {
        log.i("play");

        // Raises this message's download priority. The constructor lowers it.
        checkFileAndMaybeForceImmediateFileDownload();

        mUserWantsUsToPlay = true;

        if (mMediaPlayer == null) {
            log.i("Asked to play with no media player");
            try {
                createMediaPlayer();
            } catch (IOException e) {
                handleFailureToCreateMediaPlayer(e);
            } catch (IllegalStateException e) {
                cleanUpAndReportPlaybackFailed();
            }
        } else if (mPrepared && !mMediaPlayer.isPlaying()) {
            log.i("Asked to play while paused, restarting: ", mMediaPlayer);
            try {
                log.i("Calling start() on the MediaPlayer: ", mMediaPlayer);
                mMediaPlayer.start();
            } catch (IllegalStateException e) {
                log.exception("Media player: " + mMediaPlayer + " was in a bad state to play", e);
                cleanUpAndReportPlaybackFailed();
            }
        }

        maybeStartUpdatingUi();
    }

    private void maybeStartUpdatingUi() {
        log.d("Checking whether we should start updating the UI");
        updateUiOnUiThread();
        if (mUserWantsUsToPlay) {
            log.d("Starting updates to the UI");
            mHandler.post(UPDATE_AND_SCHEDULE_RUNNABLE);
        }
    }

    private void updateUiOnUiThread() {
        mHandler.post(UPDATE_RUNNABLE);
    }

    private void checkFileAndMaybeForceImmediateFileDownload() {
        mVoicemail.checkFileAsExpected();
        setPriorityMessage(true);
    }

    private void setPriorityMessage(boolean isPriority) {
        mMessageList.setPriorityMessageForDownload(mVoicemail.getMessageId(), isPriority);
    }

    private void handleFailureToCreateMediaPlayer(IOException e) {
        log.exception("Failed to create media player: " + mMediaPlayer, e);
        cleanUpAndReportPlaybackFailed();
    }

    public void seekToPercent(float pcge) {
        if (mPrepared) {
            log.d("Seeking prepared media player: ", mMediaPlayer);
            mSeekSet = false;
            mPercentageSeekSet = false;
            log.i("Seeking to ", Float.valueOf(pcge), "% Max: ", Float.valueOf(100F),
                " with media player: ", mMediaPlayer);

            // Cap the seek at 100%
            float capped = Math.min(pcge, 100);

            int pos = (int) (capped * mMediaPlayer.getDuration() / 100F);
            log.d("Seeking to ", Integer.valueOf(pos), "ms", " with media player: ", mMediaPlayer);
            seekToMillis(pos);
        } else {
            if (mSeekSet) {
                log.d("Asked to seek while trying to restore state, updating");

                // Try updating it
                mSavedMillisSeek = (int) (pcge * mSavedDurationMillis / 100F);
            } else {
                log.d("Asked to seek while not playing, saving off the seek");
                // Kept as a percentage because the duration is unknown until the player is
                // prepared. maybeSeekIfPrepared applies it later.
                mSavedPercentageSeek = pcge;
                mPercentageSeekSet = true;
            }
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        new MediaPlayerCommand(mp) {
                @Override
                protected void act(MediaPlayer player) {
                    log.i("Media player: ", player, " prepared - now at ",
                        Integer.valueOf(mp.getCurrentPosition()));

                    mPrepared = true;
                    // The saved seek is applied before start, so playback begins at the restored
                    // position rather than at 0.
                    maybeSeekIfPrepared();

                    if (mUserWantsUsToPlay) {
                        log.i("starting MediaPlayer: ", mp, " as prepared");
                        try {
                            mp.start();
                        } catch (IllegalStateException e) {
                            log.exception("Exception starting MediaPlayer: " + mp,
                                    e);
                        }
                    }

                    maybeStartUpdatingUi();
                }
            }.runOnUiThread();
    }

    /**
     * Get the total length of the message
     *
     * @return Length in seconds
     */
    private float getDurationSeconds() {
        log.d("getDurationSeconds");
        return getDurationMillis() / (float) MSEC_PER_SEC;
    }

    private int getDurationMillis() {
        log.d("getDurationMillis");
        // Stays 0 unless the player is prepared or a restore has saved a duration.
        int duration = 0;
        if (mPrepared) {
            log.d("media player: ", mMediaPlayer, " is prepared");
            duration = mMediaPlayer.getDuration();
        } else if (mSeekSet) {
            log.d("seeking so return saved duration");
            duration = mSavedDurationMillis;
        }

        return duration;
    }

    /**
     * Get the progress of the play back expressed in a percentage. The
     * percentage used to restore a player which can be very useful in the same
     * way as seconds but has the advantage of not having to worry about
     * streaming files.
     *
     * @return Progress of the play back as a percentage
     */
    public float getProgressPercentage() {
        log.d("getProgressPercentage");
        float previousProgressPercentage;
        float duration;

        // A pending percentage seek is reported as is, so the UI shows the requested position
        // before playback starts.
        if (mPercentageSeekSet) {
            log.d("save percentage seek");
            previousProgressPercentage = mSavedPercentageSeek;
        } else {
            log.d("calculate percentage");
            duration = getDurationSeconds();

            // Avoids dividing by zero while the duration is unknown.
            if (duration == 0) {
                previousProgressPercentage = 0F;
            } else {
                // Otherwise work out from in seconds
                previousProgressPercentage = (getProgressSeconds() / duration * 100F);
            }
        }
        return previousProgressPercentage;
    }

    /**
     * Get the progress of the play back in seconds
     *
     * @return Progress of the play back in seconds
     */
    public float getProgressSeconds() {
        log.d("getProgressSeconds");
        return getProgressMillis() / (float) MSEC_PER_SEC;
    }

    private int getProgressMillis() {
        log.d("getProgressMillis");

        // While a seek is in flight, the target is reported so the UI does not jump back to the
        // old position before onSeekComplete clears mSeeking.
        if (mSeeking) {
            log.d("We're seeking so report the target seek position");
            mCurrentPosition = mSeekingTo;
            mBaseTime = 0;
        } else if (mPrepared && !mMediaPlayer.isPlaying()) {
            mBaseTime = 0;
        } else if (mediaPlayerProgressValid()) {
            long now = System.currentTimeMillis();

            // The first call after a reset only records a base; later calls add the elapsed
            // wall-clock time. For example, a base of 2000 ms taken 1500 ms ago reports 3500 ms,
            // then that is clamped to 0..duration. Pausing or seeking zeroes mBaseTime, so the
            // next estimate restarts from mCurrentPosition.
            if (mBaseTime > 0) {
                // Use the time to estimate where the media player has got to
                mCurrentPosition = mBasePosition + (int) (now - mBaseTime);
                log.d("Using time to estimate position of ", Integer.valueOf(mCurrentPosition));
            } else {
                // Setup the position and time
                mBasePosition = mCurrentPosition;
                mBaseTime = now;
            }

            mCurrentPosition = Math.min(mCurrentPosition, mMediaPlayer.getDuration());
            mCurrentPosition = Math.max(mCurrentPosition, 0);

            log.d("Adjusted pos ", Integer.valueOf(mCurrentPosition));
        } else {
            // Likely media player is still initializing - report saved value
            if (mSeekSet) {
                log.d("media player initializing - report saved value");
                mCurrentPosition = mSavedMillisSeek;
            } else {
                log.d("not playing and not restoring so report 0");
                mCurrentPosition = 0;
            }
        }

        return mCurrentPosition;
    }

    private boolean mediaPlayerProgressValid() {
        // The duration can still read 0 just after preparing. Clamping to it would pin the
        // position at 0.
        boolean isValid = mPrepared && mMediaPlayer.getDuration() != 0;
        log.d("mediaPlayerProgressValid ", mMediaPlayer, " ", Boolean.valueOf(isValid));
        return isValid;
    }

    @Override
    public boolean onError(MediaPlayer mp, final int what, final int extra) {
        log.e("Error occurred for media player: ", mp);
        new MediaPlayerCommand(mp) {
                @Override
                protected void act(MediaPlayer player) {
                    if (what == MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK) {
                        log.e("Media player", player, " error: not valid for progressive playback");
                        // Cleanup clears mUserWantsUsToPlay, and play sets it again. This error
                        // and a server death with a complete file are retried with a fresh
                        // file-based player. Every other error is reported as a failure.
                        cleanUpAndThrowAwayMediaPlayer();
                        play();
                    } else if (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED) {
                        if (mVoicemail.isComplete()) {
                            log.w("Media server died for: ", player, " but have voicemail already");
                            cleanUpAndThrowAwayMediaPlayer();
                            play();
                        } else {
                            log.e("Media player error: server died");
                            cleanUpAndReportPlaybackFailed();
                        }
                    } else if (what == MediaPlayer.MEDIA_ERROR_UNKNOWN) {
                        log.e("Media player: ", mp, " error: unknown error");
                        cleanUpAndReportPlaybackFailed();
                    } else {
                        log.e("Media player: ", mp, " error with unknown code: " + what);
                        cleanUpAndReportPlaybackFailed();
                    }

                    log.e("MediaPlayer: ", mp, " error extra: " + extra);
                }
            }.runOnUiThread();

        updateUiOnUiThread();

        // Returning true marks the error as handled, so MediaPlayer does not go on to call
        // onCompletion for it.
        return true;
    }

    private void cleanUpAndReportPlaybackFailed() {
        log.i("Cleaning up and reporting playback failed");

        // Posted because cleanup asserts the UI thread, and this is also reached from download
        // callbacks running on other threads.
        mHandler.post(() -> {
                log.w("Playback failed, cleaning up");
                cleanUpAndThrowAwayMediaPlayer();

                if (mListener != null) {
                    log.i("Notifying our listener that playback failed");
                    mListener.onPlaybackFailed();
                }
            });
    }

    private void cleanUpAndThrowAwayMediaPlayer() {
        log.i("Cleaning up and throwing away MediaPlayer");
        // This mutates state shared with UI-thread code and has no locking, so it must run on the
        // handler's thread.
        assertOnUiThread();
        mBaseTime = 0;
        mBasePosition = 0;
        mCurrentPosition = 0;
        mUserWantsUsToPlay = false;
        mPrepared = false;
        mPrepareCalled = false;
        mPlayingFromFile = false;
        mSeekSet = false;
        mSavedMillisSeek = 0;
        mSavedDurationMillis = 0;
        mSeeking = false;
        mSeekingTo = 0;

        // Download events go back to UI-only refreshes once no player is waiting on the file. The
        // percentage-seek fields are not cleared here, so a pending percentage seek outlives the
        // player.
        mVoicemail.setDownloadProgressListener(BACKGROUND_PROGRESS_LISTENER);

        if (mMediaPlayer != null) {
            log.i("Shutting down media player: ", mMediaPlayer);
            mMediaPlayer.release();
            mMediaPlayer = null;
        }

        updateUiOnUiThread();
    }

    private void assertOnUiThread() {
        if (mHandler.getLooper().getThread() != Thread.currentThread()) {
            throw new AssertionError(
                    "This method should only be called from the UiThread");
        }
    }

    @Override
    public void onCompletion(MediaPlayer player) {
        log.d("onCompletion");
        // The listener is told before the command runs, even if the player has since been
        // replaced.
        mListener.onPlaybackComplete();
        new MediaPlayerCommand(player) {
                @Override
                protected void act(MediaPlayer player) {
                    log.i("Media player: ", player, " is complete, throwing it away");
                    mUserWantsUsToPlay = false;
                    cleanUpAndThrowAwayMediaPlayer();
                }
            }.runOnUiThread();
    }

    /**
     * Translate a percentage to seconds taking into account whether the
     * media player has been prepared yet
     *
     * @param ge Percentage to translate e.g. 10 is 10%
     * @return Seconds, or 0 if the media player is not prepared
     */
    public float percentageToSeconds(float ge) {
        log.d("percentageToSeconds: ", Float.valueOf(ge));
        float secs;
        if (mPrepared) {
            // If we're prepared we can use the voicemail length and percentage
            // to work out the time
            log.d("prepared, so calculate");
            // For example, 25% of a 80000 ms duration gives 20 seconds.
            secs = ((ge * mMediaPlayer.getDuration() / MSEC_PER_SEC) / 100F);
        } else {
            secs = 0F;
        }
        return secs;
    }

    public boolean isBuffering() {
        log.d("isBuffering");
        boolean isBuffering;
        boolean fileSizeKnown = mVoicemail.isFileSizeKnown();
        // Buffering is reported only while the user wants playback.
        boolean waitingForMediaPlayer = mPrepareCalled && !mPrepared;
        boolean waitingForMorePlayableData =
                mUserWantsUsToPlay && !mVoicemail.isComplete();
        isBuffering = mUserWantsUsToPlay &&
                (!fileSizeKnown ||
                        waitingForMediaPlayer ||
                        waitingForMorePlayableData);

        return isBuffering;
    }

    public void stop() {
        log.d("stopping: ", mMediaPlayer);
        // stop is only legal on a prepared player, so unprepared players are just released.
        if (mPrepared) {
            mMediaPlayer.stop();
        }
        cleanUpAndThrowAwayMediaPlayer();
    }

    private abstract class MediaPlayerCommand implements Runnable {
        final MediaPlayer mMediaPlayerAtCreation;

        private MediaPlayerCommand(MediaPlayer mp) {
            mMediaPlayerAtCreation = mp;
        }

        @Override
        public final void run() {
            // Only act if we're still referring to media player
            // NOTE no need for synchronisation here as this method is
            // run on the UI thread
            if (mMediaPlayerAtCreation == mMediaPlayer) {
                log.d("MediaPlayer still active, acting");
                act(mMediaPlayer);
            } else {
                log.i("Not acting on MediaPlayer -- it's no longer active");
                mMediaPlayerAtCreation.release();
            }
        }

        public void runOnUiThread() {
            mHandler.post(this);
        }

        protected abstract void act(MediaPlayer player);
    }

    /**
     * Provides a means of restoring a VoicemailPlayer player's state.
     */
    public static class PlayerState implements Serializable {

        private static final long serialVersionUID = 1030817190925820762L;

        public boolean mAskedToPlay;
        int mSeekMillis;
        int mDurationMillis;
        boolean mRequiresForcedSeek;

        private PlayerState(VoicemailPlayer player) {
            sPlayerStateMap.put(this, player);
        }

        @Override
        public String toString() {
            return "PlayerState { "
                   + "mAskedToPlay: " + mAskedToPlay
                   + " mSeekMillis: " + mSeekMillis
                   + " mDurationMillis: " + mDurationMillis
                   + " mRequiresForcedSeek: " + mRequiresForcedSeek
                   + " } ";
        }
    }

    /**
     * Allows the current state of the player to be taken a copy of
     *
     * @return The player's state
     */
    public PlayerState getStateCopy() {
        PlayerState state = new PlayerState(this);
        state.mAskedToPlay = isAskedToPlay();
        state.mSeekMillis = getProgressMillis();
        state.mDurationMillis = getDurationMillis();
        log.i("Asked for state copy: ", state);
        return state;
    }

    /**
     * Restore the player to a state specified returning the value returned by
     * {@link VoicemailPlayer#getStateCopy()}
     */
    public void restoreState(PlayerState playerState, VoicemailPlaybackListener listener) {
        log.i("Restoring player state");

        mListener = listener;
        // This is true when the state came from another instance or through serialization. In that
        // case the saved position has to be re-applied rather than assumed to be live.
        boolean needToSetupState = sPlayerStateMap.get(playerState) != this;

        log.i("playerState: ", Integer.valueOf(playerState.mSeekMillis), " - ",
                Boolean.valueOf(needToSetupState), " - ", Boolean.valueOf(playerState.mRequiresForcedSeek));
        if (playerState.mSeekMillis != 0) {
            if (needToSetupState || playerState.mRequiresForcedSeek) {
                log.i("Forcing a seek as part of the restoration");
                mSavedMillisSeek = playerState.mSeekMillis;
                mSavedDurationMillis = playerState.mDurationMillis;
                mSeekSet = true;
                log.d("Trying to seek to ", Integer.valueOf(mSavedMillisSeek), " / ",
                        Integer.valueOf(mSavedDurationMillis));

                // Seeking in an incomplete file is not done directly, so the listener is told the
                // download must finish first.
                if (!mVoicemail.isComplete()) {
                    mListener.onSeekRequiresDownload();
                }
            }
        }

        maybeSeekIfPrepared();

        if (playerState.mAskedToPlay) {
            // Ensure we start up again if necessary
            if (mMediaPlayer == null || !mMediaPlayer.isPlaying()) {
                log.d("Restored state for media player: ", mMediaPlayer, " was playing, restarting now");
                play();
            }
        }
    }

    /**
     * If the file is prepared then we're in a state to seek, so do it
     */
    private void maybeSeekIfPrepared() {
        log.v("Seeking if we're ready... prepared: ", Boolean.valueOf(mPrepared),
                " seek set: ", Boolean.valueOf(mSeekSet),
                " %ge set: ", Boolean.valueOf(mPercentageSeekSet));

        // A millisecond seek from a restore takes precedence over a percentage seek. Each flag is
        // cleared before seeking so the seek is not repeated.
        if (mPrepared && (mSeekSet || mPercentageSeekSet)) {
            log.v("We're ready to seek");
            if (mSeekSet) {
                log.d("We're prepared and there's a seek set, try to seek");
                mSeekSet = false;
                seekToMillis(mSavedMillisSeek);
            } else {
                log.d("We're prepared and there's a %ge seek set: ", Float.valueOf(mSavedPercentageSeek));
                mPercentageSeekSet = false;
                seekToPercent(mSavedPercentageSeek);
            }
        }
    }

    private void seekToMillis(int pos) {
        int duration = mMediaPlayer.getDuration();
        log.v("Seeking to ", Integer.valueOf(pos), " playing from file: ",
              Boolean.valueOf(mPlayingFromFile), " prepare called: ",
              Boolean.valueOf(mPrepareCalled), " duration: ", Integer.valueOf(duration));

        if (mPlayingFromFile && mPrepareCalled) {
            // Already playing from file so just seek
            log.d("Seeking while playing from file, just seek for media player: ", mMediaPlayer);
            // Cleared by onSeekComplete. While it is set, getProgressMillis reports mSeekingTo.
            mSeeking = true;
            mSeekingTo = pos;
            mMediaPlayer.seekTo(pos);
        } else {
            // Not ready to seek directly, so throw away the media player and
            // restore its state with a forced seek to the requested position
            log.w("Seeking while not playing from file or not ready with media player: ", mMediaPlayer);
            PlayerState stateCopy = getStateCopy();
            stateCopy.mRequiresForcedSeek = true;
            stateCopy.mSeekMillis = pos;
            // The state is copied before cleanup, since cleanup clears the progress and play flags
            // that the copy reads.
            cleanUpAndThrowAwayMediaPlayer();
            restoreState(stateCopy, mListener);
        }

        updateUiOnUiThread();
    }

    @Override
    public void onSeekComplete(MediaPlayer player) {
        log.d("Seek complete for media player: ", player);
        new MediaPlayerCommand(player) {
                @Override
                protected void act(MediaPlayer player) {
                    mSeeking = false;
                }
            }.runOnUiThread();
    }

    public void disconnectListener() {
        // The no-op listener lets already-posted runnables call mListener safely after the UI
        // detaches.
        mListener = NULL_LISTENER;
    }
}
