/*
 * Holds the string keys and integer codes that the app's components pass to one another through
 * intents: action names, extra keys, one category, and numeric values for call state, media state
 * and direction, CTD status, send mode and meeting results. Many strings append a suffix to the
 * build's application id, either directly or through one of five sub-authorities, so the same
 * constant gives a different string in each build with a different id. Others are fixed literals
 * that are identical in every build. No state is held beyond these constants, and nothing must be
 * called first. A sender and a receiver match only if both use the same constant, because action
 * matching and Bundle key lookup compare strings exactly and are case-sensitive.
 */
package com.cysadex.common

import com.cysadex.cp.Cable_Bahamas_Ltd_5126.BuildConfig

object Intents {
    /**
     * It is private, but because it is const its value is folded into every public string built
     * from it, so those strings still carry the application id. With an id of a.b,
     * ACTION_SETTINGS_CHANGED becomes a.b.SETTINGS_CHANGED.
     */
    private const val AUTHORITY = BuildConfig.APPLICATION_ID

    /**
     * Each sub-authority appends a dot and a fixed word to the application id. With id a.b this
     * gives a.b.im, and constants built on it, such as ACTION_LOGIN, become a.b.im.action.LOGIN.
     */
    const val IM_AUTHORITY = BuildConfig.APPLICATION_ID + ".im"
    const val RATING_AUTHORITY = BuildConfig.APPLICATION_ID + ".rating"
    const val MEETING_AUTHORITY = BuildConfig.APPLICATION_ID + ".meeting"
    const val CALL_AUTHORITY = BuildConfig.APPLICATION_ID + ".call"
    /**
     * This is the prefix for the extras from EXTRA_CALL_ID to EXTRA_ALERT_INFO and for several
     * broadcast actions. Many call actions use CALL_AUTHORITY instead, so a receiver must match
     * the exact constant rather than assume a shared prefix.
     */
    const val PJSIP_AUTHORITY = BuildConfig.APPLICATION_ID + ".pjsip"

    @JvmField val ACTION_CPU_BOUND_BROADCAST = "$CALL_AUTHORITY.action.CPU_BOUND"
    @JvmField val ACTION_REGISTER = "$CALL_AUTHORITY.action.REGISTER"
    @JvmField val ACTION_UNREGISTER = "$CALL_AUTHORITY.action.UNREGISTER"
    const val ACTION_CALL = "$CALL_AUTHORITY.action.CALL"
    const val ACTION_ANSWER_CALL = "$CALL_AUTHORITY.action.ANSWER_CALL"
    const val ACTION_REJECT = "$CALL_AUTHORITY.action.REJECT"
    const val ACTION_HANGUP = "$CALL_AUTHORITY.action.HANGUP"
    const val ACTION_HANGUP_ALL_CALLS = "$CALL_AUTHORITY.action.HANGUP_ALL_CALLS"
    const val ACTION_CALL_HOLD = "$CALL_AUTHORITY.action.CALL_HOLD"
    @JvmField val ACTION_CONTINUE_POSTDIAL = "$CALL_AUTHORITY.action.CONTINUE_POSTDIAL"
    @JvmField val ACTION_RETURN_TO_CALL = "$CALL_AUTHORITY.action.RETURN_TO_CALL"
    /**
     * The value ends in PPS_CONFIG_GOT rather than in the constant's own wording, and only the
     * value matters when matching.
     */
    @JvmField val ACTION_PPS_CONFIG_RETRIEVE = "$CALL_AUTHORITY.action.PPS_CONFIG_GOT"
    @JvmField val ACTION_GET_PPS_CONFIG = "$CALL_AUTHORITY.action.GET_PPS_CONFIG"
    /**
     * This line uses + on constants instead of a template; both forms give the same string, and a
     * const stays legal as long as every part is const. This action sits under PJSIP_AUTHORITY,
     * while ACTION_USER_NOT_PRESENT on the next line sits under CALL_AUTHORITY.
     */
    const val ACTION_BROADCAST_VOIP_CALL_STATE = PJSIP_AUTHORITY + ".action.CALL_STATE"
    const val ACTION_USER_NOT_PRESENT = CALL_AUTHORITY + ".action.USER_NOT_PRESENT"
    /**
     * Each key here is PJSIP_AUTHORITY plus a dot and a word, so with id a.b the call id key is
     * a.b.pjsip.CALL_ID.
     */
    const val EXTRA_CALL_ID = "$PJSIP_AUTHORITY.CALL_ID"
    const val EXTRA_CALL_STATE = "$PJSIP_AUTHORITY.CALL_STATE"
    const val EXTRA_MEDIA_STATE = "$PJSIP_AUTHORITY.MEDIA_STATE"
    const val EXTRA_MEDIA_DIR = "$PJSIP_AUTHORITY.MEDIA_DIR"
    const val EXTRA_REG_STATE = "$PJSIP_AUTHORITY.REG_STATE"
    const val EXTRA_OUTGOING_UNANSWERED = "$PJSIP_AUTHORITY.OUTGOING_UNANSWERED"
    const val EXTRA_PROXY_INDEX = "$PJSIP_AUTHORITY.PROXY_INDEX"
    const val EXTRA_REG_IS_REG = "$PJSIP_AUTHORITY.IS_REG"
    const val EXTRA_SIP_CALL_ID = "$PJSIP_AUTHORITY.SIP_CALL_ID"
    const val EXTRA_REG_EXPIRES = "$PJSIP_AUTHORITY.REG_EXPIRES"
    const val EXTRA_LAST_STATUS = "$PJSIP_AUTHORITY.LAST_STATUS"
    /**
     * The value ends in EXTRA_ID_INFO rather than ID_URI, so both writer and reader must use this
     * constant to agree.
     */
    const val EXTRA_ID_URI = "$PJSIP_AUTHORITY.EXTRA_ID_INFO"
    const val EXTRA_MUTE = "$PJSIP_AUTHORITY.MUTE"
    /**
     * EXTRA_CALL_HOLD is PJSIP_AUTHORITY.CALL_HOLD, a different string from ACTION_CALL_HOLD
     * (CALL_AUTHORITY.action.CALL_HOLD), so neither can stand in for the other.
     */
    const val EXTRA_CALL_HOLD = "$PJSIP_AUTHORITY.CALL_HOLD"
    const val EXTRA_REMOTE_VIDEO = "$PJSIP_AUTHORITY.REMOTE_VIDEO"
    const val EXTRA_IN_CALL = "$PJSIP_AUTHORITY.IN_CALL"
    const val EXTRA_CALL_STATS = "$PJSIP_AUTHORITY.CALL_STATS"
    const val EXTRA_CALL_DURATION = "$PJSIP_AUTHORITY.CALL_DURATION"
    const val EXTRA_RETURN_TO_CALL = "$PJSIP_AUTHORITY.RETURN_TO_CALL"
    const val EXTRA_HELD_CALL_ID = "$PJSIP_AUTHORITY.HELD_CALL_ID"
    const val EXTRA_MERGED_CALL_ID = "$PJSIP_AUTHORITY.MERGED_CALL_ID"
    const val EXTRA_CALL_SHOW_DIALOG = "$PJSIP_AUTHORITY.SHOW_DIALOG"
    const val EXTRA_CALL_SEND_VIDEO = "$PJSIP_AUTHORITY.SEND_VIDEO"
    const val EXTRA_LOCAL_ADDRESS = "$PJSIP_AUTHORITY.LOCAL_ADDRESS"
    const val EXTRA_DIVERSION = "$PJSIP_AUTHORITY.DIVERSION"
    const val EXTRA_ALERT_INFO = "$PJSIP_AUTHORITY.ALERT_INFO"

