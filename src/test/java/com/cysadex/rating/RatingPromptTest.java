package com.cysadex.rating;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.RatingBar;
import android.widget.TextView;

import com.cysadex.JobTestBase;
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.host.Device;
import com.cysadex.main.ui.MainActivity;
import com.cysadex.rating.frontend.RatingActivity;

import org.junit.Test;

import java.time.Duration;
import java.time.Instant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** After enough days of use the rating prompt is raised, and the rating screen takes the answers. */
public class RatingPromptTest extends JobTestBase {
    @Test
    public void promptsAfterDaysOfUseAndTakesRating() {
        SharedPreferences prefs = Device.app().getSharedPreferences(
                NotificationChecker.RATING_PREF_NAME, Context.MODE_PRIVATE);
        // Four earlier days of use, the last one long ago: today's use is the fifth.
        prefs.edit().putInt("useCount", 4).putLong("timeOfLastUse", Instant.now().minus(Duration.ofDays(3)).toEpochMilli()).commit();

        MainActivity main = loginToMain("2425550100", "alice2024");
        assertTrue(Device.waitFor(() -> prefs.getInt("useCount", 0) == 5, 10000));
        // Opening the main screen again the same day is no new day of use.
        Device.waitFor(() -> false, 300);
        assertEquals(5, prefs.getInt("useCount", 0));
        NotificationManager notifications = Device.app().getSystemService(NotificationManager.class);
        assertNotNull(shadowOf(notifications).getNotification(401));
        assertTrue(Device.waitFor(() -> main.findViewById(R.id.toolbarRating).getVisibility() == View.VISIBLE, 5000));

        click(R.id.toolbarRating);
        // Turning the phone brings the question back over the new main screen.
        Device.front().recreate();
        screen(MainActivity.class);
        dialogButton(Dialog.BUTTON_POSITIVE);
        RatingActivity rating = screen(RatingActivity.class);
        // The user's answer on the first (overall) question: five stars.
        RatingBar overall = rating.getWindow().getDecorView().findViewWithTag(
                com.cysadex.rating.frontend.RatingFragmentManager.RatingQuestion.OVERALL);
        tapAt(overall, 0.95f);
        assertEquals(5f, overall.getRating(), 0.01f);
        type(R.id.ratingCommentTextBox, "Clear calls, quick chat");
        // While the comment box has the keyboard, Submit is hidden; Done puts the keyboard away.
        assertFalse(view(R.id.rating_submit_button).isShown());
        ((TextView) view(R.id.ratingCommentTextBox)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        Device.settle();
        click(R.id.rating_submit_button);
        // Five stars overall: the Play Store is offered; the user declines.
        assertNotNull(dialog());
        dialogButton(Dialog.BUTTON_NEGATIVE);
        MainActivity back = screen(MainActivity.class);
        assertTrue(Device.waitFor(() -> prefs.getBoolean("wasFeedbackSent", false), 5000));
        assertTrue(prefs.getBoolean(NotificationChecker.NOTIF_INTERACTED_WITH, false));
        assertEquals(0, prefs.getInt("useCount", -1));
        // Feedback sent: the icon goes once the main screen is back.
        assertTrue(Device.waitFor(() -> back.findViewById(R.id.toolbarRating).getVisibility() != View.VISIBLE, 5000));
    }

    private static void tapAt(View view, float fraction) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() * fraction;
        float y = at[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        Device.settle();
    }
}
