package com.cysadex.engine;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cysadex.call.CallStatus;
import com.cysadex.calljump.CallJumpCallback;
import com.cysadex.calljump.CallJumpData;
import com.cysadex.common.Constants;
import com.cysadex.contacts.ContactCorrelator;
import com.cysadex.ctd.CTDCallData;
import com.cysadex.log.Logger;
import com.cysadex.meeting.MeetingCallback;
import com.cysadex.meeting.MeetingError;
import com.cysadex.meeting.MeetingSdk;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Passes work requests on to the application engine threads.
 *
 * Where a work request carries data, that data is copied into a shared "Data" object, under that
 * object's lock, before the relevant work flags are set and the threads are woken.
 */
public class WorkRequestManager
{
  private static final Logger log = new Logger(WorkRequestManager.class);


  private final   EngineContextInterface engineContext;
  private final   CosOptions cosOptions;
  public final CTDCallData ctdCallData;
  public final CallJumpData callJumpData;
  final MailboxSyncThread mainWorkThread;
  private final   ContactCorrelator contactCorrelator;

  // Additional threads which do background work
  private final MailboxSyncThread cometThread;
  protected final MailboxSyncThread ctdMonitorThread;
  private final MailboxSyncThread ctdStateMonitorThread;
  private final MailboxSyncThread messageDownloadThread;
  private final MailboxSyncThread contactsSyncThread;

  private final MailboxSyncThread[] threads;

  private int numCallStatusInterestedParties;
  private CallStatus[] callStatuses;

  // work request entry points
  final ChangePasswordData changePasswordData;
  final ChangeSecurityEmailData changeSecurityEmailData;
  final ChangeAvatarData changeAvatarData;
  final ChangeBCMData changeBCMData;
  final BaseKickData checkSessionData;

  final RhinoRequestData upliftExecuteData;
  final RhinoRequestData upliftPrepareData;
  final RhinoRequestData callTransferData;
  public final ByodPrepareData byodPrepareData;

  CallJumpCallback callJumpCallback;

  MeetingCallback meetingCallback;
  private MeetingSdk.ZoomAccountCallback zoomAccountCallback;

  // Count of work items in progress for each work item category
  final       int[] categoriesInProgressCount = new int[WorkItem.NUM_CATEGORIES];

  // IDs of the contact sync work items currently in progress
  private final Set<String> contactSyncWorkItemsInProgress = new HashSet<>();

  WorkRequestManager(EngineContextInterface engineContext, Mailbox mailbox, CosOptions cosOptions, String pat)
  {
    log.i("Create WorkRequestManager for mailbox: ", mailbox, " with PAT");
    this.engineContext = engineContext;
    // This must be assigned before calculateInitialWorkFlags and calculateContactsWorkFlags run
    // below, as both read it.
    this.cosOptions = cosOptions;

    contactCorrelator = new ContactCorrelator();

    ctdCallData = new CTDCallData();
    callJumpData = new CallJumpData();
    changePasswordData = new ChangePasswordData();
    changeSecurityEmailData = new ChangeSecurityEmailData();
    changeAvatarData = new ChangeAvatarData();
    changeBCMData = new ChangeBCMData();
    checkSessionData = new BaseKickData("Check Session");

    // These shared objects start empty. kick fills them under their own locks.
    upliftExecuteData = new RhinoRequestData(null, null);
    upliftPrepareData = new RhinoRequestData(null, null);
    callTransferData = new RhinoRequestData(null, null);
    byodPrepareData = new ByodPrepareData(null, null);

    // Create all the threads in the application engine
    long initialWorkFlags = calculateInitialWorkFlags();
    long initialContactsWorkFlags = calculateContactsWorkFlags();

    mainWorkThread = engineContext.createThread(mailbox, pat, this, "Main", true, initialWorkFlags);

    cometThread = engineContext.createThread(mailbox, pat, this, "Comet", false, 512L);

    ctdMonitorThread = engineContext.createThread(mailbox, pat, this, "CTD", false, 0L);

    contactsSyncThread = engineContext.createThread(mailbox, pat, this, "Contacts", false, initialContactsWorkFlags);

    ctdStateMonitorThread = engineContext.createThread(mailbox, pat, this, "CallState", false, 0L);

    // Lower the contacts thread priority
    contactsSyncThread.setPriority(Thread.MIN_PRIORITY);

    messageDownloadThread = engineContext.createThread(mailbox, pat, this, "Download", false, 0L);

    // This array fixes the order in which start() and kill() visit the threads, with the main
    // thread first.
    threads = new MailboxSyncThread[]{mainWorkThread, cometThread, ctdMonitorThread, contactsSyncThread, ctdStateMonitorThread, messageDownloadThread};

  }