    /**
     * This key uses the bare application id as its prefix rather than a sub-authority, and it
     * repeats EXTRA_ inside the value.
     */
    const val EXTRA_CALL_COMPLETED_ELSEWHERE = "$AUTHORITY.EXTRA_CALL_COMPLETED_ELSEWHERE"

    /**
     * Unlike the prefixed strings here, this category has no application-id prefix, so it is the
     * same literal in every build.
     */
    const val CATEGORY_CHANGE_PASSWORD = "CATEGORY_CHANGE_PASSWORD"

    @JvmField val EXTRA_FORWARDING_NUMBER = "$AUTHORITY.CallManagerForwardingNumber"
    @JvmField val EXTRA_EAS_VERSION = "EXTRA_EAS_VERSION"
    @JvmField val EXTRA_PROFILE_NAME = "$AUTHORITY.CallManagerProfileName"
    @JvmField val ACTION_ACCOUNT_REMOVED = "$AUTHORITY.AccRemoved"
    @JvmField val EXTRA_ADD_MY_PHONE = "$AUTHORITY.AddMyPhone"
    /**
     * This key, like several others here with spaces such as "user signed out", is a fixed
     * unprefixed literal. A Bundle holds one value per key, so any other extra written under the
     * same literal replaces it.
     */
    @JvmField val EXTRA_USER_DRIVEN_LOGIN = "user driven login"
    @JvmField val EXTRA_FORCE_ADD_ACCOUNT = "$AUTHORITY.ForceAddAccount"
    @JvmField val EXTRA_LAUNCHED_FROM_SETTINGS = "LaunchedFromSettings"
    @JvmField val EXTRA_USER_SIGNED_OUT = "user signed out"
    @JvmField val EXTRA_REMOVE_ACCOUNT = "remove account"
    @JvmField val EXTRA_USER_CHANGED_FORWARD = "$AUTHORITY.UserChangedForward"
    @JvmField val EXTRA_ECM_FORWARD_NO_ANSWER = "$AUTHORITY.EcmForwardNoAnswer"
    @JvmField val ACTION_UNREGISTER_AND_CLEAR_PPS_DATA = "$CALL_AUTHORITY.action.UNREGISTER_AND_CLEAR_PPS_DATA"
    @JvmField val ACTION_COS_CHANGED = "$AUTHORITY.COS_CHANGED"
    @JvmField val ACTION_DOING_WORK = "$AUTHORITY.DOING_WORK"
    /**
     * The value AUTHORITY.pjsip.Rejecting begins with the same text as PJSIP_AUTHORITY, so it
     * lands in that namespace even though it is built from AUTHORITY.
     */
    @JvmField val EXTRA_REJECTING = "$AUTHORITY.pjsip.Rejecting"
    @JvmField val ACTION_BROADCAST_REG_STATE = "$PJSIP_AUTHORITY.action.REG_STATE"
    @JvmField val ACTION_BROADCAST_CELL_CALL_STATE = "$PJSIP_AUTHORITY.action.CELL_CALL_STATE"
    @JvmField val ACTION_BROADCAST_INCOMING_VOIP_CALL = "$PJSIP_AUTHORITY.action.INCOMING_CALL"
    @JvmField val ACTION_BROADCAST_UPDATE_IN_CALL_UI = "$PJSIP_AUTHORITY.action.UPDATE_IN_CALL_UI"
    @JvmField val ACTION_BROADCAST_MEDIA_STATE = "$PJSIP_AUTHORITY.action.MEDIA_STATE"
    @JvmField val ACTION_NO_CALLS_IN_PROGRESS = "$PJSIP_AUTHORITY.NoCallsInProgress"
    @JvmField val ACTION_CALL_IN_PROGRESS = "$PJSIP_AUTHORITY.CallInProgress"
    /**
     * The value ends in TRANS_CONNECTED, and matching depends on the value, not on how the
     * constant's name is spelled.
     */
    @JvmField val ACTION_BROADCAST_TRANS_CONNECECTED = "$PJSIP_AUTHORITY.action.TRANS_CONNECTED"
    @JvmField val ACTION_BROADCAST_TRANS_FAIL = "$PJSIP_AUTHORITY.action.TRANS_FAIL"
    /**
     * This is a bare literal key with no prefix, so it is the same in every build.
     */
    @JvmField val EXTRA_REG_RESULT_CODE = "code"
    /**
     * ACTION_CALL_STATUS (AUTHORITY.CALL_STATUS) and EXTRA_CALL_STATUS (AUTHORITY.CallStatus)
     * differ only in letter case. Since comparisons are exact, they are distinct strings.
     */
    @JvmField val ACTION_CALL_STATUS = "$AUTHORITY.CALL_STATUS"
    @JvmField val ACTION_FORWARDING_NUMBER_REJECTED = "$AUTHORITY.FORWARDING_NUMBER_REJECTED"
    @JvmField val ACTION_CTD_STATUS_CHANGED = "$AUTHORITY.CTD_STATUS_CHANGED"
    @JvmField val EXTRA_CTD_STATUS = "ctdstatus"
    @JvmField val EXTRA_CALL_STATUS = "$AUTHORITY.CallStatus"
    @JvmField val EXTRA_RES_ID = "resid"


