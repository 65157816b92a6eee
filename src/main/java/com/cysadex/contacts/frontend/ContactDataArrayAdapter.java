/*
 * Feeds a contact-details list with two kinds of row: ContactData entries, built from the
 * contact_details layout, and ContactsDivider headings, built from the divider layout. getView
 * picks the kind through getItemViewType and either reuses the recycled row or inflates a new one.
 * It keeps the child views in a holder stored as the view's tag, then passes phone, email and IM
 * rows to a setup method that sets their labels, button visibility and click handlers. Taps start
 * calls, SMS, email or chats through helpers built once in the constructor. Long presses open a
 * dialog whose entries are LongPressContextMenuItem constants, and each constant carries its own
 * action.
 */
package com.cysadex.contacts.frontend;

import android.app.AlertDialog;
import android.content.Intent;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.cysadex.analytics.AnalyticsAgent;
import com.cysadex.call.frontend.CallHelper;
import com.cysadex.common.BrandingUtils;
import com.cysadex.common.PhoneNumbers;
import com.cysadex.common.frontend.EmailHelper;
import com.cysadex.common.frontend.SMSHelper;
import com.cysadex.contacts.ContactUtils;
import com.cysadex.contacts.ContactsDivider;
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.global.frontend.TabEnum;
import com.cysadex.im.IMUtils;
import com.cysadex.im.LocalizedPresence;
import com.cysadex.im.frontend.IMConversationHelper;
import com.cysadex.im.frontend.IMConversationType;
import com.cysadex.im.frontend.IMHelper;
import com.cysadex.im.frontend.IMRecipient;
import com.cysadex.log.LogHasher;
import com.cysadex.log.Logger;
import com.cysadex.util.Strings;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.koin.core.parameter.DefinitionParametersKt;
import org.koin.java.KoinJavaComponent;

/**
 * Rows are typed as Object because the same list mixes detail entries and divider headings, and
 * getItemViewType tells them apart by class.
 */
public class ContactDataArrayAdapter extends ArrayAdapter<Object> {

    private final static Logger log = new Logger(ContactDataArrayAdapter.class);

    /**
     * This is the same list object handed to ArrayAdapter, so the indexes getItemViewType reads
     * from it line up with the items getItem returns.
     */
    private final List<Object> list;
    /**
     * Only details whose raw contact id equals this value are offered the mark-as-default option,
     * and the check uses equals. When this is null, no detail gets that option.
     */
    private final Long editableRawContactId;
    private final ContactUtils contactUtils;
    private final ContactDetailsActivity contactDetailsActivity;
    private final EmailHelper emailHelper;
    private final CallHelper callHelper;
    private final SMSHelper smsHelper;
    /**
     * Contact id passed to SMS sending and to the one-to-one chat screen.
     */
    private final long mContactId;
    /**
     * Resolved from Koin when the adapter is built and used only to format numbers for display.
     */
    private final PhoneNumbers phoneNumbers = KoinJavaComponent.get(PhoneNumbers.class);
    /**
     * Not read by the adapter itself, only passed through to IMConversationHelper.maybeShow when a
     * chat is opened.
     */
    private final boolean preventChat;
    /**
     * When true, IM rows get no tap handler even when chat is available, but the chat button's
     * visibility is still decided without this flag.
     */
    private final boolean inhibitChatClickHandler;
    /**
     * When true, phone rows hide their action icons and no row gets tap or long-press handlers
     * from the setup methods.
     */
    private final boolean readOnly;
    /**
     * Decides whether the call button shows, whether tapping a phone row starts a call, and
     * whether CALL appears in the long-press menu.
     */
    private final boolean callingPossible;

    /**
     * Holder for divider rows, cached as the row's tag so a recycled row skips findViewById.
     */
    private static class DividerTag {
        private TextView dividerTitle;
    }

    /**
     * Holder for detail rows. Its fields are looked up once, when the contact_details layout is
     * inflated, and reused on every later bind of that view.
     */
    private static class Tag {
        private TextView contactDetails;
        private TextView contactText;
        private View contextDetailsInfo;
        private View chatButton;
        private View callButton;
        private View smsButton;
        private View smsButtonDivider;
        private View callAndChatAndSmsIcons;
    }