  /**
   * Determine the initial work flags for the main thread, based on the CosOptions.
   *
   * @return the initial work flags
   */
  private long calculateInitialWorkFlags()
  {
    long initialWorkFlags = 0;
    if (cosOptions.isECMAllowed() || cosOptions.isICMAllowed())
    {
      log.d("Initial creation of WorkRequestManager - ICM/ECM allowed");
      // The starting main-thread bits depend only on whether ICM or ECM is allowed. Voicemail adds
      // one bit below.
      initialWorkFlags = 35030831113L;
    }
    else
    {
      initialWorkFlags = 35030827017L;
    }
    if (cosOptions.isVoicemailAllowed())
    {
      log.d("Initial creation of WorkRequestManager - VM allowed");
      // Bit 2 is the same main-thread bit that GET_INBOX sets in kickMainWorkThread.
      initialWorkFlags |= 2L;
    }
    return initialWorkFlags;
  }

  /**
   * Determine the initial work flags for the contacts thread.
   *
   * @return the initial work flags, or 0 if contacts integration is not allowed
   */
  private long calculateContactsWorkFlags(){
    long flags = 0;
    // With contacts integration off, the contacts thread is created with no work bits.
    if (cosOptions.isContactsIntegrationAllowed()) {
      flags = 67109920L;
    }
    return flags;
  }

  /**
   * Kill all main application threads
   *
   * @param nuke passed on to each thread's kill
   */
  void kill(boolean nuke)
  {
    log.i("Asked to kill all threads ", Boolean.valueOf(nuke));

    for (MailboxSyncThread thread : threads)
    {
      // The exception is caught per thread, so one interrupted kill does not stop the remaining
      // threads from being killed.
      try
      {
        thread.kill(nuke);
      }
      catch (InterruptedException e)
      {
        log.e("Interrupted while killing thread ", thread);
      }
    }
  }

  /**
   * Pass a priority message request on to the message download thread.
   */
  void setPriorityMessage(long messageFlags, boolean vvmOnly)
  {
    messageDownloadThread.setPriorityMessage(messageFlags, vvmOnly);
  }

  /**
   * Start the main Application threads.
   */
  void start()
  {
    for (MailboxSyncThread thread : threads)
    {
      thread.start();
    }
  }

  /**
   * Get the CommPortal session of the main work thread.
   *
   * @return the session
   */
  CommPortalSession getSession()
  {
    return mainWorkThread.session;
  }


  /**
   * Copy the data for the work item into the matching shared Data object, then kick the threads
   * with the given work flags.
   *
   * @param work the work flags
   * @param data the data for the work item
   */
  KickData kick(long work, KickData data)
  {
    // The first matching data type wins. The session-check callback is stored only for data of
    // none of these types. So a known type sent with CHECK_SESSION leaves checkSessionData's callback
    // unchanged. Data is copied only when its own request bit is set, but the threads are kicked
    // with work either way.
    log.d("Kick for " + String.valueOf(data.getClass()));
    if (data instanceof ChangePasswordData)
    {
      kickChangePassword(work, (ChangePasswordData) data);
    }
    else if (data instanceof ChangeSecurityEmailData)
    {
      kickChangeSecurityEmail(work, (ChangeSecurityEmailData) data);
    }
    else if (data instanceof ChangeAvatarData)
    {
      kickChangeAvatar(work, (ChangeAvatarData) data);
    }
    else if (data instanceof ChangeBCMData)
    {
      kickChangeBCM(work, (ChangeBCMData) data);
    }
    else if (data instanceof CTDCallData)
    {
      kickChangeCtdCall(work, (CTDCallData) data);
    }
    else if (data instanceof RhinoRequestData)
    {
      kickRhinoRequest(work, (RhinoRequestData) data);
    }
    else if (data instanceof ByodPrepareData)
    {
      kickByodPrepare(work, (ByodPrepareData) data);
    }
    else if ((work & WorkRequest.CHECK_SESSION) != 0)
    {
      // CHECK_SESSION: store the callback for the response
      synchronized (checkSessionData)
      {
        checkSessionData.setCallback(data.getCallback());
      }
    }

    // Now kick as normal to start the work actions
    kick(work);
    // The shared CTD call data is returned whatever data type was passed.
    return ctdCallData;
  }

