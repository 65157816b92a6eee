/*
 * Holds a subscriber's call-management settings as six parts and answers queries by delegating to
 * them. Most getters pass one part's value straight through, while isRingAccountPhone combines the
 * find-me-follow-me part with unconditional forwarding.
 */
package com.cysadex.engine;

import com.cysadex.callmanager.FMFMRule;

/**
 * Class that stores all the BCM data client needs to know about
 *
 */
public class BCMData {

	/**
	 * The parts are set once and never checked for null, so each getter needs its part to have
	 * been supplied.
	 */
	private final SISubscriberBCM siSubscriberBCM;
	private final SISubscriberDoNotDisturb siSubscriberDoNotDisturb;
	private final SISubscriberFMFM siSubscriberFMFM;
	private final SISubscriberUncondCallForw siSubscriberUncondCallForw;
	private final SISubscriberFMFMRules siSubscriberFMFMRules;
	private final SISubscriberSCANumbers siSubscriberSCANumbers;

    public BCMData(SISubscriberBCM siSubscriberBCM,
            final SISubscriberDoNotDisturb siSubscriberDoNotDisturb,
            final SISubscriberFMFM siSubscriberFMFM,
            final SISubscriberUncondCallForw siSubscriberUncondCallForw,
            final SISubscriberFMFMRules siSubscriberFMFMRules,
            final SISubscriberSCANumbers siSubscriberSCANumbers) {
        this.siSubscriberBCM = siSubscriberBCM;
        this.siSubscriberDoNotDisturb = siSubscriberDoNotDisturb;
        this.siSubscriberFMFM = siSubscriberFMFM;
        this.siSubscriberUncondCallForw = siSubscriberUncondCallForw;
        this.siSubscriberFMFMRules = siSubscriberFMFMRules;
        this.siSubscriberSCANumbers = siSubscriberSCANumbers;
    }

    public boolean isBCMSubscribed() {
        return siSubscriberBCM.isSubscribed();
    }

    public boolean isDNDEnabled() {
        return siSubscriberDoNotDisturb.isEnabled();
    }

    public boolean allowPriorityCallers() {
       // Read from the do-not-disturb part, not from the priority-numbers part.
       return siSubscriberDoNotDisturb.getAllowPriorityCallers();
    }

    public boolean isRingAccountPhone() {
    	// The account phone counts as ringing only while unconditional forwarding is off. For
    	// example, if FMFM says ring it but forwarding is on, the result is false.
    	return siSubscriberFMFM.isRingAccountPhone() && !isForwardToAnotherNumber();
    }

    public boolean isRingAllPhonesTogether() {
       return siSubscriberFMFM.isRingAllPhonesTogether();
    }

    public boolean isRingAllPhonesInOrder() {
        return siSubscriberFMFM.isRingAllPhonesInOrder();
    }

    public boolean isForwardToAnotherNumber() {
        return siSubscriberUncondCallForw.isForwardToAnotherNumber();
    }

    public String getForwardingNumber() {
        return siSubscriberUncondCallForw.getForwardingNumber();
    }

    /**
     * Rules come from the FMFM rules part, returned as that part supplies them.
     */
    public FMFMRule[] getRules() { return siSubscriberFMFMRules.getRules(); }

    /**
     * The priority numbers come from the SCA numbers part.
     */
    public String[] getPriorityNumbers() { return siSubscriberSCANumbers.getNumbers(); }

    public boolean isDNDSubscribed()
    {
        return siSubscriberDoNotDisturb.isSubscribed();
    }

    public boolean isSCASubscribed()
    {
        // SCA subscription is read from the do-not-disturb part, not from siSubscriberSCANumbers.
        return siSubscriberDoNotDisturb.isSCASubscribed();
    }

    public boolean isFMFMSubscribed()
    {
        return siSubscriberFMFM.isSubscribed();
    }

    public boolean isUCFSubscribed()
    {
        return siSubscriberUncondCallForw.isSubscribed();
    }
}
