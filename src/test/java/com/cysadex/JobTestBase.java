package com.cysadex;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.global.frontend.SplashScreenActivity;
import com.cysadex.im.ChatConnectionResult;
import com.cysadex.login.frontend.IncomingOutgoingSignupActivity;
import com.cysadex.login.frontend.LoginActivity;
import com.cysadex.main.ui.MainActivity;
import com.cysadex.tutorial.frontend.TutorialActivity;
import com.cysadex.host.Device;
import com.cysadex.host.DeviceRunner;
import com.cysadex.host.Stands;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Jobs run as a person runs them: from the app's start, on its host, against the stand-ins. */
@RunWith(DeviceRunner.class)
public abstract class JobTestBase {
    @BeforeClass
    public static void standsUp() {
        Stands.up();
    }

    @After
    public void shutdown() {
        Device.shutdown();
    }

    /** Starts the app from the launcher; the first screen after the splash. */
    protected static Activity start() {
        Device.launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setComponent(new ComponentName(Device.app(), SplashScreenActivity.class)));
        assertTrue(Device.waitFor(() -> !(Device.front() instanceof SplashScreenActivity), 15000));
        return Device.front();
    }

    /**
     * A new user's way in: the landing page's Log in, the permissions granted, the signup terms
     * accepted, then number and password on the login screen. Returns the first screen after it.
     */
    protected static Activity login(String number, String password) {
        start();
        click(R.id.loginButton);
        Device.answerPermissions(true);
        screen(IncomingOutgoingSignupActivity.class);
        click(R.id.incomingView);
        click(R.id.outgoingView);
        click(R.id.acceptButton);
        screen(LoginActivity.class);
        type(R.id.number_entry_box, number);
        type(R.id.password_entry_box, password);
        click(R.id.loginButton);
        Device.answerPermissions(true);
        assertTrue(Device.waitFor(() -> !(Device.front() instanceof LoginActivity), 30000));
        return Device.front();
    }

    /**
     * As {@link #login}, then on to the main screen as a new user goes: the password-expiry
     * warning (if shown) put off with "Later", the tutorial skipped. Returns the main screen.
     */
    protected static MainActivity loginToMain(String number, String password) {
        login(number, password);
        return pastTutorial();
    }

    /** From the login screen, logged in again to the main screen: chat signs in. */
    protected static void loginAgainSignsInToChat(String number, String password) {
        ChatConnectionResult[] chat = new ChatConnectionResult[1];
        LocalBroadcastManager.getInstance(Device.app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                chat[0] = (ChatConnectionResult) intent.getSerializableExtra("login result");
            }
        }, new IntentFilter("com.cysadex.cp.Cable_Bahamas_Ltd_5126.im.result.LOGIN"));
        type(R.id.number_entry_box, number);
        type(R.id.password_entry_box, password);
        click(R.id.loginButton);
        screen(MainActivity.class);
        assertTrue(Device.waitFor(() -> chat[0] != null, 20000));
        assertEquals(ChatConnectionResult.SUCCESS, chat[0]);
    }

    /** From the tutorial of a first login to the main screen: expiry warning put off, tutorial skipped. */
    protected static MainActivity pastTutorial() {
        screen(TutorialActivity.class);
        if (dialog() != null) {
            dialogButton(Dialog.BUTTON_NEGATIVE);
        }
        click(R.id.tutorialCloseButton);
        return screen(MainActivity.class);
    }

    /** The dialog showing over the front screen, or null. */
    protected static Dialog dialog() {
        return Device.frontDialog();
    }

    /** Taps a button (Dialog.BUTTON_POSITIVE, _NEGATIVE, _NEUTRAL) of the dialog showing. */
    protected static void dialogButton(int which) {
        Dialog dialog = dialog();
        assertNotNull("no dialog showing", dialog);
        View button = dialog instanceof android.app.AlertDialog
                ? ((android.app.AlertDialog) dialog).getButton(which)
                : ((androidx.appcompat.app.AlertDialog) dialog).getButton(which);
        Device.tap(button);
    }

    /** In a call, taps an option of the in-call screen's More list (the buttons that don't fit there). */
    protected static void moreOption(String option) {
        assertTrue("more", Device.waitFor(() -> view(R.id.moreButton).isShown() && view(R.id.moreButton).isEnabled(), 10000));
        click(R.id.moreButton);
        assertTrue("more options", Device.waitFor(() -> dialog() != null, 10000));
        android.widget.ListView options = ((android.app.AlertDialog) dialog()).getListView();
        int index = 0;
        while (!option.equals(((TextView) options.getChildAt(index)).getText().toString())) {
            index++;
        }
        Device.tap(options.getChildAt(index));
    }

    /** Waits for a screen of the given class to be in front. */
    protected static <T extends Activity> T screen(Class<T> type) {
        assertTrue("waiting for " + type.getSimpleName() + ", in front: " + Device.front(),
                Device.waitFor(() -> type.isInstance(Device.front()), 20000));
        return type.cast(Device.front());
    }

    /** A view of the dialog showing, if it has one, else of the front screen. */
    protected static <T extends View> T view(int id) {
        T view = dialog() == null ? null : dialog().findViewById(id);
        if (view == null) {
            view = Device.front().findViewById(id);
        }
        assertNotNull("no view " + Device.app().getResources().getResourceName(id), view);
        return view;
    }

    /** Taps a view of the front screen. */
    protected static void click(int id) {
        Device.tap(view(id));
    }

    /** Types into a field of the front screen (the text field inside it, for a compound one). */
    protected static void type(int id, String text) {
        View view = view(id);
        TextView field = view instanceof TextView ? (TextView) view : Device.find(view, EditText.class);
        field.requestFocus();
        field.setText(text);
        Device.settle();
    }

    /** Slides a track's handle (answer or decline) to its far end, as a finger does. */
    protected static void slide(int track) {
        slide(track, 1f);
    }

    /** Slides a track's handle the given part of the way along its track, then lets go. */
    protected static void slide(int track, float part) {
        View rail = view(track);
        View handle = rail.findViewById(R.id.drag_handle);
        int[] at = new int[2];
        handle.getLocationInWindow(at);
        float x = at[0] + handle.getWidth() / 2f;
        float y = at[1] + handle.getHeight() / 2f;
        float dx = (handle.getLeft() < rail.getWidth() / 2 ? 1 : -1) * (rail.getWidth() - handle.getWidth()) * part;
        View root = rail.getRootView();
        long start = SystemClock.uptimeMillis();
        for (int step = 0; step <= 10; step++) {
            int action = step == 0 ? MotionEvent.ACTION_DOWN : step == 10 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent event = MotionEvent.obtain(start, start + step * 20L, action, x + dx * step / 10f, y, 0);
            root.dispatchTouchEvent(event);
            event.recycle();
            Device.settle();
        }
    }
}
