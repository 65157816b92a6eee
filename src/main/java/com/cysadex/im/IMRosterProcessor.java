package com.cysadex.im;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cysadex.common.Constants;
import com.cysadex.common.ForegroundTracker;
import com.cysadex.common.ManagedCursor;
import com.cysadex.common.ToastDisplayer;
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.engine.AccountManagementInterface;
import com.cysadex.engine.AppService;
import com.cysadex.engine.EngineContextInterface;
import com.cysadex.favourites.interactor.UpdateFavouritePresenceUseCase;
import com.cysadex.groupcontacts.GroupContactManager;
import com.cysadex.im.frontend.IMHelper;
import com.cysadex.log.LogHasher;
import com.cysadex.log.Logger;
import com.cysadex.pjsip.PPSData;
import com.cysadex.pps.SipStore;
import com.cysadex.util.CloseableUtils;
import com.cysadex.util.FileUtils;
import com.cysadex.util.Strings;

import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;

import org.jivesoftware.smack.AndroidRoster;
import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.RosterListener;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.RosterPacket;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.ServiceDiscoveryManager;
import org.jivesoftware.smackx.packet.DiscoverInfo;
import org.jivesoftware.smackx.packet.Nick;
import org.jivesoftware.smackx.packet.VCard;
import org.koin.java.KoinJavaComponent;

/**
 * An instance of the XMPP protocol that processes the global roster.
 */
public class IMRosterProcessor implements RosterListener, PacketListener
{
    public static final String IM_CLEAR_IMAGE_CACHE_ACTION = "com.cysadex.im.action.CLEAR_IMAGE_CACHE"; //$NON-NLS-1$
    /**
     * These are matched exactly against the resource part of an available presence in
     * calculateEntryType: this value gives 2 and RESOURCE_LSM_NO_IM gives 3.
     */
    public static final String RESOURCE_LSM_WITH_IM = "aux_client"; //$NON-NLS-1$
    public static final String RESOURCE_LSM_NO_IM= "ext_client"; //$NON-NLS-1$

    private final SipStore sipStore = KoinJavaComponent.get(SipStore.class);
    private final ForegroundTracker foregroundTracker = KoinJavaComponent.get(ForegroundTracker.class);

    private static final Logger log = new Logger(IMRosterProcessor.class);

    private final EngineContextInterface context;
    /**
     * This is false until initializeRoster has read the local rows for the current connection.
     */
    private boolean mRosterInitialized;
    private Connection mConnection;
    private GroupChatManager mGroupChatManager;

    private final IMNotificationInterface mIMNotification;
    private final IMSystem imSystem;
    private final IMContactManager mIMContactManager; // allow us to tell UI if something changed for refresh

    private final UpdateFavouritePresenceUseCase updateFavouritePresenceUseCase;

    // Local context is needed to update the content provider
    public IMRosterProcessor(EngineContextInterface context, IMNotificationInterface notification,
            IMSystem imSystem, IMContactManager contactManager)
    {
        this.context = context;
        mIMNotification = notification;
        this.imSystem = imSystem;

        mIMContactManager = contactManager;

        updateFavouritePresenceUseCase = new UpdateFavouritePresenceUseCase();
    }

    public void onDestroy()
    {
        removeListeners();
    }

    private void removeListeners()
    {
        // This is null until setConnection has run, so onDestroy before any connection is a no-op.
        if(mConnection != null)
        {
            mConnection.getRoster().removeRosterListener(this);
            mConnection.removePacketListener(this);
        }
    }

    /*
     * called when Smack has a new connection
     */
    public void setConnection(Connection connection, GroupChatManager groupChatManager)
    {
        log.i("setConnection was: ", mConnection, // $NON-NLS-1$
                ", now: ", connection); // $NON-NLS-1$
        // Listeners are always removed before being re-added below, so passing the same connection
        // twice does not register them twice.
        removeListeners();
        // Only a different connection resets the flag. The same connection keeps it, so the next
        // entriesAdded stays incremental.
        if (connection != mConnection)
        {
            mRosterInitialized = false;
        }
        // The connection must be non-null, because getRoster is called on it immediately.
        mConnection = connection;
        mGroupChatManager = groupChatManager;
        // Listen out for changes to the roster
        mConnection.getRoster().addRosterListener(this);

        // In auto-accept mode smackInit sets accept_all and Smack answers subscription requests
        // itself, so processPacket is not registered.
        if (!imSystem.shouldAutoAcceptRosterEntries())
        {
            // Listen out for subscription requests - not needed when roster entries are auto-accepted
            mConnection.addPacketListener(this, new PacketTypeFilter(Presence.class));
        }
    }

    /*
     * Map the presence mode to a suitable value for storing at the content provider level.
     */
    private int mapPresenceMode(Presence.Mode presenceMode)
    {
        // Ordinals are stored, so reordering Presence.Mode changes the meaning of stored rows. A
        // null mode is stored as 0, the same value as the first constant's ordinal.
        return presenceMode != null?presenceMode.ordinal():0;
    }

    /*
     * Check if we need to request presence to complete a mutual subscription for the entry
     */
    private void checkMutualSubscription(RosterEntry rosterEntry)
    {
       // Type `from` means the contact receives our presence but we do not receive theirs. Sending
       // subscribe asks for theirs so that the subscription can become `both`. The check runs on
       // every processed entry, so a subscribe is sent again each time while the type stays
       // `from`.
       if (rosterEntry.getType() == RosterPacket.ItemType.from)
       {
            log.i("Automatically request presence for roster entry ", LogHasher.logHasher(rosterEntry.getUser())); //$NON-NLS-1$
            Presence presence = new Presence(Presence.Type.subscribe);
            presence.setTo(rosterEntry.getUser());
            mConnection.sendPacket(presence);
        }
    }

