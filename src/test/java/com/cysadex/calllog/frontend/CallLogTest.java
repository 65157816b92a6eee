package com.cysadex.calllog.frontend;

import android.app.Notification;
import android.app.NotificationManager;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.text.format.DateUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cysadex.call.CallsJobTestBase;
import com.cysadex.call.frontend.InAudioCallActivity;
import com.cysadex.call.frontend.SingleCallAnswerLockScreen;
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.host.Device;
import com.cysadex.main.ui.MainActivity;
import com.cysadex.pjsip.PJSUA;
import com.cysadex.settings.frontend.SettingsActivity;
import com.cysadex.stubs.cp.CommPortalServer;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The call log from CommPortal's call lists: viewed, refreshed, a call back, cleared; calls answered, declined and missed, with a missed call's notification. */
@Config(qualifiers = "w360dp-h760dp")
public class CallLogTest extends CallsJobTestBase {
    @Test
    public void viewCallBackClearAndMissedCall() throws Exception {
        mainScreen(ALICE, "alice2024");
        tab("Phone");
        Device.tap(text("Call history"));
        row("Dan Diver");
        row("Nassau Clinic");

        // A call answered elsewhere shows once the list is pulled down, which refreshes it from CommPortal.
        CommPortalServer.current().subscriber(ALICE).addCall("AnsweredCalls", "2425550133", "Carl Cook", 30);
        CommPortalServer.current().subscriber(ALICE).addCall("AnsweredCalls", "2425550144", "", 30);
        pull();
        row("Carl Cook");
        // 2425550144 has no contact and no name, so its row shows no detail; its time still ends the line.
        View time = ((View) text("2425550144").getParent()).findViewById(R.id.time_label);
        assertEquals(((View) time.getParent()).getWidth(), time.getRight());

        // Call Dan back from his row's drop-down; the call made shows as dialled as soon as it ends.
        nextSecond();
        long since = System.currentTimeMillis();
        Device.tap(text("2425550177 - Mobile"));
        View row = (View) text("2425550177 - Mobile").getParent();
        while (row.findViewById(R.id.call_log_dropdown_call_button) == null) row = (View) row.getParent();
        Device.tap(row.findViewById(R.id.call_log_dropdown_call_button));
        screen(InAudioCallActivity.class);
        assertTrue(Device.visibleText().contains("2425550177") || Device.visibleText().contains("Dan Diver"));
        click(R.id.hangupButton);
        screen(MainActivity.class);
        assertRow("Dan Diver", 2, since);

        // Clearing asks first: cancelled, the history stays; confirmed, it goes.
        menu(R.id.call_log_clear);
        Device.tap(text("Cancel"));
        row("Carl Cook");
        menu(R.id.call_log_clear);
        Device.tap(text("OK"));
        waitText("You have no call history.");
        assertFalse(Device.visibleText().contains("Carl Cook"));

        // Fay's call is answered and Gus's declined on the lock screen.
        nextSecond();
        since = System.currentTimeMillis();
        farEnd("incoming 2425550145 Fay Fisher");
        screen(SingleCallAnswerLockScreen.class);
        slide(R.id.answerTrack);
        screen(InAudioCallActivity.class);
        assertTrue("answered", Device.waitFor(() -> PJSUA.getInstanceOrNull().getCallState(0) == 5, 10000));
        farEnd("hangup");
        screen(MainActivity.class);
        farEnd("incoming 2425550157 Gus Grant");
        screen(SingleCallAnswerLockScreen.class);
        slide(R.id.declineTrack);
        screen(MainActivity.class);

        // Away from the call log (in settings), Erin's call rings out unanswered: a missed-call notification.
        click(R.id.profileInToolbarPlaceholderButton);
        screen(SettingsActivity.class);
        nextSecond();
        farEnd("incoming 2425550188 Erin Eastwood");
        screen(SingleCallAnswerLockScreen.class);
        farEnd("hangup");
        assertTrue("missed-call notification", Device.waitFor(() -> missedCall() != null, 10000));
        Notification missed = missedCall();
        assertEquals("Erin Eastwood", missed.extras.getCharSequence(Notification.EXTRA_TEXT).toString().replaceAll(" at .*", ""));

        // Its tap opens the call log, and the notification goes; refreshed, it has the three calls.
        missed.contentIntent.send();
        screen(MainActivity.class);
        assertTrue(Device.waitFor(() -> missedCall() == null, 5000));
        menu(R.id.call_log_refresh);
        assertRow("Erin Eastwood", 3, since);
        assertRow("Fay Fisher", 1, since);
        assertRow("Gus Grant", 4, since);
    }

    /** Drags a finger from the top of the call log half the screen down, then lets go. */
    private static void pull() {
        ArrayList<View> lists = new ArrayList<>();
        Device.front().getWindow().getDecorView().findViewsWithText(lists, "Call log", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        View from = lists.get(0);
        int[] at = new int[2];
        from.getLocationInWindow(at);
        View root = from.getRootView();
        long start = SystemClock.uptimeMillis();
        for (int step = 0; step <= 10; step++) {
            int action = step == 0 ? MotionEvent.ACTION_DOWN : step == 10 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent event = MotionEvent.obtain(start, start + step * 20L, action, at[0] + from.getWidth() / 2f,
                    at[1] + 20 + step * root.getHeight() / 20f, 0);
            root.dispatchTouchEvent(event);
            event.recycle();
            Device.settle();
        }
    }

    /** Waits for a row of the call log itself with this name, any time and type. */
    private static void row(String name) {
        assertRow(name, 0, 0);
    }

    /** Waits for a row of the call log with this name, its type icon showing the type (1 answered, 2 dialled, 3 missed, 4 rejected), its time since then. */
    private static void assertRow(String name, int type, long since) {
        assertTrue("no call-log row for " + name + " of type " + type, Device.waitFor(() -> {
            ArrayList<View> lists = new ArrayList<>();
            Device.front().getWindow().getDecorView().findViewsWithText(lists, "Call log", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
            for (View list : lists) {
                for (int i = 0; list.isShown() && i < ((ViewGroup) list).getChildCount(); i++) {
                    View row = ((ViewGroup) list).getChildAt(i);
                    TextView label = row.findViewById(R.id.name_label);
                    if (label == null || !name.contentEquals(label.getText())) continue;
                    if (type == 0) return true;
                    String time = ((TextView) row.findViewById(R.id.time_label)).getText().toString();
                    for (long t = since - since % 60000; t <= System.currentTimeMillis(); t += 60000) {
                        if (time.equals(DateUtils.formatDateTime(Device.app(), t, DateUtils.FORMAT_SHOW_TIME))
                                && ((ImageView) row.findViewById(R.id.call_log_type)).getDrawable().getLevel() == type) return true;
                    }
                }
            }
            return false;
        }, 20000));
    }

    /** The call lists give whole seconds, and the app takes only calls that end after those it has: a second passes. */
    private static void nextSecond() {
        Device.waitFor(() -> false, 1000);
    }

    private static Notification missedCall() {
        for (StatusBarNotification n : Device.app().getSystemService(NotificationManager.class).getActiveNotifications()) {
            CharSequence title = n.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE);
            if (title != null && title.toString().contains("missed call")) return n.getNotification();
        }
        return null;
    }
}
