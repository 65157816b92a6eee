package com.cysadex.vm.frontend;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.cysadex.JobTestBase;
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.host.Device;
import com.cysadex.main.phone.PhoneFragmentPagerAdapter;
import com.cysadex.main.ui.MainActivity;
import com.cysadex.stubs.cp.CommPortalServer;
import com.cysadex.stubs.cp.Subscriber;
import com.cysadex.tutorial.frontend.TutorialActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The way to Alice's voicemail and fax lists, as she goes there, and what she sees in them. */
abstract class MessageJobTestBase extends JobTestBase {
    static final String ALICE = "2425550100";

    static Subscriber alice() {
        return CommPortalServer.current().subscriber(ALICE);
    }

    /** Logs Alice in, skips the tutorial and the password reminder, opens Phone, then the named page. */
    static void openPhonePage(String page) {
        login(ALICE, "alice2024");
        screen(TutorialActivity.class);
        click(R.id.tutorialCloseButton);
        screen(MainActivity.class);
        assertTrue(Device.waitFor(() -> find(dialogOrScreen(), "Later") != null, 15000));
        tapText("Later");
        tapText("Phone");
        tapText(page);
        // The pager slides to the page frame by frame; each drawn frame moves it on (as the display's draws do).
        ViewPager pager = Device.front().findViewById(R.id.fragment_phone_view_pager);
        for (int frame = 0; frame < 100 && pager.getScrollX() != pager.getCurrentItem() * pager.getWidth(); frame++) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            pager.computeScroll();
        }
        Device.settle();
    }

    /** The list on the phone screen's current page. */
    static ListView pageList() {
        ViewPager pager = Device.front().findViewById(R.id.fragment_phone_view_pager);
        View page = ((PhoneFragmentPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem()).getView();
        return page.findViewById(android.R.id.list);
    }

    /** The row of the current page's list whose text shows the given text, scrolling to it and waiting for it. */
    static View row(String text) {
        View[] found = new View[1];
        int[] scroll = {0};
        assertTrue("no row '" + text + "' in " + Device.visibleText(), Device.waitFor(() -> {
            ListView list = pageList();
            for (int i = 0; i < list.getChildCount(); i++) {
                if (find(list.getChildAt(i), text) != null) {
                    found[0] = list.getChildAt(i);
                    return true;
                }
            }
            if (list.getCount() > 0) {
                list.setSelection(scroll[0]++ % list.getCount());
            }
            return false;
        }, 20000));
        return found[0];
    }

    /** Taps a view of a row. */
    static void tapIn(View row, int id) {
        View view = row.findViewById(id);
        assertNotNull(view);
        Device.tap(view);
    }

    static View dialogOrScreen() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView()
                : Device.front().getWindow().getDecorView();
    }

    /** Taps the shown text of the front dialog, else of the front screen. */
    static void tapText(String text) {
        TextView view = find(dialogOrScreen(), text);
        assertNotNull("no '" + text + "' in " + Device.visibleText(), view);
        Device.tap(view);
    }

    /** The first shown text view in a view whose text is the given one (or contains it, for a row). */
    static TextView find(View view, String text) {
        if (!view.isShown()) {
            return null;
        }
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** A message as the stand-in server holds it now, or null. */
    static JSONObject serverMessage(String id) throws Exception {
        JSONArray messages = new JSONArray(alice().messagesJson());
        for (int i = 0; i < messages.length(); i++) {
            if (id.equals(messages.getJSONObject(i).getString("Id"))) {
                return messages.getJSONObject(i);
            }
        }
        return null;
    }
}