    /*
     * Walks the roster and repopulates the local roster entries. Local entries that are no longer
     * on the server roster are deleted.
     */
    private ArrayList<ContentProviderOperation> initializeRoster(Roster roster)
    {
        // The operations are returned, not applied, and the caller submits them as one batch.
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>(roster.getEntryCount());
        log.i("Initializing local roster for: ", mConnection, " with roster: ", roster); //$NON-NLS-1$ //$NON-NLS-2$

        Collection<RosterEntry> entries = roster.getEntries();

        // Find all the roster entries currently held locally so that we know what entries need to be inserted and what need updating
        ContentResolver resolver = context.getContentResolver();
        String[] projection = {"user"};
        Cursor cursor = ManagedCursor.query(resolver, IMProvider.ROSTER_CONTENT_URI, projection); //$NON-NLS-1$

        if (cursor != null)
        {
            // Cache all of these roster JIDs
            HashSet<String> localRosterEntries;
            try
            {
                localRosterEntries = new HashSet<String>(cursor.getCount());
                // Get all the entries in the cursor and cache them for later
                while (cursor.moveToNext())
                {
                    localRosterEntries.add(cursor.getString(0));
                }
            }
            finally
            {
                CloseableUtils.safeClose(cursor);
            }

            log.i("Server entries: ", entries.size(), ", client entries: ", localRosterEntries.size()); //$NON-NLS-1$ //$NON-NLS-2$
            // For each server roster entry check if we have a local roster entry, if we do then build an update operation otherwise build
            // an insert operation
            for (RosterEntry rosterEntry : entries)
            {
                String jid = rosterEntry.getUser();
                Presence presence = roster.getPresence(jid);
                // getFrom() may be a full JID. calculateEntryType reduces it to the bare JID.
                int entryType = calculateEntryType(presence.getFrom());
                boolean skiptoNext = false;

                // Entry type 1 is a multi-user chat room
                if (entryType == 1)
                {
                    if (!IMHelper.isGroupChatEnabled())
                    {
                        log.i("Not adding chat room as multi-user chat is disabled: ", jid);
                        skiptoNext = true;
                    }
                    else
                    {
                        mGroupChatManager.joinRoomFromRoster(jid);
                    }
                }

                if (!skiptoNext)
                {
                    if (localRosterEntries.contains(jid))
                    {
                        createUpdate(operations, jid, rosterEntry, presence, entryType);
                        // We won't touch this one again so get rid of it from the set now
                        localRosterEntries.remove(jid);
                    }
                    else
                    {
                        createAdd(operations, jid, rosterEntry, presence, entryType);
                    }
                    checkMutualSubscription(rosterEntry);
                }
            }

            // Any entries left in localRosterEntries are no longer on the server roster
            for (String jid : localRosterEntries)
            {
                if (GroupChatManager.isGroupChatRoomId(jid))
                {
                    mGroupChatManager.leaveRoom(jid, false);
                }
                operations.add(ContentProviderOperation.newDelete(IMUtils.getRosterUri(jid)).build());
            }

            // The flag is set once the local query succeeds, before the caller applies the batch,
            // so a failed applyBatch still leaves later entriesAdded calls on the incremental
            // path. A null cursor leaves it false, so the next entriesAdded retries the full sync.
            mRosterInitialized = true;
        }
        else
        {
            log.e("Failed to query local content provider for roster entries");
        }

        return operations;
    }

    /**
     * Works out the entry type from the contact's resources: 0 for none, 1 for a chat room,
     * 2 for "aux_client" (a client with IM enabled) and 3 for "ext_client" (no IM enabled).
     * Checking stops at the first available resource that is "ext_client" or unrecognised.
     */
    private int calculateEntryType(String address)
    {
        // The result comes from the last available presence examined. Unavailable presences are
        // skipped and leave it unchanged, so a contact with no available presence gets 0. Only 2
        // keeps the scan going. For example, aux_client then ext_client gives 3, and aux_client
        // then an unknown resource gives 0. The outcome therefore depends on the iterator's order.
        int result = 0;

        if (address != null)
        {
            if (GroupChatManager.isGroupChatRoomId(address))
            {
                // This is a chat room JID - not a user so don't treat is as a user
                result = 1;
            }
            else
            {
                // The bare JID is used so that every resource of the contact is examined, whatever
                // resource the address carried.
                String bareJid = IMUtils.bareJid(address);
                Roster roster = mConnection.getRoster();
                Iterator<Presence> presenceIterator = roster.getPresences(bareJid);
                while (presenceIterator.hasNext()) {
                    Presence presence = presenceIterator.next();
                    if (presence.getType() != Presence.Type.unavailable)
                    {
                        String resource = IMUtils.bareResource(presence.getFrom());
                        if (resource != null) {
                            if (resource.equals(IMRosterProcessor.RESOURCE_LSM_NO_IM)) {
                                result = 3;
                            } else if (resource.equals(IMRosterProcessor.RESOURCE_LSM_WITH_IM)) {
                                result = 2;
                            } else {
                                result = 0;
                            }
                        } else {
                            result = 0;
                        }
                    }
                    else
                    {
                        continue;
                    }
                    if ((result == 3) || (result == 0))
                    {
                        break;
                    }
                }
            }
        }

        return result;
    }

    /**
     * This writes the same columns as createAdd except "user", which identifies the row through
     * the URI. A null name is written as null.
     */
    private void createUpdate(ArrayList<ContentProviderOperation> operations, String jid, RosterEntry rosterEntry, Presence presence, int entryType)
    {
        operations.add(
                ContentProviderOperation.newUpdate(IMUtils.getRosterUri(jid))
                .withValue("name", rosterEntry.getName())
                .withValue("status", mapRosterItemStatus((rosterEntry.getStatus() == RosterPacket.ItemStatus.SUBSCRIPTION_PENDING)))
                .withValue("type", rosterEntry.getType().ordinal())
                .withValue("presence_type", presence.getType().ordinal())
                .withValue("presence_mode", mapPresenceMode(presence.getMode()))
                .withValue("presence_status", presence.getStatus())
                .withValue("entry_type", entryType)
                .build());
    }

