/*
 * Builds and holds the process-wide services the app hands to its objects. These are the mailbox
 * database and its repositories, caches, the notification controller, a background executor and
 * four looper threads, plus IM, SIP, meeting and logging helpers that are created on demand. The
 * constructor creates the database before everything that takes it, starts the handler threads so
 * their loopers can be handed out, and listens for the meeting SDK's initialisation broadcast. SIP
 * registration listeners are kept in a set that outlives any one SipManager, so listeners added
 * before createSipManager are attached when it runs. onDestroy tears this down: the executor and
 * SIP manager go before the threads are quit, and the meeting thread goes last.
 */
package com.cysadex.engine;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.cysadex.call.AudioRouteManager;
import com.cysadex.call.BluetoothManager;
import com.cysadex.call.CallManager;
import com.cysadex.call.CallManagerInterface;
import com.cysadex.call.CallQualityInterface;
import com.cysadex.call.CallQualityInterfaceImpl;
import com.cysadex.call.CaptivePortalCheck;
import com.cysadex.call.NatTracker;
import com.cysadex.call.NativeVoiceSipManager;
import com.cysadex.call.PJSipManager;
import com.cysadex.call.RegistrationReporter;
import com.cysadex.call.RegistrationStateListener;
import com.cysadex.call.RegistrationTimer;
import com.cysadex.call.SipManager;
import com.cysadex.call.SipRegistrationInterface;
import com.cysadex.call.SipStatusNotify;
import com.cysadex.calllog.CallListInterface;
import com.cysadex.common.MailboxId;
import com.cysadex.common.MaxBroadcastReceiver;
import com.cysadex.common.ToastDisplayer;
import com.cysadex.common.Utils;
import com.cysadex.common.io.GzipHttpClientFactory;
import com.cysadex.common.io.LayeredNotingDelegatedSocketFactory;
import com.cysadex.common.io.StandardNotingDelegatedSocketFactory;
import com.cysadex.contacts.ContactMonitor;
import com.cysadex.contacts.ContactsInterface;
import com.cysadex.engine.notifications.AbstractNotificationTracker;
import com.cysadex.engine.notifications.MissedNotificationTracker;
import com.cysadex.engine.notifications.NewNotificationTracker;
import com.cysadex.engine.notifications.NotificationController;
import com.cysadex.engine.notifications.OngoingNotificationTracker;
import com.cysadex.im.IMProcessor;
import com.cysadex.im.IMSystem;
import com.cysadex.im.IMSystemHolder;
import com.cysadex.im.XmppImProcessor;
import com.cysadex.log.Logger;
import com.cysadex.meeting.MeetingProcessor;
import com.cysadex.meeting.MeetingSdk;
import com.cysadex.pjsip.PJSUA;
import com.cysadex.pjsip.RTPLogger;
import com.cysadex.pps.HttpLayer;
import com.cysadex.rating.NotificationChecker;
import com.cysadex.vm.cache.CacheUtils;
import com.cysadex.vm.cache.Caches;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.params.HttpParams;

import us.zoom.sdk.InMeetingService;
import us.zoom.sdk.MeetingService;

/**
 * Implementation of EngineContextInterface that is injected into objects as they are created. This
 * is generally where objects in the application acquire "services" that must be passed down from
 * the application.
 */
