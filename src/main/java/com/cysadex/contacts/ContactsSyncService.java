package com.cysadex.contacts;

import android.accounts.Account;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.IBinder;

import com.cysadex.engine.AppService;
import com.cysadex.engine.LocalBinderInterface;
import com.cysadex.log.Logger;

import java.util.HashMap;
import java.util.Iterator;

/**
 * Service hosting the contacts sync adapter.
 *
 * Sync requests are passed on to the AppService once it is bound.
 */
public class ContactsSyncService extends Service implements ServiceConnection
{
    private ContactsSyncInterface contactsSyncInterface;
    private boolean mBound;
    private final HashMap<Account, Boolean> mAccountToSync = new HashMap<>();

    private static final Logger log = new Logger(ContactsSyncService.class);

    /**
     * Shared by every instance of the service. It is created once under the lock, so concurrent
     * onCreate calls cannot build two adapters.
     */
    private static ContactsSyncAdapter sSyncAdapter = null;
    private static final Object sSyncAdapterLock = new Object();

    @Override
    public void onCreate()
    {
        super.onCreate();

        synchronized (sSyncAdapterLock)
        {
            if (sSyncAdapter == null)
            {
                sSyncAdapter = new ContactsSyncAdapter(getApplicationContext(), true, this);
            }
        }

        // Bind to the App Service to get at the contacts manager
        Intent service = new Intent(this, AppService.class);
        // mBound records whether bindService succeeded. Unbinding in onDestroy is skipped when it
        // did not.
        mBound = bindService(service, this, BIND_AUTO_CREATE);
    }

    protected void triggerContactsSync(Account account, boolean IM)
    {
        log.d("triggerContactsSync for account ", account.name);
        // If we are already bound, kick off the sync otherwise join the queue of accounts to sync.
        synchronized (mAccountToSync)
        {
            if (contactsSyncInterface != null)
            {
                contactsSyncInterface.triggerContactsSync(account, IM);
            }
            else
            {
                mAccountToSync.put(account, IM);
            }
        }
    }

    // Used when binding to the local AppService.
    @Override
    public void onServiceConnected(ComponentName name, IBinder service)
    {
        log.i("onServiceConnected: ", name, ", ", service);
        // We've bound to the AppService, cast the IBinder and get the contacts sync interface.
        LocalBinderInterface binder = (LocalBinderInterface)service;
        synchronized (mAccountToSync)
        {
            contactsSyncInterface = binder.getContactsSyncInterface();

            // Now service is bound, trigger the sync now if we've got any outstanding syncs.
            for (Iterator<Account> iterator = mAccountToSync.keySet().iterator(); iterator.hasNext();)
            {
                Account account = iterator.next();
                contactsSyncInterface.triggerContactsSync(account, mAccountToSync.get(account));
                // Remove the account from the queue.
                iterator.remove();
            }
        }
    }

    // Used when binding to the local AppService.
    @Override
    public void onServiceDisconnected(ComponentName name)
    {
        log.i("onServiceDisconnected: ", name);
        // Clearing the interface makes later sync requests queue again until the next connection.
        contactsSyncInterface = null;
    }

    @Override
    public void onDestroy()
    {
        log.d("onDestroy");
        sSyncAdapter = null;
        // Unbind from the AppService.
        if (mBound)
        {
            log.d("unbinding service");
            unbindService(this);
        }
        super.onDestroy();
    }

    /**
     * When we bind to a Sync Adapter Service, define an interface that will be
     * returned to the Sync Framework, for it to use to do the sync work.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        log.d("onBind called for intent ", intent);
        // Any action other than the sync adapter or test actions gets null, so the bind is
        // refused.
        IBinder returnValue = null;
        String action = intent.getAction();
        if ("android.content.SyncAdapter".equals(action))
        {
            log.d("sync adapter bind");
            returnValue = sSyncAdapter.getSyncAdapterBinder();
        }
        else if ("com.cysadex.cp.Cable_Bahamas_Ltd_5126.test".equals(action))
        {
            returnValue = mTestBinder;
        }
        return returnValue;
    }

    // Provide a test connector so that testcases can bind successfully to the service.
    private final ContactsSyncService.TestBinder mTestBinder = new ContactsSyncService.TestBinder();

    public class TestBinder extends Binder
    {
        public ContactsSyncService getContactsSyncService()
        {
            return ContactsSyncService.this;
        }
    }
}
