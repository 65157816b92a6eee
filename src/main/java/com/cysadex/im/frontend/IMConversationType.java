package com.cysadex.im.frontend;

/**
 * The kind of conversation a chat screen or chat list row shows. Passed to IMActivity as the
 * Serializable "conversation_summary_type" extra, and stored by ordinal in the chat list cursor,
 * so the order of the constants must not change.
 */
public enum IMConversationType
{
    /** One to one with someone in the contacts. */
    ONE_TO_ONE_WITH_CONTACT,
    /** One to one with an address or number that matches no contact. */
    ONE_TO_ONE_NO_CONTACT,
    /** One to one with an address or number that matches several contacts. */
    ONE_TO_ONE_WITH_MULTIPLE_CONTACTS,
    /** A multi-user chat room. */
    GROUP_CHAT,
    /** A group MMS conversation. */
    GROUP_MMS,
    /** Someone asking to add us to their roster. */
    ROSTER_REQUEST,
    /** The new message composer, before a conversation exists. */
    MESSAGE_COMPOSER
}
