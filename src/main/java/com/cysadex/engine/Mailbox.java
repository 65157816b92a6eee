/*
 * Holds one account's cached settings, database ID, CommPortal session and sync machinery, and
 * drives their lifecycle. A mailbox built from host details starts with ID -1; add() stores it,
 * and setId then pushes the real ID to every SI settings object, to the work request manager and
 * to the MailboxManager. resolve() creates and starts a WorkRequestManager when the account has an
 * auth token, otherwise it sends a password notification; kick, priority-message and body-URL
 * calls are forwarded to that manager only while it exists. stop, syncExited, destroy and logout
 * tear the manager and session down, and destroy and logout also clear notifications for this
 * mailbox ID.
 */
package com.cysadex.engine;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentValues;
import android.database.Cursor;

import com.cysadex.common.Constants;
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.engine.notifications.CallManagerStatusIntent;
import com.cysadex.engine.notifications.ErrorsIntent;
import com.cysadex.engine.notifications.FullIntent;
import com.cysadex.engine.notifications.InitIntent;
import com.cysadex.engine.notifications.MailboxSticky;
import com.cysadex.engine.notifications.MissedCallIntent;
import com.cysadex.engine.notifications.PasswordIntent;
import com.cysadex.engine.notifications.SecurityEmailIntent;
import com.cysadex.engine.notifications.SoftphoneStatusIntent;
import com.cysadex.log.LogHasher;
import com.cysadex.log.Logger;
import com.cysadex.login.expiration.PasswordExpirationHelper;
import com.cysadex.util.CloseableUtils;
import com.cysadex.vm.exceptions.AccountDoesNotExistException;
import com.cysadex.vm.exceptions.AccountNeedsPasswordException;

import java.io.IOException;
import java.util.List;

public class Mailbox
{

  private static final Logger log = new Logger(Mailbox.class);

  /**
   * Guards the null test and creation in getWorkRequestManager and the read-and-clear in kill, so
   * only one kill caller ever receives a given manager.
   */
  private final Object workRequestManagerLock = new Object();
  private final String userID;
  private CommPortalSession commPortalSession;
  private String directoryNumber;
  private final MailboxManager manager;
  private final EngineContextInterface context;
  private final MailboxDBAdapter db;
  /**
   * The same ContentValues object passed to the constructor; getters read keys from it, and
   * saveValues merges new values into it and writes them to the database.
   */
  private final ContentValues cachedValues;
  final Object cachedCallListLock = new Object();
  /**
   * Requested priority message ID, remembered so resolve can hand it to a manager created later;
   * null means none.
   */
  private Long priorityMsg;
  /**
   * Stays -1 for a mailbox made from host details until add() stores it and setId receives the
   * database ID.
   */
  private long mId;

  /**
   * Null until resolve finds a token and cleared by kill. Most readers copy it into a local before
   * testing it, so a kill that clears the field between the test and the call cannot cause a
   * NullPointerException.
   */
  public WorkRequestManager workRequestManager;

  List<CallListEntry> cachedCallList;

  final SISubscriberBCM siSubscriberBCM;

  final SICos siCos;

  final SICallTransfer siCallTransfer;

  final SICombinedBaseInformation siCombinedBaseInformation;

  final SIMsphSubscriberBaseInformation siMsphSubscriberBaseInformation;

  final SISubscriberCollaborationSettings siSubscriberCollaborationSettings;

  final SISubscriberAdditionalIdentitiesList
      siSubscriberAdditionalIdentitiesList;

  final SISubscriberBusinessGroup siSubscriberBusinessGroup;

  final SISession siSession;

  long getId()
  {
    return mId;
  }

