package com.cysadex.ctd;

import com.cysadex.log.LogHasher;
import com.cysadex.log.Logger;

/**
 * A MyPhone is a call source, either a number already saved or the account number.
 */
public class MyPhone {

    private static final Logger log = new Logger(MyPhone.class);

    // Name to show in the drop-down menu
    private String mName;

    // Number used
    private String mNumber;

    // Status : true if real, false is just a placeholder
    private final boolean mIsReal;

    /**
     * Convenience constructor: build a MyPhone with this name, number, and isReal is true.
     */
    public MyPhone(String name, String number) {
        // Phones built this way are always marked real; only the three-argument constructor can
        // create a placeholder.
        this(name, number, true);
    }

    /**
     * Constructor: build a MyPhone with this name, number and real status.
     */
    public MyPhone(String name, String number, boolean isReal) {
        log.d("create MyPhone: ",
                  LogHasher.logHasher(name), ":", LogHasher.logHasher(number), " : ", isReal);
        mName = name;
        mNumber = number;
        // The real or placeholder status is fixed here for the object's lifetime. Only the name
        // and number can change later, and only from classes in this package.
        mIsReal = isReal;
    }

    /**
     * Returns true if the mIsReal attribute of this MyPhone is set to true.
     */
    public boolean isPhoneReal() {
        log.d("phone is real: ", mIsReal);
        return mIsReal;
    }

    /**
     * Updates the name attribute of this MyPhone with the supplied value.
     */
    void setName(String name) {
        log.d("set name to ", name);
        mName = name;
    }

    /**
     * Returns the name attribute of this MyPhone.
     */
    public String getName() {
        log.d("get name as ", mName);
        return mName;
    }

    /**
     * Updates the number attribute of this MyPhone with the supplied value.
     */
    void setNumber(String number) {
        log.d("set number to ", number);
        mNumber = number;
    }

    /**
     * Returns the number attribute of this MyPhone.
     */
    public String getNumber() {
        log.d("get number as ", mNumber);
        return mNumber;
    }

    /**
     * Returns a simple String representation of this MyPhone.
     */
    @Override
    public String toString() {
        // Gives hashed forms of the name and number, not the raw values, so this string suits logs
        // rather than display or storage.
        return LogHasher.logHasher(mName)
                + " " + LogHasher.logHasher(mNumber);
    }
}
