package com.cysadex.vm.frontend;

import android.app.Dialog;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupMenu;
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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.junit.Assert.assertTrue;

/** The way to Alice's voicemail and fax lists, as she goes there, and what she sees in them (on a phone-sized screen). */
@Config(qualifiers = "w360dp-h760dp")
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
        frames(30);
    }

    /** Lets the display run for a number of frames (16 ms each), which moves animations (a row expanding, the pager sliding) on. */
    static void frames(int count) {
        Device.waitFor(() -> false, 16L * count);
    }

    /** The list on the phone screen's current page (or of the front screen, when it has no pages). */
    static ListView pageList() {
        ViewPager pager = Device.front().findViewById(R.id.fragment_phone_view_pager);
        if (pager == null) {
            return Device.front().findViewById(android.R.id.list);
        }
        View page = ((PhoneFragmentPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem()).getView();
        return page.findViewById(android.R.id.list);
    }

    /** The row of the current page's list whose shown text contains the given text, scrolling to it and waiting for it. */
    static View row(String text) {
        return row(text, false);
    }

    /** As row(text); with opens, only a message's row (one that has a drop-down), not a report naming the same person. */
    static View row(String text, boolean opens) {
        View[] found = new View[1];
        int[] scroll = {0};
        assertTrue("no row '" + text + "' in " + Device.visibleText(), Device.waitFor(() -> {
            ListView list = pageList();
            for (int i = 0; i < list.getChildCount(); i++) {
                if (shownText(list.getChildAt(i)).contains(text)
                        && (!opens || list.getChildAt(i).findViewById(R.id.call_log_dropdown_call_button) != null)) {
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

    /**
     * The row with the text, opened: scrolled to the top of the list (clear of the button floating
     * over the list's foot), tapped (unless open already) and its drop-down slid out.
     */
    static View expand(String text) {
        View row = row(text, true);
        pageList().setSelectionFromTop(pageList().getPositionForView(row), 0);
        frames(3);
        row = row(text, true);
        if (!row.findViewById(R.id.call_log_dropdown_call_button).isShown()) {
            Device.tap(row);
        }
        View[] open = new View[1];
        assertTrue("row '" + text + "' opens", Device.waitFor(() -> {
            frames(5);
            open[0] = row(text, true);
            View call = open[0].findViewById(R.id.call_log_dropdown_call_button);
            return call.isShown() && call.getHeight() > 1;
        }, 10000));
        return open[0];
    }

    /**
     * Opens the row with the text, opens its "more" menu and picks the item, as a tap on it does.
     * (The list reloads when a row opened marks its message heard; a tap then may meet a row on its
     * way out, and is made again, as a person would.)
     */
    static void moreAction(String text, int item) {
        PopupMenu before = ShadowPopupMenu.getLatestPopupMenu();
        for (int tries = 0; tries < 5 && ShadowPopupMenu.getLatestPopupMenu() == before; tries++) {
            tapIn(expand(text), R.id.voicemail_dropdown_more_button);
        }
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        assertTrue("a menu for '" + text + "'", menu != before);
        assertTrue(menu.getMenu().findItem(item).isVisible());
        assertTrue(menu.getMenu().performIdentifierAction(item, 0));
        Device.settle();
    }

    /**
     * Taps a view of a row where it shows: at a point of it that nothing (such as the button
     * floating over the list) covers.
     */
    static void tapIn(View row, int id) {
        View view = row.findViewById(id);
        assertNotNull(view);
        view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
        Device.settle();
        int[] at = new int[2];
        view.getLocationInWindow(at);
        View root = view.getRootView();
        for (int step = 0; step < 16; step++) {
            float x = at[0] + view.getWidth() * (1 + 2 * (step % 4)) / 8f;
            float y = at[1] + view.getHeight() * (1 + 2 * (step / 4)) / 8f;
            if (topmost(root, x, y) == view) {
                long now = SystemClock.uptimeMillis();
                MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
                MotionEvent up = MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0);
                root.dispatchTouchEvent(down);
                root.dispatchTouchEvent(up);
                down.recycle();
                up.recycle();
                Device.settle();
                return;
            }
        }
        fail("nowhere to tap " + view);
    }

    /** The clickable view a touch at the point reaches first (the last drawn that holds it), or null. */
    private static View topmost(View view, float x, float y) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        if (!view.isShown() || x < at[0] || y < at[1] || x >= at[0] + view.getWidth() || y >= at[1] + view.getHeight()) {
            return null;
        }
        if (view instanceof ViewGroup) {
            for (int i = ((ViewGroup) view).getChildCount() - 1; i >= 0; i--) {
                View hit = topmost(((ViewGroup) view).getChildAt(i), x, y);
                if (hit != null) {
                    return hit;
                }
            }
        }
        return view.isClickable() ? view : null;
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

    /** The first shown text view in a view whose text is the given one. */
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

    /** All the shown text in a view, one piece per line. */
    static String shownText(View view) {
        if (!view.isShown()) {
            return "";
        }
        if (view instanceof TextView) {
            return ((TextView) view).getText() + "\n";
        }
        StringBuilder text = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                text.append(shownText(((ViewGroup) view).getChildAt(i)));
            }
        }
        return text.toString();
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
