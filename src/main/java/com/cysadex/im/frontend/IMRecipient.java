/*
 * Holds one immutable IM destination: an optional name and a required identifier, plus flags that
 * mark the identifier as an SMS number, a group contact id, or otherwise a chat address. Static
 * factories format their input (SMS numbers for editing, dial-out numbers as E.164) and pass it to
 * the private constructor, which rejects a null identifier and stores an empty name as null.
 * Instances move between components as parcels and as JSON, and neither form carries the number
 * type, so it comes back null after a round trip. Contact and JID lookups branch on the two flags
 * and fetch their helpers from Koin at call time, while equality and hashing use only the
 * identifier.
 */
package com.cysadex.im.frontend;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.cysadex.common.Constants;
import com.cysadex.common.PhoneNumbers;
import com.cysadex.contacts.ChatAddressUtils;
import com.cysadex.contacts.ContactName;
import com.cysadex.contacts.ContactNumberUtils;
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.im.IMSystem;
import com.cysadex.log.LogHasher;
import com.cysadex.log.Logger;
import com.cysadex.pps.SipStore;
import com.cysadex.util.Strings;
import com.cysadex.vm.exceptions.ContactNotFoundException;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.koin.java.KoinJavaComponent;

/**
 * Class for defining a recipient of an IM. This is the name and destination for where we're sending
 * an IM: an optional name plus an identifier, which is an IM address, an SMS number or a group
 * contact id.
 */
public class IMRecipient implements Parcelable {
    /**
     * JSON keys shared by toJson and fromJson; the identifier is stored under "im" whatever its
     * kind, and the flags tell its kind.
     */
    private static final String JSON_PARAM_NAME = "name";
    private static final String JSON_PARAM_IDENTIFIER = "im";
    private static final String JSON_PARAM_IS_GROUP = "group";
    private static final String JSON_PARAM_IS_SMS = "sms";

    private static final Logger log = new Logger(IMRecipient.class);
    private final String mName;
    private final String mIdentifier;
    private final boolean mIsGroupContact;
    private final boolean mIsSms;
    /**
     * Label put in front of SMS numbers by getAddressWithLabelForDisplay; only fromSmsWithType
     * sets it, and every other path leaves it null.
     */
    private final String mNumberType;

    private IMRecipient(String name,
                     String identifier,
                     boolean isGroupContact,
                     boolean isSms,
                     String numberType)
    {
        if (identifier == null)
        {
            throw new NullPointerException("Null identifier for IMRecipient");
        }
        // An empty name becomes null, so later code only has to test for null; this is why
        // updateWithName and isIdenticalTo treat "" and null as the same name.
        mName = Strings.isEmpty(name) ? null : name;
        mIdentifier = identifier;
        mIsGroupContact = isGroupContact;
        mIsSms = isSms;
        mNumberType = numberType;
    }

    public static IMRecipient fromSms(String name,
                                       String number,
                                       PhoneNumbers phoneNumbers)
    {
        // forDialout formats with formatNumberAsE164 instead, and equals compares identifiers
        // only, so recipients from the two factories match only when the formatted strings are
        // equal.
        String formattedNumber = phoneNumbers.formatNumberToEdit(number);
        return new IMRecipient(name, formattedNumber, false, true, null);
    }
    
    public static IMRecipient fromSmsWithType(String name,
                                              String number,
                                              PhoneNumbers phoneNumbers,
                                              String numberType)
    {
        String formattedNumber = phoneNumbers.formatNumberToEdit(number);
        return new IMRecipient(name, formattedNumber, false, true, numberType);
    }

    public static IMRecipient fromJid(String name, String jid) {
        return new IMRecipient(name, jid, false, false, null);
    }

    public static IMRecipient fromGroupContact(String name, long contactId) {
        // The contact id is stored as decimal text, and getContactId parses it back with
        // Long.parseLong.
        return new IMRecipient(name, Long.toString(contactId), true, false, null);
    }


    /**
     * Android uses this to rebuild recipients from a parcel, for example from the list in
     * IMRecipientPickerDialogFragment's arguments; it hands the work to fromParcel.
     */
    public static final Parcelable.Creator<IMRecipient> CREATOR = new Parcelable.Creator<IMRecipient>() {
        @Override
        public IMRecipient createFromParcel(Parcel parcel) {
            return fromParcel(parcel);
        }

        @Override
        public IMRecipient[] newArray(int size) {
            return new IMRecipient[size];
        }
    };

