package com.cysadex.meeting;

import android.app.Dialog;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListPopupWindow;
import android.widget.TextView;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.cysadex.JobTestBase;
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.host.Device;
import com.cysadex.main.ui.MainActivity;
import com.cysadex.tutorial.frontend.TutorialActivity;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.json.JSONObject;
import org.junit.After;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The meeting jobs' common steps: Alice on the app, Bob on a plain Smack client in her roster. */
public abstract class MeetingJobTestBase extends JobTestBase {
    static final String ALICE = "2425550100";
    /** The chat domain the stand-ins hand out (the subscribers' data). */
    static final String DOMAIN = imDomain();
    static final String ALICE_JID = "2425550100@" + DOMAIN;
    static final String BOB_JID = "2425550111@" + DOMAIN;
    static final String PREFIX = "zoom.messaging.vendor.example:";

    private static XMPPConnection bob;
    private static PacketCollector bobInbox;

    private static String imDomain() {
        try {
            String data = new String(java.nio.file.Files.readAllBytes(
                    java.nio.file.Paths.get("stubs/server/data/subscribers/2425550100.json")), "UTF-8");
            return new JSONObject(data).getJSONObject("im").getString("domain");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static XMPPConnection connect(String user, String password, String resource) throws Exception {
        ConnectionConfiguration config = new ConnectionConfiguration(DOMAIN, 5222);
        config.setTruststorePath(System.getProperty("javax.net.ssl.trustStore"));
        config.setTruststorePassword(System.getProperty("javax.net.ssl.trustStorePassword"));
        config.setTruststoreType(System.getProperty("javax.net.ssl.trustStoreType", "PKCS12"));
        config.setSecurityMode(ConnectionConfiguration.SecurityMode.required);
        XMPPConnection connection = new XMPPConnection(config);
        connection.connect();
        connection.login(user, password, resource);
        return connection;
    }

    /**
     * Bob signs in and he and Alice are in each other's rosters (as two people who chatted before
     * would be), before the app signs Alice in.
     */
    static XMPPConnection bobOnline() throws Exception {
        bob = connect("2425550111", "bob2024pw", "phone");
        bob.getRoster().setSubscriptionMode(Roster.SubscriptionMode.accept_all);
        bobInbox = bob.createPacketCollector(new MessageTypeFilter(Message.Type.chat));
        XMPPConnection alice = connect(ALICE, "alice2024", "setup");
        alice.getRoster().setSubscriptionMode(Roster.SubscriptionMode.accept_all);
        alice.getRoster().createEntry(BOB_JID, "Bob Baker", null);
        bob.getRoster().createEntry(ALICE_JID, "Alice Archer", null);
        for (int i = 0; i < 200 && !subscribed(alice.getRoster().getEntry(BOB_JID)); i++) {
            Thread.sleep(50);
        }
        assertTrue("no mutual subscription", subscribed(alice.getRoster().getEntry(BOB_JID)));
        alice.disconnect();
        return bob;
    }

    private static boolean subscribed(org.jivesoftware.smack.RosterEntry entry) {
        return entry != null && entry.getType() == org.jivesoftware.smack.packet.RosterPacket.ItemType.both;
    }

    /** Waits until Bob's client sees Alice's app signed in to chat. */
    static void aliceOnline() {
        assertTrue("Alice's app not signed in to chat",
                Device.waitFor(() -> bob.getRoster().getPresence(ALICE_JID).isAvailable(), 30000));
    }

    @After
    public void bobSignsOut() {
        if (bob != null) {
            bob.disconnect();
            bob = null;
        }
    }

    /** The next hidden meeting message Bob's client gets, as JSON. */
    static JSONObject bobGetsMeetingMessage() throws Exception {
        Message[] got = new Message[1];
        Device.waitFor(() -> {
            Object p;
            while ((p = bobInbox.pollResult()) != null) {
                String body = ((Message) p).getBody();
                if (body != null && body.startsWith(PREFIX)) {
                    got[0] = (Message) p;
                    return true;
                }
            }
            return false;
        }, 20000);
        assertNotNull("Bob got no meeting message", got[0]);
        return new JSONObject(got[0].getBody().substring(PREFIX.length()));
    }

    /** Bob's next meeting message with this action about this meeting (not an acknowledgement). */
    static JSONObject bobGets(String action, String meetingId) throws Exception {
        JSONObject m;
        do {
            m = bobGetsMeetingMessage();
        } while (m.optBoolean("Ack") || !action.equals(m.optString("Action"))
                || !meetingId.equals(m.getJSONObject("Payload").optString("ID")));
        return m;
    }

    /** Bob's client sends Alice a hidden meeting message, as the app's own MeetingProcessor does. */
    static void bobSends(String action, String meetingId, boolean ack) throws Exception {
        bobSends(new JSONObject()
                .put("Action", action).put("Ack", ack)
                .put("Payload", new JSONObject().put("ID", meetingId))
                .put("To", ALICE_JID).put("From", BOB_JID).put("Version", "2"));
    }

    static void bobSends(JSONObject json) {
        Message message = new Message(ALICE_JID, Message.Type.chat);
        message.setBody(PREFIX + json);
        bob.sendPacket(message);
    }

    /**
     * The device's media store as on a phone with no ringtones yet: empty (the invitation screen
     * looks for the app's ringtone there when it rings).
     */
    static void emptyMediaStore() {
        android.content.pm.ProviderInfo info = new android.content.pm.ProviderInfo();
        info.authority = android.provider.MediaStore.AUTHORITY;
        org.robolectric.Robolectric.buildContentProvider(EmptyMediaStore.class).create(info);
    }

    public static class EmptyMediaStore extends android.content.ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public android.database.Cursor query(android.net.Uri uri, String[] projection, String selection,
                String[] selectionArgs, String sortOrder) {
            return new android.database.MatrixCursor(projection != null ? projection : new String[] {"_id"});
        }
        @Override public String getType(android.net.Uri uri) { return null; }
        @Override public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues values) { return null; }
        @Override public int delete(android.net.Uri uri, String selection, String[] selectionArgs) { return 0; }
        @Override public int update(android.net.Uri uri, android.content.ContentValues values, String selection,
                String[] selectionArgs) { return 0; }
    }

