/*
 * Holds, in one singleton, the string constants used as analytics event names, parameter keys and
 * parameter values, plus two lists of parameter keys that count as sensitive. isParamSensitive
 * checks a key by exact text against both lists. idForEvent turns an event name into an
 * identifier: it hashes the name with sha224, then hashes that result together with
 * analyticBaseId. analyticBaseId is read from Constants, or created as a random UUID and written
 * back on first use. Results are memoised in idForEvents under the object's monitor, and many
 * constants share the same text, so code comparing by text cannot tell those apart.
 */
package com.cysadex.analytics

import com.cysadex.common.Constants
import com.cysadex.common.sha224
import java.util.UUID

/**
 * Every const val here is a compile-time constant that Kotlin inlines into its callers. Changing a
 * value's text therefore needs dependent modules rebuilt. Renaming only the Kotlin identifier
 * leaves every string, and every idForEvent result, unchanged.
 */
object Analytics {
    // Length of the hashed per-event IDs
    private const val EVENT_ID_LENGTH = 16

    // Media stream directions
    const val DIR_RX = 0
    /**
     * Direction constants are plain Ints, not an enum, so nothing stops a caller from passing any
     * other integer where a direction is expected.
     */
    const val DIR_TX = 1
    /**
     * DIR_RX is 0 and DIR_TX is 1, so both are valid indices into an array of NUM_DIRS elements. A
     * third direction would need the value 2 and NUM_DIRS raised to 3 to stay in step.
     */
    const val NUM_DIRS = 2

    /**
     * The text of each event constant is what idForEvent hashes. Editing "Crash" to any other
     * wording produces a different identifier for this event, while old data keeps the identifier
     * of the old text.
     */
    const val EVENT_APP_CRASHED = "Crash"
    const val EVENT_APP_STARTED = "Startup"
    /**
     * Same text as PARAM_CP_ERROR_RETURNED, so a consumer keying on "Error" cannot tell the crash
     * parameter from the CP one except by the event it came with.
     */
    const val PARAM_APP_CRASH_ERROR = "Error"
    /**
     * Identical text to VALUE_EAS_PPS_REASON_UNKNOWN, so the two compare equal.
     */
    const val VALUE_UNKNOWN = "Unknown"
    const val EVENT_SYS_PPS_GOT_DATA = "SYS EAS PPS got data"
    /**
     * PARAM_JB_NOM, PARAM_JB_MAX and PARAM_JB_ABS_MAX follow this key with the same JB prefix in
     * their names. None of the four is in either sensitive list, so isParamSensitive returns false
     * for each.
     */
    const val PARAM_JITTER_BUFFER = "jb"
    const val PARAM_JB_NOM = "nm"
    const val PARAM_JB_MAX = "mx"
    const val PARAM_JB_ABS_MAX = "am"
    /**
     * Kept as an event of its own, separate from EVENT_APP_CRASHED, so each of the two names gets
     * its own cached identifier from idForEvent.
     */
    const val EVENT_APP_CRASH_REPORT = "Crash report"
    const val PARAM_APP_CRASH_ID = "ID"
    const val PARAM_DISPLAYED_AFTER_CRASH = "After crash"
    const val PARAM_DIAGS_ZIPPED = "Zipped diags"
    /**
     * Has the same text, "Cancelled dialog", as VALUE_USER_CANCELLED_DIALOG further down despite
     * the different spelling of the name. An equality check against either constant matches the
     * same values.
     */
    const val VALUE_USER_CANCELED_DIALOG = "Cancelled dialog"
    const val PARAM_DESCRIPTION_LENGTH = "User length"
    const val PARAM_APP_CRASH_CAUGHT = "Exception caught"
    const val EVENT_POSSIBLE_REPEATED_KILLS = "Repeated kills"
    /**
     * The two VALUE_COMET_EXTREME_* strings, "Min" and "Max", differ only in case-sensitive text,
     * so any check against them must match exactly.
     */
    const val EVENT_SYS_COMET_TIMEOUT_HIT_EXTREME = "SYS COMET extreme timeout"
    const val PARAM_COMET_TIMEOUT_EXTREME = "Limit"
    const val VALUE_COMET_EXTREME_MIN = "Min"
    const val VALUE_COMET_EXTREME_MAX = "Max"
    /**
     * Counterpart of PARAM_CALL_STATS_DIRECTION_TX. The keys "nwr" and "nwt" differ only in their
     * final letter.
     */
    const val PARAM_CALL_STATS_DIRECTION_RX = "nwr"
    const val PARAM_CALL_QUALITY = "Problem"
    const val EVENT_SYS_EAS_CLASS_OF_SERVICE_CHANGED = "SYS EAS CoS change"
    /**
     * The duration is written into the event name itself, so it becomes part of what idForEvent
     * hashes. Rewording it yields a new identifier.
     */
    const val EVENT_SYS_COMET_UNSUBSCRIBED = "SYS COMET unsubscribed for over 1 minute"
    const val EVENT_SYS_COMET_TIMEOUT_CHANGED = "SYS COMET timeout changed"
    /**
     * Seven constants share the text "Reason": this one and the login failure, jump failure,
     * logout, kick-out, PPS failure and crash reason keys. A map keyed by text holds only one
     * "Reason" entry at a time.
     */
    const val PARAM_REASON = "Reason"
    const val EVENT_CONTACT_CHANGE_TYPE = "Contact changed type"
    /**
     * "Type" is shared with PARAM_LOGIN_TYPE, PARAM_VM_MESSAGE_TYPE and
     * PARAM_LOGOUT_EXCEPTION_TYPE. These keys are distinct only by the event they travel with.
     */
    const val PARAM_CONTACT_TYPE = "Type"
    /**
     * "Email" here equals VALUE_VM_WITH_EMAIL and VALUE_ACC_MEET_FROM_EMAIL, so the three are
     * interchangeable in any text comparison.
     */
    const val VALUE_CONTACT_TYPE_EMAIL = "Email"
    const val VALUE_CONTACT_TYPE_NUMBER = "Number"
    const val EVENT_FT_CANCELLED = "FT cancelled"
    /**
     * The lower-case "receive" and "send" differ from VALUE_DIRECTION_INCOMING and
     * VALUE_DIRECTION_OUTGOING ("in" and "out"). The two sets of direction values do not compare
     * equal.
     */
    const val PARAM_FT_DIRECTION = "direction"
    const val VALUE_FT_DIRECTION_RECEIVE = "receive"
    const val VALUE_FT_DIRECTION_SEND = "send"
    const val EVENT_FT_ERROR = "FT error"
    const val PARAM_FT_FILE_SIZE = "file size"
    const val EVENT_FT_INVALID = "FT invalid"
    const val EVENT_FT_REJECT_FILE = "FT reject file"
    const val EVENT_FT_RETRY = "FT retry"
    const val EVENT_FT_SEND_FILE = "FT send file"
    /**
     * The attachment values are lower case, unlike most VALUE_ constants. Any case-sensitive
     * comparison must use them exactly as written.
     */
    const val VALUE_ATTACHMENT_IMAGE = "image"
    const val VALUE_ATTACHMENT_AUDIO = "audio"
    const val VALUE_ATTACHMENT_VIDEO = "video"
    const val EVENT_FT_TOO_LARGE = "FT too large"
    const val EVENT_FT_VIEW = "FT view"
    const val EVENT_SYS_CALL_STATE_CHANGED = "SYS Current calls"
    /**
     * "Count" is also the text of PARAM_CONTACT_IMPORT_COUNT.
     */
    const val PARAM_CALL_COUNT = "Count"
    const val EVENT_SYS_COMET_VOICEMAILS_CHANGED = "SYS COMET voicemail"
    const val EVENT_SYS_COMET_CONTACTS_CHANGED = "SYS COMET contacts"
    const val EVENT_SYS_COMET_ICM_CHANGED = "SYS COMET ICM"
    const val EVENT_SYS_COMET_ECM_CHANGED = "SYS COMET ECM"
    const val EVENT_SYS_COMET_BCM_CHANGED = "SYS COMET BCM"
    const val PARAM_SIP_CODE = "SIP code"
    /**
     * Listed in PARAMS_TO_REMOVE, so isParamSensitive("Calling DN") returns true. Changing this
     * text changes the removal list with it, because that list refers to the constant and not a
     * literal.
     */
    const val PARAM_CALLING_DN = "Calling DN"
    const val EVENT_CDAP_FAILED_TO_GET_DATA = "CDAP failed to get data"
    const val PARAM_CDAP_FAILED_DATA = "Failure"
    /**
     * The other CDAP failure values are grouped near the end of the object: network, server, disk
     * and JSON. This one is the remaining catch-all.
     */
    const val VALUE_CDAP_FAILED_UNEXPECTED = "Unexpected error"

