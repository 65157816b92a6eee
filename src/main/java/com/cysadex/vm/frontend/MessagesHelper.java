package com.cysadex.vm.frontend;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Pair;

import com.cysadex.analytics.AnalyticsParams;
import com.cysadex.common.PhoneNumbers;
import com.cysadex.common.frontend.ApplicationChoosingHelper;
import com.cysadex.common.frontend.EmailHelper;
import com.cysadex.common.frontend.SMSHelper;
import com.cysadex.contacts.ContactDisplayUtils;
import com.cysadex.contacts.ContactNameNumber;
import com.cysadex.contacts.ContactNumberUtils;
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.im.AugmentedCursor;
import com.cysadex.im.frontend.IMConversationHelper;
import com.cysadex.im.frontend.IMHelper;
import com.cysadex.im.frontend.IMRecipient;
import com.cysadex.log.Logger;
import com.cysadex.util.Strings;
import com.cysadex.vm.common.ContactNameLookup;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.koin.core.parameter.DefinitionParametersKt;
import org.koin.java.KoinJavaComponent;

/**
 * Helper functions to forward and reply both from the messages list view and from the details
 * list.
 */
public class MessagesHelper
{
  private static final Logger log = new Logger(MessagesHelper.class);

  private final Context context;
  private final SMSHelper smsHelper;

  private final ContactDisplayUtils contactDisplayUtils =
      KoinJavaComponent.<ContactDisplayUtils>get(ContactDisplayUtils.class);

  private final PhoneNumbers phoneNumbers =
      KoinJavaComponent.<PhoneNumbers>get(PhoneNumbers.class);

  public MessagesHelper(final Context context)
  {
    this.context = context;
    this.smsHelper = KoinJavaComponent.get(SMSHelper.class, null, () -> DefinitionParametersKt.parametersOf(context));
  }

