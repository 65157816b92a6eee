package com.cysadex.meeting;

import com.cysadex.im.frontend.IMRecipient;

import java.util.ArrayList;
import java.util.Set;

/**
 * Meeting operations. Results that arrive asynchronously come back through the callback interfaces
 * below, and failures go to MeetingErrorCallback.onFailure.
 */
public interface MeetingInterface
{
    /*****************/
    /* Start a Meeting */
    /*****************/

    /**
     * Request a new Ad-Hoc meeting.
     * @param callback
     */
    void createMeeting(MeetingCallback callback);

    /*********************************/
    /* Interact with a Meeting Object */
    /*********************************/

    /**
     * Cancel the meeting.
     * @param meetingId
     */
    void cancelMeeting(String meetingId);

    /**
     * Tells us if we are in the given meeting.
     * @param meetingId
     */
    boolean isInMeeting(String meetingId);

    /**
     * Tells us if we are engaged with a meeting or joining a meeting.
     * @return true if we're in a meeting or trying to join one, false if not
     */
    boolean isInMeeting();

    /**
     * Tells us if we are in a meeting or in the waiting room.
     */
    boolean isInMeetingOrWaitingRoom();

    /**
     * Tells us the meeting ID of the most recent meeting.
     *
     * @return the current meeting id
     */
    String getCurrentMeetingId();

    /**
     * Tells us if the most recently joined meeting is the current meeting.
     *
     * @return true if the most recently joined meeting is the current meeting
     */
    boolean isCurrentMeeting();

    /**
     * Tells us if the meeting is currently locked.
     *
     * @return true if the most recently joined meeting is locked
     */
    boolean isCurrentMeetingLocked();

    /***************************/
    /* Change Meeting Contents */
    /***************************/

    /**
     * Invite a single recipient into the specified Meeting.
     * @param meetingId
     * @param recipient
     */
    void dialOut(String meetingId, IMRecipient recipient);

    /**
     * Invite multiple recipients into the specified meeting.
     * @param meetingId
     * @param recipients
     */
    void inviteParticipants(String meetingId, Set<IMRecipient> recipients);

    /**
     * Get a handle on a particular outstanding dialOut
     * @param dialOutId - The ID of the dialOut instance to be returned
     * @return the dialOut instance
     */
    DialOut getDialOut(String dialOutId);

    /**
     * Cancel a particular dialout.
     * @param dialOutId
     */
    void cancelDialOut(String dialOutId);

    /**
     * Upgrades a call to a meeting.
     *
     * Can be aborted with {@link MeetingUpliftAttempt#cancel}.
     *
     * @param imAddress
     * @param callId
     * @param callback
     * @return An object which can be used to cancel the upliftCall operation.
     */
    MeetingUpliftAttempt upliftCall(String imAddress, Integer callId, MeetingCallback callback);

    /**
     * Handle returned by upliftCall. cancel may be called before or after the meeting is known;
     * CallUplifter handles both orders.
     */
    interface MeetingUpliftAttempt
    {
        /**
         * Stops the uplift if it has not started yet, or cancels the meeting if it is already
         * known.
         */
        void cancel();
        /**
         * True once cancel has been called.
         */
        boolean isCancelled();
    }

    /**********************************/
    /* Start Methods for Scheduled Conferences */
    /**********************************/

    /**
     * Join or start a scheduled conference.
     * @param SM_id
     */
    void joinScheduledMeeting(String SM_id);

    /**
     * @param SM_id
     * @return a ScheduledMeeting Object representing the meeting
     */
    ScheduledMeetingInterface getScheduledMeeting(String SM_id);

    /**
     * Asynchronously gets the list of scheduled meetings
     @param callback
     */
    void getScheduledMeetings(ScheduledMeetingsCallback callback);

    /**
     * Schedule/Edit the scheduled meeting.
     * @param meeting
     * @param callback
     */
    void scheduleMeeting(ScheduledMeetingInterface meeting, ScheduleMeetingCallback callback);
    /**
     * Uses the same callback type as scheduleMeeting, so a successful edit also returns the
     * meeting.
     */
    void editScheduledMeeting(ScheduledMeetingInterface meeting, ScheduleMeetingCallback callback);

    /**
     * Cancels the scheduled meeting
     * @param SM_id
     */
    void cancelScheduledMeeting(String SM_id, CancelScheduledMeetingCallback callback);

    /**
     * For returning to the current meeting.
     */
    void returnToMeeting();

    /*************/
    /* Callbacks */
    /*************/

    /**
     * A callback for meeting operations that can fail.
     */
    interface MeetingErrorCallback
    {
        /**
         * @param error
         */
        void onFailure(MeetingError error);

    }

    /**
     * The callback for schedule and edit.
     */
    interface ScheduleMeetingCallback extends MeetingErrorCallback
    {
        /**
         * Receives the meeting that was scheduled or edited.
         */
        void onSuccess(ScheduledMeetingInterface meeting);
    }


    /**
     * The callback for cancelling a scheduled meeting.
     */
    interface CancelScheduledMeetingCallback extends MeetingErrorCallback
    {
        /**
         * Success carries no result; failures go to onFailure.
         */
        void onSuccess();
    }

    /**
     * The callback for getting the list of scheduled meetings.
     */
    interface ScheduledMeetingsCallback extends MeetingErrorCallback
    {
        /**
         * Receives the scheduled meetings from getScheduledMeetings.
         */
        void onSuccess(ArrayList<ScheduledMeetingInterface> meetings);
    }
}