    private static IMRecipient fromParcel(Parcel parcel) {
        String name = parcel.readString();
        String identifier = parcel.readString();
        // The reads must follow writeToParcel's order (name, identifier, SMS byte, group byte), or
        // the two flags would swap; the number type is not in the parcel, so it is null here.
        boolean isSms = (parcel.readByte() == 1);
        boolean isGroupContact = (parcel.readByte() == 1);
        return new IMRecipient(name, identifier, isGroupContact, isSms, null);
    }

    /**
     * getString throws JSONException when "im" is missing, while the name and group flag are
     * optional, and optString's empty result for a missing name becomes null. The isSms argument
     * is used only when the "sms" key is absent, so JSON written by toJson always keeps its own
     * flag.
     */
    public static IMRecipient fromJson(JSONObject json, boolean isSms) throws JSONException {
        return new IMRecipient(
                json.optString(JSON_PARAM_NAME),
                json.getString(JSON_PARAM_IDENTIFIER),
                json.optBoolean(JSON_PARAM_IS_GROUP),
                json.optBoolean(JSON_PARAM_IS_SMS, isSms),
                null);
    }

    /**
     * Builds an SMS recipient whose number is formatted as E.164 rather than in the edit form used
     * by fromSms.
     */
    public static IMRecipient forDialout(String contactName, String address, PhoneNumbers phoneNumbers) {
        String formattedNumber = phoneNumbers.formatNumberAsE164(address);
        return new IMRecipient(contactName, formattedNumber, false, true, null);
    }

    public boolean isGroupContact() {
        return mIsGroupContact;
    }

    public boolean isSms() {
        return mIsSms;
    }

    public String getNameForDisplay(PhoneNumbers phoneNumbers) {
        // The address is the fallback only for recipients that are not group contacts; a group
        // contact with no name gives null, and an unnamed SMS recipient shows its formatted
        // number.
        if (Strings.isEmpty(mName) && !mIsGroupContact) {
            return getAddressForDisplay(phoneNumbers);
        } else {
            return mName;
        }
    }

    public String getAddressForDisplay(PhoneNumbers phoneNumbers) {
        if (isSms()) {
            return phoneNumbers.formatNumberToDisplay(mIdentifier);
        } else {
            return mIdentifier;
        }
    }

    public String getAddressWithLabelForDisplay(Context activityContext, PhoneNumbers phoneNumbers) {
        if (isSms()) {
            if (mNumberType != null) {
                return mNumberType + ": " + phoneNumbers.formatNumberToDisplay(mIdentifier);
            } else {
                return phoneNumbers.formatNumberToDisplay(mIdentifier);
            }
        } else {
            // Every recipient that is not SMS, group contacts included, is shown through the
            // integrated_chat_im_prefix string with the raw identifier filled in; SMS numbers get
            // the "type: " prefix only when a number type was given.
            return activityContext.getString(R.string.integrated_chat_im_prefix, mIdentifier);
        }
    }

    public String getIdentifier() {
        return mIdentifier;
    }

    public String getAddress() {
        // Gives the identifier only for a plain chat address; getNumber gives it only for SMS, so
        // a group contact returns null from both.
        return (!mIsGroupContact && !mIsSms) ? mIdentifier : null;
    }

    public String getNumber() {
        return (mIsSms) ? mIdentifier : null;
    }

    public IMRecipient updateWithName(String updateName) {
        // Returns this when the name is unchanged, treating empty and null alike. A new recipient
        // keeps the group flag and clears the number type.
        if ((Strings.isEmpty(updateName) && mName == null) ||
            (updateName != null && updateName.equals(mName))) {
            return this;
        }
        return new IMRecipient(updateName, mIdentifier, mIsGroupContact, mIsSms, null);
    }

    /**
     * Unlike equals, which compares the identifier alone, this also requires the same name and the
     * same SMS and group flags; the number type is ignored. A null argument that is not this
     * object throws NullPointerException when that.mIdentifier is read.
     */
    public boolean isIdenticalTo(IMRecipient that) {
        if (this == that) {
            return true;
        }
        return mIdentifier.equals(that.mIdentifier) &&
               ((mName == null && that.mName == null) ||
                (mName != null && mName.equals(that.mName))) &&
               (mIsSms == that.mIsSms) &&
               (mIsGroupContact == that.mIsGroupContact);
    }

    /**
     * Returns true if this is a 7 digit SMS number in the US, false otherwise.
     */
    public boolean isLocalSmsNumber() {
        // The region code comes from Constants with "US" as the default. The result is true only
        // when all three tests pass: SMS, US region, and an identifier of exactly 7 characters,
        // such as "5551234".
        String cpRegionCode = Constants.getString("com.cysadex.cp.Cable_Bahamas_Ltd_5126.RegionCode", "US");
        return mIsSms &&
            "US".equals(cpRegionCode) &&
            mIdentifier.length() == 7;
    }

