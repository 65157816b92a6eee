package com.cysadex.im;

import com.cysadex.common.PhoneNumbers;
import com.cysadex.contacts.ChatAddressUtils;
import com.cysadex.contacts.ContactDisplayUtils;
import com.cysadex.contacts.ContactName;
import com.cysadex.contacts.ContactNameNumber;
import com.cysadex.contacts.ContactNumberUtils;
import com.cysadex.util.Strings;

import java.util.List;

import static org.koin.java.KoinJavaComponent.get;

/**
* Represents a simple contact.
  */
 public class SimpleContactEntry
 {
   private final String mName;
   private final long mContactId;

   /**
    * A contactId of 0 marks an entry that matched no phonebook contact.
    */
   public SimpleContactEntry(String name, long contactId)
   {
     mName = name;
     mContactId = contactId;
   }

   /**
    * Factory method to return a contact entry object with the given IM address
    *
    * @param chatAddress The user's IM address
    * @param displayNameIfNotFound The name to use if the chat address is not found in the
    *                              phonebook
    * @return a new SimpleContactEntry
    */
   public static SimpleContactEntry fromRosterEntry(
                                                 String chatAddress,
                                                 String displayNameIfNotFound)
   {
     ChatAddressUtils chatAddressUtils = get(ChatAddressUtils.class);
     List<ContactName> names = chatAddressUtils.namesFromChatAddress(chatAddress);

     SimpleContactEntry contactEntry;

     // With several matching contacts the display string combines all their names, but the id
     // comes from the first one.
     if (!names.isEmpty())
     {
       ContactDisplayUtils contactNameDisplayUtils = get(ContactDisplayUtils.class);
       contactEntry =
         new SimpleContactEntry(contactNameDisplayUtils.getContactNameDisplayString(names),
                                names.get(0).getContactId());
     }
     else
     {
       contactEntry =
         new SimpleContactEntry(displayNameIfNotFound, 0);
     }

     return contactEntry;
   }

   public static SimpleContactEntry fromNumber(String number,
                                               PhoneNumbers phoneNumbers)
   {
     SimpleContactEntry contactEntry;
     ContactNumberUtils contactNumberUtils = get(ContactNumberUtils.class);
     List<ContactNameNumber> contacts = contactNumberUtils.namesFromNumber(number);

     // One match shows that contact's name. None or several matches show the number instead.
     if (contacts.size() == 1)
     {
       // The id is a boxed Long that may be null; a null id is stored as 0.
       Long contactId = contacts.get(0).getContactId();
       String name = contacts.get(0).getName();
       if (contactId != null)
       {
         contactEntry = new SimpleContactEntry(name, contactId);
       }
       else
       {
         contactEntry = new SimpleContactEntry(name, 0);
       }
     }
     else if (contacts.size() > 1)
     {
       // Don't display a name if we matched to multiple contacts
       number = phoneNumbers.formatNumberToDisplay(number);
       contactEntry = new SimpleContactEntry(number, 0);
     }
     else  // no contacts found in phonebook
     {
       // An empty number is passed through unformatted, so the display name can be empty.
       if (!Strings.isEmpty(number))
       {
         number = phoneNumbers.formatNumberToDisplay(number);
       }
       contactEntry = new SimpleContactEntry(number, 0);
     }

     return contactEntry;
   }

   public long getContactId()
   {
     return mContactId;
   }

   public String getDisplayName()
   {
     return mName;
   }

   /**
    * Defines the projection and indexes for the roster contacts query.
    */
   public static class RosterQuery
   {
     /**
      * The column indexes below must match positions in PROJECTION: name is 1 and user is 2.
      */
     public static final String[] PROJECTION = {"_id",
       "name", "user"};

     public static final int COL_INDEX_NAME = 1;
     public static final int COL_INDEX_REMOTE_JID = 2;
   }
 }
