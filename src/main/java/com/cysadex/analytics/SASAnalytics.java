/*
 * Sends a filtered subset of app analytics events to a SAS analytics server as JSON and links
 * events to trails whose IDs the server returns. Only event names in the static filter table get
 * through. produceJSON turns each event into an object with events and markers. prepareBody wraps
 * the first bucket's events in a trails array with time offsets, and handleSendOk copies the
 * returned trail IDs back onto those trails by position. Sending depends on the SIP PPS data and
 * on the server version reported by the AppService interface, which is bound asynchronously at app
 * start.
 */
package com.cysadex.analytics;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Pair;

import com.cysadex.engine.AppService;
import com.cysadex.engine.LocalBinderInterface;
import com.cysadex.engine.SASAnalyticsInterface;
import com.cysadex.log.Logger;
import com.cysadex.pjsip.PPSData;
import com.cysadex.pps.SipStore;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.ParseException;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.koin.java.KoinJavaComponent;

public class SASAnalytics extends NetworkAnalytics
{
  private final static Logger log = new Logger(SASAnalytics.class);

  private static final int SAS_MARKER_SIP_CALL_ID = android.R.interpolator.decelerate_quad;
  private static final int SAS_MARKER_CALLING_DN = 16777222;
  private static final int SAS_MARKER_CALLED_DN = 16777223;
  private static final int SAS_MARKER_SUBSCRIBER_NUM = 16777224;

  // Minimum server version for SAS analytics support.
  private static final String SAS_VERSION_MOVED_ESF = "9.0.10";

  /**
   * Subscriber number, refreshed from SipStore on each isImplementationEnabled call; it is written
   * into every sent event and into the subscriber marker for events that are not in a call.
   */
  private String mDN;

  /**
   * Set only while AppService is connected and null otherwise; readers copy it into a local before
   * the null check so it is read only once.
   */
  private SASAnalyticsInterface sasAnalyticsInterface;

  /**
   * Together with previouslyDisabled, ensures onEnabledDetermined and onDisabledDetermined each
   * run once per change of state rather than on every check.
   */
  private boolean previouslyEnabled;
  private boolean previouslyDisabled;

  /**
   * Maps an incoming analytic name to the SAS event ID and name sent to the server, and says
   * whether it is a call event and whether the server should keep its trail.
   */
  static class SasAnalytic
  {
    SasAnalytic(int id, String name, boolean inCall, boolean keepTrail)
    {
      mId = id;
      mName = name;
      mInCall = inCall;
      mSend = true;
      mKeepTrail = keepTrail;
    }

    /**
     * Filter-only entry: the event is accepted, but mSend is false so no SAS event is built, and
     * mId 0 and mInCall false are left at their defaults.
     */
    SasAnalytic(String name)
    {
      mName = name;
      mSend = false;
      mKeepTrail = false;
    }

    int mId;
    final String mName;
    boolean mInCall;
    final boolean mSend;
    final boolean mKeepTrail;
  }

  /**
   * Keyed by the app's event name, while mName holds the shorter name sent on the wire. It is
   * filled only by the static block and is read-only afterwards.
   */
  private static final HashMap<String, SasAnalytic> sFilterList = new HashMap<>();

  static
  {
    sFilterList.put("Call ended", new SasAnalytic(1, "Call ended", true, false));
    sFilterList.put("SYS Network changed", new SasAnalytic(2, "NW Change", false, true));
    sFilterList.put("SYS Running", new SasAnalytic(3, "Running", false, true));
    sFilterList.put("Call failed", new SasAnalytic(4, "Call failed", true, true));
    sFilterList.put("Msg failed", new SasAnalytic(5, "Msg failed", false, true));
    sFilterList.put("Call connected", new SasAnalytic("Call connected"));
  }

  public SASAnalytics()
  {
    writeAfterDelay = true;
  }