    // Values of the CTD status extra
    @JvmField val EXTRA_CTD_STATUS_SERVICE_UNAVAILABLE = 1
    /**
     * The codes run from 1 to 16 with no gaps and no 0. A reader calling
     * getIntExtra(EXTRA_CTD_STATUS, 0) can therefore treat a 0 result as no status from this list.
     * Any new code needs a value outside 1 to 16.
     */
    @JvmField val EXTRA_CTD_STATUS_CALLING_SOURCE = 2
    @JvmField val EXTRA_CTD_STATUS_SOURCE_NO_ANSWER = 3
    @JvmField val EXTRA_CTD_STATUS_SOURCE_BUSY = 4
    @JvmField val EXTRA_CTD_STATUS_CALLING_TARGET = 5
    @JvmField val EXTRA_CTD_STATUS_TARGET_NO_ANSWER = 6
    @JvmField val EXTRA_CTD_STATUS_TARGET_BUSY = 7
    @JvmField val EXTRA_CTD_STATUS_CONNECTED = 8
    @JvmField val EXTRA_CTD_STATUS_USER_TERMINATED = 9
    @JvmField val EXTRA_CTD_STATUS_CALL_ENDED = 10
    @JvmField val EXTRA_CTD_STATUS_CODING_ERROR = 11
    @JvmField val EXTRA_CTD_STATUS_UNKNOWN = 12
    @JvmField val EXTRA_CTD_STATUS_CALL_FAILED = 13

    @JvmField val EXTRA_CTD_STATUS_CALL_AUTONOMOUS = 14

    // The source number is not a valid destination.
    @JvmField val EXTRA_CTD_STATUS_SOURCE_NOT_VALID = 15

    // The target number is not a valid destination.
    @JvmField val EXTRA_CTD_STATUS_TARGET_NOT_VALID = 16

    /**
     * These CTD target and source keys all carry the application id, so with id a.b the target
     * number key is a.b.CTDTargetNumber.
     */
    @JvmField val EXTRA_CTD_TARGET_STRING = "$AUTHORITY.CTDTargetString"
    @JvmField val EXTRA_CTD_TARGET_NUMBER = "$AUTHORITY.CTDTargetNumber"
    @JvmField val EXTRA_CTD_SOURCE_NAME = "$AUTHORITY.CTDSourceName"
    @JvmField val EXTRA_CTD_SOURCE_NUMBER = "$AUTHORITY.CTDSourceNumber"
    const val ACTION_CONTACTS_CHANGED = AUTHORITY + ".CONTACTS_CHANGED"
    @JvmField val ACTION_MAILBOXES_CHANGED = "$AUTHORITY.MAILBOXES_CHANGED"
    @JvmField val ACTION_MESSAGES_CHANGED = "$AUTHORITY.MESSAGES_CHANGED"
    @JvmField val ACTION_MESSAGE_LIST_CHANGED = "$AUTHORITY.MESSAGE_LIST_CHANGED"

