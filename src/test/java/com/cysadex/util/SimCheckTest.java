/*
 * Checks that login is refused on a SIM whose operator code is not listed in the subscriber's
 * SimCheck class of service, and allowed once a listed SIM is in. insertSim makes the shadowed
 * telephony service report a ready SIM with the given code, and other tests use it as well.
 */
package com.cysadex.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.telephony.TelephonyManager;

import com.cysadex.JobTestBase;
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.host.Device;
import com.cysadex.login.frontend.IncomingOutgoingSignupActivity;
import com.cysadex.login.frontend.LoginActivity;
import com.cysadex.stubs.cp.CommPortalServer;

import com.cysadex.tutorial.frontend.TutorialActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SimCheckTest extends JobTestBase {
    /**
     * The code is stored as the SIM operator, and the SIM state is set to ready.
     */
    static void insertSim(String mccMnc) {
        TelephonyManager telephony = (TelephonyManager) Device.app().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_READY);
        shadowOf(telephony).setSimOperator(mccMnc);
    }

    @Test
    public void onlySimsTheServiceProviderApprovesMayLogIn() {
        // The operator limits Alice's line to its own SIMs.
        CommPortalServer.current().subscriber("2425550100").setClassOfService("SubscribedMashups",
                List.of("Accession[CI+CJ+CTD+ECM+Vid+VVM+IM+GroupIM+SMS+CH+CT+TWC]", "AccessionMeeting", "SimCheck[36439+36449]"));
        // 310260 is not among the codes in the SimCheck entry above.
        insertSim("310260");
        start();
        click(R.id.loginButton);
        Device.answerPermissions(true);
        screen(IncomingOutgoingSignupActivity.class);
        click(R.id.incomingView);
        click(R.id.outgoingView);
        click(R.id.acceptButton);
        screen(LoginActivity.class);
        type(R.id.number_entry_box, "2425550100");
        type(R.id.password_entry_box, "alice2024");
        click(R.id.loginButton);
        Device.answerPermissions(true);
        // Waits up to 20 s for the refusal text, with the screen's text as the failure message.
        assertTrue(Device.visibleText(), Device.waitFor(() -> Device.visibleText().contains("The SIM in this phone is not supported"), 20000));
        // The refusal leaves the user on the login screen.
        assertTrue(Device.front() instanceof LoginActivity);

        // With one of the operator's SIMs the same login goes through.
        Device.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        // 36449 is one of the two codes the SimCheck entry lists.
        insertSim("36449");
        // The number and password typed earlier are still in their fields, so only the login
        // button is pressed again.
        click(R.id.loginButton);
        // Reaching the tutorial screen within 30 s shows that the login went through.
        assertTrue(Device.waitFor(() -> Device.front() instanceof TutorialActivity, 30000));
    }
}