    /**
     * The call and SMS helpers come from Koin with the activity passed as a definition parameter,
     * while the email helper is built directly. All three are shared by every row and every
     * long-press action.
     */
    public ContactDataArrayAdapter(ContactDetailsActivity contactDetailsActivity,
            int textViewResourceId,
            List<Object> contactDataArray,
            ContactUtils contactUtils,
            Long editableRawContactId,
            long contactId,
            boolean preventChat,
            boolean inhibitChatClickHandler,
            boolean readOnly,
            boolean callingPossible) {
        super(contactDetailsActivity, textViewResourceId, contactDataArray);
        this.list = contactDataArray;
        this.editableRawContactId = editableRawContactId;
        this.mContactId = contactId;
        this.contactUtils = contactUtils;
        this.contactDetailsActivity = contactDetailsActivity;
        this.emailHelper = new EmailHelper(contactDetailsActivity);
        this.callHelper = KoinJavaComponent.get(CallHelper.class, null,
                () -> DefinitionParametersKt.parametersOf(contactDetailsActivity));
        this.smsHelper = KoinJavaComponent.get(SMSHelper.class, null,
                () -> DefinitionParametersKt.parametersOf(contactDetailsActivity));
        this.preventChat = preventChat;
        this.inhibitChatClickHandler = inhibitChatClickHandler;
        this.readOnly = readOnly;
        this.callingPossible = callingPossible;
    }

    /**
     * Must match the two values getItemViewType returns (0 for ContactData, 1 for anything else),
     * so the list only recycles a row into a view of the same kind and the holder cast below
     * holds.
     */
    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        log.d("getView");
        View view = convertView;

        final Tag tag;
        final DividerTag dividerTag;
        ContactData item = null;
        ContactsDivider divider = null;

        // Any item that is not a ContactData is cast to ContactsDivider, so the list may hold only
        // these two types; any other object throws ClassCastException here.
        int type = getItemViewType(position);
        Object curObj = getItem(position);

        if (type==0) {
            item = (ContactData) curObj;
        } else {
            divider = (ContactsDivider)curObj;
        }

        if (view == null) {
            // A null item means the row is a divider.
            if (item == null) {
                view = LayoutInflater.from(getContext()).inflate(R.layout.view_contact_type_divider, null);
                dividerTag = new DividerTag();
                dividerTag.dividerTitle = (TextView) view.findViewById(R.id.view_contact_phone);
                tag = null;
                view.setTag(dividerTag);
            } else {
                log.d("inflate a new view");
                view = LayoutInflater.from(getContext()).inflate(R.layout.contact_details, null);
                tag = new Tag();
                tag.contactDetails = (TextView) view.findViewById(R.id.contact_details);
                tag.contextDetailsInfo = view.findViewById(R.id.contact_details_info);
                tag.contactText = (TextView) view.findViewById(R.id.contact_text);
                tag.smsButton = view.findViewById(R.id.sms_button);
                tag.smsButtonDivider = view.findViewById(R.id.sms_button_divider);
                tag.chatButton = view.findViewById(R.id.chat_button);
                tag.callButton = view.findViewById(R.id.call_button);
                tag.callAndChatAndSmsIcons = view.findViewById(R.id.call_and_chat_and_sms_icons);
                dividerTag = null;
                view.setTag(tag);
            }
        } else {
            log.d("convert an existing view");
            // Retrieve the view holder from the converted view
            if (type == 0) {
                tag = (Tag) view.getTag();
                dividerTag = null;
            } else {
                dividerTag = (DividerTag) view.getTag();
                tag = null;
            }
        }

