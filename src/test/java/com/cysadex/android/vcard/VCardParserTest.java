/*
 * Runs vCard text through a parser, a VCardEntryConstructor and an entry handler, and checks the
 * entries that come out. The parse helper connects them: the constructor becomes the parser's
 * interpreter, and the handler collects each entry as it is built. Each test reads its results
 * from the returned list, except the cancel test, which does the same wiring itself so it can
 * cancel from inside the handler.
 */
package com.cysadex.android.vcard;

import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;

import com.cysadex.android.vcard.exception.VCardVersionException;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The vCard reading the contacts import rests on: versions, types, preference, cancelling. */
public class VCardParserTest {
    /**
     * A complete 3.0 card whose only phone has TYPE=WORK,FAX, which the first test expects to be
     * read as a work fax; the cancel test repeats it three times.
     */
    private static final String V30 = "BEGIN:VCARD\r\nVERSION:3.0\r\nN:Hunter;Hal;;;\r\nFN:Hal Hunter\r\n"
            + "TEL;TYPE=WORK,FAX:2425550204\r\nEND:VCARD\r\n";

    @Test
    public void eachParserTakesOnlyItsVersion() throws Exception {
        // The 2.1 parser must throw VCardVersionException on a 3.0 card; fail is reached only if
        // parse returns normally.
        try {
            parse(new VCardParser_V21(), V30);
            fail("a 3.0 card read as 2.1");
        } catch (VCardVersionException expected) {
            // the import then tries 3.0
        }
        List<VCardEntry> entries = parse(new VCardParser_V30(), V30);
        assertEquals(1, entries.size());
        assertEquals("Hal Hunter", entries.get(0).getDisplayName());
        assertEquals(Phone.TYPE_FAX_WORK, entries.get(0).getPhoneList().get(0).getType());
    }

    @Test
    public void typesPreferenceAndEncodedText() throws Exception {
        // Two cards in one stream: the first uses 2.1's bare type parameters, PREF and a
        // quoted-printable UTF-8 N; the second has only FN.
        List<VCardEntry> entries = parse(new VCardParser_V21(), "BEGIN:VCARD\r\nVERSION:2.1\r\n"
                + "N;CHARSET=UTF-8;ENCODING=QUOTED-PRINTABLE:M=C3=BCller;J=C3=BCrgen;Karl;;\r\n"
                + "TEL;HOME:2425550301\r\nTEL;CELL;PREF:2425550302\r\n"
                + "EMAIL;INTERNET:j@example.com\r\nEMAIL;INTERNET;PREF:jk@example.com\r\n"
                + "ADR;WORK:;;1 Bay Street;Nassau;New Providence;N-4321;Bahamas\r\nADR;HOME:;;2 Hill Road;Freeport;;;\r\n"
                + "END:VCARD\r\nBEGIN:VCARD\r\nVERSION:2.1\r\nFN:Reception\r\nEND:VCARD\r\n");
        assertEquals(2, entries.size());
        VCardEntry first = entries.get(0);
        // N's fields run family;given;middle, so the first decoded field is the family name and
        // Karl is the middle name.
        assertEquals("Jürgen", first.getNameData().getGiven());
        assertEquals("Karl", first.getNameData().getMiddle());
        assertEquals("Müller", first.getNameData().getFamily());
        assertEquals(Phone.TYPE_HOME, first.getPhoneList().get(0).getType());
        // Phones keep card order: HOME without PREF is not primary, while CELL with PREF maps to
        // TYPE_MOBILE and is primary.
        assertFalse(first.getPhoneList().get(0).isPrimary());
        assertEquals(Phone.TYPE_MOBILE, first.getPhoneList().get(1).getType());
        assertTrue(first.getPhoneList().get(1).isPrimary());
        assertTrue(first.getEmailList().get(1).isPrimary());
        VCardEntry.PostalData work = first.getPostalList().get(0);
        assertEquals(StructuredPostal.TYPE_WORK, work.getType());
        // ADR's fields after the two empty ones are street, locality, region, postal code and
        // country, so Nassau is the locality.
        assertEquals("Nassau", work.getLocality());
        assertEquals("New Providence", work.getRegion());
        assertEquals(StructuredPostal.TYPE_HOME, first.getPostalList().get(1).getType());
        // A card with only a formatted name: no lists.
        assertEquals("Reception", entries.get(1).getDisplayName());
        assertNull(entries.get(1).getPhoneList());
        assertNull(entries.get(1).getEmailList());
    }

    @Test
    public void cancelStopsAfterTheCurrentCard() throws Exception {
        VCardParser parser = new VCardParser_V30();
        List<VCardEntry> entries = new ArrayList<>();
        VCardEntryConstructor constructor = new VCardEntryConstructor();
        // The first entry built cancels the parser; with three cards in the stream, a list of one
        // shows the rest are never read.
        constructor.addEntryHandler(handler(entry -> {
            entries.add(entry);
            parser.cancel();
        }));
        parser.addInterpreter(constructor);
        parser.parse(new ByteArrayInputStream((V30 + V30 + V30).getBytes(StandardCharsets.UTF_8)));
        assertEquals(1, entries.size());
    }

    /**
     * A new constructor on each call gives each parse an empty list; parser exceptions such as
     * VCardVersionException pass to the caller.
     */
    private static List<VCardEntry> parse(VCardParser parser, String text) throws Exception {
        List<VCardEntry> entries = new ArrayList<>();
        VCardEntryConstructor constructor = new VCardEntryConstructor();
        constructor.addEntryHandler(handler(entries::add));
        parser.addInterpreter(constructor);
        parser.parse(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
        return entries;
    }

    private static VCardEntryHandler handler(java.util.function.Consumer<VCardEntry> created) {
        return new VCardEntryHandler() {
            @Override
            public void onStart() {
            }

            @Override
            public void onEntryCreated(VCardEntry entry) {
                created.accept(entry);
            }

            @Override
            public void onEnd() {
            }
        };
    }
}