    const val EVENT_SYS_REGISTER_FAILED = "SYS Registration failure"
    const val VALUE_SIP_ERROR = "SIP"
    const val EVENT_CALL_POOR_QUALITY = "Call poor quality"
    /**
     * Short codes such as "mcq", "lst" and "rtprtt" sit beside long-form keys like
     * PARAM_LOSS_PERCENT. Both kinds are matched only by exact text.
     */
    const val PARAM_CQ_MOS = "mcq"
    const val PARAM_LOSS_PERCENT = "Loss percent"
    const val PARAM_LOSS = "lst"
    const val PARAM_RTT_FROM_SEQ = "rtprtt"
    const val EVENT_SYS_NETWORK_CHANGED = "SYS Network changed"
    /**
     * The network type values mix capitalised ("None", "Cysadex") and lower-case ("mobile",
     * "wifi") text. A case-sensitive comparison has to use each one exactly.
     */
    const val VALUE_NETWORK_TYPE_NONE = "None"
    const val VALUE_NETWORK_TYPE_CYSADEX = "Cysadex"
    const val VALUE_NETWORK_TYPE_3G = "mobile"
    const val VALUE_NETWORK_TYPE_WIFI = "wifi"
    const val EVENT_SYS_REGISTER_OK = "SYS Registered"
    const val EVENT_SYS_REGISTRATION_UNRELIABLE = "SYS Registration unreliable"

    /**
     * Unlike the long-form keys around it, this key has a space inside it, "Proxy index", and
     * matches are by the full text including the space.
     */
    const val PARAM_PROXY_INDEX = "Proxy index"
    const val VALUE_BAD_CONFIG = "Bad config"
    const val VALUE_BAD_DN = "Bad DN"
    const val VALUE_API = "API"
    const val VALUE_SERVER_ERROR = "Server"

    const val EVENT_MAKE_CALL = "Make call"
    const val EVENT_CALL_MANAGER_CHANGE_STATUS = "Call Manager change"
    const val EVENT_CALL_MANAGER_CHANGE_FORWARDING = "Call Manager change forwarding number"
    const val PARAM_CALL_MANAGER_STATUS = "Call Manager status"
    const val EVENT_CALL_MANAGER_CHANGE_FORWARD_CONTACT = "Call Manager change forwarding number with contact"
    /**
     * Pairs with PARAM_CALL_STATS_DIRECTION_RX above.
     */
    const val PARAM_CALL_STATS_DIRECTION_TX = "nwt"
    /**
     * The burst and gap keys come in duration/density pairs, "bdr"/"bdn" and "gdr"/"gdn", each
     * differing only in the last two letters.
     */
    const val PARAM_BURST_DURATION = "bdr"
    const val PARAM_BURST_DENSITY = "bdn"
    const val PARAM_GAP_DURATION = "gdr"
    const val PARAM_GAP_DENSITY = "gdn"
    const val PARAM_RR_INFO = "rr"
    const val PARAM_XR_INFO = "xr"
    const val EVENT_CALL_POOR_RTT = "Call poor RTT"
    const val EVENT_ICM_CHANGE_STATUS = "ICM change"
    const val EVENT_BCM_CHANGE_ALLOW_PRIORITY_CALLERS = "BCM change allow priority callers"

    /**
     * VALUE_NO_NETWORK has the text "No network", which is also the text of
     * VALUE_JUMP_FAILURE_NONETWORK and VALUE_EAS_PPS_REASON_NETWORK.
     */
    const val VALUE_GW_REJECTED = "GW rejected"
    const val VALUE_AMS_REJECTED = "AMS rejected"
    const val VALUE_NO_NETWORK = "No network"
    const val VALUE_NETWORK_TIMEOUT = "NW timeout"
    const val PARAM_CALL_TYPE = "Call type"
    const val VALUE_CALL_VIDEO = "Video"
    const val VALUE_CALL_AUDIO = "Audio"
    const val VALUE_EMAIL_SENDING_FAILED = "Email failed"
    /**
     * "Cancelled" here is identical to VALUE_SETTING_CANCELLED and PARAM_SETTING_CANCELLED.
     */
    const val VALUE_USER_CANCELLED = "Cancelled"
    /**
     * VALUE_CALL_DIRECTION_MISSED ("missed") uses the same lower-case style as these two direction
     * values.
     */
    const val VALUE_DIRECTION_INCOMING = "in"
    const val VALUE_DIRECTION_OUTGOING = "out"
    const val PARAM_LOSS_RATE = "lr"
    const val PARAM_DISCARD_RATE = "dr"
    const val PARAM_BYTES = "bs"
    const val PARAM_PACKETS = "ps"
    const val PARAM_SSRC = "ssrc"
    const val PARAM_JITTER_LAST = "j"
    const val PARAM_ROUND_TRIP_DELAY = "rtt"
    const val PARAM_CALL_NO_AUDIO = "ml"
    /**
     * "len" is shared with PARAM_MESSAGE_LENGTH, while PARAM_IM_MESSAGE_LENGTH uses the different
     * text "message length".
     */
    const val PARAM_CALL_DURATION = "len"
    const val PARAM_NETWORK_TYPE = "nw"
    const val PARAM_NETWORK_CONNECTED = "con"
    const val PARAM_USER_COMPLETE = "Action completed"
    const val PARAM_NETWORK_OLD = "old"
    const val PARAM_NETWORK_NEW = "new"
    const val VALUE_LOGOUT_USER = "User"
    const val EVENT_CALL_NETWORK_CHANGED = "Call network changed"
    const val VALUE_CALL_FROM_VOIP_OVERLAY = "IN CALL ADDING FAVOURITES WITH SWIPE"
    const val EVENT_CALL_NETWORK_DROPPED = "Call network dropped"
    const val PARAM_NETWORK_SUBTYPE = "st"
    const val EVENT_CALL_FAILED = "Call failed"
    /**
     * The lower-case "sip" key here is a different string from PARAM_SIP_CODE ("SIP code") and
     * VALUE_SIP_ERROR ("SIP").
     */
    const val PARAM_FAILED_API = "api"
    const val PARAM_FAILED_ERROR = "err"
    const val PARAM_FAILED_SIP = "sip"
    const val EVENT_CALL_STILL_GOING = "Call progress"
    /**
     * "Enabled" is shared with PARAM_SETTING_TRANSCRIPTS.
     */
    const val PARAM_SETTING_ANALYTICS_ENABLED = "Enabled"
    const val EVENT_SYS_LOGIN = "SYS login"
    const val EVENT_SYS_LOGIN_BAD_CREDENTIALS = "SYS login bad credentials"
    const val EVENT_SYS_LOGIN_SESSION_EXPIRED = "SYS session expired"
    const val EVENT_SYS_DAILY_RUNNING = "SYS Running"
    /**
     * These two keys end with a question mark that is part of the key text and must be kept for
     * exact matches.
     */
    const val PARAM_SETTING_CHANGE_PASSWORD_OUTCOME = "Password change succeeded?"
    const val PARAM_SETTING_CHANGE_SECURITY_EMAIL_OUTCOME = "Security email change succeeded?"
    const val EVENT_CALL_WAITING = "Call waiting"
    const val VALUE_CALL_WAITING_ANSWER_AND_HOLD = "Waiting answered, existing held"
    const val VALUE_CALL_WAITING_ANSWER_AND_END = "Waiting answered, existing dropped"
    const val VALUE_CALL_WAITING_REJECT = "Waiting rejected"
    const val PARAM_CALL_WAITING_USER_ACTION = "Action"
    const val VALUE_CALL_WAITING_REJECT_WITH_MESSAGE = "Waiting rejected with message"
    const val EVENT_SETTING_CHANGED = "Setting changed"
    const val EVENT_SETTING_OPENED = "Setting opened settings"
    const val EVENT_SETTING_OVERRIDES = "Setting showing overrides"
    const val EVENT_SETTING_PASSWORD_CHANGED = "Setting password"
    const val EVENT_SETTING_SECURITY_EMAIL_CHANGED = "Setting security email"
    const val EVENT_SETTING_SECURITY_EMAIL_CHANGE_REQUEST = "Security email change request"

