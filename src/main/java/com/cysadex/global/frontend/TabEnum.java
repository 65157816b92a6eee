package com.cysadex.global.frontend;

import android.app.Activity;
import android.content.Context;

import androidx.fragment.app.Fragment;

import com.cysadex.call.frontend.DialerFragment;
import com.cysadex.calllog.frontend.CallLogFragment;
import com.cysadex.callmanager.frontend.BCMFragment;
import com.cysadex.callmanager.frontend.ECMFragment;
import com.cysadex.callmanager.frontend.ICMFragment;
import com.cysadex.common.BrandingUtils;
import com.cysadex.contacts.frontend.ContactsListFragment;
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.engine.AccountManagementInterface;
import com.cysadex.engine.MessageListInterface;
import com.cysadex.engine.notifications.MissedCallIntent;
import com.cysadex.im.IMUtils;
import com.cysadex.im.frontend.IMChatSignInFragment;
import com.cysadex.im.frontend.IMCurrentChatsFragment;
import com.cysadex.im.frontend.IMHelper;
import com.cysadex.main.phone.PhoneFragment;
import com.cysadex.meeting.frontend.MeetingsFragment;
import com.cysadex.settings.frontend.SettingsFragment;
import com.cysadex.vm.exceptions.AccountException;
import com.cysadex.vm.frontend.InboxListFragment;

import org.koin.java.KoinJavaComponent;

/**
 * The screens (tabs) of the app. Tabs are stored in preferences and intents by their constant
 * name, so constants must not be renamed. PHONE is the shared tab that holds the call log, the
 * voicemail inbox and the faxes.
 */
public enum TabEnum {
    CONTACTS(R.string.tab_contacts, R.drawable.contacts),
    PHONE(R.string.tab_phone, R.drawable.layout_ic_call),
    INBOX(R.string.voicemail_tab_title, R.drawable.notify_icon_voicemail),
    CALLLOG(R.string.tab_call_history, R.drawable.notify_icon_missed_call),
    FAXES(R.string.faxes_tab_title, R.drawable.layout_ic_fax),
    CHAT(R.string.chats_title, R.drawable.chat),
    MEETINGS(R.string.tab_meetings, R.drawable.meeting_logo),
    SETTINGS(R.string.tab_settings, R.drawable.layout_ic_more),
    DIALER(R.string.dialer_toolbar_title, R.drawable.dialer),
    ICM(R.string.call_manager_toolbar_title, R.drawable.cm_available),
    ECM(R.string.call_manager_toolbar_title, R.drawable.cm_available),
    BCM(R.string.call_manager_toolbar_title, R.drawable.cm_available);

    /**
     * Tried in this order for the default tab when none is saved or the saved one is not
     * supported. SETTINGS is always supported, so there is always a default.
     */
    private static final TabEnum[] DEFAULT_ORDER = {PHONE, CONTACTS, CHAT, MEETINGS, SETTINGS};

    private final int tabNameResId;
    private final int tabIconResId;

    TabEnum(int tabNameResId, int tabIconResId) {
        this.tabNameResId = tabNameResId;
        this.tabIconResId = tabIconResId;
    }

    public int getTabNameResId() {
        return tabNameResId;
    }

    public int getTabIconResId() {
        return tabIconResId;
    }

    /**
     * @return a new fragment showing this tab.
     */
    public Fragment getFragment() {
        switch (this) {
            case CONTACTS:
                return new ContactsListFragment();
            case PHONE:
                return PhoneFragment.newInstance();
            case INBOX:
                return InboxListFragment.voiceMailFragment(null);
            case CALLLOG:
                return new CallLogFragment();
            case FAXES:
                return InboxListFragment.faxFragment();
            case CHAT:
                return IMHelper.isEnabledAndSignedIn() ? new IMCurrentChatsFragment() : new IMChatSignInFragment();
            case MEETINGS:
                return new MeetingsFragment();
            case SETTINGS:
                return new SettingsFragment();
            case DIALER:
                return new DialerFragment();
            case ICM:
                return new ICMFragment();
            case ECM:
                return new ECMFragment();
            case BCM:
            default:
                return new BCMFragment();
        }
    }

    /**
     * Whether the account's class of service (and the branding) allows this tab.
     */
    public boolean isEnabled(AccountManagementInterface account) throws AccountException {
        switch (this) {
            case CONTACTS:
                return account.isContactsTabAllowed();
            case PHONE:
                return INBOX.isEnabled(account) || CALLLOG.isEnabled(account) || FAXES.isEnabled(account);
            case INBOX:
                return account.isVoicemailAllowed();
            case CALLLOG:
                return KoinJavaComponent.get(BrandingUtils.class).isCallLogAllowed() &&
                       (account.useNetworkCallHistory() || account.isCallingPossible());
            case FAXES:
                return account.isFaxesAllowed();
            case CHAT:
                return IMHelper.isEnabled() && (account.isIMAllowed() || account.isIntegratedSmsAllowed());
            case MEETINGS:
                return KoinJavaComponent.get(BrandingUtils.class).isMeetingAllowed() && account.isMeetingAllowed();
            case DIALER:
                return account.isCallingPossible();
            case ICM:
                return account.isICMAllowed();
            case ECM:
                return account.isECMAllowed();
            case BCM:
                return account.isBCMAllowed();
            case SETTINGS:
            default:
                return true;
        }
    }

    /**
     * Whether this tab can be shown to the user of the given activity. The check is the account's
     * (see isEnabled); no tab depends on the activity.
     */
    public boolean isSupported(AccountManagementInterface account, Activity activity) throws AccountException {
        return isEnabled(account);
    }

    /**
     * @return what this tab would show as a badge: unread voicemails for the inbox, missed calls
     * for the call log and unread chats for chat; 0 for the other tabs.
     */
    public BadgeNumberChanger getBadgeNumberChanger(final Context context,
                                                    final MessageListInterface messageListInterface) {
        return new BadgeNumberChanger() {
            @Override
            public int getBadgeCount() {
                switch (TabEnum.this) {
                    case INBOX:
                        return (int) messageListInterface.getUnreadMessageCount();
                    case CALLLOG:
                        Object missed = MissedCallIntent.get().triggered();
                        return (missed instanceof MissedCallIntent.MissedCallMailbox)
                               ? ((MissedCallIntent.MissedCallMailbox) missed).getNumMissedCalls() : 0;
                    case CHAT:
                        return IMUtils.getUnreadCount(context);
                    default:
                        return 0;
                }
            }
        };
    }

    /**
     * @return the first supported tab of PHONE, CONTACTS, CHAT, MEETINGS, SETTINGS.
     */
    public static TabEnum getDefault(AccountManagementInterface account, Activity activity) throws AccountException {
        for (TabEnum tab : DEFAULT_ORDER) {
            if (tab.isSupported(account, activity)) {
                return tab;
            }
        }
        return SETTINGS;
    }
}
