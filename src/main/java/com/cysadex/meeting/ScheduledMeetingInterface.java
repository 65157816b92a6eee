/*
 * Describes a scheduled meeting that can be passed between Android components as a Parcelable,
 * exposing its timing, password, video settings, audio choice and time zone.
 */
package com.cysadex.meeting;

import android.os.Parcelable;

import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;

public interface ScheduledMeetingInterface extends Parcelable {
    String getId();
    String getTopic();
    long getStartTime();
    long getEndTime();
    String getPassword();
    boolean usePersonalMeetingId();
    boolean isRecurring();
    boolean joinBeforeHost();
    boolean isHostVideoOff();
    boolean isParticipantVideoOff();
    AudioOption getAudioOption();
    String getOriginalMeetingNumber();
    String getTimeZoneId();

    /**
     * Audio choices for a scheduled meeting, each tied to the string resource that labels it.
     */
    enum AudioOption
    {
        VOIP_ONLY(R.string.schedule_meeting_audio_option_voip_only),
        TELEPHONE_ONLY(R.string.schedule_meeting_audio_option_telephone_only),
        BOTH(R.string.schedule_meeting_audio_option_both);

        /**
         * Android string resource ID shown to the user for this option.
         */
        private final int resourceId;

        AudioOption(int resourceId)
        {
            this.resourceId = resourceId;
        }

        public int getResourceId()
        {
            return resourceId;
        }
    }
}