    @JvmField val ACTION_NUM_MISSED_CALLS_CHANGED = "$AUTHORITY.NumMissedCallsChanged"
    const val ACTION_NUM_IM_NOTIFICATIONS_CHANGED = "$AUTHORITY.NumIMNotificationsChanged"
    /**
     * EXTRA_MSG_ID (AUTHORITY.MessageId) and EXTRA_MESSAGE_ID ("message id") are separate keys, as
     * are EXTRA_MAILBOX_ID (AUTHORITY.MailboxId) and EXTRA_MAILBOXID ("mailbox_id"). A value
     * written under one is not found under the other.
     */
    @JvmField val EXTRA_MSG_ID = "$AUTHORITY.MessageId"
    @JvmField val ACTION_RESTORE_MESSAGE_FAILED = "$AUTHORITY.RESTORE_MESSAGE_FAILED"
    @JvmField val EXTRA_MAILBOX_ID = "$AUTHORITY.MailboxId"
    @JvmField val EXTRA_MAILBOX_NUMBER = "$AUTHORITY.MailboxNumber"
    @JvmField val EXTRA_MAILBOXID = "mailbox_id"
    @JvmField val ACTION_MMS_RECEIVED = "$IM_AUTHORITY.action.MMS_RECEIVED"
    /**
     * Concatenation gives AUTHORITY.SYNC_ACCOUNT_MESSAGES_ACTION, the same string a template would
     * give.
     */
    @JvmField val ACTION_SYNC_ACCOUNT_MESSAGES = AUTHORITY + ".SYNC_ACCOUNT_MESSAGES_ACTION"
    const val EXTRA_SYNC_DONE = "syncdone"
    @JvmField val ACTION_CHAT_STATE_CHANGED = "$IM_AUTHORITY.action.CHAT_STATE_CHANGED"
    @JvmField val EXTRA_CHAT_STATE = "chat state"
    const val ACTION_ON_NATIVE_SENT = "$IM_AUTHORITY.action.ON_NATIVE_SENT"
    const val ACTION_ON_SIP_RESPONSE = "$IM_AUTHORITY.action.ON_SIP_RESPONSE"
    @JvmField val EXTRA_TAB_TO_OPEN = "$AUTHORITY.TabId"
    @JvmField val EXTRA_TAB_TO_FOCUS = "$AUTHORITY.TabIdToFocus"
    @JvmField val ACTION_DESTROY_VM_NOTIFICATION = "$AUTHORITY.DESTROY_VM_NOTIFICATION"
    @JvmField val ACTION_NOTIFICATION_BROADCAST = "$AUTHORITY.NOTIF_BROADCAST"
    @JvmField val ACTION_KICK_REGISTER = "$CALL_AUTHORITY.action.KICK_REGISTER"
    @JvmField val ACTION_CDAP_REQUEST_COMPLETE = "$AUTHORITY.CdapRequestComplete"
    @JvmField val EXTRA_CDAP_RESULT = "$AUTHORITY.CdapResult"
    @JvmField val EXTRA_CDAP_LIST = "$AUTHORITY.CdapList"
    @JvmField val ACTION_IM_NOTIF = "$IM_AUTHORITY.action.IM_NOTIF"
    @JvmField val ACTION_IM_KEEPALIVE = "$IM_AUTHORITY.action.WAKE"

    // Intent extras for Password change
    @JvmField val EXTRA_CHANGE_PASSWORD = "$AUTHORITY.ChangePassword"
    @JvmField val EXTRA_CHANGE_SECURITY_EMAIL = "$AUTHORITY.ChangeSecurityEmail"
    /**
     * These keys contain spaces and no prefix. Bundle keys may be any string, so a key matches
     * only this exact literal.
     */
    @JvmField val EXTRA_ACTION_COPY = "action copy"
    @JvmField val EXTRA_TEXT_TO_COPY = "text to copy"
    @JvmField val ACTION_CREATE_GROUP_CHAT = "$IM_AUTHORITY.action.CREATE_GROUP_CHAT"
    @JvmField val ACTION_SEND_MESSAGE = "$IM_AUTHORITY.action.SEND_MESSAGE"
    @JvmField val ACTION_RESEND_MESSAGE = "$IM_AUTHORITY.action.RESEND_MESSAGE"
    @JvmField val ACTION_QUERY_ARCHIVE = "$IM_AUTHORITY.action.QUERY_ARCHIVE"
    @JvmField val ACTION_RECEIVE_FILE_TRANSFER = "$IM_AUTHORITY.action.RECEIVE_FILE"
    @JvmField val ACTION_RESEND_FILE_TRANSFER = "$IM_AUTHORITY.action.RESEND_FILE"
    @JvmField val ACTION_SEND_FILE_TRANSFER = "$IM_AUTHORITY.action.SEND_FILE"
    @JvmField val ACTION_CREATE_GROUP_CONTACT = "$IM_AUTHORITY.action.CREATE_GROUP_CONTACT"
    /**
     * The last segment repeats ACTION_, giving IM_AUTHORITY.action.ACTION_EDIT_GROUP_CONTACT,
     * which differs in form from ACTION_CREATE_GROUP_CONTACT.
     */
    @JvmField val ACTION_EDIT_GROUP_CONTACT = "$IM_AUTHORITY.action.ACTION_EDIT_GROUP_CONTACT"

