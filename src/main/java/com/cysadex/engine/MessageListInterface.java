package com.cysadex.engine;

import android.database.Cursor;
import android.net.Uri;

import com.cysadex.vm.cache.Fax;
import com.cysadex.vm.cache.WavMessageBody;

/**
 * Message list operations, one of which Mailbox.logout calls on its service.
 */
public interface MessageListInterface
{
  /**
   * Mailbox.logout calls this with its own ID, 1 and true.
   */
  public abstract void setVisibleMailbox(long mailboxid,
                                         int visibilitylist,
                                         boolean exclusive);

  /** Fetches a list of voicemail messages. */
  public abstract Cursor getVoicemailMessages();

  /** Fetches a list of messages in the trash. */
  public abstract Cursor getDeletedMessages();

  /** Fetches a list of fax messages. */
  public abstract Cursor getFaxMessages();

  /** Fetches a list of messages for the inbox folder. */
  public abstract Cursor getInboxMessages();

  /** Fetches some details for a given message. */
  public abstract Cursor getMessage(long id);

  /** Fetches a fax from the cache. */
  public abstract Fax getFax(long fax_id);

  /** Fetches a WAV file from the cache. */
  public abstract WavMessageBody getWavMessageBody(long id);

  /** Fetches the report recipients for a given message. **/
  public abstract Cursor getReportRecipients(long message_id);

  public abstract Cursor getMessageList(int subbox);

  public abstract void refreshMsgList(int subbox, boolean initial_list);

  /**
   * Returns a Uri, whereas Mailbox.getMessageBodyUri returns the URL as a String.
   */
  public abstract Uri getMessageBodyUri(int sectype,
                                        long msg_id);

  public abstract void markMsgAsRead(int subbox, long msgId, boolean read);

  public abstract void markAllMsgsAsRead();

  public abstract void deleteMsg(int subbox, long msgId);

  public abstract void deleteAllMsgs(int actualSubboxNumber);

  public abstract void undeleteMsg(long msgId);

  public abstract void undeleteAllMsgs();

  public abstract long getUnreadMessageCount();

  /**
   * Mailbox.setPriorityMessageForDownload takes the same arguments; there a commportal_id of -1
   * clears the stored priority message.
   */
  public abstract void
  setPriorityMessageForDownload(long commportal_id,
                                boolean includeHidden);

  public abstract void unsetPriorityMessage();

  public abstract void markNoMessagesInUse();

  public abstract void markMessageInUse(long msg_id);

  public abstract void forceAuthentication();
}
