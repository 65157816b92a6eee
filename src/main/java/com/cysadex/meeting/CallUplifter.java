package com.cysadex.meeting;

import com.cysadex.call.TrackedCall;
import com.cysadex.log.Logger;

/**
 * Implements MeetingInterface.MeetingUpliftAttempt so that an uplift that is in progress can be cancelled. Once a
 * meeting ID arrives, the matching meeting uplifts the call unless the attempt has been cancelled.
 */
class CallUplifter implements MeetingInterface.MeetingUpliftAttempt, MeetingCallback
{
    private static final Logger log = new Logger(CallUplifter.class);

    /**
     * Guards mIsCancelled and mMeeting together, so both are read and written as one step.
     */
    private final Object mCancelLock = new Object();
    private boolean mIsCancelled;

    private Meeting mMeeting;

    private final String mImAddress;
    private final TrackedCall mCall;
    private final MeetingProcessor mProcessor;
    private final MeetingCallback mUpliftInitiatorCallback;

    CallUplifter(String imAddress, MeetingCallback upliftInitiatorCallback, TrackedCall call, MeetingProcessor processor)
    {
        mImAddress = imAddress;
        mUpliftInitiatorCallback = upliftInitiatorCallback;
        mCall = call;
        mProcessor = processor;
    }

    public void cancel()
    {
        log.i("Cancelled call uplift attempt to ", mImAddress);

        Meeting meeting;
        synchronized (mCancelLock)
        {
            mIsCancelled = true;
            meeting = mMeeting;
        }

        // Cancel the meeting outside of mCancelLock.
        if (meeting != null)
        {
            meeting.cancel();
        }
    }

    public boolean isCancelled()
    {
        synchronized (mCancelLock)
        {
            return mIsCancelled;
        }
    }

    @Override
    public void onSuccess(String meetingId)
    {
        // Get an existing meeting from a meeting ID.
        Meeting meeting = mProcessor.getMeeting(meetingId);

        synchronized (mCancelLock)
        {
            // Java locks are reentrant, so taking mCancelLock again inside isCancelled does not
            // block.
            boolean isCancelled = isCancelled();

            log.i("Got meeting ID to uplift call from ", mImAddress, " to ", meetingId, " is cancelled? ", isCancelled);

            // Clearing the local meeting too prevents the uplift below.
            if (isCancelled)
            {
                meeting = null;
                mMeeting = null;
            }
            else
            {
                mMeeting = meeting;
            }
        }

        // Initiate the call uplift outside the cancel lock.
        if (meeting != null)
        {
            meeting.upliftCall(mImAddress, mUpliftInitiatorCallback, mCall);
        }
    }

    @Override
    public void onFailure(MeetingError error)
    {
        // Failures go straight to the initiator, whether or not the attempt was cancelled.
        mUpliftInitiatorCallback.onFailure(error);
    }
}
