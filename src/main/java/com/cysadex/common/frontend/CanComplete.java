package com.cysadex.common.frontend;

import android.widget.Toast;

import com.cysadex.call.RegistrationStateListener.RegistrationState;
import com.cysadex.common.MailboxId;
import com.cysadex.common.ToastDisplayer;
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.engine.notifications.ErrorsIntent;
import com.cysadex.engine.notifications.ErrorsIntent.ErrorsMailbox;
import com.cysadex.engine.notifications.SoftphoneStatusIntent;
import com.cysadex.engine.notifications.SoftphoneStatusIntent.SoftphoneStatusMailbox;
import com.cysadex.global.App;
import com.cysadex.log.Logger;
import com.cysadex.network.NetworkRepository;
import com.cysadex.pps.SipStore;

import static org.koin.java.KoinJavaComponent.get;

/**
 * The purpose of this class is to provide a way to determine if an action
 * can complete based on the current network status and error state.
 * 
 * If it determines there is some reason not to proceed with an action, then it
 * will output an appropriate error to the user and return false - leaving the
 * caller to decide whether to carry on or not proceed.  
 */
public class CanComplete {
    
    /**
     * Logger for the class.
     */
    private static final Logger log = new Logger(CanComplete.class);
    
    /**
     * Determines if it is possible to do something that requires only an EAS 
     * connection.
     *  
     * @param action the type of action we want to proceed with.
     * 
     * @return true if the action will be successful. False if the action will
     *    be unsuccessful, in which case a toast will have been displayed to the
     *    user.
     */
    public static boolean easAction(int action) {
        return checkActionCanComplete(action, false);
    }
    
    /**
     * Determines if it is possible to do something that requires a call
     * forwarding service connection. Pops up a Toast if it is not.
     * 
     * @param action the type of action we want to proceed with.
     * 
     * @return true if the action will be successful. False if the action will
     *    be unsuccessful, in which case a toast will have been displayed to the
     *    user.
     */
    public static boolean cfsAction(int action) {
        return checkActionCanComplete(action, true);
    }
    
    /**
     * Determines if it is possible to do the action. Pops up a Toast if it is not.
     * 
     * @param action the type of action we want to proceed with.
     * @param allowNetwork true if the softphone status must also be checked.
     * 
     * @return true if the action will be successful. False if the action will
     *    be unsuccessful, in which case a toast will have been displayed to the
     *    user.
     */
    private static boolean checkActionCanComplete(int action, boolean allowNetwork) {
        long accountId = MailboxId.get();
        boolean canComplete = true;
        // Read only when canComplete is false, and every path that sets false also sets a message.
        int msgId = 0;

        // Errors and softphone state are read for the current mailbox only.
        ErrorsMailbox errorMb = (ErrorsMailbox)ErrorsIntent.get().triggered(accountId);

        if (errorMb != null) {
            log.d("We have an error which might stop this");
            msgId = errorMb.getMsgId(allowNetwork);
            // -1 means the current error does not block this kind of action.
            if (msgId != -1) {
                log.user("Can not complete action requested by user");
                canComplete = false;
            }
        } else {
            log.d("No errors, allow action to proceed");
        }

        // Connectivity is checked here for EAS-only actions, or when an error already blocks the
        // action. A lost connection then replaces the error's message.
        if (!canComplete || !allowNetwork) {
            // No network connection overrides any other error message.
            if (get(NetworkRepository.class).isNotConnected()) {
                canComplete = false;
                msgId = R.string.ERROR_NETWORK_ERROR;
            }
        }

        // CFS actions also need an active softphone registration. Otherwise the message is chosen
        // in order: no network, Wi-Fi required because cellular VoIP is disallowed, else not
        // active. Every inactive path blocks the action.
        if (canComplete && allowNetwork) {

            log.d("Check the softphone status");
            SoftphoneStatusMailbox softphoneStatusMb = (SoftphoneStatusMailbox)SoftphoneStatusIntent.get().
                                                            triggered(accountId);
            boolean softphoneIsActive = softphoneStatusMb != null &&
                                        softphoneStatusMb.getState() == RegistrationState.ACTIVE;

            if (!softphoneIsActive) {
            
                NetworkRepository networkRepository = get(NetworkRepository.class);
                SipStore wCache = get(SipStore.class);
                if (networkRepository.isNotConnected()) {
                    canComplete = false;
                    msgId = R.string.ERROR_NETWORK_ERROR;
                    log.i("Tried to complete CFS-requiring action with no network connection");
                } else if (!wCache.isCellVoipAllowed() &&
                        !networkRepository.isNetworkWiFi()) {
                    canComplete = false;
                    msgId = R.string.notify_need_wifi;
                    log.i("Tried to complete CFS-requiring action with no wifi and 3G not allowed");
                } else {
                    canComplete = false;
                    msgId = R.string.toast_not_active;
                }
            
            }
            
            if (!canComplete) {
                log.user("Cannot complete call requested by user");
            }
        }

        if (!canComplete) {
            // we have something to tell the user. Send this along to a toast pop-up
            ToastDisplayer toastDisplayer =
                        new ToastDisplayer(App.getContext());
            // msgId is a string resource id, and action is passed through for the toast.
            toastDisplayer.showToast(action, msgId, Toast.LENGTH_LONG);
        }
        
        return canComplete;
    }

}
