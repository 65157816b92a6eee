package com.cysadex.engine;

import com.cysadex.log.Logger;

/**
 * Class that stores the data for changing password.
 *
 */
public class ChangePasswordData implements KickData {
    /**
     * Carries the old and new passwords, plus the callback used to report the change result.
     */
    private static final Logger log = new Logger(ChangePasswordData.class);

    /** The current password */
    private String mOldPassword;
    /** The new password */
    private String mNewPassword;
    /** The callback we use to return our status to the GUI */
    private KickCallback callback;

    /**
     * Construct empty object
     */
    public ChangePasswordData() {
        log.d("Construct empty ChangePasswordData");
        // Starts as empty strings rather than null, so the getters return non-null until a setter
        // is passed null.
        mOldPassword = "";
        mNewPassword  = "";
    }

    /**
     * Gets old password
     */
    public String getOldPassword() {
        return mOldPassword;
    }

    /**
     * Sets old password
     */
    public void setOldPassword(String oldPassword) {
        mOldPassword = oldPassword;
    }

    /**
     * Gets new password
     */
    public String getNewPassword() {
        return mNewPassword;
    }

    /**
     * Sets new password
     */
    public void setNewPassword(String newPassword) {
        mNewPassword = newPassword;
    }

    /** {@inheritDoc} */
    @Override
    public KickCallback getCallback() {
        // Null until setCallback is called.
        log.d("callback is ", callback);
        return callback;
    }

    /** Sets the callback used to return our status */
    public void setCallback(KickCallback callback) {
        log.d("set callback ", callback);
        this.callback = callback;
    }
}
