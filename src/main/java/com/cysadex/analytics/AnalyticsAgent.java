package com.cysadex.analytics;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.cysadex.common.BrandingUtils;
import com.cysadex.pjsip.PJSUA;

import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.koin.java.KoinJavaComponent;

/**
 * Entry point for analytics. Fills in the environment data and passes events on to each
 * analytics implementation.
 *
 */
public class AnalyticsAgent
{
  // The implementations that events are passed on to
  private static final AnalyticsImplementation[] sImplementations = new AnalyticsImplementation[] {
      new InHouseAnalytics(),
      new SASAnalytics()
  };

  private AnalyticsAgent()
  {
  }

  /**
   * Fill in the environment data and start each implementation.
   *
   * @param context Context
   */
  public static void onAppStart(final Context context)
  {
    // The environment is built once and the same object is handed to every implementation, so each
    // one sees the same data. Implementations start in array order.
    AnalyticsEnvironment environment = fillInEnvironment(context);
    for (AnalyticsImplementation implementation : sImplementations)
    {
      implementation.onAppStart(context, environment);
    }
  }

  /**
   * Generate the environment data used for the "environment" block in the JSON.
   *
   * @param context Context
   * @return AnalyticsEnvironment
   */
  private static AnalyticsEnvironment fillInEnvironment(final Context context)
  {
    AnalyticsEnvironment environment = new AnalyticsEnvironment();

    BrandingUtils brandingUtils = KoinJavaComponent.get(BrandingUtils.class);

    // Fill in the environment data
    environment.osVersion = Build.VERSION.RELEASE;
    environment.model = Build.MODEL;
    environment.device = Build.DEVICE;
    environment.manufacturer = Build.MANUFACTURER;
    environment.carrierBrand = Build.BRAND;

    TelephonyManager telManager = (TelephonyManager) context.getApplicationContext().getSystemService(
                                                                                                      Context.TELEPHONY_SERVICE);
    environment.phoneType = AnalyticsUtils.phoneTypeToString(telManager);

    String version = brandingUtils.getVersion();

    // Cut off overly long version strings
    int count = 0;
    // This keeps at most three dot-separated parts. For example, "1.2.3.4.5" reaches its third dot
    // at index 5 and becomes "1.2.3". Strings with fewer than three dots are left unchanged.
    // getVersion must not return null.
    for (int i = 0; i < version.length(); i++)
    {
      if (version.charAt(i) == '.')
      {
        count++;
        if (count == 3)
        {
          version = version.substring(0, i);
          break;
        }
      }
    }

    environment.buildTime = 1585880111485L;
    environment.product = "AccessionMobileAndroid";
    environment.os = "Android";
    environment.version = version;
    environment.dev_build = 0;

    // Currently hardcoded to false
    environment.usingCDAP = false;

    // sipUserAgent stays null when the softphone is not allowed, and toJsonObject leaves null
    // fields out of the output.
    if (brandingUtils.isSoftphoneAllowed())
    {
      environment.sipUserAgent = PJSUA.getSIPUserAgent();
    }

    // These fields can change while the process runs. toJsonObject calls updateEnvironment again
    // before every serialization, so this call only sets their starting values.
    updateEnvironment(environment);

    return environment;
  }

  /**
   * Update the pieces of the environment block that might change over the life of the process.
   *
   * @param environment - AnalyticsEnvironment to update
   */
  public static void updateEnvironment(AnalyticsEnvironment environment)
  {
    BrandingUtils brandingUtils = KoinJavaComponent.get(BrandingUtils.class);

    environment.host = brandingUtils.getCommPortalHost();
    environment.cust = brandingUtils.getCommPortalCustomization();
    environment.sslEnabled = brandingUtils.getUseCommPortalOverSSL();

    // The raw offset ignores daylight saving and is converted from milliseconds to hours as a
    // float. For example, -18000000 ms gives -5.0 and 19800000 ms gives 5.5.
    environment.timezone = ((float) TimeZone.getDefault().getRawOffset()) / (1000 * 60 * 60);
    environment.language = Locale.getDefault().toString();
  }

  /**
   * Log an analytics event.
   *
   * @param eventName - The name of the event being logged
   * @param params - The parameters to be logged, as key/value pairs
   */
  public static void logEvent(String eventName, Object... params)
  {
    logEvent(eventName, new AnalyticsParams(params));
  }

  /**
   * Log an analytics event.
   *
   * @param eventName - The name of the event being logged
   * @param params - An AnalyticsParams containing the parameters to be logged
   */
  public static void logEvent(String eventName, AnalyticsParams params)
  {
    logEvent(eventName, params, null);
  }