    /**
     * "user" must be set on insert, because it is the column initializeRoster reads back to match
     * server entries.
     */
    private void createAdd(ArrayList<ContentProviderOperation> operations, String jid, RosterEntry rosterEntry, Presence presence, int entryType)
    {
        operations.add(
                ContentProviderOperation.newInsert(IMProvider.ROSTER_CONTENT_URI) //$NON-NLS-1$
                    .withValue("name", rosterEntry.getName())
                    .withValue("status", mapRosterItemStatus((rosterEntry.getStatus() == RosterPacket.ItemStatus.SUBSCRIPTION_PENDING)))
                    .withValue("type", rosterEntry.getType().ordinal())
                    .withValue("user", jid)
                    .withValue("presence_type", presence.getType().ordinal())
                    .withValue("presence_mode", mapPresenceMode(presence.getMode()))
                    .withValue("presence_status", presence.getStatus())
                    .withValue("entry_type", entryType)
                    .build());
    }

    @Override
    public void entriesAdded(Collection<String> addresses)
    {
        try
        {
            Roster roster = mConnection.getRoster();
            ArrayList<ContentProviderOperation> operations;
            // The first callback after a new connection ignores `addresses` and rebuilds the whole
            // local roster from the server.
            if (!mRosterInitialized)
            {
                // Initialize the roster with the current set of entries
                operations = initializeRoster(roster);
            }
            else
            {
                operations = new ArrayList<ContentProviderOperation>(addresses.size());
                log.i("Roster entriesAdded ", addresses.size()); //$NON-NLS-1$
                log.d("roster entry count ", roster.getEntryCount()); //$NON-NLS-1$
                for (String address : addresses)
                {
                    log.d("added " , LogHasher.logHasher(address)); //$NON-NLS-1$
                    // Any exception in this loop abandons the whole batch. Nothing is applied and
                    // no notification is shown, because the outer catch skips everything after it.
                    RosterEntry rosterEntry = roster.getEntry(address);
                    Presence presence = roster.getPresence(address);
                    int entryType = calculateEntryType(presence.getFrom());
                    boolean skipToNext = false;
                    log.d(" entry ", LogHasher.logHasher(rosterEntry.getName()),  // $NON-NLS-1$
                            " subscriptionPending=", (rosterEntry.getStatus() == RosterPacket.ItemStatus.SUBSCRIPTION_PENDING), " type=", rosterEntry.getType()); //$NON-NLS-1$ //$NON-NLS-2$

                    log.d(" presence ", presence, // $NON-NLS-1$
                            " type=", presence.getType(), // $NON-NLS-1$
                            " mode=", presence.getMode(), // $NON-NLS-1$
                            " status=", presence.getStatus(), // $NON-NLS-1$
                            " entryType=", entryType); // $NON-NLS-1$
                    // Entry type 1 is a multi-user chat room
                    if (entryType == 1)
                    {
                        if (!IMHelper.isGroupChatEnabled())
                        {
                            log.i("Not adding chat room as multi-user chat is disabled: ", address);
                            skipToNext = true;
                        }
                        else
                        {
                            mGroupChatManager.joinRoomFromRoster(address);
                        }
                    }

                    if (!skipToNext)
                    {
                        // Each address costs a provider query here, unlike the cached set used by
                        // initializeRoster.
                        if (IMUtils.hasRosterEntry(context, address))
                        {
                            createUpdate(operations, address, rosterEntry, presence, entryType);
                        }
                        else
                        {
                            createAdd(operations, address, rosterEntry, presence, entryType);
                        }
                        checkMutualSubscription(rosterEntry);
                    }
                    else
                    {
                        // Delete any roster entry if it exists for this MUC
                        operations.add(ContentProviderOperation.newDelete(IMUtils.getRosterUri(address)).build());
                    }
                    // Delete any roster requests for this JID
                    deleteRosterRequest(rosterEntry.getUser());
                }
            }





            try
            {
                // The authority string must match the provider that serves the IM URIs, or the
                // batch fails. A failed batch is logged, and the contact manager and notification
                // are still updated.
                ContentProviderResult[] results = context
                        .getContentResolver().applyBatch("com.cysadex.cp.Cable_Bahamas_Ltd_5126.im", operations); //$NON-NLS-1$
                IMUtils.logBatchUpdateResults(log, results);
            }
            catch (RemoteException | OperationApplicationException e)
            {
                log.exception("failed to add roster entries",e); //$NON-NLS-1$
            }

            // This runs after the batch so listeners see the updated rows.
            mIMContactManager.onChange(roster);
            mIMNotification.showRosterNotification(true);
        }
        catch (Throwable t)
        {
            log.exception("failed to add", t); //$NON-NLS-1$
        }
    }

    @Override
    public void entriesDeleted(Collection<String> addresses)
    {
        log.i("Roster entriesDeleted ", addresses.size()); //$NON-NLS-1$
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>(addresses.size());
        for (String address : addresses)
        {
            Uri rosterUri = IMUtils.getRosterUri(address);
            // Rooms are left before their rows are deleted. Deletion is unconditional for every
            // address.
            if (GroupChatManager.isGroupChatRoomId(address))
            {
                mGroupChatManager.leaveRoom(address, false);
            }

            log.i("deleted ", LogHasher.logHasher(address), // $NON-NLS-1$
                            " uri " , LogHasher.logHasher(rosterUri.toString()) ); //$NON-NLS-1$
            operations.add(ContentProviderOperation.newDelete(rosterUri).build());
        }

        try
        {
            ContentProviderResult[] results = context.getContentResolver()
                    .applyBatch("com.cysadex.cp.Cable_Bahamas_Ltd_5126.im", operations); //$NON-NLS-1$
            IMUtils.logBatchUpdateResults(log, results);
        }
        catch (RemoteException | OperationApplicationException e)
        {
            log.exception("failed to delete roster entries", e); //$NON-NLS-1$
        }


        mIMContactManager.onChange(mConnection.getRoster());
        mIMNotification.showRosterNotification(false);
    }

