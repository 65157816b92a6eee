package com.cysadex.im;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.cysadex.engine.AppService;
import com.cysadex.log.Logger;
import com.cysadex.pjsip.PPSData;
import com.cysadex.pps.SipStore;

import java.util.Formatter;

import org.koin.java.KoinJavaComponent;

/**
 * We run this Alarm timer when an IM connection is active. It is basically
 * the system timer for the function which sends the 'keep me alive' ping.
 *
 * It basically just maps systemAlarm timing to an Intent to handle the ping.
 */

/***********************************************************************/
/* WARNING
/*
/* When changing what this class does, please make sure you think about
/* the implications to battery life!  It should only wake up as
/* infrequently as reasonably possible.
/***********************************************************************/
public class IMKeepaliveTimer {

  private final AlarmManager alarmManager;
  private final PendingIntent operation;
  /**
   * Last reported connection state; used to ignore repeated reports of the same state.
   */
  private boolean connected;

  private static final Logger log = new Logger(IMKeepaliveTimer.class);

  public IMKeepaliveTimer(Context context) {

    alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

    Intent connectionAlarm = new Intent(context, AppService.class)
            .setAction("com.cysadex.cp.Cable_Bahamas_Ltd_5126.im.action.WAKE");
    // The same PendingIntent is used to set and to cancel the alarm, so cancel matches the
    // scheduled alarm. Its WAKE action is routed to sendPing by IMIntentHandler.
    operation = PendingIntent.getService(context, 0, connectionAlarm, 0);
  }

  public void onDestroy() {
    clearTimer();
  }

  /**
   * Only a change of state acts, so repeated true reports do not push the next ping back.
   */
  public void onConnected(boolean connected) {
    if (connected != this.connected) {
      this.connected = connected;
      if (connected) {
        scheduleTimer();
      } else {
        clearTimer();
      }
    }
  }

  public void scheduleTimer() {
    // We only have to send the ping before the PPS timeout.
    // Doing it one minute early should be enough to
    // stop anything timing out, even with transmission delays.
    // If the registration timer is not available just wait 10 minutes.
    PPSData data = KoinJavaComponent.get(SipStore.class).getPPSData();
    // A registerTimeout of 3600 gives 3540 s (3,540,000 ms). Values of 60 or less are used
    // unchanged; 0 or no data falls back to 600 s.
    long pingFrequencySeconds = 0;
    if (data != null) {
      pingFrequencySeconds = data.registerTimeout;
      if (data.registerTimeout > 60) {
        pingFrequencySeconds -= 60;
      }
    }
    if (pingFrequencySeconds == 0) {
      pingFrequencySeconds = 600;
    }
    long intervalMillis = pingFrequencySeconds * 1000;
    // The alarm uses elapsed real time so wall clock changes do not move it; the wall clock value
    // is only for the log.
    long triggerTimeMillis = SystemClock.elapsedRealtime() + intervalMillis;
    long triggerTimeWallClockMillis = System.currentTimeMillis() + intervalMillis;

    Formatter formatter = new Formatter();
    String dateString = formatter.format("%tF %tT.%tL", triggerTimeWallClockMillis, triggerTimeWallClockMillis, triggerTimeWallClockMillis)
                                 .toString();
    formatter.close();

    log.i("Scheduling IM Keep Alive in: ", intervalMillis, " at: ", dateString);

    // schedule an elapsed real-time alarm that wakes the device to send the
    // keep-alive ping.
    alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                          triggerTimeMillis,
                          operation);
  }

  private void clearTimer() {
    // cancel any existing alarm from the alarm manager
    log.i("Cancel keep alive timer");
    alarmManager.cancel(operation);
  }
}