  /**
   * Does nothing when the ID is unchanged. Otherwise mId is set first so every SI object and the
   * manager's settings reload see the new value; reload failures are only logged. MailboxManager
   * is told last with both IDs, e.g. add() turning -1 into 5 passes (-1, 5).
   */
  void setId(long id)
  {
    log.d("Asked to update mailbox ID from " + mId + " to " + id);
    if (mId != id)
    {
      long oldId = mId;
      mId = id;
      siSubscriberBCM.updateMailboxId(mId);
      siCos.updateMailboxId(mId);
      siCallTransfer.updateMailboxId(mId);
      siCombinedBaseInformation.updateMailboxId(mId);
      siMsphSubscriberBaseInformation.updateMailboxId(mId);
      siSubscriberCollaborationSettings.updateMailboxId(mId);
      siSubscriberBusinessGroup.updateMailboxId(mId);
      siSubscriberAdditionalIdentitiesList.updateMailboxId(mId);

      // Let any WorkRequestManager pick up the new settings.
      if (workRequestManager != null)
      {
        try
        {
          log.d("Found work request manager - updating the settings");
          workRequestManager.mainWorkThread.updateTheSettings();
        }
        catch (IOException | VVMException e)
        {
          log.e("Exception hit trying to update the settings.", e);
        }
      }
      // Inform the MailboxManager that the ID has changed.
      manager.updateMailboxId(oldId, mId, this);
    }
  }

  public String getNumber()
  {
    return userID;
  }

  String getDirectoryNumber()
  {
    return directoryNumber;
  }

  void setDirectoryNumber(String dnum)
  {
    directoryNumber = dnum;
  }

  String getCurrentHost()
  {
    return cachedValues.getAsString("curr_host");
  }

  String getHost()
  {
    return cachedValues.getAsString("host");
  }

  String getCustomisation()
  {
    return cachedValues.getAsString("cust");
  }

  protected String getDisplayName()
  {
    return cachedValues.getAsString("display_name");
  }

  protected String getWebCollabId()
  {
    return cachedValues.
            getAsString("web_collab_id");
  }

  protected String getWebCollabToken()
  {
    return cachedValues.
            getAsString("web_collab_token");
  }

  void resetWebCollabIdAndToken()
  {
    cachedValues.remove("web_collab_id");
    cachedValues.remove("web_collab_token");
  }

  /**
   * A missing key counts as false rather than giving null.
   */
  boolean supportOver10kLines()
  {
    Boolean over10k = cachedValues.getAsBoolean(
            "support_over_10k_lines");
    return (over10k != null) ? over10k : false;
  }

  /**
   * Builds the starting values for a new mailbox; curr_host is left unset, so getCPSession falls
   * back to host.
   */
  private static ContentValues newMailbox(String swt_host,
                                          String customisation,
                                          boolean use_ssl,
                                          String user)
  {
    ContentValues cv = new ContentValues();
    cv.put("number", user);
    cv.put("host", swt_host);
    cv.put("cust", customisation);
    cv.put("use_ssl", use_ssl);

    return cv;
  }

  /**
   * LogHasher.salt is a static field, so each construction replaces the salt with this mailbox's
   * number. siSession gets its own parameters with ID -1L, while the other SI objects share one
   * parameter set built with this mailbox's ID.
   */
  public Mailbox(long id,
                 ContentValues cv,
                 MailboxManager manager,
                 EngineContextInterface context,
                 PasswordExpirationHelper helper)
  {
    mId = id;
    userID = cv.getAsString("number");
    this.manager = manager;
    this.context = context;
    db = context.getDb();
    cachedValues = cv;
    log.i("Create Mailbox: ", id, " with: ", cv);

    LogHasher.salt = userID;

    SIParameters params = new SIParameters(context, id, userID);
    siSubscriberBCM = new SISubscriberBCM(params);
    siCos = new SICos(params, cv, siSubscriberBCM, helper);
    siCallTransfer = new SICallTransfer(params, cv);
    siCombinedBaseInformation = new SICombinedBaseInformation(params);
    siMsphSubscriberBaseInformation =
            new SIMsphSubscriberBaseInformation(params, helper);
    siSubscriberCollaborationSettings =
            new SISubscriberCollaborationSettings(params);
    siSubscriberAdditionalIdentitiesList =
            new SISubscriberAdditionalIdentitiesList(params);
    siSubscriberBusinessGroup = new SISubscriberBusinessGroup(params);
    siSession = new SISession(new SIParameters(context, -1L, userID));
  }

  /**
   * Makes a mailbox that is not yet stored; call add() to give it a database ID.
   */
  public Mailbox(String swt_host,
                 String customisation,
                 boolean use_ssl,
                 String user,
                 MailboxManager manager,
                 EngineContextInterface eci,
                 PasswordExpirationHelper helper)

