package com.cysadex.common.frontend;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cysadex.contacts.ContactsInterface;
import com.cysadex.engine.AccountManagementInterface;
import com.cysadex.engine.AppService;
import com.cysadex.engine.LocalBinderInterface;
import com.cysadex.log.LifecycleLogger;

/**
 * Base class for a logged in swipe-to-refresh list fragment that provides a reliable way to access
 * the AppService and Manager objects from the service that we are bound to.
 */

public abstract class LoggedInSwipeRefreshListFragment extends SwipeRefreshListFragment
  implements ServiceConnection, LoggedInInterface
{
  // Objects that we are allowed to use when we are logged in. (Only valid when we are really bound).
  protected ContactsInterface contactsInterface;
  protected AccountManagementInterface accountInterface;

  // The parent activity that hosts the fragment
  protected Activity parent;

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

    // Bound through the application context; onDestroy must unbind with that same context or
    // Android throws IllegalArgumentException.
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

    // Refreshed once the activity is fully attached, because the value taken in onCreate may be
    // stale.
    parent = getActivity();
  }

  /**
   * Unbind from the service.
   */
  @Override
  public void onDestroy()
  {
    lifecycleLogger.onDestroy();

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
    // Pause is logged before super, resume after it.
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

    // AppService is bound in-process, so the binder must implement LocalBinderInterface or this
    // cast throws.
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

    // Only reached on an unexpected disconnect; unbindService does not trigger it.
    accountInterface = null;
    contactsInterface = null;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    lifecycleLogger.onCreateView(inflater, container, savedInstanceState);

    // The superclass returns the SwipeRefreshLayout wrapper, so the refresh helpers only work once
    // this has run.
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
    return false;
  }
}
