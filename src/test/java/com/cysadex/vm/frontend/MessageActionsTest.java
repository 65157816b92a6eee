package com.cysadex.vm.frontend;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.cysadex.call.RegistrationStateListener;
import com.cysadex.call.frontend.InAudioCallActivity;
import com.cysadex.contacts.frontend.ContactEditActivity;
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.engine.notifications.SoftphoneStatusIntent;
import com.cysadex.host.Device;
import com.cysadex.main.ui.MainActivity;
import com.cysadex.pjsip.PJSUA;

import org.junit.Test;
import org.robolectric.Shadows;

import java.io.InputStream;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** From Dan's voicemail Alice calls him back and forwards it; she adds Erin, who left a video message, to her contacts. */
public class MessageActionsTest extends MessageJobTestBase {
    @Test
    public void callBackForwardAndAddToContacts() throws Exception {
        openPhonePage("Voicemail");
        assertTrue("SIP registration", Device.waitFor(MessageActionsTest::registered, 15000));

        // Call back: Dan's number is dialled.
        tapIn(expand("Dan Diver"), R.id.call_log_dropdown_call_button);
        screen(InAudioCallActivity.class);
        assertTrue(Device.visibleText(), Device.visibleText().contains("Dan Diver")
                || Device.visibleText().replaceAll("[^0-9\n]", "").contains("2425550177"));
        assertTrue("connected", Device.waitFor(() -> PJSUA.getInstanceOrNull().getCallState(0) == 5, 15000));
        click(R.id.hangupButton);
        // The ended call shows a moment before the screen goes: the clock runs on.
        assertTrue(Device.waitFor(() -> {
            frames(10);
            return Device.front() instanceof MainActivity;
        }, 20000));

        // Forward: with one mail app on the phone, it opens with the recording attached and the
        // transcription as the text.
        ResolveInfo mail = new ResolveInfo();
        mail.activityInfo = new ActivityInfo();
        mail.activityInfo.packageName = "org.mail.client";
        mail.activityInfo.name = "org.mail.client.Compose";
        Shadows.shadowOf(Device.app().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")), mail);
        moreAction("Dan Diver", R.id.voicemail_more_forward_message);
        assertTrue(Device.waitFor(() -> !Device.elsewhere().isEmpty(), 10000));
        Intent send = Device.elsewhere().get(Device.elsewhere().size() - 1);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals("org.mail.client.Compose", send.getComponent().getClassName());
        assertEquals("Hi Alice, it's Dan. Call me back about Friday's delivery, thanks.",
                send.getStringExtra(Intent.EXTRA_TEXT));
        List<Uri> files = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(1, files.size());
        try (InputStream in = Device.app().getContentResolver().openInputStream(files.get(0))) {
            assertArrayEquals(VoicemailInboxTest.pcmOf(alice().messageBody("voicemail.wav", "vm-0100-1")),
                    in.readAllBytes());
        }

        // Add to contacts: Erin is not one yet; the new contact's form opens with her number.
        moreAction("Erin Eastwood", R.id.voicemail_more_view_contact);
        screen(ContactEditActivity.class);
        TextView number = view(R.id.contact_edit_number_1).findViewById(R.id.contact_edit_row_text);
        assertEquals("2425550188", number.getText().toString().replaceAll("[^0-9]", ""));
    }

    static boolean registered() {
        SoftphoneStatusIntent.SoftphoneStatusMailbox status =
                (SoftphoneStatusIntent.SoftphoneStatusMailbox) SoftphoneStatusIntent.get().triggered();
        return status != null && status.getState() == RegistrationStateListener.RegistrationState.ACTIVE;
    }
}
