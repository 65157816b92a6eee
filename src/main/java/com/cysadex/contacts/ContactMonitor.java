package com.cysadex.contacts;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.provider.ContactsContract;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cysadex.engine.EngineContext;
import com.cysadex.log.Logger;

import static org.koin.java.KoinJavaComponent.get;

/**
 * Watches for system changes to the contacts, and converts to helpful broadcasts for our internal
 * application.
 */
public class ContactMonitor
{
  private static final Logger log = new Logger(ContactMonitor.class);

  /**
   * context is set in onCreate and cleared in onDestroy. registerContentObservers needs onCreate
   * to have run first.
   */
  private EngineContext context;
  private final ContactsContentObserver mObserver = new ContactsContentObserver();
  /**
   * A no-argument Handler binds to the constructing thread's Looper, and the observer callbacks
   * run on that thread.
   */
  private final Handler mHandler = new Handler();
  private final ChatAddressUtils chatAddressUtils = get(ChatAddressUtils.class);

  /**
   * Store the engine context used by the monitor.
   */
  public void onCreate(EngineContext context)
  {
    this.context = context;
  }

  /**
   * Register the observer for changes to the system contacts and the background contacts.
   */
  public void registerContentObservers()
  {
    log.i("registerContentObservers");
    ContentResolver cr = context.getContentResolver();
    cr.registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, mObserver);
    // One observer serves both URIs, including their descendants. A change to either broadcasts
    // and clears the caches.
    cr.registerContentObserver(ContactsProvider.BG_CONTACTS_URI, true, mObserver);
  }

  /**
   * Unregister the observer and release the context.
   */
  public void onDestroy()
  {
    // A single unregister removes this observer from both URIs.
    context.getContentResolver().unregisterContentObserver(mObserver);
    context = null;
  }

  /**
   * Send a local broadcast that contacts have changed.
   */
  private void sendBroadcast()
  {
    Intent intent = new Intent("com.cysadex.cp.Cable_Bahamas_Ltd_5126.CONTACTS_CHANGED");
    // The broadcast is local, so only receivers inside this app get it.
    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
  }

  /**
   * Contacts content observer that broadcasts contact changes and clears the cached
   * contact lookups.
   */
  class ContactsContentObserver extends ContentObserver
  {
    public ContactsContentObserver()
    {
      super(mHandler);
    }

    @Override
    public void onChange(boolean selfChange)
    {
      this.onChange(selfChange, null);
    }

    @Override
    public void onChange(boolean selfChange, Uri uri)
    {
      // Every notification, including ones this app caused, triggers the broadcast and the cache
      // clearing.
      log.d("Contact change notification: ", uri);
      super.onChange(selfChange);
      sendBroadcast();

      // Clear any stored caches
      ChatLookupUtils.clearCaches();
      ContactNumberUtils.clearCaches();
      chatAddressUtils.clearCaches();
    }
  }
}
