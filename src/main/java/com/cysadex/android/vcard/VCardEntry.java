/*
 * Builds the contact data for one ez-vcard card in the package-private constructor. The
 * constructor copies N and FN, then walks the nickname, telephone, email and address properties
 * into immutable holders. A list is created only when its first item is kept, so a getter returns
 * null rather than an empty list. getPhoneType and getPostalType turn ez-vcard type parameters
 * into ContactsContract constants. getDisplayName picks a label from the stored names. No field is
 * reassigned after the constructor.
 */
package com.cysadex.android.vcard;

import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import ezvcard.VCard;
import ezvcard.parameter.AddressType;
import ezvcard.parameter.EmailType;
import ezvcard.parameter.TelephoneType;
import ezvcard.property.Address;
import ezvcard.property.Email;
import ezvcard.property.Nickname;
import ezvcard.property.StructuredName;
import ezvcard.property.Telephone;

/**
 * The contact data of one vCard: name (N, FN), nicknames, phone numbers, email and postal
 * addresses. Phone and postal types are the ContactsContract Phone and StructuredPostal TYPE_*
 * values; a PREF type marks an item primary. A list is null when the card has no such item.
 */
public class VCardEntry {

    /**
     * Parts of N. Every part is null when the card has no N, and a part can also be null on its
     * own.
     */
    public static class NameData {
        private final String mFamily;
        private final String mGiven;
        private final String mMiddle;

        NameData(String family, String given, String middle) {
            mFamily = family;
            mGiven = given;
            mMiddle = middle;
        }

        public String getFamily() {
            return mFamily;
        }

        public String getGiven() {
            return mGiven;
        }

        public String getMiddle() {
            return mMiddle;
        }
    }

    /**
     * One nickname value. A NICKNAME property with several values yields one holder per non-empty
     * value.
     */
    public static class NicknameData {
        private final String mNickname;

        NicknameData(String nickname) {
            mNickname = nickname;
        }

        public String getNickname() {
            return mNickname;
        }
    }

    /**
     * The number text as the card gives it. The type is a Phone TYPE_* value from getPhoneType.
     * Primary is true if either a PREF type or a PREF parameter is present.
     */
    public static class PhoneData {
        private final String mNumber;
        private final int mType;
        private final boolean mIsPrimary;

        PhoneData(String number, int type, boolean isPrimary) {
            mNumber = number;
            mType = type;
            mIsPrimary = isPrimary;
        }

        public String getNumber() {
            return mNumber;
        }

        public int getType() {
            return mType;
        }

        public boolean isPrimary() {
            return mIsPrimary;
        }
    }

    /**
     * Primary is set the same way as for phones: by the PREF type or the PREF parameter.
     */
    public static class EmailData {
        private final String mAddress;
        private final boolean mIsPrimary;

        EmailData(String address, boolean isPrimary) {
            mAddress = address;
            mIsPrimary = isPrimary;
        }

        public String getAddress() {
            return mAddress;
        }

        public boolean isPrimary() {
            return mIsPrimary;
        }
    }

    /**
     * Any field may be null. Street is ez-vcard's full street address, and the type is a
     * StructuredPostal TYPE_* value from getPostalType.
     */
    public static class PostalData {
        private final String mStreet;
        private final String mLocality;
        private final String mRegion;
        private final String mPostalCode;
        private final String mCountry;
        private final int mType;

        PostalData(String street, String locality, String region, String postalCode,
                   String country, int type) {
            mStreet = street;
            mLocality = locality;
            mRegion = region;
            mPostalCode = postalCode;
            mCountry = country;
            mType = type;
        }

        public String getStreet() {
            return mStreet;
        }

        public String getLocality() {
            return mLocality;
        }

        public String getRegion() {
            return mRegion;
        }

        public String getPostalCode() {
            return mPostalCode;
        }

        public String getCountry() {
            return mCountry;
        }

        public int getType() {
            return mType;
        }
    }

    /**
     * Never null, because a card without N gets a NameData whose parts are all null. That lets
     * getDisplayName call its getters without checks.
     */
    private final NameData mNameData;
    private final String mFormattedName;
    /**
     * Each list stays null until its first item is added, so a non-null list always holds at least
     * one item.
     */
    private List<NicknameData> mNicknameList;
    private List<PhoneData> mPhoneList;
    private List<EmailData> mEmailList;
    private List<PostalData> mPostalList;