    const val EVENT_TUTORIALS_CLOSED = "Tutorials closed"
    const val EVENT_TUTORIALS_OPENED = "Tutorials opened"
    const val EVENT_LOGOUT = "Logout"

    const val EVENT_CONTACT_EDIT_CONTACT = "Contact edit"
    const val EVENT_CONTACT_DETAILS = "Contact viewed"

    const val EVENT_IN_CALL_TRANSFER = "Call transfer"
    const val EVENT_ATTENDED_CALL_TRANSFER = "Attended call transfer"
    const val EVENT_CONTACT_SEARCH = "Contact search"
    const val PARAM_CP_SERVICE_INDICATION = "Indication"
    const val EVENT_SYS_CP_RETURNED_ERROR = "SYS EAS CP error"
    const val EVENT_SYS_NOTIFICATION_NOT_REGISTERED = "SYS Notification - not receiving calls"
    const val EVENT_SYS_NOTIFICATION_UNRELIABLE_NETWORK = "SYS Notification - unreliable network"
    const val EVENT_TOP_TAB_OPENED = "Tab opened"
    /**
     * Shares the text "Tab" with PARAM_TAB_REFRESHED.
     */
    const val PARAM_TAB_OPENED = "Tab"
    const val EVENT_CONTACT_ADDED = "Contact added"
    const val EVENT_CONTACT_REMOVED = "Contact removed"
    const val EVENT_CALL_ENDED = "Call ended"
    const val PARAM_CALL_FROM = "App location"
    const val VALUE_VM_MESSAGE_NORMAL = "Normal"
    const val VALUE_VM_MESSAGE_DELETED = "Deleted"
    const val EVENT_CONTACT_INVALID_CHANGE = "Contact invalid change"
    const val PARAM_INC_IS_URGENT = "Urgent"
    const val PARAM_INC_IS_PRIVATE = "Private"
    const val EVENT_CONTACT_DELETE = "Contact deleting"
    const val EVENT_CONTACT_NEW_CONTACT = "Contact creating"
    const val EVENT_CONTACT_SAVED = "Contact saved"
    const val EVENT_CALL_MEDIA_LOST = "Call media lost"
    const val PARAM_MEDIA_TYPE = "med"
    const val EVENT_CUST_ACTIVATION_FAILED = "Act failed"
    const val EVENT_LOGIN_FORGOT_DETAILS = "Login forgot details"
    const val EVENT_LOGIN_RESET_PASSWORD = "Password reset request"
    const val EVENT_INCOMING_DIVERTED_CALL = "Incoming Diverted Call"
    const val EVENT_DIALER_MAKE_CALL = "Dialer make call"
    const val EVENT_CALL_HELPDESK = "Called helpdesk"
    const val EVENT_CL_SMS = "CL SMS"
    const val EVENT_CL_CALL_BACK = "CL call back"
    const val EVENT_VM_PLAY_MESSAGE = "VM played"
    const val EVENT_VIEW_SERVER_STATUS = "View server status"
    const val EVENT_ABOUT_OPENED = "About opened"
    const val EVENT_VM_VIEW_FAX = "VM view fax"
    const val EVENT_VM_NO_FAX_VIEWER = "VM no fax viewer"
    const val EVENT_INC_NEW_FAX = "Incoming fax"
    const val EVENT_LOGIN_CREATE_ACCOUNT = "Login create account"
    const val EVENT_LOGIN_DIFFERENT_ACCOUNT = "Login different account"
    const val EVENT_LOGIN_OPENED = "Login screen opened"
    const val EVENT_LOGIN_SUCCESS = "Login success"
    const val EVENT_LOGIN_FAILURE = "Login failed"
    const val EVENT_LOGIN_UPGRADE_CLICKED = "Login upgrade clicked"
    const val PARAM_LOGIN_FAILED_REASON = "Reason"
    const val PARAM_LOGIN_RETRIEVE_PASSWORD_WITH = "Retrieve with"
    const val PARAM_LOGIN_TYPE = "Type"
    const val VALUE_LOGIN_AUTOMATIC = "Automatic"
    const val VALUE_LOGIN_MANUAL = "Manual"
    /**
     * In PARAMS_TO_REMOVE together with PARAM_CALLING_DN and PARAM_CALL_ID, which makes
     * isParamSensitive true for "Called DN".
     */
    const val PARAM_CALLED_DN = "Called DN"
    const val EVENT_JUMP_COMPLETE = "Jump complete"
    const val PARAM_JUMP_STATE = "State"
    const val PARAM_JUMP_SUCCEEDED = "Result"
    const val PARAM_JUMP_FAILURE_REASON = "Reason"
    /**
     * "Success" is also the text of VALUE_CTD_STATE_CONNECTED and VALUE_EAS_SELF_PROV_SUCCESS.
     */
    const val VALUE_JUMP_SUCCESS = "Success"
    const val VALUE_JUMP_FAILURE = "Failure"
    const val VALUE_JUMP_FAILURE_NONETWORK = "No network"
    const val VALUE_JUMP_FAILURE_SERVER_ERROR = "Server error"
    const val VALUE_JUMP_FAILURE_MULTICALL = "Multiple calls in progress"
    const val VALUE_JUMP_FAILURE_ALREADY_JUMPING = "Jump already in progress"
    const val VALUE_JUMP_FAILURE_UNKNOWN = "Unknown error"
    const val EVENT_JUMP_OPEN_PULL = "Jump opened pull screen"
    const val EVENT_SIGNUP_PRESENTED = "Call signup presented"
    const val EVENT_SIGNUP_DECIDED = "Call signup decided"
    const val VALUE_CTD_STATE_INVALID_SOURCE = "Invalid source number"
    const val VALUE_CTD_STATE_INVALID_TARGET = "Invalid target number"
    const val VALUE_CTD_STATE_SERVICE_UNAVAIL = "Service unavailable"
    /**
     * The constant is named CONNECTED, but its text is "Success", so it equals VALUE_JUMP_SUCCESS.
     */
    const val VALUE_CTD_STATE_CONNECTED = "Success"
    const val EVENT_CL_VIEW_DETAILS = "CL view call"
    const val PARAM_CL_CALL_TYPE = "Type of call"
    const val VALUE_CL_TYPE_MADE = "Made"
    const val VALUE_CL_TYPE_MISSED = "Missed"
    const val VALUE_CL_TYPE_RECEIVED = "Received"
    const val VALUE_CL_TYPE_REJECTED = "Rejected"
    const val EVENT_VM_OPEN_TRASH = "VM open trash"
    const val PARAM_VM_SENT_WITH = "Reply or forward with"
    const val EVENT_VM_PERMANENTLY_DELETE_ALL_MSGS = "VM deleted all permanently"
    const val EVENT_VM_PERMANENTLY_DELETE_MESSAGE = "VM deleted permanently"
    const val EVENT_CL_CLEAR = "CL clear list"
    const val EVENT_INCCALL_DECLINED = "Inc call declined"
    const val EVENT_INCCALL_ACCEPTED = "Inc call accepted"
    const val EVENT_INCCALL_CANCELLED = "Inc call cancelled"
    /**
     * The matching values are VALUE_BCM_NO_PRIORITY_CALLERS and VALUE_BCM_ALLOW_PRIORITY_CALLERS
     * near the end of the object.
     */
    const val PARAM_BCM_PRIORITY_CALLERS = "Priority callers"
    const val PARAM_LOGIN_CREATE_ACCOUNT_WITH = "Create with"
    const val VALUE_SETTING_IM_RINGTONE = "IM ringtone"
    const val EVENT_INCCALL_REJECTED_WITH_MESSAGE = "Inc call rejected with message"
    const val EVENT_IN_CALL_ADD_CALL = "Call add call"
    const val EVENT_IN_CALL_KEYPAD = "Call keypad"
    const val EVENT_IN_CALL_MERGE = "Call merge"
    const val EVENT_SWAPPED_CALL = "Calls swapped"
    const val PARAM_IN_CALL_SELECTED = "Button selected"
    const val EVENT_IN_CALL_MUTE = "Call mute"
    const val EVENT_IN_CALL_SPEAKER = "Call speaker"
    const val EVENT_IN_CALL_HOLD = "Call hold"
    const val EVENT_IN_CALL_BLUETOOTH = "Call bluetooth"
    const val EVENT_IN_CALL_ENDED = "Call hung up"
    const val EVENT_SEND_FEEDBACK = "Feedback"
    const val EVENT_FEEDBACK_RATING = "User Feedback"
    const val EVENT_CREATED_REPORT = "Report created"

