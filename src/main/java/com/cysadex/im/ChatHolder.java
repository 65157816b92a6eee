/*
 * ChatHolder wraps either a one-to-one Smack Chat or a MultiUserChat and routes sender lookup,
 * message creation, sending and conversation ids to whichever one was given. The no-argument
 * constructor leaves both unset, so the lookups return null and sendMessage does nothing.
 */
package com.cysadex.im;

import com.cysadex.log.Logger;

import java.lang.reflect.Field;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.muc.MultiUserChat;

public class ChatHolder {

  private static final Logger log = new Logger(ChatHolder.class);

  private Chat mChat;
  private MultiUserChat mMuc;

  public ChatHolder() {
  }

  public ChatHolder(Chat chat) {
    mChat = chat;
  }

  public ChatHolder(MultiUserChat muc) {
    mMuc = muc;
  }

  public String getBareSenderJid(Message message) {
    if (mChat != null) {
      return IMUtils.bareJid(mChat.getParticipant());
    } else if (mMuc != null) {
      // In a room the sender comes from the message's from address, because the MultiUserChat
      // itself has no single participant.
      return IMUtils.bareJid(IMUtils.bareResource(message.getFrom()));
    } else {
      return null;
    }
  }

  /*
   * Retrieves the full sender JID, in format:
   * name@domain.example/resource
   */
  public String getFullSenderJid(Message message) {
    if (mChat != null) {
      return mChat.getParticipant();
    } else if (mMuc != null) {
      return IMUtils.bareResource(message.getFrom());
    } else {
      return null;
    }
  }

  /**
   * No exception is raised when neither chat is set; the message is just not sent.
   */
  public void sendMessage(Message message) throws XMPPException {
    if (mChat != null) {
      mChat.sendMessage(message);
    }
    if (mMuc != null) {
      mMuc.sendMessage(message);
    }
  }

  public Message createMessage() {
    if (mChat != null) {
      return new Message();
    } else if (mMuc != null) {
      // Group messages are created by the MultiUserChat itself rather than as a bare Message.
      return mMuc.createMessage();
    } else {
      return null;
    }
  }

  public String conversationIdForJid(String remoteJid) {
    if (mChat != null) {
      return IMSystemHolder.getIMSystem().conversationIdForJid(remoteJid);
    } else if (mMuc != null) {
      // In a group chat the room address is the conversation id, and remoteJid is ignored.
      return mMuc.getRoom();
    } else {
      return null;
    }
  }

  public MultiUserChat getMuc() {
    return mMuc;
  }

  public void updateParticipant(String newParticipant)
      throws NoSuchFieldException, IllegalAccessException {

    if (mChat != null) {
      // The Chat's private participant field is overwritten by reflection. NoSuchFieldException
      // and IllegalAccessException reach the caller; only SecurityException is caught and logged.
      Field participantField = mChat.getClass().getDeclaredField("participant");
      try {
        participantField.setAccessible(true);
        participantField.set(mChat, newParticipant);
      } catch (SecurityException e) {
        log.exception("Unable to set private field via reflection", e);
      }
    }
    if (mMuc != null) {
      // For a room this only logs an error and changes nothing.
      log.e("updateParticipant - should not be called for group chat!");
    }
  }

}
