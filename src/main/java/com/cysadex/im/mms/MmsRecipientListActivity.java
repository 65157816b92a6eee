/*
 * Lists the participants of an MMS conversation and opens the contact, or the add-contact flow,
 * for a tapped one. onCreate takes the conversation's JIDs from the intent and starts one loader
 * per JID. Each finished load inserts the JID, display name and contact id into three parallel
 * lists at the position that keeps the intent's order, then refreshes the adapter. When the
 * phone's contacts change, onContactsUpdated empties the lists and restarts the loaders for every
 * JID already shown. Tapping a row converts its JID to a phone number and hands it to the contacts
 * helper obtained once the service connects.
 */
package com.cysadex.im.mms;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.cysadex.avatar.AbstractContactImageLoader;
import com.cysadex.avatar.IDContactImageLoader;
import com.cysadex.avatar.ImageSize;
import com.cysadex.common.ResourceVariants;
import com.cysadex.common.frontend.LoggedInActivity;
import com.cysadex.contacts.ContactsChangeListener;
import com.cysadex.contacts.frontend.ContactsChangeReceiver;
import com.cysadex.contacts.frontend.ContactsHelper;
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.im.IMJIDContactLoader;
import com.cysadex.im.IMSystem;
import com.cysadex.im.IMSystemHolder;
import com.cysadex.im.SimpleContactEntry;
import com.cysadex.log.Logger;
import com.cysadex.vm.exceptions.AccountException;

import java.util.ArrayList;

/**
 * MmsRecipientListActivity displays a list of all the people involved in an MMS conversation
 * and allows the user to view the contact details.
 */
public class MmsRecipientListActivity extends LoggedInActivity implements ContactsChangeListener {

    private static final Logger log = new Logger(MmsRecipientListActivity.class);

    private static final int CONTACT_NAME_LOADER = 1;

    ListView mList;
    /**
     * mJids, mStrings and mContactIds are parallel: index i in each describes the same
     * participant, so every insert or clear must touch all three.
     */
    private final ArrayList<String> mStrings = new ArrayList<String>();
    private final ArrayList<Long> mContactIds = new ArrayList<Long>();
    private final ArrayList<String> mJids = new ArrayList<String>();

    /**
     * Holds the JIDs in the order the intent supplied them; onLoadFinished uses this order to
     * decide where each result belongs.
     */
    private String[] mMessageJids;

    private IMSystem imSystem;
    private Context context;
    private ContactsHelper contactsHelper;
    private ContactsChangeReceiver contactsChangeReceiver;

    /**
     * Loader callback to look up the contact for each remote JID
     */
    private final LoaderManager.LoaderCallbacks<SimpleContactEntry> mContactNameLoaderCallback = new LoaderManager.LoaderCallbacks<SimpleContactEntry>() {

        @Override
        public Loader<SimpleContactEntry> onCreateLoader(int loaderId, Bundle args) {
            log.i("onCreateLoader ", loaderId);
            String remoteJid = args.getString("remote jid");
            return new IMJIDContactLoader(context, remoteJid);
        }

        @Override
        public void onLoadFinished(Loader<SimpleContactEntry> loader, SimpleContactEntry result) {
            if (result != null) {
                log.i("onLoadFinished ", loader.getId(), " ", result.getDisplayName(), " contactid:", result.getContactId());

                IMJIDContactLoader loader2 = (IMJIDContactLoader) loader;
                String jid = loader2.getJid();
                // Starts at the end of the list, so a JID not found in mMessageJids is appended.
                int index = mJids.size();
                int tempIndex = 0;

                // Find the right index in the list to insert this entry
                for (String entry : mMessageJids) {
                    if (jid.equals(entry)) {
                        index = tempIndex;
                        break;
                    }
                    else {
                        // tempIndex counts how many JIDs that come before this one in mMessageJids
                        // are already in mJids. Example: mMessageJids is A, B, C and mJids is A,
                        // C. For B, entry A matches mJids[0], so tempIndex becomes 1; then B
                        // matches and is inserted at 1, giving A, B, C.
                        if (tempIndex < mJids.size()) {
                            if (mJids.get(tempIndex).equals(entry)) {
                                tempIndex++;
                            }
                        }
                    }
                }
                
                // The position is computed rather than simply appended because separate loaders
                // can finish in any order.
                mJids.add(index, jid);
                String displayName = result.getDisplayName();
                mStrings.add(index, displayName);
                long contactId = result.getContactId();
                mContactIds.add(index, contactId);
            }
            else {
                // A null result adds nothing, so that JID has no row and the rows after it move
                // up.
                log.w("onLoadFinished: no contact result");
            }

            ((BaseAdapter)mList.getAdapter()).notifyDataSetChanged();

        }

        @Override
        public void onLoaderReset(Loader<SimpleContactEntry> loader) {
            log.i("onLoaderReset ", loader.getId());
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = getBaseContext();

        contactsChangeReceiver = new ContactsChangeReceiver(this);
        contactsChangeReceiver.register();

        log.i("Set title to: ", ResourceVariants.get(R.string.view_participants_title));
        // Check that a set of remote jids has been passed in to the activity intent.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Precondition: the extras must carry this array, since getStringArray returns null
            // otherwise.
            mMessageJids = extras.getStringArray("remote jids");

            // Start the loader to query the contacts database
            for (int i=0; i < mMessageJids.length; i++) {
                String remoteJid = mMessageJids[i];

                Bundle args = new Bundle(1);
                args.putString("remote jid", remoteJid);

                // Each JID gets its own loader id, its index plus one, so the loaders keep
                // separate results; initLoader reuses an existing loader with that id instead of
                // starting a new one.
                getSupportLoaderManager().initLoader(i+1, args, mContactNameLoaderCallback);
            }
        }

        // Set up the top-level layout of the screen.
        setContentView(R.layout.mms_recipient_list);
        mList = (ListView) findViewById(R.id.recipient_list);
        // The adapter holds the same list objects, so inserts made by the loader callbacks appear
        // once notifyDataSetChanged is called.
        CustomList list = new CustomList(this, mStrings, mContactIds);
        mList.setAdapter(list);

        mList.setOnItemClickListener((parent, view, position, id) -> {
            String element = mStrings.get(position);
            Long contactId = mContactIds.get(position);
            log.d(element);
            // A contact id of 0 is treated as a JID with no matching phone contact, so the
            // add-contact flow is offered instead of viewing.
            if (contactId == 0) {
                log.d("add unknown contact");
                onAddContactPressed(mJids.get(position));
            }
            else {
                onViewContactPressed(mJids.get(position));
            }
        });


        imSystem = IMSystemHolder.getIMSystem();

    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        super.onServiceConnected(name, service);
        // contactsHelper is set only here, so the row click handlers need the service to be
        // connected first.
        contactsHelper = contactsInterface.getHelper();
    }

