// Stand-in for the Zoom SDK's PreMeetingService: the logged-in account's scheduled meetings,
// kept in memory per account (SSO token) for the life of the process, each account with its own
// personal meeting. Requests are checked at once; their results reach the listeners on the main
// thread.
package us.zoom.sdk;

import android.os.Handler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Keeps one Account per token in a map that outlives log-out, so logging in again with the same
 * token gives back the same meetings and personal number. Each request checks and changes state
 * under the object's lock and then posts its success callback to the main thread. A failure is
 * reported only through the returned enum and never reaches the listeners. Items are copied both
 * when they are stored and when they are handed out.
 */
public class PreMeetingService
{
    public enum ScheduleOrEditMeetingError
    {
        SUCCESS,
        NOT_LOGGED_IN,
        NO_SUCH_MEETING,
        INVALID_MEETING_ITEM
    }

    private static final int RESULT_SUCCESS = 0;

    /** One account's meetings, by unique id; the first is its personal meeting. */
    private static final class Account
    {
        final long personalMeetingNumber;
        final Map<Long, MeetingItem> meetings = new LinkedHashMap<>();

        Account()
        {
            personalMeetingNumber = newNumber();
            MeetingItem personal = new MeetingItem();
            personal.setMeetingUniqueId(newNumber());
            personal.setMeetingNumber(personalMeetingNumber);
            personal.setPersonalMeeting(true);
            personal.setMeetingTopic("Personal Meeting Room");
            personal.setStartTime(System.currentTimeMillis());
            personal.setTimeZoneId(java.util.TimeZone.getDefault().getID());
            meetings.put(personal.getMeetingUniqueId(), personal);
        }
    }

    private final Handler mainHandler;
    private final List<PreMeetingServiceListener> listeners = new CopyOnWriteArrayList<>();
    private final Map<String, Account> accounts = new HashMap<>();
    private Account account;

    PreMeetingService(Handler mainHandler)
    {
        this.mainHandler = mainHandler;
    }

    /** Called by ZoomSDK on log-in (the token) and log-out (null). */
    synchronized void setAccount(String token)
    {
        if (token == null)
        {
            account = null;
            return;
        }
        account = accounts.get(token);
        if (account == null)
        {
            account = new Account();
            accounts.put(token, account);
        }
    }

    public void addListener(PreMeetingServiceListener listener)
    {
        if (listener != null && !listeners.contains(listener))
        {
            listeners.add(listener);
        }
    }

    public void removeListener(PreMeetingServiceListener listener)
    {
        listeners.remove(listener);
    }

    /** Lists the unique ids of the account's meetings (onListMeeting). */
    public MobileRTCSDKError listMeeting()
    {
        final List<Long> ids;
        synchronized (this)
        {
            if (account == null)
            {
                return MobileRTCSDKError.SDKERR_NOT_LOGGED_IN;
            }
            ids = new ArrayList<>(account.meetings.keySet());
        }
        mainHandler.post(() -> {
            for (PreMeetingServiceListener listener : listeners)
            {
                listener.onListMeeting(RESULT_SUCCESS, ids);
            }
        });
        return MobileRTCSDKError.SDKERR_SUCCESS;
    }

    /** Deletes a scheduled meeting by unique id (onDeleteMeeting). The personal meeting stays. */
    public MobileRTCSDKError deleteMeeting(long meetingUniqueId)
    {
        synchronized (this)
        {
            if (account == null)
            {
                return MobileRTCSDKError.SDKERR_NOT_LOGGED_IN;
            }
            MeetingItem item = account.meetings.get(meetingUniqueId);
            // The personal meeting is answered as missing, so it can never be deleted.
            if (item == null || item.isPersonalMeeting())
            {
                return MobileRTCSDKError.SDKERR_NO_SUCH_MEETING;
            }
            account.meetings.remove(meetingUniqueId);
        }
        mainHandler.post(() -> {
            for (PreMeetingServiceListener listener : listeners)
            {
                listener.onDeleteMeeting(RESULT_SUCCESS);
            }
        });
        return MobileRTCSDKError.SDKERR_SUCCESS;
    }

