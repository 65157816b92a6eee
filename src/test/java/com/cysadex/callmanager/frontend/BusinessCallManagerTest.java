/*
 * Drives the settings screen's call manager as a logged-in subscriber: it taps the ring-all-phones
 * row, then the do-not-disturb row, and polls the server-side subscriber data until each setting's
 * JSON reports enabled. It then checks that each status radio button already draws in its settled
 * state. Row taps come from UnwantedCallersTest, and login and navigation come from
 * MainScreenSteps.
 */
package com.cysadex.callmanager.frontend;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.host.Device;
import com.cysadex.main.ui.MainScreenSteps;
import com.cysadex.settings.frontend.SettingsActivity;
import com.cysadex.stubs.cp.CommPortalServer;
import com.cysadex.stubs.cp.Subscriber;

import org.junit.Test;

import static org.junit.Assert.assertTrue;

public class BusinessCallManagerTest extends MainScreenSteps {
    @Test
    public void ringAllPhonesThenDoNotDisturbSavedToTheServer() throws Exception {
        Subscriber bob = CommPortalServer.current().subscriber("2425550111");
        loginToMainScreen("2425550111", "bob2024pw");
        click(R.id.profileInToolbarPlaceholderButton);
        screen(SettingsActivity.class);
        click(R.id.callManagerView);
        // Both checks are needed because the view may be missing or not yet visible right after
        // the click; the test waits up to 10 seconds for both.
        assertTrue(Device.waitFor(() -> Device.front().findViewById(R.id.ring_all_phones_together_text) != null
                && Device.front().findViewById(R.id.ring_all_phones_together_text).isShown(), 10000));
        // A positive width means the forwarding summary has been laid out rather than collapsed to
        // nothing.
        assertTrue(Device.front().findViewById(R.id.forwarding_number_summary).getWidth() > 0);

        UnwantedCallersTest.row(R.id.ring_all_phones_together_text);
        // The stored data doubles as the failure message, so a timeout shows what the server held.
        // The match expects compact JSON with no space after the colon.
        assertTrue(bob.data("SubscriberFMFM"), Device.waitFor(
                () -> bob.data("SubscriberFMFM").contains("\"Enabled\":true"), 15000));

        UnwantedCallersTest.row(R.id.bcm_dnd_selector);
        assertTrue(bob.data("SubscriberDoNotDisturb"), Device.waitFor(
                () -> bob.data("SubscriberDoNotDisturb").contains("\"Enabled\":true"), 15000));
        // Animations are off on the device: each radio button is drawn as it is once settled.
        for (int id : new int[] {R.id.bcm_available_selector, R.id.bcm_dnd_selector}) {
            // Each selector holds its own radio button, so the lookup is scoped to that selector's
            // view.
            View radio = Device.front().findViewById(id).findViewById(R.id.call_manager_status_radio_button);
            Bitmap drawn = picture(radio);
            // If a drawable were still mid-transition, jumping it to its end state would change
            // the pixels and sameAs would fail.
            radio.jumpDrawablesToCurrentState();
            assertTrue(drawn.sameAs(picture(radio)));
        }
    }

    /**
     * The view must already be laid out, since createBitmap rejects a zero width or height.
     */
    private static Bitmap picture(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }
}