  /**
   * Log a list of analytics events.
   *
   * @param events - list of AnalyticsEvent objects to be logged.
   */
  public static void logEvents(List<AnalyticsEvent> events)
  {
    for (AnalyticsEvent eventData : events)
    {
      // Events passed in as a list are always logged with a null trail.
      logEvent(eventData.event, eventData.params, null);
    }
  }

  /**
   * Log an analytics event with every implementation that has logging enabled.
   *
   * @param eventName - The name of the event being logged
   * @param params - An AnalyticsParams containing the parameters to be logged
   * @param trail - Trail information for the event
   */
  public static void logEvent(String eventName, AnalyticsParams params, AnalyticsTrail trail)
  {
    for (AnalyticsImplementation implementation : sImplementations)
    {
      // An implementation gets the event only when it is enabled and the user has not turned
      // analytics off. Each implementation decides this separately.
      if (implementation.isLoggingEnabled())
      {
        implementation.logEvent(eventName, params, trail);
      }
    }
  }

  /**
   * Log an analytics event from the service process.
   *
   * @param eventName - The name of the event being logged
   * @param params - The parameters to be logged, as key/value pairs
   */
  public static void logServiceEvent(String eventName, Object... params)
  {
    logEvent(eventName, params);
  }

  /**
   * Log an analytics event from the service process.
   *
   * @param eventName - The name of the event being logged
   * @param params - An AnalyticsParams containing the parameters to be logged
   */
  public static void logServiceEvent(String eventName, AnalyticsParams params)
  {
    logEvent(eventName, params);
  }

  /**
   * Check to see whether analytics logging is enabled
   *
   * @return True if any implementation has logging enabled
   */
  public static boolean isLoggingEnabled()
  {
    boolean enabled = false;
    for (AnalyticsImplementation implementation : sImplementations)
    {
      // The |= operator does not short-circuit, so isLoggingEnabled is called on every
      // implementation.
      enabled |= implementation.isLoggingEnabled();
    }
    return enabled;
  }

  /**
   * Check to see whether external analytics logging is available
   *
   * @return True if any implementation is enabled and externally visible
   */
  public static boolean isExternalAnalyticsAvailable()
  {
    boolean enabled = false;
    for (AnalyticsImplementation implementation : sImplementations)
    {
      // This checks only whether the implementation is enabled and visible. The user's analytics
      // setting is not consulted.
      enabled |= (implementation.isImplementationEnabled() && implementation.isExternallyVisible());
    }
    return enabled;
  }

  /**
   * As logEvent.
   *
   * @param eventName - The name of the event being logged
   * @param params - The parameters to be logged, as key/value pairs
   */
  public static void logServiceUserEvent(String eventName, Object... params)
  {
    logEvent(eventName, params);
  }

  /**
   * As logEvent.
   *
   * @param eventName - The name of the event being logged
   * @param params - An AnalyticsParams containing the parameters to be logged
   */
  public static void logServiceUserEvent(String eventName, AnalyticsParams params)
  {
    logEvent(eventName, params);
  }

  /**
   * As logEvent.
   *
   * @param eventName - The name of the event being logged
   * @param params - An AnalyticsParams containing the parameters to be logged
   * @param trail - Trail information for the event
   */
  public static void logServiceUserEvent(String eventName, AnalyticsParams params, AnalyticsTrail trail)
  {
    logEvent(eventName, params, trail);
  }

  /**
   * This is called when the app crashes.  Logs a crash analytic and reports the error to each
   * implementation that has logging enabled.
   *
   * @param exception Exception that caused the crash
   * @param exceptionCaught Whether the exception was caught
   */
  public static void onAppCrash(Throwable exception, boolean exceptionCaught)
  {
    // The id is computed once so that the "Crash" event and each onError call carry the same
    // value. The exception must be non-null.
    int errorId = AnalyticsUtils.calcErrorId(exception);

    // This goes through logEvent, so the same per-implementation enabled checks apply. getMessage
    // may be null.
    AnalyticsAgent.logEvent("Crash", "Reason", exception.getMessage(), "ID", errorId, "Exception caught",
                            exceptionCaught);

    for (AnalyticsImplementation implementation : sImplementations)
    {
      if (implementation.isLoggingEnabled())
      {
        // Class.toString() returns the name with a "class " prefix, for example "class
        // java.lang.IllegalStateException".
        implementation.onError(exceptionCaught, errorId, exception.getClass().toString(), exception.getMessage(), exception);
      }
    }
  }
}
