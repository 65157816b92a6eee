package com.cysadex.contacts.frontend;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.cysadex.log.Logger;

/**
 * Fragment to show a list of contacts from which the user can select one
 * to which to link the contact passed into the LinkContactActivity as an extra.
 */
public class LinkContactFragment extends AbstractContactsListFragment
{
    private static final Logger log = new Logger(LinkContactFragment.class);

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The id of the contact being linked comes from the activity's extra and is stored in
        // excludeContactId.
        excludeContactId = getArguments().getLong(LinkContactActivity.EXTRA_CONTACT_ID);
        log.i("Exclude contact ID: ", excludeContactId);
    }

    private void linkContact(Uri selectedContactUri) {
        log.d("linkContact for ", selectedContactUri);
        Intent intent = new Intent();
        // The chosen contact is returned as the string form of its lookup URI, together with
        // RESULT_OK.
        intent.putExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.ContactLookupUri", selectedContactUri.toString());
        parent.setResult(Activity.RESULT_OK, intent);
        parent.finish();
    }

    @Override
    protected void handleUserShortClickOnContact(Uri selectedContactUri)
    {
        linkContact(selectedContactUri);
    }

    @Override
    protected void handleUserShortClickOnGroupContact(long groupId)
    {
        // Linking should be disabled on Group Item
        throw new IllegalStateException();
    }

    @Override
    protected void handleUserShortClickOnLargeBGContact(View v, ContactsListData singleContactData)
    {
        // Linking should be disabled on Large BG Item
        throw new IllegalStateException();
    }

    @Override
    protected boolean contextMenuSupported()
    {
        // No context menu while picking a contact to link.
        return false;
    }

    @Override
    boolean showGroupContacts()
    {
        return false;
    }

    @Override
    boolean showLargeBGContacts()
    {
        return false;
    }

    @Override
    boolean onlyShowContactsWithNumbers()
    {
        // Lists every contact, whatever the user's "only show contacts with numbers" setting is.
        return false;
    }

    @Override
    boolean onlyShowContactsWithChatAddresses()
    {
        return false;
    }

    @Override
    boolean greyOutMergedContacts()
    {
        return false;
    }

}
