package com.cysadex.analytics;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;

import com.cysadex.common.Utils;
import com.cysadex.log.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shared base analytics implementation for those
 * which upload analytics to a server
 */

public abstract class NetworkAnalytics extends AnalyticsImplementation
{
  // Time between subsequent uploads of data
  protected long millisBetweenSends;
  // Analytics uploaded in blocks of this size, or rather less frequently if there is not stuff to record (or less data
  // to record)
  protected int batchSize;

  // This is the max number to store at once - rounded up to allow small amounts of overflow, in case
  // the networking is down for an extended period
  protected int maxStoredEventsPerBucket;

  /**
   * Id for this client; "SYS Running" events carry it as their id.
   */
  protected String clientId;

  // Whether to write the persistent store after the timer has elapsed
  protected boolean writeAfterDelay;

  /**
   * Time of the last send attempt; the periodic check measures millisBetweenSends from here.
   */
  private long lastSent;

  // State
  protected List<List<AnalyticsEvent>> eventData;

  // Utilities
  private Handler handler;
  private Sender sender;
  private File persistedFile;
  private String threadName;
  private String filename;
  protected Context context;
  protected AnalyticsEnvironment mEnvironment;
  private Logger log;

  protected void onAppStart(final Context context, AnalyticsEnvironment environment, String filename, Logger log, String threadName)
  {
    super.onAppStart(context, environment);
    this.context = context;
    this.filename = filename;
    this.threadName = threadName;

    // Get the ID representing this client
    clientId = Utils.getClientId(context);
    mEnvironment = environment;
    this.log = log;

    this.log.i("onAppStart");
    // The sender thread only starts when enabled. Otherwise handler stays null and maybeSend does
    // nothing.
    if (isImplementationEnabled())
        onEnabledDetermined();
  }

  /**
   * Actually log an event
   * @param eventName String name
   * @param params AnalyticsParams map of key/value pairs for the analytic
   * @param trail AnalyticsTrail optional additional data
   */
  @Override
  protected void logEvent(String eventName, AnalyticsParams params, AnalyticsTrail trail)
  {
    if (!shouldEventBeThrottled(eventName))
    {
      recordEvent(eventName, params, trail, false);
      maybeSend();
    }
  }

  protected void onEnabledDetermined()
  {
    log.i("Network analytics implementation is enabled");
    
    // Start thread to send data
    synchronized (this)
    {
      sender = new Sender(threadName);
      sender.start();
      // handler is assigned inside Sender.run, so callers must not post until the thread has
      // signalled.
      sender.waitTilStart();  // We need handler to be ready, so we wait
    }
    // Read back persisted data
    persistedFile = new File(context.getFilesDir(), filename);
    readFromPersistedStore();
    // Time sends from this moment
    lastSent = System.currentTimeMillis();
    handleCheckToSend = new Runnable()
    {
      @Override
      public void run()
      {
        boolean sendNow;
        // Lock as we are using eventData
        synchronized (NetworkAnalytics.this)
        {
          // Send immediately if have enough data, or if it's time to send (have at least something)
          sendNow = ((eventData.size() > 1) || (eventData.get(0).size() >= batchSize) || ((System.currentTimeMillis() - lastSent) >= millisBetweenSends));
          log.d("State is ", getStoreDesc(), ", time is ", (System.currentTimeMillis() - lastSent), ", send data ", sendNow);
        }
        if (sendNow)
          attemptToSend();
        else
          delayedAttemptToSend();
      }
    };
  }

  /**
   * Stops the sender and overwrites the store with one empty bucket. persistedFile is set here
   * because onEnabledDetermined may never have run.
   */
  protected void onDisabledDetermined()
  {
    log.i("Network analytics implementation is disabled");

    // Stop sender thread
    synchronized (this)
    {
      if (sender != null)
      {
        sender.quit();
        sender = null;
      }
    }
    // Clear persisted data
    persistedFile = new File(context.getFilesDir(), filename);
    clearPersistedStore();
  }


  @SuppressWarnings("unchecked")
  private synchronized void readFromPersistedStore()
  {
    // Unparseable entries and empty buckets are dropped. If reading fails partway, the buckets
    // read so far are kept.
    eventData = null;

    if (persistedFile.exists())
    {
      log.d("Persisted file exists");
      try (ObjectInputStream objectIn = new ObjectInputStream(new BufferedInputStream(new FileInputStream(persistedFile))))
      {
        List<List<String>> readRecords = (List<List<String>>) objectIn.readObject();
        eventData = new ArrayList<List<AnalyticsEvent>>();

        for (List<String> currentData : readRecords)
        {
          List<AnalyticsEvent> nextBucket = new ArrayList<AnalyticsEvent>();
          for (String rawData : currentData)
          {
            JSONObject json;
            try
            {
              json = new JSONObject(rawData);
              // Trails are not persisted, so reloaded events always have a null trail.
              AnalyticsEvent event = new AnalyticsEvent(json, null);
              nextBucket.add(event);
            }
            catch (JSONException e)
            {
              log.e("Failed to parse JSON in bucket", e);
            }
          }
          if (!nextBucket.isEmpty())
          {
            eventData.add(nextBucket);
          }
        }
      }
      catch (Exception e)
      {
        log.e("Error reading from persisted file ", e);
      }
    }

    if (eventData == null)
    {
      // Create empty store
      log.i("Create new analytics event store");
      eventData = new ArrayList<List<AnalyticsEvent>>();
    }

    // The store must always contain at least one bucket, because the last bucket receives new
    // events and the first is the next one sent.
    if (eventData.isEmpty())
    {
      addNextBucket();
    }
    
    log.i("Read persistent analytics: ", getStoreDesc());
  }