  private void kickChangePassword(long work, ChangePasswordData data)
  {
    if ((work & WorkRequest.CHANGE_PASSWORD) != 0)
    {
      synchronized (changePasswordData)
      {
        log.d("Setting changePasswordData");
        changePasswordData.setOldPassword(data.getOldPassword());
        changePasswordData.setNewPassword(data.getNewPassword());
        changePasswordData.setCallback(data.getCallback());
      }
    }
  }

  private void kickChangeSecurityEmail(long work, ChangeSecurityEmailData data)
  {
    if ((work & WorkRequest.CHANGE_SECURITY_EMAIL) != 0)
    {
      synchronized (changeSecurityEmailData)
      {
        log.d("Setting changeSecurityEmailData");
        changeSecurityEmailData.setNewSecurityEmail(data.getNewSecurityEmail());
        changeSecurityEmailData.newAllowEmailLogin = data.newAllowEmailLogin;
        changeSecurityEmailData.setCallback(data.getCallback());
      }
    }
  }

  private void kickChangeAvatar(long work, ChangeAvatarData data)
  {
    if ((work & WorkRequest.CHANGE_AVATAR) != 0)
    {
      synchronized (changeAvatarData)
      {
        log.d("Setting changeAvatarData");
        changeAvatarData.setNewAvatar(data.getNewAvatar());
        changeAvatarData.setCallback(data.getCallback());
      }
    }
  }

  private void kickChangeBCM(long work, ChangeBCMData data)
  {
    if ((work & WorkRequest.SEND_BCM) != 0)
    {
      synchronized (changeBCMData)
      {
        log.d("Setting changeBCMData");
        changeBCMData.action = data.action;
        changeBCMData.allowPriorityCallers = data.allowPriorityCallers;
        changeBCMData.forwardingNumber = data.forwardingNumber;
        changeBCMData.setCallback(data.getCallback());
      }
    }
  }

  private void kickChangeCtdCall(long work, CTDCallData data)
  {
    // If a make call flag is set, set up the call data unless a call is already in progress
    if ((work & WorkRequest.MAKE_CTD_CALL) != 0)
    {
      synchronized (ctdCallData)
      {
        // If CTD call in progress, ignore the new call request
        if (ctdCallData.inProgress())
        {
          log.d("existing call in progress");
        }
        else
        {
          log.d("no existing call in progress");
          ctdCallData.setSourceNumber(data.getSourceNumber());
          ctdCallData.setTargetNumber(data.getTargetNumber());
          // The abort flag and call ID are reset under the same lock as the numbers.
          ctdCallData.setAbortCall(false);
          ctdCallData.setCallId(null);
        }
      }
    }
  }

  private void kickRhinoRequest(long work, RhinoRequestData data)
  {
    // One request can fill several shared objects when several of these bits are set. Each object
    // is locked on its own.
    if ((work & WorkRequest.SEND_UPLIFT_EXECUTE) != 0)
    {
      synchronized (upliftExecuteData)
      {
        upliftExecuteData.setCorrelator(data.getCorrelator());
        upliftExecuteData.setKickCallback(data.getCallback());
      }
    }

    if ((work & WorkRequest.SEND_UPLIFT_PREPARE) != 0)
    {
      synchronized (upliftPrepareData)
      {
        upliftPrepareData.setCorrelator(data.getCorrelator());
        upliftPrepareData.setKickCallback(data.getCallback());
      }
    }

    if ((work & WorkRequest.KICK_SEND_CALL_TRANSFER) != 0)
    {
      synchronized (callTransferData)
      {
        callTransferData.setCorrelator(data.getCorrelator());
        callTransferData.setKickCallback(data.getCallback());
      }
    }
  }

  private void kickByodPrepare(long work, ByodPrepareData data)
  {
    if ((work & WorkRequest.SEND_BYOD_PREPARE) != 0)
    {
      synchronized (byodPrepareData)
      {
        byodPrepareData.setDestination(data.getDestination());
        byodPrepareData.setKickCallback(data.getCallback());
      }
    }
  }

