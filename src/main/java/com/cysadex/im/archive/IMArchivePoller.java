package com.cysadex.im.archive;

import android.os.Handler;

import com.cysadex.common.Constants;
import com.cysadex.common.ForegroundTracker;
import com.cysadex.log.Logger;

import java.util.Collection;
import java.util.HashSet;

import org.jivesoftware.smack.RosterListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.archive.ArchiveQueryPacket;
import org.koin.java.KoinJavaComponent;

/**
 * Polls the XMPP server's message archive for messages.
 * 
 * IMArchivePoller keeps track of the id of the most recent archived message it has seen,
 * and asks the server for the next 50 messages after it.
 * 
 * An initial query is always sent when the poller is created. After that, the archive is
 * polled every five minutes while two or more of the user's clients are online and the app
 * is in the foreground. Polling stops when the app goes to the background, and when only one
 * client is left.
 * 
 * If the history query returns with a null last element, we have fully caught up with the
 * archive.
 */
public class IMArchivePoller implements ForegroundTracker.ForegroundListener, RosterListener
{
  // Query this many messages per request
  private static final int RESULT_SET_SIZE = 50;
  
  // Timeout if we don't get a response in 1 minute
  private static final int TIMEOUT_INTERVAL = 60000;
  
  // Poll for messages every 5 minutes
  private static final int POLLING_INTERVAL = 300000;
  
  private XMPPConnection mConnection;
  private final Handler mHandler;
  private String mLastArchiveMessage;
  private TimeoutTask mTimeoutTask;
  private PollingTask mPollingTask;
  private boolean mQueryInProgress;
  private final ForegroundTracker foregroundTracker = KoinJavaComponent.get(ForegroundTracker.class);
  private static final Logger log = new Logger(IMArchivePoller.class);
  
  // All clients that we have seen presence updates from this session, so we can poll whenever
  // there are two or more clients
  private final HashSet<String> mClientJids = new HashSet<String>();
  
  public IMArchivePoller(XMPPConnection pConnection, Handler pHandler)
  {
    mConnection = pConnection;
    mHandler = pHandler;
    mConnection.getRoster().addRosterListener(this);
    foregroundTracker.addListener(this);
    
    // Look for the most recent id we have heard of, if none, query for all messages (if any)
    mLastArchiveMessage = Constants.getString(
        "com.cysadex.cp.Cable_Bahamas_Ltd_5126.LastArchivedMessageReceived");
    
    // When we first run up, ask for whatever the server knows about for this user
    log.d("IMArchivePoller created and sending initial poll");
    // Passing true skips the client-count, foreground and in-progress checks, so the first query
    // is always sent.
    requestArchive(true);
  }
  
  public void requestArchive()
  {
    requestArchive(false);
  }
  
  private void requestArchive(boolean pForce)
  {
    boolean inForeground = foregroundTracker.isForeground();
    // An unforced request needs at least two client JIDs, the app in the foreground and no query
    // outstanding.
    if (!pForce && ((mClientJids.size() <= 1) || !inForeground || mQueryInProgress))
    {
      log.d("Not requesting archive: ", mClientJids, " ", inForeground," ", mQueryInProgress);
    }
    else
    {
      mQueryInProgress = true;
      
      // The pending poll is cancelled before schedulePoll posts a new one, so at most one poll
      // stays queued.
      stopPoller();
      
      // Requesting an archive cancels the timeout and starts it again
      mHandler.removeCallbacks(mTimeoutTask);
      
      // If it doesn't have a most recent archive message, pull the most recent messages
      // from the server. Otherwise, pull all the messages after the most recent message
      // we have seen
      log.d("Sending Query for ", RESULT_SET_SIZE, " messages after ID: ", mLastArchiveMessage);
      // A null id asks for the most recent messages. Otherwise the query asks for the next 50
      // after that id.
      ArchiveQueryPacket packet = new ArchiveQueryPacket(mLastArchiveMessage, RESULT_SET_SIZE);
      mConnection.sendPacket(packet);
      // A reply within 60000 ms cancels this task in queryComplete, or in the next request when
      // paging continues.
      mTimeoutTask = new TimeoutTask();
      mHandler.postDelayed(mTimeoutTask, TIMEOUT_INTERVAL);
      
      // Every sent query reschedules the poll, so the next poll falls 300000 ms (five minutes)
      // after the latest request.
      schedulePoll();
    }
  }

  /**
   * Query the server every five minutes
   */
  private void schedulePoll()
  {
    mPollingTask = new PollingTask();
    mHandler.postDelayed(mPollingTask, POLLING_INTERVAL);
  }
  