  /**
   * This method is not synchronized itself; every caller holds the lock on this. The file is
   * overwritten with a serialized List<List<String>> of JSON text.
   */
  private void writePersistedStore()
  {
    // Convert to saveable format
    log.i("Write persistent analytics: ", getStoreDesc());
    List<List<String>> writeData = new ArrayList<List<String>>();
    for (List<AnalyticsEvent> event : eventData)
    {
      List<String> bucket = new ArrayList<String>();
      for (AnalyticsEvent data : event)
      {
        // Note - string conversion of JSON should be thread safe, as the JSON objects are not changed
        // once generated and stored
        bucket.add(data.json.toString());
      }
      writeData.add(bucket);
    }
    // Actually write it out
    try (ObjectOutputStream objectOut = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(persistedFile))))
    {
      objectOut.writeObject(writeData);
    }
    catch (IOException e)
    {
      log.e("Error writing to persisted store ", e);
    }
  }

  private synchronized void clearPersistedStore()
  {
    eventData = new ArrayList<List<AnalyticsEvent>>();

    // Must always have at least empty bucket
    addNextBucket();

    // Write the empty store
    writePersistedStore();
  }

  /**
   * Store an event - to be sent later
   *
   * @param event - The name of the event
   * @param params - Any values to be logged
   * @param trail - Any trail information to be included
   * @param now - Denotes whether this should be done straight away (as opposed to waiting for the
   *   point at which we normally persist to disk)
   */
  protected void recordEvent(String event, AnalyticsParams params, AnalyticsTrail trail, boolean now)
  {
    // Send this message to the debug log.
    if (params != null)
    {
      log.i("Analytic: ", event, " : ", params.toLoggableString());
    }
    else
    {
      log.i("Analytic: ", event);
    }

    // This puts the event into the storage. First create the JSON
    JSONObject json = null;
    try
    {
      // This is the call overridden by implementations to actually produce JSON
      json = produceJSON(event, params, trail);
    }
    catch (JSONException e)
    {
      log.w("JSON production gave ", e);
    }

    // If we have generated some JSON, then put it into the stored records
    if (json != null)
    {
      // Put it into the main store, locked so the store stays consistent. Must write if so requested
      synchronized (this)
      {
        List<AnalyticsEvent> currentBucket = eventData.get(eventData.size() - 1);
        // Once the current bucket holds maxStoredEventsPerBucket events (1000 for in-house),
        // further events are dropped rather than moved to a new bucket.
        if (currentBucket.size() < maxStoredEventsPerBucket)
        {
          currentBucket.add(new AnalyticsEvent(json, trail));
          
          if (now)
          {
            // This cancels every pending callback on the sender handler, including a scheduled
            // send check, before writing to disk.
            handler.removeCallbacksAndMessages(null);
            writePersistedStore();
          }
        }
        else
        {
          log.w("Discarding analytic; too many events stored");
        }
      }
    }
  }

  protected void maybeSend()
  {
    // Queue up a task to check whether to send the data
    // The reason we use post here is that otherwise the check could be done on the calling thread
    if (handler != null)
    {
      // Android disallows network I/O on the main thread, so the check is posted to the sender
      // thread instead of run here.
      handler.post(handleCheckToSend);
    }
  }

  private Runnable handleCheckToSend;

  private void delayedAttemptToSend()
  {
    log.d("delayedAttemptToSend");
    // Removing the callback first keeps at most one delayed check pending.
    handler.removeCallbacks(handleCheckToSend);
    handler.postDelayed(handleCheckToSend, millisBetweenSends);
    
    // Write the store, so that if the app gets killed things are saved
    if (writeAfterDelay)
    {
      // writePersistedStore expects the caller to hold this lock.
      synchronized (this)
      {
        writePersistedStore();
      }
    }
  }

  private void attemptToSend()
  {
    log.d("attemptToSend");
    Pair<String, Object> data = prepareBody();
    log.d("Built data to send: ", data);
    if (data != null)
    {
      // Send
      try
      {
        // Statuses 400, 404 and 413 return normally, so their bucket is removed as if it had been
        // sent. Any other failure keeps the bucket and retries after millisBetweenSends.
        sendData(data);
        // Remove sent data
        removeSentData();
      }
      catch (Exception e)
      {
        log.i("Failed to send analytics data ", e);
        delayedAttemptToSend();
      }
    }
  }

  private void sendData(Pair<String, Object> data) throws ClientProtocolException, IOException
  {
    log.i("Posting data length ", data.first.length());
    HttpPost post = new HttpPost(URI.create(getUrl()));

    post.setHeader("Content-Type", "application/json");

    // The body is sent as UTF-8 JSON.
    StringEntity entity = new StringEntity(data.first, "UTF-8");
    post.setEntity(entity);

    // Set the timeout on the connection
    HttpParams httpParams = new BasicHttpParams();
    // 20 * 1000 = 20 s. This applies to connecting and to each socket read.
    final int connectionTimeoutMillis = 20 * 1000;
    HttpConnectionParams.setConnectionTimeout(httpParams, connectionTimeoutMillis);
    HttpConnectionParams.setSoTimeout(httpParams, connectionTimeoutMillis);
    HttpClient httpClient = new DefaultHttpClient(httpParams);
    // lastSent is set before the request, so a failed attempt also restarts the interval.
    lastSent = System.currentTimeMillis();
    HttpResponse response = httpClient.execute(post);

    int result = response.getStatusLine().getStatusCode();
    // Switch based on response
    // 400 is invalid data, 413 is too much data, 404 is the server not found - all not
    // going to go away
    // Anything else throws exception which will trigger retry
    if (result == HttpStatus.SC_OK)
    {
      log.i("Result is 200 OK");
      handleSendOk(response.getEntity(), data.second);
    }
    else if (result == HttpStatus.SC_BAD_REQUEST)
    {
      log.w("Upload rejected, discarding");
    }
    else if (result == HttpStatus.SC_NOT_FOUND)
    {
      log.i("Upload target not found, discarding");
    }
    else if (result == HttpStatus.SC_REQUEST_TOO_LONG)
    {
      log.i("Too much data - discarding");
    }
    else
    {
      // Throw, as will be caught and cause a retry
      throw new IOException("Status code not OK: " + result);
    }
  }

  private synchronized void removeSentData()
  {
    // Index 0 is the bucket prepareBody sent, because prepareBody added a newer bucket behind it.
    // The current bucket is recreated if the list ends up empty.
    eventData.remove(0);
    if (eventData.isEmpty())
    {
      log.e("No 'current' analytics bucket; create");
      addNextBucket();
    }
    writePersistedStore();
  }

  protected synchronized void addNextBucket()
  {
    List<AnalyticsEvent> newBucket = new ArrayList<AnalyticsEvent>();
    // Subclasses can seed the bucket before it becomes the one receiving events.
    prepareNewBucket(newBucket);
    eventData.add(newBucket);
  }

  private synchronized String getStoreDesc()
  {
    StringBuilder desc = new StringBuilder();
    for (List<AnalyticsEvent> store : eventData)
    {
      if (desc.length() == 0)
      {
        // Example output: "3 buckets: 10, 4, 0".
        desc.append(eventData.size()).append(" buckets: ");
      }
      else
      {
        desc.append(", ");
      }
      desc.append(store.size());
    }
    return desc.toString();
  }

  abstract Pair<String, Object> prepareBody();

  abstract void prepareNewBucket(List<AnalyticsEvent> newBucket);

  abstract JSONObject produceJSON(String event, AnalyticsParams params, AnalyticsTrail trail) throws JSONException;

  /**
   * The URL to use
   *
   * @return URL to post the analytics to
   */
  abstract String getUrl();

  /**
   * At this point, ok received - optional to override
   *
   * @param entity response entity
   * @param extra extra data prepared with the body
   */
  protected void handleSendOk(HttpEntity entity, Object extra)
  {
    // Unused by default
  }

  /**
   * In-memory event: its JSON text is what gets persisted and sent, while the trail lives only in
   * memory.
   */
  protected static class AnalyticsEvent
  {
    public final JSONObject json;
    public final AnalyticsTrail trail;

    public AnalyticsEvent(JSONObject json, AnalyticsTrail trail)
    {
      this.json = json;
      this.trail = trail;
    }
  }

  /**
   * Looper thread that hosts handler; all send checks and uploads run on it.
   */
  private class Sender extends Thread
  {
    private boolean running;
    private Looper looper;

    public Sender(String name)
    {
      super(name);
    }

    @Override
    public void run()
    {
      Looper.prepare();
      looper = Looper.myLooper();
      // The handler binds to this thread's Looper. The notifyAll below, under the Sender lock,
      // makes the assignment visible to waitTilStart.
      handler = new Handler();
      synchronized (this)
      {
        running = true;
        notifyAll();
      }
      Looper.loop();
    }

    public void waitTilStart()
    {
      synchronized (this)
      {
        // The loop re-checks running after spurious wakeups. Interruptions are ignored, so it
        // keeps waiting.
        while (!running)
        {
          try
          {
            wait();
          }
          catch (InterruptedException e)
          {
          }
        }
      }
    }

    public void quit()
    {
      synchronized (this)
      {
        running = false;
        // Looper.quit discards any messages still queued, including a pending send check.
        looper.quit();
      }
    }

  }
}
