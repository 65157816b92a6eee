/*
 * Orders contact details for display by chaining four comparisons, each used only when the ones
 * before it tie. The four are mimetype rank, type rank within the phone or email order, the
 * isCommPortal flag, and string order of the values. Null entries sort after non-null ones. Each
 * rank scans a fixed array and returns at the first match with either side, so the value listed
 * earlier wins, and a listed value beats one that is not listed.
 */
package com.cysadex.contacts.frontend;

import android.provider.ContactsContract;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Compares two ContactDatas.  The comparison criteria (in order), are:<br>
 * 1. Mime type (predefined order)<br>
 * 2. Type (predefined order that is different for phone & email)<br>
 * 3. (CommPortal > non-CommPortal)<br>
 * 4. value (alphabetically)<br>
 */
public class ContactDataComparator implements Comparator<ContactData>, Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * The custom IM mimetype ranks between phone and email. Two mimetypes that are both missing
     * from this array tie.
     */
    private static final String[] ORDERED_MIMETYPES = {
        ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
        "vnd.com.cysadex.accession.android/im",
        ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE,
        ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE,
        ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE,
        ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE,
        ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE};
    /**
     * Phone rank order, with work ahead of mobile and both fax types last.
     */
    public static final int[] ORDERED_PHONE_TYPES =
            new int[] {
                ContactsContract.CommonDataKinds.Phone.TYPE_WORK,
                ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE,
                ContactsContract.CommonDataKinds.Phone.TYPE_HOME,
                ContactsContract.CommonDataKinds.Phone.TYPE_OTHER,
                ContactsContract.CommonDataKinds.Phone.TYPE_CALLBACK,
                ContactsContract.CommonDataKinds.Phone.TYPE_PAGER,
                ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM,
                ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK,
                ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME};
    /**
     * The same phone types as ORDERED_PHONE_TYPES, with mobile ranked ahead of work.
     */
    public static final int[] ORDERED_SMS_TYPES =
        new int[] {
                ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE,
                ContactsContract.CommonDataKinds.Phone.TYPE_WORK,
                ContactsContract.CommonDataKinds.Phone.TYPE_HOME,
                ContactsContract.CommonDataKinds.Phone.TYPE_OTHER,
                ContactsContract.CommonDataKinds.Phone.TYPE_CALLBACK,
                ContactsContract.CommonDataKinds.Phone.TYPE_PAGER,
                ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM,
                ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK,
                ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME};
    /**
     * Email rank order, used for every mimetype other than phone.
     */
    public static final int[] ORDERED_EMAIL_TYPES =
            new int[] {
                ContactsContract.CommonDataKinds.Email.TYPE_WORK,
                ContactsContract.CommonDataKinds.Email.TYPE_MOBILE,
                ContactsContract.CommonDataKinds.Email.TYPE_HOME,
                ContactsContract.CommonDataKinds.Email.TYPE_OTHER,
                ContactsContract.CommonDataKinds.Email.TYPE_CUSTOM
            };

    /**
     * Example: compare(null, x) returns 1, so the null sorts after x. Two nulls return 0.
     */
    @Override
    public int compare(ContactData cd1, ContactData cd2) {
        if (cd1==null && cd2==null) return 0;
        if (cd1==null) return 1;
        if (cd2==null) return -1;

        int compare = compareMimetypes(cd1, cd2);
        if(compare == 0) {
            compare = compareTypes(cd1, cd2);
            if(compare == 0) {
                compare = compareCPness(cd1, cd2);
                if(compare == 0) {
                    compare = compareValues(cd1, cd2);
                }
            }
        }

        return compare;
    }

    /**
     * Example with a phone detail and an email detail: the loop meets the phone mimetype first and
     * returns -1 when it is cd1's, or 1 when it is cd2's. A null mimetype on either side ties and
     * leaves the order to later steps.
     */
    private int compareMimetypes(ContactData cd1, ContactData cd2) {
        // If mime types are not set or are the same, exit early with value equal
        if(cd1.getMimetype() == null ||
           cd2.getMimetype() == null ||
           cd1.getMimetype().equals(cd2.getMimetype())) {
            return 0;
        }

        // Go through pre-defined order of mime-types and return which of the
        // two mime types comes first
        for(String type : ORDERED_MIMETYPES){
            if(type.equals(cd1.getMimetype())) return -1;
            if(type.equals(cd2.getMimetype())) return 1;
        }

        // Fallthrough - if all else fails return that the items are equal
        return 0;
    }

    /**
     * The order array is chosen from cd1's mimetype alone, and any non-phone mimetype uses the
     * email order. Example with TYPE_MOBILE against TYPE_HOME on phones: the loop passes
     * TYPE_WORK, matches cd1's TYPE_MOBILE and returns -1.
     */
    private int compareTypes(ContactData cd1, ContactData cd2) {
        int[] orderedTypes;

        if(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equals(cd1.getMimetype())) {
            orderedTypes = ORDERED_PHONE_TYPES;
        } else {
            orderedTypes = ORDERED_EMAIL_TYPES;
        }

        if (cd1.getType() != cd2.getType()) {
            for(int type : orderedTypes) {
                if(type == cd1.getType()) return -1;
                if(type == cd2.getType()) return 1;
            }
        }

        return 0;
    }

    /**
     * Entries whose isCommPortal is true come first. Equal flags tie.
     */
    private int compareCPness(ContactData cd1, ContactData cd2) {
        if(cd1.isCommPortal() != cd2.isCommPortal()) {
            return cd1.isCommPortal() ? -1 : 1;
        } else {
            return 0;
        }
    }

    /**
     * Null or equal values tie. Otherwise String.compareTo gives case-sensitive code-unit order,
     * so "B" sorts before "a".
     */
    private int compareValues(ContactData cd1, ContactData cd2) {
        if(cd1.getValue() != null &&
           cd2.getValue() != null &&
           !cd1.getValue().equals(cd2.getValue())) {
            return cd1.getValue().compareTo(cd2.getValue());
        } else {
            return 0;
        }
    }
}
