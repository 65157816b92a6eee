/*
 * Binds CallListEntry items to call-log rows, each with a dropdown of actions: call, chat or SMS,
 * meeting, and view or add contact. getView inflates or reuses a row and caches its child views in
 * a Tag, stored as the row's view tag. Each click listener reads that Tag back from the clicked
 * view to find the entry by position. The adapter tracks at most one expanded row through
 * dropdownItem and references to that row's menu, phone button and time label, so expanding
 * another row first collapses it. The call button stays disabled after dialing until
 * enablePreviouslyClickedCallButton is called with the matching entry id.
 */
package com.cysadex.calllog.frontend

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.provider.ContactsContract
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.cysadex.analytics.AnalyticsAgent
import com.cysadex.analytics.AnalyticsUtils
import com.cysadex.avatar.NumberContactImageLoader
import com.cysadex.common.PhoneNumbers
import com.cysadex.common.TimeUtils
import com.cysadex.common.Utils
import com.cysadex.common.frontend.SMSHelper
import com.cysadex.contacts.ChatHelper
import com.cysadex.contacts.ContactDisplayUtils
import com.cysadex.contacts.ContactNameNumber
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R
import com.cysadex.engine.CallListEntry
import com.cysadex.im.LocalizedPresence
import com.cysadex.im.frontend.IMConversationHelper
import com.cysadex.im.frontend.IMHelper
import com.cysadex.im.frontend.IMRecipient
import com.cysadex.log.Logger
import com.cysadex.util.frontend.ViewUtils
import com.cysadex.util.tinted.TintedImageView
import com.cysadex.vm.exceptions.AccountException
import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import org.koin.core.component.inject
import org.koin.core.parameter.parametersOf

/**
 * owningFragment supplies call placement, progress dialogs, contact and account interfaces, and
 * the optional meeting helper used by the listeners below.
 */
