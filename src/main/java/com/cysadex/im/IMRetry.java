package com.cysadex.im;

import android.os.Handler;
import android.widget.Toast;

import com.cysadex.common.ResourceVariants;
import com.cysadex.common.ToastDisplayer;
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.log.Logger;

/**
 * Provide logic for handling retries for the IM system.
 */
public class IMRetry implements Runnable {
    private static final Logger log = new Logger(IMRetry.class);

    private static final int NUM_QUICK_RETRIES = 3;

    private final ToastDisplayer toaster;
    private final IMProcessor parent;
    private int mNumConsecErrors;
    private boolean mPendingRetry;  // Whether the handler has a retry queued
    private final Handler mHandler;

    public IMRetry(IMProcessor parent, ToastDisplayer toaster) {
        this.parent = parent;
        this.toaster = toaster;
        // Runs on the chat thread's looper, so it works whichever thread builds the processor.
        mHandler = new Handler(parent.context.getImLooper());
    }

    public void onDestroy() {
        mHandler.removeCallbacks(this);
    }

    public synchronized void onError(boolean isTokenRefreshError) {
        if (!mPendingRetry) {
            // Retry quickly at first, then with a wait growing by 30s per further error.
            int delay = Math.max(mNumConsecErrors++ - NUM_QUICK_RETRIES + 1, 0) * 30*1000 + 1;
            if (delay > 10*60 * 1000)
                delay = 10*60 * 1000;  // Max delay 10min.
            log.i("Consec errors ", mNumConsecErrors, " will reconnect in ", delay, "ms");
            mPendingRetry = true;
            mHandler.postDelayed(this, delay);
        }
        if (!isTokenRefreshError)
            return;
        // Only show the toast on the third consecutive error, and none subsequently.
        if (mNumConsecErrors == NUM_QUICK_RETRIES) {
            toaster.showToast(ResourceVariants.get(R.string.im_unable_to_contact_server), Toast.LENGTH_LONG);
        }
    }

    /**
     * The error count is left unchanged, so backoff continues after this.
     */
    public synchronized void retryImmediate() {
        // If a retry is pending, cancel it.
        mHandler.removeCallbacks(this);
        mPendingRetry = true;
        mHandler.post(this);
    }

    public synchronized void stopRetrying() {
        // Resets backoff, so the next error retries quickly again.
        mNumConsecErrors = 0;
        mPendingRetry = false;
        mHandler.removeCallbacks(this);
    }

    @Override
    public void run() {
        synchronized (this) {
            // Cleared before reconnecting so an error reported during ensureConnected can schedule
            // the next retry.
            mPendingRetry = false;
        }
        log.i("reconnection attempt");
        // Try reconnection.
        parent.ensureConnected(false, null);
    }
}
