// Stand-in for the Smack fork's org.jivesoftware.smack.util.dns.DNSResolver (an abstract class there;
// Smack 3.2.1 has no pluggable resolver). The app's DNSJavaResolver extends it, and
// AndroidConnectionConfiguration asks the resolver set by SmackAndroid.init for the SRV records of
// the XMPP domain.
package org.jivesoftware.smack.util.dns;

import java.util.List;

public abstract class DNSResolver {

    /**
     * The SRV records found for the name (e.g. "_xmpp-client._tcp.example.com"), empty when there
     * are none.
     */
    public abstract List<SRVRecord> lookupSRVRecords(String name);
}
