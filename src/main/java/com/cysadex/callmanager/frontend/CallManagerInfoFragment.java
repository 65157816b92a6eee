/*
 * Shows a text description of which phones ring under the user's call manager rules. Each time the
 * service connects, updateUI starts an AsyncTask that reads the BCMData and builds the text rule
 * by rule through appendNumber. The task then converts the text from HTML and posts it to the
 * details TextView on the UI thread. onDetach cancels that task, and the building loops check for
 * cancellation before each rule, so a cancelled task stops early and never touches the view.
 */
package com.cysadex.callmanager.frontend;

import android.content.ComponentName;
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

import com.cysadex.callmanager.FMFMRule;
import com.cysadex.common.PhoneNumbers;
import com.cysadex.common.compat.HtmlCompat;
import com.cysadex.common.frontend.LoggedInFragment;
import com.cysadex.contacts.ContactNumberUtils;
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.engine.BCMData;
import com.cysadex.log.Logger;
import com.cysadex.vm.exceptions.AccountException;

import org.koin.java.KoinJavaComponent;

public class CallManagerInfoFragment extends LoggedInFragment
{
  private static final Logger log = new Logger(CallManagerInfoFragment.class);
  private View mView;
  private final PhoneNumbers phoneNumbers = KoinJavaComponent.get(PhoneNumbers.class);
  /**
   * Only the most recently started task is kept here, so that is the one onDetach cancels.
   */
  private AsyncTask<String, Void, Void> mAsyncTask;
  public Toolbar toolbar;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    super.onCreateView(inflater, container, savedInstanceState);
    mView = inflater.inflate(R.layout.call_manager_info, container, false);

    toolbar = (Toolbar) mView.findViewById(R.id.call_manager_toolbar);

    setupToolbar();

    return mView;
  }

  @Override public void onServiceConnected(ComponentName name, IBinder binder)
  {
    super.onServiceConnected(name, binder);

    updateUI();
  }

  @Override public void onDetach()
  {
    log.lifecycle("onDetach");
    if (mAsyncTask != null)
    {
      mAsyncTask.cancel(true);
      log.i("Cancelled async task since detaching");
    }
    super.onDetach();
  }

  // start a new thread which reformats all the phone numbers in the
  // FMFM data
  private void updateUI()
  {
    mAsyncTask = new AsyncTask<String, Void, Void>()
    {
      @Override protected Void doInBackground(String... params)
      {
        try
        {
          // The task passes itself in so the rule loops can poll its cancelled flag.
          updateUI(accountInterface.getBCMData(), this);
        }
        catch (AccountException e)
        {
          // User has logged out
        }
        catch (IllegalStateException e)
        {
          // Fragment getString and getResources throw IllegalStateException once the fragment is
          // detached, which ends the build without showing anything.
          log.w("Async task in illegal state - probably due to rotation");
        }
        return null;
      }
    }.execute();
  }

  private void setupToolbar()
  {
    ((AppCompatActivity)getActivity()).setSupportActionBar(toolbar);
    toolbar.setTitle(getString(R.string.bcm_phones_to_ring_list));
    toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
    toolbar.setNavigationOnClickListener(view -> getActivity().onBackPressed());
  }

  // Build the description of the phones to ring from the FMFM rules and
  // show it in the details text view
  private void updateUI(BCMData data, AsyncTask<String, Void, Void> task)
  {
    String header = null;
    boolean ringInOrder = data.isRingAllPhonesInOrder();

    if (ringInOrder)
    {
      header = getString(R.string.call_manager_ring_in_order);
      FMFMRule[] rules = data.getRules();
      // lastOrder tracks the step of the previous rule, and order counts the steps so far,
      // indexing ordinals from zero. For rules with orders 1, 1, 2, the first rule starts step one
      // with ordinals[0], the second only adds its number, and the third starts step two with
      // ordinals[1]. Since lastOrder starts at 0, a first rule with order 0 gets no step heading,
      // and ordinals must hold an entry for every step.
      int lastOrder = 0;
      int order = 0;
      String[] ordinals = getResources().getStringArray(R.array.ordinals);

      for (FMFMRule rule : rules)
      {
        if (task.isCancelled())
        {
          log.i("Breaking out since task was cancelled");
          break;
        }
        if (lastOrder != rule.getOrder())
        {
          lastOrder = rule.getOrder();
          order++;

          // Every time a new step starts, include its ordinal and
          // how long it rings for
          header =
                getString(R.string.call_manager_fmfm_step,
                          header,
                          ordinals[order - 1],
                          rule.getRingingTimeout());
        }

        // Append each entry (forwarding phone number / action) after the header
        header = appendNumber(header, rule.getNumber());
      }
    }
    else
    {
      header = getString(R.string.call_manager_ring_together);
      FMFMRule[] rules = data.getRules();
      for (FMFMRule rule : rules)
      {
        if (task.isCancelled())
        {
          log.i("Breaking out since task was cancelled");
          break;
        }

        header = appendNumber(header, rule.getNumber());
      }
    }

    if (!task.isCancelled())
    {
      // The built string is prepared for fromHtml: newlines become line breaks, and bold markers
      // become grey font tags.
      header = header.replace("\n", "<br/>");
      header = header.replace("<b>", "<font color=#a4a4a4>");
      header = header.replace("</b>", "</font>");

      final Spanned desiredText = HtmlCompat.fromHtml(header);

      // Views may only be changed on the UI thread, so the finished text is posted there.
      parent.runOnUiThread(() -> {
        TextView lv = (TextView)mView.findViewById(R.id.textDetails);
        lv.setText(desiredText);
      });
    }
  }

  private String appendNumber(String header, String number)
  {
    String name;
    String description;

    // A null number is shown with the ring-subscriber string as both name and description, which
    // selects the name-only format below.
    if (number == null)
    {
      name = getString(R.string.call_manager_ring_subscriber);
      description = name;
    }
    else
    {
      name = KoinJavaComponent.get(ContactNumberUtils.class).formatNumberAsPossibleName(number);
      description = phoneNumbers.formatNumberToDisplay(number);
    }

    // Only show the number alongside the name when the two differ
    int format;
    if (name.equals(description))
    {
      format = R.string.call_manager_fmfm_step_name;
    }
    else
    {
      format = R.string.call_manager_fmfm_step_number;
    }

    return getString(format, header, name, description);
  }
}