  {
    this(-1L,
         newMailbox(swt_host, customisation, use_ssl, user),
         manager,
         eci,
         helper);
  }

  /**
   * The row ID from the insert goes through setId, so the SI objects and manager pick it up.
   */
  public void add()
  {
    log.i("Mailbox data", cachedValues);
    setId(db.addMailbox(cachedValues));
  }

  public void update(AccountManagementInterface ami)
  {
    ami.updateMailbox(cachedValues);
  }

  /**
   * Created on first use and reused until destroy or logout clears it. The host is read only at
   * creation, preferring curr_host over host, so later host changes do not affect a session that
   * already exists.
   */
  CommPortalSession getCPSession()
  {
    if (commPortalSession == null)
    {
      String host = getCurrentHost();
      if (host == null)
      {
        host = getHost();
      }
      commPortalSession = new CommPortalSession(context,
                                                this,
                                                host,
                                                getCustomisation(),
                                                getNumber());
    }
    return commPortalSession;
  }

  /**
   * Under the lock, a missing manager triggers resolve. If it is still missing, a password entry
   * recorded for this ID gives AccountNeedsPasswordException; with no entry the account is taken
   * as gone and AccountDoesNotExistException is thrown.
   */
  WorkRequestManager getWorkRequestManager() throws AccountDoesNotExistException,
                                                    AccountNeedsPasswordException
  {
    synchronized (workRequestManagerLock)
    {
      if (workRequestManager == null)
      {
        log.w("WorkRequestManager was null for ", this);
        // If we don't already have a work request manager, then take this as an
        // opportunity to resolve the mailbox
        resolve();
        if (workRequestManager != null)
        {
          log.d("Have found the missing WorkRequestManager");
        }
        else
        {
          log.d("Still no WorkRequestManager, do we need the password?");
          MailboxSticky.Entry e = PasswordIntent.get().triggered(mId);

          if (e != null)
          {
            log.w("Account exists but needs password");
            throw new AccountNeedsPasswordException(e);
          }
          else
          {
            log.w("Account ", mId, " no longer exists");
            throw new AccountDoesNotExistException();
          }
        }
      }
      return workRequestManager;
    }
  }

  /**
   * Reads the field once, so a concurrent kill cannot null it between the test and the call.
   */
  void invalidateCalls()
  {
    log.d("Invalidate calls");
    WorkRequestManager wrm = workRequestManager;
    if (wrm != null)
    {
      wrm.invalidateCalls();
    }
  }

  /**
   * The cache gets the merged values first; only the keys in cv are written to the database row
   * for mId.
   */
  void saveValues(ContentValues cv)
  {
    log.d("Save data: ", cv);
    cachedValues.putAll(cv);
    db.setMailboxData(mId, cv);
  }

  /**
   * Only moves the stored time forward, with a missing value counted as 0. With 1000 stored, a
   * timestamp of 900 is ignored and 1200 is saved.
   */
  void updateCallListDeleteTime(long timestamp)
  {
    Long prevCallListDeleteTime =
        cachedValues.getAsLong("last_call_list_clear");

    // if the newest saved/written timestamp is older than the current update then save
    if (timestamp > (prevCallListDeleteTime != null ? prevCallListDeleteTime
        : 0L))
    {
      ContentValues newDeleteTime = new ContentValues(1);
      newDeleteTime.put("last_call_list_clear", timestamp);

      saveValues(newDeleteTime);
    }
  }

  /**
   * peekAuthToken only reads a cached token. A remembered priority message is given to the new
   * manager with includeHidden false before start(). With no token, the password notification is
   * sent with needs_pin false and the field stays null.
   */
  public void resolve()
  {
    if (workRequestManager == null)
    {
      Account account = new Account(userID, Constants.ACCOUNT_TYPE);
      AccountManagerWrapper am = context.getAccountManager();
      String token = am.peekAuthToken(account, Constants.ACCOUNT_TYPE);

      if (token != null)
      {
        log.i("Create new work request manager");
        workRequestManager = context.getNewWorkRequestManager(this, token);
        if (priorityMsg != null)
        {
          // We may have had a priority message set for this Mailbox, which
          // happened before the WorkRequestManager was created.  Make sure
          // its WorkRequestManager knows of this priority.
          workRequestManager.setPriorityMessage(priorityMsg, false);
        }
        workRequestManager.start();
      }
      else
      {
        log.i("No PAT for mailbox");
        PasswordIntent.get().send(context, mId, account.name, false);
      }
    }
  }

