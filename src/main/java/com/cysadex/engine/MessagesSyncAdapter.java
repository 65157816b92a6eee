package com.cysadex.engine;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

import com.cysadex.log.Logger;

/**
 * A SyncAdapter which spawns off an AppService to run work items using the background sync API
 */
public class MessagesSyncAdapter extends AbstractThreadedSyncAdapter {

    private final static Logger log = new Logger(MessagesSyncAdapter.class);
    private final Context context;

    /**
     * @param context The context we are running in
     */
    public MessagesSyncAdapter(Context context) {
        // Auto-initialize the sync adapter
        super(context, true);
        this.context = context;
    }

    @Override
    public void onPerformSync(Account account, Bundle extras,
                              String authority, ContentProviderClient provider,
                              SyncResult syncResult) {
        log.i("onPerformSync for ", account);
        // The sync work runs in AppService. This method returns at once, so the framework sees the
        // sync as finished, and syncResult is never filled in. The account name is passed as the
        // mailbox number.
        Intent intent = new Intent(context, AppService.class)
                .setAction("com.cysadex.cp.Cable_Bahamas_Ltd_5126.SYNC_ACCOUNT_MESSAGES_ACTION")
                .putExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.MailboxNumber", account.name);
        // On Android 8.0 and later, AppService must call startForeground soon after starting, or
        // the system stops it.
        ContextCompat.startForegroundService(context, intent);
    }

}
