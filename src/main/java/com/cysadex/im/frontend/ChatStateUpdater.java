/*
 * Tracks the local user's chat state (composing, paused, active, inactive, gone) globally and for
 * each conversation seen, and reports changes by starting AppService with a CHAT_STATE_CHANGED
 * intent. setState moves the global state and copies it onto the current conversation, while
 * setConversation makes another conversation current and demotes the previous one. scheduleTimer,
 * reached from setState or from the Handler running this Runnable, moves expired states one step
 * down and reposts itself for the earliest pending timeout. stop clears the run flag and removes
 * pending posts, so nothing reposts afterwards.
 */
package com.cysadex.im.frontend;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;

import com.cysadex.engine.AppService;
import com.cysadex.im.GroupChatManager;
import com.cysadex.im.IMSystem;
import com.cysadex.im.IMUtils;
import com.cysadex.log.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jivesoftware.smackx.ChatState;

class ChatStateUpdater implements Runnable {

	private static final long WAKEUP_DELTA = 100;  //add a few miliseconds to wakeUp time

	/**
	 * Both timeouts are shortened by WAKEUP_DELTA because scheduleTimer adds it back to the post
	 * delay, so the handler fires at about the full interval, e.g. 119900 + 100 = 120000 ms.
	 */
	private static final long INACTIVE_TIMEOUT = 1000 * 60 * 2 - WAKEUP_DELTA; //2 minutes (120 seconds) less the wakeup delta
	private static final long COMPOSING_TIMEOUT = 1000 * 30 - WAKEUP_DELTA;  //30 seconds less the wakeup delta

	private static final Logger log = new Logger(ChatStateUpdater.class);

	private final List<ChatStateConversation> mConversations = new ArrayList<ChatStateConversation>();
	private ChatState mGlobalState;
	private ChatStateConversation mCurrentConversation;
	private long mGlobalTimeout;
	private volatile boolean mAllowedToRun = true;
	private final TextSender mSender;
	private final Handler mHandler;
	private final IMSystem imSystem;
	
	ChatStateUpdater(IMSystem imSystem, TextSender sender, Handler handler) {

		mSender = sender;
		mHandler = handler;
		this.imSystem = imSystem;
	}

	public void setState(ChatState state) {
		setState(state, true);
	}

	/**
	 * scheduleTimer passes reschedule false so that its own state decay does not call back into
	 * scheduleTimer. Inactive and gone leave mGlobalTimeout as it was.
	 */
	public void setState(ChatState state, boolean reschedule) {

		if (mGlobalState != state) {
			log.i("Global chat state changed from: ", mGlobalState, " to ", state);
			mGlobalState = state;
		}

		// For example, composing set at time t expires at t + 29900 and then becomes paused, which
		// expires 119900 ms after that.
		if (mGlobalState == ChatState.composing) {
			mGlobalTimeout = System.currentTimeMillis() + COMPOSING_TIMEOUT;
		} else if (mGlobalState == ChatState.active || mGlobalState == ChatState.paused ) {
			mGlobalTimeout = System.currentTimeMillis() + INACTIVE_TIMEOUT;
		}

		if (mCurrentConversation != null) {

			if (mCurrentConversation.chatState != mGlobalState) {
				log.i(mCurrentConversation,
						" chat state changed from: ", mCurrentConversation.chatState,
						" to ", mGlobalState);
				mCurrentConversation.chatState = mGlobalState;
				fireChatStateChanged(mCurrentConversation);
			}

			mCurrentConversation.timeout = mGlobalTimeout;
		}

		if (reschedule) {
			scheduleTimer();
		}
	}

	/**
	 * Null arguments are ignored, as is a request for the conversation that is already current. An
	 * existing entry found by is() is reused; otherwise a new one is kept for the life of this
	 * object.
	 */
	public void setConversation(IMRecipient[] theseRecipients, String conversationId) {

		if (theseRecipients == null || conversationId == null) {
			return;
		}

		if (mCurrentConversation != null
				&& mCurrentConversation.is(theseRecipients, conversationId)) {
			return;
		}

		ChatStateConversation newConversation = null;

		// During our search of the existing conversations we will check if they
		// are the same conversation rather than just compare recipientAddresses
		for (ChatStateConversation conversation : mConversations) {
			if (conversation.is(theseRecipients, conversationId)) {
				newConversation = conversation;
			}
		}

		// If the ArrayList didn't already have an entry for this conversation
		// then create a new one and add it
		if (newConversation == null) {
			newConversation = new ChatStateConversation(theseRecipients, conversationId);
			mConversations.add(newConversation);
		}

		if (mCurrentConversation != null) {
            // The previous conversation gets its own timeout: inactive with 0 (no wakeup) if the
            // user is inactive, else active with a fresh two-minute timeout so scheduleTimer later
            // decays it on its own.
            mCurrentConversation.chatState = mGlobalState == ChatState.inactive ? ChatState.inactive : ChatState.active;
			mCurrentConversation.timeout = mGlobalState == ChatState.inactive ? 0 : System.currentTimeMillis() + INACTIVE_TIMEOUT;
			fireChatStateChanged(mCurrentConversation);
		}

		// The new conversation takes on the global state and timeout, so it expires together with
		// the global state.
		newConversation.chatState = mGlobalState;
		newConversation.timeout = mGlobalTimeout;
		fireChatStateChanged(newConversation);

		log.i("Changed conversation to: ", newConversation, " from ", mCurrentConversation);

		mCurrentConversation = newConversation;
	}
	