    /**
     * Items keep the order in which ez-vcard returns the properties.
     */
    VCardEntry(VCard card) {
        StructuredName name = card.getStructuredName();
        if (name != null) {
            // Several additional names (N's third field) make one middle name
            mNameData = new NameData(name.getFamily(), name.getGiven(),
                    name.getAdditionalNames().isEmpty() ? null :
                            TextUtils.join(" ", name.getAdditionalNames()));
        } else {
            mNameData = new NameData(null, null, null);
        }
        // Null when the card has no FN. getDisplayName also treats an empty FN as absent.
        mFormattedName = card.getFormattedName() == null ? null : card.getFormattedName().getValue();

        for (Nickname nickname : card.getNicknames()) {
            for (String value : nickname.getValues()) {
                // Empty values are skipped. A card whose only nickname values are empty therefore
                // leaves the nickname list null.
                if (!TextUtils.isEmpty(value)) {
                    if (mNicknameList == null) {
                        mNicknameList = new ArrayList<>();
                    }
                    mNicknameList.add(new NicknameData(value));
                }
            }
        }

        for (Telephone telephone : card.getTelephoneNumbers()) {
            String number = telephone.getText();
            // A TEL whose text is null or empty is dropped. No PhoneData is created for it.
            if (!TextUtils.isEmpty(number)) {
                if (mPhoneList == null) {
                    mPhoneList = new ArrayList<>();
                }
                List<TelephoneType> types = telephone.getTypes();
                mPhoneList.add(new PhoneData(number, getPhoneType(types),
                        types.contains(TelephoneType.PREF) || telephone.getPref() != null));
            }
        }

        for (Email email : card.getEmails()) {
            String address = email.getValue();
            if (!TextUtils.isEmpty(address)) {
                if (mEmailList == null) {
                    mEmailList = new ArrayList<>();
                }
                mEmailList.add(new EmailData(address,
                        email.getTypes().contains(EmailType.PREF) || email.getPref() != null));
            }
        }

        // Addresses are not filtered. An ADR whose fields are all empty still adds a PostalData.
        for (Address address : card.getAddresses()) {
            if (mPostalList == null) {
                mPostalList = new ArrayList<>();
            }
            mPostalList.add(new PostalData(address.getStreetAddressFull(), address.getLocality(),
                    address.getRegion(), address.getPostalCode(), address.getCountry(),
                    getPostalType(address.getTypes())));
        }
    }

    /**
     * A fax or pager number keeps its home/work location in the type; a number with no type but
     * VOICE or PREF counts as a home number.
     */
    private static int getPhoneType(List<TelephoneType> types) {
        // The order of the checks sets the precedence. [WORK, FAX] gives TYPE_FAX_WORK. [FAX]
        // alone also gives TYPE_FAX_WORK, because only HOME selects the home fax. [CELL, WORK]
        // gives TYPE_MOBILE. [PAGER] gives TYPE_PAGER.
        boolean home = types.contains(TelephoneType.HOME);
        boolean work = types.contains(TelephoneType.WORK);
        if (types.contains(TelephoneType.FAX)) {
            return home ? Phone.TYPE_FAX_HOME : Phone.TYPE_FAX_WORK;
        } else if (types.contains(TelephoneType.CELL)) {
            return Phone.TYPE_MOBILE;
        } else if (types.contains(TelephoneType.PAGER)) {
            return work ? Phone.TYPE_WORK_PAGER : Phone.TYPE_PAGER;
        } else if (work) {
            return Phone.TYPE_WORK;
        } else if (home) {
            return Phone.TYPE_HOME;
        } else if (types.contains(TelephoneType.CAR)) {
            return Phone.TYPE_CAR;
        } else if (types.contains(TelephoneType.ISDN)) {
            return Phone.TYPE_ISDN;
        }

        // Reached only when none of the types above is present. For example, [VOICE] or an empty
        // list gives TYPE_HOME, while [MSG] gives TYPE_OTHER.
        for (TelephoneType type : types) {
            if (!type.equals(TelephoneType.VOICE) && !type.equals(TelephoneType.PREF)) {
                return Phone.TYPE_OTHER;
            }
        }
        return Phone.TYPE_HOME;
    }

    /**
     * DOM, INTL, POSTAL, PARCEL and PREF only qualify an address, so an address with nothing else
     * counts as home; any other type makes it OTHER.
     */
    private static int getPostalType(List<AddressType> types) {
        // WORK wins when both WORK and HOME are present. Example: [POSTAL, PREF] falls through the
        // loop and gives TYPE_HOME.
        if (types.contains(AddressType.WORK)) {
            return StructuredPostal.TYPE_WORK;
        } else if (types.contains(AddressType.HOME)) {
            return StructuredPostal.TYPE_HOME;
        }

        for (AddressType type : types) {
            if (!type.equals(AddressType.DOM) && !type.equals(AddressType.INTL) &&
                    !type.equals(AddressType.POSTAL) && !type.equals(AddressType.PARCEL) &&
                    !type.equals(AddressType.PREF)) {
                return StructuredPostal.TYPE_OTHER;
            }
        }
        return StructuredPostal.TYPE_HOME;
    }

    public NameData getNameData() {
        return mNameData;
    }

    /**
     * These getters return the stored list itself, or null when the card had no such item, so
     * callers must check for null.
     */
    public List<NicknameData> getNickNameList() {
        return mNicknameList;
    }

    public List<PhoneData> getPhoneList() {
        return mPhoneList;
    }

    public List<EmailData> getEmailList() {
        return mEmailList;
    }

    public List<PostalData> getPostalList() {
        return mPostalList;
    }

    /**
     * FN if the card has one, else the given, middle and family names, else the first nickname;
     * empty if none of these is there.
     */
    public String getDisplayName() {
        // Example: with no FN, given "Jo", no middle name and family "Lee", the parts are joined
        // as "Jo Lee".
        if (!TextUtils.isEmpty(mFormattedName)) {
            return mFormattedName;
        }

        List<String> names = new ArrayList<>();
        for (String part : new String[] {mNameData.getGiven(), mNameData.getMiddle(),
                mNameData.getFamily()}) {
            if (!TextUtils.isEmpty(part)) {
                names.add(part);
            }
        }
        if (!names.isEmpty()) {
            return TextUtils.join(" ", names);
        }

        // get(0) cannot fail here, because a non-null nickname list always has an entry.
        return mNicknameList != null ? mNicknameList.get(0).getNickname() : "";
    }
}
