package com.cysadex.im;

import android.os.Bundle;
import android.os.Handler;

import com.cysadex.im.frontend.IMRecipient;
import com.cysadex.im.frontend.InvalidRecipientReason;

import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPException;

/**
 * Interface which holds methods that are IM system dependent. Concrete
 * implementations will provide a specific IM system such as VMR or Google.
 *
 */
public interface IMSystem
{
	/**
	 * Perform additional setup that is IM system dependent when a login request is created
	 * This function handles the addition of any extensions to the login request.
	 * After the extensions are added by this function a login request will be sent
	 * @param connection connection object to be used to make the login request
	 * @param jidBareResource full JID of the user
	 * @param bundle data bundle containing info on the user credentials
	 * @throws XMPPException when something goes wrong with the XMPP connection
	 */
	public void login(Connection connection, String jidBareResource,
			Bundle bundle) throws XMPPException;

	/**
	 * IM system dependent sign in step
	 * To parse the vcard or not to parse the vcard, that is the question
	 * In the Google case there is no such need, whereas VMR must do this on
	 * successful sign in
	 * @param result the result of the vcard to be parsed
	 */
	public void retrieveCredentials(final Bundle result, Handler mHandler);

	/**
	 * Determine whether the specified imAddress is a valid IM account.
	 * @param imAddress The IM account address.
	 * @return true if the IM account is valid; false otherwise.
	 */
	boolean validateLoginAddress(String imAddress);

	/**
	 * Return whether the user should be automatically added to all roster
	 * entries, or whether they should receive a notification of any
	 * subscription requests sent from a contact and be required to manually
	 * add them.
	 * @return true if the user should be automatically subscribed, false if
	 * they must manually opt in.
	 */
	boolean shouldAutoAcceptRosterEntries();

	/**
	 * Get the users permission to add them as an enterprise contact.  Used
	 * to send invites to VMR users
	 * @param jidBareResource the Jid to check if added
	 * @return true if the Jid is already added, else false
	 */
	boolean canSendText(String jidBareResource);

	/** Return whether this IMSystem supports chat states */
	boolean supportsChatStates();

	/** Return whether this IMSystem supports forwarded messages */
	boolean supportsForwarding();

	/**
	 * Gets the conversation ID for a message with multiple recipients.
	 * This method is meant to work as follows after the IM System has resolved one jid to be
	 * the "main" account:
	 * Suppose a user is in the AB contacts of User A, and User A sends a group message to him.  
	 * One of the jid in toAdress will be B, and the other unknown user.  Because B is in AB 
	 * contacts and the main jid is associated with User B, this method should return the main 
	 * jid for B as the conversation ID (regardless of if the toAddress array is ordered or not).
	 * 
	 * On the other hand if none of the jids in an incoming group message matches any of the users
	 * of other phones, this function should return the first jid (after sorting, 
	 * although it's probably not strictly needed).
	 * 
	 * Finally if two users have enterprise accounts on two different ported phone numbers 
	 * (i.e. two enterprise accounts with the same enterprise domain, 
	 * but different phone numbers), and the first is a member of a group and a group chat is 
	 * started by the second, and then user one sends a
	 * message to the group, the device of the first user should group these two 
	 * separate enterprise accounts of the first user together, as they are part of the same user.
	 * 
	 * @param toAddress The list of JIDs of the message recipients. NB currently this will be only one single
	 * recipient, although it is set up to support multiple recipients for future improvements to group chat
	 * @param address The address of the sender of an incoming message.
	 * @param subject This parameter can be used to determine the conversation id in other than one-to-one-one conversations
	 * @return The conversation Id
	 */
	String conversationIdForReceivedMessage(String[] toAddress, String address, String subject);
	
	/**
	 * Gets the conversation ID for a given list of JIDs
	 * @param jids The list of JIDs of the message recipients
	 * @return The conversation Id
	 */
	String conversationIdForJids(String[] jids);

	/**
	 * Gets the sender of a message from its' jid
	 * 
	 * In the case of group messages, this will be the jid without the resource
	 * @param jid The jid
	 * @return The sender of the message
	 */
	String conversationIdForJid(String jid);

    /**
     * Returns the conversation ID for an SMS that we send to a phone number - this should be set
	 * to be the SMS number, so that any SMS sent to that phone number will have the same conversation ID. 
     * @param smsNumber The phone number that we are sending the SMS to.
     * @return
     */
    String conversationIdForSmsNumber(String smsNumber);
    
    /**
     * Determines if the given conversationId is an SMS conversation id.
     * @param conversationId
     * @return
     */
    boolean isConversationIdForSms(String conversationId); 