  /**
   * Request a call jump. Only one call jump can be in progress at a time.
   *
   * @param data     the target number, call ID and alert info for the jump
   * @param callback The callback for the response to this request
   * @return the ordinal of the resulting CallJumpStatus
   */
  int jumpCall(CallJumpData data, CallJumpCallback callback)
  {
    log.d("kick with CallJumpData");
    CallJumpCallback.CallJumpStatus callStatus = CallJumpCallback.CallJumpStatus.NO_RESPONSE;

    long kickFlags = 0;

    synchronized (callJumpData)
    {
      // If a call jump is in progress, ignore the new request
      if (callJumpData.getCallId() != null)
      {
        log.d("existing call jump in progress");
        callStatus = CallJumpCallback.CallJumpStatus.EXISTING;
      }
      else
      {
        log.d("no existing call jump in progress");
        callJumpData.setTargetNumber(data.getTargetNumber());
        callJumpData.setCallId(data.getCallId());
        callJumpData.setTargetAlertInfo(data.getTargetAlertInfo());
        // 131072 is 0x20000, which kickMainWorkThread maps to main-thread bit 0x100000.
        kickFlags = 131072L;
      }
    }

    // The callback is replaced whatever the status, outside the callJumpData lock.
    callJumpCallback = callback;

    // Kick the thread
    kick(kickFlags);

    return callStatus.ordinal();
  }

  public void scheduleMeeting(MeetingCallback meetingCallback)
  {
    this.meetingCallback = meetingCallback;
    // 100663296 is 0x6000000: both the SCHEDULE MEETING (0x2000000) and CREATE_ZOOM_ACCOUNT
    // (0x4000000) request bits.
    kick(100663296L);
  }

  public void sendUpliftPrepare(RhinoRequestData upliftPrepareData)
  {
    // These four request bits (here and in the three methods below) are the ones tested in
    // kickRhinoRequest and kickByodPrepare. Without the matching bit the passed data would not be
    // copied.
    kick(WorkRequest.SEND_UPLIFT_PREPARE, upliftPrepareData);
  }

  public void sendUpliftExecute(RhinoRequestData upliftExecuteData)
  {
    kick(WorkRequest.SEND_UPLIFT_EXECUTE, upliftExecuteData);
  }

  public void sendCallTransfer(RhinoRequestData callTransferData)
  {
    kick(WorkRequest.KICK_SEND_CALL_TRANSFER, callTransferData);
  }

  public void sendByodPrepare(ByodPrepareData byodPrepareData)
  {
    kick(WorkRequest.SEND_BYOD_PREPARE, byodPrepareData);
  }

  public void createZoomAccount(MeetingSdk.ZoomAccountCallback zoomAccountCallback)
  {
    this.zoomAccountCallback = zoomAccountCallback;
    kick(WorkRequest.CREATE_ZOOM_ACCOUNT);
  }

  void onZoomAccountSuccess(String zoomAccountKey)
  {
    // The callback is cleared after its first result, so at most one success or failure reaches it
    // per createZoomAccount call. Any later result is ignored.
    if (zoomAccountCallback != null)
    {
      zoomAccountCallback.onSuccess(zoomAccountKey);
      zoomAccountCallback = null;
    }
  }

  void onZoomAccountFailure(MeetingError error)
  {
    if (zoomAccountCallback != null)
    {
      zoomAccountCallback.onFailure(error);
      zoomAccountCallback = null;
    }
  }

  /**
   * Set the given work flags on the threads and wake them.
   * Call this instead of kick(work, data) if there is no data associated with the work.
   *
   * @param work
   */
  void kick(long work)
  {
    kick(work, false);
  }

  /**
   * Set or remove the given work flags on the threads and wake them.
   *
   * @param work
   * @param removeFlags true to remove the flags from the threads' work flags rather than set them
   */
  void kick(long work, boolean removeFlags)
  {
    log.d("kick", removeFlags ? " and remove flags" : "");
    kickMainWorkThread(work, removeFlags);
    kickMessageDownloadThread(work, removeFlags);
    kickContactsSyncThread(work, removeFlags);
    kickCtdMonitorThread(work);
    kickCtdStateMonitorThread(work);
    kickThreadsOnNetworkOrCometChanged(work);
  }

