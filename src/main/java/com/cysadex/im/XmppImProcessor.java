/*
 * Runs the XMPP side of instant messaging on top of Smack, holding a single connection in
 * mConnection that is guarded by connectionLock. onCompleteLogin builds that connection through
 * makeInitialConnection, and ensureConnected later checks, resumes or rebuilds it. ensureConnected
 * runs one attempt at a time and hands the result to every queued caller on mHandler. Outgoing
 * messages get packet ids that start with idPrefix. Stream-management acks, drops and a 60 second
 * deadline then move each message's delivery_state in the content provider. Incoming chats, typing
 * states and file-transfer offers arrive through the Smack listeners this class implements. They
 * turn into provider rows, timer-driven typing placeholders and attachment status updates.
 */
package com.cysadex.im;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.telephony.SmsMessage;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cysadex.analytics.AnalyticsAgent;
import com.cysadex.common.Constants;
import com.cysadex.common.MailboxId;
import com.cysadex.common.ManagedCursor;
import com.cysadex.common.RecentUsage;
import com.cysadex.common.ResourceVariants;
import com.cysadex.common.ToastDisplayer;
import com.cysadex.common.Utils;
import com.cysadex.common.frontend.AppReceivers;
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.engine.AccountManagementInterface;
import com.cysadex.engine.AppService;
import com.cysadex.engine.EngineContextInterface;
import com.cysadex.engine.LocalBinderInterface;
import com.cysadex.engine.notifications.ErrorsIntent;
import com.cysadex.im.archive.IMArchiveManager;
import com.cysadex.im.archive.IMArchivePoller;
import com.cysadex.im.frontend.IMFileTransferHelper;
import com.cysadex.im.frontend.IMHelper;
import com.cysadex.im.mms.MimeUtils;
import com.cysadex.im.xmpp.Ping;
import com.cysadex.im.xmpp.SmackXmppLogger;
import com.cysadex.log.LogHasher;
import com.cysadex.log.Logger;
import com.cysadex.meeting.MeetingProcessor;
import com.cysadex.network.NetworkRepository;
import com.cysadex.pjsip.PPSData;
import com.cysadex.pps.SipStore;
import com.cysadex.util.CloseableUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.jivesoftware.smack.AndroidConnectionConfiguration;
import org.jivesoftware.smack.AndroidXMPPConnection;
import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManagerListener;
import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.SmackAndroid;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPAuthTimeoutException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.StreamError;
import org.jivesoftware.smack.packet.StreamErrorWithBody;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.ChatState;
import org.jivesoftware.smackx.ChatStateListener;
import org.jivesoftware.smackx.ChatStateManager;
import org.jivesoftware.smackx.MessageEventManager;
import org.jivesoftware.smackx.MessageEventNotificationListener;
import org.jivesoftware.smackx.ServiceDiscoveryManager;
import org.jivesoftware.smackx.XmppStreamHandler;
import org.jivesoftware.smackx.carbons.Carbon;
import org.jivesoftware.smackx.carbons.CarbonManager;
import org.jivesoftware.smackx.carbons.provider.CarbonManagerProvider;
import org.jivesoftware.smackx.filetransfer.FileTransfer;
import org.jivesoftware.smackx.filetransfer.FileTransferListener;
import org.jivesoftware.smackx.filetransfer.FileTransferManager;
import org.jivesoftware.smackx.filetransfer.FileTransferNegotiator;
import org.jivesoftware.smackx.filetransfer.FileTransferRequest;
import org.jivesoftware.smackx.filetransfer.OutgoingFileTransfer;
import org.jivesoftware.smackx.forward.provider.ForwardedProvider;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.provider.DeliveryReceiptProvider;
import org.koin.java.KoinJavaComponent;

/**
 * One instance serves as the chat-manager, chat-state, connection, stream-ack, message-event and
 * file-transfer listener. Every registration in makeInitialConnection and getChat therefore passes
 * this, and onIMLogout removes the same registrations.
 */
