package com.cysadex.meeting;

import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.host.Device;
import com.cysadex.meeting.frontend.ScheduleMeetingActivity;
import com.cysadex.meeting.frontend.ScheduledMeetingsListActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

public class ExploreScheduleTest extends MeetingJobTestBase {
    @Test
    public void explore() throws Exception {
        ShadowLog.stream = System.out;
        mainScreen();
        meetingsTab();
        press(R.id.schedule_meeting_button);
        screen(ScheduleMeetingActivity.class);
        Device.waitFor(() -> false, 2000);
        System.out.println("SCHED " + Device.visibleText());
        press(R.id.topic_cell);
        Dialog d = ShadowDialog.getLatestDialog();
        EditText t = d.findViewById(R.id.text);
        t.setText("Budget review");
        tapText("OK");
        System.out.println("SCHED2 " + Device.visibleText());
        press(R.id.schedule_button);
        Device.waitFor(() -> false, 5000);
        System.out.println("FRONT3 " + Device.front() + "\n" + Device.visibleText());
        press(R.id.scheduled_meetings_button);
        screen(ScheduledMeetingsListActivity.class);
        Device.waitFor(() -> false, 3000);
        System.out.println("LIST " + Device.visibleText());
        android.view.View item = Device.front().findViewById(R.id.meeting_topic);
        tapRow(item);
        choose("Edit");
        screen(ScheduleMeetingActivity.class);
        press(R.id.topic_cell);
        d = ShadowDialog.getLatestDialog();
        t = d.findViewById(R.id.text);
        t.setText("Budget review (moved)");
        tapText("OK");
        press(R.id.schedule_button);
        screen(ScheduledMeetingsListActivity.class);
        Device.waitFor(() -> false, 3000);
        System.out.println("LIST2 " + Device.visibleText());
        item = Device.front().findViewById(R.id.meeting_topic);
        tapRow(item);
        choose("Delete");
        Device.waitFor(() -> false, 3000);
        System.out.println("LIST3 " + Device.visibleText());
    }
}
