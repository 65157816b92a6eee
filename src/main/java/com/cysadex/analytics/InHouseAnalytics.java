package com.cysadex.analytics;

import android.content.Context;
import android.util.Log;
import android.util.Pair;

import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.log.Logger;
import com.cysadex.util.Strings;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * The In-house implementation uploads analytics to our own analytics server
 *
 */
public class InHouseAnalytics extends NetworkAnalytics
{
  // Configuration settings
  // URL to upload to
  private String mUrl;

  private static final Logger log = new Logger(InHouseAnalytics.class);

  protected String filename = "persistedAnalyticsData";
  protected String threadName = InHouseAnalytics.class.getSimpleName();

  /**
   * 5 * 60 * 1000 = 300000 ms, i.e. five minutes.
   */
  private static final long MILLIS_BETWEEN_SENDS = 5 * 60 * 1000;
  private static final int MAX_STORED_EVENTS_PER_BUCKET = 1000;

  @Override
  void onAppStart(final Context context, AnalyticsEnvironment environment)
  {
    // These must be set before super.onAppStart. That call checks isImplementationEnabled (which
    // reads mUrl) and may start the sender that uses these limits.
    millisBetweenSends = MILLIS_BETWEEN_SENDS;
    batchSize = getBatchSize();
    maxStoredEventsPerBucket = MAX_STORED_EVENTS_PER_BUCKET;
    mUrl = context.getString(R.string.BRAND_IN_HOUSE_ANALYTICS_URL);
    super.onAppStart(context, environment, filename, log, threadName);
  }

  /**
   * Are we pointing at a real server?
   *
   * @return true if enabled
   */
  public boolean isImplementationEnabled()
  {
    // A missing or empty URL disables this implementation entirely.
    return !Strings.isEmpty(mUrl);
  }

  /**
   * In-house analytics are always visible
   *
   * @return true
   */
  boolean isExternallyVisible()
  {
    return true;
  }

  /**
   * Write out an analytic to flag up a problem.  This is persisted immediately.
   *
   * @param exceptionCaught - Denotes whether this exception was caught
   * @param errorId - error id
   * @param errorType - type of the error
   * @param message - error message
   * @param error - the exception
   */
  public void onError(boolean exceptionCaught, int errorId, String errorType, String message, Throwable error)
  {
    AnalyticsParams params = new AnalyticsParams(4);
    params.put("Error", errorType);
    params.put("Message", message);
    params.put("Callstack", Log.getStackTraceString(error));
    params.put("Exception caught", exceptionCaught);

    // Write out an analytics record. Immediate flag is true as we don't want errors to be lost
    recordEvent("Crash report", params, null, true);
  }

  // Produce the JSON representation of an analytic
  JSONObject produceJSON(String event, AnalyticsParams params, AnalyticsTrail trail) throws JSONException
  {
    JSONObject eventJSON = new JSONObject();
    eventJSON.put("timestamp", "");
    eventJSON.put("name", event);
    // "SYS Running" carries the per-client id; every other event uses the id looked up for its
    // name.
    eventJSON.put("id", (event.equals("SYS Running") ? clientId : Analytics.idForEvent(event)));
    if (params != null)
    {
      AnalyticsParams processedParams = processParamsForSending(params);
      eventJSON.put("params", processedParams.toJsonObject());
    }
    return eventJSON;
  }

  void prepareNewBucket(List<AnalyticsEvent> newBucket)
  {
    // Nothing to do
  }

  /**
   * Sends only the oldest bucket. The result looks like
   * {"environment":{...},"events":[{...},{...}]}. It returns null when that bucket is empty.
   */
  synchronized Pair<String, Object> prepareBody()
  {
    StringBuilder body = new StringBuilder();
    List<AnalyticsEvent> data = eventData.get(0);
    // New events go to the last bucket. If the bucket being sent is also the last one, a fresh
    // bucket is added so it stops growing; removeSentData later drops index 0.
    if (eventData.size() <= 1)
      addNextBucket();
    if (!data.isEmpty())
    {
      // Uses long keys here. The DN is included only if shouldIncludeDN says so, which is false by
      // default.
      JSONObject envJsonObject = mEnvironment.toJsonObject(shouldIncludeDN(), false);
      String envString = envJsonObject.toString();
      body.append("{\"environment\":").append(envString);
      body.append((",\"events\":["));
      for (int i = 0; i < data.size(); i++)
      {
        if (i > 0)
        {
          body.append(',');
        }

        String eventString = data.get(i).json.toString();
        body.append(eventString);
      }
      body.append("]}");
    }
    return (body.length() > 0 ? new Pair<String, Object>(body.toString(), null) : null);
  }

  /**
   * This removes from a copy of the params map any parameters on the
   * Analytics PARAMS_TO_REMOVE list. This reduces the size of the analytic
   * that is uploaded to the server.
   *
   * @param params parameters of the analytic
   */
  AnalyticsParams processParamsForSending(AnalyticsParams params)
  {
    // Works on a clone so that the caller's params are not modified.
    AnalyticsParams clone = (AnalyticsParams) params.clone();
    for (String paramToRemove : Analytics.getPARAMS_TO_REMOVE())
    {
      if (clone.remove(paramToRemove) != null)
      {
        log.d("Removing param '" + paramToRemove + "' from analytic");
      }
    }
    clone = clone.prepareForUseCase(AnalyticsParams.UseCase.InHouseAnalytic);
    return clone;
  }

  /**
   * The size of the blocks of data to send
   *
   * @return number of events allowed in each block
   */
  private int getBatchSize()
  {
    return 10;
  }

  @Override
  String getUrl()
  {
    return mUrl;
  }
}