  @Override
  void onAppStart(Context context, AnalyticsEnvironment environment)
  {
    this.mEnvironment = environment;
    // The send interval, one event per batch and at most 100 stored events per bucket are assigned
    // before the base class start-up runs.
    millisBetweenSends = 300000L; // 5 minutes
    batchSize = 1;
    maxStoredEventsPerBucket = 100;

    super.onAppStart(context, mEnvironment, "SASAnalyticsData", log, SASAnalytics.class.getSimpleName());

    // Flags 0 omits BIND_AUTO_CREATE, so the connection arrives only if AppService is running;
    // until then getUrl returns an empty string and isImplementationEnabled reports disabled.
    context.bindService(new Intent(context, AppService.class), new ServiceConnection()
    {
      @Override
      public void onServiceConnected(ComponentName name, IBinder binder)
      {
        if (binder instanceof LocalBinderInterface)
        {
          LocalBinderInterface lbi = (LocalBinderInterface) binder;
          sasAnalyticsInterface = lbi.getSASAnalyticsInterface();
        }
      }

      @Override
      public void onServiceDisconnected(ComponentName name)
      {
        sasAnalyticsInterface = null;
      }
    }, 0);
  }

  @Override
  String getUrl()
  {
    SASAnalyticsInterface sasInterface = sasAnalyticsInterface;
    return sasInterface != null ? sasInterface.getSASAnalyticsUrl() : "";
  }

  @Override
  public void logEvent(String analytic, AnalyticsParams params, AnalyticsTrail trail)
  {
    // Events whose names are not filter keys never reach the base class, so they are neither
    // stored nor sent.
    if (sFilterList.keySet().contains(analytic))
    {
      super.logEvent(analytic, params, trail);
    }
    else
    {
      log.d("Drop filtered event: ", analytic);
    }
  }

  @Override
  public void onError(boolean fatal, int number, String errorMessage, String params, Throwable cause)
  {
    // Error reports are never forwarded to SAS.
    log.d("Drop error analytic: ", errorMessage);
  }

  @Override
  boolean shouldIncludeDN()
  {
    return true;
  }

  @Override
  boolean isExternallyVisible()
  {
    return true;
  }

  @Override
  boolean isImplementationEnabled()
  {
    // Configure values based on the SIP data in the PPS.
    SipStore sipStore = KoinJavaComponent.get(SipStore.class);
    PPSData sipData = sipStore.getPPSData();
    mDN = sipStore.getCPUsername();
    boolean enabled = false;
    // Null PPS data means configuration has not arrived yet, so the flags are left untouched and
    // false is returned.
    boolean analyticsEnabled = (sipData != null) && sipData.sasAnalytics;
    if (analyticsEnabled)
    {
      previouslyDisabled = false;
      SASAnalyticsInterface sasInterface = sasAnalyticsInterface;
      enabled = ((sasInterface != null) &&
                 sasInterface.isVersionAtLeast(SAS_VERSION_MOVED_ESF));

      if (enabled && !previouslyEnabled)
      {
        onEnabledDetermined();
        previouslyEnabled = true;
      }

      // Once enabled, the result stays true while PPS allows it, even if the service later
      // disconnects or the version check fails. For example, PPS on and a server at 9.0.10 or
      // later triggers onEnabledDetermined once, and later calls return true without repeating it.
      enabled = previouslyEnabled;
    }
    else  if (sipData != null)
    {
      // A PPS switch-off runs onDisabledDetermined once and clears previouslyEnabled, so turning
      // it back on later re-runs the enable step.
      if (!previouslyDisabled)
      {
        onDisabledDetermined();

        previouslyDisabled = true;
        previouslyEnabled = false;
      }
    }
    else
    {
      log.v("No SIP PS data yet to enable analytics");
    }

    return enabled;
  }

  @Override
  void prepareNewBucket(List<AnalyticsEvent> currentBucket)
  {
    // The JSON is produced per event, so there's no need to do anything here.
  }