    const val EVENT_ACC_MEET_EDIT = "User Edited Scheduled Meeting"
    const val EVENT_ACC_MEET_SCHEDULE = "User Scheduled Meeting"
    const val EVENT_ACC_MEET_DELETE = "User Deleted Scheduled Meeting"
    const val EVENT_ACC_MEET_USER_CREATE = "User Created new Meeting"
    const val EVENT_ACC_MEET_ADDING = "Adding Participant to Meeting"
    const val EVENT_ACC_MEET_INVITE = "Inviting participants to Meeting"
    const val EVENT_ACC_MEET_JOINED = "User Joined Meeting"
    const val EVENT_ACC_MEET_NOT_JOINED = "Not joining Meeting"
    const val EVENT_ACC_MEET_START = "Meeting Started"
    const val EVENT_ACC_MEET_ENDED = "Meeting ended"
    const val PARAM_ACC_MEET_FROM = "From"

    /**
     * "Call" equals VALUE_VM_WITH_CALL, so a text match cannot tell which group a value came from.
     */
    const val VALUE_ACC_MEET_FROM_CALL = "Call"
    const val VALUE_ACC_MEET_FROM_CALL_HISTORY = "Call History"
    const val VALUE_ACC_MEET_FROM_CONTACT = "Contact"
    const val VALUE_ACC_MEET_FROM_GROUP_CONTACT = "Group Contact"
    const val VALUE_ACC_MEET_FROM_SCRATCH = "Scratch"
    const val VALUE_ACC_MEET_FROM_UPCOMING = "Upcoming Meetings"
    const val VALUE_ACC_MEET_FROM_DIAL_OUT = "Dial out"
    const val VALUE_ACC_MEET_FROM_VOICEMAIL = "Voicemail"
    const val VALUE_ACC_MEET_FROM_INVITE = "Invite"
    const val VALUE_ACC_MEET_FROM_URL = "Copy URL"
    /**
     * Same "Email" text as VALUE_CONTACT_TYPE_EMAIL and VALUE_VM_WITH_EMAIL.
     */
    const val VALUE_ACC_MEET_FROM_EMAIL = "Email"
    const val VALUE_ACC_MEET_FROM_ID = "Meeting ID"
    const val VALUE_ACC_MEET_FROM_CLIENT = "Accession Meeting Client"
    const val VALUE_ACC_MEET_FROM_CHAT = "Chat"
    const val VALUE_ACC_MEET_FROM_GROUP_CHAT = "Group Chat"

    const val PARAM_INC_NUM_PAGES = "Pages"
    const val PARAM_INC_DURATION = "Duration"
    const val EVENT_INC_NEW_VIDEOMAIL = "Incoming videomail"
    const val EVENT_INC_NEW_VOICEMAIL = "Incoming voicemail"
    const val EVENT_INC_NEW_DELIVERY_REPORT = "Incoming delivery report"
    const val EVENT_INC_NEW_READ_REPORT = "Incoming read report"
    const val PARAM_INC_HAS_TRANSCRIPTION = "Transcription"
    const val EVENT_INC_NEW_REMINDER = "Incoming reminder"


