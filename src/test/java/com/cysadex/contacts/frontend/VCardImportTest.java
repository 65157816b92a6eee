/*
 * Writes vCard files to the device's external storage, imports them through the contacts tab's
 * import menu, and checks both the dialogs and the data rows the import leaves in the contacts
 * provider. write() creates the files. importFile() picks one from the search screen and waits for
 * the import dialog. rows() reads back one kind of data row per contact as sorted "|"-joined
 * strings, so whole lists can be compared. importFile and write are package-visible and are reused
 * by the import limit test.
 */
package com.cysadex.contacts.frontend;

import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Environment;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Data;
import android.widget.ListView;

import com.cysadex.contacts.ContactsJobTestBase;
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.host.Device;
import com.cysadex.main.ui.MainActivity;

import org.junit.Test;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** VCard files (2.1 and 3.0, several cards each) found on the device and imported. */
public class VCardImportTest extends ContactsJobTestBase {
    @Test
    public void importVCardFiles() throws IOException {
        File storage = Environment.getExternalStorageDirectory();
        // This is plain text with no BEGIN:VCARD line, so the import finds no cards in it.
        write(new File(storage, "notes.vcf"), "Fay Fisher, 2425550201\r\n");
        // A subfolder path, whose Download folder write() creates first. It holds two 2.1 cards,
        // which use bare type words such as CELL and WORK;PREF.
        write(new File(storage, "Download/friends.vcf"), "BEGIN:VCARD\r\nVERSION:2.1\r\n"
                + "N:Fisher;Fay;;;\r\nFN:Fay Fisher\r\nTEL;CELL:2425550201\r\nTEL;WORK;PREF:2425550202\r\n"
                + "EMAIL;INTERNET:fay@fisher.example\r\n"
                + "ADR;WORK:;;1 Bay Street;Nassau;New Providence;N-4321;Bahamas\r\nEND:VCARD\r\n"
                + "BEGIN:VCARD\r\nVERSION:2.1\r\nN:Green;Gus;;;\r\nTEL;HOME:2425550203\r\n"
                + "ADR;HOME:;;4 Palm Lane;Freeport;Grand Bahama;F-1;Bahamas\r\nEND:VCARD\r\n");
        // Two 3.0 cards, which mark types with TYPE= parameters instead.
        write(new File(storage, "team.vcf"), "BEGIN:VCARD\r\nVERSION:3.0\r\nN:Hunter;Hal;;;\r\nFN:Hal Hunter\r\n"
                + "TEL;TYPE=WORK:2425550204\r\nEMAIL;TYPE=INTERNET:hal@hunter.example\r\nEND:VCARD\r\n"
                + "BEGIN:VCARD\r\nVERSION:3.0\r\nN:Irons;Ivy;;;\r\nFN:Ivy Irons\r\nTEL;TYPE=CELL:2425550205\r\n"
                + "END:VCARD\r\n");
        mainScreen();
        waitForName("Dan Diver", true);

        // A file holding no cards is refused; nothing is added.
        importFile("notes.vcf");
        assertTrue(Device.visibleText().contains(Device.app().getString(R.string.import_empty)));
        answer(DialogInterface.BUTTON_POSITIVE);
        screen(MainActivity.class);

        importFile("Download/friends.vcf");
        // The dialog counts the cards in the file: two BEGIN/END pairs give "Import 2 contacts".
        assertTrue(Device.visibleText().contains("Import 2 contacts"));
        answer(DialogInterface.BUTTON_POSITIVE);
        screen(MainActivity.class);
        importFile("team.vcf");
        answer(DialogInterface.BUTTON_POSITIVE);
        screen(MainActivity.class);
        // Cards from both files and both vCard versions must each turn up in the list.
        for (String name : new String[] {"Fay Fisher", "Gus Green", "Hal Hunter", "Ivy Irons"}) {
            waitForName(name, true);
        }
        // CELL becomes a mobile number and WORK;PREF a work number; rows() sorts its result, so
        // the order here follows the numbers.
        assertEquals(Arrays.asList("2425550201|" + Phone.TYPE_MOBILE, "2425550202|" + Phone.TYPE_WORK),
                rows("Fay Fisher", Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, Phone.TYPE));
        assertEquals(Arrays.asList("hal@hunter.example"), rows("Hal Hunter", Email.CONTENT_ITEM_TYPE, Email.ADDRESS));
        // Addresses keep street, city and region apart, and a work address stays a work address
        // (the empty addresses that come back from the server aside).
        assertEquals(Arrays.asList("1 Bay Street|Nassau|New Providence|N-4321|" + StructuredPostal.TYPE_WORK),
                rows("Fay Fisher", StructuredPostal.CONTENT_ITEM_TYPE, StructuredPostal.STREET,
                        StructuredPostal.CITY, StructuredPostal.REGION, StructuredPostal.POSTCODE, StructuredPostal.TYPE));
        assertEquals(Arrays.asList("4 Palm Lane|Freeport|Grand Bahama|F-1|" + StructuredPostal.TYPE_HOME),
                rows("Gus Green", StructuredPostal.CONTENT_ITEM_TYPE, StructuredPostal.STREET,
                        StructuredPostal.CITY, StructuredPostal.REGION, StructuredPostal.POSTCODE, StructuredPostal.TYPE));
    }

    /** From the contacts tab's menu: the file picked from those found; waits for the import's dialog. */
    static void importFile(String path) {
        menu(R.id.contact_list_import);
        screen(VCardSearch.class);
        // The file list is waited for before it is read, and the row is matched by the path it
        // shows.
        assertTrue(Device.waitFor(() -> withText(view(R.id.listView1), path) != null, 10000));
        ListView list = view(R.id.listView1);
        tapRow(withText(list, path));
        screen(VCardActivity.class);
        assertTrue(Device.waitFor(() -> dialog() != null, 10000));
    }

    /** The device's data rows of one kind for a contact, their columns joined by "|", sorted; empty ones left out. */
    private static List<String> rows(String name, String mimeType, String... columns) {
        List<String> rows = new ArrayList<>();
        // Rows are selected by display name and MIME type, with the requested columns as the
        // projection, so getString(i) below follows the order of columns; try-with-resources
        // closes the cursor.
        try (Cursor cursor = Device.app().getContentResolver().query(Data.CONTENT_URI, columns,
                Data.DISPLAY_NAME + "=? AND " + Data.MIMETYPE + "=?", new String[] {name, mimeType}, Data._ID)) {
            while (cursor.moveToNext()) {
                List<String> values = new ArrayList<>();
                for (int i = 0; i < columns.length; i++) {
                    values.add(cursor.getString(i));
                }
                // A null column joins as the text "null", so only empty-string columns leave bare
                // separators.
                rows.add(String.join("|", values));
            }
        }
        // Drops rows whose text columns are all empty and which end in a number only, such as
        // "||||2" for an address that has just a type; a row with any non-empty text column stays.
        rows.removeIf(row -> row.matches("\\|+\\d+"));
        // Sorting replaces the query's _ID order, so comparisons do not depend on the order the
        // rows were inserted.
        Collections.sort(rows);
        return rows;
    }

    static void write(File file, String text) throws IOException {
        // Parent folders are made first, so nested paths such as Download/friends.vcf can be
        // written; Files.write replaces any earlier file of the same name.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.US_ASCII));
    }
}
