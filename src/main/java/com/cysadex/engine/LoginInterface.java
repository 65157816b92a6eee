/*
 * Login entry points: start a new or stored-mailbox login, set the auth username, and assign the
 * new mailbox's ID.
 */
package com.cysadex.engine;

import com.cysadex.login.LoginCallback;

/**
 * See LoginInterfaceImpl.
 */
public interface LoginInterface {
    long onLoggedInNew(Mailbox mailbox);
    boolean loginExisting(String aNumber, long forMailbox, String aPassword, LoginCallback aCallback);
    boolean loginNew(String aHost, String aLogin, String aPassword, LoginCallback aCallback);
    void setAuthUsername(String aLogin);
}