    const val EVENT_SELF_PROV_COMPLETE = "Self prov complete"
    const val VALUE_EAS_SELF_PROV_SUCCESS = "Success"
    const val VALUE_EAS_SELF_PROV_INVALID_DATA = "Invalid data"
    /**
     * The text ends in ": ", so appending a code forms one string: this value plus "503" gives
     * "Server error response code: 503".
     */
    const val VALUE_EAS_SELF_PROV_SERVER_ERROR = "Server error response code: "
    const val VALUE_EAS_SELF_PROV_WRONG_PROTOCOL = "HTTP not supported"
    const val VALUE_EAS_SELF_PROV_SERVER_CONTACT = "Could not contact server"
    const val VALUE_USER_CANCELLED_EMAIL_COMPOSITION = "Cancelled composition"
    const val VALUE_USER_SAVED_EMAIL = "Saved"
    const val VALUE_USER_SENT_VIA_EMAIL = "Sent via email"
    const val VALUE_NOT_ABLE_TO_SEND_EMAIL = "Email unavailable"
    /**
     * Neither "cdc" nor "nwi" is in a sensitive list, so isParamSensitive returns false for both.
     */
    const val PARAM_CODEC_INFO = "cdc"
    const val PARAM_NETWORK_INFO = "nwi"
    /**
     * "rssi" is not in PARAMS_TO_REDACT, so isParamSensitive("rssi") is false even though the SSID
     * and BSSID keys next to it are flagged.
     */
    const val PARAM_WIFI_RSSI = "rssi"
    /**
     * PARAMS_TO_REDACT repeats "gw", "bssid", "ssid" and "mac" as literals rather than referring
     * to these constants. Changing one of these values stops isParamSensitive from matching it
     * unless the list is edited too.
     */
    const val PARAM_WIFI_SSID = "ssid"
    const val PARAM_WIFI_BSSID = "bssid"
    const val PARAM_WIFI_DEF_GW = "gw"
    /**
     * "ls" is absent from both sensitive lists.
     */
    const val PARAM_WIFI_LINK_SPEED = "ls"
    const val PARAM_WIFI_MAC = "mac"
    const val PARAM_AUDIO_CODEC = "n"
    const val PARAM_AUDIO_CLOCK = "khz"
    /**
     * The SIM keys below reuse "c", "op" and "id", the same texts as these network keys. In one
     * map keyed by these strings, a SIM value and a network value with the same key replace one
     * another.
     */
    const val PARAM_NETWORK_COUNTRY = "c"
    const val PARAM_NETWORK_OPERATOR = "op"
    const val PARAM_NETWORK_OPERATOR_ID = "id"
    const val PARAM_SIM_COUNTRY = "c"
    const val PARAM_SIM_OPERATOR = "op"
    const val PARAM_SIM_OPERATOR_ID = "id"
    const val PARAM_NETWORK_RADIO_TYPE = "rt"
    /**
     * "add" is one of the literal entries in PARAMS_TO_REDACT, so this key is flagged sensitive.
     */
    const val PARAM_NETWORK_EXTRA = "add"
    const val PARAM_SIM_INFO = "sim"
    const val PARAM_INVALID_MCC_MNC = "Invalid MCC/MNC"
    const val PARAM_CANNOT_RETRIEVE_MCC_MNC = "Cannot retrieve MCC/MNC values"
    const val VALUE_CALL_WITH_CTD = "CTD"
    /**
     * PARAMS_TO_REMOVE refers to this constant directly, so changing "cid" here moves the removal
     * rule along with it.
     */
    const val PARAM_CALL_ID = "cid"
    const val EVENT_VIDEO_RECEIVE_VIDEO = "Video receive"
    const val EVENT_VIDEO_SEND_VIDEO = "Video sent"
    const val EVENT_VIDEO_DROP_VIDEO = "Video dropped"
    const val EVENT_VIDEO_SWITCH_CAMERAS = "Video switch cameras"
    const val VALUE_VIDEO_FRONT_CAMERA = "Front"
    const val VALUE_VIDEO_REAR_CAMERA = "Rear"
    const val PARAM_VIDEO_CAMERA_IN_USE = "Camera"
    const val PARAM_VIDEO_USER_SEND_IN_RESPONSE = "Receiving video"
    const val PARAM_DYNAMIC_LINK_LOGIN_PROVIDER_ID = "service provider identified\u2019"
    const val VALUE_LOGIN_WITH_SELF_PROV = "Self-prov"
    const val VALUE_LOGIN_WITH_BESPOKE = "Bespoke URL"
    const val EVENT_MESSAGE_FAILED = "Msg failed"
    /**
     * Same "len" text as PARAM_CALL_DURATION.
     */
    const val PARAM_MESSAGE_LENGTH = "len"
    const val VALUE_CELL_CALL_ACTIVE = "Active mobile call"
    const val VALUE_VOIP_CALL_ACTIVE = "Active VoIP call"
    const val PARAM_CONTACT_MAX_CONTACTS = "Max exceeded"
    const val PARAM_CONTACT_ADD_TO_NATIVE = "Native"
    const val PARAM_CONTACT_CHANGES = "Changes"
    const val PARAM_CONTACT_NEW = "New contact"
    /**
     * "Count" duplicates PARAM_CALL_COUNT.
     */
    const val PARAM_CONTACT_IMPORT_COUNT = "Count"
    const val EVENT_CONTACT_ABANDONED = "Contact abandoned"
    const val EVENT_CONTACT_CALL = "Contact call"
    const val EVENT_CONTACT_CHANGE_DEFAULT = "Contact change default"
    const val EVENT_CONTACT_SEND_EMAIL = "Contact emailed"
    const val EVENT_CONTACT_SEND_SMS = "Contact SMSd"
    const val EVENT_CONTACT_UNLINK = "Contact unlink"
    const val EVENT_CONTACT_IMPORT_MENU = "Import vCard menu"
    const val EVENT_CONTACT_IMPORT_FILE = "Import vCard file"
    const val EVENT_CONTACT_IMPORT_SAVE = "Import vCard save"
    const val EVENT_CONTACT_IMPORT_CANCEL = "Import vCard cancel"
    const val EVENT_CONTACT_IMPORT_ERROR = "Import vCard error"
    const val EVENT_GROUP_CONTACT_NEW = "Group Contact creating"
    const val EVENT_GROUP_CONTACT_EDIT = "Group Contact edit"
    const val EVENT_GROUP_CONTACT_DELETE = "Group Contact deleting"
    const val EVENT_GROUP_CONTACT_START_GROUP_CHAT = "Group Contact start group chat"
    const val VALUE_MEETING_ACTIVE = "Active meeting"
    const val EVENT_SYS_LOGOUT = "SYS logout"
    const val PARAM_LOGOUT_REASON = "Reason"
    /**
     * Also "Reason", the same text as PARAM_LOGOUT_REASON on the line above.
     */
    const val PARAM_USER_KICK_OUT_REASON = "Reason"
    const val VALUE_SETTING_ACCOUNT_PASSWORD = "Password"
    const val VALUE_SETTING_MOBILE_NUMBER = "Mobile number"
    const val VALUE_VM_WITH_CALL = "Call"
    const val VALUE_VM_WITH_SMS = "SMS"
    const val VALUE_VM_WITH_EMAIL = "Email"
    const val EVENT_VM_FORWARD_MESSAGE = "VM forward"
    const val EVENT_VM_DELETE_ALL_MSGS = "VM deleted all"
    const val EVENT_VM_MARK_READ_UNREAD = "VM mark (un)read"
    /**
     * The read-state values come as a pair, "Read" and "Unread", with the unread value declared a
     * few lines further down.
     */
    const val PARAM_VM_READ_STATE = "ReadStatus"
    const val VALUE_VM_READ_STATE_READ = "Read"
    const val EVENT_VM_MARK_ALL_READ = "VM mark all (un)read"
    const val EVENT_VM_RESTORE_MESSAGE = "VM restored"
    const val VALUE_VM_READ_STATE_UNREAD = "Unread"
    const val EVENT_VM_CALL_TO_INIT = "VM call to initialize"
    const val EVENT_VM_TOGGLE_SPEAKER = "VM toggle speaker"
    /**
     * "On" and "Off" are the only speaker values defined for this key.
     */
    const val PARAM_VM_SPEAKER_VAL = "SpeakerStatus"
    const val VALUE_VM_SPEAKER_ON = "On"
    const val VALUE_VM_SPEAKER_OFF = "Off"
    const val EVENT_VM_PLAY_VIDEO = "VM play video"
    const val EVENT_BOOTED_FROM_APP = "User booted"
    const val VALUE_SETTING_CALL_RINGTONE = "Call ringtone"
    const val VALUE_SETTING_MESSAGES_RINGTONE = "Messages ringtone"
    /**
     * Identical text to EVENT_SETTING_CHANGED, but one is used as a key and the other as an event
     * name. Only the event form is hashed if passed to idForEvent.
     */
    const val PARAM_SETTING_CHANGED = "Setting changed"
    const val PARAM_SETTING_CHANGE_FAILURE_REASON = "Failure reason"
    const val VALUE_SETTING_CHANGE_NETWORK_FAILURE = "Network"
    const val VALUE_SETTING_CHANGE_SERVER_REJECTED = "Server rejected"
    const val VALUE_SETTING_CHANGE_OTHER_FAILURE = "Other"
    const val VALUE_SETTING_OUTGOING_CALL_WITH = "Outgoing call with"
    const val VALUE_SETTING_CALL_WITH_ASK = "Ask"
    const val VALUE_SETTING_CALL_WITH_CTD = "CTD"
    const val VALUE_SETTING_CALL_WITH_VOIP = "VoIP"
    /**
     * "Cell" differs from VALUE_CALL_WITH_CELL ("Cellular"), so the setting value and the call
     * value for cellular never compare equal. The VoIP and Ask pairs do match.
     */
    const val VALUE_SETTING_CALL_WITH_CELL = "Cell"
    const val PARAM_SETTING_CALL_WITH = "Make call with"
    const val VALUE_SETTING_INCOMING_PRIMARY = "Incoming primary phone"
    const val PARAM_SETTING_PRIMARY = "Primary phone"
    const val VALUE_SETTING_IN_CALL_FEATURES = "In-call features"
    const val VALUE_SETTING_SECURITY_EMAIL = "Security email"
    const val VALUE_SETTING_MESSAGES_NOTIFY_ME_WHEN = "Notify me when"
    const val PARAM_SETTING_MESSAGES_NOTIFY = "When"
    const val VALUE_SETTING_MESSAGES_TRANSCRIPTS = "Transcripts"
    const val PARAM_SETTING_TRANSCRIPTS = "Enabled"
    const val VALUE_SETTING_CONTACTS_DISPLAY_WITH_NUMBERS = "Contacts display with numbers"
    const val VALUE_SETTING_CANCELLED = "Cancelled"
    const val PARAM_SETTING_CANCELLED = "Cancelled"
    const val VALUE_SETTING_ANALYTICS_ENABLED = "Analytics enabled"
    const val VALUE_SETTING_OUTGOING_MY_PHONES = "Outgoing my phones"
    const val EVENT_MY_PHONES_ADD = "MyPhones add"
    const val EVENT_MY_PHONES_EDIT = "MyPhones edit"
    const val EVENT_MY_PHONES_DELETE = "MyPhones delete"
    const val VALUE_SETTING_CTD_CALL_A_PHONE = "Other number"
    const val VALUE_SETTING_USE_WIFI_ONLY = "Use Wi-Fi only"
    const val VALUE_SETTING_OUTGOING_CTD_WITH = "Outgoing CTD with"
    /**
     * "Ask" also matches VALUE_SETTING_CALL_WITH_ASK and VALUE_CALL_WITH_ASK.
     */
    const val VALUE_SETTING_CTD_CALL_ASK = "Ask"
    const val VALUE_SETTING_CTD_CALL_ACCOUNT = "Account"
    const val PARAM_SETTING_CTD_CALL_WITH = "CTD call with"
    const val VALUE_USER_SENT_VIA_SERVER = "Sent via server"
    const val VALUE_USER_COMPLETED = "Completed"
    const val VALUE_USER_SENT_LOGS = "Sent"
    const val VALUE_SENDING_FEEDBACK_FAILED = "Failed"
    const val VALUE_SENDING_FEEDBACK_FAILED_TIMED_OUT = "Failed timed out"
    /**
     * Each rating area has its own key, and all five share the " Rating" suffix.
     */
    const val PARAM_FEEDBACK_CALL_RATING = "Call Rating"
    const val PARAM_FEEDBACK_CHAT_RATING = "Chat Rating"
    const val PARAM_FEEDBACK_MEETING_RATING = "Meeting Rating"
    const val PARAM_FEEDBACK_CONTACTS_RATING = "Contacts Rating"
    const val PARAM_FEEDBACK_OVERALL_RATING = "Overall Rating"
    const val PARAM_FEEDBACK_COMMENTS = "Feedback Comments"
    const val PARAM_FEEDBACK_RESULT = "Result"
    /**
     * A different key from PARAM_MESSAGE_LENGTH ("len") even though both names mention message
     * length.
     */
    const val PARAM_IM_MESSAGE_LENGTH = "message length"