  /**
   * Passing -1 clears the remembered priority, but -1 is still forwarded to a running manager.
   */
  public void setPriorityMessageForDownload(long commportal_id,
                                            boolean includeHidden)
  {
    if (commportal_id != -1)
    {
      priorityMsg = commportal_id;
    }
    else
    {
      priorityMsg = null;
    }

    WorkRequestManager wrm = workRequestManager;
    if (wrm != null)
    {
      log.i("Asking the sync thread to download the priority message with ID: ",
                       commportal_id);
      wrm.setPriorityMessage(commportal_id, includeHidden);
    }
  }

  /**
   * With no manager the kick is only logged and is not queued for later.
   */
  void kick(long intent_flags, boolean delayWorkRequest)
  {
    WorkRequestManager wrm = workRequestManager;
    if (wrm != null)
    {
      log.d("Kick: found work request manager");
      wrm.kick(intent_flags, delayWorkRequest);
    }
    else
    {
      log.e("Missing WorkRequestManager for mailbox");
    }
  }

  /**
   * Returns the manager's result, or null when there is no manager. In that case the caller's
   * callback fails with the not-logged-in message, so kick_data must be non-null.
   */
  KickData kick(long intent_flags, KickData kick_data)
  {
    log.d("Kick with flags: ", intent_flags,
                   " and data: ", kick_data);

    KickData data = null;

    WorkRequestManager wrm = workRequestManager;
    if (wrm != null)
    {
      log.d("Kick: Found work request manager");
      data = wrm.kick(intent_flags, kick_data);
    }
    else
    {
      log.e("Missing WorkRequestManager");
      kick_data.getCallback()
               .onFailure(context.getString(R.string.ERROR_CHANGE_PASSWORD_NOTLOGGEDIN));
    }

    return data;
  }

  /**
   * Interrupts running syncs, unlike syncExited, which calls kill(false).
   */
  public void stop()
  {
    kill(true);
  }

  /**
   * Called when the sync thread has exited.
   * Stop everything to do with the Account.
   */
  void syncExited()
  {
    kill(false);
  }

  /**
   * The field is read and cleared under the lock, so a second caller gets null and does nothing. A
   * pending session-check callback is failed and cleared under the manager's checkSessionData lock
   * so it is not called again, and only then is the manager killed.
   */
  private void kill(boolean interruptSyncs)
  {
    WorkRequestManager wrm;
    synchronized(workRequestManagerLock)
    {
      wrm = workRequestManager;
      workRequestManager = null;
    }

    if (wrm != null)
    {
      synchronized (wrm.checkSessionData)
      {
        KickData.KickCallback cb = wrm.checkSessionData.getCallback();
        if (cb != null)
        {
          cb.onFailure("Work Request Manager Killed");
          wrm.checkSessionData.setCallback(null);
        }
      }
      wrm.kill(interruptSyncs);
    }
  }

  /**
   * Order matters: syncs stop first, then the server session is logged out and dropped, the
   * mailbox leaves the manager, and each notification kept for this ID is cleared.
   */
  public void destroy(String logoutWebCollabApplicationToken)
  {
    kill(true);

    if (commPortalSession != null)
    {
      synchronized (commPortalSession)
      {
        commPortalSession.logout(
            commPortalSession.getSessionID(),
            logoutWebCollabApplicationToken);
        commPortalSession = null;
      }
    }

    manager.remove(this);
    priorityMsg = null;

    PasswordIntent.get().clear(context, mId);
    FullIntent.get().clear(context, mId);
    InitIntent.get().clear(context, mId);
    SecurityEmailIntent.get().clear(context, mId);
    ErrorsIntent.get().clear(context, mId);
    SoftphoneStatusIntent.get().clear(context, mId);
    MissedCallIntent.get().clear(context, mId);
    CallManagerStatusIntent.get().clear(context, mId);
  }

