/*
 * Checks two things about app logging: rollover of the log file to a single backup, and how
 * personal data is hashed before it is logged. The first test writes through one RollingLogFile
 * with a 20-byte limit and reads the results back from the app's private file directory. The
 * second test assigns the static LogHasher.salt directly, so the value it leaves stays in that
 * field for later code in the same process.
 */
package com.cysadex.log;

import android.content.Context;

import com.cysadex.host.DeviceRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

@RunWith(DeviceRunner.class)
public class RollingLogFileTest {
    @Test
    public void logRollsOverToOneBackupWhenFull() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The 20 is the size limit in bytes. A timestamp like the one matched below takes 28
        // characters including the trailing space, so the first entry is 36 bytes and already over
        // the limit.
        RollingLogFile file = new RollingLogFile(context, "test.log", 20);
        file.log("first ", 1);
        String first = new String(Files.readAllBytes(context.getFileStreamPath("test.log").toPath()), "UTF-8");
        // The whole file must match this pattern, so exactly one entry was written: a millisecond
        // UTC timestamp, then the message and the number, then a newline.
        assertTrue(first, first.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3} UTC first 1\\n"));
        assertFalse(context.getFileStreamPath("test.log.1").exists());

        // Over 20 bytes: the next write moves the file to .1 and starts a new one.
        file.logCharacters("second line\n");
        File backup = context.getFileStreamPath("test.log.1");
        assertTrue(backup.exists());
        assertEquals(first, new String(Files.readAllBytes(backup.toPath()), "UTF-8"));
        assertEquals("second line\n", new String(Files.readAllBytes(context.getFileStreamPath("test.log").toPath()), "UTF-8"));

        // Under the limit: appended, no new rollover.
        file.logCharacters("third\n");
        // "second line\n" is only 12 bytes, which is under 20, so "third\n" is appended to the
        // current file and the backup keeps the first entry.
        assertEquals("second line\nthird\n", new String(Files.readAllBytes(context.getFileStreamPath("test.log").toPath()), "UTF-8"));
        assertEquals(first, new String(Files.readAllBytes(backup.toPath()), "UTF-8"));
    }

    @Test
    public void personalDataIsHashedWithTheSaltOrRedacted() {
        // With no salt the hasher returns a fixed marker instead of a hash. Empty input comes back
        // empty, and null comes back as the text "null".
        LogHasher.salt = null;
        assertEquals("redacted_as_no_salt", LogHasher.logHasher("2425550100"));
        assertEquals("", LogHasher.logHasher(""));
        assertEquals("null", LogHasher.logHasher((String) null));

        LogHasher.salt = "salt-a";
        String a = LogHasher.logHasher("2425550100");
        // A hash is ten lowercase hex digits followed by "(hash)". The same input gives the same
        // hash and a different input gives a different one. The list form joins the item hashes
        // with a comma after each one, including the last.
        assertTrue(a, a.matches("[0-9a-f]{10}\\(hash\\)"));
        assertEquals(a, LogHasher.logHasher("2425550100"));
        assertNotEquals(a, LogHasher.logHasher("2425550111"));
        assertEquals(a + "," + LogHasher.logHasher("2425550111") + ",", LogHasher.logHasher(java.util.Arrays.asList("2425550100", "2425550111")));
        // A different salt gives a different hash for the same number, so hashes made under
        // different salts cannot be compared.
        LogHasher.salt = "salt-b";
        assertNotEquals(a, LogHasher.logHasher("2425550100"));
    }
}
