package com.cysadex.contacts.frontend;

import android.graphics.drawable.GradientDrawable;
import android.widget.ImageView;

import com.cysadex.contacts.ContactsJobTestBase;
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.host.Device;
import com.cysadex.im.ChatJobTestBase;

import org.jivesoftware.smack.packet.Presence;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** Alice's contacts tab lists her CommPortal contacts and her business group, with presence, and searches them. */
public class BrowseContactsTest extends ContactsJobTestBase {
    @Test
    public void browseAndSearch() throws Exception {
        ShadowLog.stream = System.out;
        // Bob is Alice's chat contact, and away.
        ChatJobTestBase.buddies();
        ChatJobTestBase.bob().sendPacket(new Presence(Presence.Type.available, "Away", 0, Presence.Mode.away));
        mainScreen();
        // CommPortal contacts (one known only by its organization) and the business group's lines.
        waitForName("Nassau Clinic", true);
        assertTrue(shownNames().containsAll(Arrays.asList("Bob Baker", "Carol Conch", "Dan Diver")));
        // Bob shows as away, his presence dot not in the online colour.
        assertTrue(Device.waitFor(() -> withText(row("Bob Baker"), "Away") != null, 20000));
        ImageView dot = row("Bob Baker").findViewById(R.id.presence_indicator);
        assertNotEquals(Device.app().getColor(R.color.layout_presence),
                ((GradientDrawable) dot.getDrawable().getCurrent()).getColor().getDefaultColor());

        click(R.id.toolbarSearch);
        type(R.id.contactsSearchEditText, "nas");
        assertTrue(shownNames().toString(),
                Device.waitFor(() -> shownNames().equals(Collections.singletonList("Nassau Clinic")), 10000));
        type(R.id.contactsSearchEditText, "xq");
        assertTrue(shownNames().toString(), Device.waitFor(() -> shownNames().isEmpty(), 10000));
        assertTrue(Device.visibleText().contains("No contacts"));
    }
}
