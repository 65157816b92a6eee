package com.cysadex.contacts.frontend;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.cysadex.analytics.AnalyticsAgent;
import com.cysadex.log.LogHasher;
import com.cysadex.log.Logger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A list of the contacts with at least one number, when selected it sends the chosen number back to the calling
 * activity through an intent.
 * <p>
 * Upon selection of a contact display a dialog for selecting which of that contact's phone numbers to return.
 */
public class ChooseContactNumberFragment extends AbstractContactsListFragment {

    private static final Logger log = new Logger(ChooseContactNumberFragment.class);

    /**
     * The map is saved as two parallel arrays; index i of each forms one key/value pair.
     */
    private static final String DISPLAY_NUMBER_KEYS  = "display_number_keys";
    private static final String DISPLAY_NUMBER_VALUES  = "display_number_values";

    private Map<String, String> displayNumbers;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            String[] displayNumberKeys = savedInstanceState.getStringArray(DISPLAY_NUMBER_KEYS);
            if (displayNumberKeys != null) {
                // Assumes the values array is present and at least as long as the keys array.
                String[] displayNumberValues = savedInstanceState.getStringArray(DISPLAY_NUMBER_VALUES);
                displayNumbers = new HashMap<>(displayNumberKeys.length);
                for (int i = 0; i < displayNumberKeys.length; ++i) {
                    displayNumbers.put(displayNumberKeys[i], displayNumberValues[i]);
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (displayNumbers != null) {
            // Values are filled by walking this same key array, so the orders match: keys [a, b]
            // give values [map(a), map(b)].
            String[] displayNumberKeys = displayNumbers.keySet().toArray(new String[displayNumbers.keySet().size()]);
            outState.putStringArray(DISPLAY_NUMBER_KEYS, displayNumberKeys);

            String[] displayNumberValues = new String[displayNumberKeys.length];
            int i = 0;
            for (String key : displayNumberKeys) {
                displayNumberValues[i] = displayNumbers.get(key);
                ++i;
            }
            outState.putStringArray(DISPLAY_NUMBER_VALUES, displayNumberValues);
        }
    }

    /**
     * Display a dialog to pick one of the phone numbers for the contact that the user has requested.
     *
     * @param lookupUri URI for the contact
     */
    private void pickAndChoosePhoneNumber(Uri lookupUri) {
        log.d("pickAndChoosePhoneNumber for ", lookupUri);

        // Passing false returns a single number straight away without showing a dialog.
        ChooseNumberDialog.maybeShowDialog(parent, lookupUri, this::setResultAndFinish,
                                           false);
    }

    /**
     * Send the result back to the Activity that started this.
     *
     * @param phoneNumber The number that we want to forward to.
     * @param displayName The display name we want to show for the passed-in number.
     */
    public void setResultAndFinish(String phoneNumber, String displayName) {
        // Number and name are hashed so the raw values are not written to the log.
        log.i("User has chosen a number: ", LogHasher.logHasher(phoneNumber),
            " for name ", LogHasher.logHasher(displayName));

        String analyticsResult;
        // A null number means no number was chosen, so the result is cancelled.
        if (phoneNumber != null) {
            log.d("User has picked a contact");
            // Send the number and display name back to the calling activity.
            Intent data = new Intent();
            data.putExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.ContactNumber", phoneNumber);
            data.putExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.ContactNameKey", displayName);
            parent.setResult(Activity.RESULT_OK, data);

            analyticsResult = "Completed";
        } else {
            log.i("User has not chosen a number");
            parent.setResult(Activity.RESULT_CANCELED);

            analyticsResult = "Cancelled";
        }

        // Records whether choosing the forwarding number completed or was cancelled.
        AnalyticsAgent.logEvent("Call Manager change forwarding number with contact",
                                "Action completed",
                                analyticsResult);

        parent.finish();
    }

    @Override
    protected void handleUserShortClickOnContact(Uri contactLookupUri) {
        pickAndChoosePhoneNumber(contactLookupUri);
    }

    @Override
    protected void handleUserShortClickOnGroupContact(long groupId) {
        throw new IllegalStateException();
    }

    @Override
    protected void handleUserShortClickOnLargeBGContact(View view, ContactsListData data) {
        List<String> numbers = data.getNumbers();
        // A large BG contact must carry exactly one number; anything else throws.
        if (numbers.size() != 1) {
          throw new IllegalStateException("Expected BG contact to have precisely one number.");
        }
        setResultAndFinish(numbers.get(0), data.getDisplayName());
    }

    /**
     * List filter: contacts with numbers and large BG contacts are shown; groups and chat-only
     * filtering are off.
     */
    @Override
    boolean onlyShowContactsWithNumbers() {
        return true;
    }

    @Override
    boolean showLargeBGContacts() {
        return true;
    }

    @Override
    boolean showGroupContacts() {
        return false;
    }

    @Override
    boolean onlyShowContactsWithChatAddresses() {
        return false;
    }

    @Override
    boolean greyOutMergedContacts() { return false; }

    @Override
    protected boolean contextMenuSupported() {
        return false;
    }
}
