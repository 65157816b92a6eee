// Stand-in for the PPS provisioning server (part of the replacement server in this package): the
// phoneConfig XML that GET /accession/login returns, with the subscriber's SIP account, codecs,
// call services and IM settings (the IM account is the CommPortal number at the IM domain, with
// the CommPortal password).
package com.cysadex.stubs.cp;

import static com.cysadex.stubs.cp.Json.*;

import java.util.Map;

final class Pps {
    private Pps() {}

    static String config(Subscriber s, String refreshUrl) {
        Map<String, Object> sip = map(s.file.get("sip")), im = map(s.file.get("im"));
        String user = str(sip.get("username"), s.dn);
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<phoneConfig configRetrievalSucceeded=\"true\">\n"
            + " <provisioning>\n"
            + "  <refreshTimeValue>" + str(sip.get("refreshTime"), "03:00:00") + "</refreshTimeValue>\n"
            + "  <refreshURL>" + esc(refreshUrl) + "</refreshURL>\n"
            + " </provisioning>\n"
            + " <network>\n"
            + "  <domain>" + esc(str(sip.get("domain"), "localhost")) + "</domain>\n"
            + "  <outboundProxy>" + esc(str(sip.get("outboundProxy"), "")) + "</outboundProxy>\n"
            + "  <username>" + esc(user) + "</username>\n"
            + "  <authUsername>" + esc(str(sip.get("authUsername"), user)) + "</authUsername>\n"
            + "  <sipPassword>" + esc(str(sip.get("password"), "")) + "</sipPassword>\n"
            + "  <sipTransport>" + str(sip.get("transport"), "UDP") + "</sipTransport>\n"
            + "  <regRefresh>" + num(sip.get("regRefresh"), 600) + "</regRefresh>\n"
            + " </network>\n"
            + " <media>\n"
            + codecs("codecListWifi") + codecs("codecListCell")
            + "  <enableMetaQR>false</enableMetaQR>\n"
            + " </media>\n"
            + " <user>\n"
            + "  <callServices>\n"
            + "   <allowCellVoip forceUseServerValue=\"false\">true</allowCellVoip>\n"
            + "   <coLocatedClient forceUseServerValue=\"false\">false</coLocatedClient>\n"
            + "   <sendDeclineOnCallRejection>true</sendDeclineOnCallRejection>\n"
            + "   <displayCallRedirection>true</displayCallRedirection>\n"
            + "   <useLatestRedirection>true</useLatestRedirection>\n"
            + "   <numbersRequiringLocationInfo>" + esc(str(sip.get("emergencyNumbers"), "911;112")) + "</numbersRequiringLocationInfo>\n"
            + "  </callServices>\n"
            + "  <imServices>\n"
            + "   <imProvisioningMethod>CommPortal</imProvisioningMethod>\n"
            + "   <imDomain>" + esc(str(im.get("domain"), "localhost")) + "</imDomain>\n"
            + "   <imEnforceDomain>true</imEnforceDomain>\n"
            + "  </imServices>\n"
            + " </user>\n"
            + " <analytics><sendSasAnalytics>" + bool(sip.get("sasAnalytics")) + "</sendSasAnalytics></analytics>\n"
            + "</phoneConfig>\n";
    }

    /** The reply for a refused request; reason is a PPS error name (AuthFailed, SubscriberBlocked, ...). */
    static String failure(String reason) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<phoneConfig configRetrievalSucceeded=\"false\">\n"
            + " <reason>" + reason + "</reason>\n</phoneConfig>\n";
    }

    private static String codecs(String list) {
        return "  <" + list + ">\n"
            + "   <codecListAudio><codec priority=\"1\">SILK/16000</codec><codec priority=\"2\">G711u</codec>"
            + "<codec priority=\"3\">G711a</codec><codec priority=\"4\">SILK/8000</codec></codecListAudio>\n"
            + "   <codecListVideo><codec priority=\"1\">h264_unified</codec></codecListVideo>\n"
            + "  </" + list + ">\n";
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