  /**
   * Request bits passed to kick and the bits held in the main thread's mWorkFlags are separate
   * sets. Each step maps one request bit to one or more thread bits. For example, request 0x10
   * sets thread bit 0x40 and request 0x8 sets thread bit 0x100. The whole method holds the
   * thread's monitor, which notify() requires.
   */
  private void kickMainWorkThread(long work, boolean removeFlags) {
    synchronized (mainWorkThread) {
      long mainWorkFlags = 0;

      // UPDATE_SETTINGS starts from the full set of settings retrieval flags
      if ((work & WorkRequest.UPDATE_SETTINGS) != 0) {
        log.d("UPDATE_SETTINGS work flag set");
        mainWorkFlags = 34896609288L;
      }

      // SEND_MSG_LIST_CMDS
      if ((work & WorkRequest.SEND_COMMANDS) != 0) {
        log.d("SEND_MSG_LIST_CMDS work flag set");
        mainWorkFlags |= 1L;
      }

      // SEND_MAILBOX_CMDS
      if ((work & WorkRequest.SEND_MAILBOX_COMMANDS) != 0) {
        log.d("SEND_MAILBOX_CMDS work flag set");
        mainWorkFlags |= 0x40L;
      }

      // GET_INBOX
      if ((work & WorkRequest.GET_INBOX) != 0) {
        log.d("GET_INBOX work flag set");
        mainWorkFlags |= 2L;
      }

      // GET_TRASH
      if ((work & WorkRequest.GET_TRASH) != 0) {
        log.d("GET_TRASH work flag set");
        mainWorkFlags |= 0x100L;
      }

      // SEND ICM
      if ((work & WorkRequest.SEND_ICM) != 0) {
        log.d("SEND ICM work flag set");
        mainWorkFlags |= 0x2000L;
      }

      // SEND BCM
      if ((work & WorkRequest.SEND_BCM) != 0) {
        log.d("SEND BCM work flag set");
        mainWorkFlags |= 0x1000000L;
      }

      // Jump call
      if ((work & WorkRequest.JUMP_CALL) != 0) {
        log.d("Set Jump call work item");
        mainWorkFlags |= 0x100000L;
      }

      // Make CTD call
      if ((work & WorkRequest.MAKE_CTD_CALL) != 0) {
        log.d("Set Make CTD call work item");
        mainWorkFlags |= 0x8000L;
      }

      // End CTD call
      if ((work & WorkRequest.END_CTD_CALL) != 0) {
        log.d("Set End CTD call work item");
        mainWorkFlags |= 0x10000L;
        // Only this kick's own set loses bit 0x100, which is the bit GET_TRASH sets above. A
        // request carrying both 0x8 and 0x1000 therefore sets no trash bit. A 0x100 bit already in
        // mWorkFlags is left alone. This step must stay after GET_TRASH to have that effect.
        mainWorkFlags &= ~0x100L;
      }

      // BCM and ICM together
      if ((work & WorkRequest.GET_CALL_MANAGER) != 0) {
        log.d("BCM and ICM work flags set");
        mainWorkFlags |= 0x8001000L;
      }

      // CHANGE_PASSWORD
      if ((work & WorkRequest.CHANGE_PASSWORD) != 0) {
        log.d("CHANGE_PASSWORD work flag set");
        mainWorkFlags |= 0x20000L;
      }

      // CHANGE_SECURITY_EMAIL
      if ((work & WorkRequest.CHANGE_SECURITY_EMAIL) != 0) {
        log.d("CHANGE_SECURITY_EMAIL work flag set");
        mainWorkFlags |= 0x80000000L;
      }

      // CHANGE_AVATAR
      if ((work & WorkRequest.CHANGE_AVATAR) != 0) {
        log.d("CHANGE_AVATAR work flag set");
        mainWorkFlags |= 0x80L;
      }

      // UPLOAD_CRITICAL_ERROR_TO_SAS
      if ((work & WorkRequest.UPLOAD_CRITICAL_ERROR_TO_SAS) != 0) {
        log.d("UPLOAD_CRITICAL_ERROR_TO_SAS work flag set");
        mainWorkFlags |= 0x400000L;
      }

      // GET_CALL_LIST
      if ((work & WorkRequest.GET_CALL_LIST) != 0) {
        log.d("GET_CALL_LIST work flag set");
        mainWorkFlags |= 0x800000L;
      }

      // SESSION_EXPIRED
      if ((work & 0x200000L) != 0) {
        log.d("SESSION_EXPIRED work flag set");
        mainWorkFlags |= 0x10L;
      }

      // FORCE_AUTHENTICATION
      if ((work & WorkRequest.FORCE_AUTHENTICATION) != 0) {
        log.d("FORCE_AUTHENTICATION work flag set");
        mainWorkFlags |= 0x2000000L;
      }

      // CHECK_SESSION
      if ((work & WorkRequest.CHECK_SESSION) != 0) {
        log.d("CHECK_SESSION work flag set");
        mainWorkFlags |= 0x20L;
      }

      // SCHEDULE MEETING
      if ((work & WorkRequest.SCHEDULE_MEETING) != 0) {
        log.d("SCHEDULE MEETING work flag set");
        mainWorkFlags |= 0x10000000L;
      }

      // CREATE_ZOOM_ACCOUNT
      if ((work & WorkRequest.CREATE_ZOOM_ACCOUNT) != 0) {
        log.d("CREATE_ZOOM_ACCOUNT work flag set");
        mainWorkFlags |= 0x40000000L;
      }

      // SEND_UPLIFT_PREPARE
      if ((work & WorkRequest.SEND_UPLIFT_PREPARE) != 0) {
        log.d("SEND_UPLIFT_PREPARE work flag set");
        mainWorkFlags |= 0x200000000L;
      }

      // SEND_UPLIFT_EXECUTE
      if ((work & WorkRequest.SEND_UPLIFT_EXECUTE) != 0) {
        log.d("SEND_UPLIFT_EXECUTE work flag set");
        mainWorkFlags |= 0x100000000L;
      }

      // SEND_CALL_TRANSFER
      if ((work & WorkRequest.KICK_SEND_CALL_TRANSFER) != 0) {
        log.d("SEND_CALL_TRANSFER work flag set");
        mainWorkFlags |= 0x400000000L;
      }

      // SEND_BYOD_PREPARE
      if ((work & WorkRequest.SEND_BYOD_PREPARE) != 0) {
        log.d("SEND_BYOD_PREPARE work flag set");
        mainWorkFlags |= 0x1000000000L;
      }

      // UPDATE_ADDITIONAL_IDENTITIES
      if ((work & WorkRequest.UPDATE_ADDITIONAL_IDENTITIES) != 0) {
        log.d("UPDATE_ADDITIONAL_IDENTITIES work flag set");
        mainWorkFlags |= 0x40000L;
      }

      // if removeFlags, remove flags from work flags, otherwise set
      if (removeFlags) {
        // Removal uses the same mapping as a mask. For example, removing request 0x2000 clears
        // thread bit 0x20000, not 0x2000.
        log.d("remove flags (main) " + mainWorkFlags);
        mainWorkThread.mWorkFlags &= (~mainWorkFlags);
      } else {
        log.d("set flags (main) " + mainWorkFlags);
        mainWorkThread.mWorkFlags |= mainWorkFlags;
      }
      log.d("Kick: main mWorkFlags now " + mainWorkThread.mWorkFlags);
      mainWorkThread.notify();
    }
  }

