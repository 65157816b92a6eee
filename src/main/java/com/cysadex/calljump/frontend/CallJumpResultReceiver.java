/*
 * Turns the integer result of a call push or call pull request into a CallJumpStatus, shows a long
 * toast when the supplied map has a message for that status, and then passes control to onSuccess
 * or onFailure, which subclasses override. Two ready-made maps cover push and pull. They share the
 * messages for NO_RESPONSE, NO_CALL, NETWORK and SERVICE_NOT_SUPPORTED and differ for FAILED,
 * EXISTING, INVALID_TARGET and FEATURE_ALREADY_SET.
 */
package com.cysadex.calljump.frontend;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.widget.Toast;

import com.cysadex.calljump.CallJumpCallback.CallJumpStatus;
import com.cysadex.common.ToastDisplayer;
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.log.Logger;

import java.util.EnumMap;
import java.util.Map;

/**
 * Implementation of ResultReceiver with common code to respond to the result of jump operations
 * (call pull and call push).
 * 
 * Subclasses will implement their own specific behaviour in onSuccess and onFailure 
 */
public abstract class CallJumpResultReceiver extends ResultReceiver {
    private static final Logger log = new Logger(CallJumpResultReceiver.class);
    
    /**
     * Maps possible call jump status codes to analogous toast strings for the call push operation
     */
    public static final EnumMap<CallJumpStatus, Integer> CALL_PUSH_RESULT_TOASTS;
    static {
        // Neither map has an entry for SUCCESS, so a successful result never shows a toast;
        // NO_RESPONSE and NETWORK both show the same network error.
        CALL_PUSH_RESULT_TOASTS = new EnumMap<>(CallJumpStatus.class);
        CALL_PUSH_RESULT_TOASTS.put(CallJumpStatus.NO_RESPONSE, R.string.call_jump_network_error);
        CALL_PUSH_RESULT_TOASTS.put(CallJumpStatus.NO_CALL, R.string.call_jump_no_call_error);
        CALL_PUSH_RESULT_TOASTS.put(CallJumpStatus.FAILED, R.string.call_push_failed_error);
        CALL_PUSH_RESULT_TOASTS.put(CallJumpStatus.EXISTING, R.string.call_push_already_in_progress);
        CALL_PUSH_RESULT_TOASTS.put(CallJumpStatus.NETWORK, R.string.call_jump_network_error);
        CALL_PUSH_RESULT_TOASTS.put(CallJumpStatus.INVALID_TARGET, R.string.call_push_invalid_target);
        CALL_PUSH_RESULT_TOASTS.put(CallJumpStatus.FEATURE_ALREADY_SET, R.string.call_push_already_in_progress);
        CALL_PUSH_RESULT_TOASTS.put(CallJumpStatus.SERVICE_NOT_SUPPORTED, R.string.call_jump_not_supported);
    }
    
    /**
     * Maps possible call jump status codes to analogous toast strings for the call pull operation
     */
    public static final EnumMap<CallJumpStatus, Integer> CALL_PULL_RESULT_TOASTS;
    static {
        CALL_PULL_RESULT_TOASTS = new EnumMap<>(CallJumpStatus.class);
        CALL_PULL_RESULT_TOASTS.put(CallJumpStatus.NO_RESPONSE, R.string.call_jump_network_error);
        CALL_PULL_RESULT_TOASTS.put(CallJumpStatus.NO_CALL, R.string.call_jump_no_call_error);
        CALL_PULL_RESULT_TOASTS.put(CallJumpStatus.FAILED, R.string.call_pull_failed_error);
        CALL_PULL_RESULT_TOASTS.put(CallJumpStatus.EXISTING, R.string.call_pull_already_in_progress);
        CALL_PULL_RESULT_TOASTS.put(CallJumpStatus.NETWORK, R.string.call_jump_network_error);
        CALL_PULL_RESULT_TOASTS.put(CallJumpStatus.INVALID_TARGET, R.string.call_pull_invalid_target);
        CALL_PULL_RESULT_TOASTS.put(CallJumpStatus.FEATURE_ALREADY_SET, R.string.call_pull_already_in_progress);
        CALL_PULL_RESULT_TOASTS.put(CallJumpStatus.SERVICE_NOT_SUPPORTED,  R.string.call_jump_not_supported);
    }
    
    /**
     * The map passed to the constructor decides which statuses produce a toast; a status missing
     * from it still reaches onFailure, just without a message.
     */
    private final Map<CallJumpStatus, Integer> resultToasts;
    private final ToastDisplayer toastDisplayer;

    /**
     * The handler decides which thread runs onReceiveResult, so subclasses that touch views in
     * onSuccess or onFailure need a handler on the UI looper.
     */
    public CallJumpResultReceiver(Handler handler, ToastDisplayer toastDisplayer, Map<CallJumpStatus, Integer> resultToasts) {
        super(handler);
        this.resultToasts = resultToasts;
        this.toastDisplayer = toastDisplayer;
    }
    
    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        log.d("CallJump result received: ", resultCode);
        // The result code is used as an ordinal into CallJumpStatus.values(), so the sender must
        // use the same enum order; a code outside 0 to values().length - 1 throws
        // ArrayIndexOutOfBoundsException.
        CallJumpStatus status = CallJumpStatus.values()[resultCode];
        log.d("Maps to CallJumpStatus: ", status);
        // The toast comes before the subclass callback, so a failure gets both; for example FAILED
        // with the pull map shows call_pull_failed_error and then calls onFailure(FAILED).
        if (resultToasts.containsKey(status)) {
            log.d("Showing an error toast");
            toastDisplayer.showToast(resultToasts.get(status), Toast.LENGTH_LONG);
        }
        if (status == CallJumpStatus.SUCCESS) {
            onSuccess();
        } else {
            onFailure(status);
        }
    }
    
    /**
     * Both hooks are empty by default, so a subclass overrides only the outcome it reacts to.
     */
    protected void onSuccess() {}

    protected void onFailure(CallJumpStatus status) {}

}
