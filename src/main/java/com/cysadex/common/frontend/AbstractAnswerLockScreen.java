/*
 * Base activity for an incoming-call screen that appears over the keyguard. onCreate builds a
 * lock-screen context from a shared factory, removes the title bar, makes the window a phone-type
 * window that turns the screen on and keeps it on while locked, then inflates the layout a
 * subclass supplies. Once a ringer has been started, it sees each key event first.
 */
package com.cysadex.common.frontend;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

import com.cysadex.call.LockScreenContext;
import com.cysadex.call.LockScreenContextFactory;
import com.cysadex.common.Ringer;

/**
 * Base activity for a lock screen for answering a call.
 */
public abstract class AbstractAnswerLockScreen extends AnalysedActivity {

    protected LockScreenContext context;
    private Ringer mRinger;
    private static final LockScreenContextFactory sContextFactory = new LockScreenContextFactory();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = sContextFactory.getNewContext(this);

        // Window features must be requested before setContentView below, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setType(WindowManager.LayoutParams.TYPE_PHONE);

        // Show over the lock screen, turn the screen on and keep it on
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON +
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED +
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(getLayout());
    }

    protected abstract int getLayout();

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // mRinger stays null until startRinger runs, so until then keys go straight to normal
        // dispatch.
        boolean isHandled = mRinger != null && mRinger.handleKeyEvent(event);
        return isHandled || super.dispatchKeyEvent(event);
    }

    protected void startRinger() {
        // The ringer is created once and reused on later starts.
        if (mRinger == null) {
            mRinger = new Ringer(this);
        }
        mRinger.start();
    }

    protected void stopRinger(boolean playRingbackTone) {
        if (mRinger != null) {
            mRinger.stop(playRingbackTone);
        }
    }
}
