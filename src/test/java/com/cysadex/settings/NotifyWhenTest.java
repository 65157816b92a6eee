package com.cysadex.settings;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

public class NotifyWhenTest {
    @Test
    public void listPositionsMapToChoicesWithAndWithoutTranscripts() {
        // With transcripts all four choices are listed in order, and positions round-trip.
        for (NotifyWhen choice : NotifyWhen.values()) {
            assertEquals(choice, NotifyWhen.notifyWhenForIndex(choice.getIndex(true), true));
        }
        assertEquals(NotifyWhen.Both, NotifyWhen.notifyWhenForIndex(3, true));

        // Without transcripts only Never and Voicemail are listed: every other choice shows as Voicemail.
        assertEquals(0, NotifyWhen.Never.getIndex(false));
        assertEquals(1, NotifyWhen.Text.getIndex(false));
        assertEquals(1, NotifyWhen.Both.getIndex(false));
        assertEquals(NotifyWhen.Voicemail, NotifyWhen.notifyWhenForIndex(3, false));
        assertEquals(NotifyWhen.Never, NotifyWhen.notifyWhenForIndex(0, false));
    }

    @Test
    public void positionOutsideTheListIsRefused() {
        try {
            NotifyWhen.notifyWhenForIndex(4, true);
            fail();
        } catch (IndexOutOfBoundsException expected) {
        }
    }
}