  public void resetSyncTime()
  {
    // Start syncing from scratch again.
    log.i("Reset last mailbox sync time");
    ContentValues cv = new ContentValues(2);
    cv.put("last_mailbox_sync", 0);
    cv.put("last_trash_sync", 0);
    saveValues(cv);
  }

  /**
   * Invalidates the cached token so the next resolve finds none. A blocked account gets the
   * blocked notification; otherwise the user is asked to enter credentials, with needs_pin
   * choosing PIN or password.
   */
  public void dropToken(boolean needs_pin, boolean isBlocked)
  {
    log.i("Discard auth token");

    final AccountManager amp = AccountManager.get(context);
    Account account = new Account(getNumber(), Constants.ACCOUNT_TYPE);

    String token = amp.peekAuthToken(account, Constants.ACCOUNT_TYPE);
    amp.invalidateAuthToken(Constants.ACCOUNT_TYPE, token);
    if (isBlocked)
    {
      log.i("Sending account blocked intent");
      PasswordIntent.get()
                    .sendAccountBlocked(context,
                                        getId(),
                                        getNumber());
    }
    else
    {
      log.d("Send intent to ask user to enter PIN/password");
      PasswordIntent.get().send(context,
                                getId(),
                                getNumber(),
                                needs_pin);
    }
  }

  /**
   * Stops the manager without interrupting syncs and drops the token with needs_pin true, so the
   * user is prompted again. The session is logged out and cleared, and the sync times are reset so
   * the next login syncs from scratch.
   */
  public void logout(MessageListInterface service,
                     String logoutWebCollabApplicationToken)
  {
    log.i("Logout ", this);

    // Kill the sync threads whether or not they're alive.
    WorkRequestManager wrm = workRequestManager;
    if (wrm != null)
    {
      wrm.kill(false);
    }

    dropToken(true, false);

    // Log out of and drop our CommPortal session.
    if (commPortalSession != null)
    {
      synchronized (commPortalSession)
      {
        commPortalSession.logout(
            commPortalSession.getSessionID(),
            logoutWebCollabApplicationToken);
        commPortalSession = null;
      }
    }

    resetSyncTime();
    priorityMsg = null;

    service.setVisibleMailbox(getId(),
                              1,
                              true);
    MissedCallIntent.get().clear(context, mId);
    context.getNotificationController().onLogout(getId());
  }

  /**
   * Returns an empty string when there is no manager or the session has expired. If the message
   * has no cached file row, the ID sent to the session stays "0".
   */
  public String getMessageBodyUri(int sectype, long msg_id)
  {
    String body = "";
    WorkRequestManager wrm = workRequestManager;
    if (wrm != null)
    {
      log.d("Found work request manager");
      String did = "0";
      Cursor c = null;
      try
      {
        // safeClose in the finally block closes the cursor even when reading it throws.
        c = wrm.mainWorkThread.getMessageFileData(msg_id);
        if (null != c && c.moveToFirst())
        {
          did = c.getString(c.getColumnIndex("commportal_id"));
        }
      }
      finally
      {
        CloseableUtils.safeClose(c);
      }
      CommPortalSession session = wrm.getSession();
      try
      {
        body = session.getMsgBodyUrl(4,
                                     sectype,
                                     did,
                                     true);
        log.i("URL of message body: ", body);
      }
      catch (VVMSessionExpiredException e)
      {
        log.exception("Session expired ", e);
      }

    }
    else
    {
      log.e("Missing WorkRequestManager for mailbox ",
                       this);
    }
    return body;
  }

  /**
   * May create the CommPortal session as a side effect.
   */
  public StringBuilder getBaseSessionUrl() throws VVMSessionExpiredException
  {
    return getCPSession().getBaseSessionUrl();
  }

  public String getSessionId()
  {
    return getCPSession().getSessionID();
  }

  /**
   * Includes hashCode so separate Mailbox objects with the same ID and number can be told apart in
   * logs.
   */
  @Override
  public String toString()
  {
    return "Mailbox[id:" + getId() +
           ",Number:" + getNumber() +
           ",hashCode:" + hashCode() + "]";
  }
}
