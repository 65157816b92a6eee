package com.cysadex.analytics;

import android.content.Context;

import com.cysadex.common.Constants;

import java.util.Calendar;

/**
 * Base common functionality for Analytics implementations
 */
abstract class AnalyticsImplementation
{
  /**
   * Holds only the day of the year, persisted across restarts under "lastdailyanalyticsday".
   */
  private int lastDailyAnalyticDay;

  /**
   * Initialization at app start time.  Derived classes
   * should make sure to call this.
   *
   * @param context Application context
   * @param environment Environment data
   */
  void onAppStart(final Context context, AnalyticsEnvironment environment)
  {
    // Load in the date at which a daily analytic was last logged
    lastDailyAnalyticDay = Constants.getInt("lastdailyanalyticsday", 0);
  }

  /**
   * Check if the implementation is enabled
   *
   * @return true if enabled
   */
  abstract boolean isImplementationEnabled();

  /**
   * Is the implementation externally visible
   *
   * @return true if visible
   */
  abstract boolean isExternallyVisible();

  /**
   * Should the DN be included in the output
   *
   * @return false
   */
  boolean shouldIncludeDN()
  {
    return false;
  }

  /**
   * Check if the user has enabled analytics logging
   *
   * @return true if user has enabled analytics, false otherwise
   */
  private boolean isUserEnabled()
  {
    // Defaults to true, so analytics count as enabled until the user stores false.
    return Constants.getBoolean("com.cysadex.cp.Cable_Bahamas_Ltd_5126.AnalyticsEnabled", true);
  }

  /**
   * Check if logging is both enabled and the user has enabled analytics
   *
   * @return true if enabled
   */
  protected boolean isLoggingEnabled()
  {
    return isImplementationEnabled() && isUserEnabled();
  }

  /**
   * Report an error to the implementation.
   *
   * @param exceptionCaught - Denotes whether exception was caught, or thrown to outerLayers
   * @param errorId - error id
   * @param errorType - type of the error
   * @param message - relevant message
   * @param rawError - raw Java exception
   */
  abstract void onError(boolean exceptionCaught,
                        int errorId,
                        String errorType,
                        String message,
                        Throwable rawError);

  /**
   * Determine whether the event should be throttled or not
   *
   * @param eventName name of the event
   * @return boolean
   */
  boolean shouldEventBeThrottled(String eventName)
  {
    // Only DAY_OF_YEAR is compared. For example, a last run on day 45 also throttles day 45 of a
    // later year if nothing was logged in between.
    if ("SYS Running".equals(eventName))
    {
      // Throttle the app running analytic to only generate once per day.
      int currentDay = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
      if (lastDailyAnalyticDay == currentDay)
      {
        return true;
      }

      // The day is saved before the event is recorded, so every later call on the same day is
      // throttled even if recording fails.
      lastDailyAnalyticDay = currentDay;
      Constants.putInt("lastdailyanalyticsday", lastDailyAnalyticDay);
    }
    return false;
  }

  abstract void logEvent(String eventName, AnalyticsParams params, AnalyticsTrail trail);
}