    /** Alice logs in, puts off the password warning, skips the tutorial; the main screen. */
    static MainActivity mainScreen() {
        login(ALICE, "alice2024");
        screen(TutorialActivity.class);
        click(R.id.tutorialCloseButton);
        MainActivity main = screen(MainActivity.class);
        if (Device.waitFor(() -> visible("Later") != null, 5000)) {
            tapText("Later");
        }
        return main;
    }

    /**
     * A person's pause: the device's clock moves on (Robolectric's stays still otherwise), so
     * what the app posted for later runs, and taps are not taken for a double tap.
     */
    static void pause(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        Device.settle();
    }

    /**
     * The screen drawn for a while, as a display does frame by frame: a pager's scroll to the
     * chosen page runs while it is drawn.
     */
    static void drawn() {
        for (int i = 0; i < 30; i++) {
            android.view.View root = Device.front().getWindow().getDecorView();
            root.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(
                    Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), android.graphics.Bitmap.Config.ARGB_8888)));
            pause(20);
        }
    }

    /** Taps a view of the front screen after a person's pause. */
    static void press(int id) {
        pause(1000);
        click(id);
    }

    /** Opens the Meetings tab of the main screen. */
    static void meetingsTab() {
        AHBottomNavigation nav = view(R.id.bottomNavigation);
        for (int i = 0; nav.getViewAtPosition(i) != null; i++) {
            if ("Meetings".equals(nav.getItem(i).getTitle(Device.front()))) {
                Device.tap(nav.getViewAtPosition(i));
                assertTrue(Device.waitFor(() -> view(R.id.create_meeting_button).isShown(), 10000));
                return;
            }
        }
        throw new AssertionError("no Meetings tab");
    }

    /** The shown view (front dialog first, then the front screen) whose text is the given. */
    static View visible(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View found = find(dialog.getWindow().getDecorView(), text);
            if (found != null) {
                return found;
            }
        }
        return Device.front() == null ? null : find(Device.front().getWindow().getDecorView(), text);
    }

    static void tapText(String text) {
        pause(1000);
        View view = visible(text);
        assertNotNull("no \"" + text + "\" in:\n" + Device.visibleText(), view);
        Device.tap(view);
    }

    /** Taps a list item (its row in the list), as a person taps a row. */
    static void tapRow(View inRow) {
        View row = inRow;
        while (!(row.getParent() instanceof androidx.recyclerview.widget.RecyclerView)) {
            row = (View) row.getParent();
        }
        pause(1000);
        Device.tap(row);
    }

    /** Chooses the item with this text from the menu that popped up (a context menu at a point). */
    static void choose(String text) {
        ListPopupWindow popup = shadowOf(Device.app()).getLatestListPopupWindow();
        assertTrue("no menu showing", popup != null && popup.isShowing());
        ListAdapter items = popup.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            // Position 0 may be the menu's header title
            if (items.getItem(i) instanceof MenuItem
                    && String.valueOf(((MenuItem) items.getItem(i)).getTitle()).equals(text)) {
                pause(1000);
                popup.performItemClick(i);
                Device.settle();
                return;
            }
        }
        throw new AssertionError("no \"" + text + "\" in the menu");
    }

    /** Waits until the screen shows the text. */
    static void waitForText(String text) {
        assertTrue("no \"" + text + "\" in:\n" + Device.visibleText(),
                Device.waitFor(() -> Device.visibleText().contains(text), 20000));
    }

    private static View find(View view, String text) {
        if (!view.isShown()) {
            return null;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
