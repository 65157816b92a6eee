/*
 * An Android Binder that the engine service hands to activities, where each getter returns one
 * UI-facing component API. Ten of these objects are built once in the constructor from the shared
 * EngineContext and kept for the binder's lifetime. The other getters ask the context on every
 * call. Callers therefore get a fixed instance for the owned interfaces, and whatever the context
 * currently holds for the rest.
 */
package com.cysadex.engine;

import android.os.Binder;

import com.cysadex.call.CallsInterface;
import com.cysadex.call.CallsInterfaceImpl;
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
 * The local binder gives the activity access to the Engine service.
 * Activities can use it to get other interfaces. These implement the UI-facing API of the
 * Engine's various components.
 */
class LocalBinder extends Binder implements LocalBinderInterface {

    /**
     * Shared engine state, passed to every implementation built here and queried by the delegating
     * getters.
     */
    private final EngineContext context;
    private final LoginInterfaceImpl loginInterface;
    private final ContactsSyncInterfaceImpl contactsSyncInterface;
    private final CTDCallInterfaceImpl ctdCallInterface;
    private final CallManagerInterfaceImpl callManagerInterface;
    /**
     * Despite its name, this field backs getCurrentCallsInterface.
     */
    private final CurrentCallsInterfaceImpl callJumpInterface;
    private final SelfProvisioningInterfaceImpl selfProvisioning;
    private final PasswordResetInterface passwordReset;
    private final SASAnalyticsInterface sasAnalyticsInterface;
    private final SessionInterface sessionInterface;
    private final CallsInterface callsInterface;

    /**
     * Builds all ten owned implementations eagerly from the same context. Each getter below
     * returns that one instance on every call rather than a new object.
     */
    LocalBinder(EngineContext context) {
        this.context = context;
        loginInterface = new LoginInterfaceImpl(context);
        contactsSyncInterface  = new ContactsSyncInterfaceImpl(context);
        ctdCallInterface = new CTDCallInterfaceImpl(context);
        callManagerInterface = new CallManagerInterfaceImpl(context);
        callJumpInterface = new CurrentCallsInterfaceImpl(context);
        selfProvisioning = new SelfProvisioningInterfaceImpl(context);
        passwordReset = new PasswordResetInterfaceImpl(context);
        sasAnalyticsInterface = new SasAnalyticsInterfaceImpl(context);
        sessionInterface = new SessionInterfaceImpl(context);
        callsInterface = new CallsInterfaceImpl(context);
    }

    @Override
    public IMProcessor getImProcessor() {
        // This getter, like the other delegating ones, does no caching. It returns whatever IM
        // processor the context holds at the time of the call.
        return context.getIMProcessor();
    }

    @Override
    public MeetingInterface getMeetingInterface() {
        return context.getMeetingProcessor();
    }

    @Override
    public MessageListInterface getMessageListInterface() {
        return context.getMessageListInterface();
    }

    @Override
    public LoginInterface getLoginInterface() {
        return loginInterface;
    }

    @Override
    public AccountManagementInterface getAccountInterface() {
        return context.getAccountManagementInterface();
    }

    @Override
    public ContactsInterface getContactsInterface() {
        return context.getContactsInterface();
    }

    @Override
    public ContactsSyncInterface getContactsSyncInterface() {
        return contactsSyncInterface;
    }

    @Override
    public CTDCallInterface getCTDCallInterface() {
        return ctdCallInterface;
    }

    @Override
    public CallManagerInterface getCallManagerInterface() {
        return callManagerInterface;
    }

    @Override
    public CurrentCallsInterface getCurrentCallsInterface() {
        return callJumpInterface;
    }

    @Override
    public SelfProvisioningInterface getSelfProvisioningInterface() {
        return selfProvisioning;
    }

    @Override
    public PasswordResetInterface getPasswordResetInterface() {
        return passwordReset;
    }

    @Override
    public CallsInterface getCallsInterface() {
        return callsInterface;
    }

    @Override
    public CallListInterface getCallListInterface() {
        return context.getCallListInterface();
    }

    @Override
    public SASAnalyticsInterface getSASAnalyticsInterface() {
        return sasAnalyticsInterface;
    }

    @Override
    public SessionInterface getSessionInterface() {
        return sessionInterface;
    }

    @Override
    public SipRegistrationInterface getSipRegistrationInterface() {
        // Returns the context's SIP manager. getGlobalSipRegistrationInterface below returns the
        // context's separate registration object, though both share the SipRegistrationInterface
        // type.
        return context.getSipManager();
    }

    @Override
    public SipRegistrationInterface getGlobalSipRegistrationInterface() {
        return context.getSipRegistrationInterface();
    }

    @Override
    public NotificationChecker getNotificationChecker() {
        return context.getNotificationChecker();
    }

    @Override
    public EngineContextInterface getEngineContextInterface() {
        // Hands out the context itself, seen through the narrower EngineContextInterface type.
        return context;
    }

}
