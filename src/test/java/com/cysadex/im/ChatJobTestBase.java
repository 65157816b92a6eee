package com.cysadex.im;

import android.app.Dialog;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.cysadex.JobTestBase;
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.host.Device;
import com.cysadex.main.ui.MainActivity;
import com.cysadex.tutorial.frontend.TutorialActivity;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.packet.RosterPacket;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Packet;
import org.junit.After;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The chat jobs' common steps: Alice on the app's main screen, Bob on a plain Smack client. */
public abstract class ChatJobTestBase extends JobTestBase {
    static final String ALICE = "2425550100";
    static final String ALICE_JID = "2425550100@127.0.0.1";
    static final String BOB_JID = "2425550111@127.0.0.1";

    private static XMPPConnection bob;

    /** Alice logs in, puts off the password warning, skips the tutorial; the main screen. */
    static MainActivity mainScreen() {
        login(ALICE, "alice2024");
        screen(TutorialActivity.class);
        if (Device.waitFor(() -> visible("Later") != null, 5000)) {
            tapText("Later");
        }
        click(R.id.tutorialCloseButton);
        return screen(MainActivity.class);
    }

    /** Opens the Chats tab. */
    static void chatsTab() {
        tapText("Chats");
    }

    /** Bob's own chat client, signed in. */
    public static XMPPConnection bob() throws Exception {
        if (bob == null) {
            bob = client("2425550111", "bob2024pw");
        }
        return bob;
    }

    /** A plain chat client signed in to the chat server (with TLS, as the server demands). */
    static XMPPConnection client(String user, String password) throws Exception {
        ConnectionConfiguration config = new ConnectionConfiguration("127.0.0.1", 5222);
        config.setTruststorePath(System.getProperty("javax.net.ssl.trustStore"));
        config.setTruststorePassword(System.getProperty("javax.net.ssl.trustStorePassword"));
        config.setTruststoreType(System.getProperty("javax.net.ssl.trustStoreType", "PKCS12"));
        XMPPConnection connection = new XMPPConnection(config);
        connection.connect();
        connection.getRoster().setSubscriptionMode(Roster.SubscriptionMode.accept_all);
        connection.login(user, password, "desk");
        return connection;
    }

    /**
     * Alice and Bob are chat buddies already (each on the other's roster, with both presence
     * subscriptions), as made earlier from Alice's desk client.
     */
    public static void buddies() throws Exception {
        XMPPConnection alice = client(ALICE, "alice2024");
        alice.getRoster().createEntry(BOB_JID, "Bob Baker", null);
        bob().getRoster().createEntry(ALICE_JID, "Alice Archer", null);
        for (int i = 0; i < 200 && !subscribed(alice.getRoster().getEntry(BOB_JID)); i++) {
            Thread.sleep(50);
        }
        assertTrue("no mutual subscription", subscribed(alice.getRoster().getEntry(BOB_JID)));
        alice.disconnect();
    }

    @After
    public void bobSignsOut() {
        if (bob != null) {
            bob.disconnect();
            bob = null;
        }
    }

    private static boolean subscribed(RosterEntry entry) {
        return entry != null && entry.getType() == RosterPacket.ItemType.both;
    }

    /** The next packet Bob's client gets that the filter takes, waiting while the app runs. */
    static Packet bobGets(PacketCollector collector) {
        Packet[] got = new Packet[1];
        Device.waitFor(() -> (got[0] = collector.pollResult()) != null, 20000);
        assertNotNull("Bob got nothing", got[0]);
        return got[0];
    }

    static PacketCollector bobCollects(PacketFilter filter) throws Exception {
        return bob().createPacketCollector(filter);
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
        View view = visible(text);
        assertNotNull("no \"" + text + "\" in:\n" + Device.visibleText(), view);
        Device.tap(view);
        // A list row takes the tap once the pressed state's time has passed on the device's clock.
        tick(ViewConfiguration.getPressedStateDuration() + 10);
    }

    /** Lets the device's clock run on, so posted work, frames and layouts due by then happen. */
    static void tick(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        Device.settle();
    }

    /** Waits until the screen shows the text. */
    static void waitForText(String text) {
        assertTrue("no \"" + text + "\" in:\n" + Device.visibleText(),
                Device.waitFor(() -> {
                    tick(50);
                    return Device.visibleText().contains(text);
                }, 20000));
    }

    /** Chooses an item of the screen's toolbar menu, as a person does from the overflow. */
    static void menu(int toolbarId, int itemId) {
        Toolbar toolbar = Device.front().findViewById(toolbarId);
        Menu menu = toolbar.getMenu();
        assertTrue("menu item not shown", menu.findItem(itemId) != null && menu.findItem(itemId).isVisible());
        menu.performIdentifierAction(itemId, 0);
        Device.settle();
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