  /**
   * Show a menu allowing the user to reply via SMS/MMS or email.
   *
   * @param number The dialable number to reply to.
   * @param mailType The type of message to reply to.
   * @param trace The analytics parameters to use for any events this menu triggers.
   * @param fSupportsSMS Whether the message we are replying to can be replied to by SMS.
   * @param fAllowEmail Whether replying by email is allowed.
   */
  public void createReplyMenu(final String number, final int mailType, final AnalyticsParams trace,
                              final boolean fSupportsSMS, final boolean fAllowEmail)
  {
    ContactNumberUtils contactNumberUtils = KoinJavaComponent.get(ContactNumberUtils.class);
    List<ContactNameNumber> names = contactNumberUtils.namesFromNumber(number);

    Long contactId = null;

    if (!names.isEmpty())
    {
      contactId = names.get(0).getContactId();
    }

    Intent smsIntent = null;

    if (fSupportsSMS && IMHelper.isIntegratedSmsEnabled())
    {
      // Integrated SMS is enabled, so send the reply straight through the SMS helper.
      smsHelper.sendSms(contactId != null ? contactId : 0, number);
    }
    else
    {
      String chooseTitle = this.context.getString(R.string.details_popup_menu_reply_via);

      // Get a list of applications which accept emails
      PackageManager pm = this.context.getPackageManager();
      HashMap<String, String> emails = new HashMap<String, String>();
      HashMap<String, String> numbers = new HashMap<String, String>();

      // Create an intent to get the chooser for the list of email programs on the device
      Intent emailIntent = new Intent(Intent.ACTION_SEND);
      if (!names.isEmpty())
      {
        log.d("Got some contact names for reply menu");
        String lookupKey = names.get(0).getContactLookupKey();
        if (lookupKey != null)
        {
          Uri contactUri = ContactsContract.Contacts.getLookupUri(contactId, lookupKey);
          emails = contactDisplayUtils.getEmailAddressesToDisplay(contactUri);
          numbers = contactDisplayUtils.getPhoneNumbersToDisplay(contactUri);
        }
      }
      else
      {
        log.d("No contacts for reply menu - just use number");
        numbers.put(this.phoneNumbers.formatNumberToDisplay(number), number);
      }

      List<ResolveInfo> emailList;
      if ((emails != null) && !emails.isEmpty() && fAllowEmail)
      {
        emailList = EmailHelper.getEmailApplications(pm);

        Collection<String> col = emails.values();
        String[] arr = new String[col.size()];
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, col.<String>toArray(arr));
        String subject = getReplyEmailSubject(mailType);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
      }
      else
      {
        emailList = Collections.emptyList();
      }

      // Create an intent to get the chooser for the list of SMS programs on the device
      smsIntent = smsHelper.createSmsIntent(number);
      List<ResolveInfo> smsList;
      if (fSupportsSMS)
      {
        smsList = smsHelper.getSmsApplications(smsIntent);
      }
      else
      {
        smsList = Collections.<ResolveInfo>emptyList();
      }

      ForwardReplyHelper helper = new ForwardReplyHelper(this.context,
                                                         chooseTitle,
                                                         emailIntent,
                                                         emailList,  // Applications which accept emails
                                                         emails,
                                                         smsIntent,
                                                         smsList,
                                                         numbers,    // The number to sms
                                                         trace,
                                                         "VM replied");
      helper.chooseApplication();
    }
  }

  /**
   * Show a menu allowing the user to reply to a message via Chat.
   *
   * @param cursor The cursor holding the current message.
   */
  public void replyWithChat(Cursor cursor)
  {
    ContactNameLookup.ContactInfo contactInfo =
        (ContactNameLookup.ContactInfo)((Pair)((AugmentedCursor)cursor).getDefaultAugment()).first;

    if (!Strings.isEmpty(contactInfo.chatAddress))
    {
      List<IMRecipient> recipients = new ArrayList<IMRecipient>();
      recipients.add(IMRecipient.fromJid(null, contactInfo.chatAddress));
      long contactId = recipients.get(0).getContactId();
      if (contactId != 0)
      {
          IMConversationHelper.showWithContact(context, contactId, null, null);
      }
      else
      {
        IMConversationHelper.showNoContact(context, null, contactInfo.chatAddress);
      }
    }
  }

  /**
   * Show a menu allowing the user to reply to a message via Integrated Chat.
   *
   * @param cursor The cursor holding the current message.
   */
  public void replyWithIntegratedChat(Cursor cursor)
  {
    ContactNameLookup.ContactInfo contactInfo =
        (ContactNameLookup.ContactInfo)((Pair)((AugmentedCursor)cursor).getDefaultAugment()).first;

    if (!Strings.isEmpty(contactInfo.chatAddress))
    {
      List<IMRecipient> recipients = new ArrayList<IMRecipient>();
      recipients.add(IMRecipient.fromJid(contactInfo.name, contactInfo.chatAddress));
      long contactId = recipients.get(0).getContactId();
      if (contactId != 0)
      {
        IMConversationHelper.showWithContact(context,
                                             contactId,
                                             recipients,
                                             null);
      }
      else
      {
        IMConversationHelper.showNoContact(context, recipients, contactInfo.chatAddress);
      }
    }
    else if (contactInfo.number != null)
    {
      // Send via SMS
      List<IMRecipient> recipients = new ArrayList<IMRecipient>();
      recipients.add(IMRecipient.fromSms(null, contactInfo.number, KoinJavaComponent.<PhoneNumbers>get(PhoneNumbers.class)));
      long contactId = recipients.get(0).getContactId();
      if (contactId != 0)
      {
        IMConversationHelper.showWithContact(context,
                                             contactId,
                                             recipients,
                                             null);
      }
      else
      {
        IMConversationHelper.showNoContact(context,
                                           recipients,
                                           IMHelper.conversationIdForSmsNumber(recipients.get(0).getNumber()));
      }
    }
  }

  /**
   * Show a menu allowing the user to forward a message via SMS/MMS or email.
   *
   * @param uris The URIs of the message to forward.
   * @param transcript A textual transcript of the message being forwarded.
   * @param mailType The type of message to forward.
   * @param reminderNote The reminder note of the message being forwarded.
   * @param contactName The contact name of the message being forwarded.
   * @param trace The analytics parameters to use for any events this menu triggers.
   */
  public void createForwardMenu(Uri[] uris,
                                final String transcript,
                                final int mailType,
                                final String reminderNote,
                                final String contactName,
                                final AnalyticsParams trace)
  {
    log.d("createForwardMenu");

    String chooseTitle = this.context.getString(R.string.details_popup_menu_forward_via);

    // Create an intent to get the chooser for the list of app which accept SMS/MMS and
    // apps which can accept emails
    Intent smsIntent = smsHelper.createSmsIntent("");
    List<ResolveInfo> smsList = Collections.<ResolveInfo>emptyList();
    if (transcript != null && smsIntent != null)
    {
      log.d("Adding transcript to the SMS intent");
      smsIntent.putExtra("sms_body", transcript);
      smsList = smsHelper.getSmsApplications(smsIntent);
    }

    PackageManager pm = this.context.getPackageManager();
    List<ResolveInfo> emailList = EmailHelper.getEmailApplications(pm);

    // Check we have a forward app
    if (emailList.isEmpty() && smsList.isEmpty())
    {
      ApplicationChoosingHelper.showErrorMessage(this.context,
                                                 this.context.getString(R.string.details_forward_no_app_title),
                                                 this.context.getString(R.string.details_forward_no_app_message));
    }
    else
    {
      // Create an intent to get the chooser for the list of email programs on the device
      Intent emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
      String subject = getForwardEmailSubject(mailType, reminderNote, contactName);
      emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
      ArrayList<Uri> list = new ArrayList<Uri>(Arrays.asList(uris));
      emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, list);

      if (transcript != null)
      {
        log.d("add transcript");
        emailIntent.putExtra(Intent.EXTRA_TEXT, transcript);
      }

      ForwardReplyHelper helper = new ForwardReplyHelper(this.context,
                                                         chooseTitle,
                                                         emailIntent,
                                                         emailList,  // All applications which accept emails
                                                         null,       // No pre-set email addresses
                                                         smsIntent,
                                                         smsList,
                                                         null,       // No pre-set number to SMS to
                                                         trace,
                                                         "VM forward");
      helper.chooseApplication();
    }
  }

  /**
   * Get the subject string to use when pre-filling forward email messages.
   *
   * @param mailType The type of message to forward.
   * @param reminderNote The reminder note of the message being forwarded.
   * @param contactName The contact name of the message being forwarded.
   * @return The pre-filled subject.
   */
  private String getForwardEmailSubject(final int mailType, final String reminderNote, final String contactName)
  {
    log.d("getForwardEmailSubject");

    String subject = null;

    if (mailType == 0)
    {
      log.d("voicemail");
      subject = MessageFormat.format(this.context.getString(R.string.voicemail_forward_email_subject),
                                     contactName);
    }
    else if (mailType == 4)
    {
      log.d("video");
      subject = MessageFormat.format(this.context.getString(R.string.videomail_forward_email_subject),
                                     contactName);
    }
    else if (mailType == 2)
    {
      log.d("fax");
      subject = MessageFormat.format(this.context.getString(R.string.fax_forward_email_subject),
                                     contactName);
    }
    else if (mailType == 3)
    {
      log.d("reminder");
      subject = MessageFormat.format(this.context.getString(R.string.missed_reminder_forward_email_subject),
                                     reminderNote);
    }

    log.d("Forward subject set to be ", subject);
    return subject;
  }

  /**
   * Get whether we are able to reply to a message with email, or not.
   * @param number The contact number whose email address we are querying.
   * @return Whether we are able to reply to a message with email, or not.
   */
  public boolean isEmailReplyMechanismAvailable(final String number)
  {
    // Check whether we can get an email from the specified number.
    Map<String, String> emails = new HashMap<String, String>();
    ContactNumberUtils contactNumberUtils = KoinJavaComponent.get(ContactNumberUtils.class);
    Uri uri = contactNumberUtils.uriFromNumber(number);

    if (uri != null)
    {
      emails = contactDisplayUtils.getEmailAddressesToDisplay(uri);
    }

    return !emails.isEmpty();
  }

  /**
   * Get whether we are able to reply to a message with Chat, or not.
   * @param cursor The cursor holding the current message.
   * @return Whether we are able to reply to a message with Chat, or not.
   */
  public boolean isChatReplyMechanismAvailable(Cursor cursor)
  {
    ContactNameLookup.ContactInfo contactInfo =
        (ContactNameLookup.ContactInfo)((Pair)((AugmentedCursor)cursor).getDefaultAugment()).first;

    return !Strings.isEmpty(contactInfo.chatAddress) &&
           contactInfo.presence != null &&
           contactInfo.presence.isImCapable();
  }

  /**
   * Get whether we are able to reply to a message with IM SMS, or not.
   * @return Whether we are able to reply to a message with IM SMS, or not.
   */
  public boolean isSmsReplyMechanismAvailable()
  {
    // Available when integrated SMS is off and the device supports SMS
    return !IMHelper.isIntegratedSmsEnabled() && smsHelper.supportsSms();
  }

  /**
   * Get the subject string to use when pre-filling reply email messages.
   *
   * @param mailType The type of message to reply to.
   * @return The pre-filled subject.
   */
  private String getReplyEmailSubject(final int mailType)
  {
    log.d("getReplyEmailSubject");

    String subject = null;

    if (mailType == 0)
    {
      log.d("voicemail");
      subject = this.context.getString(R.string.voicemail_reply_email_subject);
    }
    else if (mailType == 4)
    {
      log.d("video");
      subject = this.context.getString(R.string.videomail_reply_email_subject);
    }
    else if (mailType == 2)
    {
      log.d("fax");
      subject = this.context.getString(R.string.fax_reply_email_subject);
    }
    // There is no subject for a reply to a reminder

    return subject;
  }
}
