package com.cysadex.im.frontend;

/**
 * Implemented by activities hosting a SelectByIMFragment: the recipient dialog asks them to show
 * a recipient's contact, or to add a number to the contacts.
 */
public interface IMChooserParent
{
    void onViewContactPressed(IMRecipient recipient);

    void onAddContactPressed(String address);
}