	/**
	 * Gets the JIDs for a given conversation id, whose JIDs are separated by the colon ':' character
	 * @param conversationId The supplied conversation id
	 * @return An array of the JIDs associated with the supplied conversation id
	 */
	public String[] jidsForConversationId(String conversationId);

	/**
	 * Gets the validation status of the IMRecipient
	 * 
	 * @param imRecipient The imRecipient to validate
	 * @return A boolean indicating whether the IM recipient is valid
	 */
	public boolean validateImRecipient(IMRecipient imRecipient);

	/**
	 * Returns a reason for why the IMRecipient is not valid
	 * 
	 * Should always be called after validateImRecipient() if the IMRecipient was invalid
	 *
	 * @return An InvalidRecipientReason indicating why the IMRecipient was invalid
	 */
	public InvalidRecipientReason getInvalidRecipientReason();

	/**
	 * Converts a conversation ID into an array of recipients
	 * @param recipientsAsJidString
	 * @return
	 */
	public IMRecipient[] recipientsForConversationId(String recipientsAsJidString);

	/**
	 * Extracts useful information from a message body, which is specific to the client implementation.
	 * @param body The message body.
	 * @return A string that describes the message.
	 */
	public String textToLengthIndication(String body);

	/**
	 * Returns true if we're displaying users IM addresses in the UI
	 * @return
	 */
	public boolean showIMAddress();

	/**
	 * Returns true if the notopn of logging out is allowed by this system
	 *
	 * @return
	 */
	public boolean allowsSignout();

	/**
	 * Unique IM name to send off in the message. NB to remove the resource.
	 * @return an IM address
	 */
	public String jidToImAddress(String jid);

	/**
	 * Gets the user's bare JID.
	 * @param userJid The user's JID name.
	 * @param onlyBare Returns bare JID if true, or the full JID if false.
	 * @return The user's JID.
	 */
    public String convertJidToJid(String userJid, boolean onlyBare);

	/**
	 * Whether or not the user has an IM address.
	 * @return
	 */
	public boolean haveIMAddress();

	/**
	 * Normalise an IM address, appending the IM domain if necessary.
	 * @param imAddress A potentially incomplete IM address.
	 * @return A fully-qualified IM address.
	 */
	public String formImAddressFromURIPart(String imAddress);

	/**
	 * Converts from an IMAddress as input from the XML registry value to a JID.
	 * @param imAddress
	 * @return
	 */
	public String imAddressToJid(String imAddress);

	/**
	 * Converts from an IMAddress as input from the XML registry value to a JID.
	 * @param imAddress
	 * @param avoidBareResource Removes the resource part of the JID
	 * @return
	 */
	public String imAddressToJid(String imAddress, boolean avoidBareResource);

	/**
	 * Gets the contact display name from the XMPP JID.
	 * @param jid
	 * @return the contact display name. null iff the {@code jid} is in an invalid format.
	 */
	public SimpleContactEntry jidToContactDisplayName(String jid);

	/**
	 * Converts from an XMPPJID to an IM address.
	 * @param jid
	 * @return
	 */
	public String jidToNumber(String jid);

	/**
	 * Retrieves all group participants for a specified group chat, excluding
	 * the current user.
	 * @param chatId
	 * @return
	 */
	List<JidRosterEntry> getGroupParticipantsEntries(String chatId);

	/**
	 * Retrieves phone numbers associated with a list of JID roster entries and returns as a map with the imAddress as the key
	 * @param refs the list of {@code JidRosterEntry}s to find the phone numbers for
	 * @return map of imAddresses and corresponding phone numbers, when
	 * there is a phone number
	 */
	Map<String, String> findPhoneNumbersForJidRosterEntries(List<JidRosterEntry> refs);

	/**
	 * Converts an array of JIDs into an array of telephone numbers,
	 * ignoring any JIDs which do not contain a telephone number.
	 *
	 * @param jids
	 * @return
	 */
	public String[] jidsToNumbers(String[] jids);

	/**
	 * Converts a plain SMS number to a JID representing it
	 * @param smsNumber
	 * @return
	 */
	public String smsNumberToJid(String smsNumber);

    /**
     * Test whether this JID is in one of the recognised SMS formats.
     * @param jid
     * @return
     */
	public boolean isJidForSmsNumber(String jid);
	
	/**
	 * Get a complete list of IM contacts matching part of a JID.
	 * @param jid
	 * @return
	 */
	public List<JidRosterEntry> getJidRosterEntries(String jid);

	/**
	 * Generic put-down for "on chats resume" type actions to be resolved by the {@code IMSystem} in question
	 * and called in from the platform-specific {@code IMProvider}.
	 */
	void onChatsResume();

	/**
	 * Creates a ConnectionConfiguration to use for the connection to the server.
	 */
	ConnectionConfiguration createConnectionConfiguration(Bundle bundles);
}
