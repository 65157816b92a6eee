package com.cysadex.global.frontend;

import android.os.Handler;
import android.os.Looper;

import com.cysadex.JobTestBase;
import com.cysadex.common.Constants;
import com.cysadex.common.MailboxId;
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.global.App;
import com.cysadex.host.Device;
import com.cysadex.im.IMProcessor;
import com.cysadex.login.frontend.LoginActivity;
import com.cysadex.main.ui.MainActivity;
import com.cysadex.pps.SipStore;
import com.cysadex.stubs.cp.CommPortalServer;

import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

import org.junit.Test;
import org.koin.java.KoinJavaComponent;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Logging out from the main screen clears the session and goes back to the login screen; then
 * logging in again signs in to chat.
 */
public class LogOutTest extends JobTestBase {
    @Test
    public void logsOutToLogin() throws Exception {
        MainActivity main = loginToMain("2425550100", "alice2024");
        assertTrue(MailboxId.loggedIn());
        assertNotNull(KoinJavaComponent.get(SipStore.class).getPPSData());

        // The logout request reaches CommPortal, which releases the session.
        Map<?, ?> sessions = ReflectionHelpers.getField(CommPortalServer.current(), "sessions");
        int open = sessions.size();
        shadowOf(main).clickMenuItem(R.id.menu_logout);
        screen(LoginActivity.class);
        assertTrue(Device.waitFor(() -> sessions.size() < open, 5000));
        assertTrue(main.isFinishing());
        assertFalse(MailboxId.loggedIn());
        assertFalse(Constants.contains(Constants.PREF_HAS_LOGGED_IN));
        assertTrue(Constants.getBoolean(Constants.PREF_FIRST_LOGIN, false));
        assertTrue(Device.waitFor(() -> KoinJavaComponent.get(SipStore.class).getPPSData() == null, 5000));

        // Logout dropped the chat processor; the contacts' background refresh, asking for
        // presence, may build it again off the main thread. Then logged in again, chat signs in.
        FutureTask<IMProcessor> build = new FutureTask<>(() -> App.getEngineContextInterface().getIMProcessor());
        Executors.newSingleThreadExecutor().execute(build);
        // Its handlers (its own and its reconnect retry's) run on the chat thread, not the UI thread.
        Looper chat = App.getEngineContextInterface().getImLooper();
        assertSame(chat, ReflectionHelpers.<Handler>getField(build.get(), "mHandler").getLooper());
        assertSame(chat, ReflectionHelpers.<Handler>getField(ReflectionHelpers.getField(build.get(), "imRetry"), "mHandler").getLooper());
        loginAgainSignsInToChat("2425550100", "alice2024");
    }
}
