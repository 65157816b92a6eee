package com.cysadex.callmanager.frontend;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.cysadex.common.MaxLocalBroadcastReceiver;
import com.cysadex.common.PhoneNumbers;
import com.cysadex.common.compat.HtmlCompat;
import com.cysadex.common.frontend.LoggedInFragment;
import com.cysadex.contacts.ContactNumberUtils;
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.engine.BCMData;
import com.cysadex.log.Logger;
import com.cysadex.vm.exceptions.AccountException;

import org.koin.java.KoinJavaComponent;

/**
 * Shows a brief description of the feature, then the list of priority callers, if present. The
 * numbers are formatted for display.
 */
public class PriorityCallerListFragment extends LoggedInFragment
{
  private final PhoneNumbers phoneNumbers = KoinJavaComponent.get(PhoneNumbers.class);

  private MaxLocalBroadcastReceiver dataUpdateReceiver;

  private View mView;

  private Toolbar toolbar;

  private static final Logger log = new Logger(PriorityCallerListFragment.class);

  private AsyncTask<String, Void, Spanned> mAsyncTask;

  private final Object mAsyncTaskLock = new Object();

  @Override
  public void onActivityCreated(Bundle savedInstanceState)
  {
    super.onActivityCreated(savedInstanceState);

    // A call manager change broadcast rebuilds the text. The receiver is unregistered in onDetach.
    if (dataUpdateReceiver != null)
    {
      dataUpdateReceiver.unregister();
    }
    dataUpdateReceiver = new MaxLocalBroadcastReceiver("com.cysadex.cp.Cable_Bahamas_Ltd_5126.CALL_MANAGER_CHANGED")
    {
      @Override
      public void onReceive(Context context, Intent intent)
      {
        updateUI();
      }
    };
    dataUpdateReceiver.register();
  }

  private void setupToolbar()
  {
    ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
    toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
    toolbar.setNavigationOnClickListener(v -> getActivity().onBackPressed());
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    super.onCreateView(inflater, container, savedInstanceState);

    mView = inflater.inflate(R.layout.call_manager_info, container, false);

    toolbar = mView.findViewById(R.id.call_manager_toolbar);
    setupToolbar();
    toolbar.setTitle(R.string.bcm_priority_caller_list);
    
    return mView;
  }

  @Override
  public void onServiceConnected(ComponentName className, final IBinder binder)
  {
    super.onServiceConnected(className, binder);

    // The BCM data comes through accountInterface, so the text is built once the service is
    // connected.
    updateUI();
  }

  @Override
  public void onDetach()
  {
    log.lifecycle("onDetach");

    if (dataUpdateReceiver != null)
    {
      dataUpdateReceiver.unregister();
      dataUpdateReceiver = null;
    }

    // Cancel any background tasks that are running
    synchronized (mAsyncTaskLock)
    {
      if (mAsyncTask != null)
      {
        mAsyncTask.cancel(true);
        log.i("Cancelled async task since detaching");
      }
    }

    super.onDetach();
  }

  /**
   * Builds the text to display based on the settings
   * Runs in a background task to avoid blocking the UI for a while
   */
  private void updateUI()
  {
    // Each call cancels and replaces the tracked task, so only the task started most recently
    // is left for onDetach to cancel.
    synchronized (mAsyncTaskLock)
    {
      if (mAsyncTask != null)
      {
        mAsyncTask.cancel(true);
      }
      mAsyncTask = new AsyncTask<String, Void, Spanned>()
      {
        @Override
        protected Spanned doInBackground(String... params)
        {
          try
          {
            return updateUI(accountInterface.getBCMData(), this);
          }
          catch (AccountException e)
          {
            log.w(e);
          }
          return null;
        }

        @Override
        protected void onPostExecute(Spanned details)
        {
          // The view may be gone by the time the task completes. A null result, from an
          // AccountException or a cancel, leaves the existing text unchanged.
          if (mView != null)
          {
            if (details != null)
            {
              ((TextView)mView.findViewById(R.id.textDetails)).setText(details);
            }
          }

          synchronized (mAsyncTaskLock)
          {
            // Clear the task now that it has completed
            if (mAsyncTask == this)
            {
              mAsyncTask = null;
            }
          }
        }
      }.execute();
    }
  }

  /**
   * Actually build the text, at immediate time-consumption cost
   * @param data the BCM data holding the priority numbers
   * @param task the task building the text, checked for cancellation
   * @return The contents of the main TextView, or null if the task was cancelled
   */
  private Spanned updateUI(BCMData data, AsyncTask<String, Void, Spanned> task)
  {
    String[] priorityNumbers = data.getPriorityNumbers();

    String details;

    // A null array shows the "no priority numbers" text. An empty array shows just the intro.
    if (priorityNumbers != null)
    {
      details = getString(R.string.call_manager_priority_number_intro);

      for (String key : priorityNumbers)
      {
        // Checking once per number lets a cancel from onDetach stop the lookups early.
        if (task.isCancelled())
        {
          break;
        }

        String contactName = KoinJavaComponent.get(ContactNumberUtils.class).formatNumberAsPossibleName(key);
        String number = phoneNumbers.formatNumberToDisplay(key);

        // Equal strings mean no distinct contact name was found, so the number is shown without a
        // name.
        if (contactName.equals(number))
        {
          // The text built so far is passed back in as the first format argument, so each string
          // resource must put it first.
          details = getString(R.string.call_manager_priority_number, details, number, contactName);
        }
        else
        {
          details = getString(R.string.call_manager_priority_number_with_name, details, number, contactName);
        }
      }
    }
    else
    {
      details = getString(R.string.bcm_no_priority_numbers);
    }
    // A cancelled task returns null rather than a partial list. Newlines become <br/> because HTML
    // collapses them, and bold tags are shown as grey text instead.
    return task.isCancelled() ? null :
        HtmlCompat.fromHtml(details.replace("\n", "<br/>")
            .replace("<b>", "<font color=#a4a4a4>")
            .replace("</b>", "</font>"));
  }
}