  /**
   * A query has responded. If it's returned with a last message, then continue requesting
   * messages from the server. Otherwise, we've caught up with the log for now
   */
  public void queryComplete(String pLastMessageId)
  {
    mQueryInProgress = false;
    if (pLastMessageId != null)
    {
      // Remember where we got to, then ask for the next set
      setLastArchivedMessage(pLastMessageId);
      
      // Paging continues through the unforced checks, so it stops once the app is in the
      // background or fewer than two clients remain.
      requestArchive();
    }
    else
    {
      // We got a response, so just cancel the timeout but don't start it again
      log.d("Query complete, cancelling timeout");
      mHandler.removeCallbacks(mTimeoutTask);
    }    
  }

  private void setLastArchivedMessage(String pMessageId)
  {
    // A null id is ignored, so the stored position is never erased here; clearLastArchivedMessage
    // is the only removal.
    if (pMessageId != null)
    {
      mLastArchiveMessage = pMessageId;
      Constants.putString("com.cysadex.cp.Cable_Bahamas_Ltd_5126.LastArchivedMessageReceived",
                          pMessageId);
    }
  }
  
  public static void clearLastArchivedMessage()
  {
    Constants.remove("com.cysadex.cp.Cable_Bahamas_Ltd_5126.LastArchivedMessageReceived");
  }
  
  public void stop()
  {
    // The listeners are not re-added anywhere, so a stopped poller cannot be restarted; a new one
    // must be created.
    stopPoller();
    
    // Stop listening for roster and foreground changes
    mConnection.getRoster().removeRosterListener(this);
    foregroundTracker.removeListener(this);
    
    // Cancel the timers
    mHandler.removeCallbacks(mPollingTask);
    mHandler.removeCallbacks(mTimeoutTask);
  }
  
  private void stopPoller()
  {
    // Cancel the scheduled poll
    mHandler.removeCallbacks(mPollingTask);
  }
  
  public void messageWithArchiveIdReceived(String pId)
  {
    // Only track the most recent archive id while just one of the user's clients is connected
    if (mClientJids.size() == 1)
    {
      setLastArchivedMessage(pId);
    }
  }
  
  /**
   * When the app is made foreground, request an archive to be returned
   */
  @Override
  public void onBecameForeground()
  {
    requestArchive();
  }

  /**
   * When the app is made background, stop polling
   */
  @Override
  public void onBecameBackground()
  {
    // Only the pending poll is cancelled. A query in flight and its timeout carry on.
    stopPoller();
  }
  
  @Override
  public void presenceChanged(Presence pPresence)
  {
    String from = pPresence.getFrom();
    String lastJid = Constants.getString("com.cysadex.cp.Cable_Bahamas_Ltd_5126.LastLoggedInImAddress");
    // Only presences whose full JID starts with the last logged-in IM address are counted, i.e.
    // the user's own clients.
    if ((from != null) && (lastJid != null) && from.startsWith(lastJid))
    {
      // A presence with no mode that is not available is treated as that client going offline.
      boolean statusToRemove = (pPresence.getMode() == null) && (!pPresence.isAvailable());
      log.d("Got presence from ",from,", is offline ",statusToRemove);
      if (!statusToRemove)
      {
        // If we have two clients connected, then we want to poll the history.
        if (mClientJids.add(from) && (mClientJids.size() == 2))
        {
          // add returns false for a JID already seen, so the poll is scheduled only on the step up
          // to two clients.
          schedulePoll();
        }
      }
      else 
      {
        // Down to one client: catch up once, then stop polling
        if (mClientJids.remove(from) && (mClientJids.size() == 1))
        {
          // The catch-up query schedules a poll of its own, which stopPoller then cancels.
          requestArchive();
          
          stopPoller();
        }
      }
    }
  }

  @Override
  public void entriesAdded(Collection<String> pAddresses)
  {
    // no-op
  }

  @Override
  public void entriesDeleted(Collection<String> pAddresses)
  {
    // no-op
  }

  @Override
  public void entriesUpdated(Collection<String> pAddresses)
  {
    // no-op
  }
  
  /**
   * If nothing is returned after a minute, assume the query is no longer in progress
   */
  private class TimeoutTask implements Runnable
  {
    @Override
    public void run()
    {
      // Only clears the flag when no reply arrived; the query is not resent.
      if (mQueryInProgress)
      {
        log.w("Hit timeout on MAM query. Either no response from server or query took too long.");
        mQueryInProgress = false;
      }
    }
  }
  
  private class PollingTask implements Runnable
  {
    @Override
    public void run()
    {
      requestArchive();
    }
  }
}
