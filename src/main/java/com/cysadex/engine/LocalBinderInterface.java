/*
 * Public contract for the engine's local binder, where each method returns one component API of
 * the engine. It extends IBinder so that a LocalBinder can serve as the bound service's binder
 * object while clients depend only on this interface.
 */
package com.cysadex.engine;

import android.os.IBinder;

import com.cysadex.call.CallsInterface;
import com.cysadex.call.SipRegistrationInterface;
import com.cysadex.calllog.CallListInterface;
import com.cysadex.contacts.ContactsInterface;
import com.cysadex.contacts.ContactsSyncInterface;
import com.cysadex.ctd.CTDCallInterface;
import com.cysadex.im.IMProcessor;
import com.cysadex.login.PasswordResetInterface;
import com.cysadex.login.SelfProvisioningInterface;
import com.cysadex.meeting.MeetingInterface;
import com.cysadex.rating.NotificationChecker;

/**
 * See LocalBinder.
 */
public interface LocalBinderInterface extends IBinder {

    IMProcessor getImProcessor();

    LoginInterface getLoginInterface();

    MeetingInterface getMeetingInterface();

    MessageListInterface getMessageListInterface();

    SASAnalyticsInterface getSASAnalyticsInterface();

    AccountManagementInterface getAccountInterface();

    ContactsInterface getContactsInterface();

    CTDCallInterface getCTDCallInterface();

    ContactsSyncInterface getContactsSyncInterface();

    CallManagerInterface getCallManagerInterface();

    CurrentCallsInterface getCurrentCallsInterface();

    SelfProvisioningInterface getSelfProvisioningInterface();

    PasswordResetInterface getPasswordResetInterface();

    CallsInterface getCallsInterface();

    CallListInterface getCallListInterface();

    SessionInterface getSessionInterface();

    /**
     * Two SIP registration accessors share a return type, and LocalBinder backs them with two
     * different objects held by the context.
     */
    SipRegistrationInterface getSipRegistrationInterface();

    SipRegistrationInterface getGlobalSipRegistrationInterface();

    NotificationChecker getNotificationChecker();

    /**
     * Exposes the engine context itself, for callers that need more than the component getters
     * above.
     */
    EngineContextInterface getEngineContextInterface();

}