    /**
     * The contact extras mix prefixed keys such as AUTHORITY.ContactNumber with bare ones such as
     * contact_id.
     */
    @JvmField val EXTRA_CONTACT_NAME_KEY = AUTHORITY + ".ContactNameKey"
    @JvmField val EXTRA_CONTACT_NUMBER_KEY = AUTHORITY + ".ContactNumber"
    @JvmField val EXTRA_CONTACT_NUMBER_TYPE_KEY = AUTHORITY + ".ContactNumberType"
    @JvmField val EXTRA_CONTACT_ID = "contact_id"
    @JvmField val EXTRA_CONTACT_LOOKUP_URI = AUTHORITY + ".ContactLookupUri"
    @JvmField val ACTION_CANCEL_MEETING = MEETING_AUTHORITY + ".action.CANCEL_MEETING"
    @JvmField val EXTRA_IS_EMERGENCY_CALL = AUTHORITY + ".EmergencyCall"
    @JvmField val EXTRA_IS_GEOLOCATION_CALL = AUTHORITY + ".Geolocation"
    @JvmField val EXTRA_LOCATION = AUTHORITY + ".Location"
    @JvmField val EXTRA_RETRY_CALL_ON_NATIVE = AUTHORITY + ".RetryCallOnNative"
    @JvmField val EXTRA_RETRY_WITHOUT_LOCATION = AUTHORITY + ".RetryWithoutLocation"
    @JvmField val EXTRA_FOLDER = AUTHORITY + ".Folder"
    @JvmField val EXTRA_WORK_ITEM_CATEGORIES = AUTHORITY + ".WorkItemCategories"
    @JvmField val EXTRA_AUTH_USER_NAME = "auth_user_name"
    @JvmField val EXTRA_PASSWORD = "password"
    const val EXTRA_START_DIALOG_TAG = "start dialog"
    const val EXTRA_CAPTIVE_PORTAL = "captive_portal"
    const val EXTRA_NEXT_INTENT = "nextIntent"
    @JvmField val EXTRA_ANSWER_CALL_ID = "EXTRA_ANSWER_CALL_ID"
    @JvmField val ACTION_DESTROY_CALL_NOTIFICATION = "$AUTHORITY.DESTROY_CALL_NOTIFICATION"
    @JvmField val EXTRA_WORK_ITEM_NAME = "work_item_name"
    @JvmField val EXTRA_NULL = AUTHORITY + ".Null"
    @JvmField val EXTRA_PLAY_ON_LOAD = AUTHORITY + ".PlayPressed"
    @JvmField val EXTRA_RECEIVER = "receiver"
    @JvmField val EXTRA_RESULT = "login result"
    @JvmField val EXTRA_FILE_URI = "file uri"
    @JvmField val EXTRA_MMS_CONTENT_URI = "MmsContentUri"
    @JvmField val EXTRA_MESSAGE_ID = "message id"
    @JvmField val EXTRA_FILE_TRANSFER_ID = "file transfer id"
    @JvmField val EXTRA_CONVERSATION_ID = "conversation id"
    @JvmField val EXTRA_CONVERSATION_IDS = "conversation ids"
    @JvmField val EXTRA_REMOTE_JID = "remote jid"
    @JvmField val EXTRA_REMOTE_JIDS = "remote jids"
    @JvmField val EXTRA_GROUP_CONTACT_EDIT = "GROUP_CONTACT_EDIT"
    @JvmField val EXTRA_GROUP_CONTACT_NAME = "GROUP_CONTACT_NAME"
    @JvmField val EXTRA_GROUP_CONTACT_ID = "GROUP_CONTACT_ID"
    @JvmField val EXTRA_GROUP_CONTACT_MEMBER = "GROUP_CONTACT_MEMBER"
    @JvmField val EXTRA_FILE_PATH = AUTHORITY + ".FilePath"
    @JvmField val OTP_REG_STATE_CHANGE = "otp_reg_state_change"

    /**
     * Both keys append their text to the application id with no dot, so with id a.b the first is
     * "a.bsdk initialised".
     */
    @JvmField val EXTRA_SDK_INIT_SUCCESS = AUTHORITY + "sdk initialised"
    @JvmField val EXTRA_SDK_PERM_FAIL = AUTHORITY + "sdk permanently failed"


    // Meeting Intent Actions
    @JvmField val ACTION_JOIN_EXISTING_MEETING = MEETING_AUTHORITY + ".action.JOIN_EXISTING_MEETING"
    @JvmField val ACTION_JOIN_NEW_MEETING = MEETING_AUTHORITY + ".action.JOIN_NEW_MEETING"

    const val ACTION_DIAL_OUT_STATE_CHANGE = MEETING_AUTHORITY + ".action.DIAL_OUT_STATE_CHANGE"
    const val ACTION_END_CURRENT_METTING = MEETING_AUTHORITY + ".action.END_CURRENT_MEETING"

    /**
     * The value names BROADCAST_CURRENT_VALUES, and receivers match on the value.
     */
    const val ACTION_GET_MEETING_VALUES = MEETING_AUTHORITY + ".action.BROADCAST_CURRENT_VALUES"

