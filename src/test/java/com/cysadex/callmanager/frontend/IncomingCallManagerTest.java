/*
 * Seeds a subscriber with the ICM class of service and a stored master narrative, opens the call
 * manager from settings, and clicks the "Normal" entry in the profile list. It then polls the
 * server copy until the narrative's true branch loads ProfileNormal. The data key and the reader
 * of the active profile are shared from UnwantedCallersTest. Finally it checks that the list's
 * checked position followed the click.
 */
package com.cysadex.callmanager.frontend;

import android.widget.ListView;
import android.widget.TextView;

import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.host.Device;
import com.cysadex.main.ui.MainScreenSteps;
import com.cysadex.settings.frontend.SettingsActivity;
import com.cysadex.stubs.cp.CommPortalServer;
import com.cysadex.stubs.cp.Subscriber;

import org.junit.Test;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class IncomingCallManagerTest extends MainScreenSteps {
    /**
     * This is the narrative written under the ICM data key. Its Choose action has three branches:
     * the first has a true condition loading ProfileRingYourPhone, and the other two are false. So
     * before the click, activeProfile returns ProfileRingYourPhone. Four profiles are listed, each
     * with a presentation name, one of them "Normal". Every scalar is wrapped in an object under
     * the key "_", and "_CLASS" names the node type.
     */
    static final String ICM = "{\"MasterNarrative\":{\"_CLASS\":\"ICM_MasterNarrative\",\"Id\":{\"_\":\"\"},"
        + "\"ActiveProfile\":{\"_\":\"ProfileRingYourPhone\"},\"ActiveChoice\":[{\"_\":0}],"
        + "\"Action\":{\"_CLASS\":\"ICM_Choose\",\"Ifs\":["
        + "{\"_CLASS\":\"ICM_ICMIf\",\"Condition\":{\"_CLASS\":\"ICM_Value\",\"Value\":{\"_\":true}},\"Action\":{\"_CLASS\":\"ICM_LoadProfile\",\"ProfileId\":{\"_\":\"ProfileRingYourPhone\"}}},"
        + "{\"_CLASS\":\"ICM_ICMIf\",\"Condition\":{\"_CLASS\":\"ICM_Value\",\"Value\":{\"_\":false}},\"Action\":{\"_CLASS\":\"ICM_LoadProfile\",\"ProfileId\":{\"_\":\"ProfileForward\"}}},"
        + "{\"_CLASS\":\"ICM_ICMIf\",\"Condition\":{\"_CLASS\":\"ICM_Value\",\"Value\":{\"_\":false}},\"Action\":{\"_CLASS\":\"ICM_LoadProfile\",\"ProfileId\":{\"_\":\"ProfileNormal\"}}}]}},"
        + "\"Profiles\":["
        + "{\"_CLASS\":\"ICM_Profile\",\"Id\":{\"_\":\"ProfileRingYourPhone\"},\"PresentationName\":{\"_\":\"Ring your phone\"},\"Action\":{\"_CLASS\":\"ICM_LoadRuleSet\",\"RuleSetId\":{\"_\":\"RuleSetRingYourPhone\"}}},"
        + "{\"_CLASS\":\"ICM_Profile\",\"Id\":{\"_\":\"ProfileForward\"},\"PresentationName\":{\"_\":\"Forward all calls\"},\"Action\":{\"_CLASS\":\"ICM_LoadRuleSet\",\"RuleSetId\":{\"_\":\"RuleSetForward\"}}},"
        + "{\"_CLASS\":\"ICM_Profile\",\"Id\":{\"_\":\"ProfileNormal\"},\"PresentationName\":{\"_\":\"Normal\"},\"Action\":{\"_CLASS\":\"ICM_LoadRuleSet\",\"RuleSetId\":{\"_\":\"RuleSetNormal\"}}},"
        + "{\"_CLASS\":\"ICM_Profile\",\"Id\":{\"_\":\"ProfileInMeeting\"},\"PresentationName\":{\"_\":\"In a meeting\"},\"Action\":{\"_CLASS\":\"ICM_LoadRuleSet\",\"RuleSetId\":{\"_\":\"RuleSetVoicemail\"}}}],"
        + "\"PersonalDestinations\":["
        + "{\"_CLASS\":\"ICM_PersonalDestination\",\"Id\":{\"_\":\"PersonalDestinationDefault\"},\"PresentationName\":{\"_\":\"My Phone\"},\"Number\":{\"_CLASS\":\"ICM_ThisDevice\"}},"
        + "{\"_CLASS\":\"ICM_PersonalDestination\",\"Id\":{\"_\":\"PersonalDestinationForward\"},\"PresentationName\":{\"_\":\"Carol\"},\"Number\":{\"_CLASS\":\"ICM_TelephoneNumber\",\"Number\":{\"_\":\"2425550122\"}}}],"
        + "\"Rules\":[{\"_CLASS\":\"ICM_ForwardingRule\",\"Id\":{\"_\":\"ForwardingRuleForward\"},\"Action\":{\"_CLASS\":\"ICM_Voicemail\"}}]}";

    @Test
    public void profileChosenInTheListIsSavedToTheServer() throws Exception {
        Subscriber alice = CommPortalServer.current().subscriber("2425550100");
        // Both the class of service and the narrative are set on the server before login.
        alice.setClassOfService("IchServiceLevel", "icm");
        alice.setData(UnwantedCallersTest.ICM, ICM);
        loginToMainScreen("2425550100", "alice2024");
        click(R.id.profileInToolbarPlaceholderButton);
        screen(SettingsActivity.class);
        click(R.id.callManagerView);
        // The list's rows are read only after the profile names are visible.
        assertTrue(Device.waitFor(() -> Device.visibleText().contains("Normal"), 10000));
        ListView list = view(android.R.id.list);
        // Stays -1 if no laid-out row reads "Normal". Only children currently attached to the list
        // are scanned, and the last match wins.
        int normal = -1;
        for (int i = 0; i < list.getChildCount(); i++) {
            if ("Normal".equals(((TextView) list.getChildAt(i).findViewById(android.R.id.text1)).getText().toString())) normal = i;
        }
        assertTrue(normal >= 0);
        // Normal must not start out checked; otherwise the final equality would pass without the
        // click changing anything.
        assertTrue(list.getCheckedItemPosition() != normal);
        // performItemClick calls the list's item click handling with the row, its position and its
        // adapter id, as a tap on that row would.
        list.performItemClick(list.getChildAt(normal), normal, list.getItemIdAtPosition(normal));
        Device.settle();
        // Waits up to 15 seconds for the saved narrative's true branch to load ProfileNormal. On
        // failure, it reports the stored JSON.
        assertTrue(alice.data(UnwantedCallersTest.ICM), Device.waitFor(
                () -> "ProfileNormal".equals(UnwantedCallersTest.activeProfile(alice)), 15000));
        // The checked row must end on the clicked one, not revert after the save.
        assertEquals(normal, list.getCheckedItemPosition());
    }
}
