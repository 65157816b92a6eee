/*
 * Dispatches each incoming intent by its action to the IM processor held in the imProcessor field,
 * which a LOGIN action takes from the engine context and doIMLogout releases and nulls again. Most
 * actions act at once and then answer the caller's ResultReceiver with SUCCESS at the end of
 * onHandleIntent. Actions whose outcome arrives later clear sendResultNow and answer from their
 * callbacks instead. Any action not matched earlier first goes through ensureConnected and is
 * dispatched inside its callback, so the processor may have changed by the time the work runs. The
 * engine's IM looper is passed to the superclass at construction.
 */
package com.cysadex.im;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.provider.Telephony;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.cysadex.common.IntentHandler;
import com.cysadex.common.ToastDisplayer;
import com.cysadex.engine.EngineContext;
import com.cysadex.im.frontend.IMHelper;
import com.cysadex.log.Logger;

/**
 * IMIntentHandler is the Intent handling class for all intents related to the
 * IM feature.
 */
public class IMIntentHandler extends IntentHandler
{
  private static final Logger log = new Logger(IMIntentHandler.class);

  /**
   * Null until a LOGIN action fetches it from the context, and set back to null by doIMLogout; the
   * null checks in onHandleIntent and in the ensureConnected callback depend on this.
   */
  private IMProcessor imProcessor;

  private final EngineContext context;

  public IMIntentHandler(EngineContext context) {
      super(context.getImLooper());
      this.context = context;
  }

  /**
   * Passes false for both flags, so this is not treated as a user sign-out and the account is not
   * removed; doIMLogout fetches the processor from the context, so this runs even if no LOGIN was
   * handled.
   */
  public void onDestroy() {
    log.i("onDestroy. IM processor is ", imProcessor);
    doIMLogout(false, false);
  }

  /**
   * Replies only when the intent carries a ResultReceiver under "receiver"; otherwise the result
   * is dropped silently. The result code is the enum ordinal, so the receiving side must decode it
   * with the same ChatConnectionResult order, and reordering the constants changes every code
   * sent.
   */
  private void sendResultToReceiver(Intent intent,
                                    String action,
                                    ChatConnectionResult result) {
    ResultReceiver receiver = intent.getParcelableExtra("receiver");
    if (receiver != null) {
      Bundle b = intent.getExtras();
      b.putString("action copy", action);
      receiver.send(result.ordinal(), b);
    }
  }

  /**
   * Same reply as sendResultToReceiver, plus the conversation id from a group chat callback, which
   * lets the caller learn the id of a newly created chat.
   */
  private void sendResultToGroupChatReceiver(Intent intent,
                                    String action,
                                    ChatConnectionResult result,
                                    String conversationId) {
    ResultReceiver receiver = intent.getParcelableExtra("receiver");
    if (receiver != null) {
      Bundle b = intent.getExtras();
      b.putString("action copy", action);
      b.putString("conversation id", conversationId);
      receiver.send(result.ordinal(), b);
    }
  }