    @Override
    public void onDestroy() {
        // Undoes the registration made in onCreate; setting the field to null keeps a second call
        // from unregistering twice.
        if (contactsChangeReceiver != null) {
            contactsChangeReceiver.unregister();
            contactsChangeReceiver = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retval;

        switch (item.getItemId()) {
            case android.R.id.home: {
                log.user("Home selected");
                // This icon corresponds to going up.
                this.finish();
                retval = true;
            }
                break;

            default:
                // We don't process this item, so let Android handle it.
                retval = super.onOptionsItemSelected(item);
        }

        return retval;
    }

    public void onViewContactPressed(String jid) {
        // First, get the phone number that goes with the JID
        String number = imSystem.jidToNumber(jid);

        try {
            // An AccountException is only logged, so the tap then has no visible effect.
            contactsHelper.handleViewContactPressed(this, number, accountInterface);
        } catch (AccountException e) {
            log.i("Account error");
        }
    }

    public void onAddContactPressed(String jid) {
        // First, get the phone number that goes with the JID
        String number = imSystem.jidToNumber(jid);

        try {
            // -1 and null fill the helper's remaining arguments; the phone number is the only data
            // this screen supplies.
            contactsHelper.handleAddToContactPressed(this, number, -1, null, accountInterface);
        } catch (AccountException e) {
            log.i("Account error");
        }
    }


    /**
     *  Called when any contact data changes in the phone's Contacts database.
     */
    @Override
    public void onContactsUpdated() {
        log.i("handling contact change");

        // We need to refresh the entire list of participants.
        runOnUiThread(() -> {
            // The JIDs are copied first because clearing mJids below would otherwise lose them.
            ArrayList<String> allJids = new ArrayList<>();

            for (String jid : mJids) {
                allJids.add(jid);
            }

            // Clear the list
            mJids.clear();
            mStrings.clear();
            mContactIds.clear();

            // Start the loader to query the contacts database
            for (int i=0; i < allJids.size(); i++) {
                String remoteJid = allJids.get(i);

                Bundle args = new Bundle(1);
                args.putString("remote jid", remoteJid);
                LoaderManager loaderMgr = getSupportLoaderManager();
                // restartLoader discards any earlier result for that id and runs the lookup again;
                // each result then goes through onLoadFinished, which rebuilds the rows.
                loaderMgr.restartLoader(i+1, args, mContactNameLoaderCallback);
            }
        });
    }

    /**
     * Customized ArrayAdapter - needed to show the image next to the list item.
     */
    private static class CustomList extends ArrayAdapter<String>{

        private final Activity context;
        private final ArrayList<String> mStrings;
        private final ArrayList<Long> mContactIds;

        /**
         * A single image loader per adapter, created with a Handler on the constructing thread,
         * fetches small contact photos by contact id.
         */
        private final AbstractContactImageLoader<Long> sContactImageLoader;

        public CustomList(Activity context, ArrayList<String> strings, ArrayList<Long> ids) {
            super(context, R.layout.mms_recipient_list_item, strings);
            this.context = context;
            this.mStrings = strings;
            this.mContactIds = ids;
            sContactImageLoader = new IDContactImageLoader(context, new Handler(), ImageSize.SMALL);
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            LayoutInflater inflater = context.getLayoutInflater();
            View rowView = inflater.inflate(R.layout.mms_recipient_list_item, null, true);

            TextView txtTitle = (TextView) rowView.findViewById(R.id.txt);

            ImageView imageView = (ImageView) rowView.findViewById(R.id.img);

            txtTitle.setText(mStrings.get(position));

            // Load the contact image.
            Long contactId = mContactIds.get(position);
            // Rows are inflated again on each call, so the loader is asked for the photo every
            // time a row is drawn.
            sContactImageLoader.setContactImage(contactId, imageView);

            return rowView;
        }
    }

}
