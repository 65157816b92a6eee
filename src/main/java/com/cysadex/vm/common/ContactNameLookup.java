package com.cysadex.vm.common;

import android.content.Context;
import android.database.Cursor;

import com.cysadex.common.PhoneNumbers;
import com.cysadex.contacts.ChatLookupUtils;
import com.cysadex.contacts.ContactDisplayUtils;
import com.cysadex.contacts.ContactNameNumber;
import com.cysadex.contacts.ContactNumberUtils;
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.im.JidPresence;
import com.cysadex.im.LocalizedPresence;
import com.cysadex.log.Logger;

import java.util.HashMap;
import java.util.List;

import org.koin.java.KoinJavaComponent;

/**
 * Class for getting Strings that represent names / numbers for contacts.
 */
public class ContactNameLookup {

    /**
     * The phone number formatter is fetched once, when the object is created, and reused for every
     * row.
     */
    private final PhoneNumbers phoneNumbers = KoinJavaComponent.get(PhoneNumbers.class);

    private final Context context;

    private int mCpContactNameColumn = -1;
    private int mDialNumberColumn = -1;
    private int mDisplayNumberColumn = -1;

    private static final Logger log = new Logger(ContactNameLookup.class);

    public ContactNameLookup(Context context) {
        this.context = context;
    }

    /**
     * Indexes are kept for the lifetime of this object, so every cursor passed in must have the
     * same column layout. A column that is missing stays -1 and is looked up again on the next
     * call.
     */
    private synchronized void cacheColumns(Cursor c) {
        // Cache the column numbers from the cursor, rather than looking them up for every row.
        if (mDialNumberColumn == -1) {
            mDialNumberColumn = c.getColumnIndex("dial_number");
        }
        if (mDisplayNumberColumn == -1) {
            mDisplayNumberColumn = c.getColumnIndex("display_number");
        }
        if (mCpContactNameColumn == -1) {
            mCpContactNameColumn = c.getColumnIndex("cp_contact_name");
        }
    }

    public String getContactForMsg(final Cursor c) {
        ContactInfo contactInfo = getContactInfoForMsg(c, false, null);
        log.d("Contact name: ", contactInfo.name);
        return contactInfo.name;
    }

    /**
     * Get information for an entry within VM - if lookForIMAddress is set presence information
     * will be included too.
     */
    public ContactInfo getContactInfoForMsg(final Cursor c, boolean lookForIMAddress,
            HashMap<String, LocalizedPresence> presenceMap) {
        ContactInfo contactInfo = new ContactInfo();
        // The cursor must already be positioned on the row to read, because only the current row
        // is used.
        cacheColumns(c);
        String dialNumber = c.getString(mDialNumberColumn);

        log.d("Trying to get contact name from native contact database");

        // try looking up in the native contact database
        List<ContactNameNumber> listNameNumber = KoinJavaComponent.get(ContactNumberUtils.class).
                namesFromNumber(dialNumber);
        contactInfo.name = KoinJavaComponent.get(ContactDisplayUtils.class).getContactNameDisplayString(listNameNumber);

        // Multiple matches leave this true. Only a single match without a contact ID, or no match
        // at all, clears it.
        contactInfo.haveContact = true;

        if (listNameNumber.size() == 1) {
            log.d("Only one matching contact so display type");
            // If we only have one contact which matches this number, we can also display the type.
            contactInfo.type = listNameNumber.get(0).getType();
            if (listNameNumber.get(0).getContactId() == null) {
                contactInfo.haveContact = false;
            }
        } else if (listNameNumber.isEmpty()) {
            contactInfo.haveContact = false;
        }

        boolean lookForPresence = lookForIMAddress;
        if (lookForPresence) {
            // If we only have one buddy which matches this number,
            // we can also display the status.
            List<JidPresence> listJidPresence =
                    KoinJavaComponent.get(ChatLookupUtils.class).presenceFromNumber(dialNumber, presenceMap);
            if (listJidPresence.size() == 1) {
                contactInfo.presence = listJidPresence.get(0).presence;
                contactInfo.chatAddress = listJidPresence.get(0).jid;
            }
        }

        // The cursor's own name is only a fallback, used when the native lookup gave no name.
        if (contactInfo.name == null) {
            // No contact matches this number - if the cursor has a name for it, that's the best bet
            if (mCpContactNameColumn != -1) {
                contactInfo.name = c.getString(mCpContactNameColumn);
            }
        }

        // Look to see if there's a display number for this entry in the cursor
        if (dialNumber != null) {
            contactInfo.number = c.getString(mDisplayNumberColumn);
        }

        // If we still haven't found the name, use the formatted number and record that the
        // number was used for the name.
        if (contactInfo.name == null && contactInfo.number != null) {
            // numberUsedForName is only set here, so callers can tell a formatted number apart
            // from a real name.
            contactInfo.name = phoneNumbers.formatNumberToDisplay(contactInfo.number);
            contactInfo.numberUsedForName = true;
        }

        // At this point, just show the unknown contact string if we don't have anything else.
        if (contactInfo.name == null) {
            // After this step, name is never null on return.
            contactInfo.name = context.getString(R.string.unknown_contact);
        }

        return contactInfo;
    }

    /** Class for holding resolved contact information for a particular entry.
     *   Note the number field is not necessarily populated.
     */
    public static class ContactInfo {
        public String name;
        public String number;
        public boolean haveContact;
        public boolean numberUsedForName;
        public String type;
        public LocalizedPresence presence;
        public String chatAddress;
    }
}