	/**
	 * Only the first recipient decides; an empty list gives false.
	 */
	private static boolean areRecipientsSms(List<IMRecipient> recipients) {
		for ( IMRecipient recipient : recipients ) {
			return recipient.isSms();
		}
		return false;
	}
	
	private void fireChatStateChanged(ChatStateConversation conversation) {

		log.i("Fire chat state changed for: ", conversation);

		//Group chat does not have chat state, and chat state should be
		//only sent for the one-to-one conversation; sms does not support chat state,
		//which is judged from the first recipient
		
		if (conversation.recipients.size() != 1
                || GroupChatManager.isGroupChatRoomId(conversation.conversationId)
                || areRecipientsSms(conversation.recipients)
                || conversation.chatState == null) {
			return;
		}

		// With no Activity the change is not sent, though the conversation keeps its new state.
		// The state travels as its enum ordinal, so the receiver must read it with the same
		// ChatState order.
		Activity activity = mSender.getActivity();
		if(activity != null) {
			String[] recipientJids = IMUtils.jidsForRecipients(
					conversation.recipients.toArray(
							new IMRecipient[conversation.recipients.size()]), imSystem);
			activity.startService(new Intent(activity, AppService.class)
			.setAction("com.cysadex.cp.Cable_Bahamas_Ltd_5126.im.action.CHAT_STATE_CHANGED")
			.putExtra("conversation id", conversation.conversationId)
			.putExtra("remote jids", recipientJids)
			.putExtra("chat state", conversation.chatState.ordinal()));
		}
	}

	@Override
	public void run() {
		scheduleTimer();
	}

	public void stop() {

		log.i("Stop");
		mAllowedToRun = false;
		mHandler.removeCallbacks(this);
	}

	private void scheduleTimer() {

		long now = System.currentTimeMillis();
		// Once the global timeout has passed, the global state moves one step down, e.g. composing
		// to paused.
		if (mGlobalTimeout <= now) {
			if (mGlobalState == ChatState.composing) {
				setState(ChatState.paused, false);
			} else if (mGlobalState == ChatState.active || mGlobalState == ChatState.paused) {
				setState(ChatState.inactive, false);
			}
		}

		long nextWakeup = mGlobalTimeout;

		for (ChatStateConversation c : mConversations) {

			// Each expired conversation also moves one step: composing goes to paused with a new
			// two-minute timeout, and active or paused goes to inactive with timeout 0. Inactive,
			// gone or null states are left alone.
			if (c.timeout < now) {
				if (c.chatState == ChatState.composing) {
					c.chatState = ChatState.paused;
					c.timeout = INACTIVE_TIMEOUT + now;
					fireChatStateChanged(c);
				} else if (c.chatState == ChatState.active || c.chatState == ChatState.paused) {
					c.chatState = ChatState.inactive;
					c.timeout = 0;
					fireChatStateChanged(c);
				}
			}

			// nextWakeup starts at the global timeout and is lowered to the earliest nonzero
			// conversation timeout.
			if (c.timeout != 0 && c.timeout < nextWakeup) {
				nextWakeup = c.timeout;
			}
		}

		// Removing first keeps at most one post of this Runnable pending.
		mHandler.removeCallbacks(this);
		// No post is made while nextWakeup is 0, e.g. before any state has been set. A wakeup time
		// already past posts in 100 ms; one 5000 ms ahead posts in 5100 ms.
		if (mAllowedToRun && nextWakeup != 0 && mGlobalState != ChatState.gone) {
			// add 100 miliseconds to wake up time and extra time if not fired yet
			long postDelayMillis = nextWakeup < now? WAKEUP_DELTA :WAKEUP_DELTA + (nextWakeup - now);
			log.d("Posting handler in: ", postDelayMillis," ms");
			mHandler.postDelayed(this, postDelayMillis);
		}
	}

	/**
	 * Holds its own copy of the recipients; a timeout of 0 means no wakeup is needed for it.
	 */
	private static class ChatStateConversation {

		final ArrayList<IMRecipient> recipients;
		final String conversationId;
		long timeout;
		ChatState chatState;

		ChatStateConversation(IMRecipient[] someRecipients, String theConversationId) {

			conversationId = theConversationId;
			recipients = new ArrayList<IMRecipient>(Arrays.asList(someRecipients));
		}

		/**
		 * Matches when the IDs are equal, the counts agree and every stored recipient has an
		 * isIdenticalTo match among those given. Duplicates are not counted, so a stored [A, A]
		 * matches a given [A, B].
		 */
		boolean is(IMRecipient[] someRecipients, String theConversationId) {
			if (!theConversationId.equals(conversationId)) {
				return false;
			}

			List<IMRecipient> recipientAddresses = new ArrayList<IMRecipient>(Arrays.asList(someRecipients));

			// Check the size of the recipientAddresses and the recipients are the same
			if (recipientAddresses.size() != recipients.size()) {
				return false;
			}

			// Check that each recipient in the list of recipients is in the list of recipientAddresses
			boolean addressIsInList;
			for (IMRecipient r : recipients) {
				addressIsInList = false;
				for (IMRecipient a : recipientAddresses) {
					if (r.isIdenticalTo(a)) {
						addressIsInList = true;
					}
				}
				if (!addressIsInList) {
					return false;
				}
			}

			// If all checks have passed then this is the existing conversation
			return true;
		}

		@Override
		public String toString() {
			return "<ChatStateConversation " + hashCode() + " recipients: " + recipients
					+ " conversation: " + conversationId + " chat state: " + chatState + ">";
		}
	}
}
