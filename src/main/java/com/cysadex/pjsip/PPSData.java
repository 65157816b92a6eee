/*
 * Holds one set of provisioned SIP account and calling settings as public mutable fields, filled
 * in and read directly by other code and serializable as a whole. The SIP password is not kept in
 * any field; it goes straight to the password store. toString puts each setting on its own
 * tab-indented line for logging and turns the transport number into a name. isValid decides
 * usability from the user name alone and logs the outcome.
 */
package com.cysadex.pjsip;

import com.cysadex.common.PasswordStore;
import com.cysadex.log.Logger;
import com.cysadex.util.Strings;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/*
 * PPS Data.
 */
public class PPSData implements Serializable
{
    /**
     * Static, so the logger is not part of the serialized state.
     */
    private static final Logger log = new Logger(PPSData.class);

    public String domain;
    public String[] outboundProxy;
    public String userName;
    public String authUserName;

    public static final int SIP_TRANSPORT_UDP = 0;
    public static final int SIP_TRANSPORT_TCP = 1;
    public static final int SIP_TRANSPORT_TLS = 2;

    /**
     * Expected to hold one of the SIP_TRANSPORT_ constants above; toString shows any other value
     * as "Unknown".
     */
    public int sipTransport;
    public int registerTimeout;
    public boolean metaQREnabled;
    public boolean metaQRAudioEnabled;
    public int ppsRefreshTime;
    public boolean userCanSetAllowCellVoip;
    public boolean allowCellVoip;
    public boolean userCanSetPrimaryPhone;
    public boolean primaryPhoneSetting;
    public String[] wifiCodecs;
    public String[] cellCodecs;
    public boolean duplicateMediaPackets;
    public List<String> nativeNumbers = new ArrayList<String>();
    public List<String> nativeNumberRegexes = new ArrayList<String>();
    public String refreshURL;
    public String imProvisioningMethod;
    public String imDomain;
    public boolean imEnforceDomain;
    public boolean sendDeclineOnCallRejection;
    public boolean sasAnalytics;

    public int silkComplexity;
    public boolean silkUseDtx;
    public boolean silkUseFec = true; // default to FEC enabled

    public boolean use8kAudio;
    public int rxLoss;
    public int txLoss;

    /**
     * Fixed video codec name.
     */
    public static final String VIDEO_CODEC = "h264_unified";

    public static enum RedirectionToDisplay {
        NONE,
        FIRST,
        LATEST
    }
    /**
     * Starts as NONE, so a fresh instance has a defined choice before any setting is applied.
     */
    public RedirectionToDisplay redirectionToDisplay = RedirectionToDisplay.NONE;

    private String getPassword() {
        return PasswordStore.retrieveSipPassword();
    }

    /**
     * The secret is handed to PasswordStore instead of a field, so it stays out of this object's
     * serialized form and out of toString.
     */
    public void setPassword(String secret) {
        PasswordStore.storeSipPassword(secret);
    }

	@Override
    public String toString()
    {
        // Stays "Unknown" when no case matches, for example sipTransport = 3.
        String proto = "Unknown";
        switch(sipTransport)
        {
            case (SIP_TRANSPORT_UDP): proto = "UDP"; break;
            case (SIP_TRANSPORT_TCP): proto = "TCP"; break;
            case (SIP_TRANSPORT_TLS): proto = "TLS"; break;
        }
        // Arrays go through Arrays.toString so their elements print, for example [a, b], instead
        // of an identity hash; a null array prints as null.
        return
        "\n\tdomain=" + domain +
        "\n\toutboundProxy=" + Arrays.toString(outboundProxy) +
        "\n\tuserName=" + userName +
        "\n\tauthUserName=" + authUserName +
        "\n\tsipTransport=" + proto +

        "\n\tregisterTimeout=" + registerTimeout +
        "\n\tmetaQREnabled=" + metaQREnabled +
        "\n\tmetaQRAudioEnabled=" + metaQRAudioEnabled +
        "\n\tppsRefreshTime=" + ppsRefreshTime +
        "\n\tuserCanSetAllowCellVoip=" + userCanSetAllowCellVoip +
        "\n\tallowCellVoip=" + allowCellVoip +
        "\n\tuserCanSetPrimaryPhone=" + userCanSetPrimaryPhone +
        "\n\tprimaryPhoneSetting=" + primaryPhoneSetting +
        "\n\twifiCodecs=" + Arrays.toString(wifiCodecs) +
        "\n\tcellCodecs=" + Arrays.toString(cellCodecs) +
        "\n\tduplicateMediaPackets=" + this.duplicateMediaPackets +
        "\n\tnativeNumbers=" + nativeNumbers +
        "\n\tnativeNumberRegexes=" + nativeNumberRegexes +
        "\n\trefreshURL=" + refreshURL +
        "\n\timProvisioningMethod=" + imProvisioningMethod +
        "\n\timDomain=" + imDomain +
        "\n\timEnforceDomain=" + imEnforceDomain +
        "\n\tsasAnalytics=" + sasAnalytics +
        "\n\tsendDeclineOnCallRejection=" + sendDeclineOnCallRejection +
        "\n\tredirectionToDisplay=" + redirectionToDisplay;

    }

    /**
     * Domain, proxy and every other field are not checked, so an object with only a user name set
     * passes.
     */
    public boolean isValid()
    {
        // Valid only if a user name is present.
        boolean valid = !Strings.isEmpty(userName);
        log.i("PPSData valid: ", String.valueOf(valid));
        return valid;
    }
}
