package com.cysadex.common.frontend;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.cysadex.common.PhoneNumbers;
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.im.frontend.IMConversationHelper;
import com.cysadex.im.frontend.IMHelper;
import com.cysadex.im.frontend.IMRecipient;
import com.cysadex.log.Logger;
import com.cysadex.vm.frontend.ForwardReplyHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.koin.java.KoinJavaComponent;

public class SMSHelper
{

  private final Context context;
  private final PhoneNumbers phoneNumbers;

  public SMSHelper(Context context)
  {
    this.phoneNumbers = KoinJavaComponent.get(PhoneNumbers.class);
    this.context = context;
  }

  private static final Logger log = new Logger(SMSHelper.class);

  // Packages to filter out of the list of SMS applications
  private static final HashSet<String> sSmsFalsePackageNames = new HashSet<String>(
      Collections.singletonList("com.whatsapp"));

  /**
   * Return the filtered list of applications that could handle the given
   * SMS intent, with known false matches removed.
   */
  public List<ResolveInfo> getSmsApplications(Intent sendsmsIntent)
  {
    // With integrated SMS, createSmsIntent returns null, so the package manager is never queried
    // and the empty list is returned.
    List<ResolveInfo> smsAppsList = Collections.emptyList();

    // If integrated SMS is enabled, no external SMS clients are offered, so
    // only the empty list is filtered.
    if (!IMHelper.isIntegratedSmsEnabled())
    {
      smsAppsList = context.getPackageManager().queryIntentActivities(sendsmsIntent, 0);
    }

    return ApplicationChoosingHelper.removeFalseApplications(smsAppsList, sSmsFalsePackageNames);
  }

  /**
   * Send an SMS to the given number, for the contact with the given contactId
   * (0 if there is no contact).
   */
  public void sendSms(long contactId, String entry)
  {
    // If we have integrated SMS, we should never have external SMS
    // applications so avoid trying to launch them.
    if (IMHelper.isIntegratedSmsEnabled())
    {
      // Get back to IM
      log.user("Open IM conversation view to send SMS to ", entry);

      ArrayList<IMRecipient> recipients = new ArrayList<IMRecipient>();
      recipients.add(IMRecipient.fromSms(null, entry, phoneNumbers));

      // A contactId of 0 means the number has no contact.
      if (contactId != 0)
      {
        IMConversationHelper.showWithContact(context, contactId, recipients, null);
      }
      else
      {
        // The conversation ID comes from the recipient's number as built by fromSms, not from the
        // raw entry.
        IMConversationHelper.showNoContact(context, recipients, IMHelper.conversationIdForSmsNumber(recipients.get(0).getNumber()));
      }
    }
    else
    {
      // Format numbers as E164.
      final String formattedNumber = phoneNumbers.formatNumberAsE164(entry);

      log.d("Formatted ", entry, " to ", formattedNumber, " and sending SMS");

      // Prepare an intent for sending the SMS
      final Intent smsIntent = createSmsIntent(formattedNumber);

      // See which SMS application(s) can handle it
      List<ResolveInfo> smsApps = getSmsApplications(smsIntent);

      if (smsApps.isEmpty())
      {
        log.d("No SMS applications");
        ApplicationChoosingHelper.showErrorMessage(context,
                                                   context.getString(R.string.no_client_title),
                                                   context.
                                                       getString(R.string.no_sms_client_message));
        }
      else
      {
        // Mappings between display name of the number and the number itself.  We only have
        // one mapping here (from entry to formattedNumber), but we need a map to be
        // passed to ForwardReplyHelper since it's used more widely for forwarding voicemails
        HashMap<String, String> numbersMap = new HashMap<String, String>();
        // The key is the display form of the entry, and the value is the E.164 number actually
        // sent.
        numbersMap.put(phoneNumbers.formatNumberToDisplay(entry), formattedNumber);

        new ForwardReplyHelper(context,
            context.getString(R.string.send_sms), null, null, null, smsIntent,
            smsApps, numbersMap, null, "Contact SMSd").chooseApplication();
      }
    }
  }

  /**
   * Determine whether SMS is supported, either via the integrated SMS
   * setting, or via an external application supporting SMS.
   */
  public boolean supportsSms()
  {
    if (IMHelper.isIntegratedSmsEnabled())
    {
      // With integrated SMS, support depends on IM being enabled and signed in, not on installed
      // applications.
      return IMHelper.isEnabledAndSignedIn();
    }
    else
    {
      // An empty number still gives the sms: URI, which is enough to find which applications
      // handle the scheme.
      return !getSmsApplications(createSmsIntent("")).isEmpty();
    }
  }

  /**
   * Determine whether the send SMS button should be enabled for a given phone number.
   * The number must not be null, SMS must be supported, and the number must not
   * contain a '#'.
   */
  public boolean shouldEnableSmsButtonForNumber(String phoneNumber)
  {
    // The null check comes first so contains is never called on null; numbers containing '#' never
    // enable SMS.
    return phoneNumber != null && supportsSms() && !phoneNumber.contains("#");
  }

  /**
   * Creates a new SMS intent with a URI of the form sms:XXXX, or null if integrated
   * SMS is enabled.
   */
  public Intent createSmsIntent(String number)
  {
    // Stays null with integrated SMS; sendSms and supportsSms call this only on the
    // external-application path.
    Intent intent = null;

    if (!IMHelper.isIntegratedSmsEnabled())
    {
      // For example, "+15551234567" gives the URI "sms:+15551234567".
      intent = new Intent(Intent.ACTION_SENDTO).setData(Uri.parse("sms:" + number));
    }

    return intent;
  }
}