    /**
     * Prepend the first three digits of the CP username to a 7 digit US number. This will be used
     * to check if the full number is found in a contacts sms address book.
     *
     * @return the full 10 digit number, with the area code included.
     */
    public IMRecipient getNationalSmsRecipient() {
        log.i("Promote 7 digit number to 10 digit number and retry search");
        // Takes the first three characters of the CP username and puts them in front of the
        // identifier, so a username starting "242" and the identifier "5551234" give "2425551234".
        // substring throws if the username has fewer than three characters, and the new number is
        // not run through PhoneNumbers formatting.
        String new_number = KoinJavaComponent.get(SipStore.class).getCPUsername().substring(0,3) + mIdentifier;
        // The copy keeps the name and SMS flag but clears the group flag and number type.
        return new IMRecipient(mName, new_number, false, mIsSms, null);
    }

    /**
     * Recipients that are not SMS count as contacts without any lookup; an SMS recipient counts
     * only when the lookup returns a non-null id and does not throw ContactNotFoundException.
     */
    public boolean isContact() {
        boolean isContact = true;

        if (mIsSms) {
            try {
                Long contactId = KoinJavaComponent.get(ContactNumberUtils.class).contactIdFromNumber(mIdentifier);
                if (contactId == null) {
                    isContact = false;
                }
            } catch (ContactNotFoundException e) {
                isContact = false;
                log.i("contact does not exist");
            }
        }

        return isContact;
    }

    public long getContactId() {
        // Zero is the result for "no contact found" on every branch that fails to find one.
        long contactId = 0;

        if (mIsGroupContact) {
            // Long.parseLong throws NumberFormatException if a group identifier read from a parcel
            // or JSON is not numeric.
            contactId = Long.parseLong(mIdentifier);
        } else if (mIsSms) {
            try {
                Long smsContactId = KoinJavaComponent.get(ContactNumberUtils.class).contactIdFromNumber(mIdentifier);
                if (smsContactId != null) {
                    return smsContactId;
                }
            } catch (ContactNotFoundException e) {
                log.i("contact does not exist");
            }
        } else {
            List<ContactName> results = KoinJavaComponent.get(ChatAddressUtils.class).namesFromChatAddress(mIdentifier);
            // A chat address gives a contact id only when exactly one contact matches; no match or
            // several matches fall through to 0.
            if (results.size() == 1) {
                return results.get(0).getContactId();
            }
        }

        return contactId;
    }

    public String getJid(IMSystem imSystem) {
        if (mIsGroupContact) {
            // Group contact, doesn't have a JID
            return null;
        } else if (isSms()) {
            // SMS numbers and chat addresses are turned into JIDs by different IMSystem methods,
            // so the flag must be right for the JID to be right.
            return imSystem.smsNumberToJid(mIdentifier);
        } else {
            return imSystem.imAddressToJid(mIdentifier);
        }
    }

    // ========== JSON HANDLING ========== //

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        // The number type is not written, so fromJson restores the recipient without it; the "sms"
        // key is always present, so fromJson's isSms fallback never applies to this output.
        json.put(JSON_PARAM_NAME, mName)
                .put(JSON_PARAM_IDENTIFIER, mIdentifier)
                .put(JSON_PARAM_IS_SMS, mIsSms)
                .put(JSON_PARAM_IS_GROUP, mIsGroupContact);
        return json;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("<IMRecipient:");
        if (Strings.isEmpty(mName)) {
            sb.append(mIdentifier);
        } else {
            // The name goes through LogHasher instead of being printed, while the identifier is
            // printed as it is; the group flag is not shown.
            sb.append(LogHasher.logHasher(mName)).append(" (").append(mIdentifier).append(")");
        }
        return sb.append(" SMS:").append(mIsSms).append('>').toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public int hashCode() {
        // Matches equals by using only the identifier, so a HashSet holds one recipient per
        // identifier even when the names differ.
        return mIdentifier.hashCode();
    }

    @Override
    public boolean equals(Object object) {
        // A null argument fails at recipient.mIdentifier with NullPointerException, and any other
        // type fails the cast; both are caught and return false.
        try {
            IMRecipient recipient = (IMRecipient) object;
            return mIdentifier.equals(recipient.mIdentifier);
        } catch (NullPointerException | ClassCastException e) {
            return false;
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here is the read order fromParcel depends on; adding a field means
        // changing both in the same order.
        dest.writeString(mName);
        dest.writeString(mIdentifier);
        dest.writeByte((byte) (mIsSms ? 1 : 0));
        dest.writeByte((byte) (mIsGroupContact ? 1 : 0));
    }
}
