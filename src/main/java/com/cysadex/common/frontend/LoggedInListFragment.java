package com.cysadex.common.frontend;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.ListFragment;

import com.cysadex.common.MailboxId;
import com.cysadex.contacts.ContactsInterface;
import com.cysadex.engine.AccountManagementInterface;
import com.cysadex.engine.AppService;
import com.cysadex.engine.LocalBinderInterface;
import com.cysadex.log.LifecycleLogger;

/**
 * Base class for a logged in list fragment that provides a reliable way to access the AppService
 * and Manager objects from the service that we are bound to.
 */

public abstract class LoggedInListFragment extends ListFragment implements ServiceConnection, LoggedInInterface
{
  // Objects that we are allowed to use when we are logged in. (Only valid when we are really bound).
  protected AccountManagementInterface accountInterface;
  protected ContactsInterface contactsInterface;

  // The ID of the mailbox that this fragment is acting on behalf of
  protected long mMailboxId;

  // The parent activity that hosts the fragment
  protected FragmentActivity parent;

  // Tool that logs Fragment lifecycle events at DEBUG level for debugging purposes
  private LifecycleLogger lifecycleLogger;

  /**
   * Bind to the service
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    // Set up logging for this fragment. (Do this first so that we can log useful messages as
    // we start up).
    lifecycleLogger = new LifecycleLogger(this, savedInstanceState);

    parent = getActivity();

    // Get the mailbox that this fragment is running on behalf of.
    mMailboxId = MailboxId.get(getArguments());

    // Binds through the application context so the binding does not depend on the activity;
    // onDestroy unbinds through the same context.
    parent.getApplicationContext().bindService(new Intent(parent, AppService.class),
        this, Context.BIND_AUTO_CREATE);
  }

  /**
   * Set `parent` once the Activity is fully attached to the Fragment. The getActivity method does
   * not return nonnull until the Activity is fully attached.
   */
  @Override
  public void onActivityCreated(Bundle savedInstanceState)
  {
    super.onActivityCreated(savedInstanceState);

    lifecycleLogger.onActivityCreated(savedInstanceState);

    // Refreshed here because getActivity may have changed since onCreate, for example after the
    // fragment is reattached.
    parent = getActivity();
  }

  /**
   * Unbind from the service.
   */
  @Override
  public void onDestroy()
  {
    lifecycleLogger.onDestroy();

    // Must match the context used in onCreate; unbinding a connection that context never bound
    // throws IllegalArgumentException.
    parent.getApplicationContext().unbindService(this);

    super.onDestroy();
  }

  @Override
  public void onResume()
  {
    super.onResume();

    lifecycleLogger.onResume();
  }

  @Override
  public void onPause()
  {
    // Stop events are logged before super, start events after it.
    lifecycleLogger.onPause();

    super.onPause();
  }

  /**
   * Called when bound to the service. Store hold of the objects that we need from the
   * service.
   */
  @Override
  public void onServiceConnected(ComponentName name, IBinder service)
  {
    lifecycleLogger.onServiceConnected(name, service);

    // Expects the in-process binder from AppService; any other binder type throws
    // ClassCastException.
    LocalBinderInterface binder = (LocalBinderInterface) service;
    accountInterface = binder.getAccountInterface();
    contactsInterface = binder.getContactsInterface();
  }

  /**
   * Called when unbound from the service. Drop hold of the objects that we were using,
   * so that we don't respond to any stimulus.
   */
  @Override
  public void onServiceDisconnected(ComponentName name)
  {
    lifecycleLogger.onServiceDisconnected(name);

    // Android calls this only on an unexpected disconnect, not after unbindService, so these
    // fields can still be set after onDestroy.
    accountInterface = null;
    contactsInterface = null;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    lifecycleLogger.onCreateView(inflater, container, savedInstanceState);

    return super.onCreateView(inflater, container, savedInstanceState);
  }

  @Override
  public void onDestroyView()
  {
    lifecycleLogger.onDestroyView();

    super.onDestroyView();
  }

  @Override
  public boolean onBackPressed()
  {
    // The base never consumes back presses; subclasses override this to handle them.
    return false;
  }
}
