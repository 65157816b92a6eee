package com.cysadex.engine;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Looper;

import com.cysadex.call.AudioRouteManager;
import com.cysadex.call.BluetoothManager;
import com.cysadex.call.CallManagerInterface;
import com.cysadex.call.CallQualityInterface;
import com.cysadex.call.CaptivePortalCheck;
import com.cysadex.call.NatTracker;
import com.cysadex.call.RegistrationReporter;
import com.cysadex.call.RegistrationTimer;
import com.cysadex.call.SipManager;
import com.cysadex.call.SipStatusNotify;
import com.cysadex.calllog.CallListInterface;
import com.cysadex.common.ToastDisplayer;
import com.cysadex.contacts.ContactsInterface;
import com.cysadex.engine.notifications.AbstractNotificationTracker;
import com.cysadex.engine.notifications.NotificationController;
import com.cysadex.im.IMProcessor;
import com.cysadex.meeting.MeetingProcessor;
import com.cysadex.pjsip.PJSUA;
import com.cysadex.pjsip.RTPLogger;
import com.cysadex.pps.HttpLayer;
import com.cysadex.rating.NotificationChecker;
import com.cysadex.vm.cache.Caches;

import java.util.concurrent.Executor;

import org.apache.http.client.HttpClient;

/**
 * Base class for the engine context. It extends ContextWrapper, so every implementation is also an
 * Android Context that forwards to the base it wraps. The abstract methods are the services handed
 * down to objects built with it.
 */
public abstract class EngineContextInterface
extends ContextWrapper
{
  /**
   * The base is usually the app service. EngineContext passes its AppService here, so Context
   * calls on the engine context reach that service.
   */
  public EngineContextInterface(Context base)
  {
    super(base);
  }

  /**
   * @return the service for this app
   */
  public abstract AppService getService();

  /**
   * In EngineContext each looper belongs to a handler thread started in the constructor. Work
   * posted to it runs on that thread until onDestroy quits it.
   */
  public abstract Looper getImLooper();

  public abstract Looper getMeetingLooper();

  public abstract Looper getSipLooper();

  /**
   * @return the looper for the overlay.
   */
  public abstract Looper getOverlayLooper();

  /**
   * Create a new HttpClient.
   * @return the new HttpClient
   */
  public abstract HttpClient createHttpClient();

  /**
   * Get the current system time in milliseconds.
   * @return the current system time in milliseconds
   */
  public abstract long currentTimeMillis();

  public abstract MailboxManager getMailboxManager();

  public abstract MailboxDBAdapter getDb();

  public abstract CallListRepository getCallListRepository();

  public abstract MessagesRepository getMessagesRepository();

  public abstract ReportRecipientsRepository getReportRecipientsRepository();

  /**
   * EngineContext forwards this to NotificationController.onCreate with itself as the context.
   */
  public abstract void createNotifications();

  public abstract NotificationController getNotificationController();

  public abstract Caches getCaches();

  /**
   * These three tracker getters return a new tracker on every call in EngineContext, so callers
   * must keep their own reference.
   */
  public abstract AbstractNotificationTracker getNewNotificationTracker();

  public abstract AbstractNotificationTracker getOngoingNotificationTracker();

  public abstract AbstractNotificationTracker getMissedNotificationTracker();

  /**
   * The executor is shut down by EngineContext.onDestroy, and tasks submitted after that are
   * rejected.
   */
  public abstract Executor getExecutorService();

  /**
   * createContactMonitor replaces any existing monitor. destroyContactMonitor calls onDestroy on
   * the current one but keeps the reference.
   */
  public abstract void createContactMonitor();

  public abstract void destroyContactMonitor();

  /**
   * Create a new work request manager for a mailbox.
   * @param mailbox the mailbox requesting the work request manager
   * @param appPackage package name passed to the work request manager
   */
  public abstract WorkRequestManager getNewWorkRequestManager(Mailbox mailbox, String appPackage);

  public abstract AccountManagerWrapper getAccountManager();

  public abstract MailboxSyncThread createThread(Mailbox mailbox, String packageName,
             WorkRequestManager workProvider, String debugTag, boolean syncListsOnStart,
             long initialDelay);

  /**
   * Create a general Comet work item.
   * @param params   the parameters for the work item
   */
  public abstract CometGeneralWorkItem createCometGeneralWorkItem(WorkItemParameters params);

  public abstract MeetingProcessor getMeetingProcessor();

  /**
   * Created on first call and then reused.
   */
  public abstract IMProcessor getIMProcessor();

  /**
   * Returns the existing SIP manager if there is one. Otherwise creates one, and only a
   * PJSIP-based manager is given the stored registration listeners.
   */
  public abstract SipManager createSipManager();

  public abstract void destroySipManager();

  /**
   * Get the SIP manager for this process, this may be null.
   */
  public abstract SipManager getSipManager();

  public abstract ContactsInterface getContactsInterface();

  public abstract AccountManagementInterface getAccountManagementInterface();

  public abstract MessageListInterface getMessageListInterface();

  public abstract CallQualityInterface getCallQualityInterface();

  public abstract CallListInterface getCallListInterface();

  public abstract HttpLayer newHttpLayer(String explicitServer);

  /**
   * Get the call manager for this process (via the SIP manager), this may be null
   */
  public abstract CallManagerInterface getCallManager();

  /**
   * Get the audio route manager for this process (via the SIP manager), this may be null
   */
  public abstract AudioRouteManager getAudioRouteManager();

  /**
   * Get the Bluetooth manager for this process (via the SIP manager's
   * audio route manager), this may be null
   */
  public abstract BluetoothManager getBluetoothManager();

  /**
   * Get the SipStatusNotify.
   */
  public abstract SipStatusNotify getSipStatusNotify();


  /**
   * Get the RegistrationReporter.
   */
  public abstract RegistrationReporter getRegistrationReporter();

  /**
   * Null whenever native voice is allowed.
   */
  public abstract PJSUA getPJSUA();

  public abstract RegistrationTimer newRegistrationTimer();

  public abstract CaptivePortalCheck newCaptivePortalCheck();

  public abstract NatTracker newNatTracker();

  public abstract ToastDisplayer newToastDisplayer();

  /**
   * Get the RTP logger object for the supplied purpose (a RTP logger is
   * created if one with the supplied purpose doesn't already exist).
   */
  public abstract RTPLogger getRTPLogger(RTPLogger.Type loggerType);

  public abstract NotificationChecker getNotificationChecker();
}