    @Override
    public void entriesUpdated(Collection<String> addresses)
    {
        log.i("Roster entriesUpdated ", addresses.size()); //$NON-NLS-1$
        try
        {
            ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>(addresses.size());
            Roster roster = mConnection.getRoster();

            for (String address : addresses)
            {
                log.d("updated ", LogHasher.logHasher(address)); //$NON-NLS-1$
                RosterEntry entry = roster.getEntry(address);
                log.d(" entry ", LogHasher.logHasher(entry.getName()),  // $NON-NLS-1$
                    " subscriptionPending=", (entry.getStatus() == RosterPacket.ItemStatus.SUBSCRIPTION_PENDING), " type=", entry.getType()); //$NON-NLS-1$ //$NON-NLS-2$

                // An update to a room entry triggers a rejoin whenever group chat is enabled.
                if (GroupChatManager.isGroupChatRoomId(address))
                {
                    // A group chat entry update signals that we are a member of the chat room, so
                    // re-join the room to keep the application state in sync with the roster.
                    if (IMHelper.isGroupChatEnabled())
                    {
                        mGroupChatManager.joinRoomFromRoster(address);
                    }
                    else
                    {
                        log.i("Not rejoining chat room as multi-user chat is disabled: ", address);
                    }
                }

                String name = entry.getName();
                log.i("Entry updated: ", LogHasher.logHasher(address), // $NON-NLS-1$
                                " ", LogHasher.logHasher(name)); // $NON-NLS-1$
                // Only status, type and name are written. Presence columns are left to
                // presenceChanged. Name is added only when non-null, so an update without a name
                // keeps the stored one.
                ContentProviderOperation.Builder operationBuilder = ContentProviderOperation.newUpdate(IMUtils.getRosterUri(address)).withValue("status", mapRosterItemStatus((entry.getStatus() == RosterPacket.ItemStatus.SUBSCRIPTION_PENDING))).withValue("type", entry.getType().ordinal());
                if (name != null)
                {
                    operationBuilder.withValue("name", name);
                }
                operations.add(operationBuilder.build());

                // Check if we need to request presence to complete a mutual subscription for the entry
                checkMutualSubscription(entry);
            }

            try
            {
                ContentProviderResult[] results = context.getContentResolver().applyBatch("com.cysadex.cp.Cable_Bahamas_Ltd_5126.im", operations); //$NON-NLS-1$
                IMUtils.logBatchUpdateResults(log, results);
            }
            catch (RemoteException | OperationApplicationException e)
            {
                log.exception("failed to update roster entries",e); //$NON-NLS-1$
            }

            mIMContactManager.onChange(roster);
        }
        catch (Exception e)
        {
            log.w("failed to update roster entries", e); //$NON-NLS-1$
        }
        // This is outside the try, so the notification is shown even when the update failed.
        mIMNotification.showRosterNotification(true);
    }

    /*
     * When we have multiple presence statuses for a single user, this selects the one with the
     * "greatest" presence level
     */
    private Presence getBestPresence(String jid)
    {
        Roster roster = mConnection.getRoster();
        Iterator<Presence> presenceIterator = roster.getPresences(jid);

        Presence bestPresence = null;

        if (presenceIterator != null)
        {

            StringBuilder logMessage = new StringBuilder();
            int bestPresenceRank = -1;

            while (presenceIterator.hasNext())
            {
                Presence presence = presenceIterator.next();
                PresenceLevel presenceLevel = IMUtils.mapPresence(
                        presence.getType(),
                        presence.getMode(),
                        presence.getStatus());

                // Rank the levels from undefined (lowest) to do-not-disturb (highest)
                int presenceRank;
                if (presenceLevel == PresenceLevel.PRESENCE_UNDEFINED)
                    presenceRank = 0;
                else if (presenceLevel == PresenceLevel.PRESENCE_OFFLINE)
                    presenceRank = 1;
                else if (presenceLevel == PresenceLevel.PRESENCE_AWAY)
                    presenceRank = 2;
                else if (presenceLevel == PresenceLevel.PRESENCE_ONLINE)
                    presenceRank = 3;
                else if (presenceLevel == PresenceLevel.PRESENCE_MEETING)
                    presenceRank = 4;
                else if (presenceLevel == PresenceLevel.PRESENCE_ONPHONE)
                    presenceRank = 5;
                else if (presenceLevel == PresenceLevel.PRESENCE_BUSY)
                    presenceRank = 6;
                else if (presenceLevel == PresenceLevel.PRESENCE_DND)
                    presenceRank = 7;
                else
                    presenceRank = -1;

                if (logMessage.length() > 0)
                {
                    logMessage.append(", ");
                }
                logMessage.append(presenceLevel);

                // The comparison is strict (>), so a later presence of equal rank does not replace
                // an earlier one.
                if (presenceRank > bestPresenceRank)
                {
                    bestPresenceRank = presenceRank;
                    bestPresence = presence;
                }
            }

            log.i("Selected presence ", bestPresence, " for ", LogHasher.logHasher(jid), " from ", logMessage);

        }

        return bestPresence;
    }