    const val EVENT_IM_SIGN_IN = "IM sign in"
    const val EVENT_IM_SIGN_IN_ERROR = "IM sign in error"
    const val EVENT_IM_SIGN_OUT = "IM sign out"
    const val EVENT_IM_DELETE_ACCOUNT = "IM delete account"
    const val EVENT_IM_SEND_MESSAGE = "IM send message"
    const val EVENT_IM_RECEIVE_MESSAGE = "IM receive message"
    const val EVENT_IM_COPY_MESSAGE = "IM copy message"
    const val EVENT_IM_DELETE_MESSAGE = "IM delete message"
    const val EVENT_IM_VIEW_CONVERSATION = "IM view conversation"
    const val EVENT_IM_VIEW_CONVERSATIONS = "IM view conversations"
    const val EVENT_IM_DELETE_CONVERSATION = "IM delete conversation"
    const val EVENT_IM_LEAVE_CONVERSATION = "IM leave conversation"
    const val EVENT_IM_VIEW_PARTICIPANTS = "IM view participants"
    /**
     * The event text reads "IM remove participant". That text, not the Kotlin name, is what
     * idForEvent hashes.
     */
    const val EVENT_IM_BAN_PARTICIPANT = "IM remove participant"
    const val EVENT_IM_MUTE_GROUP_CHAT = "IM mute group chat"
    const val EVENT_IM_UNMUTE_GROUP_CHAT = "IM unmute group chat"
    const val EVENT_IM_VIEW_CONTACT = "IM view contact"
    const val EVENT_IM_VIEW_CONTACTS = "IM view contacts"
    const val EVENT_IM_FILTER_CONTACTS = "IM filter contacts"
    const val EVENT_IM_START_ADD_CONTACT = "IM start add contact"
    const val EVENT_IM_CANCEL_ADD_CONTACT = "IM cancel add contact"
    const val EVENT_IM_CONTACT_ADDED = "IM contact added"
    const val EVENT_IM_EDIT_CONTACT = "IM edit contact"
    const val EVENT_IM_DELETE_CONTACT = "IM delete contact"
    const val EVENT_IM_ACCEPT_REQUEST = "IM accept request"
    const val EVENT_IM_DECLINE_REQUEST = "IM decline request"
    const val EVENT_IM_DISMISS_HINT = "IM dismiss hint"
    const val EVENT_IM_RESPOND_MESSAGE_NOTIFICATION = "IM respond message notification"
    const val EVENT_IM_RESPOND_ROSTER_NOTIFICATION = "IM respond roster notification"