  @Override
  JSONObject produceJSON(String analytic, AnalyticsParams params, AnalyticsTrail trail) throws JSONException
  {
    long now = System.currentTimeMillis();
    SasAnalytic analyticDetails = sFilterList.get(analytic);

    String callingDn = null;
    String calledDn = null;
    String callId = null;

    if (params != null)
    {
      callingDn = (String) params.get("Calling DN");
      calledDn = (String) params.get("Called DN");
      callId = (String) params.get("cid");
    }

    JSONObject json = new JSONObject();

    // Unknown names give an empty object, although logEvent already filters them out.
    if (analyticDetails != null)
    {
      if (analyticDetails.mSend)
      {
        JSONObject sasEvent = new JSONObject();
        sasEvent.put("timestamp", now);
        sasEvent.put("ID", analyticDetails.mId);

        JSONArray varData = new JSONArray();
        // The varData order is clientId, mDN, environment, params, name, IP placeholder;
        // prepareBody reads the params object back at index 3.
        varData.put(clientId);
        varData.put(mDN);

        JSONObject env = mEnvironment.toJsonObject(true, true);
        varData.put(env);
        SASAnalyticsInterface sasInterface = sasAnalyticsInterface;
        String branchName = sasInterface == null ? null : sasInterface.getBGName();
        if (branchName != null)
        {
          // The environment object is already in varData, but org.json holds it by reference, so
          // adding bg here still appears in the output.
          env.put("bg", branchName);
        }

        // Append the params, prepared for the SAS use case, to the event.
        JSONObject paramsJson = params == null ? new JSONObject() : params.prepareForUseCase(AnalyticsParams.UseCase.SasAnalytic).toJsonObject();
        varData.put(paramsJson);
        varData.put(analyticDetails.mName);
        // Placeholder for the client IP address.
        varData.put("INSERT_CLIENT_IP");

        sasEvent.put("varData", varData);

        JSONArray eventsArray = new JSONArray();
        eventsArray.put(sasEvent);

        json.put("events", eventsArray);
      }

      // In-call events such as Call failed carry keepTrail, any known trail ID and call markers.
      // Call ended gets the same markers without keepTrail.
      if (analyticDetails.mInCall)
      {
        if (analyticDetails.mKeepTrail)
        {
          json.put("keepTrail", true);
        }

        if (trail != null)
        {
          long trailId = trail.getTrailId();
          if (trailId != -1L)
          {
            json.put("trailID", trailId);
          }
        }

        JSONArray markersArray = new JSONArray();

        if (callId != null)
        {
          // Only the call ID marker is marked for correlation, so it is what ties call events
          // together.
          JSONObject marker = createMarker(SAS_MARKER_SIP_CALL_ID, callId, true, null);
          markersArray.put(marker);
        }

        if (callingDn != null)
        {
          JSONObject callingDnJSON = createMarker(SAS_MARKER_CALLING_DN, callingDn, false, null);
          markersArray.put(callingDnJSON);
        }

        if (calledDn != null)
        {
          JSONObject calledDnJSON = createMarker(SAS_MARKER_CALLED_DN, calledDn, false, null);
          markersArray.put(calledDnJSON);
        }

        json.put("markers", markersArray);
      }
      else if (mDN != null)
      {
        JSONArray markersArray = new JSONArray();
        JSONArray staticData = new JSONArray();
        staticData.put(3);

        JSONObject marker = createMarker(SAS_MARKER_SUBSCRIBER_NUM, mDN, false, staticData);
        markersArray.put(marker);

        json.put("markers", markersArray);
      }
    }

    return json;
  }


  /**
   * Builds a marker holding one string in varData, with optional staticData and a TRACE correlator
   * when correlate is true.
   */
  private static JSONObject createMarker(int id, String data, boolean correlate, JSONArray staticData) throws JSONException
  {
    JSONObject marker = new JSONObject();
    marker.put("ID", id);

    JSONArray vars = new JSONArray();
    vars.put(data);

    marker.put("varData", vars);

    if (staticData != null)
    {
      marker.put("staticData", staticData);
    }

    if (correlate)
    {
      // Use a correlator of type TRACE.
      marker.put("correlate", "TRACE");
    }

    return marker;
  }

