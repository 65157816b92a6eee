package com.cysadex.global.frontend;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;

import com.cysadex.common.MaxMultiLocalBroadcastReceiver;
import com.cysadex.common.Uris;
import com.cysadex.log.Logger;

/**
 * This class changes the badge on the app icon. The badge shows the count given by the
 * BadgeNumberChanger, and is updated whenever voicemails, missed calls or IM notifications change.
 */
public abstract class Badger
{
    private static final Logger log = new Logger(Badger.class);

    private final BadgeNumberChanger badgeNumberChanger;

    private final VoicemailsChangedReceiver voicemailsChangedReceiver;
    private final MissedCallsChangedReceiver missedCallsChangedReceiver;
    private final IMNotificationsChangedReceiver imNotificationsChangedReceiver;

    private final String badgeName;

    /**
     * True from scheduling an update task until that task starts running, so a burst of change
     * broadcasts in that window produces only one task.
     */
    private boolean pendingChange;
    private final Object pendingChangeLock = new Object();

    private int badgeCount;
    private final Object badgeCountLock = new Object();

    /**
     * Guarded by pendingChangeLock. The task sets it back to null itself once its background work
     * is done.
     */
    private UpdateBadgeCount runningUpdate;

    // Sets the count shown on the badge
    protected abstract void setBadgeCount(int finalCount);

    /**
     * The receivers are registered here and stay registered until onDestroy, so every instance
     * must be destroyed to stop receiving broadcasts.
     */
    public Badger(BadgeNumberChanger badgeNumberChanger, String badgeName)
    {
        log.i("Construct badge:", badgeName);
        this.badgeNumberChanger = badgeNumberChanger;
        this.badgeName = badgeName;

        voicemailsChangedReceiver = new VoicemailsChangedReceiver();
        voicemailsChangedReceiver.register();
        missedCallsChangedReceiver = new MissedCallsChangedReceiver();
        missedCallsChangedReceiver.register();
        imNotificationsChangedReceiver = new IMNotificationsChangedReceiver();
        imNotificationsChangedReceiver.register();
        // Update the badge when initialized
        updateBadge();
    }

    public void onDestroy()
    {
        if (voicemailsChangedReceiver != null)
        {
            voicemailsChangedReceiver.unregister();
        }
        if (missedCallsChangedReceiver != null)
        {
            missedCallsChangedReceiver.unregister();
        }
        if (imNotificationsChangedReceiver != null)
        {
            imNotificationsChangedReceiver.unregister();
        }
    }

    private void updateBadge()
    { showBadge(); }

    /**
     * Update the badge. If an update is already scheduled then don't schedule another one
     */
    private void showBadge()
    {
        // This logs the last count stored, not the one the scheduled update is about to fetch.
        log.i("Show badge:", this.badgeName, ", count:", this.badgeCount);

        // if pendingChange is false then an update is not scheduled, so schedule one
        synchronized (pendingChangeLock)
        {
            if (!pendingChange)
            {
                pendingChange = true;

                // If there is a currently running update then cancel it, letting it finish
                // its work, so that only the new update sets the badge count
                if (runningUpdate != null)
                {
                    // cancel(false) does not interrupt the old task, so it still calls
                    // getBadgeCount. Its isCancelled check stops it from storing the count, and a
                    // cancelled AsyncTask gets onCancelled instead of onPostExecute, so it never
                    // sets the badge.
                    runningUpdate.cancel(false);
                }

                runningUpdate = new UpdateBadgeCount();
                runningUpdate.execute();
            }
        }
    }

    private class UpdateBadgeCount extends AsyncTask<Void, Void, Void>
    {
        @Override
        protected Void doInBackground(Void... params)
        {
            // It's ok if this is set before we actually read the badge count, it's just protecting
            // us from concurrent execution of this task
            synchronized (pendingChangeLock)
            {
                // The flag is cleared before the count is read. A change that arrives during the
                // read schedules a fresh task instead of being absorbed into this one, so the
                // later change is not lost.
                pendingChange = false;
            }

            // Get the badge count, then set the badge with it
            int count = badgeNumberChanger.getBadgeCount();

            // A task replaced while it was reading still fetched a count, but it must not
            // overwrite the one the newer task stores.
            if (!isCancelled())
            {
                synchronized (badgeCountLock)
                {
                    badgeCount = count;
                }
            }

            synchronized (pendingChangeLock)
            {
                runningUpdate = null;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            int finalCount;
            synchronized (badgeCountLock)
            {
                // This runs on the main thread while badgeCount is written from the background
                // thread, hence the lock. setBadgeCount is always called on the main thread.
                finalCount = badgeCount;
            }
            setBadgeCount(finalCount);
        }
    }

    private class VoicemailsChangedReceiver extends UpdateBadgeReceiver
    {
        @Override
        protected IntentFilter getIntentFilter()
        {
            IntentFilter filter = new IntentFilter("com.cysadex.cp.Cable_Bahamas_Ltd_5126.MESSAGES_CHANGED");
            // With a scheme and authority set, only MESSAGES_CHANGED intents whose data URI
            // matches the content URI are received. The same action sent without data does not
            // match.
            filter.addDataScheme(Uris.CONTENT_URI.getScheme());
            filter.addDataAuthority(Uris.CONTENT_URI.getAuthority(), null);
            return filter;
        }

        public VoicemailsChangedReceiver()
        {
            super("Voicemails changed broadcast received");
        }
    }

    private class MissedCallsChangedReceiver extends UpdateBadgeReceiver
    {
        @Override
        protected IntentFilter getIntentFilter()
        {
            return new IntentFilter("com.cysadex.cp.Cable_Bahamas_Ltd_5126.NumMissedCallsChanged");
        }

        public MissedCallsChangedReceiver()
        {
            super("Missed calls changed broadcast received");
        }
    }

    private class IMNotificationsChangedReceiver extends UpdateBadgeReceiver
    {
        @Override
        protected IntentFilter getIntentFilter()
        {
            return new IntentFilter("com.cysadex.cp.Cable_Bahamas_Ltd_5126.NumIMNotificationsChanged");
        }

        public IMNotificationsChangedReceiver()
        {
            super("IM Notifications changed broadcast received");
        }
    }

    /**
     * Every broadcast leads to updateBadge, which merges updates that arrive while one is already
     * pending.
     */
    private abstract class UpdateBadgeReceiver extends MaxMultiLocalBroadcastReceiver
    {
        private final String logString;

        UpdateBadgeReceiver(String logString)
        {
            this.logString = logString;
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            log.i(logString, " by ", badgeName);
            updateBadge();
        }
    }
}