@SuppressWarnings("deprecation")
public class XmppImProcessor extends IMProcessor implements ChatManagerListener,
                                                            ChatStateListener,
                                                            ConnectionListener,
                                                            XmppStreamHandler.PacketAckListener,
                                                            MessageEventNotificationListener,
                                                            FileTransferListener 
{

    static final Logger log = new Logger(XmppImProcessor.class);

    static {
        // Registers parsers for the carbon-copy received and sent elements and for forwarded
        // stanzas when the class loads. Any connection made later can then decode the copies of
        // messages sent from the user's other clients.
        CarbonManagerProvider ccmProvider = new CarbonManagerProvider();
        ProviderManager.getInstance().addExtensionProvider(Carbon.Direction.received.getElementName(), "urn:xmpp:carbons:2", ccmProvider);
        ProviderManager.getInstance().addExtensionProvider(Carbon.Direction.sent.getElementName(), "urn:xmpp:carbons:2", ccmProvider);
        ProviderManager.getInstance().addExtensionProvider("forwarded", "urn:xmpp:forward:0", new ForwardedProvider());
    }

    /**
     * Replaced only while connectionLock is held. It is null before the first login, after logout,
     * and after a failed initial connection. Most readers copy or test it under the same lock.
     */
    protected XMPPConnection mConnection;
    /**
     * Open one-to-one chats, keyed by the bare remote JID. Entries are cleared on each fresh
     * connection and on logout, because a Chat belongs to the connection that created it.
     */
    protected final HashMap<String, AugmentedChat> chats = new HashMap<String, AugmentedChat>();
    /**
     * True while an ensureConnected worker thread is alive. It is read and written only inside the
     * ensureConnectedCallables monitor, so at most one attempt runs at a time.
     */
    private boolean ensureConnectedRunning;
    /**
     * The extras passed to onCompleteLogin. While it is null, ensureConnected and
     * onConnectivityChange do nothing, because there are no credentials to build a configuration
     * from.
     */
    private Bundle loginArgs;
    private AccountManagementInterface accountManagementInterface;
    /**
     * The network seen by the previous ensureConnected pass. It is compared by type with the
     * current network to detect a move, for example from Wi-Fi to mobile, that needs a fresh
     * connection.
     */
    private NetworkInfo lastActiveNetwork;
    /**
     * Stays null unless imSystem supports chat states at login. chatStateChanged checks this
     * before sending any state.
     */
    private ChatStateManager chatStateManager;
    /**
     * One repeating Timer per remote JID that is typing, guarded by synchronizing on the map
     * itself.
     */
    private final Map<String, Timer> composingAnimations = new HashMap<String, Timer>();

    private final ToastDisplayer toaster;
    private final IMContactManager imContactManager;
    private final IMRosterProcessor imRosterProcessor;
    private final IMRetry imRetry;
    final IMKeepaliveTimer imKeepaliveTimer;
    private final GroupChatManager groupChatManager;
    private final IMArchiveManager archiveManager;
    private final XmppInboundProcessor xmppInboundProcessor;
    /**
     * Created lazily by the login worker in makeInitialConnection and dropped on logout. Callers
     * such as isDNDActive therefore have to allow for null.
     */
    private IMPresenceTracker imPresenceTracker;

    private MessageEventManager messageEventManager;
    /**
     * Rebuilt for each new connection in makeInitialConnection. The outgoing send path uses it to
     * create transfers.
     */
    private FileTransferManager fileTransferManager;

    /**
     * A random base-36 tag fixed for the life of this object. Outgoing packet ids are this tag
     * plus the message timestamp. For example, tag "k3x9_" and timestamp 12345 give "k3x9_12345".
     * The ack callbacks use the tag to recognise their own packets and strip it to recover 12345.
     */
    protected final String idPrefix = Long.toString(
                                                 Math.abs(
                                                  (new Random()).nextLong()
                                                 ), 36) + "_";
    /**
     * 60 seconds expressed in nanoseconds (60 × 10^9), so it can be added directly to
     * System.nanoTime() readings.
     */
    private static final long ACK_TIMEOUT = 60 * 1000000000L;

    /**
     * Maps each packet id awaiting a stream-management ack to its System.nanoTime() deadline.
     * Every read and write synchronizes on the map.
     */
    private final Map<String, Long> packetAckTimeouts = new HashMap<String, Long>();
    /**
     * Callbacks waiting for the running ensureConnected attempt. The list also serves as the lock
     * for ensureConnectedRunning.
     */
    private final List<Connectable> ensureConnectedCallables = new ArrayList<Connectable>();
    /**
     * Guards swaps and null checks of mConnection between the connection thread, the handler
     * thread and Smack callbacks.
     */
    private final Object connectionLock = new Object();
    private final NetworkRepository networkRepository = KoinJavaComponent.get(NetworkRepository.class);

    /**
     * Rows with type 1 are the typing placeholders written by startComposingAnimation. This filter
     * lets the stop methods update or delete only those rows.
     */
    static final String sAnimationWhere = "type=?";
    static final String[] sAnimationSelectionArgs = new String[] {
            String.valueOf(1)
    };
    private final ServiceConnection messageListServiceConnection;
    /**
     * Set only while a stream resume is in progress. connectionClosedOnError uses it to choose an
     * immediate retry over raising an error.
     */
    private boolean inResumeAttempt;
    /**
     * Recreated with every fresh connection in makeInitialConnection. It is null until the first
     * successful connect, and ensureConnected checks it before trying a resume.
     */
    XmppStreamHandler streamHandler;
    /**
     * Roster additions that failed, mapped from JID to nickname, which may be null.
     * retryFailedRosterAdds replays them after a later successful connect.
     */
    HashMap<String, String> failedRosterAdds = new HashMap<String, String>();
    /**
     * Advertised through service discovery so that peers know this client accepts
     * message-correction stanzas.
     */
    protected static final String XEP_0308_MESSAGE_CORRECTION_EXTENSION = "urn:xmpp:message-correct:0";

    /**
     * Only wires up the helper objects; it opens no network connection. The inbound processor is
     * shared with the base class, so incoming traffic that IMProcessor handles is routed through
     * the XMPP-specific processor.
     */
    public XmppImProcessor(EngineContextInterface eci, IMSystem imSystem) {
        super(eci, imSystem);

        // Installs a Smack logger before any AndroidXMPPConnection exists, so even the first
        // connection's traffic is logged.
        AndroidXMPPConnection.initXmppLogger(new SmackXmppLogger(eci));
        lastActiveNetwork = networkRepository.getNetwork();
        toaster = new ToastDisplayer(eci);

        imContactManager = new IMContactManager(eci);
        imRosterProcessor = new IMRosterProcessor(eci, mIMNotification, imSystem, imContactManager);
        imRetry = new IMRetry(this, toaster);
        imKeepaliveTimer = new IMKeepaliveTimer(eci);
        groupChatManager = new GroupChatManager(eci, this);
        archiveManager = new IMArchiveManager(mHandler, this);

        xmppInboundProcessor = new XmppInboundProcessor(eci, imSystem, this, archiveManager, groupChatManager, mHandler);
        // The base class field points at the same instance, so base-class inbound handling reaches
        // the XMPP implementation.
        inboundProcessor = xmppInboundProcessor;

        // Keeps hold of the account management interface while bound to the AppService
        messageListServiceConnection = new ServiceConnection() {
            // The binder is expected to implement LocalBinderInterface. The account interface is
            // what checkCommPortalSessionIsStillValid consults before each send or group-chat
            // action.
            public void onServiceConnected(ComponentName className, IBinder binder) {
                LocalBinderInterface localBinder = (LocalBinderInterface)binder;
                accountManagementInterface = localBinder.getAccountInterface();
            }

            public void onServiceDisconnected(ComponentName className) {
                accountManagementInterface = null;
            }
        };

        // Reset any incomplete file transfers - we won't be able to pick
        // up from where we left off
        resetFileTransfers();

        // Mark any messages that were never acknowledged as unsent
        setUnackedMessagesToUnsent();
    }

    /**
     * Reports only that the socket is connected; it does not check authentication. The read
     * happens under connectionLock, so it never sees a half-swapped connection.
     */
    @Override
    public boolean isLoggedIn() {
        synchronized(connectionLock) {
            return (mConnection != null && mConnection.isConnected());
        }
    }

    /**
     * If the client still believes carbons are on from an earlier connection, it only resends the
     * enable request to the new session. Otherwise it performs a full enable. Servers that do not
     * support carbons are left alone.
     */
    void enableCarbons(final CarbonManager ccm) {
        // Have to check whether the server supports carbons. 
        if (ccm.isSupportedByServer()) {
            // Carbons may still be enabled from an earlier connection
            if (ccm.getCarbonsEnabled()) {
                ccm.sendCarbonsEnabled(true);
            }
            else {
                ccm.enableCarbons();
            }
        }
    }

    /**
     * Connection attempts are merged. Each caller's callback is queued, and only the first caller
     * in an idle state starts the worker thread. Callbacks queued while a worker is running
     * receive that worker's result.
     */
    @Override
    public void ensureConnected(final boolean showErrorToasts, Connectable callable) {
        log.d("ensureConnected");
        // The queue append and the running check happen under one lock. This keeps a callback from
        // slipping in after the worker has copied the list but before it has cleared the running
        // flag.
        synchronized(ensureConnectedCallables) {
            if (callable != null) {
                ensureConnectedCallables.add(callable);
            }
            if (ensureConnectedRunning) {
                return;
            }
            ensureConnectedRunning = true;
        }
        (new Thread("IM Connection Thread") {
            @Override
            public void run() {
                log.d("ensureConnectedThread");
                // Stays SUCCESS when an existing connection is connected, authenticated and still
                // on the same type of network. No reconnect happens in that case.
                ChatConnectionResult result = ChatConnectionResult.SUCCESS;
                final NetworkInfo newActiveNetwork;

                // Without login extras there is nothing to connect with, so the network snapshot
                // is left unchanged and queued callbacks still run.
                if (loginArgs == null) {
                    log.w("ensureConnected no onLogin details");
                }
                else {
                    newActiveNetwork = networkRepository.getNetwork();

                    // With no usable network, the method skips any connection work and reports
                    // ERROR_NO_NETWORK.
                    if (networkRepository.isConnected()) {     // has network
                        inResumeAttempt = false;

                        try {
                            inResumeAttempt = false;
                            XMPPConnection conn;

                            // Copies mConnection under the lock and works on the copy. The
                            // blocking connect calls below then run without holding
                            // connectionLock.
                            synchronized(connectionLock) {
                                conn = mConnection;
                            }
                            // A null connection means either no login has completed here or an
                            // earlier initial connection failed and was discarded. Both cases take
                            // the full setup path.
                            if (conn == null) {
                                // No connection - start up
                                log.i("Active network with no connection");
                                result = makeInitialConnection(false);
                            }

                            else {
                                log.i("Active network with connection: ", conn.hashCode(), " connected: ", conn.isConnected(), " authenticated: ", conn.isAuthenticated());

                                if (!conn.isConnected()) {
                                    // Resume keeps the server-side session and unacked stanzas
                                    // when stream management allows it. inResumeAttempt is set
                                    // first so that a close during the attempt can be recognised
                                    // in connectionClosedOnError.
                                    if (streamHandler != null && streamHandler.isResumePossible()) {
                                        // Attempt a stream resume
                                        logConnection("Resume possible, connect without binding", conn);
                                        inResumeAttempt = true;
                                        ((AndroidXMPPConnection) conn).connect(false);
                                    }
                                    else {
                                        // Try a re-connect
                                        logConnection("Resume not possible, ordinary reconnect", conn);
                                        // A plain reconnect loses the previous session's presence,
                                        // so presence is sent again once the connect call returns.
                                        conn.connect();
                                        if (imPresenceTracker != null) {
                                            imPresenceTracker.setCorrectPresence();
                                        }
                                    }
                                    // After either kind of reconnect, group chats are pointed at
                                    // the same connection object again and carbons are re-enabled
                                    // on the new session.
                                    groupChatManager.setConnection(conn);

                                    // Re-enable carbons if appropriate
                                    CarbonManager ccm = CarbonManager.getInstanceFor(conn);
                                    enableCarbons(ccm);
                                }
                                else if (!conn.isAuthenticated()) {
                                    // A connected but unauthenticated socket cannot be reused. It
                                    // is torn down and a new connection is built with full login.
                                    logConnection("Connection not authenticated, disconnect and retry", conn);
                                    conn.disconnect();
                                    result = makeInitialConnection(false);
                                }

                                else if (lastActiveNetwork == null || !lastActiveNetwork.isConnected() || lastActiveNetwork.getType() != newActiveNetwork.getType()) {
                                    // The test also fires when there was no previous network or it
                                    // was disconnected. A socket opened on the old interface may
                                    // be stale, so it is replaced.
                                    log.i("Changed network, try to reconnect");
                                    conn.disconnect();
                                    result = makeInitialConnection(false);
                                }
                            }

                            // Do any queued messages need resending?
                            if (result == ChatConnectionResult.SUCCESS) {
                                // Success work runs on the handler thread in a fixed order. Queued
                                // outgoing messages are flushed, then any chat error and retry are
                                // cleared, then keepalive and archive are started. Last, every
                                // pending ack deadline is pushed 60 seconds ahead so that time
                                // spent offline does not trigger a teardown.
                                mHandler.post(() -> {
                                    sendQueuedMessages();

                                    clearError();     // in case it was set
                                    onConnected(true);

                                    // Prevent any outgoing packet ack timeouts that may have occurred while not connected
                                    reschedulePacketAckTimeout();

                                });
                            }
                            else if (result == ChatConnectionResult.ERROR_BAD_CREDENTIALS) {
                                // A login rejected with an XMPPException from
                                // makeInitialConnection lands here. Where the IM system allows
                                // sign-out, an intent asks AppService to log the user out of IM
                                // instead of retrying with the same credentials.
                                mHandler.post(() -> {
                                    log.i("Bad credentials");

                                    if (imSystem.allowsSignout()){
                                        log.i("Forcing user to sign out from IM");

                                        // Tell AppService to sign the user out of IM
                                        Intent signOutIntent = new Intent(context, AppService.class)
                                                .setAction("com.cysadex.cp.Cable_Bahamas_Ltd_5126.im.action.LOGOUT")
                                                .putExtra("user signed out", true);
                                        context.startService(signOutIntent);
                                    }
                                });
                            }
                        }
                        catch (Exception e) {
                            // Any exception from connect, resume or disconnect is reported as a
                            // server-contact failure. That later raises the chat error and starts
                            // imRetry.
                            log.exception("ensureConnected failed to connect", e);
                            inResumeAttempt = false;
                            result = ChatConnectionResult.ERROR_UNABLE_TO_CONTACT_SERVER;
                        }
                    }
                    else {
                        log.i("No network connection");
                        result = ChatConnectionResult.ERROR_NO_NETWORK;
                    }
                    // Recorded only when login extras exist, including after a failure. The next
                    // pass then compares against the network this pass saw.
                    lastActiveNetwork = newActiveNetwork;
                }

                // The final post runs on mHandler for every outcome. Only
                // ERROR_UNABLE_TO_CONTACT_SERVER raises the visible error; no-network and
                // bad-credential results go to the callbacks alone.
                final ChatConnectionResult finalResult = result;
                mHandler.post(() -> {

                    if (finalResult == ChatConnectionResult.ERROR_UNABLE_TO_CONTACT_SERVER) {
                        log.i("Unable to connect server");
                        raiseError(showErrorToasts);
                    }

                    // The running flag is cleared and the queue is drained under the same lock
                    // that ensureConnected uses. A caller arriving now either sees the flag clear
                    // and starts a new worker, or its callback is in this copy. The copy lets
                    // callbacks call ensureConnected again without changing the list being
                    // iterated.
                    synchronized (ensureConnectedCallables) {
                        ensureConnectedRunning = false;
                        final List<Connectable> callables = new ArrayList<Connectable>(ensureConnectedCallables);
                        ensureConnectedCallables.clear();
                        for (Connectable call : callables) {
                            call.call(finalResult);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Roster handling is attached to the new connection before connect(), so roster packets that
     * arrive during login are not missed.
     */
    private XMPPConnection connectInner(ConnectionConfiguration config) throws XMPPException {
        final XMPPConnection conn = new AndroidXMPPConnection((AndroidConnectionConfiguration) config);
        imRosterProcessor.setConnection(conn, groupChatManager);
        conn.connect();

        return conn;
    }

    /**
     * Follows at most one see-other-host redirect. The stream error's body replaces the host in
     * the configuration and a single second attempt is made. Any other XMPPException, or a failure
     * of the retry, propagates to the caller.
     */
    private XMPPConnection connect(ConnectionConfiguration config) throws XMPPException {
        XMPPConnection conn;

        try {
            conn = connectInner(config);
        } catch (XMPPException e) {
            StreamError streamError = e.getStreamError();
            if (streamError != null && "see-other-host".equals(streamError.getCode())) {
                log.i("See other host:", ((StreamErrorWithBody) streamError).getBody());
                ((AndroidConnectionConfiguration) config).setHost(((StreamErrorWithBody) streamError).getBody());

                conn = connectInner(config);
            } else {
                throw e;
            }
        }

        return conn;
    }

    /**
     * Runs once, before the first connection of a login, from onCompleteLogin. Smack's own
     * keepalive is set to 0. Liveness is checked here by sendPing instead, which reschedules
     * imKeepaliveTimer after each reply. The delivery-receipt and stream-management parsers must
     * be registered before any stanza is read.
     */
    private void smackBasicInit() {
        // Initialise Smack on Android
        SmackAndroid.init(context);

        // Turn off the Smack keep alive
        SmackConfiguration.setKeepAliveInterval(0);

        // Register the delivery receipt provider
        ProviderManager.getInstance().addExtensionProvider("received", "urn:xmpp:receipts", new DeliveryReceiptProvider()); // Delivery receipt

        // Stream management extension providers
        XmppStreamHandler.addExtensionProviders();

        // Other Smack setup
        imRosterProcessor.smackInit();
    }

    /**
     * Runs on the caller's thread. If there is no connection yet, the whole initial connect and
     * login happens synchronously under connectionLock and also broadcasts the login result. If a
     * connection already exists, the work is handed to ensureConnected and the callback fires
     * later on mHandler. Either way, a successful result installs the shutdown hook and turns on
     * IM interception.
     */
    @Override
    public void onCompleteLogin(Bundle extras, Connectable callable) {
        log.d("onCompleteLogin");

        // Bind to the AppService to get hold of the account management interface
        context.bindService(new Intent(context, AppService.class),
                            messageListServiceConnection,
                            Context.BIND_AUTO_CREATE);

        // Stored before anything else reads it, because makeInitialConnection and ensureConnected
        // both build the configuration from these extras.
        loginArgs = extras;

        // Local data is wiped only when both the new and the previously stored address are known
        // and differ. A first login, with no stored address, keeps whatever is already there.
        String myNewJid = loginArgs.getString("user_name");
        String oldJid = Constants.getString("com.cysadex.cp.Cable_Bahamas_Ltd_5126.LastLoggedInImAddress");
        // If the jid that we previously logged in as doesn't match the jid
        // that we're logging in as now, clear all the user data from the
        // database
        if ((myNewJid != null) && (oldJid != null) && !myNewJid.equals(oldJid)) {
            resetUserData();
        }

        // Saved on every login so that the next login can detect a change of account.
        Constants.putString("com.cysadex.cp.Cable_Bahamas_Ltd_5126.LastLoggedInImAddress", myNewJid);

        // The lock is held across makeInitialConnection. That method takes connectionLock again,
        // which is allowed because Java monitors are re-entrant.
        synchronized (connectionLock) {
            if (mConnection != null) {
                log.d("connection already exists");

                // With a connection already present, ensureConnected decides whether to keep,
                // resume or replace it, instead of always building a new one.
                ensureConnected(false, (result) -> {
                    if (result.isSuccess()) {
                        // Setup a user provided shutdown hook to handle the
                        // connection
                        IMShutdownHandler.imProcessor = this;
                        AppReceivers.toggleEnableIMInterception(true);
                    }

                    callable.call(result);
                });
            }
            else {
                // Initial setup of Chat Session
                smackBasicInit();

                // true makes makeInitialConnection broadcast the login result intent locally, in
                // addition to returning it.
                ChatConnectionResult result = makeInitialConnection(true);
                if (result.isSuccess()) {
                    // Setup a user provided shutdown hook to handle the
                    // connection
                    IMShutdownHandler.imProcessor = this;
                    AppReceivers.toggleEnableIMInterception(true);
                }
                callable.call(result);
            }
        }
    }

    /**
     * Clear the stored data of the previous user
     */
    private void resetUserData() {
        // The provider's clearDatabase call is made through the roster URI. After that,
        // attachments on disk, the archive position and cached contacts are cleared, so nothing
        // from the previous account remains.
        context.getContentResolver().call(IMProvider.ROSTER_CONTENT_URI,
                                          "clearDatabase",
                                          null,
                                          null);

        // Delete stored file transfer attachments
        IMFileTransfer.clearFileTransferAttachments(context, true);

        // And forget the last archived message, so the archive is queried
        // from the beginning again
        IMArchivePoller.clearLastArchivedMessage();

        if (imContactManager != null) {
            imContactManager.deleteAll();
        }
    }

    /**
     * Builds, logs in and wires up a brand new connection. It may run on the login caller's thread
     * or on the ensureConnected worker. Group chat state and the chats map are reset first,
     * because both belong to the previous connection. Only SUCCESS, ERROR_NO_NETWORK,
     * ERROR_UNABLE_TO_CONTACT_SERVER and ERROR_BAD_CREDENTIALS are assigned here.
     */
    private ChatConnectionResult makeInitialConnection(boolean sendIntent) {
        ChatConnectionResult result = ChatConnectionResult.SUCCESS;

        groupChatManager.reset();

        if (networkRepository.isConnected()) {
            ConnectionConfiguration config = imSystem.createConnectionConfiguration(loginArgs);
            if (config != null) {
                // Roster loads during login, but initial presence is withheld and Smack's
                // reconnection is off. IMPresenceTracker sends the right presence later, and
                // ensureConnected and imRetry own reconnection.
                config.setRosterLoadedAtLogin(true);
                config.setSASLAuthenticationEnabled(true);
                config.setSendPresence(false);
                config.setReconnectionAllowed(false);

                // TLS is required, with certificate-chain checking, unless the TLS-disabled
                // preference is set. In that case TLS is used only if offered and the chain is not
                // verified.
                boolean allowTls = !Constants.getBoolean("com.cysadex.cp.Cable_Bahamas_Ltd_5126.IMTLSDisabled", false);
                config.setSecurityMode(allowTls
                        ? ConnectionConfiguration.SecurityMode.required
                        : ConnectionConfiguration.SecurityMode.enabled);

                ((AndroidConnectionConfiguration) config).setVerifyTlsCertChain(allowTls);

                XMPPConnection newConnection = null;

                final XMPPConnection currentConn;
                // The connection seen before connecting is remembered. Another thread may install
                // its own connection while this blocking connect runs, and that is checked below.
                synchronized (connectionLock) {
                    currentConn = mConnection;
                }
                Exception connException = null;
                try {
                    // Cleared before connect. Chats cached against the old connection must not be
                    // reused once a new one replaces it.
                    if (chats != null) {
                        chats.clear();
                    }
                    newConnection = connect(config);

                } catch (Exception e) {
                    connException = e;
                }
                try {
                    synchronized(connectionLock) {

                        // If the connection has changed since we reset our message chats while it was connecting, then we
                        // must have had a successful re-connect before we got here, so we should just throw away
                        // our connection and return.
                        if (mConnection != currentConn) {
                            if (newConnection != null) {
                                try {
                                    logConnection("Throw away connection", newConnection);
                                    newConnection.disconnect();
                                } catch (Exception e) {
                                    log.exception("Hit exception trying to drop redundant connection", e);
                                }
                            }

                            // mConnection cannot be null here. It differs from the snapshot, and
                            // only this method and logout change it, so a null winner would be
                            // logout's doing. This is the case the check relies on.
                            if (!mConnection.isConnected()) {
                                result = ChatConnectionResult.ERROR_UNABLE_TO_CONTACT_SERVER;
                            }

                            // No login result is sent in this case
                            return result;
                        }

                        // Rethrowing inside the try sends a connect failure through the common
                        // catch below. That catch disconnects and nulls mConnection, while the
                        // result already set is kept.
                        if (connException != null) {
                            result = ChatConnectionResult.ERROR_UNABLE_TO_CONTACT_SERVER;
                            throw(connException);
                        }

                        logConnection("New connection", newConnection);
                        // Published under connectionLock before login. Later code and callbacks
                        // that read mConnection see the new connection while login is still in
                        // progress.
                        mConnection = newConnection;

                        mConnection.addConnectionListener(this);
                        // The discovery manager is created if Smack has not made one for this
                        // connection yet. The features added here are what peers see when they
                        // query this client.
                        ServiceDiscoveryManager sdm = ServiceDiscoveryManager.getInstanceFor(mConnection);

                        // Create the discovery manager if there isn't one yet
                        log.d("SDM ", sdm);
                        if (sdm == null) {
                            sdm = new ServiceDiscoveryManager(mConnection);
                        }
                        sdm.addFeature(XEP_0308_MESSAGE_CORRECTION_EXTENSION);
                        sdm.addFeature("http://jabber.org/protocol/disco#info");
                        sdm.addFeature("http://jabber.org/protocol/disco#items");

                        // File transfer manager
                        FileTransferNegotiator.IBB_ONLY = false;
                        // Both SOCKS5 and in-band streams stay available for transfers, and a new
                        // manager and listener are attached to each connection.
                        FileTransferNegotiator.setServiceEnabled(mConnection, true);
                        fileTransferManager = new FileTransferManager(mConnection);
                        fileTransferManager.addFileTransferListener(this);

                        // Stream management handler
                        log.v("new stream handler");
                        // A new stream-management handler is made per connection, with this as its
                        // ack listener. It keeps up to 200 unacked outgoing packets queued for a
                        // possible resume.
                        streamHandler = new XmppStreamHandler(mConnection, this);
                        streamHandler.setMaxOutgoingQueueSize(200);

                        groupChatManager.setConnection(mConnection);

                        log.v("onLogin");
                        try {
                            // Load the stored resource ID, or generate a new
                            // one and store it for future use
                            String resourceId = Constants.getString("xmpp resource id");

                            // The resource part of the JID is generated once, as client id, a dash
                            // and a random base-36 number, then reused on every later login. The
                            // server therefore sees the same resource across sessions.
                            if (resourceId == null) {
                                // Generate a new resource
                                log.v("Generated new resource id");
                                resourceId = Utils.getClientId(context) + "-" +
                                             Long.toString(
                                               Math.abs(
                                                (new Random()).nextLong()
                                               ), 36);

                                // And hold on to it
                                Constants.putString("xmpp resource id", resourceId);
                            } else {
                                log.v("Loaded existing resource id");
                            }

                            // Login failures are split by type. An auth timeout counts as a
                            // contact failure, which is retried. Any other XMPPException counts as
                            // bad credentials, which can trigger the forced sign-out in
                            // ensureConnected. Both are rethrown to the common catch.
                            imSystem.login(mConnection, resourceId, loginArgs);
                        } catch (XMPPAuthTimeoutException e) {
                            log.i("Caught XMPPAuthTimeoutException " + e);
                            result = ChatConnectionResult.ERROR_UNABLE_TO_CONTACT_SERVER;
                            throw e;
                        } catch (XMPPException e) {
                            log.i("Caught XMPPException " + e);
                            result = ChatConnectionResult.ERROR_BAD_CREDENTIALS;
                            throw e;
                        }

                        // Archive queries use the connection only once login has succeeded.
                        archiveManager.setConnection(mConnection);
                        CarbonManager ccm = CarbonManager.getInstanceFor(mConnection);

                        // The carbon capability is read once and reused for the enable call and
                        // the log, so the server is asked only once.
                        boolean isSupportedByServer = ccm.isSupportedByServer();

                        if (isSupportedByServer) {
                            ccm.enableCarbons();
                        }

                        log.i("Are Carbon Copy Messages supported? ", (isSupportedByServer ? "yes" : "no"));

                        // Tell the stream handler about the fresh login
                        log.v("notify stream handler");
                        // Must follow a successful login. It tells the stream handler that this is
                        // a fresh session rather than a resumed one.
                        streamHandler.notifyInitialLogin();

                        // Registers for chats started by remote users. Locally started chats get
                        // this listener through getChat instead.
                        mConnection.getChatManager().addChatListener(this);

                        // Stays null when chat states are not supported, which silences outgoing
                        // typing states.
                        if (imSystem.supportsChatStates()) {
                            chatStateManager = ChatStateManager.getInstance(mConnection);
                        }

                        messageEventManager = new MessageEventManager(mConnection);
                        messageEventManager.addMessageEventNotificationListener(this);

                        // Presence, notifications and keepalive or archive start-up run on the
                        // handler thread. The tracker is created once and reused across
                        // reconnects.
                        Runnable worker = () -> {
                            if (imPresenceTracker == null) {
                                imPresenceTracker = new IMPresenceTracker(context, XmppImProcessor.this);
                            }
                            imPresenceTracker.setCorrectPresence();
                            mIMNotification.showChatNotification(true);
                            mIMNotification.showRosterNotification(true);

                            onConnected(true);
                        };
                        // Runs the worker inline when already on mHandler's thread, for example
                        // when onCompleteLogin is called there, so login completes before the
                        // result is returned. Otherwise it is posted.
                        if (mHandler.getLooper().getThread().equals(Thread.currentThread())) {
                            worker.run();
                        }
                        else {
                            mHandler.post(worker);
                        }
                    }
                } catch (Exception e) {
                    // Any failure after connect undoes the partial setup. The connection is
                    // disconnected and nulled and group chats are detached, so a later
                    // ensureConnected starts from scratch.
                    logConnection("Failed to connect, was", mConnection);
                    if (mConnection != null) {
                        mConnection.disconnect();
                    }
                    mConnection = null;
                    groupChatManager.setConnection(null);

                    log.exception("makeInitialConnection failed to connect: ", e);
                }
            }
            else {
                // A null configuration from imSystem means no connection is attempted. It is
                // reported as a contact failure.
                log.e("Failed to connect to XMPP server");
                result = ChatConnectionResult.ERROR_UNABLE_TO_CONTACT_SERVER;
            }

            // Remove leftover file transfer attachments
            IMFileTransfer.clearFileTransferAttachments(context, false);
        } else {
            log.i("Unable to establish initial connection due to no network connection");
            result = ChatConnectionResult.ERROR_NO_NETWORK;
        }

        // Only the onCompleteLogin path asks for the broadcast. Reconnects through ensureConnected
        // stay silent, and the early return for a lost race never reaches this point.
        if (sendIntent) {
            Intent loginResult = new Intent("com.cysadex.cp.Cable_Bahamas_Ltd_5126.im.result.LOGIN")
                                 .putExtra("login result", result);
            LocalBroadcastManager.getInstance(context).sendBroadcast(loginResult);
        }

        return result;
    }

    /**
     * Tears down in a fixed order. Offline presence is sent while the connection still exists,
     * then transfers, roster, contacts, presence tracking, group chats and archive are stopped.
     * After that, listeners are removed and the connection is disconnected under connectionLock.
     * Retry and keepalive timers stop last, so neither can start a new connection.
     */
    @Override
    void onIMLogout(boolean isUserInitiated, boolean resetData) {
        super.onIMLogout(isUserInitiated, resetData);
        setPresence(PresenceLevel.PRESENCE_OFFLINE);
        stopAllComposingAnimations();

        // A non-null account interface means onServiceConnected has run, so the binding is known
        // to exist. The IllegalArgumentException catch covers a binding already gone by the time
        // of the unbind.
        if (accountManagementInterface != null) {
            try {
                context.unbindService(messageListServiceConnection);
            } catch (IllegalArgumentException e) {
                log.w("Something already killed the AppService");
            }
        }

        // On log-out, we cancel all incoming or outgoing file transfers so we
        // get a clean slate
        IMFileTransfer.cancelAllTransfers(context);

        // User data is reset between the roster and contact-manager teardowns, and only when asked
        // for.
        imRosterProcessor.onDestroy();
        if (resetData) {
            resetUserData();
        }
        imContactManager.onDestroy();

        IMSystemHolder.clear();

        if (imPresenceTracker != null) {
            imPresenceTracker.onDestroy();
            imPresenceTracker = null;
        }
        groupChatManager.setConnection(null);

        archiveManager.stop();

        // The message-event manager is touched only while a connection exists, because it is
        // created together with the connection in makeInitialConnection.
        synchronized(connectionLock) {
            if (mConnection != null) {
                messageEventManager.removeMessageEventNotificationListener(this);
                mConnection.getChatManager().removeChatListener(this);

                if (fileTransferManager != null) {
                    fileTransferManager.removeFileTransferListener(this);
                }

                logConnection("Disconnect on logout", mConnection);
                mConnection.disconnect();
                mConnection = null;
            }
        }

        // After clearing the chats, no Chat tied to the old connection can be returned by getChat.
        // The chat error is cleared too, because being logged out is not an error state.
        chats.clear();
        clearError();

        imRetry.onDestroy();
        imKeepaliveTimer.onDestroy();

        // Also notify the MeetingProcessor that we've explicitly logged out
        MeetingProcessor meetingProcessor = context.getMeetingProcessor();
        if (meetingProcessor != null) {
            meetingProcessor.onIMLogout();
        }
    }

    /* ------------------------------------------------------------------ */
    /* MESSAGES */
    /* ------------------------------------------------------------------ */

    private AugmentedChat addChat(String jid, Chat chat) {
        // Replaces any entry for the same JID, so the map holds at most one chat per bare address.
        AugmentedChat newChat = new AugmentedChat(chat);
        chats.put(jid, newChat);
        return newChat;
    }


    /**
     * Returns the cached chat for a JID unless its session is marked inactive. In that case a new
     * chat is created through the current connection with this as message listener, and it
     * replaces the cache entry. Returns null when there is no connection.
     */
    private Chat getChat(String jid) {
        AugmentedChat chat = chats.get(jid);

        // An inactive cached session is treated as missing, so the next message starts a new
        // session instead of continuing the old thread.
        if ((chat != null) && chat.isConsideredInactive()) {
            log.i("chat session was inactive, so start new session");
            chat = null;
        }

        if (chat == null) {
            synchronized(connectionLock) {
                if (mConnection == null) {
                    log.w("no connection -> no chat");
                } else {
                    log.i("create chat for ", jid);
                    // Created under connectionLock, so the connection cannot be swapped or nulled
                    // between the null check and use.
                    final Chat xmppChat = mConnection.getChatManager().createChat(jid, this);

                    log.d("chat is ", xmppChat);
                    chat = addChat(jid, xmppChat);
                }
            }
        }
        // Callers get the plain Smack Chat. The wrapper stays in the chats map.
        return (chat == null) ? null : chat.chat;
    }

    /**
     * Create a Chat object for the given meeting JID.
     */
    public Chat getChatForMeeting(String meetingJid) {
        // Unlike getChat, nothing is cached. Each call creates a new Chat, and the result is null
        // while there is no connection.
        synchronized(connectionLock) {
            Chat xmppChat = null;
            if (mConnection == null) {
                log.w("no connection -> no chat");
            } else {
                log.i("create chat for ", meetingJid);
                xmppChat = mConnection.getChatManager().createChat(meetingJid, this);

                log.d("chat is ", xmppChat);
            }

            return xmppChat;
        }
    }

    @Override
    public void banGroupChatParticipant(String chatJid, String participantJid, String participantMucJid) {
        groupChatManager.banParticipant(chatJid, participantJid, participantMucJid);
    }

    /**
     * Lookup only. It returns null when no room matches, and it neither connects nor creates a
     * room.
     */
    public MultiUserChat getMultiUserChat(String id) {
        return groupChatManager.getMUCForConversationId(id);
    }

    /**
     * Only acts when the account service is bound and reports that polling is not allowed. The
     * session check is then triggered before the IM action goes ahead.
     */
    private void checkCommPortalSessionIsStillValid() {
        if ((accountManagementInterface != null) && !accountManagementInterface.isCometPollingAllowed()) {
            log.i("COMET polling disabled, so check session is valid");
            accountManagementInterface.checkSession();
        }
    }

    /**
     * Room creation waits for ensureConnected. A null room from the manager is reported as a
     * server-contact failure, and the room name goes back to the callback only on success.
     */
    @Override
    public void createGroupChat(String subject, GroupChatConnectable callable) {
        checkCommPortalSessionIsStillValid();
        ensureConnected(true, (result) -> {
            if (result.isSuccess()) {
                MultiUserChat muc = groupChatManager.createRoom(subject);
                if (muc != null) {
                    callable.call(result, muc.getRoom());
                }
                else {
                    callable.call(ChatConnectionResult.ERROR_UNABLE_TO_CONTACT_SERVER, null);
                }
            }
            else {
                callable.call(result, null);
            }
        });
    }

    /**
     * A false result from the manager turns an otherwise successful connect into a server-contact
     * failure. The callback never receives a room name.
     */
    @Override
    public void setGroupChatSubject(String groupJid, String subject, GroupChatConnectable callable) {
        checkCommPortalSessionIsStillValid();
        ensureConnected(true, (result) -> {
            if (result.isSuccess()) {
                if (!groupChatManager.setGroupChatSubject(groupJid, subject)) {
                    result = ChatConnectionResult.ERROR_UNABLE_TO_CONTACT_SERVER;
                }
            }
            callable.call(result, null);
        });
    }

    /**
     * Asynchronously invites a set of people to the given group-chat
     * @param jids The jids of the people to invite
     * @param groupChatJid The group chat to invite them to
     */
    @Override
    public void inviteGroupChatParticipants(final String[] jids, final String groupChatJid, final GroupChatConnectable callable) {
        log.w("inviteGroupChatParticipants ", jids, ", ", groupChatJid);
        checkCommPortalSessionIsStillValid();

        // The room is looked up before connecting. An unknown conversation id fails right away
        // with ERROR_NO_GROUP_CHAT, and no connection is attempted.
        MultiUserChat muc = groupChatManager.getMUCForConversationId(groupChatJid);
        if (muc == null) {
            log.w("Unexpected - no MUC");
            callable.call(ChatConnectionResult.ERROR_NO_GROUP_CHAT, null);
            return;
        }

        ensureConnected(true, (result) -> {
            if (result.isSuccess()) {
                groupChatManager.inviteParticipantsToRoom(muc, jids);
            }
            callable.call(result, null);
        });
    }

    @Override
    void handleNonRespondingInvitees(String groupChatJid) {
        groupChatManager.handleNonRespondingInvitees(groupChatJid);
    }

    /**
     * Leaves the room with the manager's second argument set to true. A false result from the
     * manager becomes a server-contact failure.
     */
    @Override
    public void leaveGroupChat(final String groupJid, final GroupChatConnectable callable) {
        checkCommPortalSessionIsStillValid();
        ensureConnected(true, (result) -> {
            if (result.isSuccess()) {
                if (!groupChatManager.leaveRoom(groupJid, true)) {
                    result = ChatConnectionResult.ERROR_UNABLE_TO_CONTACT_SERVER;
                }
            }
            callable.call(result, null);
        });
    }

    /**
     * Adds the session check in front of the base class's connect-then-send flow.
     */
    @Override
    protected void ensureConnectedAndSend(final String[] recipients, final String groupId, final String content, final long timestamp,
                                          boolean queued, final int messageType, Connectable callable) {
        checkCommPortalSessionIsStillValid();
        super.ensureConnectedAndSend(recipients, groupId, content, timestamp, queued, messageType, callable);
    }

    /**
     * Sends one message over the current connection and records its tracking id and delivery state
     * in the provider. If no chat or room can be found, nothing is sent and the result stays
     * SUCCESS.
     */
    @Override
    protected ChatConnectionResult actuallySend(final String[] recipients, String conversationId, final String content, final long timestamp, final int messageType) {

        final String message;
        // For type 4 the body is rebuilt by MimeUtils from the stored attachment, and the message
        // goes to the address imSystem builds for "group". Other types send content unchanged.
        if (messageType == 4) {
            message = MimeUtils.addAttachmentToBody(context, conversationId, content, timestamp);
        }
        else {
            message = content;
        }

        ChatConnectionResult result = ChatConnectionResult.SUCCESS;

        ChatHolder chatHolder = null;
        // Type 2 goes to the group room for conversationId. Every other type goes to a one-to-one
        // chat with the first recipient, so recipients must have at least one entry in that case.
        if (messageType == 2) {
            final MultiUserChat muc = groupChatManager.getMUCForConversationId(conversationId);
            if (muc != null) {
                chatHolder = new ChatHolder(muc);
            }
        }
        else {
            // recipients is not read for type 4, since the address comes from imSystem.
            final String intendedJid = (messageType == 4)
                                     ? imSystem.imAddressToJid("group", true)
                                     : imSystem.convertJidToJid(recipients[0], false);
            final Chat chat = getChat(intendedJid);
            if (chat != null) {
                chatHolder = new ChatHolder(chat);
            }
        }

        if (chatHolder != null) {
            Message xmppMessage = null;

            try {
                // ChatHolder hides whether the target is a one-to-one chat or a room, so the rest
                // of the send path is the same for both.
                xmppMessage = chatHolder.createMessage();
                xmppMessage.setBody(message);

                // Set packet ID so it can be tracked
                final String packetId = idPrefix + timestamp;
                // The id combines the per-instance prefix with the message timestamp. That lets
                // the ack handlers map a packet back to its stored message without a lookup table.
                xmppMessage.setPacketID(packetId);

                // Update the remote id to the xmpp packet id for receipt tracking.
                // This has to happen before the message is sent, so that the
                // remote id is set before any delivery receipt is handled
                ContentResolver contentResolver = context.getContentResolver();
                ContentValues values = new ContentValues(1);
                values.put("remote_id", packetId);
                contentResolver.update(IMUtils.getChatUriForConversation(conversationId,
                                                                         timestamp),
                                       values,
                                       null,
                                       null);

                // Request notifications
                final boolean notifyOnDelivered = true;
                final boolean notifyOnDisplayed = true;
                final boolean notifyOnComposing = true;
                final boolean notifyOnOffline = true;

                // Asks the recipient for delivered, displayed, composing and offline events.
                // Incoming event notifications only reach the log methods further down.
                MessageEventManager.addNotificationsRequests(xmppMessage,
                                                             notifyOnDelivered,
                                                             notifyOnDisplayed,
                                                             notifyOnComposing,
                                                             notifyOnOffline);

                // Track packet id while outgoing stream management is enabled
                if (streamHandler.isOutgoingSmEnabled()) {
                    // Deadlines are recorded only when outgoing stream management is on, since
                    // otherwise no ack will arrive to clear them. The entry is in place before the
                    // send, so a fast ack always finds it.
                    synchronized (packetAckTimeouts) {
                        packetAckTimeouts.put(packetId, expectedPacketAckTimeout());
                        schedulePacketAckTimeout();
                    }
                }

                // Kept as conversation id, " #", timestamp, which is the same pair used to address
                // the message row.
                RecentUsage.SENT_IMS.add(conversationId + " #" + timestamp);
                log.i("Send message ", packetId, " to ", conversationId);
                chatHolder.sendMessage(xmppMessage);

                // Record the delivery state now that the message has been sent
                final ContentResolver cr = context.getContentResolver();
                // Without stream management the message is given state 1 as soon as it is written.
                // With it, the message holds state 3 until onPacketAcked sets 1, or
                // onPacketDropped or a disconnect sets 2.
                final int deliveryState = !streamHandler.isOutgoingSmEnabled() ? 1 : 3;
                final ContentValues cv = new ContentValues(1);
                cv.put("delivery_state", deliveryState);
                cr.update(IMUtils.getChatUriForConversation(conversationId, timestamp),
                          cv,
                          null,
                          null);

            }
            catch (Exception e) {
                // Any failure from building, storing or sending shows a toast and returns a
                // server-contact failure. The row keeps whatever delivery_state it had before.
                log.i("Failed to send message", e);
                toaster.showToast(ResourceVariants.get(R.string.im_unable_to_contact_server),
                                  Toast.LENGTH_LONG);
                result = ChatConnectionResult.ERROR_UNABLE_TO_CONTACT_SERVER;
            }
        }

        return result;
    }

    /**
     * Best effort. Without a connection nothing happens, and a send failure is only logged, so
     * logout can call this whatever the connection state.
     */
    void setPresence(PresenceLevel presenceLevel) {
        synchronized (connectionLock) {
            if (mConnection != null) {
                try {
                    mConnection.sendPacket(presenceLevel.getPresence());
                }
                catch (Exception e) {
                    log.i("Exception setting presence ", e);
                }
            }
        }
    }

    /* ------------------------------------------------------------------ */
    /* TYPING NOTIFICATIONS */
    /* ------------------------------------------------------------------ */

    @Override
    ChatConnectionResult chatStateChanged(String conversationId, String[] recipients, int typing) {
        // typing is used as an ordinal into Smack's ChatState enum, so it must lie within that
        // enum's range.
        ChatState state = ChatState.values()[typing];
        ChatConnectionResult result = ChatConnectionResult.SUCCESS;

        // Any state other than gone means the user is looking at the conversation, so its unread
        // items are acknowledged.
        if (state != ChatState.gone) {
            // The user is still in the conversation so they must have seen
            // the messages
            boolean wasViewed = false;
            if (mCurrentViewedConversationIds != null) {
                for (String id : mCurrentViewedConversationIds) {
                    if (conversationId.equals(id)) {
                        wasViewed = true;
                        break;
                    }
                }
            }

            // A conversation not yet in the viewed list is acknowledged on its own, because the
            // bulk call below covers only listed ids.
            if (!wasViewed) {
                acknowledgeChatItemsForConversation(conversationId, false);
            }

            acknowledgeChatItemsForConversations(mCurrentViewedConversationIds);
        }

        // Typing states go only to one-to-one chats, and only when chat states were enabled at
        // login. A failed send becomes a server-contact failure, but the acknowledgements above
        // have already happened.
        if ((chatStateManager != null) && !GroupChatManager.isGroupChatRoomId(conversationId)) {
            Chat chat = getChat(recipients[0]);
            if (chat != null) {
                log.i("Send chat state ", state, " to ", Arrays.toString(recipients));
                try {
                    chatStateManager.setCurrentState(state, chat);
                } catch (Exception e) {
                    log.i("Failed to send chat state", e);
                    result = ChatConnectionResult.ERROR_UNABLE_TO_CONTACT_SERVER;
                }
            }
        }

        return result;
    }

    /**
     * Reports false until the presence tracker exists after the first successful login, and again
     * after logout.
     */
    @Override
    protected boolean isDNDActive() {
        return (imPresenceTracker != null) && imPresenceTracker.isDNDActive();
    }

    /**
     * Only chats started by the remote side need work here. Local chats were created by getChat
     * with this listener and already cached.
     */
    @Override // ChatManagerListener
    public void chatCreated(final Chat chat, final boolean locallyCreated) {
        log.d("chatCreated ", chat, " local:", locallyCreated);

        // Remote chats are cached under the bare JID. The next reply then reuses the same Chat,
        // and so the same thread, instead of opening a new one.
        if (!locallyCreated) {
            // just monitor all incoming messages
            chat.addMessageListener(this);
            addChat(getRemoteJid(chat), chat);
        }
    }

    /**
     * Strips the resource, so chats from any of a contact's devices share one key and one
     * conversation.
     */
    private String getRemoteJid(Chat chat) {
        return IMUtils.bareJid(chat.getParticipant());
    }

    /**
     * Lets other components, such as the archive and group chats, pass a ChatHolder straight to
     * the inbound processor.
     */
    public void processMessage(final ChatHolder chatHolder, final Message message) {
        xmppInboundProcessor.processMessage(chatHolder, message);
    }

    @Override
    public void processMessage(final Chat chat, final Message message) {
        final ChatHolder chatHolder = new ChatHolder(chat);
        xmppInboundProcessor.processMessage(chatHolder, message);
    }

    /**
     * Runs at construction and on every disconnect. Messages still waiting for an ack are given
     * state 2, which onPacketDropped also uses, so they count as unsent.
     */
    private void setUnackedMessagesToUnsent() {
        final ContentValues values = new ContentValues(1);
        values.put("delivery_state", 2);
        updateUnackedMessages(values);
    }

    /* ------------------------------------------------------------------ */
    /* CHAT STATE FEEDBACK */
    /* ------------------------------------------------------------------ */

    @Override
    public void stateChanged(Chat chat, ChatState state) {
        log.i("Chat state now ", state, " for ", chat.getParticipant());
        String remoteJid = getRemoteJid(chat);
        // Composing starts or restarts the dot animation for the contact, and every other state
        // removes it.
        if (state == ChatState.composing) {
            startComposingAnimation(remoteJid);
        } else {
            stopComposingAnimation(remoteJid);
        }
    }

    /**
     * Starts a placeholder typing bubble for remoteJid. A timer rewrites the bubble's text every
     * 350 ms, beginning after 100 ms, until stopComposingAnimation cancels it. A running timer for
     * the same contact is stopped first, so no contact ever has two.
     */
    private void startComposingAnimation(final String remoteJid) {
        synchronized(composingAnimations) {
            // Cancel any timer already running
            Timer timer = composingAnimations.get(remoteJid);
            // stopComposingAnimation takes the same lock again, which is allowed because Java
            // monitors are re-entrant.
            if (timer != null) {
                stopComposingAnimation(remoteJid);
            }

            final Uri uri = IMUtils.getChatUriForConversation(remoteJid);

            // Each contact gets its own Timer thread, which runs the provider writes off the
            // caller's thread.
            timer = new Timer();
            timer.schedule(new TimerTask() {
                private int mIndex;

                @Override
                public void run() {
                    // The index cycles through 0 to 3. Index 0 gives "" and moves to 1, 1 gives
                    // "." and moves to 2, 2 gives ".." and moves to 3, and 3 gives "..." and moves
                    // to 4, which the modulo turns back to 0. That is a four-frame loop taking 1.4
                    // s.
                    String text = "...".substring(0, mIndex++);
                    log.d("Animating composing animation for ", remoteJid, " with: ", text, " index: ", mIndex);
                    mIndex = mIndex % 4;
                    ContentValues values = new ContentValues(6);
                    values.put("remote_jid", remoteJid);
                    values.put("conversation_id", remoteJid);
                    values.put("dir", 2);
                    values.put("date", System.currentTimeMillis());
                    values.put("type", 1);
                    values.put("text", text);
                    // Update-or-insert keeps at most one type-1 row for the conversation. The
                    // first tick inserts it and later ticks rewrite its text and date.
                    if (context.getContentResolver().update(uri, values,
                            sAnimationWhere, sAnimationSelectionArgs) == 0) {
                        context.getContentResolver().insert(uri, values);
                    }
                }
            }, 100, 350);
            composingAnimations.put(remoteJid, timer);
        }
    }

    /**
     * Cancels the timer if one is running and always deletes the placeholder rows. It is safe to
     * call for a contact that was never typing.
     */
    private void stopComposingAnimation(final String remoteJid) {
        synchronized(composingAnimations) {
            final Uri uri = IMUtils.getChatUriForConversation(remoteJid);
            // Cancel the timer if it is running
            Timer timer = composingAnimations.get(remoteJid);
            if (timer != null) {
                timer.cancel();
                composingAnimations.remove(remoteJid);
            }

            // Rows are deleted even when no timer was running, which clears placeholders left
            // behind after a restart.
            int removeCount = context.getContentResolver().delete(uri, sAnimationWhere, sAnimationSelectionArgs);
            log.d("Removed ", removeCount, " composing animations for ", remoteJid);
        }
    }

    /**
     * Used on logout. The keys are copied before removal so the map can change during the loop.
     * The delete then runs over all conversations, so placeholders for contacts with no timer are
     * cleared too.
     */
    private void stopAllComposingAnimations() {
        synchronized(composingAnimations) {
            List<String> keys = new ArrayList<String>(composingAnimations.keySet());
            for (String remoteJid : keys) {
                Timer timer = composingAnimations.get(remoteJid);
                timer.cancel();
                composingAnimations.remove(remoteJid);
            }
            // Clear out anything left
            Uri uri = IMProvider.CONVERSATION_CONTENT_URI;
            int removeCount = context.getContentResolver().delete(uri, sAnimationWhere, sAnimationSelectionArgs);
            log.d("Removed ", removeCount, " composing animations");
        }
    }

    /* ------------------------------------------------------------------ */
    /* CONNECTION STATUS */
    /* ------------------------------------------------------------------ */

    @Override
    public void connectionClosed() {
        // A clean close stops keepalive and archive and marks unacked messages unsent. No error is
        // raised and no retry starts.
        log.i("connection closed");
        onConnected(false);
    }

    @Override
    public void connectionClosedOnError(Exception e) {
        // Stream and XMPP error details are logged only. Every close on error is then handled
        // through onConnected(false).
        log.exception("Connection closed with this exception", e);
        if (e instanceof XMPPException) {
            XMPPException xe = (XMPPException)e;

            StreamError se = xe.getStreamError();
            if (se != null) {
                log.w("stream error ", se);
            }

            XMPPError xerr = xe.getXMPPError();
            if (xerr != null) {
                log.w("XMPP error ", xerr);
            }
        }

        onConnected(false);
        // The connection died during a resume and the handler now says resume is impossible, so
        // the server refused the old session. An immediate retry takes the full reconnect path.
        // Other errors raise the chat error with no toast.
        if (inResumeAttempt && !streamHandler.isResumePossible()) {
            inResumeAttempt = false;
            imRetry.retryImmediate();
        }
        else {
            raiseError(false);
        }
    }

    /**
     * Smack's own reconnection is turned off in makeInitialConnection through
     * setReconnectionAllowed(false). This and the next two callbacks only log.
     */
    @Override
    public void reconnectingIn(int seconds) {
        log.i("reconnecting in ", seconds);
    }

    @Override
    public void reconnectionFailed(Exception e) {
        log.i("reconnection failed with this exception", e);
    }

    @Override
    public void reconnectionSuccessful() {
        log.i("Reconnection succeeded");
    }

    /**
     * Clears the mailbox's chat error and stops imRetry. Called after every successful reconnect
     * and on logout.
     */
    private void clearError() {
        ErrorsIntent.get().clearChatError(context, MailboxId.get());
        imRetry.stopRetrying();
    }

    /**
     * Shows the chat error for the mailbox, hands imRetry the toast choice, and stops keepalive
     * and archive while marking unacked messages unsent.
     */
    protected void raiseError(boolean isToast) {
        ErrorsIntent.get().raiseChatError(context, MailboxId.get(), mMailboxNumber);
        imRetry.onError(isToast);
        onConnected(false);
    }

    /**
     * Checks liveness without blocking. It first makes sure a connection exists, then sends a ping
     * and waits for the reply on a separate thread. A missing reply forces a quick shutdown, so
     * the normal close and retry handling takes over.
     */
    @Override
    public void sendPing() {
        log.i("Sending ping");

        // Usually the connection already exists and this is a no-op; if there
        // is no connection, this tries to create it.
        ensureConnected(false, (result) -> {
            synchronized(connectionLock) {
                // The check runs under connectionLock, so the connection cannot be replaced
                // between the check and the send.
                if (!result.isSuccess() || (mConnection == null) || !mConnection.isConnected() || !mConnection.isAuthenticated()) {
                    log.w("Not pinging, connection no good");
                }
                else {
                    try {
                        final Ping ping = new Ping();
                        // The collector is registered before the ping goes out. Even an immediate
                        // reply is then caught by packet id.
                        final PacketFilter filter = new PacketIDFilter(ping.getPacketID());
                        final PacketCollector collector = mConnection.createPacketCollector(filter);

                        mConnection.sendPacket(ping);

                        (new Thread("IM Ping Thread") {
                            public void run() {
                                // Blocks this thread for at most Smack's packet reply timeout. The
                                // collector is always cancelled afterwards so it stops collecting
                                // packets.
                                IQ result = (IQ) collector.nextResult(SmackConfiguration.getPacketReplyTimeout());
                                collector.cancel();

                                if (result == null) {
                                    // The ping didn't get a response, so
                                    // quickly shut down the connection
                                    log.w("No ping response! Pull down connection");
                                    // The shutdown is posted to mHandler, keeping stream-handler
                                    // teardown on the handler thread rather than this helper
                                    // thread.
                                    mHandler.post(() -> streamHandler.quickShutdown());
                                }
                                else {
                                    // A reply arms the next keepalive, so pings continue only
                                    // while the server keeps answering.
                                    imKeepaliveTimer.scheduleTimer();
                                }
                            }
                        }).start();
                    }
                    catch (Exception e) {
                        log.exception("Failed to send ping", e);
                    }
                }
            }
        });
    }

    @Override
    public void onConnectivityChange() {
        // Connectivity changes that arrive before any login have no credentials to use, so they
        // are ignored.
        if (loginArgs == null) {
            log.w("onConnectivityChange no onLogin data");
            return;
        }

        log.i("onConnectivityChange");
        // Once reconnected, roster additions that failed offline are sent again.
        ensureConnected(false, (result) -> {
            if (result.isSuccess()) {
                retryFailedRosterAdds();
            }
        });
    }

    /**
     * Logs the user action and analytics event, then hands off to the roster processor. The
     * processor's result is returned unchanged.
     */
    @Override
    public ChatConnectionResult removeFromRoster(String remoteJid) {
        log.user("Delete contact");
        AnalyticsAgent.logEvent("IM delete contact");
        return imRosterProcessor.removeFromRoster(remoteJid);
    }

    @Override
    public ChatConnectionResult sendRosterResponse(Bundle extras) {
        return imRosterProcessor.sendRosterResponse(extras);
    }

    /**
     * Handles both a batch of JIDs and a single, possibly edited, entry from the same extras. The
     * batch stops at its first failure and is not recorded for retry. That failing result also
     * stops the single add, unless an edit's remove resets it. A failed single add is remembered
     * for retry with its nickname.
     */
    @Override
    public ChatConnectionResult addToRoster(Bundle extras) {
        ChatConnectionResult result = ChatConnectionResult.SUCCESS;
        StringBuilder logSb = new StringBuilder();
        for (String key : extras.keySet()) {
            logSb.append(key);
            logSb.append("=");
            Object valueAsObject = extras.get(key);
            String valueAsString = valueAsObject == null ? "null" : valueAsObject.toString();
            // Values under keys that mention nickname or jid are hashed before logging. Null
            // values and null keys are logged as they are.
            if (!"null".equals(valueAsString) && (key != null) && (key.contains("nickname") || key.contains("jid"))) {
                valueAsString = LogHasher.logHasher(valueAsString);
            }
            logSb.append(valueAsString);
            logSb.append(",");
        }
        log.i("addToRoster extras: ", logSb);

        // Handle adding multiple jids to the roster
        if (extras.containsKey("remote jids")) {
            // The batch is added without nicknames. Each address goes through the private
            // addToRoster, so bare local parts get the IM domain.
            final String[] remoteJids = extras.getStringArray("remote jids");
            for (String jid : remoteJids) {
                result = addToRoster(jid, null);
                if (!result.isSuccess()) {
                    break;
                }
            }
        }

        // Standard roster handling

        // Get the remote jid out of the extra bundle
        final String remoteJid = extras.getString("remote jid");
        // The single-entry path runs whether or not the batch path ran, so both can be present in
        // one bundle.
        if (remoteJid != null) {
            // Sort out if we need to remove the entry from the roster
            final String oldJid = extras.getString("edited jid");
            // An edit that changes the address removes the old roster entry first. An edit that
            // keeps the same address skips the removal and only re-adds with the new nickname.
            if ((oldJid != null) && !oldJid.equals(remoteJid)) {
                log.i("Edited the Chat address");
                result = imRosterProcessor.removeFromRoster(oldJid);
            }

            // If there have been no issues removing the old roster
            // entry, add the new one
            if (result.isSuccess()) {
                // Only reached when no earlier step has failed. A failed batch can therefore stop
                // the single add from being attempted.
                final String nickname = extras.getString("nickname");
                result = addToRoster(remoteJid, nickname);
                if (!result.isSuccess()) {
                    // The original, possibly unqualified, remoteJid is stored, and the retry
                    // requalifies it through the same private addToRoster.
                    failedRosterAdds.put(remoteJid, nickname);
                }
            }
        }

        return result;
    }

    private ChatConnectionResult addToRoster(String jid, String nickname) {
        // The address to add must be a full address. If we have just a local part then we need to add the IM
        // domain taken from the PPS data
        final SipStore sipstore = KoinJavaComponent.get(SipStore.class);
        final PPSData pps = sipstore.getPPSData();

        if (!jid.contains("@") && (pps != null) && (pps.imDomain != null)) {
            jid = jid + "@" + pps.imDomain;
        }

        return jid.contains("@")
             ? imRosterProcessor.addToRoster(jid, nickname, true)
             : ChatConnectionResult.ERROR_BAD_CREDENTIALS;
    }

    /**
     * Each stored entry is retried once. Those that fail again go into a new map, which replaces
     * the old one after the loop, so the map is never changed while it is being iterated.
     */
    private void retryFailedRosterAdds() {
        if (!failedRosterAdds.isEmpty()) {
            log.i("Retrying ", failedRosterAdds.size(), " failed roster adds");
            HashMap<String, String> newFailures = new HashMap<String, String>();
            for (String jid : failedRosterAdds.keySet()) {
                String nickname = failedRosterAdds.get(jid);
                if (!addToRoster(jid, nickname).isSuccess()) {
                    newFailures.put(jid, nickname);
                }
            }
            failedRosterAdds = newFailures;
            log.i("Now ", failedRosterAdds.size(), " failed roster adds remaining");
        }
    }

    @Override
    public void acknowledgeRosterRequests() {
        log.user("Acknowledge roster requests");
        AnalyticsAgent.logEvent("IM respond roster notification");
        imRosterProcessor.acknowledgeRosterRequests();
    }

    /**
     * The presence tracker must already exist, which is only true after a successful login and
     * before logout. Fresh presence is sent after the change.
     */
    @Override
    public void changeAvatar(File f) throws XMPPException, MalformedURLException {
        imRosterProcessor.changeAvatar(f);
        imPresenceTracker.setCorrectPresence();
    }

    /**
     * The base class flushes the queue only while a connection is up. Otherwise messages stay
     * queued until ensureConnected's success path flushes them.
     */
    @Override
    void actuallySendQueuedMessages() {
        synchronized(connectionLock) {
            if ((mConnection != null) && mConnection.isConnected()) {
                super.actuallySendQueuedMessages();
            }
        }
    }

    // Deals with requests to stop the ack timeout from expiring because we aren't connected
    private void reschedulePacketAckTimeout() {
        // Every pending packet gets a full new 60 second window from now. For example, a packet
        // sent 50 s before a reconnect gets 60 s more instead of timing out 10 s in. Replacing
        // values under existing keys keeps the iteration valid.
        synchronized (packetAckTimeouts) {
            final long expectedTime = expectedPacketAckTimeout();
            for (Map.Entry<String, Long> entry : packetAckTimeouts.entrySet()) {
                packetAckTimeouts.put(entry.getKey(), expectedTime);
            }

            schedulePacketAckTimeout();
        }
    }

    /**
     * Deadlines use the monotonic nano clock, so changes to the wall clock cannot move them.
     */
    private long expectedPacketAckTimeout() {
        return System.nanoTime() + ACK_TIMEOUT;
    }

    /**
     * Keeps at most one timeout runnable pending, aimed at the earliest deadline. It is called
     * with packetAckTimeouts locked, and with an empty map it only cancels.
     */
    private void schedulePacketAckTimeout() {
        mHandler.removeCallbacks(packetAckTimeout);
        long nextTimeoutAt = -1L;
        for (Map.Entry<String, Long> entry : packetAckTimeouts.entrySet()) {
            // -1 means no deadline found yet. The first entry always sets it, and later entries
            // replace it only when earlier.
            if ((nextTimeoutAt == -1L) || (entry.getValue() < nextTimeoutAt)) {
                nextTimeoutAt = entry.getValue();
            }
        }
        if (nextTimeoutAt != -1L) {
            // The gap is converted from nanoseconds to milliseconds with a minimum of 1. A
            // deadline 60 s away gives 60000 ms, and one already past gives 1 ms, so the runnable
            // fires almost at once.
            long delay = (nextTimeoutAt - System.nanoTime()) / 1000000L;
            if (delay < 1L) {
                delay = 1L;
            }
            mHandler.postDelayed(packetAckTimeout, delay);
        }
    }

    /**
     * Only packets carrying our prefix reach this method, and those are the Message stanzas built
     * in actuallySend. The remainder after the prefix is the original timestamp, which identifies
     * the stored message together with the recipient's bare JID.
     */
    private void setPacketDeliveryStatus(Packet packet, int deliveryStatus) {
        // With prefix "k3x9_" and packet id "k3x9_12345", the message id passed on is "12345".
        final String messageId = packet.getPacketID().substring(idPrefix.length());
        String remoteJid = StringUtils.parseBareAddress(((Message)packet).getTo());
        log.i("remote Jid ", remoteJid);
        setMessageDeliveryStatus(messageId, remoteJid, deliveryStatus);
    }

    // PacketAckListener
    @Override
    public void onPacketAcked(Packet packet) {
        // Acks for packets without our prefix are ignored. That covers presence, pings and other
        // stanzas that stream management also counts.
        final String packetID = packet.getPacketID();

        // Only interested in our packets
        if ((packetID != null) && packetID.startsWith(idPrefix)) {
            synchronized(packetAckTimeouts) {
                packetAckTimeouts.remove(packetID);

                // State 1 replaces the 3 written at send time. The deadline is recomputed because
                // the earliest entry may just have been removed.
                setPacketDeliveryStatus(packet, 1);
                log.i("Ack for: ", packetID);
                schedulePacketAckTimeout();
            }
        }
    }

    // PacketAckListener
    @Override
    public void onPacketDropped(Packet packet) {
        // A dropped packet is one the stream handler gave up on, for example after a session could
        // not be resumed. Its message becomes unsent and is queued for sending again.
        final String packetID = packet.getPacketID();
        log.w("Packet dropped: ", packetID);

        //  Only interested in our packets
        if ((packetID != null) && packetID.startsWith(idPrefix)) {
            synchronized(packetAckTimeouts) {
                packetAckTimeouts.remove(packetID);

                // Mark the message as unsent and send the queued messages again
                setPacketDeliveryStatus(packet, 2);
                // The base class re-sends queued messages. The dropped message was just marked
                // state 2, the same state given to unacked messages on disconnect.
                sendQueuedMessages();

                schedulePacketAckTimeout();
            }
        }
    }

    /**
     * A single overdue ack tears down the whole stream. Expired entries stay in the map, and
     * reschedulePacketAckTimeout gives them a new deadline after the next successful
     * ensureConnected.
     */
    private final Runnable packetAckTimeout = () -> {
        synchronized(packetAckTimeouts) {
            boolean hadTimeout = false;
            long now = System.nanoTime();
            for (Map.Entry<String, Long> entry : packetAckTimeouts.entrySet()) {
                if (entry.getValue() < now) {
                    log.w("Packet: ", entry.getKey(), " timed out");
                    hadTimeout = true;
                }
            }
            // The shutdown happens once per run, however many packets have expired. The loop only
            // logs each one.
            if (hadTimeout) {
                log.w("Packet ack timeout causing connection tear down");
                streamHandler.quickShutdown();
            }
        }
    };

    /**
     * Rows with status 0 or 1, the values written when a transfer is queued or its stream opens,
     * are moved to 4, the status every error path here writes. This runs at construction, because
     * a transfer from a previous process cannot be continued.
     */
    private void resetFileTransfers() {
        log.i("Resetting all incomplete file transfers");
        ContentValues values = new ContentValues(1);
        values.put("file_status", 4);
        int result = context.getContentResolver().update(IMProvider.ATTACHMENT_CONTENT_URI,
                                                         values,
                                                         "file_status=0 OR file_status=1",
                                                         null);
        log.i("Set ", result, " incomplete file transfers to error");
    }

    /**
     * The listener methods below only log. Message events are requested in actuallySend, but
     * delivery state is driven by stream-management acks, not by these events.
     */
    @Override
    public void cancelledNotification(String from, String messageID) {
        log.d("cancelledNotification ", from, " ", messageID);
    }

    @Override
    public void composingNotification(String from, String messageID) {
        log.d("composingNotification ", from, " ", messageID);
    }

    @Override
    public void deliveredNotification(String from, String messageID) {
        log.d("deliveredNotification ", from, " ", messageID);
    }

    @Override
    public void displayedNotification(String from, String messageID) {
        log.d("displayedNotification ", from, " ", messageID);
    }

    @Override
    public void offlineNotification(String from, String messageID) {
        log.d("offlineNotification ", from, " ", messageID);
    }

    /**
     * Group rooms are deleted on the server only after a successful connect, without waiting for
     * it before deleting locally. For SMS conversations with integrated SMS on, the message-map
     * entries for the mapped JID are also deleted. Local conversation data is then removed by the
     * base class.
     */
    @Override
    public void deleteConversation(String[] conversationIds) {
        for (String conversationId : conversationIds) {
            if (GroupChatManager.isGroupChatRoomId(conversationId)) {
                // The lambda reads each iteration's own conversationId, since the for-each
                // variable is effectively final in each iteration.
                ensureConnected(true, (result) -> {
                    if (result.isSuccess()) {
                        groupChatManager.deleteRoom(conversationId);
                    }
                });
            }

            IMUtils.getChatUriForConversation(conversationId);
            // The SMS check needs both the feature switch and imSystem to recognise the id as an
            // SMS conversation.
            if (IMHelper.isIntegratedSmsEnabled() && imSystem.isConversationIdForSms(conversationId)) {
                String remoteJid = imSystem.smsNumberToJid(conversationId);
                Uri uri = IMUtils.getMessageMapUri(remoteJid);
                context.getContentResolver().delete(uri, null, null);  // implicitly clear entries from message map
            }
        }

        // Runs after the loop, so every id gets its XMPP-side cleanup before the shared deletion.
        super.deleteConversation(conversationIds);
    }

    /**
     * Delegates straight to the archive manager. The manager calls archiveSupported and
     * archiveQueryComplete back on this object.
     */
    @Override
    public void queryArchive() {
        archiveManager.queryArchive();
    }

    /**
     * This is invoked back from archive manager to indicate that a query has
     * completed and thus the record of non-responding invitations can be
     * cleared out.
     */
    public void archiveQueryComplete() {
        groupChatManager.archiveQueryComplete();
    }

    /**
     * This is called from archiveManager and indicates whether an archive
     * query was possible.
     *
     * @param supported Whether an archive query was possible
     */
    public void archiveSupported(boolean supported) {
        groupChatManager.archiveSupported(supported);
    }

    /**
     * Keeps the keepalive and archive in step with the connection state. It is called on success,
     * on every close and from raiseError.
     */
    private void onConnected(boolean connected) {

        // The keepalive timer is told about both transitions, so pings stop while disconnected.
        imKeepaliveTimer.onConnected(connected);

        if (connected) {
            archiveManager.setConnection(mConnection);
        }
        else {
            // Reset messages that were never acknowledged, so that none are lost
            setUnackedMessagesToUnsent();
            archiveManager.stop();
        }
    }

    /* ------------------------------------------------------------------ */
    /* FILE TRANSFERS */
    /* ------------------------------------------------------------------ */

    // FileTransferListener
    @Override
    public void fileTransferRequest(final FileTransferRequest ftr) {
        // Turns an incoming offer into a chat row plus an empty attachment record. The offer is
        // cached by row id so that acceptFileTransfer or a reject can act on it later. Nothing is
        // received until the user accepts.
        log.i("Incoming file transfer with stream ID ", ftr.getStreamID());

        // Create a row in the chat provider for the file transfer, so that an
        // attachment entry can be created for it and it is displayed in the
        // chat window
        final String from = ftr.getRequestor();
        final String conversationId = IMUtils.bareJid(from);
        // The bubble text is built from the offered name and size, using the incoming form. The
        // third argument is 0.
        final String text = IMFileTransferHelper.fileTransferTextForDisplay(context,
                                                                            true,
                                                                            0,
                                                                            ftr.getFileName(),
                                                                            ftr.getFileSize());
        // Smack's stream id is stored as the row's remote id, which ties the row to this transfer.
        final String remoteId = ftr.getStreamID();
        final long date = System.currentTimeMillis();

        ContentValues values = new ContentValues(8);
        values.put("remote_jid", from);
        values.put("conversation_id", conversationId);
        values.put("type", 4);
        values.put("dir", 2);
        values.put("text", text);
        values.put("date", date);
        values.put("acked", 0);
        values.put("remote_id", remoteId);

        final ContentResolver cr = context.getContentResolver();

        final Uri uri = cr.insert(IMUtils.getChatUriForConversation(conversationId), values);
        // The provider's new row id links the chat row, the attachment record and the cached
        // transfer.
        final long id = ContentUris.parseId(uri);

        // An empty file is attached to the message for this chat transfer
        IMProvider.addEmptyFileTransfer(cr,
                                        ftr.getFileName(),
                                        ftr.getFileSize(),
                                        ftr.getMimeType(),
                                        id);

        // Cache the transfer at this point so that we are able to either
        // accept or reject the transfer
        IMFileTransfer.cacheInboundFileTransfer(ftr, id);

        // Uses the same notification path as an incoming chat message, with the full sender
        // address and bare conversation id.
        handleMessageNotify(from, conversationId);
    }

    /**
     * Starts an outgoing transfer for an attachment that is already stored. It picks a full JID
     * with a resource, caches the transfer, and hands Smack callbacks that copy the file and move
     * the attachment's status. It returns before the transfer completes. Only the no-resource case
     * returns ERROR_FILE_TRANSFER.
     */
    private ChatConnectionResult sendFileTransfer(final long attachmentId,
                                                  final String recipient,
                                                  final String attachmentFilePath,
                                                  final String attachmentFileName,
                                                  final long id) {
        ChatConnectionResult result = ChatConnectionResult.SUCCESS;

        final Chat chat = getChat(recipient);
        // Only set when the chat participant differs from the recipient
        String chatParticipant = null;
        if (chat != null) {
            try {
                // Reads the Chat's private participant field through reflection, since the address
                // it holds may carry a resource. It is passed as a hint only when it differs from
                // the recipient. A reflection failure is logged and the hint is left null.
                Field f = chat.getClass().getDeclaredField("participant");
                f.setAccessible(true);
                String participant = (String) f.get(chat);
                if (!recipient.equals(participant)) {
                    chatParticipant = participant;
                }
            } catch (Exception e) {
                log.exception("Unable to read private field via reflection", e);
            }
        }

        final ContentResolver cr = context.getContentResolver();

        // Find the resource to send the file to
        final String to = imRosterProcessor.findFileTransferResource(recipient, chatParticipant);

        // The roster processor returns the bare recipient unchanged when it finds no resource that
        // can take a file. Then a toast is shown and the attachment is given status 4 without
        // anything being sent.
        if (recipient.equals(to)) {
            // No suitable resource available
            toaster.showToast(context.getString(R.string.ft_no_suitable_recipient),
                              Toast.LENGTH_LONG);
            result = ChatConnectionResult.ERROR_FILE_TRANSFER;

            // No transfer was cached on this path, so nothing else needs cancelling.
            updateFileTransferStatus(cr, attachmentId, 4);
        } else {
            // Ask the peer which features it supports before the transfer:
            // 1) Create an IQ that discovers what is supported
            final IQ discoIQ = new IQ() {
                @Override
                public String getChildElementXML() {
                    return "<query xmlns=" +
                           '\'' +
                           "http://jabber.org/protocol/disco#info" +
                           '\'' +
                           "/>";
                }
            };
            // A disco#info GET is sent to the chosen resource before the transfer. No reply is
            // awaited here.
            discoIQ.setType(IQ.Type.GET);
            discoIQ.setTo(to);

            // 2) Send it to peer
            mConnection.sendPacket(discoIQ);

            // Created for the resolved full JID. A transfer needs a specific resource, not a bare
            // address.
            final OutgoingFileTransfer oft = fileTransferManager
                                               .createOutgoingFileTransfer(to);

            // Store the outgoing file transfer so that we can cancel the
            // transfer if desired
            IMFileTransfer.cacheOutgoingFileTransfer(oft, id);


            // Run the check on the attachment file
            final File attachmentFile = new File(attachmentFilePath);
            // Length is read once and reused in the negotiation and in every analytics event. A
            // missing file gives 0.
            final long fileSize = attachmentFile.length();

            // Now we actually try to send it
            oft.sendFile(attachmentFileName, fileSize, "",
                         new OutgoingFileTransfer.NegotiationProgress() {
                             // Only the transition into cancelled triggers cleanup. A repeated
                             // cancelled status does not cancel twice.
                             @Override
                             public void statusUpdated(FileTransfer.Status oldStatus, FileTransfer.Status newStatus) {
                                 log.i("FT Status was ", oldStatus, " now ", newStatus, " for item ", id);
                                 if (newStatus == FileTransfer.Status.cancelled
                                         && oldStatus != FileTransfer.Status.cancelled) {
                                     IMFileTransfer
                                     .cancelOutgoingFileTransfer(context, id);
                                 }
                             }

                             // Runs once the peer accepts and a stream is open. It copies the
                             // file, records the final status, closes both streams and logs
                             // analytics. analyticsEventName doubles as the outcome flag: if it is
                             // still "FT error" at the end, status 4 is written.
                             @Override
                             public void outputStreamEstablished(OutputStream os) {
                                 String analyticsEventName = "FT error";

                                 // A null stream cancels the cached transfer. The name stays "FT
                                 // error", so status 4 is written below.
                                 if (os == null) {
                                     log.i("Negotiated NULL stream for item ", id);
                                     IMFileTransfer
                                     .cancelOutgoingFileTransfer(context, id);
                                 } else {
                                     log.i("FT output stream established for item ", id);

                                     // Status 1 marks a transfer in progress. resetFileTransfers
                                     // moves any row left in this state to 4 at the next start.
                                     updateFileTransferStatus(cr,
                                                              attachmentId,
                                                              1);

                                     // Copy the file into the stream one block
                                     // at a time, so that a cancel can be
                                     // noticed between blocks
                                     FileInputStream is = null;
                                     // Set when the transfer is cancelled part way
                                     boolean transferCanceled = false;

                                     try {
                                         is = new FileInputStream(attachmentFile);

                                         // The file is copied in 8192-byte blocks, with a flush
                                         // after each block.
                                         final byte[] streamBuffer = new byte[8192];

                                         int length;

                                         // The loop ends at end of file or after the first block
                                         // that follows a cancel. For example, a 20000-byte file
                                         // takes three reads of 8192, 8192 and 3616 bytes, and a
                                         // cancel noticed after the second block leaves the last
                                         // 3616 unsent.
                                         while (((length = is.read(streamBuffer,
                                                                   0,
                                                                   streamBuffer.length)) > 0)
                                                 && !transferCanceled) {
                                             os.write(streamBuffer, 0, length);
                                             os.flush();
                                             // A transfer removed from the live set, for example
                                             // by a user cancel, is noticed here between blocks,
                                             // and the Smack transfer is then cancelled too.
                                             transferCanceled = !IMFileTransfer.isLiveOutgoingFileTransfer(id);

                                             if (transferCanceled) {
                                                 oft.cancel();
                                             }
                                         }
                                         if (!transferCanceled) {
                                             log.i("Done sending for item ", id);
                                             IMFileTransfer
                                             .markOutgoingFileTransferComplete(id);
                                         }
                                         else {
                                             log.i("Sending of item ", id, " was cancelled");
                                         }

                                         if (transferCanceled) {
                                             analyticsEventName = "FT cancelled";
                                         }
                                         else {
                                             analyticsEventName = "FT send file";
                                         }

                                         // Status 2 means every block was written and 3 means
                                         // cancelled. Any exception skips this update and leaves
                                         // the error name, which becomes 4.
                                         int newState = transferCanceled ? 3 : 2;
                                         updateFileTransferStatus(cr,
                                                                  attachmentId,
                                                                  newState);

                                     } catch (FileNotFoundException e) {
                                         log.e("Transfer file disappeared", e);
                                     } catch (IllegalStateException e) {
                                         log.e("Probably logged out when sending file", e);
                                     } catch (IOException e) {
                                         log.exception("IOException when sending file", e);
                                     } catch (Exception e) {
                                         log.exception("Unknown error when sending file", e);
                                     }

                                     CloseableUtils.safeClose(os);

                                     CloseableUtils.safeClose(is);
                                 }

                                 // Covers a null stream and any exception during the copy. The
                                 // analytics event is logged with the size for every outcome.
                                 if ("FT error".equals(analyticsEventName)) {
                                     updateFileTransferStatus(cr,
                                                              attachmentId,
                                                              4);
                                 }
                                 AnalyticsAgent.logEvent(analyticsEventName, "file size", fileSize, "direction", "send");
                             }

                             // The offer failed before any stream opened. Either way, the cached
                             // transfer is cancelled and the attachment gets a final status.
                             @Override
                             public void errorEstablishingStream(Exception e) {
                                 log.i("FT error establishing output stream for item ", id);

                                 // In this case, this is either the recipient
                                 // rejected the transfer or an error occurred
                                 int fileStatus = -1;
                                 String analyticsEventName = "FT error";

                                 if (e instanceof XMPPException) {
                                     XMPPError error = ((XMPPException) e).getXMPPError();
                                     if (error != null) {
                                         int code = error.getCode();
                                         // An XMPP error code of 406 from the peer is treated as a
                                         // rejection and gives status 5. Any other error or
                                         // exception type gives 4.
                                         if (code == 406) {
                                             fileStatus = 5;
                                             log.i("Remote user rejected file transfer for item ", id);
                                             analyticsEventName = "FT reject file";
                                         }
                                     }
                                 }

                                 if (fileStatus == -1) {
                                     log.i("FT send error for item ", id, ", ", e);
                                     fileStatus = 4;
                                 }
                                 // The cache entry is removed before the final status is written,
                                 // so isLiveOutgoingFileTransfer is false from here on.
                                 IMFileTransfer.cancelOutgoingFileTransfer(context, id);
                                 updateFileTransferStatus(cr, attachmentId, fileStatus);
                                 AnalyticsAgent.logEvent(analyticsEventName, "file size", fileSize, "direction", "send");
                             }
                         });
        }

        return result;
    }

    /**
     * Send a file to the recipient as an outgoing file transfer
     *
     * @param attachmentUri The URI to the content that we want to send to the
     *                      recipient
     * @param recipient     The address of the recipient
     * @return result       ERROR_FILE_TRANSFER or the result of the send
     * 
     */
    @Override
    public ChatConnectionResult sendFileTransfer(final Uri attachmentUri,
                                                 final String recipient) {
        // Entry point for sending a picked file. It creates an outgoing chat row, copies the
        // content into the attachment store and checks its size. Then it either removes everything
        // again or starts the transfer. ERROR_FILE_TRANSFER is returned when no attachment row is
        // found or the size check fails.
        ChatConnectionResult result = ChatConnectionResult.ERROR_FILE_TRANSFER;

        final ContentResolver cr = context.getContentResolver();

        final String fileName = IMProvider.filenameFromUri(cr, attachmentUri);

        final String conversationId = IMUtils.bareJid(recipient);

        final long date = System.currentTimeMillis();

        // The row is given direction 1 here, while incoming offers use 2. Its text is filled in
        // only after the size check succeeds.
        ContentValues values = new ContentValues(6);
        values.put("remote_jid", recipient);
        values.put("conversation_id", conversationId);
        values.put("type", 4);
        values.put("dir", 1);
        values.put("date", date);
        values.put("acked", 0);

        final Uri uri = cr.insert(IMUtils.getChatUriForConversation(conversationId),
                                  values);
        // The chat row's id keys the attachment record, the transfer cache and later resends.
        final long id = ContentUris.parseId(uri);

        // We need to copy the details of the attachment across to the
        // attachment provider
        IMProvider.addFileTransfer(context, cr, attachmentUri, id);

        // Now we have to get more info so that we can send the file, namely
        // the filepath and the file size
        final Uri providerUri = IMUtils.getAttachmentUriForIm(id);
        // The attachment row created just above is read back to get its own id, path and stored
        // size.
        final Cursor c = ManagedCursor.query(context.getContentResolver(),
                                             providerUri,
                                             null);
        if ((c != null) && c.moveToFirst()) {
            final long attachmentId = c.getLong(c
                                                .getColumnIndex("_id"));

            // Locate the path and size of the attachment in the IM file
            // provider so that we can determine if it is valid or not.
            final Uri attachmentUri2 = ContentUris
                                       .withAppendedId(IMProvider.ATTACHMENT_CONTENT_URI,
                                                       attachmentId);
            final String attachmentFilePath = IMProvider
                                              .attachmentFilePath(context, attachmentUri2);
            final long attachmentFileSize = IMProcessor
                                            .getAttachmentSize(context, attachmentUri2);

            // Sizes of 0 and above 2147483648 bytes (2 GiB) are rejected. A size of exactly
            // 2147483648 is allowed.
            if ((attachmentFileSize == 0)
                    || (attachmentFileSize > 2147483648L)) {
                int toastMsgId = R.string.ft_selected_file_too_big;
                String analyticsEventName = "FT too large";

                if (attachmentFileSize == 0) {
                    // The file is empty or could not be read
                    log.i("User selected invalid file for transfer");
                    toastMsgId = R.string.ft_selected_file_invalid;
                    analyticsEventName = "FT invalid";
                }
                else {
                    log.i("User selected too large file for transfer");
                }

                // Remove the file as we cannot send it
                File file = new File(attachmentFilePath);
                // A failed delete is only logged. The provider rows are removed either way.
                if (!file.delete()) {
                    log.w("Failed to delete file that couldn't be sent");
                }

                // And now remove the references to the file in the provider
                IMProvider.deleteAttachmentForItem(cr, id);
                // The chat row is deleted too, so a rejected file leaves no bubble behind.
                cr.delete(uri, null, null);

                toaster.showToast(toastMsgId, Toast.LENGTH_LONG);
                AnalyticsAgent.logEvent(analyticsEventName, "file size", attachmentFileSize);
            }
            else {
                // Update the text of the associated chat bubble to indicate
                // that we're sending a file of a particular name and size
                final String ftSize = Utils.bytesToString(context,
                                                          attachmentFileSize);
                final String sendingAttachmentText = context.getString(R.string.ft_sending_file,
                                                                       fileName,
                                                                       ftSize);
                // The same ContentValues object is reused after clearing, so only the text column
                // is updated.
                values.clear();
                values.put("text", sendingAttachmentText);
                cr.update(uri, values, "_id= ?", new String[] {
                    Long.toString(id)
                });

                // The attachment is queued until the transfer starts
                updateFileTransferStatus(cr, attachmentId,
                                         0);

                // The result comes from the private sender. It reports SUCCESS once the transfer
                // has been handed to Smack, before any bytes are sent.
                result = sendFileTransfer(attachmentId, recipient,
                                          attachmentFilePath, fileName, id);

            }
        }
        // Closed on every path. The cursor may be null or empty.
        CloseableUtils.safeClose(c);

        return result;
    }

    /**
     * Static, so other file-transfer code can update a status without this object. The attachment
     * id appears both in the URI and as a selection argument.
     */
    static void updateFileTransferStatus(final ContentResolver cr,
                                                 final long attachmentId,
                                                 int fileTransferStatus) {
        final Uri uri = ContentUris
                        .withAppendedId(IMProvider.ATTACHMENT_CONTENT_URI,
                                        attachmentId);
        final ContentValues values = new ContentValues(1);
        values.put("file_status", fileTransferStatus);
        cr.update(uri, values, "_id=?",
                  new String[] { Long.toString(attachmentId) });
    }

    /**
     * Acceptance is handled entirely by IMFileTransfer, using the offer cached in
     * fileTransferRequest.
     */
    @Override
    public ChatConnectionResult acceptFileTransfer(final long attachmentId) {
        return IMFileTransfer.acceptFileTransfer(context, attachmentId);
    }

    /**
     * Resends an attachment that is already stored, using the filename and path recorded with it.
     * Its status goes back to 0 before sending. When no attachment row exists for the item,
     * nothing happens and SUCCESS is returned.
     */
    @Override
    public ChatConnectionResult resendFileTransfer(final String recipient,
                                                   final long itemId) {
        ChatConnectionResult result = ChatConnectionResult.SUCCESS;
        // We need to get more info other than just the attachment URI so we
        // know more about the associated attachment
        final Uri attachmentUri = IMUtils.getAttachmentUriForIm(itemId);
        final ContentResolver cr = context.getContentResolver();
        final Cursor c = ManagedCursor.query(cr, attachmentUri, null);
        if (c != null) {
            if (c.moveToFirst()) {
                final long attachmentId = c.getLong(c
                                                    .getColumnIndex("_id"));
                // The stored external filename is offered to the peer, so the resend keeps the
                // name the file was first sent with.
                final String attachmentFilename = c
                                                  .getString(c
                                                             .getColumnIndex("external_filename"));
                final Uri attachmentUri2 = ContentUris
                                           .withAppendedId(IMProvider.ATTACHMENT_CONTENT_URI,
                                                           attachmentId);
                final String attachmentFilePath = IMProvider
                                                  .attachmentFilePath(context, attachmentUri2);

                updateFileTransferStatus(cr, attachmentId,
                                         0);

                result = sendFileTransfer(attachmentId, recipient,
                                          attachmentFilePath, attachmentFilename,
                                          itemId);
            }
            c.close();
        }
        return result;
    }

    /**
     * Log the parameters of the connection, prepended with the message.
     * @param message Message to prepend to the being-logged details
     * @param conn Connection to be logged
     */
    public void logConnection(final String message, final XMPPConnection conn) {
        // Assumes conn is an AndroidXMPPConnection, because it reads the configured host
        // addresses. A null connection is logged as such rather than skipped.
        if (conn != null) {
            log.i(message, ": ", conn.getHost(), ":", conn.getPort(), ", connID: ", conn.getConnectionID(), ", connected: ", conn.isConnected(),
                  ", server addresses: ", ((AndroidXMPPConnection) conn).getConfiguration().getHostAddresses(), ", connHash: ", conn.hashCode(), ", conn: ", conn);
        }
        else {
            log.i(message, ": no connection");
        }
    }

    /**
     * SIP, native SMS and MMS callbacks do not apply to this XMPP processor and are only logged if
     * reached.
     */
    @Override
    void onIncomingSipMessage(byte[] imdnBody, String senderUri, String recipientUri) {
        // This processor only speaks XMPP, so the SIP, native SMS and MMS hooks required by
        // IMProcessor only log a warning. No message is stored or acknowledged.
        log.w("onIncomingSipMessage is not handled by the XMPP IM processor");
    }

    @Override
    void onIncomingNativeSms(SmsMessage[] smsMessagesForThisMessage) {
        log.w("onIncomingNativeSms is not handled by the XMPP IM processor");
    }

    @Override
    void onSipResponse(String senderUri, String messageID, int statusCode, String warningText) {
        log.w("onSipResponse is not handled by the XMPP IM processor");
    }

    @Override
    void onNativeResponse(String destinationPhoneNumber, String conversationId, int resultCode) {
        log.w("onNativeResponse is not handled by the XMPP IM processor");
    }

    @Override
    void onMmsResponse(String fromUri, String toUri, String messageID, long msgID, int respStatus) {
        log.w("onMmsResponse is not handled by the XMPP IM processor");
    }

    @Override
    void onIncomingMms(Intent intent) {
        log.w("onIncomingMms is not handled by the XMPP IM processor");
    }
}