        // Only phone, email and the custom IM mimetype are filled in. Detail rows with any other
        // mimetype get no setup call.
        if (divider != null) {
            dividerTag.dividerTitle.setText(divider.getTitle());
        } else if (ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equals(item.getMimetype())) {
            if (tag != null) {
                setupTelephoneView(tag, item);
            }
        } else if (ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE.equals(item.getMimetype())) {
            if (tag != null) {
                setupEmailView(tag, item);
            }
        } else if ("vnd.com.cysadex.accession.android/im".equals(item.getMimetype())) {
            if (tag != null) {
                setupImView(tag, item);
            }
        }
        return view;
    }

    // We must also clear the local list.
    @Override
    public void clear() {
        // Clears the adapter's items and notifies the list view when notifyOnChange is set.
        super.clear();
        list.clear();
    }

    // The local list is the adapter's backing list, so super.addAll already adds to it.
    @Override
    public void addAll(Collection<?> collection) {
        super.addAll(collection);
    }

    // ViewTypes Override
    @Override
    public int getItemViewType(int position) {
        if (list.get(position) instanceof ContactData) {
            return 0;
        } else {
            return 1;
        }
    }

    /**
     * Formats the number for display and shows the SMS button and its divider only when the SMS
     * helper accepts the formatted number. It hides the chat button and shows the call button only
     * when callingPossible is set. With readOnly, the whole icon strip is hidden and no handlers
     * are attached.
     */
    private void setupTelephoneView(final Tag tag, final ContactData data) {
        log.d("setupTelephoneView");
        final String type = data.getTypeAsString(this.contactUtils);
        final String number = phoneNumbers.formatNumberToDisplay(data.getValue());
        final boolean isDefault = data.isDefault();

        int enableSms = (smsHelper.shouldEnableSmsButtonForNumber(number)) ? View.VISIBLE : View.GONE;

        tag.callAndChatAndSmsIcons.setVisibility(readOnly ? View.GONE : View.VISIBLE);
        tag.smsButtonDivider.setVisibility(enableSms);
        tag.smsButton.setVisibility(enableSms);
        tag.chatButton.setVisibility(View.GONE);

        tag.callButton.setVisibility(callingPossible ? View.VISIBLE : View.GONE);

        // An empty type falls back to a fixed "no type" label instead of an empty one.
        if (Strings.isEmpty(type)) {
            log.v("phone has no type");
            setContactText(tag, getString(R.string.contacts_call_phone_no_type));
        } else {
            log.v("phone has type ", type);
            setContactText(tag, type);
        }

        setContactDetailValue(tag, number, isDefault);

        if (!readOnly) {
            // The call button always uses this listener, and the whole row uses it only when
            // calling is possible. The clicked view goes to the activity first. The display name
            // then has the type appended through the contacts_type string before the call starts.
            View.OnClickListener listener = v -> {
                log.user("Clicked on phone ", number);

                contactDetailsActivity.disableClickedDetailToCall(v);

                String contactName = contactDetailsActivity.getDisplayName();
                if (!Strings.isEmpty(type)) {
                    log.d("append type ", type, " to display name");
                    contactName = contactDetailsActivity.getString(R.string.contacts_type, contactName, type);
                }

                // The call uses the stored raw value. The display-formatted number is used only
                // for logging and SMS.
                final String telephoneNumber = data.getValue();
                callHelper.startCall(telephoneNumber, contactName, contactDetailsActivity.getContactLookupUri(), TabEnum.CONTACTS.name(), true);
                AnalyticsAgent.logEvent("Contact call");
            };

            tag.callButton.setOnClickListener(listener);
            // Clearing the row handler when calling is off stops a recycled row that placed calls
            // before from keeping that handler.
            if (callingPossible) {
                tag.contextDetailsInfo.setOnClickListener(listener);
            } else {
                tag.contextDetailsInfo.setOnClickListener(null);
            }

            // When needToBecomeDefaultSmsApp returns an intent, this tap only starts that prompt
            // and sends no SMS. When it returns null, the SMS goes straight to the formatted
            // number.
            View.OnClickListener smsListener = v -> {
                log.user("Clicked on SMS ", number);
                BrandingUtils brandingUtils = KoinJavaComponent.get(BrandingUtils.class);
                Intent intent = brandingUtils.needToBecomeDefaultSmsApp();
                if (intent != null) {
                    // In this case, the intent will prompt the user to set us
                    // to be the default SMS application.
                    contactDetailsActivity.startActivityForResult(intent, 1);
                } else {
                    smsHelper.sendSms(mContactId, number);
                }
            };

            tag.smsButton.setOnClickListener(smsListener);
            tag.contextDetailsInfo.setBackgroundResource(R.drawable.voicemailbgnd_read);
            // Returning true consumes the long press, so no normal click fires after the menu
            // opens.
            tag.contextDetailsInfo.setOnLongClickListener(v -> {
                log.user("Long clicked on contact detail ", number, " of ", contactDetailsActivity.getDisplayName());
                showContextMenu(data);
                return true;
            });
            tag.contextDetailsInfo.setFocusable(true);
        }
    }

    /**
     * Email rows never show the call, chat or SMS icons. Unless readOnly, tapping opens email for
     * the raw address and a long press opens the context menu.
     */
    private void setupEmailView(final Tag tag, final ContactData data) {
        log.d("setupEmailView");
        final String type = data.getTypeAsString(this.contactUtils);
        final String address = data.getValue();
        final boolean isDefault = data.isDefault();

        // Hide the call, chat and SMS buttons.
        tag.callAndChatAndSmsIcons.setVisibility(View.GONE);

        if (Strings.isEmpty(type)) {
            setContactText(tag, getString(R.string.contacts_email_no_type));
        } else {
            // The type is passed as the format argument of contacts_email to build the label.
            setContactText(tag, getString(R.string.contacts_email, type));
        }

        setContactDetailValue(tag, address, isDefault);

        if (!readOnly) {
            View.OnClickListener listener = v -> {
                log.d("Click on email", address);
                emailHelper.sendEmail(address);
            };

            tag.contextDetailsInfo.setClickable(true);
            tag.contextDetailsInfo.setFocusable(true);
            tag.contextDetailsInfo.setOnClickListener(listener);
            tag.contextDetailsInfo.setBackgroundResource(R.drawable.voicemailbgnd_read);
            tag.contextDetailsInfo.setOnLongClickListener(v -> {
                log.user("Long clicked on contact detail ", address, " of ", contactDetailsActivity.getDisplayName());
                showContextMenu(data);
                return true;
            });
        }
    }

    /**
     * Chat is offered only when the row is not readOnly, the presence for the address reports IM
     * capability, and IMHelper says IM is enabled and signed in. inhibitChatClickHandler removes
     * the handlers but leaves the chat button visible.
     */
    private void setupImView(final Tag tag, ContactData data) {
        log.d("setupImView");
        final String type = data.getTypeAsString(this.contactUtils);
        final String imUri = data.getValue();
        tag.contextDetailsInfo.setVisibility(View.VISIBLE);
        tag.callAndChatAndSmsIcons.setVisibility(View.GONE);

        // Are we chat-capable?
        LocalizedPresence presence = IMUtils.getPresence(contactDetailsActivity, imUri);
        // A null presence counts as not chat-capable.
        boolean chatEnabled = presence != null && presence.isImCapable();

        // Show the chat button only if chat is possible.
        boolean enableChatButton = !readOnly && chatEnabled && IMHelper.isEnabledAndSignedIn();
        int btnVisibility = enableChatButton ? View.VISIBLE : View.GONE;

        // This overrides the GONE set a few lines earlier, so the icon strip shows exactly when
        // the chat button does.
        tag.callAndChatAndSmsIcons.setVisibility(btnVisibility);
        tag.chatButton.setVisibility(btnVisibility);
        tag.smsButton.setVisibility(View.GONE);
        tag.smsButtonDivider.setVisibility(View.GONE);
        tag.callButton.setVisibility(View.GONE);

        if (Strings.isEmpty(type)) {
            setContactText(tag, getString(R.string.contacts_im_no_type));
        } else {
            setContactText(tag, getString(R.string.contacts_im, type));
        }

        setContactDetailValue(tag, imUri, data.isDefault());

        tag.contextDetailsInfo.setClickable(true);
        tag.contextDetailsInfo.setFocusable(true);
        tag.contextDetailsInfo.setBackgroundResource(R.drawable.voicemailbgnd_read);

        // IM rows never offer the long-press menu. Clearing it stops a recycled phone or email row
        // from keeping its menu handler.
        tag.contextDetailsInfo.setOnLongClickListener(null);
        if (!readOnly && !inhibitChatClickHandler && chatEnabled && IMHelper.isEnabledAndSignedIn()) {
            View.OnClickListener listener = v -> {
                ArrayList<IMRecipient> recipientList = new ArrayList<>();
                // A single recipient is built from the stored address as a JID, with null as the
                // first argument.
                recipientList.add(IMRecipient.fromJid(null, imUri));
                log.user("Clicked to chat with: ", imUri, " -> ", recipientList);
                IMConversationHelper.maybeShow(contactDetailsActivity, preventChat, IMConversationType.ONE_TO_ONE_WITH_CONTACT, mContactId,
                        recipientList, null);
            };
            tag.contextDetailsInfo.setOnClickListener(listener);
            tag.chatButton.setOnClickListener(listener);
        } else {
            // Both handlers are cleared so a recycled row cannot start a chat when chat is not
            // allowed.
            tag.contextDetailsInfo.setOnClickListener(null);
            tag.chatButton.setOnClickListener(null);
        }
    }

    private void setContactText(Tag tag, String text) {
        log.d("Set contact text to ", text);
        tag.contactText.setText(text);
    }

    /**
     * A default detail is wrapped in the contacts_default string with the value as its argument.
     * The value is written to the log only through LogHasher.
     */
    private void setContactDetailValue(Tag tag, String detailValue, boolean isDefault) {
        log.d("setContactDetails to ", LogHasher.logHasher(detailValue));
        if (isDefault) {
            log.v("detail is default");
            tag.contactDetails.setText(getString(R.string.contacts_default, detailValue));
        } else {
            log.v("detail is not default");
            tag.contactDetails.setText(detailValue);
        }
    }

    /**
     * Builds the options from the detail. Phone rows get CALL when calling is possible and SMS
     * when the helper supports it, and email rows get EMAIL. Any detail that is not already
     * default and belongs to editableRawContactId also gets MARK_AS_DEFAULT. The same list feeds
     * the dialog rows and the click lookup, so the clicked index maps straight to its item.
     */
    private void showContextMenu(final ContactData data) {
        log.d("showContextMenu");
        AlertDialog.Builder builder = new AlertDialog.Builder(contactDetailsActivity);
        builder.setTitle(R.string.contact_menu_options_title);
        ArrayList<Map<String, String>> listMapOptions = new ArrayList<>();

        ArrayList<LongPressContextMenuItem> options = new ArrayList<LongPressContextMenuItem>();
        if (ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equals(data.getMimetype())) {
            log.d("Call and SMS options to be displayed");
            if (callingPossible) {
                options.add(LongPressContextMenuItem.CALL);
            }
            if (smsHelper.supportsSms()) {
                options.add(LongPressContextMenuItem.SMS);
            }
        } else if (ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE.equals(data.getMimetype())) {
            log.d("Email option to be displayed");
            options.add(LongPressContextMenuItem.EMAIL);
        }
        if (!data.isDefault() && data.getRawContactId().equals(editableRawContactId)) {
            log.d("Mark-as-default option to be displayed");
            options.add(LongPressContextMenuItem.MARK_AS_DEFAULT);
        }
        for (LongPressContextMenuItem option : options) {
            HashMap<String, String> map = new HashMap<>();
            // Each label is the option's string resource formatted with the detail's type string
            // as its argument.
            map.put(OPTION_NAME, contactDetailsActivity.getString(option.getMenuItemName(), data.getTypeAsString(contactUtils)));
            listMapOptions.add(map);
        }

        // SimpleAdapter copies each map's OPTION_NAME entry into the option_name view of one
        // my_phones_context_row row.
        ListAdapter adapter = new SimpleAdapter(getContext(),
                listMapOptions,
                R.layout.my_phones_context_row,
                new String[]{OPTION_NAME},
                new int[]{R.id.option_name});

        builder.setAdapter(adapter,
                (dialog, which) -> {
                  log.user("Clicked on Contact details context item: ", which);
                  LongPressContextMenuItem item = options.get(which);
                  log.d("corresponding to: ", item);
                  item.onClickAction(contactDetailsActivity, smsHelper, emailHelper,
                      callHelper, data, mContactId, contactUtils);
                });
        builder.show();
    }

    /**
     * Passes the varargs through to the activity's getString, so format arguments fill the
     * resource's placeholders.
     */
    private String getString(int resId, Object... args) {
        return contactDetailsActivity.getString(resId, args);
    }

    /**
     * Key shared by the option maps and SimpleAdapter's from array; both must use the same string.
     */
    private static final String OPTION_NAME = "optionname";

    /**
     * Long-press actions. Each constant holds the string resource used as its label and overrides
     * onClickAction. The enum is static and holds no adapter state, so every helper an action
     * needs arrives as a parameter.
     */
    public static enum LongPressContextMenuItem {

        /**
         * Builds the name the same way as the tap listener, appending the type through
         * contacts_type, then calls the raw stored number.
         */
        CALL(R.string.contacts_call_phone) {
            @Override
            void onClickAction(ContactDetailsActivity context, SMSHelper smsHelper,
                    EmailHelper emailHelper, CallHelper callHelper, ContactData data, long contactId,
                               ContactUtils contactUtils) {
                log.user("Pressed call");
                String contactName = context.getDisplayName();
                final String type = data.getTypeAsString(contactUtils);
                if (!Strings.isEmpty(type)) {
                    log.d("append type ", type, " to display name");
                    contactName = context.getString(R.string.contacts_type, contactName, type);
                }
                final String telephoneNumber = data.getValue();
                callHelper.startCall(telephoneNumber, contactName, context.getContactLookupUri(), TabEnum.CONTACTS.name(), true);
                AnalyticsAgent.logEvent("Contact call");
            }
        },
        /**
         * Sends to the raw stored value, whereas the SMS button sends to the display-formatted
         * number.
         */
        SMS(R.string.contacts_sms_phone) {
            @Override
            void onClickAction(ContactDetailsActivity context, SMSHelper smsHelper,
                    EmailHelper emailHelper, CallHelper callHelper, ContactData data, long contactId,
                               ContactUtils contactUtils) {
                log.user("Pressed SMS");
                smsHelper.sendSms(contactId, data.getValue());
            }
        },
        EMAIL(R.string.contacts_email) {
            @Override
            void onClickAction(ContactDetailsActivity context, SMSHelper smsHelper,
                               EmailHelper emailHelper, CallHelper callHelper, ContactData data, long contactId,
                               ContactUtils contactUtils) {
                log.user("Pressed email");
                emailHelper.sendEmail(data.getValue());
            }
        },
        /**
         * The activity does the work of making the detail the default.
         */
        MARK_AS_DEFAULT(R.string.contacts_mark_default) {
            @Override
            void onClickAction(ContactDetailsActivity context, SMSHelper smsHelper,
                               EmailHelper emailHelper, CallHelper callHelper, ContactData data,
                               long contactId, ContactUtils contactUtils) {
                log.user("Pressed set as default");
                context.makeDetailDefault(data);
                AnalyticsAgent.logEvent("Contact change default");
            }
        };

        /**
         * String resource id for the menu label, formatted with the detail's type when shown.
         */
        private final int mMenuItemNameId;

        private LongPressContextMenuItem(int id) {
            mMenuItemNameId = id;
        }

        int getMenuItemName() {
            return mMenuItemNameId;
        }

        /**
         * Receives every helper explicitly so that each constant can act without a reference to
         * the adapter.
         */
        abstract void onClickAction(ContactDetailsActivity context, SMSHelper smsHelper,
                EmailHelper emailHelper,
                CallHelper callHelper,
                ContactData contactData,
                long contactId,
                ContactUtils contactUtils);
    }
}