  private void kickMessageDownloadThread(long work, boolean removeFlags) {
    synchronized (messageDownloadThread) {
      long messageDownloadFlags = 0;

      // GET_BODIES
      if ((work & WorkRequest.GET_BODIES) != 0) {
        log.d("GET_BODIES work flag set");
        messageDownloadFlags |= 4L;
      }

      // if removeFlags, remove flags from work flags, otherwise set
      if (removeFlags) {
        log.d("remove flags (download) " + messageDownloadFlags);
        messageDownloadThread.mWorkFlags &= (~messageDownloadFlags);
      } else {
        log.d("set flags (download) " + messageDownloadFlags);
        messageDownloadThread.mWorkFlags |= messageDownloadFlags;
      }
      log.d("Kick: download mWorkFlags now " + messageDownloadThread.mWorkFlags);
      messageDownloadThread.notify();
    }
  }

  private void kickContactsSyncThread(long work, boolean removeFlags) {
    synchronized (contactsSyncThread) {
      long contactSyncFlags = 0;

      // GET_BG_CONTACTS
      if ((work & WorkRequest.GET_BG_CONTACTS) != 0) {
        log.d("GET_BG_CONTACTS work flag set");
        // Assigned, not ORed, so this must stay the first step in the method.
        contactSyncFlags = 67108864L;
      }

      // GET_CP_CONTACTS
      if ((work & WorkRequest.GET_CP_CONTACTS) != 0) {
        log.d("GET_CP_CONTACTS work flag set");
        contactSyncFlags |= 0x400L;
      }

      // SET_CONTACTS replaces the GET_CP_CONTACTS flag
      if ((work & WorkRequest.SEND_CONTACTS) != 0) {
        log.d("SET_CONTACTS work flag set");
        // Example: work 0x820 gives 0x800, not 0xC00. When removing, the same rule means a request
        // that includes 0x800 never clears 0x400.
        contactSyncFlags = (contactSyncFlags | 0x800L) & ~0x400L;
      }

      // if removeFlags, remove flags from work flags, otherwise set
      if (removeFlags) {
        log.d("remove flags (contacts) " + contactSyncFlags);
        contactsSyncThread.mWorkFlags &= (~contactSyncFlags);
      } else {
        log.d("set flags (contacts) " + contactSyncFlags);
        contactsSyncThread.mWorkFlags |= contactSyncFlags;
      }
      log.d("Kick: contacts mWorkFlags now " + contactsSyncThread.mWorkFlags);
      contactsSyncThread.notify();
    }
  }

