package com.cysadex.util;

import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** The checks a new password passes before it is sent: blank fields, a mismatch, no change. */
public class ChangePasswordUtilsTest {
    @Test
    public void checksBlankThenMismatchThenUnchanged() {
        ChangePasswordUtils utils = ChangePasswordUtils.INSTANCE;
        assertEquals(R.string.ERROR_CHANGE_PASSWORD_BLANK, utils.checkPasswords("", "sunny2025", "sunny2025"));
        assertEquals(R.string.ERROR_CHANGE_PASSWORD_BLANK, utils.checkPasswords("alice2024", "sunny2025", ""));
        // A blank field is reported before a mismatch.
        assertEquals(R.string.ERROR_CHANGE_PASSWORD_BLANK, utils.checkPasswords("alice2024", "", "sunny2025"));
        assertEquals(R.string.ERROR_CHANGE_PASSWORD_NOMATCH, utils.checkPasswords("alice2024", "sunny2025", "sunny2052"));
        // A mismatch is reported before an unchanged password.
        assertEquals(R.string.ERROR_CHANGE_PASSWORD_NOMATCH, utils.checkPasswords("alice2024", "alice2024", "sunny2025"));
        assertEquals(R.string.ERROR_CHANGE_PASSWORD_IDENTICAL, utils.checkPasswords("alice2024", "alice2024", "alice2024"));
        assertEquals(0, utils.checkPasswords("alice2024", "sunny2025", "sunny2025"));
    }
}