    const val ACTION_RETURN_TO_MEETING = MEETING_AUTHORITY + ".action.RETURN_TO_MEETING"
    const val ACTION_REJECTED_MEETING = MEETING_AUTHORITY + ".action.REJECTED_MEETING"
    const val ACTION_MEETING_WAITING = MEETING_AUTHORITY + ".action.MEETING_WAITING"
    @JvmField val ACTION_CANCELED_MEETING = MEETING_AUTHORITY + ".action.CANCELED_MEETING"
    const val ACTION_PARTICIPANT_JOINED_MEETING = MEETING_AUTHORITY + ".action.PARTICIPANT_JOINED_MEETING"
    @JvmField val ACTION_MEETING_STATE_CHANGE = MEETING_AUTHORITY + ".action.MEETING_STATE_CHANGE"
    @JvmField val ACTION_REJECT_MEETING = MEETING_AUTHORITY + ".action.REJECT_MEETING"
    @JvmField val ACTION_SDK_INITIALISED = MEETING_AUTHORITY + ".action.ZOOM_SDK_INIT"
    /**
     * This meeting action is built on AUTHORITY with .intent.action., so it does not share the
     * MEETING_AUTHORITY prefix used by the other meeting actions.
     */
    @JvmField val ACTION_INVITE_TO_MEETING = "$AUTHORITY.intent.action.MeetingInvite"

    @JvmField val EXTRA_DIAL_OUT_STATE = "dial-out state"
    const val EXTRA_IS_APP_INITIALIZATION = AUTHORITY + ".IsAppInitialization"
    @JvmField val EXTRA_IS_FIRST_ACTIVITY = AUTHORITY + ".IsFirstActivity"
    @JvmField val EXTRA_PARTICIPANT_NAME = "participant name"
    const val EXTRA_MEETING_STATE = "meeting state"
    @JvmField val EXTRA_MEETING_ID = "meeting id"
    /**
     * Like the SDK keys above, this key joins the id and its text without a dot, giving
     * "a.bmeeting is waiting" for id a.b.
     */
    @JvmField val EXTRA_IS_WAITING_MEETING = AUTHORITY + "meeting is waiting"
    const val EXTRA_MEETING_INVITEES = "meeting invitees"
    @JvmField val EXTRA_SCHEDULED_MEETING = "meeting"

    @JvmField val EXTRA_MEETING_INVITE_TAB = "meeting invite tab"
    /**
     * The invite-tab codes are 1 and 2, which leaves 0 free as a default that matches neither.
     */
    const val MEETING_INVITE_IM_TAB = 1
    const val MEETING_INVITE_URL_TAB = 2
    @JvmField val EXTRA_IS_MEETING = "is meeting"
    @JvmField val EXTRA_SCHEDULED_MEETINGS = "scheduled meetings"

    /**
     * HANDLED is 0, so a reader defaulting to 0 cannot tell a missing value from HANDLED unless it
     * picks another default.
     */
    const val DIAL_OUT_RESULT_HANDLED = 0
    const val DIAL_OUT_RESULT_UNHANDLED = 1

    /**
     * The send modes run 0 to 4. A default of 0 coincides with SEND_AS_NOT_YET_DECIDED.
     */
    @JvmField val SEND_AS_NOT_YET_DECIDED = 0
    @JvmField val SEND_AS_INDIVIDUAL_IM = 1
    @JvmField val SEND_AS_GROUP_CHAT = 2
    @JvmField val SEND_AS_SMS = 3
    @JvmField val SEND_AS_MMS = 4

    @JvmField val ACTION_SET_GROUP_CHAT_SUBJECT = "$IM_AUTHORITY.action.SET_GROUP_CHAT_SUBJECT"
    @JvmField val EXTRA_SUBJECT = "subject"

    @JvmField val EXTRA_URI = "uri"
    @JvmField val EXTRA_DATA = "data"
    @JvmField val EXTRA_PREVENT_CHAT = "prevent chat"
    @JvmField val EXTRA_READ_ONLY = "read only"
    @JvmField val EXTRA_INHIBIT_CLICK_HANDLER = "inhibit_click_handler"
    /**
     * EXTRA_CALL_TRANSFER sits under CALL_AUTHORITY. The key on the next line, "is_video_enabled",
     * has no prefix and is distinct from the string "video_enabled" further down.
     */
    @JvmField val EXTRA_CALL_TRANSFER = "$CALL_AUTHORITY.CALL_TRANSFER"
    @JvmField val EXTRA_IS_VIDEO_ENABLED = "is_video_enabled"
    @JvmField val EXTRA_IS_TRASH = AUTHORITY + ".IsTrash"

    @JvmField val EXTRA_ATTACHMENT = "attachment"
    @JvmField val EXTRA_MMS_ATTACHMENT = "mms attachment extra"
    @JvmField val EXTRA_SHARED_FILE = "shared file"
    @JvmField val EXTRA_MMS_STATUS_CODE = "mms status code"
    @JvmField val EXTRA_RESULT_RECEIVER = "result_receiver"


