/*
 * Shows elapsed call time in a TextView and refreshes it once a second. startTimer stores a start
 * time in the SystemClock.elapsedRealtime base, writes the text and posts message 0. handleMessage
 * then rewrites the text and re-posts the message until stopTimer removes the pending one.
 */
package com.cysadex.call.frontend;

import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.widget.TextView;

import java.util.Formatter;

public class CallTimer extends Handler {
    private final TextView mCallTimeView;
    private long mStartTime;

    public CallTimer(TextView mCallTimeView) {
        this.mCallTimeView = mCallTimeView;
    }

    public void startTimer(long startTime) {
        // A negative start is ignored, so no text is written and no message is posted.
        if (startTime < 0) {
            return;
        }
        mStartTime = startTime;
        setText();
        sendEmptyMessageDelayed(0, 1000);
    }

    public void stopTimer() {
        removeMessages(0);
    }

    private int getTime() {
        return (int) ((SystemClock.elapsedRealtime() - mStartTime) / 1000);
    }

    /**
     * Example: 3725 seconds gives 62 minutes and 5 seconds, then 1 hour and 2 minutes, so
     * "1:02:05"; 65 seconds gives "1:05".
     */
    private String formatTime(int allSeconds) {
        int allMinutes = allSeconds / 60;
        int seconds = allSeconds - (allMinutes * 60);
        int hours = allMinutes / 60;
        int minutes = allMinutes - (hours * 60);

        StringBuilder timeSb = new StringBuilder();
        Formatter formatter = new Formatter(timeSb);
        if (hours > 0) {
            formatter.format("%d:%02d:%02d", hours, minutes, seconds);
        } else {
            formatter.format("%d:%02d", minutes, seconds);
        }
        formatter.close();

        return timeSb.toString();
    }

    private void setText() {
        if (mCallTimeView != null) {
            mCallTimeView.setText(formatTime(getTime()));
        }
    }

    @Override
    public void handleMessage(Message msg) {
        setText();
        sendEmptyMessageDelayed(0, 1000);
    }

}
