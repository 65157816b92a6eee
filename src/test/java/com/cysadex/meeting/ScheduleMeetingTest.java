package com.cysadex.meeting;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.host.Device;
import com.cysadex.meeting.frontend.ScheduleMeetingActivity;
import com.cysadex.meeting.frontend.ScheduledMeetingsListActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Schedule two meetings, edit one, delete the other; the list read back each time. */
public class ScheduleMeetingTest extends MeetingJobTestBase {
    @Test
    public void scheduleEditAndDeleteMeetings() {
        mainScreen();
        meetingsTab();
        schedule("Budget review", null);
        // A blank topic is refused: Schedule stays off until a real topic is typed
        schedule("Team sync", "   ");
        press(R.id.scheduled_meetings_button);
        screen(ScheduledMeetingsListActivity.class);
        waitForTopics("Budget review", "Team sync");

        tapRow(row("Budget review"));
        choose("Edit");
        screen(ScheduleMeetingActivity.class);
        topic("Budget review (moved)");
        press(R.id.schedule_button);
        screen(ScheduledMeetingsListActivity.class);
        waitForTopics("Budget review (moved)", "Team sync");
        // Too long for its row, the topic is cut with a sign.
        assertTrue(((TextView) row("Budget review (moved)")).getLayout().getEllipsisCount(0) > 0);

        tapRow(row("Team sync"));
        choose("Delete");
        waitForTopics("Budget review (moved)");
    }

    /** From the Meetings tab: a new meeting with this topic, after first typing a wrong one. */
    private static void schedule(String topic, String mistake) {
        press(R.id.schedule_meeting_button);
        screen(ScheduleMeetingActivity.class);
        if (mistake != null) {
            topic(mistake);
            assertFalse(view(R.id.schedule_button).isEnabled());
        }
        topic(topic);
        assertTrue(view(R.id.schedule_button).isEnabled());
        press(R.id.schedule_button);
        assertTrue(Device.waitFor(() -> !(Device.front() instanceof ScheduleMeetingActivity), 20000));
        meetingsTab();
    }

    private static void topic(String text) {
        press(R.id.topic_cell);
        EditText field = ShadowDialog.getLatestDialog().findViewById(R.id.text);
        field.setText(text);
        tapText("OK");
    }

    /** The topics the list shows, top to bottom (the stand-in's personal meeting aside). */
    private static List<String> topics() {
        pause(500);
        List<String> topics = new ArrayList<>();
        ViewGroup list = Device.front().findViewById(R.id.recycler_view);
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            TextView topic = list.getChildAt(i).findViewById(R.id.meeting_topic);
            if (topic != null && topic.isShown() && !"Personal Meeting Room".contentEquals(topic.getText())) {
                topics.add(topic.getText().toString());
            }
        }
        return topics;
    }

    private static void waitForTopics(String... expected) {
        // Sorted: the meetings start at the same default time, so the list may show them either way
        List<String> want = new ArrayList<>(java.util.Arrays.asList(expected));
        java.util.Collections.sort(want);
        Device.waitFor(() -> sorted(topics()).equals(want), 20000);
        assertEquals(want, sorted(topics()));
    }

    private static List<String> sorted(List<String> list) {
        java.util.Collections.sort(list);
        return list;
    }

    private static View row(String topic) {
        ViewGroup list = Device.front().findViewById(R.id.recycler_view);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView field = list.getChildAt(i).findViewById(R.id.meeting_topic);
            if (field != null && topic.contentEquals(field.getText())) {
                return field;
            }
        }
        throw new AssertionError("no row " + topic + " in " + topics());
    }
}