    // Chat intents
    @JvmField val ACTION_LOGIN = "$IM_AUTHORITY.action.LOGIN"
    @JvmField val ACTION_COMPLETE_LOGIN = "$IM_AUTHORITY.action.COMPLETE_LOGIN"
    @JvmField val ACTION_LOGOUT = "$IM_AUTHORITY.action.LOGOUT"
    @JvmField val ACTION_REMOVE_FROM_ROSTER = "$IM_AUTHORITY.action.REMOVE_FROM_ROSTER"
    @JvmField val ACTION_INCOMING_SIP_SMS = "$IM_AUTHORITY.action.INCOMING_SIP_SMS"
    /**
     * Although listed among the chat intents, ACTION_MUTE_CALL, ACTION_ATTENDED_CALL_TRANSFER and
     * ACTION_CP_LOGGED_IN use CALL_AUTHORITY rather than IM_AUTHORITY.
     */
    @JvmField val ACTION_MUTE_CALL = "$CALL_AUTHORITY.action.MUTE"
    @JvmField val ACTION_DELETE_CONVERSATION = "$IM_AUTHORITY.action.DELETE_CONVERSATION"
    @JvmField val ACTION_DELETE_MESSAGE = "$IM_AUTHORITY.action.DELETE_MESSAGE"
    @JvmField val ACTION_ADD_TO_ROSTER = "$IM_AUTHORITY.action.ADD_TO_ROSTER"
    @JvmField val ACTION_ATTENDED_CALL_TRANSFER = "$CALL_AUTHORITY.action.ATTENDED_CALL_TRANSFER"
    @JvmField val ACTION_ACKNOWLEDGE_ROSTER_REQUESTS = "$IM_AUTHORITY.action.ACK_ROSTER_REQUESTS"
    @JvmField val ACTION_ACKNOWLEDGE_CHATS = "$IM_AUTHORITY.action.ACK_CHATS"
    @JvmField val ACTION_SEND_ROSTER_RESPONSE = "$IM_AUTHORITY.action.SEND_ROSTER_RESPONSE"
    /**
     * ACTION_LOGGED_IN (AUTHORITY.LOGGED_IN) and ACTION_CP_LOGGED_IN
     * (CALL_AUTHORITY.action.LOGGED_IN) are different strings, so a filter for one does not match
     * the other.
     */
    @JvmField val ACTION_LOGGED_IN = "$AUTHORITY.LOGGED_IN"
    @JvmField val ACTION_CP_LOGGED_IN = "$CALL_AUTHORITY.action.LOGGED_IN"
    @JvmField val ACTION_BAN_GROUP_CHAT_PARTICIPANT = "$IM_AUTHORITY.action.BAN_GROUP_CHAT_PARTICIPANT"
    @JvmField val ACTION_INVITE_GROUP_CHAT_PARTICIPANTS = "$IM_AUTHORITY.action.INVITE_GROUP_CHAT_PARTICIPANTS"
    @JvmField val ACTION_LEAVE_GROUP_CHAT = "$IM_AUTHORITY.action.LEAVE_GROUP_CHAT"
    @JvmField val ACTION_SHOW_BAN_FAILED_ERROR = "$IM_AUTHORITY.action.SHOW_BAN_FAILED_ERROR"
    @JvmField val ACTION_HANDLE_NON_RESPONDING_INVITEES = "$IM_AUTHORITY.action.HANDLE_NON_RESPONDING_INVITEES"
    /**
     * This uses a .result. segment instead of .action., giving IM_AUTHORITY.result.LOGIN.
     */
    @JvmField val ACTION_CHAT_LOGIN_RESULT = "$IM_AUTHORITY.result.LOGIN"
    @JvmField val ACTION_INFORM_CURRENT_CHAT = "$IM_AUTHORITY.action.INFORM_CURRENT_CHAT"
    @JvmField val EXTRA_ITEM_ID = "item id"
    @JvmField val EXTRA_RESPONSE = "response"
    @JvmField val EXTRA_FROM_NOTIFICATION = "from notification"
    @JvmField val EXTRA_CONTACT_GIVEN_NAME_KEY = AUTHORITY + ".ContactGivenName"
    @JvmField val EXTRA_CONTACT_FAMILY_NAME_KEY = AUTHORITY + ".ContactFamilyName"
    @JvmField val EXTRA_SEND_AS = "send_as"
    @JvmField val ACTION_SWITCH_CALL = "$CALL_AUTHORITY.action.SWITCH_CALL"
    @JvmField val ACTION_MERGE_CALLS = "$CALL_AUTHORITY.action.MERGE_CALLS"
    @JvmField val ACTION_RESOLVE_CALLS = "$CALL_AUTHORITY.action.RESOLVE_CALLS"
    @JvmField val ACTION_FOREGROUND_CALL = "$CALL_AUTHORITY.action.FOREGROUND_CALL"
    @JvmField val ACTION_BACKGROUND_CALL = "$CALL_AUTHORITY.action.BACKGROUND_CALL"
    @JvmField val EXTRA_CHAT_ADDRESS_KEY = AUTHORITY + ".ChatAddressKey"
    /**
     * EXTRA_NICKNAME ("nickname") and EXTRA_NICK ("nick") are separate keys.
     */
    @JvmField val EXTRA_NICKNAME = "nickname"
    @JvmField val EXTRA_NICK = "nick"
    /**
     * AUTHORITY + .call.DROP_OTHERS yields the same text as CALL_AUTHORITY + .DROP_OTHERS.
     */
    @JvmField val EXTRA_DROP_OTHERS = AUTHORITY + ".call.DROP_OTHERS"
    @JvmField val EXTRA_SMS_MESSAGE = "sms message"
    @JvmField val EXTRA_SMS_FROM = "sms from"
    @JvmField val EXTRA_SMS_CALL_ID = "sms in reply to"
    @JvmField val EXTRA_SMS_RESPONSE_TARGET = "sms response target"
    @JvmField val EXTRA_SMS_STATUS_CODE = "sms status code"
    @JvmField val EXTRA_SMS_STATUS_REASON = "sms status reason"
    /**
     * These two actions and the CallEvent key are unprefixed literals, identical in every build.
     */
    @JvmField val ACTION_CANCEL_PERSISTENT_CALL_EVENT = "CancelPersistentCallEvent"
    @JvmField val ACTION_NOTIFY_CALL_EVENT = "NotifyPersistentCallEvent"
    @JvmField val CALL_EVENT_EXTRA = "CallEvent"
    @JvmField val EXTRA_SHARE_INFO = "share info"
    @JvmField val EXTRA_SHARED_TEXT = "shared text"

