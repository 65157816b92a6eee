/*
 * Drives the voicemail screens through a quota warning, two deletes, a restore and an empty,
 * checking each step against the server's message list and the posted notifications. Every check
 * runs inside Device.waitFor, so the main thread keeps running until the server and screens catch
 * up.
 */
package com.cysadex.vm.frontend;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.widget.TextView;

import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.host.Device;
import com.cysadex.main.ui.MainActivity;

import org.junit.Test;
import org.robolectric.Shadows;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Alice deletes voicemails, restores one from deleted items and empties the trash; a nearly full mailbox warns her. */
public class DeletedItemsTest extends MessageJobTestBase {
    @Test
    public void deletedMessagesAreRestoredOrEmptiedAndTheQuotaWarningFollows() throws Exception {
        alice().setMailboxSize(7); // 6 messages: nearly full (80%)
        openPhonePage("Voicemail");
        assertTrue(Device.waitFor(() -> quotaWarning() != null, 20000));
        assertEquals("Mailbox nearly full", quotaWarning());

        moreAction("Bob Baker", R.id.voicemail_more_delete_message);
        moreAction("Dan Diver", R.id.voicemail_more_delete_message);
        // Both deletes must reach the server before deleted items opens; equals is called on the
        // literal because folder returns null for a message that is gone.
        assertTrue(Device.waitFor(() -> "Trash".equals(folder("vm-0100-2")) && "Trash".equals(folder("vm-0100-1")), 20000));

        Shadows.shadowOf(Device.front()).clickMenuItem(R.id.voicemail_list_menu_deleted_items);
        screen(DeletedItemsListActivity.class);
        row("Frank Fisher");
        // The toolbar's text action is light on the blue toolbar.
        assertEquals(Color.WHITE, ((TextView) view(R.id.deleted_list_menu_restore_all)).getTextColors().getDefaultColor());
        moreAction("Bob Baker", R.id.voicemail_more_restore_message);
        assertTrue(Device.waitFor(() -> "Inbox".equals(folder("vm-0100-2")), 20000));

        // Empty, then thinking better of it: nothing goes.
        Device.waitFor(() -> view(R.id.emptyButton).isEnabled(), 10000);
        // The first empty is dismissed with Cancel, the second confirmed with Empty, which returns
        // to MainActivity.
        click(R.id.emptyButton);
        tapText("Cancel");
        assertEquals("Trash", folder("vm-0100-1"));
        click(R.id.emptyButton);
        tapText("Empty");
        screen(MainActivity.class);
        // Emptying removes messages from the server outright, so the lookup gives null, while the
        // restored vm-0100-2 must survive it.
        assertTrue(Device.waitFor(() -> serverMessageOrNull("vm-0100-1") == null
                && serverMessageOrNull("vm-0100-3") == null, 20000));
        assertEquals("Inbox", folder("vm-0100-2"));
        // 4 messages left of 7: the warning goes.
        assertTrue(Device.waitFor(() -> quotaWarning() == null, 20000));
    }

    private static String folder(String id) {
        Object message = serverMessageOrNull(id);
        // A message without a "folder" field counts as Inbox: one with only an Id gives "Inbox",
        // one with folder "Trash" gives "Trash", and no message gives null.
        return message == null ? null : ((org.json.JSONObject) message).optString("folder", "Inbox");
    }

    /**
     * Rethrows checked exceptions unchecked so the lookup can run inside the BooleanSupplier
     * lambdas passed to Device.waitFor.
     */
    private static Object serverMessageOrNull(String id) {
        try {
            return serverMessage(id);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The title of the mailbox quota notification shown, or null. */
    private static String quotaWarning() {
        NotificationManager manager = (NotificationManager) Device.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Returns the first notification whose title starts with "Mailbox".
        for (Notification n : Shadows.shadowOf(manager).getAllNotifications()) {
            CharSequence title = n.extras.getCharSequence(Notification.EXTRA_TITLE);
            if (title != null && title.toString().startsWith("Mailbox")) {
                return title.toString();
            }
        }
        return null;
    }
}