  @Override
  synchronized Pair<String, Object> prepareBody()
  {
    List<AnalyticsTrail> trails = new ArrayList<>();
    List<AnalyticsEvent> bucket = eventData.get(0);
    log.i("Buckets ", eventData.size(), " 1st entry size ", bucket.size());
    // If the first bucket is the only one and holds events, addNextBucket is called before the
    // body is built from that first bucket.
    if ((eventData.size() <= 1) && (!bucket.isEmpty()))
    {
      addNextBucket();
    }

    String body = null;
    if (!bucket.isEmpty())
    {
      JSONObject msg = new JSONObject();
      JSONArray eventArray = new JSONArray();

      for (AnalyticsEvent e : bucket)
      {
        try
        {
          JSONObject json = e.json;
          // Objects without an events key, such as Call connected, are left out of the body, and
          // their trails are not added either.
          if (json.has("events"))
          {
            JSONArray eventsArray = json.getJSONArray("events");
            // Record how long each event has waited since it was created.
            for (int i = 0; i < eventsArray.length(); ++i)
            {
              JSONObject event = eventsArray.getJSONObject(i);
              long timestamp = event.getLong("timestamp");
              long now = System.currentTimeMillis();
              long offsetMillis = now - timestamp;

              String instructions = "";
              JSONArray vars = event.optJSONArray("varData");
              if (vars != null)
              {
                // Index 3 of varData is the params object from produceJSON, so instructions reads,
                // for example, "#4 dial" when it holds seq 4 and name dial.
                JSONObject staticData = vars.optJSONObject(3);
                if (staticData != null)
                {
                  instructions = "#" + staticData.optInt("seq") + " " + staticData.optString("name");
                }
              }

              log.i("Updated timestamp offset to ", offsetMillis, " for ", instructions);

              // The original timestamp is kept; timestampNow and timestampOffset are overwritten
              // on each attempt, so a resend reports the current wait.
              event.put("timestampNow", now);
              event.put("timestampOffset", offsetMillis);
            }

            if (e.trail != null)
            {
              // Include the trail id if it is already known.
              long trailId = e.trail.getTrailId();
              if (trailId != -1L)
              {
                json.put("trailID", trailId);
              }
            }

            // Null trails are still added so that list positions match eventArray entries and the
            // server's trailIDs array in handleSendOk.
            trails.add(e.trail);
            eventArray.put(json);
          }
        }
        catch (JSONException ex)
        {
          log.exception("Failed to update SAS event", ex);
        }
      }

      try
      {
        msg.put("trails", eventArray);
        body = msg.toString();
      }
      catch (JSONException e1)
      {
        log.exception("Exception generating body: ", e1);
      }
    }

    if (body != null)
    {
      // Return the body along with the trails to update from the response.
      return new Pair<String, Object>(body, trails);
    }
    else
    {
      return null;
    }
  }

  @Override
  protected void handleSendOk(HttpEntity entity, Object trailData)
  {
    // Matches positionally with the list from prepareBody. A length mismatch is only logged, and
    // if fewer IDs come back, getLong throws and the remaining trails keep their old IDs.
    List<AnalyticsTrail> trails = (List<AnalyticsTrail>) trailData;

    try
    {
      JSONObject object = new JSONObject(EntityUtils.toString(entity));
      JSONArray trailIds = object.getJSONArray("trailIDs");
      if (trails.size() != trailIds.length())
      {
        log.e("Got back: ", trailIds.length(), " but expected to get: ", trails.size());
      }

      int trailIndex = 0;
      for (AnalyticsTrail trail : trails)
      {
        if (trail != null)
        {
          trail.setTrailId(trailIds.getLong(trailIndex));
        }
        trailIndex++;
      }
    }
    catch (JSONException ex)
    {
      log.exception("Failed to parse trail ids", ex);
    }
    catch (ParseException ex)
    {
      log.exception("Failed to parse server response", ex);
    }
    catch (IOException ex)
    {
      log.exception("Failed to fetch data from server", ex);
    }
  }
}