    @JvmField val EXTRA_NUMBERS_ONLY = "with numbers only"

    /**
     * Because it is a const, -1 can serve directly as the default argument of getIntExtra when
     * reading a call id.
     */
    const val NO_CALL = -1

    @JvmField val EXTRA_IN_PROGRESS = "in_progress"

    // Local start call types
    const val MAKE_CALL_SUCCESS = 0
    const val MAKE_CALL_ERROR = 1

    const val EXTRA_ERROR_MESSAGE = "error_message_id"

    // Video toggle action
    @JvmField val ACTION_VIDEO_ENABLED = "video_enabled"

    // Sharing Log Intents
    @JvmField val EXTRA_REGISTRATION_LOGGING = "registration_log"
    @JvmField val EXTRA_USER_NAME = "user_name"

    /**
     * The rating actions are built on RATING_AUTHORITY, so with id a.b the first is
     * a.b.rating.action.RATING_ICON_DISMISSAL.
     */
    @JvmField val ACTION_RATING_ICON_DISMISSAL = "$RATING_AUTHORITY.action.RATING_ICON_DISMISSAL"
    @JvmField val ACTION_RESPOND_WITH_NO = "$RATING_AUTHORITY.action.RESPOND_WITH_NO"
    @JvmField val ACTION_RESPOND_WITH_NEVER_AGAIN = "$RATING_AUTHORITY.action.RESPOND_WITH_NEVER_AGAIN"
    @JvmField val EXTRA_FEEDBACK_NOTIFICATION = "notification action"

    // Intents to control and monitor changes to settings
    @JvmField val ACTION_SETTINGS_CHANGED = "$AUTHORITY.SETTINGS_CHANGED"

    // Conversation list intents
    const val EXTRA_CONVERSATION_SUMMARY_TYPE = "conversation_summary_type"
    @JvmField val ACTION_TOGGLE_SMS_SIP_CAPABILITY = "$AUTHORITY.TOGGLE_SMS_SIP_CAPABILITY"

    @JvmField val ACTION_CONTACTS_DISPLAY_OPTIONS_CHANGED = "$AUTHORITY.CONTACTS_DISPLAY_OPTIONS_CHANGED"

    // Call states
    const val CALL_STATE_NULL = 0
    /**
     * Call states 0 to 6 are consecutive, and CALL_STATE_LOCAL_HANGUP sits apart at 100, so it
     * never equals any of the first seven. Code that uses these states as indexes into a
     * seven-entry table must handle 100 separately.
     */
    const val CALL_STATE_CALLING = 1
    const val CALL_STATE_INCOMING = 2
    const val CALL_STATE_EARLY = 3
    const val CALL_STATE_CONNECTING = 4
    const val CALL_STATE_CONFIRMED = 5
    const val CALL_STATE_DISCONNECTED = 6
    /**
     * Because 100 lies outside 0 to 6, a range check such as state <= CALL_STATE_DISCONNECTED is
     * false for it.
     */
    const val CALL_STATE_LOCAL_HANGUP = 100


    // MEDIA Status
    const val MEDIA_STATUS_NONE = 0
    /**
     * The media statuses run from 0 to 4 with no gaps, and MEDIA_STATUS_NONE is 0.
     */
    const val MEDIA_STATUS_ACTIVE = 1
    const val MEDIA_STATUS_LOCAL_HOLD = 2
    const val MEDIA_STATUS_REMOTE_HOLD = 3
    const val MEDIA_STATUS_ERROR = 4


    // MEDIA DIR
    const val MEDIA_DIR_TX = 1
    /**
     * MEDIA_DIR_BOTH is 3, the bitwise OR of TX (1) and RX (2). So dir and MEDIA_DIR_TX is
     * non-zero for both TX and BOTH, and dir and MEDIA_DIR_RX is non-zero for both RX and BOTH.
     */
    const val MEDIA_DIR_RX = 2
    const val MEDIA_DIR_BOTH = 3
    @JvmField val ACTION_CALL_LIST_CHANGED = "$AUTHORITY.CALL_LIST_CHANGED"
    @JvmField val ACTION_CALL_MANAGER_CHANGED = "$AUTHORITY.CALL_MANAGER_CHANGED"
    @JvmField val ACTION_USER_CHANGED_CALL_MANAGER = "$AUTHORITY.USER_CHANGED_CALL_MANAGER"


    /**
     * This action is an unprefixed literal, the same in every build, unlike
     * ACTION_CONTACTS_SYNC_IN_PROGRESS below, which carries the application id.
     */
    @JvmField val ACTION_CONTACTS_PERMISSION_GRANTED = "contacts_permission_granted"

    /**
     * It is const, so it can appear in annotation arguments. EXTRA_EDITED_JID on the next line is
     * a plain literal containing a space.
     */
    const val ACTION_CONTACTS_SYNC_IN_PROGRESS = AUTHORITY + ".CONTACTS_SYNC_IN_PROGRESS"
    const val EXTRA_EDITED_JID = "edited jid"
}