  @Override
  protected void onHandleIntent(Intent intent, int startId) {
    String action = intent.getAction();
    ChatConnectionResult result = ChatConnectionResult.SUCCESS;
    // Actions whose result arrives asynchronously reply from their callbacks
    // instead of here.
    boolean sendResultNow = true;
    log.i("onHandleIntent with action ", action, (imProcessor == null) ? " when no IMProcessor" : "");

    // Ignored only when all three hold; sendResultNow stays true, so a SUCCESS reply still goes
    // out if a receiver was attached.
    if ((action == null) &&
        (imProcessor == null) &&
        !IMHelper.isEnabledAndSignedIn()) {
      log.i("No action or IMProcessor, and IM should not be signed in - ignore");

    } else if ("com.cysadex.cp.Cable_Bahamas_Ltd_5126.im.action.LOGIN".equals(action)) {
      // The field is replaced on every LOGIN, but onLogin runs only when not already logged in, so
      // repeated LOGIN intents do not start a second login. The SUCCESS reply sent afterwards
      // means the request was accepted, not that login succeeded.
      imProcessor = context.getIMProcessor();
      if (!imProcessor.isLoggedIn()) {
        log.i("Got IMProcessor - log in");
        imProcessor.onLogin(intent.getExtras());
      }

    } else if ("com.cysadex.cp.Cable_Bahamas_Ltd_5126.im.action.COMPLETE_LOGIN".equals(action)) {
      // Without a processor nothing happens and the default SUCCESS reply is sent; with one, the
      // callback below handles failures only and sends no reply.
      if (imProcessor != null) {
        sendResultNow = false;
        Bundle extras = intent.getExtras();
        imProcessor.onCompleteLogin(extras,
          (connectionResult) -> {
              if (!connectionResult.isSuccess()) {
                IMSystem imSystem = IMSystemHolder.getIMSystem();
                // Bad credentials count as a user sign-out here only when the IM system allows
                // signing out; an unreachable XMPP server instead raises a retryable error, and
                // any other failure is just logged.
                if ((imSystem != null) &&
                    imSystem.allowsSignout() &&
                    connectionResult == ChatConnectionResult.ERROR_BAD_CREDENTIALS) {
                  // On an auth error when we are logging in, force to logged
                  // out state.
                  log.i("Auth error on login, so forcing back to logout state");
                  doIMLogout(true, false);

                } else if ((connectionResult == ChatConnectionResult.ERROR_UNABLE_TO_CONTACT_SERVER) &&
                           (imProcessor instanceof XmppImProcessor)) {
                  // On a failure to connect to the XMPP server, schedule a
                  // retry.
                  log.i("Unable to connect to server, retrying connection");
                  ((XmppImProcessor)imProcessor).raiseError(false);

                } else {
                  log.i("Failed to sign in.  Result = ", connectionResult);
                }
              }
          });
      }

    } else if ("com.cysadex.cp.Cable_Bahamas_Ltd_5126.im.action.LOGOUT".equals(action)) {
        // Both flags default to false when the extras are absent, giving the same logout as
        // onDestroy.
        boolean userSignedOut =
                intent.getBooleanExtra("user signed out", false);
        boolean removeAccount =
                intent.getBooleanExtra("remove account", false);
      doIMLogout(userSignedOut, removeAccount);
        log.i("doIMLogout called from logout action");

    } else if ((imProcessor == null) ||
               (action == null) ||
               action.startsWith("com.cysadex.cp.Cable_Bahamas_Ltd_5126.meeting")) {
      // Nothing to do without an IMProcessor or for meeting actions.

    } else if (Telephony.Sms.Intents.WAP_PUSH_DELIVER_ACTION.equals(action)) {
      // Each branch from here on calls imProcessor directly; it is reached only because the
      // previous branch already caught a null processor or a null action.
      imProcessor.onIncomingMms(intent);

    } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
      imProcessor.onConnectivityChange();

    } else if ("com.cysadex.cp.Cable_Bahamas_Ltd_5126.im.action.WAKE".equals(action)) {
      imProcessor.sendPing();

    } else if (Intent.ACTION_USER_PRESENT.equals(action)) {
      // Passes false to ensureConnected and replies with whatever connection result comes back,
      // instead of the default SUCCESS.
      sendResultNow = false;
      imProcessor.ensureConnected(false,
                  (connectionResult) -> sendResultToReceiver(intent, action,
                                                             connectionResult));

    } else if ("com.cysadex.cp.Cable_Bahamas_Ltd_5126.im.action.INFORM_CURRENT_CHAT".equals(action)) {
      imProcessor.trackCurrentViewedChat(
              intent.getStringArrayExtra("conversation ids"));

    } else if ("com.cysadex.cp.Cable_Bahamas_Ltd_5126.im.action.ACK_CHATS".equals(action)) {
      String[] conversationIds = intent.getStringArrayExtra("conversation ids");
      // With no id list, every chat is acknowledged rather than only the listed conversations.
      if (conversationIds != null) {
        imProcessor.acknowledgeChatItemsForConversations(conversationIds);
      } else {
        imProcessor.acknowledgeChats();
      }

    } else if ("com.cysadex.cp.Cable_Bahamas_Ltd_5126.im.action.ACK_ROSTER_REQUESTS".equals(action)) {
      imProcessor.acknowledgeRosterRequests();

    } else if ("com.cysadex.cp.Cable_Bahamas_Ltd_5126.im.action.DELETE_CONVERSATION".equals(action)) {
      imProcessor.deleteConversation(
              intent.getStringArrayExtra("conversation ids"));

    } else if ("com.cysadex.cp.Cable_Bahamas_Ltd_5126.im.action.DELETE_MESSAGE".equals(action)) {
      // Missing message or file transfer ids arrive as 0.
      imProcessor.deleteMessage(intent.getStringExtra("conversation id"),
                                intent.getLongExtra("message id", 0),
                                intent.getLongExtra("file transfer id", 0));

    } else if ("com.cysadex.cp.Cable_Bahamas_Ltd_5126.im.action.HANDLE_NON_RESPONDING_INVITEES".equals(action)) {
      imProcessor.handleNonRespondingInvitees(
              intent.getStringExtra("conversation id"));

    } else if ("com.cysadex.cp.Cable_Bahamas_Ltd_5126.im.action.RESEND_MESSAGE".equals(action)) {
      imProcessor.resendMessage(intent.getStringExtra("conversation id"),
                                intent.getLongExtra("message id", 0),
                                           (connectionResult) -> sendResultToReceiver(intent, action,
                                                                         connectionResult));

    } else if ("com.cysadex.cp.Cable_Bahamas_Ltd_5126.im.action.INCOMING_SIP_SMS".equals(action)) {
      // The SIP message is passed on as raw bytes, together with the response target and
      // in-reply-to values from the extras.
      imProcessor.onIncomingSipMessage(
              intent.getByteArrayExtra("sms message"),
              intent.getStringExtra("sms response target"),
              intent.getStringExtra("sms in reply to"));

    } else if (Telephony.Sms.Intents.SMS_DELIVER_ACTION.equals(action)) {
      // The framework helper turns the PDUs in the delivered intent into SmsMessage objects before
      // they reach the processor.
      imProcessor.onIncomingNativeSms(Telephony.Sms.Intents.getMessagesFromIntent(intent));

    } else if ("com.cysadex.cp.Cable_Bahamas_Ltd_5126.im.action.ON_SIP_RESPONSE".equals(action)) {
      // A missing status code arrives as -1, which the processor receives unchanged.
      imProcessor.onSipResponse(intent.getStringExtra("sms from"),
              intent.getStringExtra("message id"),
              intent.getIntExtra("sms status code", -1),
              intent.getStringExtra("sms status reason"));

    } else if ("com.cysadex.cp.Cable_Bahamas_Ltd_5126.im.action.ON_NATIVE_SENT".equals(action)) {
      imProcessor.onNativeResponse(intent.getStringExtra("sms from"),
              intent.getStringExtra("message id"),
              intent.getIntExtra("sms status code", -1));

    } else if ("com.klinker.android.messaging.MMS_SENT".equals(action)) {
      // Carries the sent MMS's content URI, file path, conversation and message ids; status code
      // defaults to -1 and message id to 0.
      imProcessor.onMmsResponse(intent.getStringExtra("content_uri"),
              intent.getStringExtra("file_path"),
              intent.getStringExtra("conversation id"),
              intent.getLongExtra("message id", 0),
              intent.getIntExtra("mms status code", -1));

    } else {
      // Every remaining action first needs a connection check, and its reply is sent from the
      // ensureConnected callback.
      sendResultNow = false;
      // False only for chat state changes and archive queries; the same flag later decides whether
      // a failed connection shows a toast.
      boolean needToConnect =
          !("com.cysadex.cp.Cable_Bahamas_Ltd_5126.im.action.CHAT_STATE_CHANGED".equals(action) ||
            "com.cysadex.cp.Cable_Bahamas_Ltd_5126.im.action.QUERY_ARCHIVE".equals(action));

      imProcessor.ensureConnected(needToConnect,
                  (connectionResult) -> {
                    // Branches that reply through their own callback clear this. The others reply
                    // once at the end with connectionResult, which some of them overwrite with
                    // their own return value.
                    boolean needToReply = true;
                    // The processor may have been logged out and nulled between the
                    // ensureConnected call and this callback, so the reply becomes
                    // ERROR_NO_SERVICE.
                    if (imProcessor == null) {
                      log.w("Ensure connected call completed for action ", action, " but no IM processor");
                      connectionResult = ChatConnectionResult.ERROR_NO_SERVICE;

                    } else if (connectionResult.isSuccess()) {
                      if ("com.cysadex.cp.Cable_Bahamas_Ltd_5126.im.action.SEND_MESSAGE".equals(action)) {
                        needToReply = false;
                        imProcessor.sendMessage(intent.getStringArrayExtra("remote jids"),
                                intent.getStringExtra("conversation id"),
                                intent.getIntExtra("send_as", -1),
                                intent.getStringExtra(Intent.EXTRA_TEXT),
                                intent.getStringExtra("attachment"),
                                         (result2) -> sendResultToReceiver(intent, action, result2));

                      } else if (TelephonyManager.ACTION_RESPOND_VIA_MESSAGE.equals(action)) {
                        // The URI's scheme-specific part holds comma-separated numbers; for
                        // example "smsto:123,456" gives "123,456", two numbers, each mapped to a
                        // jid. The conversation id is derived from all the jids, and the send-as
                        // value is 3 when the scheme starts with "sms" and 4 otherwise.
                        Uri uri = intent.getData();
                        log.d("uri: ", uri);
                        String schemeSpecificPart = uri.getSchemeSpecificPart();
                        String[] numbers = schemeSpecificPart.split(",");
                        String[] jids = new String[numbers.length];
                        IMSystem imSystem = IMSystemHolder.getIMSystem();
                        for (int i = 0; i < numbers.length; i++) {
                          jids[i] = imSystem.smsNumberToJid(numbers[i]);
                          log.d("Sending to number: ", numbers[i], " with jid: ", jids[i]);
                        }
                        imProcessor.sendMessage(jids,
                                imSystem.conversationIdForJids(jids),
                                uri.getScheme().startsWith("sms") ? 3 : 4,
                                intent.getStringExtra(Intent.EXTRA_TEXT),
                                null,
                                           (result2) -> sendResultToReceiver(intent, action, result2));

                      } else if ("com.cysadex.cp.Cable_Bahamas_Ltd_5126.im.action.CREATE_GROUP_CHAT".equals(action)) {
                        // The group chat branches reply through sendResultToGroupChatReceiver, so
                        // the caller also gets the conversation id reported by the processor.
                        needToReply = false;
                        imProcessor.createGroupChat(intent.getStringExtra("subject"),
                                                         (result2, conversationId) -> sendResultToGroupChatReceiver(intent, action,
                                                                                                        result2,
                                                                                                        conversationId));

                      } else if ("com.cysadex.cp.Cable_Bahamas_Ltd_5126.im.action.INVITE_GROUP_CHAT_PARTICIPANTS".equals(action)) {
                        needToReply = false;
                        imProcessor.inviteGroupChatParticipants(intent.getStringArrayExtra("remote jids"),
                                intent.getStringExtra("conversation id"),
                                                                        (result2, conversationId) -> sendResultToGroupChatReceiver(intent, action,
                                                                                                                       result2,
                                                                                                                       conversationId));

                      } else if ("com.cysadex.cp.Cable_Bahamas_Ltd_5126.im.action.LEAVE_GROUP_CHAT".equals(action)) {
                        needToReply = false;
                        imProcessor.leaveGroupChat(intent.getStringExtra("conversation id"),
                                                        (result2, conversationId) -> sendResultToGroupChatReceiver(intent, action,
                                                                                                       result2,
                                                                                                       conversationId));

                      } else if ("com.cysadex.cp.Cable_Bahamas_Ltd_5126.im.action.SET_GROUP_CHAT_SUBJECT".equals(action)) {
                        needToReply = false;
                        imProcessor.setGroupChatSubject(intent.getStringExtra("conversation id"),
                                intent.getStringExtra("subject"),
                                                             (result2, conversationId) -> sendResultToGroupChatReceiver(intent, action,
                                                                                                            result2,
                                                                                                            conversationId));

                      } else if ("com.cysadex.cp.Cable_Bahamas_Ltd_5126.im.action.CHAT_STATE_CHANGED".equals(action)) {
                        // The return value replaces the connection result, so the caller learns
                        // whether the chat state was actually sent.
                        connectionResult = imProcessor.chatStateChanged(intent.getStringExtra("conversation id"),
                                intent.getStringArrayExtra("remote jids"),
                                intent.getIntExtra("chat state", 0));

                      } else if ("com.cysadex.cp.Cable_Bahamas_Ltd_5126.im.action.REMOVE_FROM_ROSTER".equals(action)) {
                        connectionResult = imProcessor.removeFromRoster(intent.getStringExtra("remote jid"));

                      } else if ("com.cysadex.cp.Cable_Bahamas_Ltd_5126.im.action.SEND_ROSTER_RESPONSE".equals(action)) {
                        connectionResult = imProcessor.sendRosterResponse(intent.getExtras());

                      } else if ("com.cysadex.cp.Cable_Bahamas_Ltd_5126.im.action.ADD_TO_ROSTER".equals(action)) {
                        connectionResult = imProcessor.addToRoster(intent.getExtras());

                      } else if ("com.cysadex.cp.Cable_Bahamas_Ltd_5126.im.action.SEND_FILE".equals(action)) {
                          String remoteJid = intent.getStringExtra("remote jid");
                          // The file is identified by a Uri parcelable under "file uri"; the
                          // processor's result becomes the reply.
                          connectionResult = imProcessor.sendFileTransfer((Uri) intent.getParcelableExtra("file uri"),
                                                                 remoteJid);

                      } else if ("com.cysadex.cp.Cable_Bahamas_Ltd_5126.im.action.RESEND_FILE".equals(action)) {
                          connectionResult = imProcessor.resendFileTransfer(intent.getStringExtra("remote jid"),
                                  intent.getLongExtra("item id", 0));

                      } else if ("com.cysadex.cp.Cable_Bahamas_Ltd_5126.im.action.RECEIVE_FILE".equals(action)) {
                        // A missing item id arrives as 0.
                        connectionResult = imProcessor.acceptFileTransfer(intent.getLongExtra("item id", 0));

                      } else if ("com.cysadex.cp.Cable_Bahamas_Ltd_5126.im.action.QUERY_ARCHIVE".equals(action)) {
                        // The return value, if any, is not used, so the reply carries only the
                        // connection result.
                        imProcessor.queryArchive();

                      } else if ("com.cysadex.cp.Cable_Bahamas_Ltd_5126.im.action.BAN_GROUP_CHAT_PARTICIPANT".equals(action)) {
                        imProcessor.banGroupChatParticipant(intent.getStringExtra("conversation id"),
                                intent.getStringExtra("remote jid"),
                                intent.getStringExtra("participant name"));
                      }
                    } else {
                      // Actions that skipped forcing a connection fail quietly, while the rest
                      // show a long toast chosen by the result's logged-in error resource.
                      if (needToConnect) {
                        // If we needed to connect (retrying if necessary) and
                        // failed, give some feedback to the user.
                        new ToastDisplayer(context).showToast(connectionResult.getLoggedInErrorResId(),
                                                              Toast.LENGTH_LONG);
                      }
                    }

                    // Reached on the success, failure and missing-processor paths alike, unless a
                    // branch cleared needToReply to reply from its own callback.
                    if (needToReply) {
                        sendResultToReceiver(intent, action, connectionResult);
                    }
                  });
    }

    // The branches that handled their action without a callback reply here, using the default
    // SUCCESS.
    if (sendResultNow) {
      sendResultToReceiver(intent, action, result);
    }
  }

  /**
   * Fetches the processor from the context rather than trusting the field, so logout works even
   * when the field is null. onIMLogout runs before the context destroys the processor, and
   * clearing the field afterwards makes later intents hit the null guards until the next LOGIN.
   */
  private void doIMLogout(boolean userSignedOut, boolean removeAccount) {
      log.i("doIM Logout called");
      imProcessor = context.getIMProcessor();
      imProcessor.onIMLogout(userSignedOut, removeAccount);
      context.destroyIMProcessor();
      imProcessor = null;
  }
}