    /** A new, unsaved item for scheduleMeeting. */
    public MeetingItem createScheduleMeetingItem()
    {
        MeetingItem item = new MeetingItem();
        item.setStartTime(System.currentTimeMillis());
        item.setDurationInMinutes(60);
        item.setTimeZoneId(java.util.TimeZone.getDefault().getID());
        return item;
    }

    /** A copy of the stored item with this unique id, or null. */
    public synchronized MeetingItem getMeetingItemByUniqueId(long meetingUniqueId)
    {
        if (account == null)
        {
            return null;
        }
        MeetingItem item = account.meetings.get(meetingUniqueId);
        return item == null ? null : item.copy();
    }

    /** Stores a new meeting under a new unique id (onScheduleMeeting). */
    public ScheduleOrEditMeetingError scheduleMeeting(MeetingItem item)
    {
        final long uniqueId;
        synchronized (this)
        {
            if (account == null)
            {
                return ScheduleOrEditMeetingError.NOT_LOGGED_IN;
            }
            if (!isValid(item))
            {
                return ScheduleOrEditMeetingError.INVALID_MEETING_ITEM;
            }
            MeetingItem stored = item.copy();
            long newId;
            do
            {
                newId = newNumber();
            }
            while (account.meetings.containsKey(newId));
            uniqueId = newId;
            stored.setMeetingUniqueId(uniqueId);
            stored.setPersonalMeeting(false);
            // An item that uses the personal meeting number joins by the account's number, and any
            // other item's meeting number is its new unique id.
            stored.setMeetingNumber(stored.isUsePmiAsMeetingID() ? account.personalMeetingNumber : uniqueId);
            account.meetings.put(uniqueId, stored);
        }
        mainHandler.post(() -> {
            for (PreMeetingServiceListener listener : listeners)
            {
                listener.onScheduleMeeting(RESULT_SUCCESS, uniqueId);
            }
        });
        return ScheduleOrEditMeetingError.SUCCESS;
    }

    /** Saves the changes to a stored meeting (onUpdateMeeting). */
    public ScheduleOrEditMeetingError editMeeting(MeetingItem item)
    {
        final long uniqueId;
        synchronized (this)
        {
            if (account == null)
            {
                return ScheduleOrEditMeetingError.NOT_LOGGED_IN;
            }
            if (item == null || !account.meetings.containsKey(item.getMeetingUniqueId()))
            {
                return ScheduleOrEditMeetingError.NO_SUCH_MEETING;
            }
            if (!isValid(item))
            {
                return ScheduleOrEditMeetingError.INVALID_MEETING_ITEM;
            }
            uniqueId = item.getMeetingUniqueId();
            MeetingItem stored = item.copy();
            if (!stored.isPersonalMeeting())
            {
                stored.setMeetingNumber(stored.isUsePmiAsMeetingID() ? account.personalMeetingNumber : uniqueId);
            }
            account.meetings.put(uniqueId, stored);
        }
        mainHandler.post(() -> {
            for (PreMeetingServiceListener listener : listeners)
            {
                listener.onUpdateMeeting(RESULT_SUCCESS, uniqueId);
            }
        });
        return ScheduleOrEditMeetingError.SUCCESS;
    }

    private static boolean isValid(MeetingItem item)
    {
        return item != null
               && item.getMeetingTopic() != null && !item.getMeetingTopic().trim().isEmpty()
               && item.getDurationInMinutes() > 0
               && item.getAudioType() != null;
    }

    /** A new 10-digit number, as meeting numbers and unique ids are. */
    private static long newNumber()
    {
        return ThreadLocalRandom.current().nextLong(1000000000L, 10000000000L);
    }
}
