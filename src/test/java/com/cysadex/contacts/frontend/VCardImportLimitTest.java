package com.cysadex.contacts.frontend;

import android.content.DialogInterface;
import android.os.Environment;

import com.cysadex.contacts.ContactsJobTestBase;
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.host.Device;
import com.cysadex.main.ui.MainActivity;
import com.cysadex.stubs.cp.CommPortalServer;

import org.junit.Test;

import java.io.File;
import java.io.IOException;

import static org.junit.Assert.assertTrue;

/** The vCard import's limit: with no room left under the class of service's contact limit, a vCard file is refused. */
public class VCardImportLimitTest extends ContactsJobTestBase {
    @Test
    public void noRoomNoImport() throws IOException {
        // Alice's class of service allows fewer contacts than she already has.
        CommPortalServer.current().subscriber("2425550100").setClassOfService("MaxNumContacts", 1);
        VCardImportTest.write(new File(Environment.getExternalStorageDirectory(), "friends.vcf"),
                "BEGIN:VCARD\r\nVERSION:3.0\r\nN:Fisher;Fay;;;\r\nTEL;TYPE=CELL:2425550201\r\nEND:VCARD\r\n"
                        + "BEGIN:VCARD\r\nVERSION:3.0\r\nN:Green;Gus;;;\r\nTEL;TYPE=HOME:2425550203\r\nEND:VCARD\r\n");
        mainScreen();
        waitForName("Nassau Clinic", true);

        VCardImportTest.importFile("friends.vcf");
        assertTrue(Device.visibleText().contains(Device.app().getString(R.string.import_too_many)));
        answer(DialogInterface.BUTTON_POSITIVE);
        screen(MainActivity.class);
        assertTrue(shownNames().toString(), !shownNames().contains("Fay Fisher") && !shownNames().contains("Gus Green"));
    }
}