  private void kickCtdMonitorThread(long work) {
    synchronized (ctdMonitorThread) {
      long ctdMonitorFlags = 0;

      // A make CTD call request starts CTD call monitoring
      if ((work & WorkRequest.MAKE_CTD_CALL) != 0) {
        log.d("Monitor CTD call work item set");
        ctdMonitorFlags = 16384L;
      }

      // Set the appropriate work flags to initiate work on the thread
      ctdMonitorThread.mWorkFlags |= ctdMonitorFlags;
      log.d("Kick: CTD monitor mWorkFlags now " + ctdMonitorThread.mWorkFlags);
      ctdMonitorThread.notify();
    }
  }

  private void kickCtdStateMonitorThread(long work) {
    synchronized (ctdStateMonitorThread) {
      long ctdStateMonitorFlags = 0;

      if ((work & WorkRequest.GET_CTD_CALL_STATUS) != 0) {
        log.d("Monitor Call State flag set");
        ctdStateMonitorFlags = 524288L;
      }

      // Set the appropriate work flags to initiate work on the thread
      ctdStateMonitorThread.mWorkFlags |= ctdStateMonitorFlags;
      log.d("Kick: call state mWorkFlags now " + ctdStateMonitorThread.mWorkFlags);
      ctdStateMonitorThread.notify();
    }
  }

  // Wake the comet, CTD monitor and call state threads for 0x600, and the contacts and download threads for 0x200
  private void kickThreadsOnNetworkOrCometChanged(long work) {
    // The comet thread's 0x200 bit is set here even when kick was asked to remove flags. A request
    // of 0x200 matches both tests, so it wakes all five non-main threads.
    if ((work & 0x600L) != 0) {
      log.d("specifically wake threads");
      synchronized (cometThread) {
        cometThread.mWorkFlags |= 0x200L;
        cometThread.notify();
      }
      synchronized (ctdMonitorThread) {
        ctdMonitorThread.notify();
      }
      synchronized (ctdStateMonitorThread) {
        ctdStateMonitorThread.notify();
      }
    }

    if ((work & 0x200L) != 0) {
      log.d("wake threads");

      synchronized (contactsSyncThread) {
        contactsSyncThread.notify();
      }

      synchronized (messageDownloadThread) {
        messageDownloadThread.notify();
      }
    }
  }

  /**
   * Get the CosOptions this manager was created with.
   *
   * @return the stored CosOptions
   */
  public CosOptions getStoredCosOptions()
  {
    return cosOptions;
  }

  public void storeLastBgContactsUpdateTime()
  {
    log.d("storeLastBgContactsUpdateTime");
    long now = engineContext.currentTimeMillis();
    Constants.putLong("com.cysadex.cp.Cable_Bahamas_Ltd_5126.LastBGContactsUpdateTime", now);
  }

  public long getLastBgContactsUpdateTime()
  {
    log.d("getLastBgContactsUpdateTime");
    // Returns 0 when no time has been stored yet.
    return Constants.getLong("com.cysadex.cp.Cable_Bahamas_Ltd_5126.LastBGContactsUpdateTime", 0L);
  }
  
  public void storeLastCpContactsUpdateTime()
  {
    log.d("storeLastCpContactsUpdateTime");
    long now = engineContext.currentTimeMillis();
    Constants.putLong("com.cysadex.cp.Cable_Bahamas_Ltd_5126.LastCPContactsUpdateTime", now);
  }
  