    const val PARAM_EAS_SELF_PROV_STATE = "State"
    const val EVENT_SYS_PPS_FAILED_TO_GET_DATA = "SYS EAS PPS retrieve failed"
    const val PARAM_EAS_PPS_REASON_FOR_FAILURE = "Reason"
    const val VALUE_EAS_PPS_REASON_NETWORK = "No network"
    const val VALUE_EAS_PPS_REASON_UNKNOWN = "Unknown"
    const val EVENT_SWITCH_TO_CELL = "Switch to cell"
    const val EVENT_MOBILE_NUMBER_ENTRY = "Mobile number entry shown"
    const val PARAM_MOBILE_NUMBER_ENTERED = "Entered"
    const val VALUE_MOBILE_NUMBER_NUMBER = "Number"
    const val VALUE_MOBILE_NUMBER_EMPTY = "Nothing"
    const val EVENT_FT_RECEIVE_FILE = "FT receive file"
    const val EVENT_CL_DELETE_CALL = "CL delete call"
    const val EVENT_VM_REPLY_MESSAGE = "VM replied"
    /**
     * "Video" for the VM type equals VALUE_CALL_VIDEO, so the two compare equal.
     */
    const val VALUE_VM_TYPE_VOICEMAIL = "Voicemail"
    const val VALUE_VM_TYPE_REPORT = "Report"
    const val VALUE_VM_TYPE_FAX = "Fax"
    const val VALUE_VM_TYPE_VIDEO = "Video"
    const val VALUE_VM_TYPE_REMINDER = "Missed reminder"
    const val PARAM_VM_MESSAGE_TYPE = "Type"
    const val EVENT_VM_VIEW_MESSAGE = "VM view message"
    const val EVENT_VM_DELETE_MESSAGE = "VM deleted"
    const val PARAM_VM_MESSAGE_DELETED = "DeletedStatus"
    const val EVENT_TOP_TAB_REFRESHED = "Tab refreshed"
    /**
     * "Tab" again, matching PARAM_TAB_OPENED.
     */
    const val PARAM_TAB_REFRESHED = "Tab"
    const val EVENT_EULA_LICENSE = "EULA presented"
    const val EVENT_EULA_DECIDE_LICENSE = "EULA decided"
    const val PARAM_EULA_SHOWING_LICENSE = "License being shown"
    const val EVENT_VM_RESTORE_ALL_MSGS = "VM restored all"
    const val EVENT_EULA_SWITCH_LICENSE = "EULA switched"
    const val EVENT_CONTACT_MORE_DETAILS = "Contact more details"
    const val PARAM_CALLED_HELPDESK_FROM = "Using"
    const val VALUE_CALL_FROM_SETTINGS = "Calling helpdesk from settings"
    const val EVENT_CALL_WIFI_CHANGED_AP = "Call WiFi changed AP"
    const val EVENT_CALL_CPU_BOUND = "Call CPU bound"
    const val PARAM_END_SYS_DELAY = "esd"
    const val EVENT_JUMP_VIA_NFC = "Jump via NFC"
    const val EVENT_JUMP_CALL_PULLED = "Jump pulled call"
    const val EVENT_JUMP_CALL_PUSHED = "Jump pushed call"
    const val EVENT_START_CTD_CALL = "CTD start"
    const val EVENT_ENDED_CTD_CALL = "CTD ended"
    const val EVENT_CTD_COMPLETE = "CTD complete"
    const val PARAM_CALL_WITH = "Calling with"
    const val EVENT_CANCELLED_CTD_CALL = "CTD cancelled"
    const val PARAM_CTD_STATE = "State"
    const val EVENT_CDAP_CHECKING_IF_DATA_CHANGED = "CDAP checking data"
    const val EVENT_DIALER_SHOW_LAST_NUMBER = "Dialer show last number"
    const val EVENT_CALL_CONNECTED = "Call connected"
    const val EVENT_BAD_WIFI_SLEEP_POLICY = "Bad wifi sleep policy"
    /**
     * Lower case like "in" and "out", which lets the three call directions share one style.
     */
    const val VALUE_CALL_DIRECTION_MISSED = "missed"
    const val VALUE_CALL_FROM_NATIVE_DIALER = "Native Dialer"
    const val EVENT_DIALER_CALL_VM = "Dialer call VM"
    const val PARAM_LOGOUT_WORK_ITEM = "Work Item"
    const val PARAM_LOGOUT_EXCEPTION_TYPE = "Type"
    const val PARAM_LOGOUT_EXCEPTION_MESSAGE = "Type"
    const val VALUE_LOGOUT_PPS = "SIP PS Error"
    const val VALUE_LOGOUT_CDAP = "CDAP Error"
    const val VALUE_LOGOUT_JSON = "JSON Error"
    const val VALUE_LOGOUT_SIP = "SIP Error"
    const val VALUE_LOGOUT_INVALID_SIM = "Not using valid SIM"
    const val VALUE_LOGOUT_SERVER_ERROR = "Server Error"
    const val VALUE_LOGOUT_SESSION_EXPIRED = "Session Expired"
    const val VALUE_LOGOUT_ACCOUNT_REMOVED = "Account removed"
    const val VALUE_LOGOUT_ACCOUNT_MISSING = "Account missing"
    const val VALUE_LOGOUT_PERMISSIONS_REVOKED = "Permissions Revoked"

    // Time related tags
    //
    const val PARAM_SEND_TIME = "st"

    // Overlay
    //
    const val PARAM_OVERLAY_BUTTON_CLICKED = "Overlay Button Clicked"
    /**
     * The overlay keys use full phrases with spaces, and exact matching includes that spacing.
     */
    const val PARAM_OVERLAY_FAVOURITE_DRAGGED = "Overlay Favourite Dragged"
    const val PARAM_OVERLAY_BUTTON_STATE_WHEN_CLICKED = "Overlay Button State When Clicked"
    const val EVENT_OVERLAY_ACTION = "Overlay Action"
    const val EVENT_OVERLAY_CALL_FAVOURITE = "Overlay Favourite Call"

    // Tutorial
    //
    const val PARAM_TUTORIALS_RESHOW = "Reshowing"
    /**
     * Paired with PARAM_TUTORIALS_RESHOW above. Neither appears in the sensitive lists.
     */
    const val PARAM_TUTORIALS_ALL_VIEWED = "All viewed"