public class EngineContext
extends EngineContextInterface
{
  private static final Logger log = new Logger(EngineContext.class);
  private MeetingProcessor meetingProcessor;
  private MaxBroadcastReceiver meetingSdkInitialiseReceiver;
  private IMProcessor imProcessor;
  private SipManager sipManager;
  /**
   * Each of the four threads is started in the constructor and quit in onDestroy, and the getters
   * below hand out their loopers.
   */
  private final HandlerThread imHandlerThread = new HandlerThread("ImHandlerThread");
  private final HandlerThread meetingHandlerThread = new HandlerThread("MeetingHandlerThread");
  private final HandlerThread overlayHandlerThread = new HandlerThread("OverlayHandlerThread");
  private final HandlerThread sipHandlerThread = new HandlerThread("SipHandlerThread");
  /**
   * Copy-on-write lets createSipManager and destroySipManager iterate the set while other threads
   * add or remove listeners without a ConcurrentModificationException. Adding the same listener
   * twice stores it once.
   */
  private final Set<RegistrationStateListener> sipRegistrationListeners =
    new CopyOnWriteArraySet<RegistrationStateListener>();
  /**
   * Null until createContactMonitor runs, so registerContactsContentObservers and
   * destroyContactMonitor must be called after it.
   */
  ContactMonitor contactMonitor;
  private SipStatusNotify sipStatusNotify;
  private RegistrationReporter registrationReporter;
  private NotificationChecker notificationChecker;

  // This is the app service for this app.
  private final AppService service;

  private final CacheUtils cacheUtils;
  private final Caches caches;
  private final GzipHttpClientFactory httpClientFactory;
  private final MailboxDBAdapter db;
  private final MailboxManager mailboxManager;
  private final CallListRepository callListRepository;
  private final MessagesRepository messagesRepository;
  private final ReportRecipientsRepository reportRecipientsRepository;
  private final AccountManagementInterface accountManagementInterface;
  private final NotificationController notifications;
  private final ExecutorService executor;
  /**
   * Holds at most one RTPLogger per type. Entries are created by getRTPLogger under a lock on this
   * map, and onDestroy destroys and removes them all.
   */
  private final Map<RTPLogger.Type, RTPLogger> rtpLoggers = new HashMap<RTPLogger.Type, RTPLogger>();

  /**
   * With no core threads and an unbounded queue, ThreadPoolExecutor never finds the queue full, so
   * it starts one worker at most and runs tasks one after another on it.
   */
  protected static final int CORE_EXECUTOR_THREADS = 0;
  protected static final int MAXIMUM_EXECUTOR_THREADS = 2;
  /**
   * An idle worker thread ends after this many seconds, and a new one is started when the next
   * task arrives.
   */
  protected static final int EXECUTOR_THREAD_TIMEOUT = 60; // Seconds

  /**
   * Default constructor; uses the service to construct the
   * component's Context.
   * @param service the service being used
   */
  EngineContext(AppService service)
  {
    super(service);
    this.service = service;
    httpClientFactory = new GzipHttpClientFactory();
    // The database is created first because the repositories, the account management object and
    // the caches below all take it.
    db = new MailboxDBAdapter(this);
    callListRepository = new CallListRepository(db);
    messagesRepository = new MessagesRepository(db);
    reportRecipientsRepository = new ReportRecipientsRepository(db);
    cacheUtils = new CacheUtils(this);
    mailboxManager = new MailboxManager();
    accountManagementInterface =
      new AccountManagementInterfaceImpl(this, mailboxManager, db);
    notifications = new NotificationController();
    // The executor is built before the caches because Caches is handed this executor.
    executor = new ThreadPoolExecutor(CORE_EXECUTOR_THREADS, MAXIMUM_EXECUTOR_THREADS,
                                      EXECUTOR_THREAD_TIMEOUT, TimeUnit.SECONDS,
                                      new LinkedBlockingQueue<Runnable>());
    caches = new Caches(this, db, messagesRepository, cacheUtils, executor);

    // Start handler threads. These need to be started early so that the corresponding loopers
    // exist.
    imHandlerThread.start();
    meetingHandlerThread.start();
    sipHandlerThread.start();
    overlayHandlerThread.start();

    // Create the MeetingProcessor. This watches for the meeting SDK to be initialised.
    createMeetingProcessor();
  }

  @Override
  public AppService getService()
  {
    return service;
  }

  @Override
  public Looper getImLooper()
  {
    // HandlerThread.getLooper waits until the started thread has prepared its looper. It returns
    // null once the thread has ended, for example after onDestroy has quit it.
    return imHandlerThread.getLooper();
  }

  @Override
  public Looper getMeetingLooper()
  {
    return meetingHandlerThread.getLooper();
  }

  @Override
  public Looper getSipLooper()
  {
    return sipHandlerThread.getLooper();
  }

  @Override
  public Looper getOverlayLooper()
  {
    return overlayHandlerThread.getLooper();
  }

  /**
   * Create an HttpClient with 30 second timeouts, noting socket factories and no retries.
   * @return the new HttpClient
   */
  public HttpClient createHttpClient()
  {
    // Every call builds a fresh client from the gzip factory, so settings made here never leak
    // between callers.
    HttpClient httpClient = httpClientFactory.createHttpClient();

    // Set sane timeout values
    HttpParams params = httpClient.getParams();
    // These HttpClient parameter keys are the connect timeout and the socket read timeout, both
    // 30000 ms, which is 30 seconds.
    params.setIntParameter("http.connection.timeout", 30000);
    params.setIntParameter("http.socket.timeout", 30000);

    // Set up delegated protocol factories (these allow noting of their creation)
    StandardNotingDelegatedSocketFactory socketFactory =
      new StandardNotingDelegatedSocketFactory(new PlainSocketFactory());
    LayeredNotingDelegatedSocketFactory layeredFactory =
      new LayeredNotingDelegatedSocketFactory(SSLSocketFactory.getSocketFactory());
    // Registering "http" and "https" replaces whatever schemes the factory set up. Plain and SSL
    // sockets then come from the noting wrappers on the default ports 80 and 443.
    SchemeRegistry registry = httpClient.getConnectionManager().getSchemeRegistry();
    registry.register(new Scheme("http", socketFactory, 80));
    registry.register(new Scheme("https", layeredFactory, 443));

    // Use a retry handler that never retries.
    ((DefaultHttpClient)httpClient).setHttpRequestRetryHandler(
        new DefaultHttpRequestRetryHandler(0, false));

    // The cast above needs the factory to return a DefaultHttpClient. A retry count of 0 with
    // resending of sent requests disabled means an I/O failure reaches the caller at once.
    return httpClient;
  }

  public long currentTimeMillis()
  {
    // This is wall-clock time, so it can jump when the device clock is changed.
    return System.currentTimeMillis();
  }

  @Override
  public MailboxManager getMailboxManager()
  {
    return mailboxManager;
  }

  @Override
  public MailboxDBAdapter getDb()
  {
    return db;
  }

  @Override
  public CallListRepository getCallListRepository()
  {
    return callListRepository;
  }

  @Override
  public MessagesRepository getMessagesRepository()
  {
    return messagesRepository;
  }

  @Override
  public ReportRecipientsRepository getReportRecipientsRepository()
  {
    return reportRecipientsRepository;
  }

  public void createNotifications()
  {
    // Passes this context to the controller. It is paired with the notifications.onDestroy call in
    // onDestroy.
    notifications.onCreate(this);
  }

  public NotificationController getNotificationController()
  {
    return notifications;
  }

  @Override
  public Caches getCaches()
  {
    return caches;
  }

  public AbstractNotificationTracker getNewNotificationTracker()
  {
    // Each call builds a new tracker, and the same holds for the ongoing and missed trackers
    // below. Nothing is cached.
    return new NewNotificationTracker(this);
  }

  public AbstractNotificationTracker getOngoingNotificationTracker()
  {
    return new OngoingNotificationTracker(this);
  }

  public AbstractNotificationTracker getMissedNotificationTracker()
  {
    return new MissedNotificationTracker(this);
  }

  public Executor getExecutorService()
  {
    return executor;
  }

  void onDestroy()
  {
    // The executor is shut down first so queued work can finish, or time out, while the database,
    // SIP and threads it may use are still up.
    terminateExecutor();
    // SIP is torn down before its looper thread is quit, so SIP teardown still has a running
    // thread.
    destroySipManager();

    // Quit handler threads.
    sipHandlerThread.quit();
    notifications.onDestroy();
    imHandlerThread.quit();
    overlayHandlerThread.quit();
    // Each logger is destroyed and then the map is emptied, so a later getRTPLogger call would
    // build a new logger.
    for (Map.Entry<RTPLogger.Type, RTPLogger> entry : rtpLoggers.entrySet())
    {
      entry.getValue().destroy();
    }
    rtpLoggers.clear();

    // Stop listening for the meeting SDK initialisation result.
    if (meetingSdkInitialiseReceiver != null)
    {
      meetingSdkInitialiseReceiver.unregister(this);
      meetingSdkInitialiseReceiver = null;
    }

    if (meetingProcessor !=  null)
    {
      // The processor is destroyed while the meeting thread is still running. The thread is quit
      // only after this.
      meetingProcessor.onDestroy();
    }

    // The meeting handler thread is quit last, after the meeting processor has been destroyed.
    meetingHandlerThread.quit();
  }

  private void terminateExecutor()
  {
    // shutdown rejects new tasks but lets queued ones run. awaitTermination waits at most 10
    // seconds, and its result is not checked, so teardown carries on even if tasks are still
    // running.
    executor.shutdown();
    try
    {
      executor.awaitTermination(10, TimeUnit.SECONDS);
    }
    catch (InterruptedException e)
    {
      // Ignore.
    }
  }

  @Override
  public void createContactMonitor()
  {
    // Each call builds a new monitor and initialises it with this context.
    contactMonitor = new ContactMonitor();
    contactMonitor.onCreate(this);
  }

  public void registerContactsContentObservers()
  {
    contactMonitor.registerContentObservers();
  }

  @Override
  public void destroyContactMonitor()
  {
    contactMonitor.onDestroy();
  }

  @Override
  public WorkRequestManager getNewWorkRequestManager(Mailbox mailbox,
                                                     String callingPackage)
  {
    // The work request manager gets a CosOptions built for this mailbox's id, along with the
    // caller's package name.
    return new WorkRequestManager(this, mailbox,
        new CosOptions(this, mailbox.getId(), true), callingPackage);
  }

  public AccountManagerWrapper getAccountManager()
  {
    return new AccountManagerWrapper(this);
  }

  @Override
  public MailboxSyncThread createThread(Mailbox mailbox,
                                        String callingPackage,
                                        WorkRequestManager workRequestManager,
                                        String debugTag,
                                        boolean upgradeDatabase,
                                        long waitTimeBeforeConnection)
  {
    // The creation is logged before and after the constructor, so the second line can include the
    // new thread's id.
    log.v("Creating ", debugTag, " MailboxSyncThread for ", mailbox);
    MailboxSyncThread m = new MailboxSyncThread(this, mailbox,
                                                callingPackage,
                                                workRequestManager,
                                                debugTag,
                                                upgradeDatabase,
                                                waitTimeBeforeConnection);
    log.i("Created ", debugTag, " MailboxSyncThread ", m.getId(), " for ", mailbox);
    return m;
  }

  @Override
  public CometGeneralWorkItem createCometGeneralWorkItem(WorkItemParameters params)
  {
    return new CometGeneralWorkItem(params);
  }

  @Override
  public MeetingProcessor getMeetingProcessor()
  {
    return meetingProcessor;
  }

  @Override
  public synchronized IMProcessor getIMProcessor()
  {
    // Under the lock, concurrent callers share one processor, built with the IM system that
    // IMSystemHolder holds at that moment. After destroyIMProcessor, the next call builds a new
    // one.
    if (imProcessor == null)
    {
      log.i("Creating IMProcessor");
      IMSystem imSystem = IMSystemHolder.getIMSystem();
      imProcessor = new XmppImProcessor(this, imSystem);
    }

    return imProcessor;
  }

  public synchronized void destroyIMProcessor()
  {
    // Only the reference is dropped, and no teardown is called on the old processor.
    imProcessor = null;
  }

  /**
   * Called once from the constructor. It listens for the SDK's initialisation broadcast and also
   * checks the SDK's current state straight away.
   */
  private void createMeetingProcessor()
  {
    // Listen for the SDK to be initialised (or to have permanently failed trying to initialise).
    meetingSdkInitialiseReceiver = new MaxBroadcastReceiver("com.cysadex.cp.Cable_Bahamas_Ltd_5126.meeting.action.ZOOM_SDK_INIT")
    {
      @Override
      public void onReceive(Context context,Intent intent)
      {
        // Both extras default to false when they are absent. Only the initialised flag decides the
        // outcome, and the permanent-failure flag is only logged.
        boolean sdkInitialised = intent.getBooleanExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126sdk initialised", false);
        boolean permanentFailure = intent.getBooleanExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126sdk permanently failed", false);
        log.i("SDK initialise intent received ", sdkInitialised, ", permament failure ", permanentFailure,
              ", intent", intent);
        onMeetingSdkInitialiseResult(sdkInitialised);
      }
    };

    // The receiver is registered before the state check below, so a broadcast sent after this
    // point is not missed. As a result, onMeetingSdkInitialiseResult may run twice, once from the
    // check and once from the broadcast.
    meetingSdkInitialiseReceiver.register(this);

    // The SDK might have been initialised just before we registered to listen for it, so check
    // if that is the case.
    onMeetingSdkInitialiseResult(MeetingSdk.getInstance().isInitialized());
  }

  /**
   * Runs from the constructor and on each broadcast. A true result with a meeting service leaves a
   * processor in meetingProcessor, and every other outcome leaves it null.
   */
  private void onMeetingSdkInitialiseResult(boolean sdkInitialised)
  {
    // The SDK has finished initialising. If it is now available then initialise the meetings
    // processor. Otherwise destroy any existing one.
    if (sdkInitialised)
    {
      // The Zoom SDK is available. Log in if possible and create a new Meeting Processor.
      if (MailboxId.loggedIn())
      {
        // The SDK login is attempted only while MailboxId reports a logged-in user. The processor
        // below is created either way.
        MeetingSdk.getInstance().attemptLogin(this);
      }
      else
      {
        log.i("User is not logged in, do not login to MeetingSdk");
      }
      MeetingService meetingService = MeetingSdk.getInstance().getMeetingService();
      InMeetingService inMeetingService = MeetingSdk.getInstance().getInMeetingService();

      // The in-meeting service is passed as it comes back from the SDK, while the meeting service
      // must not be null for a processor to be built.
      if (meetingService != null)
      {
        meetingProcessor = new MeetingProcessor(this, meetingService, inMeetingService, mailboxManager);
        log.i("Created meeting processor: ", meetingProcessor);
      }
      else
      {
        log.e("No meeting service on MeetingSdk");
        if (meetingProcessor != null)
        {
          // Destroy any old meeting processor.
          meetingProcessor.onDestroy();
          meetingProcessor = null;
        }
      }
    }
    else
    {
      // The Zoom SDK is not available. Ensure that any meeting processor is destroyed.
      log.w("SDK failed to initialise, do not create meeting processor");
      if (meetingProcessor != null)
      {
        // Destroy any old meeting processor.
        meetingProcessor.onDestroy();
        meetingProcessor = null;
      }
    }
  }

  @Override
  public SipManager createSipManager()
  {
    // The manager is built once and returned on later calls until destroySipManager clears it.
    if (sipManager == null)
    {
      // Use PJSIP unless native voice is allowed or the account does not allow VoIP.
      if (!Utils.isNativeVoiceAllowed() && Utils.isAccountVoipAllowed())
      {
        // PJSIP is chosen only when native voice is not allowed and VoIP is allowed. For example,
        // if native voice is allowed, NativeVoiceSipManager is used whatever the VoIP flag says.
        log.i("Create PjSipManager");
        Looper looper = getSipLooper();
        // The handler runs on the SIP looper and is shared by the CallManager and the
        // PJSipManager.
        Handler handler = new Handler(looper);
  
        // The CallManager is created first, then the SipManager, so that it is
        // available when the SipManager is being created.
        CallManager callManager = new CallManager(this, handler);
  
        // onCreate is called separately after construction and receives the already-built
        // CallManager.
        sipManager = new PJSipManager(this);
        ((PJSipManager) sipManager).onCreate(handler, callManager);
  
        // Register any listeners that registered before the SIP manager was created.
        for (RegistrationStateListener listener : sipRegistrationListeners)
        {
          // Listeners stored in sipRegistrationListeners before this point are attached now. The
          // native voice branch below does not replay them.
          sipManager.registerRegListener(listener);
        }
      }
      else
      {
        log.i("Create NativeVoiceSipManager");
        sipManager = new NativeVoiceSipManager(this);
      }

    }

    return sipManager;
  }

  @Override
  public void destroySipManager()
  {
    if (sipManager != null)
    {
      log.i("Destroy SipManager");
      // onDestroy runs before the listeners are unregistered. The listeners stay in the set, so a
      // later createSipManager attaches them again.
      sipManager.onDestroy();

      // Unregister all known listeners from the SIP manager being destroyed.
      for (RegistrationStateListener listener : sipRegistrationListeners)
      {
        sipManager.unregisterRegListener(listener);
      }

      sipManager = null;
    }
  }

  // Implements the SipRegistrationInterface, remembering listeners and passing them on to the
  // SIP manager when one exists.
  private final SipRegistrationInterface sipRegistrationInterface = new SipRegistrationInterface()
  {
    // Adding to the set as well as to any current manager means a manager created later still
    // receives this listener.
    @Override
    public void registerRegListener(RegistrationStateListener listener)
    {
      if (sipManager != null)
      {
        sipManager.registerRegListener(listener);
      }

      sipRegistrationListeners.add(listener);
    }

    @Override
    public void unregisterRegListener(RegistrationStateListener listener)
    {
      // Removing from the set first means a manager created after this point will not pick the
      // listener up.
      sipRegistrationListeners.remove(listener);

      if (sipManager != null)
      {
      sipManager.unregisterRegListener(listener);
      }
    }
  };

  public SipRegistrationInterface getSipRegistrationInterface()
  {
    return sipRegistrationInterface;
  }

  @Override
  public synchronized SipManager getSipManager()
  {
    return sipManager;
  }

  /**
   * Java runs field initialisers before the constructor body, so these objects receive this while
   * db, the repositories and caches are still null. Their constructors must not use those getters.
   */
  private final ContactsInterface contactsInterface = new ContactsInterfaceImpl(this);
  private final MessageListInterface messageListInterface = new MessageListInterfaceImpl(this);
  private final CallQualityInterface callQualityInterface = new CallQualityInterfaceImpl(this);
  private final CallListInterface callListInterface = new CallListInterfaceImpl(this);

  @Override
  public ContactsInterface getContactsInterface()
  {
    return contactsInterface;
  }

  @Override
  public AccountManagementInterface getAccountManagementInterface()
  {
    return accountManagementInterface;
  }

  @Override
  public MessageListInterface getMessageListInterface()
  {
    return messageListInterface;
  }

  @Override
  public CallQualityInterface getCallQualityInterface()
  {
    return callQualityInterface;
  }

  @Override
  public CallListInterface getCallListInterface()
  {
    return callListInterface;
  }

  @Override
  public HttpLayer newHttpLayer(String server)
  {
    return new HttpLayer(this, server);
  }

  @Override
  public synchronized CallManagerInterface getCallManager()
  {
    // Returns null while no SIP manager exists, and so do the audio route and Bluetooth getters
    // below.
    return sipManager == null ? null : sipManager.getCallManager();
  }

  @Override
  public synchronized AudioRouteManager getAudioRouteManager()
  {
    return sipManager == null ? null : sipManager.getAudioRouteManager();
  }

  @Override
  public synchronized BluetoothManager getBluetoothManager()
  {
    // This re-enters the synchronized getAudioRouteManager on the same lock, which Java allows.
    AudioRouteManager audioRouteManager = getAudioRouteManager();

    return audioRouteManager == null ? null : audioRouteManager.getBluetoothManager();
  }

  @Override
  public PJSUA getPJSUA()
  {
    // Returns null when native voice is allowed. Otherwise it returns PJSUA.getInstance, whatever
    // the VoIP flag says.
    return Utils.isNativeVoiceAllowed() ? null : PJSUA.getInstance(this);
  }

  @Override
  public synchronized SipStatusNotify getSipStatusNotify()
  {
    // Created on first use under the lock, and the same instance is returned on every later call.
    if (sipStatusNotify == null)
    {
      sipStatusNotify = new SipStatusNotify(this);
    }
    return sipStatusNotify;
  }

  @Override
  public synchronized RegistrationReporter getRegistrationReporter()
  {
    if (registrationReporter == null)
    {
      registrationReporter = new RegistrationReporter(this);
    }
    return registrationReporter;
  }

  @Override
  public RegistrationTimer newRegistrationTimer()
  {
    // Each call builds a new timer, and the same holds for the captive portal check, NAT tracker
    // and toast displayer below.
    return new RegistrationTimer(this);
  }

  @Override
  public CaptivePortalCheck newCaptivePortalCheck()
  {
    return new CaptivePortalCheck();
  }

  @Override
  public NatTracker newNatTracker()
  {
    return new NatTracker(this);
  }

  @Override
  public ToastDisplayer newToastDisplayer()
  {
    return new ToastDisplayer(this);
  }

  @Override
  public RTPLogger getRTPLogger(RTPLogger.Type callOrOverlay)
  {
    synchronized(rtpLoggers)
    {
      // The same type always returns the same logger until onDestroy clears the map. For example,
      // two calls with the same type share one logger.
      RTPLogger rtpLogger = rtpLoggers.get(callOrOverlay);
      if (rtpLogger == null)
      {
        rtpLogger = new RTPLogger(this, callOrOverlay);
        rtpLoggers.put(callOrOverlay, rtpLogger);
      }
      return rtpLogger;
    }
  }

  @Override
  public NotificationChecker getNotificationChecker()
  {
    // Created on first call and reused afterwards.
    if (notificationChecker == null)
    {
      notificationChecker = new NotificationChecker(this);
    }
    return notificationChecker;
  }
}
