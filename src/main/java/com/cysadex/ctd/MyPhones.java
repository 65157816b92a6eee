package com.cysadex.ctd;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;

import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.log.Logger;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * MyPhones provides list of numbers known to be associated with the current user.
 */
public class MyPhones {

    private static final Logger log = new Logger(MyPhones.class);

    private MyPhones() {
    }

    //
    // Constants and constant helper methods to store and extract My Phones
    //

    // Separator to be used between different phones
    public static final String PHONES_SEPARATOR = "|";

    // Separator to be used within each phone, between name and number
    public static final String VALUE_SEPARATOR = ":";

    // The ordering value used to indicate that we need to ask for which number to use as source
    public static final int ALWAYS_ASK = 0;

    // Separator to be used between different phones, as a Regular Expression
    public static final String PHONES_SEPARATOR_REGEX = "\\|";

    // Placeholder name standing for the account phone
    public static final String ACCOUNT_NAME_PLACEHOLDER = "XXX";

    // Placeholder number standing for the account phone
    public static final String ACCOUNT_NUMBER_PLACEHOLDER = "xxx";

    /**
     * Returns a new ArrayList, containing entries for each saved number parsed from the given
     * String, with the account placeholder replaced by the account phone number.
     */
    public static ArrayList<MyPhone> getPhonesArray(final Context appContext, String phonesString,
                         String accountPhoneNumber) {
        log.d("populateArrayWithMyPhones with: ", phonesString);
        ArrayList<MyPhone> myPhones = new ArrayList<MyPhone>();

        // Split into one entry per phone
        String[] phonesPresent = phonesString.split(PHONES_SEPARATOR_REGEX);

        // Add one entry for each number
        for (int eachPhone = 0; eachPhone < phonesPresent.length; eachPhone++) {

            // For each phone, split into name and number and decode them
            if (phonesPresent[eachPhone].length() == 0) {
                continue;
            }
            String[] thisPhone = phonesPresent[eachPhone].split(VALUE_SEPARATOR, -1);
            // Each entry must hold a name and a number joined by ':'. The single empty entry that
            // an empty input splits into is skipped, and an empty name or number is kept as an
            // empty string. Decoding undoes extractToString, e.g. "Home:555+1234" gives "Home"
            // and "555 1234".
            String name = URLDecoder.decode(thisPhone[0]);
            String number = URLDecoder.decode(thisPhone[1]);

            log.d("parse phone ", eachPhone, " : ", name, " : ", number);
            // Only the name is tested. The stored placeholder number is dropped and replaced by
            // the current account number and a localized label.
            if (ACCOUNT_NAME_PLACEHOLDER.equals(name)) {
                log.d("insert account name and number");
                name = appContext.getString(R.string.my_phones_account_phone);
                number = accountPhoneNumber;
            }

            myPhones.add(new MyPhone(name, number));
        }

        return myPhones;
    }

    /**
     * Inverse of getPhonesArray. URL-encoding turns '|' and ':' inside a name or number into %7C
     * and %3A, so they cannot be read as separators. An empty list gives an empty string.
     */
    public static String extractToString(ArrayList<MyPhone> phonesList) {
        StringBuilder phonesString = new StringBuilder();

        // Add one entry for each number
        for (int eachPhone = 0; eachPhone < phonesList.size(); eachPhone++) {
            log.d("add phone ", eachPhone);
            if (eachPhone > 0) {
                // We already had something, so add a separator
                log.d("add separator");
                phonesString.append(PHONES_SEPARATOR);
            }

            // For each phone, encode the name and the number, joined by a separator
            phonesString.append(URLEncoder.encode(phonesList.get(eachPhone).getName()));
            phonesString.append(VALUE_SEPARATOR);
            phonesString.append(URLEncoder.encode(phonesList.get(eachPhone).getNumber()));
        }

        return phonesString.toString();
    }

    /**
     * Returns the MyPhone to use for outbound CTD calls, or null if it is unset or if we need
     * to ASK for it.  Does not check if the current number is "currently available".
     */
    public static MyPhone getCTDSource(ContentValues values, String unhashedUserId, Activity
            callingActivity) {
        log.d("getCTDSource");

        if (values != null) {
            log.d("values not null");
            Integer ctdCallSource = values.getAsInteger("ctd_call_from");

            if (ctdCallSource != null) {
                // There is a stored value
                log.d("stored source is not null: ", ctdCallSource);
                // ctd_call_from is a 1-based position in ctd_source_numbers, so 2 selects the
                // second entry. A value of 0 (ALWAYS_ASK) or below returns null, and the value
                // must not exceed the number of stored entries.
                if (ctdCallSource > ALWAYS_ASK) {
                    // We have a stored value!
                    log.d("stored value is to NOT ask");
                    ArrayList<MyPhone> storedPhones =
                            MyPhones.getPhonesArray(callingActivity,
                                    values.getAsString("ctd_source_numbers"),
                                            unhashedUserId);
                    return storedPhones.get(ctdCallSource - 1);
                }
            }
        }
        return null;
    }

    public static boolean isSourceUnedited(String ctdSource) {
        log.d("isSourceUnedited");
        // True only for the exact string "XXX:xxx", a list holding just the account placeholder
        // entry. Null or any other list gives false.
        return (ACCOUNT_NAME_PLACEHOLDER+VALUE_SEPARATOR+ACCOUNT_NUMBER_PLACEHOLDER)
            .equals(ctdSource);
    }
}