    /**
     * The bucket names give an upper bound in minutes (ONE, TWO, FIVE, TEN, TEN_PLUS), while the
     * texts give the ranges. The code that picks a bucket is elsewhere, so these strings only
     * label the result.
     */
    const val PARAM_COMET_TIMEOUT_VALUE = "COMET timeout value"
    const val PARAM_COMET_TIMEOUT_CHANGE = "Change"
    const val VALUE_COMET_VALUE_ONE = "1 minute or less"
    const val VALUE_COMET_VALUE_TWO = "1-2 minutes"
    const val VALUE_COMET_VALUE_FIVE = "2-5 minutes"
    const val VALUE_COMET_VALUE_TEN = "5-10 minutes"
    const val VALUE_COMET_VALUE_TEN_PLUS = "Greater than 10 minutes"
    /**
     * The two change directions, "Increased" and "Decreased", apply to PARAM_COMET_TIMEOUT_CHANGE.
     */
    const val VALUE_COMET_CHANGE_UP = "Increased"
    const val VALUE_COMET_CHANGE_DOWN = "Decreased"

    // Parameters whose values are sensitive and are masked in logged events
    val PARAMS_TO_REDACT = listOf("gw", "bssid", "ssid", "add", "mac")

    // Parameters to remove from log events
    @JvmStatic
    val PARAMS_TO_REMOVE = listOf(PARAM_CALLING_DN, PARAM_CALLED_DN, PARAM_CALL_ID)

    // Per-install random ID, generated once and persisted
    val analyticBaseId: String by lazy {
        // Runs inside Kotlin's default synchronized lazy, so this block executes at most once per
        // process even if several threads read analyticBaseId at the same time.
        var baseID = Constants.getString("analytics base ID")
        // Both a null and an empty stored string count as absent and cause a new ID to be
        // generated and stored.
        if (baseID.isNullOrEmpty()) {
            // UUID.randomUUID gives a random version-4 UUID, whose string form is 36 characters:
            // 32 hex digits and four hyphens.
            baseID = UUID.randomUUID().toString()
            // The key text "analytics base ID" must match the read above. Changing only one of
            // them would generate a fresh ID on every new process and change every idForEvent
            // result.
            Constants.putString("analytics base ID", baseID)
        }
        baseID
    }

    /**
     * Combines both lists, so a key is flagged if it is to be masked or to be dropped. The check
     * is an exact, case-sensitive scan of eight entries: "ssid" and "Called DN" return true,
     * "SSID" and "rssi" return false.
     */
    @JvmStatic
    fun isParamSensitive(param: String): Boolean {
        // PARAMS_TO_REMOVE is @JvmStatic but PARAMS_TO_REDACT is not. Java callers reach the
        // former statically and the latter through the object's INSTANCE.
        return PARAMS_TO_REDACT.contains(param) || PARAMS_TO_REMOVE.contains(param)
    }

    /**
     * A plain HashMap is not thread-safe. Only idForEvent touches it, and that runs under the
     * object's monitor. Entries are added per distinct event name and never removed here.
     */
    private val idForEvents = HashMap<String, String>()

    // Hashes the event name together with the base ID; results are cached per event name
    @JvmStatic
    @Synchronized
    fun idForEvent(eventName: String): String {
        // A cache hit returns the stored string with no hashing. Calling twice with "Startup"
        // hashes once and then returns the same value.
        var id = idForEvents[eventName]
        if (id == null) {
            // The first hash depends only on the event name.
            val eventIdMinor = sha224(eventName)
            // Reading analyticBaseId here may run its lazy initializer while the object's monitor
            // is held. On the very first call, other idForEvent callers wait until Constants has
            // been read or written. The result stays the same across processes only while
            // Constants keeps returning the same base ID.
            id = sha224(analyticBaseId, eventIdMinor, EVENT_ID_LENGTH)
            // Stores the value under the exact name, so names differing only in case get separate
            // entries and separate hashes.
            idForEvents[eventName] = id
        }
        return id
    }


    const val VALUE_CALL_FROM_IM_CONVERSATION = "IM"
    const val VALUE_CALL_WITH_ASK = "Ask"
    /**
     * "Cellular", not "Cell" as in VALUE_SETTING_CALL_WITH_CELL.
     */
    const val VALUE_CALL_WITH_CELL = "Cellular"
    const val VALUE_CALL_WITH_VOIP = "VoIP"

    /**
     * Same "Error" text as PARAM_APP_CRASH_ERROR.
     */
    const val PARAM_CP_ERROR_RETURNED = "Error"


    const val PARAM_ALREADY_CACHED = "Cached"

    const val PARAM_DIVERSION_NAME = "Diversion Name"

    /**
     * The whole sentence is the event name, so it is the text that idForEvent hashes for this
     * event.
     */
    const val EVENT_PASSWORD_EXPIRED = "Password expired. User prevented from accessing their account"

    const val EVENT_CDAP_EULA_CHANGED = "CDAP EULA changed"
    const val PARAM_CDAP_USING_CDAP = "Using CDAP"
    /**
     * Together with VALUE_CDAP_FAILED_UNEXPECTED, these give five failure values for
     * PARAM_CDAP_FAILED_DATA.
     */
    const val VALUE_CDAP_FAILED_DATA_NETWORK = "Network problem"
    const val VALUE_CDAP_FAILED_DATA_SERVER = "Server problem"
    const val VALUE_CDAP_FAILED_DATA_DISK = "Write to disk failed"
    const val VALUE_CDAP_FAILED_DATA_JSON = "JSON problem"
    const val EVENT_CDAP_SERVICE_PROVIDER_CONFIRMED = "CDAP provider confirmed"
    const val EVENT_CDAP_SELECTED_SERVICE_PROVIDER = "CDAP selected provider"
    const val EVENT_CDAP_OPEN_SELECTION_SCREEN = "CDAP opened selection"
    const val PARAM_CDAP_SP_SELECTED = "Provider"
    const val PARAM_CDAP_DATA_CHANGED = "Data changed"
    const val EVENT_CDAP_ENTER_SECRET_KEY = "CDAP entered secret key"
    /**
     * "Reason" is shared with the other reason keys, while "Message" and "Callstack" are unique in
     * this object.
     */
    const val PARAM_APP_CRASH_REASON = "Reason"
    const val PARAM_APP_CRASH_MESSAGE = "Message"
    const val PARAM_APP_CRASH_CALLSTACK = "Callstack"
    /**
     * Same text as VALUE_USER_CANCELED_DIALOG, declared earlier under the other spelling.
     */
    const val VALUE_USER_CANCELLED_DIALOG = "Cancelled dialog"
    const val VALUE_BCM_NO_PRIORITY_CALLERS = "No priority callers"
    const val VALUE_BCM_ALLOW_PRIORITY_CALLERS = "Allow priority callers"
    /**
     * "dir" is distinct from the call-stats direction keys "nwr" and "nwt".
     */
    const val PARAM_DIRECTION = "dir"
    const val EVENT_CALL_QUALITY = "Call quality"
    /**
     * Like the other CTD state values, these two are plain phrases and are matched by exact text.
     */
    const val VALUE_CTD_STATE_SOURCE_NO_ANSWER = "Source no answer"
    const val VALUE_CTD_STATE_TARGET_NO_ANSWER = "Target no answer"
    /**
     * As with every event name, changing this sentence changes what idForEvent produces for it.
     */
    const val EVENT_DYNAMIC_LINK_LOGIN = "App launched using CDAP login link"
}