  public long getLastCpContactsUpdateTime()
  {
    log.d("getLastCpContactsUpdateTime");
    // Returns 0 when no time has been stored yet.
    return Constants.getLong("com.cysadex.cp.Cable_Bahamas_Ltd_5126.LastCPContactsUpdateTime", 0L);
  }

  void addContactSyncWorkItemInProgress(String workItemID) {
    // The set ignores duplicates, so one remove clears an ID however many times it was added.
    // Removing an absent ID does nothing.
    contactSyncWorkItemsInProgress.add(workItemID);
  }

  void removeContactSyncWorkItemInProgress(String workItemID) {
    contactSyncWorkItemsInProgress.remove(workItemID);
  }

  Set<String> getContactSyncWorkItemsInProgress() {
    // A copy is returned, so later adds and removes do not change what the caller holds.
    return new HashSet<>(contactSyncWorkItemsInProgress);
  }

  public ContactCorrelator getContactCorrelator()
  {
    return contactCorrelator;
  }

  public final long getMailboxId()
  {
    return mainWorkThread.getMailboxId();
  }

  /**
   * Update the current cached call status information and send out a local broadcast
   * so that interested components can update themselves
   * @param newCallStatuses the new call status array
   */
  public void updateCurrentCallStatus(CallStatus[] newCallStatuses) {
    log.d("updateCurrentCallStatus");

    // Arrays.equals compares element by element and treats two nulls as equal. So the first
    // non-null array always broadcasts and an identical repeat does not. The new array is kept by
    // reference, not copied.
    if (!Arrays.equals(this.callStatuses, newCallStatuses))
    {
      log.i("call status has changed");

      // This guard keeps an empty array, such as the one invalidateCalls passes, from being
      // indexed.
      if (newCallStatuses.length > 0) log.d(newCallStatuses[0].toString());

      callStatuses = newCallStatuses;
      Intent callStatusBroadcast = new Intent("com.cysadex.cp.Cable_Bahamas_Ltd_5126.CALL_STATUS")
        .putExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.CallStatus", callStatuses)
        .putExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.MailboxId", getMailboxId());
      LocalBroadcastManager.getInstance(engineContext).sendBroadcast(callStatusBroadcast);
    }
    else
    {
      log.i("no call status change");
    }
  }

  /**
   * Check if any parties are interested in call status updates
   * @return true if at least one party is tracking the call status
   */
  public boolean isTrackingCallStatus() {
    log.d("isTrackingCallStatus: " + numCallStatusInterestedParties);
    // True only while the count is above zero.
    return numCallStatusInterestedParties > 0;
  }

  public CallStatus[] getCallStatus() {
    log.d("getCallStatus");

    // Returns null while the comet thread is out of date. When it is up to date, the result can
    // still be null if no status has been stored yet.
    if (cometThread.isCometUpToDate()) {
      log.d("call status data is up to date");
      return callStatuses;
    }
    else
    {
      log.d("call status data is out of date");
      return null;
    }
  }

  /**
   * Registers interest in having current call status information available at future points in time
   *
   * Call stopTrackingCurrentCallStatus() when finished tracking the call state
   */
  public void trackCurrentCallStatus() {
    log.d("trackCurrentCallStatus");

    // The counter is a plain int updated without a lock.
    numCallStatusInterestedParties++;
    log.v("num interested parties: " + numCallStatusInterestedParties);

    // If we are seeing the first interested party in call status, it is necessary
    // to kick off a refresh
    if (numCallStatusInterestedParties == 1)
    {
      kick(WorkRequest.WAKE_COMET);
    }
  }

  /**
   * Registers lack of interest in call status information
   */
  public void stopTrackingCurrentCallStatus() {
    log.d("stopTrackingCurrentCallStatus");

    numCallStatusInterestedParties--;
    log.v("num interested parties: " + numCallStatusInterestedParties);
  }

  /**
   * Clear the cached call status by updating it with an empty array
   */
  public void invalidateCalls() {
    log.d("invalidateCalls");
    // If the cached array is already empty, nothing is broadcast.
    updateCurrentCallStatus(new CallStatus[0]);
  }

  /**
   * Gets the BCM data from the main work thread
   * @return the current bcm data
   */
  public BCMData getBCMData()
  {
    return mainWorkThread.getBCMData();
  }
}
