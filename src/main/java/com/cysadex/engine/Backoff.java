package com.cysadex.engine;

import com.cysadex.log.Logger;

/**
 * Backoff keeps track of the backoff to be used.
 *
 */
public class Backoff {

    /** The current number of failures */
    private int mFailCount;
    /** The caller desription of the last failure */
    private String mLastFailureDescription;
    /** Whether the error associated with the last failure should be raised to the user */
    private boolean mLastFailureShouldRaiseError;
    /** The current number of soft failures */
    private int mSoftFailures;
    /** The number of milliseconds to sleep before the first retry */
    private final int mInitialSleep;
    /** The number of times to double the sleep period before maxing out */
    private final int mMaxDoubles;
    /** The number of attempts to make before abandoning the attempt */
    private final int mMaxFailures;
    /** The number of soft failures that correspond to one hard failure */
    private final int mSoftFailuresPerHardFailure;
    /** Whether the sleep returned by getDelay() has completed; if so, the next
     *  call to getDelay() returns 0. */
    private boolean mSleepDone;

    private final static Logger log = new Logger(Backoff.class);

    /**
     * Construct empty object
     */
    Backoff() {
        // Defaults are a 30 s first delay, doubling up to 5 times, with at most 10 hard failures.
        // Five soft failures count as one hard failure.
        mFailCount = 0;
        mMaxFailures = 10;
        mMaxDoubles = 5;
        mInitialSleep = 30000;
        mSoftFailuresPerHardFailure = 5;
        mLastFailureShouldRaiseError = false;
    }

    /** Returns a delay.  This may be one of:
     * 0    If there have been no failures, or if the sleep returned previously has been completed.
     * > 0  A number of milliseconds from now to wait before making another attempt.
     * -1   Indicating that we have tried too many times, and no more attempts should be made.
     */
    public long getDelay() {
        // A completed sleep is used up by exactly one call, which returns 0 and clears the flag.
        if (mSleepDone) {
            mSleepDone = false;
            return 0;
        } else {
            if (0 == mFailCount)
                return 0;

            // No more attempts allowed
            if (mFailCount > mMaxFailures)
                return -1;

            // The exponent is capped at mMaxDoubles, minus one. With the defaults, failure 1 gives
            // 30000 ms, 2 gives 60000, 3 gives 120000, 4 gives 240000, and 5 to 10 give 480000.
            // Failure 11 and later give -1.
            int backoffPower = mFailCount > mMaxDoubles ? mMaxDoubles : mFailCount;
            backoffPower--;
            // The long cast keeps the multiplication from overflowing int if the defaults are
            // raised.
            return ((long) mInitialSleep) * (1 << backoffPower);
        }
    }

    /** Records a failure */
    public void noteFailure(String callerDescription) {
        ++mFailCount;
        log.w("increment failure count");
        mLastFailureDescription = callerDescription;
        // Each hard failure sets this back to true. A caller that wants the error kept quiet must
        // call setLastFailureShouldRaiseError(false) after noteFailure.
        mLastFailureShouldRaiseError = true;
    }

    /**
     * Sets whether the error associated with the last failure should be
     * raised to the user
     * @param shouldRaiseError true if the error should be raised, false if not
     */
    public void setLastFailureShouldRaiseError(boolean shouldRaiseError) {
        mLastFailureShouldRaiseError = shouldRaiseError;
    }

    /** Get whether the error associated with the last failure should be raised
     *  to the user
     *  @return true if the error should be raised, false if not
     */
    public boolean isLastFailureShouldRaiseError() {
        return mLastFailureShouldRaiseError;
    }

    /** Records a successful connection to the server */
    public void noteSuccess() {
        log.d("noteSuccess");

        if (mFailCount > 0) {
            // only notify if we've failed before
            log.w("reset failure count");
        }
        mFailCount = 0;
        // Success clears soft failures too, so a partial soft count does not carry over into the
        // next run of failures.
        mSoftFailures = 0;
    }

    /** Called to record the successful completion of the sleep returned by getDelay()
     */
    public void sleepDone() {
        log.d("sleepDone");
        mSleepDone = true;
    }

    /** Called to bump the soft failure count.
     * Every time the note soft failure is called, the soft failure count is bumped up by 1.
     * When the soft failure count reaches mSoftFailuresPerHardFailure, then a failure
     * is bumped up.
     */
    public void noteSoftFailure(String callerDescription) {
        log.d("Bumping soft backoff count");
        mSoftFailures++;

        // With the default of 5, the fifth soft failure records one hard failure and the soft
        // count restarts at 0.
        if (mSoftFailures >= mSoftFailuresPerHardFailure) {
            log.w("Too many soft backoffs, bumping the real backoff count");
            noteFailure(callerDescription);
            mSoftFailures = 0;
        }
    }

    public String getLastFailureDescription() {
        return mLastFailureDescription;
    }
}