    @Override
    public void presenceChanged(Presence presenceReceived)
    {
        log.d("Updating presence"); // $NON-NLS-1$

        try {
            String from = presenceReceived.getFrom();

            // Presences from chat rooms are ignored entirely, and no row is updated for them.
            if (!GroupChatManager.isGroupChatRoomId(from))
            {
                String jid = StringUtils.parseBareAddress(from);
                Presence presence = getBestPresence(from);

                int entryType = calculateEntryType(jid);

                PresenceLevel presenceLevel = IMUtils.mapPresence(
                        presence.getType(),
                        presence.getMode(),
                        presence.getStatus());

                // The same presence can map to different levels depending on the entry type.
                int presence_level = presenceLevel.getLevel(entryType);

                // The resource is stripped, e.g. "user@host/res" becomes "user@host". The call is
                // fire-and-forget on the IO scheduler, and onErrorComplete keeps a favourites
                // failure from affecting the roster update.
                updateFavouritePresenceUseCase.execute(from.split("/")[0], presence_level)
                        .subscribeOn(Schedulers.io())
                        .onErrorComplete()
                        .subscribe();

                // The 7 is only an initial capacity hint, and more keys may be added below.
                ContentValues values = new ContentValues(7);
                values.put("entry_type", entryType);
                values.put("presence_type", presence.getType().ordinal());
                values.put("presence_mode", mapPresenceMode(presence.getMode()));
                values.put("presence_status", presence.getStatus());

                PacketExtension vcardUpdate = presenceReceived.getExtension("vcard-temp:x:update");
                // Avatars are fetched only while the app is in the foreground. In the background
                // only the presence columns are written, and a missing hash is retried on a later
                // presence.
                if (foregroundTracker.isForeground()) {
                    String chatAvatarHash = IMUtils.getChatContactAvatarHash(context, jid);

                    // if we get a vcard update notification or we don't have an avatar hash for this user,
                    // attempt to retrieve the vcard information via the smack api
                    if (vcardUpdate != null || Strings.isEmpty(chatAvatarHash)) {
                        log.d("Try updating avatar for ", LogHasher.logHasher(jid));
                        try {
                            VCard vCard = new VCard();
                            vCard.load(mConnection, jid);

                            String avatarHash = vCard.getAvatarHash();

                            if (vcardUpdate != null) {
                                // If the vCard update carries a hash in its "photo" element, use that instead.
                                DefaultPacketExtension defaultPacketExtension = (DefaultPacketExtension) vcardUpdate;
                                avatarHash = defaultPacketExtension.getValue("photo");

                            }

                            // An equal or empty hash writes neither the name nor the avatar, so
                            // the FN field is only applied alongside an avatar change.
                            if (avatarHash != null &&  !avatarHash.isEmpty() && !avatarHash.equals(chatAvatarHash)) {

                                // new or updated vcard, update the vcard to this manager and notify listeners
                                String fullName = vCard.getField("FN"); // $NON-NLS-1$
                                if (!Strings.isEmpty(fullName))
                                {
                                    values.put("name", fullName);
                                }

                                byte[] avatar = vCard.getAvatar();
                                if (avatar != null && (avatar.length == 0)) {
                                    // Treat an empty byte array the same as no avatar
                                    log.i("No avatar in state ", presence);
                                    avatar = null;
                                }

                                // Get the cached avatar hash string
                                String currentAvatarHash = Constants.getString("avatarHash", "");

                                // Get the avatar userJid without resource part like "userJid@hostname"
                                String avatarJid = StringUtils.parseBareAddress(mConnection.getUser());

                                // Only save the avatar to file (overwriting the previous one) if it is the
                                // logged-in user's own avatar and it differs from the one saved previously.
                                if (avatarJid.equals(jid) && !avatarHash.equals(currentAvatarHash))
                                {

                                    // Write binary data to the file and save the updated profile image path
                                    File avatarFile = FileUtils.writeToFile(avatar,
                                            context.getFilesDir().toString() + Arrays.hashCode(avatar));
                                    Constants.putString("avatarPath", avatarFile.toString());

                                    // Store the new avatar hash in SharedPrefs so that the user's own avatar
                                    // is not reloaded after it is initially loaded.
                                    Constants.putString("avatarHash", avatarHash);
                                }

                                // A null avatar (absent or emptied above) is stored as null and
                                // clears any earlier image.
                                values.put("avatar", avatar);

                                // Also remember the hash so that we know whether we have the latest image
                                values.put("avatar_hash", avatarHash);
                                mIMContactManager.onReceiveAvatar(jid, avatar);

                                // Ask the UI to throw away any cached images so we update the display of
                                // avatars used in notifications etc...
                                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(IM_CLEAR_IMAGE_CACHE_ACTION));
                            }
                        } catch (XMPPException e) {
                            String message = e.getMessage();
                            // The match is on the message text, and a "503" in it is treated as
                            // the contact having no avatar.
                            if (message != null && message.contains("503")) {
                                log.i("No avatar availble for user ", LogHasher.logHasher(jid));
                            }
                            else {
                                log.e("XMPP Error fetching avatar: ", message);
                            }
                        } catch (Exception e) {
                            // This also covers a vCard update extension that is not a
                            // DefaultPacketExtension. The presence columns are still written
                            // below.
                            log.e("Failed to compare hash ", e.getMessage());
                        }
                    }
                }

                Uri uri = IMUtils.getRosterUri(from);
                ContentResolver resolver = context.getContentResolver();
                // This only updates an existing row. If there is no roster row for the address,
                // nothing is inserted and rows is 0.
                int rows = resolver.update(uri, values, null, null);
                log.d("presenceChanged - updated ", rows); //$NON-NLS-1$
            }
        }
        catch (Exception e)
        {
            log.exception("error handling presence change", e); //$NON-NLS-1$
        }
    }

    /**
     * Apply the new avatar data
     */
    public void changeAvatar(File imageFile) throws XMPPException, MalformedURLException {
        // The existing vCard is loaded so that saving keeps its other fields. After a 503 the save
        // starts from an empty vCard. Any other error propagates and nothing is saved or sent.
        VCard vCard = new VCard();
        try {
            log.i("Attempt to load vCard from server");
            vCard.load(mConnection);
        }
        catch (XMPPException e) {
            if (e.getXMPPError().getCode() == 503) {
                // A 503 is tolerated - just log and continue with a new vCard
                log.i("Received a 503 error code from the XMPP server");
            }
            else {
                log.i("Received an XMPP error code from the server that wasn't a 503");
                throw e;
            }
        }

        vCard.setAvatar(imageFile.toURL());

        // Advertise the new avatar hash in a vcard-temp:x:update extension
        DefaultPacketExtension updateExtension = new DefaultPacketExtension("x", "vcard-temp:x:update");
        // The hash is read after setAvatar so that it reflects the new image.
        updateExtension.setValue("photo", vCard.getAvatarHash());
        vCard.addExtension(updateExtension);

        // The vCard is saved before the presence is sent, so a contact reacting to the new hash
        // fetches the new image.
        vCard.save(mConnection);

        Presence presence = new Presence(Presence.Type.available);
        presence.addExtension(updateExtension);
        mConnection.sendPacket(presence);
    }

    /*
     * Remove a user from your roster. This may result in their presence state changing as well.
     */
    public ChatConnectionResult removeFromRoster(String address)
    {
        log.i("removeFromRoster " , LogHasher.logHasher(address)); //$NON-NLS-1$
        ChatConnectionResult result = ChatConnectionResult.SUCCESS;
        if (mConnection != null)
        {
            // Clear the roster
            Roster roster = mConnection.getRoster();
            RosterEntry entry = roster.getEntry(address);

            try
            {
                // A missing Smack entry is not an error, and the local rows are still deleted.
                if (entry != null)
                {
                    roster.removeEntry(entry);
                }

                // Also remove from content provider in order that we clear our Roster in Roster lists etc...

                ContentResolver resolver = context.getContentResolver();
                Uri uri = IMUtils.getRosterUri(address);
                // The local deletes run only if removeEntry did not throw.
                int rows = resolver.delete(uri, null, null);
                log.d("removeFromRoster ", LogHasher.logHasher(uri.toString()) , " deleted ", rows); //$NON-NLS-1$

                // we need to delete all the chat messages as well
                uri = IMUtils.getChatUriForConversation(address);
                rows = resolver.delete(uri, null, null);
                log.d("removeFromRoster chats ", LogHasher.logHasher(uri.toString()) , " deleted ", rows); //$NON-NLS-1$ //$NON-NLS-2$
            }
            catch (Exception e)
            {
                // ad-hoc exceptions thrown by smack
                log.i("Failed to remove roster entry for ", LogHasher.logHasher(address), e); //$NON-NLS-1$
                result = ChatConnectionResult.ERROR_UNABLE_TO_CONTACT_SERVER;
            }
        }
        else
        {
            log.w("Unable to remove ", LogHasher.logHasher(address), " from the roster due to no connection"); //$NON-NLS-1$ //$NON-NLS-2$
            result = ChatConnectionResult.ERROR_UNABLE_TO_CONTACT_SERVER;
        }

        // The notification refresh and group contact removal run whatever the result, even without
        // a connection.
        mIMNotification.showRosterNotification(false);
        GroupContactManager.removeContactFromAllGroupContacts(context, address);
        return result;
    }

    /*
     * Smack initialisation to do with roster mode
     */
    public void smackInit()
    {
        // Unless roster entries are auto-accepted, subscription requests are handled manually so
        // that we receive them.
        Roster.setDefaultSubscriptionMode(imSystem.shouldAutoAcceptRosterEntries() ? Roster.SubscriptionMode.accept_all : Roster.SubscriptionMode.manual);
    }

    /*
     * Respond to a request to subscribe. On accept this also adds the user to the local roster where needed.
     */
    private void respondToSubscription(boolean accept, String remoteJid, String nick)
    {
        Roster roster = mConnection.getRoster();
        RosterEntry entry = roster.getEntry(remoteJid);

        // Only add to the roster on accept, and only if:
        //    1) this is a new entry, or
        //    2) the new nick is non-empty and the old one was empty

        if (accept && (   entry == null ||                                       // adding a new entry
                         (!Strings.isEmpty(nick) &&                              // the new nick is a non-empty string AND
                           Strings.isEmpty(entry.getName()))))                   // the old one was empty
        {
            addToRoster(remoteJid, nick, false);
        }

        // The reply is sent even when the roster add failed, because addToRoster reports failure
        // by return value rather than by throwing.
        sendPresence(remoteJid, accept ? Presence.Type.subscribed : Presence.Type.unsubscribed);
    }

    /**
     * Send a presence packet to an XMPP contact
     */
    private void sendPresence(String remoteJid, Presence.Type type)
    {
        Presence presence = new Presence(type);
        presence.setTo(remoteJid);
        mConnection.sendPacket(presence);
    }

    /*
     * Add a request to subscribe to the roster
     */
    private void addRosterRequest(String address, String nick)
    {
        // Check if we have this person in our roster and if so then there is no need for a UI element
        Roster roster = mConnection.getRoster();
        if (roster.contains(address))
        {
            // Already in the roster
            log.i("roster already contains ", LogHasher.logHasher(address)); //$NON-NLS-1$
        }
        else
        {
            // Look for an existing unacknowledged roster request (type 2) from this address

            ContentResolver contentResolver = context.getContentResolver();
            Uri uri = IMUtils.getChatUriForConversation(address);
            String[] projection = new String[] { "remote_jid", "dir",
                    "type", "acked"};
            String selection = "remote_jid = ? AND dir = '2' AND type = '2' AND acked = '0'";
            // A null cursor falls into the else branch, so the request is logged as repeated and
            // nothing is stored.
            try (Cursor cursor = ManagedCursor.query(contentResolver, uri, projection, selection, new String[] {address}, null))
            {
                if (cursor != null && cursor.getCount() == 0)
                {
                    log.i("Got new roster request for jid ", LogHasher.logHasher(address)); //$NON-NLS-1$
                    ContentValues values = new ContentValues(6);
                    values.put("remote_jid", address);
                    values.put("conversation_id", address);
                    values.put("dir", 2);
                    values.put("date", System.currentTimeMillis());
                    values.put("type", 2);
                    values.put("acked", 0);
                    values.put("nick", nick);
                    // An earlier type 2 row in this conversation, even an acknowledged one, is
                    // reused and refreshed instead of duplicated. Insert happens only when none
                    // exists.
                    int updated = context.getContentResolver().update(uri, values, "type = 2", null);
                    if (updated == 0)
                    {
                        // No existing request updated, so we need to insert a new one.
                        context.getContentResolver().insert(uri, values);
                    }
                }
                else
                {
                    log.i("Got repeated roster request for jid ", LogHasher.logHasher(address)); //$NON-NLS-1$
                }
            }
        }
    }

    /*
     * Remove a request to subscribe to the roster
     */
    private void deleteRosterRequest(String address)
    {
        // Delete the roster request so we don't see the offer again
        if (!GroupChatManager.isGroupChatRoomId(address))
        {
            log.i("deleteRosterRequest for: ", LogHasher.logHasher(address)); //$NON-NLS-1$
            // This deletes every type 2 row in the conversation. The notification refreshes only
            // when something was removed.
            int deleted = context.getContentResolver().delete(IMUtils.getChatUriForConversation(address), "type=?", new String[] {String.valueOf(2)}); //$NON-NLS-1$
            if (deleted != 0)
            {
                mIMNotification.showRosterNotification(false);
            }
        }
    }

    /*
     * Process subscription requests in the roster.
     */
    @Override
    public void processPacket(Packet packet)
    {
        // The cast holds because this listener is registered with a Presence type filter.
        Presence presence = (Presence) packet;
        String from = presence.getFrom();
        PacketExtension ext = presence.getExtension("nick", "http://jabber.org/protocol/nick"); //$NON-NLS-1$ //$NON-NLS-2$
        // The nick is null when the request carries no nick extension.
        String nick = ext instanceof Nick?((Nick)ext).getName():null;

        Presence.Type type = presence.getType();
        if (type == Presence.Type.subscribe)
        {
            // We've received a new request.

            // Check if we're in the same domain and if we are then auto-accept otherwise put
            // the request into a roster request inbox and signal that to the UI.

            PPSData ppsData = sipStore.getPPSData();
            // Auto-accept needs both the provisioning method check and a sender ending in "@" plus
            // the IM domain.
            boolean autoAccept = (IMHelper.isCommPortalProvisioningMethod(ppsData) && from.endsWith("@" + ppsData.imDomain)); //$NON-NLS-1$

            if (autoAccept)
            {
                log.i("Auto accepting roster request in same domain ", LogHasher.logHasher(from));
                try
                {
                    respondToSubscription(true, from, nick);
                }
                catch (Exception e)
                {
                    log.exception("failed to accept roster request",e); //$NON-NLS-1$
                }
            }
            else
            {
                log.i("add roster request " , LogHasher.logHasher(from)); //$NON-NLS-1$
                addRosterRequest(from, nick);
                mIMNotification.showRosterNotification(true);
            }
        }
        else if (type == Presence.Type.unsubscribe)
        {
            log.i("remove roster request " , LogHasher.logHasher(from)); //$NON-NLS-1$

            // Tell the user's device that they are no longer subscribed and they are to be removed from their
            // client-side roster
            sendPresence(from, Presence.Type.unsubscribed);

            // Remove any roster requests for this user
            deleteRosterRequest(from);

            // Remove user from the local roster
            removeFromRoster(from);

            // remove the conversation
            context.startService(new Intent(context, AppService.class)
                                .setAction("com.cysadex.cp.Cable_Bahamas_Ltd_5126.im.action.DELETE_CONVERSATION")
                                .putExtra("conversation ids", new String[]{from}));

            mIMNotification.showRosterNotification(false);
        }
        // When we get presence unsubscribed, it means the jid you requested has declined your request; a warning, not error, so no need to alert user
        else if ( (type == Presence.Type.subscribed) || (type == Presence.Type.unsubscribed) )
        {
            Roster roster = mConnection.getRoster();
            RosterEntry entry = roster.getEntry(from);

            if (entry != null)
            {
                RosterPacket.ItemType itemType = entry.getType();
                boolean isSubscribed = type == Presence.Type.subscribed;

                // Check that the type of the received message matches the type of the current subscription state
                // they match if (we're already accepted) or (we're already rejected)
                // If the subscription states match, then simply ignore the message as there's no further action required
                if ( isSubscribed && (itemType == RosterPacket.ItemType.both)  ||  !isSubscribed &&  (itemType == RosterPacket.ItemType.none))
                {
                    log.i("Already have matching mutual subscription state of ", isSubscribed?"subscribed":"not subscribed", " with ", LogHasher.logHasher(from)); //$NON-NLS-1$ //$NON-NLS-2$
                }
                else
                {
                    // Echo the same subscription state back so that both sides match
                    log.i("Making subscription state with ", LogHasher.logHasher(from), " match, state currently ", itemType); //$NON-NLS-1$ //$NON-NLS-2$
                    sendPresence(from, type);
                }

            }
            else
            {
                log.w("Failed to find roster entry for ", LogHasher.logHasher(from)); //$NON-NLS-1$
            }
        }
        else if (type == Presence.Type.error)
        {
            // An error presence, for example in response to a subscription response; notify the user.
            XMPPError error = presence.getError();
            log.w("Error detected in presence request ", error); //$NON-NLS-1$
            new ToastDisplayer(context).showToast(R.string.chat_roster_error, error.toString(), 0);

            // Only CANCEL errors clear the pending request. Other error types leave it in place.
            if (error.getType() == XMPPError.Type.CANCEL)
            {
                log.i("Cancel presence subscription for ", LogHasher.logHasher(from));
                deleteRosterRequest(from);
            }
        }
    }

    /*
     * Send a response to a request to add to your roster.
     */
    public ChatConnectionResult sendRosterResponse(Bundle args)
    {
        ChatConnectionResult result = ChatConnectionResult.SUCCESS;
        String remoteJid = args.getString("remote jid");
        String nick = args.getString("nick");
        // A missing "response" key reads as false, so the response is treated as a reject.
        boolean accept = args.getBoolean("response");

        log.i("sendRosterResponse accept:", accept); //$NON-NLS-1$

        try
        {
            respondToSubscription(accept, remoteJid, nick);

            // Now remove the roster request as we've responded
            deleteRosterRequest(remoteJid);
        }
        catch (Exception e)
        {
            result = ChatConnectionResult.ERROR_UNABLE_TO_CONTACT_SERVER;
        }

        return result;
    }

    /*
     * Add a user to the local roster and performs a roster add operation with the jid
     * for associating an alias with a jid
     */
    public ChatConnectionResult addToRoster(String address, String alias, boolean request)
    {
        log.i("addToRoster " , LogHasher.logHasher(address), " as ", LogHasher.logHasher(alias)); //$NON-NLS-1$ //$NON-NLS-2$

        ChatConnectionResult result = ChatConnectionResult.SUCCESS;
        if (mConnection != null)
        {
            Roster roster = mConnection.getRoster();

            // get a nickname for the chat contact
            String nick;
            // With no alias, the local part is used, e.g. "user@host" becomes "user".
            if(Strings.isEmpty(alias))
            {
                nick = StringUtils.parseName(address);
            }
            else
            {
                nick = alias;
            }

            RosterEntry entry = roster.getEntry(address);
            // Only act if Smack doesn't already have the entry with this name
            if (entry == null || !nick.equals(entry.getName()))
            {
                try
                {
                    if (entry != null)
                    {
                        entry.setName(nick);
                        log.i("Set ", LogHasher.logHasher(nick), " in the roster for ", LogHasher.logHasher(address));
                    }
                    else
                    {
                        // the Account Management Interface may not be set up
                        String displayName = null;
                        // displayName stays null when no account management interface is
                        // available.
                        AccountManagementInterface accountManagementInterface = context.getAccountManagementInterface();
                        if (accountManagementInterface != null) {
                            displayName = accountManagementInterface.getDisplayName();
                        }
                        ((AndroidRoster) roster).createEntry(address, nick, null, displayName, request);
                        log.i("Added ", LogHasher.logHasher(address), " to the roster as ", LogHasher.logHasher(nick)); //$NON-NLS-1$ //$NON-NLS-2$
                    }

                }
                catch (Exception e)
                {
                    // ad-hoc exceptions thrown by smack
                    log.w("Failed to add roster entry for ", LogHasher.logHasher(address), // $NON-NLS-1$
                            " " , // $NON-NLS-1$
                            " as " , LogHasher.logHasher(nick), " due to ", e); //$NON-NLS-1$ //$NON-NLS-2$
                    result = ChatConnectionResult.ERROR_UNABLE_TO_CONTACT_SERVER;
                }

            }

            // No local roster insert here; the roster listener picks up the change from Smack.
        }
        else
        {
            log.w("Unable to add ", LogHasher.logHasher(address), " to the roster as ", LogHasher.logHasher(alias), " due to no connection"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            result = ChatConnectionResult.ERROR_UNABLE_TO_CONTACT_SERVER;
        }
        return result;
    }

    /*
     * Roster requests have been seen by user so update the content provider to ack them.
     */
    public void acknowledgeRosterRequests()
    {
        // ack the roster requests
        ContentValues values = new ContentValues(1);
        values.put("acked", 1);
        // This acknowledges pending requests across all conversations at once.
        context.getContentResolver().update(IMProvider.CONVERSATION_CONTENT_URI, values, "acked = 0 and type = 2", null);

        mIMNotification.showRosterNotification(false);
    }

    /*
     * Given the remote party jid which is a bare jid (with no resource) then go through the roster to find out
     * which resource, if any, supports the file transfer extension.
     */
    String findFileTransferResource(String remoteJid, String resourceFrom)
    {
        log.i("findFileTransferResource remoteJid: " , LogHasher.logHasher(remoteJid), ", preferred: ", resourceFrom); //$NON-NLS-1$ //$NON-NLS-2$
        String userIdToSendTo = remoteJid;

        ServiceDiscoveryManager sdm = ServiceDiscoveryManager.getInstanceFor(mConnection);
        // With no discovery manager the bare JID is returned unchanged.
        if (sdm == null)
        {
            log.e("SDM for ", mConnection, " was null"); //$NON-NLS-1$
        }
        else if (resourceFrom != null && supportsFileTransfer(resourceFrom, sdm))
        {
            // Fast path - the preferred resource supports file transfer
            log.i("Preferred resource supports file transfer");
            userIdToSendTo = resourceFrom;
        }
        else
        {
            // Go through the roster to find the presence information of this contact
            Roster roster = mConnection.getRoster();
            Iterator<Presence> presenceIterator = roster.getPresences(remoteJid);

            if (presenceIterator != null)
            {
                // for logging purposes calculate the presence information of the contact and append to a string builder
                StringBuilder sb = new StringBuilder("Presences for " + remoteJid + ":");
                // This starts as the bare JID, so a contact with no presences yields the bare JID.
                String resource = remoteJid;
                while (presenceIterator.hasNext())
                {
                    Presence presence = presenceIterator.next();
                    sb.append("\n  " + presence.getFrom() + " : " + presence.getType());
                    resource = presence.getFrom();
                    if (supportsFileTransfer(resource, sdm))
                    {
                        break;
                    }
                }

                log.i(sb.toString());
                // Falls back to the last resource checked if none supports file transfer
                userIdToSendTo = resource;
            }
        }
        log.i(TextUtils.equals(userIdToSendTo, remoteJid) ? "Found no resources that support file transfer, returning " : "Returning best resource for file transfer: " , userIdToSendTo);

        return userIdToSendTo;
    }

    private boolean supportsFileTransfer(String resource, ServiceDiscoveryManager sdm)
    {
        boolean result = false;
        try
        {
            // Check the resource advertises both stream initiation and the file transfer profile
            DiscoverInfo discoverInfo = sdm.discoverInfo(resource);
            log.i("Discovered info for ", LogHasher.logHasher(resource), ":\n  ", discoverInfo.toXML());

            if ( discoverInfo.containsFeature("http://jabber.org/protocol/si") && discoverInfo.containsFeature("http://jabber.org/protocol/si/profile/file-transfer"))
            {
               result = true;
            }
            else
            {
               log.d("Resource ", LogHasher.logHasher(resource), " does not support file transfer");
            }

        }
        catch (XMPPException e)
        {
            log.e("Failed to get info for ", LogHasher.logHasher(resource), " ", e);
        }
        return result;
    }

    /*
     * Map from our definitions of roster status to those as seen in the platform
     */
    private int mapRosterItemStatus(boolean subscriptionPending)
    {
        // Pending subscriptions are stored as 1, all others as 0.
        return subscriptionPending ? 1 : 0;
    }
}