class CallLogAdapter(
    context: Context,
    private val contactImageLoader: NumberContactImageLoader,
    // Non-private so it can be accessed by inner Listener classes
    internal val owningFragment: CallLogFragment,
    resource: Int
) : ArrayAdapter<CallListEntry>(context, resource), KoinComponent {
    private val layoutInflater: LayoutInflater = LayoutInflater.from(context)
    private val timeUtils = TimeUtils(context)

    /**
     * Both helpers are resolved lazily through Koin on first access.
     */
    internal val phoneNumbers: PhoneNumbers by inject()
    private val contactDisplayUtils: ContactDisplayUtils by inject()

    /**
     * Call button pressed most recently; it is disabled after the call is placed and stays
     * referenced after being re-enabled.
     */
    private var clickedCallButton: View? = null
    /**
     * Entry id (not position) of the expanded row; -1 is used to mean no row is expanded.
     */
    private var dropdownItem = -1
    /**
     * Together with phoneInExpandedItem and expendedCallTime, points at views in the expanded row
     * so a click on a different row can collapse it and restore its phone button and short time.
     */
    private var expandedDropdownMenu: FrameLayout? = null
    private var phoneInExpandedItem: View? = null
    /**
     * Short time text of the expanded row, written back to its time label when it is collapsed.
     */
    private var currentShortTime: String? = null

    private var expendedCallTime: TextView? = null

    /**
     * Reading contactDisplayUtils here triggers its injection during construction, so its delegate
     * must be declared above this line or it would not be initialized yet.
     */
    internal val chatHelper = ChatHelper(context, contactDisplayUtils)

    @Override
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val viewAndTag: View
        val tag: Tag

        // The position comes from the list view and is within the adapter's count, so the entry is
        // expected to exist.
        val item = getItem(position)!!

        // Show the dropdown menu if item has a recipient of type ChatRecipient
        val contactNameNumber =
            if (item.contactNames.size > 0) item.contactNames[0] else null
        val lookupUri = getLookupUriFromContactNameNumber(contactNameNumber)

        // New rows are inflated without a parent and their child views looked up once into the
        // Tag; reused rows skip the lookups.
        if (convertView == null) {
            viewAndTag = layoutInflater.inflate(R.layout.call_list_item, null)

            tag = Tag()

            tag.contactPicture = viewAndTag.findViewById(R.id.call_log_contact_picture)
            tag.phone = viewAndTag.findViewById(R.id.call_log_phone)
            tag.type = viewAndTag.findViewById(R.id.call_log_type)
            tag.contactName = viewAndTag.findViewById(R.id.name_label)
            tag.callTime = viewAndTag.findViewById(R.id.time_label)
            tag.numberDetail = viewAndTag.findViewById(R.id.detail_label)

            tag.callLogDetailsContainer = viewAndTag.findViewById(R.id.call_log_item_closed_layout)
            tag.presenceIndicator = viewAndTag.findViewById(R.id.call_log_presence)
            tag.contactInitials = viewAndTag.findViewById(R.id.call_log_item_initials)

            tag.dropdownMenu = viewAndTag.findViewById(R.id.call_log_dropdown_layout)
            tag.dropdownCallButton =
                viewAndTag.findViewById(R.id.call_log_dropdown_call_button)
            tag.dropdownChatButton =
                viewAndTag.findViewById(R.id.call_log_dropdown_chat_button)
            tag.dropdownMeetingButton =
                viewAndTag.findViewById(R.id.call_log_dropdown_meeting_button)
            tag.dropdownViewButton =
                viewAndTag.findViewById(R.id.call_log_dropdown_view_button)
            tag.dropdownChatImage =
                viewAndTag.findViewById(R.id.call_log_dropdown_chat_image)
            tag.dropdownViewText =
                viewAndTag.findViewById(R.id.call_log_dropdown_view_text)
            tag.dropdownChatText =
                viewAndTag.findViewById(R.id.call_log_dropdown_chat_text)

            // The dropdown call button and the phone icon share one listener; storing the Tag on
            // each lets the listener find the entry.
            tag.dropdownCallButton!!.setOnClickListener(phoneOnClickListener)
            tag.dropdownCallButton!!.tag = tag

            tag.phone!!.setOnClickListener(phoneOnClickListener)
            tag.phone!!.tag = tag

            viewAndTag.tag = tag
        } else {
            viewAndTag = convertView
            tag = viewAndTag.tag as Tag
        }
        // Position and id are rewritten on every bind because a reused row may now show a
        // different entry.
        tag.position = position
        tag.itemId = item.id
        var hasContactId = false

        // Any contact name with a contact id counts, not just the first; this decides View versus
        // Add and whether the meeting button may show.
        for (contactNameNumber in item.contactNames) {
            if (contactNameNumber.contactId != null) {
                hasContactId = true
                break
            }
        }

        if (hasContactId) {
            tag.dropdownViewButton!!.setOnClickListener(viewButtonOnClickListener)
            tag.dropdownViewText!!.setText(R.string.call_history_item_view)
            tag.dropdownViewButton!!.tag = tag
        } else {
            tag.dropdownViewButton!!.setOnClickListener(addButtonOnClickListener)
            tag.dropdownViewText!!.setText(R.string.call_history_item_add)
            tag.dropdownViewButton!!.tag = tag
        }

        // The presence icon shows only when there is exactly one presence entry and it holds a
        // presence; its level selects the image in a level-list drawable.
        if (item.presence.size == 1) {
            val jidPresence = item.presence[0]
            val presence: LocalizedPresence? = jidPresence.presence
            if (presence != null) {
                tag.presenceIndicator!!.setImageLevel(presence.level)
                tag.presenceIndicator!!.visibility = View.VISIBLE
            } else {
                tag.presenceIndicator!!.visibility = View.INVISIBLE
            }
        } else {
            tag.presenceIndicator!!.visibility = View.INVISIBLE
        }

        val context = context
        // Returns the display name and, as a side effect, fills the number detail label.
        val `val` = CallLogUtils.updateCallLogContact(
            context,
            contactDisplayUtils,
            phoneNumbers,
            item.contactNames, item.number, item.serverName,
            tag.numberDetail!!
        )
        tag.contactName!!.text = `val`

        // The short form is shown on collapsed rows and the long form on the expanded row.
        val shortTime = timeUtils.getDateFromLongForList(item.date)
        val longTime = timeUtils.getDateFromLongForDetails(item.date)

        // IM capability uses the same rule as the indicator: exactly one non-null presence,
        // otherwise false.
        var presenceImCapable = false
        if (item.presence.size == 1) {
            val jidPresence = item.presence[0]
            val presence: LocalizedPresence? = jidPresence.presence
            if (presence != null) {
                presenceImCapable = presence.isImCapable
            }
        }

        // SMSHelper is fetched from Koin with the context as parameter on every bind.
        val smsHelper: SMSHelper = get { parametersOf(context) }

        // Branches are checked in order, and the first match sets the button's image, text and
        // listener. Integrated SMS disabled with an IM-capable contact gives Chat. Not signed in
        // with an SMS-capable number gives SMS. Signed in gives Chat or SMS by IM capability.
        // Otherwise the button is hidden.
        tag.dropdownChatButton!!.visibility = View.VISIBLE
        // If integrated chat and sms is not enabled and the recipient is IM
        // capable, show the legacy chat button.
        if (!IMHelper.isIntegratedSmsEnabled && presenceImCapable) {
            tag.dropdownChatImage!!.setImageResource(R.drawable.message_chat)
            tag.dropdownChatText!!.setText(R.string.call_history_item_chat)
            tag.dropdownChatButton!!.setOnClickListener(onChatButtonClickedListener)
            tag.dropdownChatButton!!.tag = tag
        } else if (!IMHelper.isIntegratedSmsEnabledAndSignedIn
            && (!item.number.isNullOrEmpty() && smsHelper.shouldEnableSmsButtonForNumber(item.number))
        ) {
            // Not signed in for integrated sms, but the entry has a number
            // that sms can be sent to, so show an sms button.
            tag.dropdownChatText!!.setText(R.string.call_history_item_sms)
            tag.dropdownChatImage!!.setImageResource(R.drawable.message_sms)
            tag.dropdownChatButton!!.setOnClickListener(onSmsButtonClickedListener)
            tag.dropdownChatButton!!.tag = tag
        } else if (IMHelper.isIntegratedSmsEnabledAndSignedIn && presenceImCapable) {
            // For the integrated IM/SMS case where sign in to a IM
            // account is required. If we are signed and the recipient is
            // IM capable, then this button doesn't say sms.
            tag.dropdownChatImage!!.setImageResource(R.drawable.message_chat)
            tag.dropdownChatText!!.setText(R.string.call_history_item_chat)
            tag.dropdownChatButton!!.setOnClickListener(
                onIntegratedChatButtonClickedListener
            )
            tag.dropdownChatButton!!.tag = tag
        } else if (IMHelper.isIntegratedSmsEnabledAndSignedIn && !presenceImCapable) {
            // This is an sms style button for use when sign in to an IM
            // account is required. If we are signed in and the recipient is
            // not IM capable, then this button says sms.
            tag.dropdownChatText!!.setText(R.string.call_history_item_sms)
            tag.dropdownChatImage!!.setImageResource(R.drawable.message_sms)
            tag.dropdownChatButton!!.setOnClickListener(onSmsButtonClickedListener)
            tag.dropdownChatButton!!.tag = tag
        } else {
            tag.dropdownChatButton!!.setOnClickListener(null)
            tag.dropdownChatButton!!.visibility = View.GONE
        }

        // If chatHelper allows auto population for this contact, offer chat.
        if (chatHelper.isAutoPopulateAllowedForContact(lookupUri)) {
            tag.dropdownChatText!!.setText(R.string.call_history_item_chat)
            tag.dropdownChatImage!!.setImageResource(R.drawable.message_chat)
            tag.dropdownChatButton!!.setOnClickListener(onChatButtonClickedListener)
        }

        // The meeting button needs a meeting helper, permission for meetings and IM, and a known
        // contact id.
        if (owningFragment.meetingHelper != null &&
            owningFragment.meetingHelper!!.areMeetingAndIMAllowed() && hasContactId
        ) {
            tag.dropdownMeetingButton!!.setOnClickListener(onMeetingButtonClickedListener)
            tag.dropdownMeetingButton!!.visibility = View.VISIBLE
            tag.dropdownMeetingButton!!.tag = tag
        } else {
            tag.dropdownMeetingButton!!.visibility = View.GONE
            tag.dropdownMeetingButton!!.tag = tag
        }

        // The call type is used directly as the level of the type icon's drawable to pick its
        // image.
        val type = item.type
        val drawable = tag.type!!.drawable
        drawable.setLevel(type)

        // Without a number the phone icon is disabled and dimmed to alpha 100 of 255, and the
        // image loader gets null.
        if (!item.number.isNullOrEmpty()) {
            // Work out which picture to display for the contact (if possible)
            contactImageLoader.setContactImage(item.number, tag.contactPicture!!)
            tag.phone!!.isEnabled = true
            tag.phone!!.setAlpha(255)
        } else {
            contactImageLoader.setContactImage(null, tag.contactPicture!!)
            tag.phone!!.isEnabled = false
            tag.phone!!.setAlpha(100)
        }

        // Rebinding the expanded entry, possibly into a different reused view, refreshes the saved
        // references so later collapses act on the views now on screen.
        if (item.id == dropdownItem) {
            tag.dropdownMenu!!.visibility = View.VISIBLE
            tag.phone!!.visibility = View.GONE

            expandedDropdownMenu = tag.dropdownMenu
            phoneInExpandedItem = tag.phone
            expendedCallTime = tag.callTime
            currentShortTime = shortTime

            tag.callTime!!.text = longTime
        } else {
            tag.dropdownMenu!!.visibility = View.GONE
            tag.phone!!.visibility = View.VISIBLE

            tag.callTime!!.text = shortTime
        }
        // A new listener is created per bind so it captures this entry's short and long times.
        tag.callLogDetailsContainer!!.setOnClickListener(
            dropdownListener(
                shortTime,
                longTime
            )
        )
        // Returning false leaves long clicks unconsumed.
        tag.callLogDetailsContainer!!.setOnLongClickListener { false }
        tag.callLogDetailsContainer!!.tag = tag

        // Initials are taken from the same display name shown in the name label.
        val initials = Utils.initialsFromName(`val`)
        tag.contactInitials!!.text = initials

        return viewAndTag
    }

    /**
     * A lookup URI is built only when both the contact id and lookup key are present; otherwise
     * null is returned.
     */
    private fun getLookupUriFromContactNameNumber(contactNameNumber: ContactNameNumber?): Uri? {
        var uri: Uri? = null
        if (contactNameNumber != null &&
            !(contactNameNumber.contactLookupKey == null || contactNameNumber.contactId == null)
        ) {
            uri = ContactsContract.Contacts.getLookupUri(
                contactNameNumber.contactId!!,
                contactNameNumber.contactLookupKey
            )
        }
        return uri
    }

    /**
     * Toggles a row's dropdown. The row's Tag is read from the container's parent, the row view
     * itself. Example: row A is expanded and B is tapped, so A collapses and shows its short time
     * again, then B expands and dropdownItem becomes B's id. Tapping B again collapses it and
     * resets dropdownItem to -1.
     */
    private fun dropdownListener(shortTime: String, longTime: String): View.OnClickListener {

        return View.OnClickListener { v ->
            val listItem = v.parent
            val tag: Tag = (listItem as View).tag as Tag

            // State is cleared even when the menu was already hidden, so the next tap on this row
            // expands it.
            if (dropdownItem == tag.itemId) {
                // the item that got clicked is the currently expended one.
                if (ViewUtils.isVisible(tag.dropdownMenu!!)) {
                    ViewUtils.collapse(tag.dropdownMenu!!)
                    tag.phone!!.visibility = View.VISIBLE
                    tag.callTime!!.text = shortTime
                }
                expandedDropdownMenu = null
                dropdownItem = -1
            } else {
                // Collapse any alternative menus
                if (expandedDropdownMenu != null && ViewUtils.isVisible(
                        expandedDropdownMenu!!
                    )
                ) {
                    ViewUtils.collapse(expandedDropdownMenu!!)
                    phoneInExpandedItem!!.visibility = View.VISIBLE
                    expendedCallTime!!.text = currentShortTime
                }

                // If this row's menu is already visible, the tracking fields are left unchanged.
                if (!ViewUtils.isVisible(tag.dropdownMenu!!)) {
                    ViewUtils.expand(tag.dropdownMenu!!)
                    tag.phone!!.visibility = View.GONE
                    expendedCallTime = tag.callTime
                    dropdownItem = tag.itemId
                    expandedDropdownMenu = tag.dropdownMenu
                    phoneInExpandedItem = tag.phone
                    currentShortTime = shortTime
                    tag.callTime!!.text = longTime
                }
            }
        }
    }

    /**
     * Called with the entry id that phoneOnClickListener passed to makeCall.
     */
    fun enablePreviouslyClickedCallButton(correlator: Int) {
        if (clickedCallButton != null) {
            log.i("enablePreviouslyClickedCallButton $correlator")

            // The correlator is the id of the item whose call button was
            // clicked. The user may have scrolled different items onto the
            // screen since then, so only re-enable the clicked button if it
            // still belongs to that item.
            val tag = clickedCallButton!!.tag as Tag

            if (correlator == tag.itemId) {
                clickedCallButton!!.isEnabled = true
            }
        }
    }

    /**
     * Opens the contact for the entry's number; account errors are handled against the fragment's
     * activity.
     */
    private val viewButtonOnClickListener = View.OnClickListener { v ->
        val tag = v.tag as Tag
        val item = getItem(tag.position)

        val contact = item!!.number
        try {
            owningFragment.getContactsInterface().getHelper().handleViewContactPressed(
                owningFragment.activity as Activity,
                contact, owningFragment.getAccountInterface()
            )
        } catch (e: AccountException) {
            log.i("Account error")
            e.handle(owningFragment.activity!!)
        }
    }

    /**
     * Offers to add the entry's number as a new contact, with the fixed arguments 0 and null
     * passed through to the contacts helper.
     */
    private val addButtonOnClickListener = View.OnClickListener { v ->
        val tag = v.tag as Tag
        val item = getItem(tag.position)

        try {
            owningFragment.getContactsInterface().getHelper().handleAddToContactPressed(
                owningFragment.activity as Activity,
                item!!.number, 0, null, owningFragment.getAccountInterface()
            )
        } catch (e: AccountException) {
            log.i("Account error")
            e.handle(owningFragment.activity!!)
        }
    }

    /**
     * Places a call back to the entry's number, with a null number sent as an empty string and the
     * row's display name as the label.
     */
    private val phoneOnClickListener = View.OnClickListener { v ->
        val tag = v.tag as Tag
        val item = getItem(tag.position)

        log.user("Making call from call log to ${item!!.number}")

        // True unless the type is 2 and the entry is not a server entry; for example type 2 with
        // isServer false gives false.
        val activeOnNativeLine = item.type != 2 || item.isServer
        owningFragment.makeCall(
            item.number ?: "",
            tag.contactName!!.text.toString(),
            activeOnNativeLine,
            item.id
        )
        // Only one call button is disabled at a time. The earlier one is re-enabled before this
        // one is disabled, to block repeated taps until enablePreviouslyClickedCallButton runs.
        if (clickedCallButton != null) clickedCallButton!!.isEnabled = true
        clickedCallButton = v
        clickedCallButton!!.isEnabled = false

        AnalyticsAgent.logEvent(
            "CL call back",
            "Type of call",
            AnalyticsUtils.calcValueForCallType(item.type)
        )
    }

    /**
     * Starts a chat for the first contact name and does nothing without a contact id. ChatHelper
     * drives the callbacks: a progress dialog appears before address generation, success hands the
     * address to the fragment, and failure hides the dialog. A retrieved address opens a
     * conversation, with or without a matched contact.
     */
    private val onChatButtonClickedListener = object : View.OnClickListener {
        @Override
        override fun onClick(v: View?) {
            val tag = v?.tag as Tag
            val item = getItem(tag.position) ?: return

            if (item.contactNames.size > 0) {
                val number = item.contactNames[0]
                val contactId = number.contactId ?: return

                val lookupUri = ContactsContract.Contacts.getLookupUri(
                    contactId,
                    number.contactLookupKey
                )
                val startChatListener: ChatHelper.StartChatListener =
                    object : ChatHelper.StartChatListener {
                        override fun beforeChatAddressGenerate() {
                            owningFragment.showProgressDialog()
                        }

                        override fun onChatAddressGenerateSucceeded(address: String?) {
                            owningFragment.enableStartChatTrigger(
                                address,
                                number.contactId!!
                            )
                        }

                        override fun onChatAddressGenerateFailed(message: String?) {
                            owningFragment.hideProgressDialog()
                        }

                        override fun onChatAddressRetrieved(address: String?) {
                            log.user("Making chat from call log details to $address")
                            val recipients = arrayListOf(
                                IMRecipient.fromJid(null, address)
                            )
                            val contactId = recipients[0].contactId

                            // A contact id of 0 means no contact matched the JID.
                            if (contactId != 0L) {
                                IMConversationHelper.showWithContact(
                                    context,
                                    contactId, recipients, null
                                )
                            } else {
                                // Contact not found, construct from the JID.
                                IMConversationHelper.showNoContact(
                                    context,
                                    recipients, address
                                )
                            }
                        }
                    }

                chatHelper.startChat(
                    lookupUri, number.name!!,
                    startChatListener
                )
            }
        }
    }

    /**
     * Reads the first presence entry directly; this listener is only attached when the row is IM
     * capable, which requires exactly one presence entry.
     */
    private val onIntegratedChatButtonClickedListener =
        View.OnClickListener { v ->
            val tag = v.tag as Tag
            val item = getItem(tag.position)

            val jidPresence = item!!.presence[0]

            val address = jidPresence.jid
            val phoneNumber: String? = null
            val recipients = ArrayList<IMRecipient>()
            recipients.add(IMRecipient.fromJid(phoneNumber, address))
            val contactId = recipients[0].contactId
            // With a matched contact, the conversation is opened by contact id alone and no
            // recipient list is passed.
            if (contactId != 0L) {
                IMConversationHelper.showWithContact(
                    context,
                    contactId,
                    null, null
                )
            } else {
                IMConversationHelper.showNoContact(context, recipients, address)
            }
        }

    /**
     * Builds an SMS recipient from the entry's number so its contact id, if any, is passed along
     * with the number to send the SMS.
     */
    private val onSmsButtonClickedListener = object : View.OnClickListener {
        @Override
        override fun onClick(v: View?) {
            val tag = v?.tag as Tag
            val item = getItem(tag.position)

            val smsHelper: SMSHelper = get { parametersOf(context) }

            val phoneNumber = item!!.number
            val recipients = ArrayList<IMRecipient>()
            recipients.add(IMRecipient.fromSms(null, phoneNumber, phoneNumbers))
            smsHelper.sendSms(recipients[0].contactId, phoneNumber)
        }
    }

    /**
     * Invites the entry to a meeting, passing a JID only when there is exactly one presence entry.
     * The display name is recomputed, which also rewrites the row's number detail label.
     */
    private val onMeetingButtonClickedListener = View.OnClickListener { v ->
        val tag = v.tag as Tag
        val item = getItem(tag.position)

        var jid: String? = null
        if (item!!.presence.size == 1) {
            val jidPresence = item.presence[0]
            jid = jidPresence.jid
        }

        val context = context
        val displayName = CallLogUtils.updateCallLogContact(
            context,
            contactDisplayUtils,
            phoneNumbers,
            item.contactNames,
            item.number, item.serverName,
            tag.numberDetail!!
        )

        if (owningFragment.meetingHelper != null) {
            log.user("Inviting to meeting from call log")
        }

        // The meeting button is only made visible when meetingHelper is non-null, so this listener
        // expects it to exist.
        owningFragment.meetingHelper!!.createMeetingInvite(
            displayName, jid,
            "Call History"
        )
    }

    /**
     * Replaces all entries. Automatic notification is turned off so clear and each add do not
     * notify the list view one by one. The image cache is expired before the single
     * notifyDataSetChanged, which in ArrayAdapter also turns automatic notification back on.
     */
    fun setContents(array: Collection<CallListEntry>) {
        setNotifyOnChange(false)

        clear()

        for (entry in array) {
            add(entry)
        }

        contactImageLoader.expireCache()
        notifyDataSetChanged()
    }

    /**
     * Row view holder: caches child views and records the position and entry id last bound, so
     * listeners can find the entry and match expanded or clicked rows.
     */
    internal class Tag {
        var contactName: TextView? = null
        var numberDetail: TextView? = null

        var callTime: TextView? = null
        var contactPicture: ImageView? = null
        var type: ImageView? = null
        var phone: TintedImageView? = null
        var presenceIndicator: ImageView? = null

        var callLogDetailsContainer: RelativeLayout? = null

        var position: Int = 0
        var itemId: Int = 0

        var contactInitials: TextView? = null

        var dropdownMenu: FrameLayout? = null
        var dropdownCallButton: LinearLayout? = null
        var dropdownChatButton: LinearLayout? = null
        var dropdownMeetingButton: LinearLayout? = null
        var dropdownViewButton: LinearLayout? = null
        var dropdownViewText: TextView? = null
        var dropdownChatText: TextView? = null
        var dropdownChatImage: TintedImageView? = null
    }

    companion object {
        /**
         * Shared by the adapter and its listeners for info and user-action logging.
         */
        internal val log = Logger(CallLogAdapter::class.java)
    }
}
