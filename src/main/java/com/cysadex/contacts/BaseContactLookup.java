/*
 * Runs a background lookup that fills a caller-supplied contact details object from a phone number
 * and an optional fallback name. It then passes that object to updateContactDetails on the UI
 * thread. The object given to the constructor is changed in place and returned.
 */
package com.cysadex.contacts;

import android.content.Context;
import android.os.AsyncTask;

import com.cysadex.common.PhoneNumbers;
import com.cysadex.log.Logger;
import com.cysadex.util.Strings;

import java.util.List;

import org.koin.java.KoinJavaComponent;

public class BaseContactLookup extends AsyncTask<String, Void, AbstractContactDetails>
{
  private static final Logger log = new Logger(BaseContactLookup.class);
  private final Context context;
  private final AbstractContactDetails result;
  private final boolean formatE164;
  private final PhoneNumbers phoneNumbers = KoinJavaComponent.get(PhoneNumbers.class);
  private final ContactNumberUtils contactNumberUtils = KoinJavaComponent.get(ContactNumberUtils.class);
  private final ContactDisplayUtils contactDisplayUtils = KoinJavaComponent.get(ContactDisplayUtils.class);

  public BaseContactLookup(Context context, AbstractContactDetails result, boolean formatE164)
  {
    log.d("BaseContactLookup");
    this.context = context;
    this.result = result;
    this.formatE164 = formatE164;
  }

  public BaseContactLookup(Context context, AbstractContactDetails result)
  {
    this(context, result, false);
  }

  @Override
  protected AbstractContactDetails doInBackground(String... params)
  {
    log.d("doInBackground");
    // Expects at least one parameter: the number first, then an optional fallback name.
    String number = params[0];
    String name = null;
    if (params.length > 1)
    {
      name = params[1];
    }
    result.unformattedNumber = number;
    // For a null or empty number, only the fallback name is set, possibly to null, and the number
    // and id keep their previous values.
    if ((number != null) && (number.length() > 0))
    {
      result.number = phoneNumbers.formatNumberToDisplay(number);
      // Check if number corresponds to contact in address book
      List<ContactNameNumber> names = contactNumberUtils.namesFromNumber(number, formatE164);
      if (!names.isEmpty())
      {
        // With several matches, the first contact's id is used, while the display name is built
        // from all matches.
        result.id = names.get(0).getContactId();
      }
      result.name = contactDisplayUtils.getContactNameDisplayString(names);
      // Name precedence is the address-book name, then the fallback name, then the
      // display-formatted number.
      if (Strings.isEmpty(result.name))
      {
        log.d("Didn't find contact for number ", number, " in database");
        if (!Strings.isEmpty(name))
        {
          log.d("Using default name");
          result.name = name;
        }
        else
        {
          log.d("Using number");
          result.name = phoneNumbers.formatNumberToDisplay(number);
        }
      }
    }
    else
    {
      log.d("Use default name: ", name);
      result.name = name;
    }
    return result;
  }

  @Override
  protected void onPostExecute(AbstractContactDetails result)
  {
    log.d("onPostExecute");
    // Runs on the UI thread after doInBackground returns, so the details object is complete here.
    result.updateContactDetails(context);
  }
}
