package com.cysadex.meeting;

import android.content.ClipboardManager;
import android.content.Context;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;

import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.host.Device;
import com.cysadex.meeting.frontend.InviteMeetingParticipantsActivity;
import com.cysadex.stubs.cp.CommPortalServer;

import org.json.JSONArray;
import org.junit.Test;

import us.zoom.sdk.StandInMeetingActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * An ad-hoc meeting from the Meetings tab: its ID from CommPortal, its link shared, a name
 * that is no chat contact refused as an invitee, Bob picked from the suggestions and invited, the
 * meeting started once he joins.
 */
public class CreateMeetingTest extends MeetingJobTestBase {
    @Test
    public void createShareAndStartMeeting() throws Exception {
        bobOnline();
        mainScreen();
        aliceOnline();
        meetingsTab();
        press(R.id.create_meeting_button);
        screen(InviteMeetingParticipantsActivity.class);

        tapText("Share link");
        drawn();
        org.junit.Assert.assertTrue(Device.waitFor(() -> view(R.id.copy_url_button).isEnabled(), 20000));
        press(R.id.copy_url_button);
        JSONArray made = new JSONArray(CommPortalServer.current().subscriber(ALICE).meetingsJson());
        String id = made.getJSONObject(made.length() - 1).getString("ID");
        ClipboardManager clipboard = (ClipboardManager) Device.app().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("https://localhost/j/" + id, String.valueOf(clipboard.getPrimaryClip().getItemAt(0).getText()));

        tapText("Chat contacts");
        drawn();
        type(R.id.contactEntryBox, "bob");
        press(R.id.invite_button);
        waitForText("bob is not one of your chat contacts and cannot be invited.");
        tapText("OK");
        type(R.id.contactEntryBox, "");

        // Part of Bob's name typed as a keyboard types it: tapped, his suggestion is the invitee
        MultiAutoCompleteTextView box = view(R.id.contactEntryBox);
        Device.tap(box);
        box.onCreateInputConnection(new EditorInfo()).commitText("Bo", 1);
        assertTrue("no suggestions", Device.waitFor(box::isPopupShowing, 10000));
        pause(1000);
        Device.tap(shadowOf(Device.app()).getLatestListPopupWindow().getListView().getChildAt(0));
        pause(1000);
        assertTrue(Device.waitFor(() -> box.getText().toString().contains("Bob Baker"), 10000));
        // A letter typed right after his chip is kept, set off from the chip, and can be deleted
        box.setSelection(box.getText().getSpanEnd(box.getText().getSpans(0, box.length(), ClickableSpan.class)[0]));
        box.onCreateInputConnection(new EditorInfo()).commitText("H", 1);
        assertTrue(box.getText().toString().startsWith("Bob Baker \n H"));
        box.onCreateInputConnection(new EditorInfo()).deleteSurroundingText(1, 0);
        // A second chip (a chat room's address typed in, then cleared from the text), taken off
        // again by backspaces (the one before last highlights it): the letters typed next stay
        // together and are what the suggestions search for
        String room = "chatroom-crew@conference.127.0.0.1";
        box.setSelection(box.length());
        box.onCreateInputConnection(new EditorInfo()).commitText(room, 1);
        box.onEditorAction(EditorInfo.IME_ACTION_NEXT);
        pause(1000);
        assertEquals(2, box.getText().getSpans(0, box.length(), ClickableSpan.class).length);
        box.setSelection(box.length());
        box.onCreateInputConnection(new EditorInfo()).deleteSurroundingText(room.length(), 0);
        for (int i = 0; i < 4 && box.getText().getSpans(0, box.length(), ClickableSpan.class).length == 2; i++) {
            box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
            box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
        }
        assertEquals(1, box.getText().getSpans(0, box.length(), ClickableSpan.class).length);
        for (String letter : new String[] {"B", "o"}) {
            box.onCreateInputConnection(new EditorInfo()).commitText(letter, 1);
        }
        assertTrue(box.getText().toString(), box.getText().toString().endsWith("Bob Baker \n Bo"));
        assertTrue("no suggestions", Device.waitFor(box::isPopupShowing, 10000));
        pause(1000);
        ListView suggestions = shadowOf(Device.app()).getLatestListPopupWindow().getListView();
        assertEquals("Bob Baker", ((TextView) suggestions.getChildAt(0).findViewById(android.R.id.text1)).getText().toString());
        box.onCreateInputConnection(new EditorInfo()).deleteSurroundingText(2, 0);
        press(R.id.invite_button);
        bobGets("Invite", id);

        // Once Bob accepts and joins, the meeting starts
        bobSends("Accept", id, false);
        bobSends("Joined", id, false);
        screen(StandInMeetingActivity.class);
        waitForText("Meeting " + id.substring(0, 3) + " " + id.substring(3, 6) + " " + id.substring(6));
    }
}
