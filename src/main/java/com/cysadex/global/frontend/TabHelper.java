/*
 * Lets a tabbed activity share setup work with its subclasses: the lifecycle hooks are empty so
 * subclasses override only what they need. When the app service connects, onServiceConnected
 * stores the account, binder and message-list interfaces, starts the chat login if chat is enabled
 * and signed in, counts the supported tabs and passes that count to onTabsDetermined. onKeyUp
 * hands the Back key to the current tab fragment.
 */
package com.cysadex.global.frontend;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.view.KeyEvent;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.cysadex.common.frontend.LoggedInInterface;
import com.cysadex.engine.AccountManagementInterface;
import com.cysadex.engine.AppService;
import com.cysadex.engine.LocalBinderInterface;
import com.cysadex.engine.MessageListInterface;
import com.cysadex.im.frontend.IMHelper;
import com.cysadex.log.Logger;
import com.cysadex.vm.exceptions.AccountException;

/**
 * Common helper for MainActivity or other base activities.
 */
public class TabHelper {
    /**
     * Same value as the saved-tab key in PrimaryUIManager, so both name one stored entry.
     */
    public static final String CURRENT_TAB_KEY = "current_tab";

    private static final Logger log = new Logger(TabHelper.class);

    protected final AppCompatActivity mActivity;

    /**
     * These three stay null until onServiceConnected runs, so subclasses must not use them before
     * then.
     */
    protected AccountManagementInterface accountInterface;
    protected LocalBinderInterface binder;
    protected MessageListInterface messageListInterface;

    protected TabHelper(AppCompatActivity activity) {
       mActivity = activity;
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume(TabEnum fragmentToAdd) {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    public void onServiceConnected(ComponentName className,
                                   IBinder service,
                                   AccountManagementInterface accountInterface) {
        this.accountInterface = accountInterface;
        // The cast requires the bound service's binder to implement LocalBinderInterface.
        binder = (LocalBinderInterface) service;
        messageListInterface = binder.getMessageListInterface();

        if (IMHelper.isEnabledAndSignedIn()) {
            // If we are signed into IM, start up the IM service.
            log.i("Signed into chat - start IMService");
            mActivity.startService(new Intent(mActivity, AppService.class)
                    .setAction("com.cysadex.cp.Cable_Bahamas_Ltd_5126.im.action.LOGIN"));
        }

        int numSupportedTabs = 0;

        // A tab whose support check throws AccountException is not counted; the exception is
        // handled and the loop goes on, so with five tabs, one throwing and one unsupported, the
        // count is 3.
        for (TabEnum tabEnum : TabEnum.values()) {
            try {
                if (tabEnum.isSupported(accountInterface, mActivity)) {
                    numSupportedTabs++;
                }
            }
            catch (AccountException ae) {
                log.i("AccountException counting tabs");
                ae.handle(mActivity);
            }
        }

        onTabsDetermined(numSupportedTabs);
    }

    protected void onTabsDetermined(int numTabs) {
        // no-op
    }

    public boolean onKeyUp(int keyCode, KeyEvent event, Fragment tabFragment) {
        boolean keyCodeHandledByFragment = false;

        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                log.user("Clicked 'Back'");

                // The cast requires each tab fragment to implement LoggedInInterface; a false
                // result, a null fragment or any other key lets the caller handle the event.
                if (tabFragment != null) {
                    // pass on to the fragment
                    if (((LoggedInInterface) tabFragment).onBackPressed()) {
                        // If the fragment handled it, we won't.
                        keyCodeHandledByFragment = true;
                    }
                }
                break;
            default:
                break;
        }

        return keyCodeHandledByFragment;
    }
}
