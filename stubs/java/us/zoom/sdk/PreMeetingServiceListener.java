// Stand-in for the Zoom SDK's PreMeetingServiceListener: results of PreMeetingService requests
// (0 = success).
package us.zoom.sdk;

import java.util.List;

public interface PreMeetingServiceListener
{
    void onListMeeting(int result, List<Long> meetingList);

    void onScheduleMeeting(int result, long meetingUniqueId);

    void onUpdateMeeting(int result, long meetingUniqueId);

    void onDeleteMeeting(int result);
}
