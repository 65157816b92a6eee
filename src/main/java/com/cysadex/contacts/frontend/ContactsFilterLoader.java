/*
 * Selects the contacts that match a typed search prefix, inside a loader that does its work off
 * the main thread. filterContacts checks each contact's phone numbers first, then its
 * accent-stripped lowercase display name. A contact is kept at its first match, so it appears at
 * most once and in input order.
 */
package com.cysadex.contacts.frontend;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import com.cysadex.common.AccentUtils;
import com.cysadex.common.PhoneNumbers;
import com.cysadex.log.LogHasher;
import com.cysadex.log.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public abstract class
    ContactsFilterLoader
    extends AsyncTaskLoader<List<ContactsListData>>
{
  public ContactsFilterLoader(Context context, String aPrefix)
  {
    super(context);
    prefix = aPrefix;
  }

  private static final Logger log = new Logger(ContactsFilterLoader.class);

  // Matches text made up only of Latin-script characters, spaces and hyphens.
  private static final String LATIN_REGEX = "[\\p{sc=Latin} \\-]+";

  protected final String prefix;

  public List<ContactsListData> filterContacts(List<ContactsListData> allcontacts, long ignoredContactId)
  {
    log.i("Filter contacts, prefix: ", prefix, ", exclude contact ID: ", ignoredContactId);

    // Per-word matching is used only for an all-Latin prefix; a prefix with digits or non-Latin
    // script falls back to a plain substring test.
    boolean checkInlineWords = prefix.matches(LATIN_REGEX);

    // Filter the contacts based on the user input
    List<ContactsListData> filter = new ArrayList<ContactsListData>();
    String filterText = AccentUtils.removeAccents(prefix).toLowerCase(Locale.getDefault());
    // Consecutive spaces produce empty words, and an empty word matches any name through
    // startsWith.
    String[] splitFilterText = filterText.split(" ");
    String[] splitFilterTextSpaces = new String[splitFilterText.length];
    for (int i = 0; i < splitFilterText.length; i++)
    {
      // The leading space lets a word be found at the start of an inner word. Example: "jo sm"
      // gives " jo" and " sm".
      splitFilterTextSpaces[i] = " " + splitFilterText[i];
    }

    // This is built from the raw prefix, and an empty result skips number matching entirely.
    String filterTextNumberSearchString = PhoneNumbers.getNumberSearchString(prefix);

    for (ContactsListData contact: allcontacts)
    {
      // The type is checked first because getId throws for LARGE_BG_CONTACT entries.
      if ((contact.getType() == ContactsListData.Type.ANDROID_CONTACT) &&
          ignoredContactId == contact.getId())
      {
        continue;
      }

      String displayName = contact.getDisplayName();

      // Check filter against phone number
      if ((filterTextNumberSearchString.length() > 0) &&
          contact.matchStrippedNumberSearchString(filterTextNumberSearchString))
      {
        log.v("search text matched a number for display name: ", LogHasher.logHasher(displayName));
        filter.add(contact);
        continue;
      }

      String postAccentedDispName = AccentUtils.removeAccents(displayName).toLowerCase(Locale.getDefault());

      // Check filter against display name
      if (checkInlineWords)
      {
        // Every filter word must start the display name or start a word within it
        boolean matched = true;
        for (int i = 0; i < splitFilterText.length; ++i)
        {
          // Example: "sm jo" matches "john smith", because "jo" starts the name and " sm" occurs
          // inside it; "oh" matches nothing.
          boolean wordMatched = postAccentedDispName.startsWith(splitFilterText[i]) ||
                                postAccentedDispName.contains(splitFilterTextSpaces[i]);
          if (!wordMatched)
          {
            matched = false;
            break;
          }
        }

        if (matched)
        {
          log.v("search text matched display name: ", LogHasher.logHasher(displayName));
          filter.add(contact);
          continue;
        }
      }
      else
      {
        // Simple matching behaviour
        if (postAccentedDispName.contains(filterText))
        {
          log.v("search text matched display name: ", LogHasher.logHasher(displayName));
          filter.add(contact);
          continue;
        }
      }
    }

    return filter;
  }
}
