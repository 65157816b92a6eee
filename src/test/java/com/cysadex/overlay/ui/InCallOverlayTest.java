package com.cysadex.overlay.ui;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.WindowManagerGlobal;

import com.cysadex.call.CallsJobTestBase;
import com.cysadex.contacts.frontend.ContactDetailsActivity;
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.host.Device;
import com.cysadex.login.frontend.ConfigureBusinessSimActivity;
import com.cysadex.main.ui.MainActivity;
import com.cysadex.overlay.OverlayMeetingUplift;
import com.cysadex.stubs.cp.CommPortalServer;
import com.cysadex.stubs.cp.Subscriber;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** With cellular calling, the in-call overlay bubble over a mobile call that CommPortal reports connected. */
@Config(qualifiers = "w360dp-h760dp")
public class InCallOverlayTest extends CallsJobTestBase {
    @Test
    public void bubbleOverMobileCall() throws Exception {
        // A phone with a SIM, that lets the app draw over other apps.
        shadowOf(Device.app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        ShadowSettings.setCanDrawOverlays(true);

        // Bob's line allows cellular calling: after login he says he uses the business SIM.
        assertTrue(login("2425550111", "bob2024pw") instanceof ConfigureBusinessSimActivity);
        click(R.id.usingBusinessSimButton);
        Device.tap(text("OK"));
        click(R.id.tutorialCloseButton);
        screen(MainActivity.class);
        // Erin made a favourite from her details.
        tab("Contacts");
        waitText("Erin Eastwood");
        Device.tap(text("Erin Eastwood"));
        screen(ContactDetailsActivity.class);
        menu(R.id.contact_details_favourite);
        Device.front().onBackPressed();
        screen(MainActivity.class);
        Subscriber bob = CommPortalServer.current().subscriber("2425550111");

        // Off hook, but no call at CommPortal yet (a call being dialled): no bubble.
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK);
        Device.waitFor(() -> false, 2000);
        assertEquals(null, overlay());

        // Connected: the bubble comes, with the call panel's favourites and actions.
        bob.reportCall("cell-1", "connected", "2425550100", "Alice Archer");
        assertTrue("bubble", Device.waitFor(() -> overlay() != null, 10000));
        OverlayLayout bubble = overlay();
        assertTrue(bubble.findViewById(R.id.overlay_handle).isShown());
        assertNotNull(find(bubble, "Favourites"));
        assertNotNull(find(bubble, "Transfer"));
        // Asked to move the call to a meeting, with Alice no chat contact of his: he is told why not.
        OverlayMeetingUplift.INSTANCE.onStartMeetingClicked("2425550100", "Alice Archer");
        Device.settle();
        assertEquals(Device.app().getString(R.string.call_uplift_failed_im_contact), ShadowToast.getTextOfLatestToast());
        // Expanded, its favourites list shows her.
        Device.tap(bubble.findViewById(R.id.overlay_handle));
        Device.tap(find(bubble, "Favourites"));
        View favourites = bubble.findViewById(R.id.overlay_favorites_list);
        assertTrue("favourites", Device.waitFor(() -> favourites.isShown() && favourites.getHeight() > 0, 5000));
        // The hint to slide a contact to the call is not drawn over them.
        Rect hint = new Rect(), list = new Rect();
        bubble.findViewById(R.id.overlay_slide_to_add_help).getGlobalVisibleRect(hint);
        favourites.getGlobalVisibleRect(list);
        assertFalse(hint + " over " + list, Rect.intersects(hint, list));

        // The call ends and the phone goes idle: the bubble goes.
        bob.endCall("cell-1");
        phoneState(TelephonyManager.EXTRA_STATE_IDLE);
        assertTrue("bubble gone", Device.waitFor(() -> overlay() == null, 10000));
    }

    private static void phoneState(String state) {
        Device.app().sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state));
        Device.settle();
    }

    /** The overlay window the app has added over other apps, if any. */
    private static OverlayLayout overlay() {
        List<View> roots = ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mViews");
        for (View root : new ArrayList<>(roots)) {
            if (root instanceof OverlayLayout) return (OverlayLayout) root;
        }
        return null;
    }

    private static View find(View view, String text) {
        if (view instanceof android.widget.TextView && text.contentEquals(((android.widget.TextView) view).getText())) return view;
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                View found = find(((android.view.ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
