// Stand-in for aSmack's org.jivesoftware.smack.AndroidConnectionConfiguration plus the Smack fork's
// members on ConnectionConfiguration (setHost, setVerifyTlsCertChain) and Smack 3.3's
// getHostAddresses, none of which Smack 3.2.1 has. It extends the library's ConnectionConfiguration:
// the XMPP domain's server is found through DNS SRV records ("_xmpp-client._tcp.<domain>") with the
// resolver that SmackAndroid.init installs, bounded by a timeout, and falls back to the domain on
// port 5222 (RFC 6120 3.2). XMPPConnection reads the chosen server through getHost()/getPort().
package org.jivesoftware.smack;

import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jivesoftware.smack.util.dns.DNSResolver;
import org.jivesoftware.smack.util.dns.SRVRecord;

public class AndroidConnectionConfiguration extends ConnectionConfiguration {

    private static final int DEFAULT_PORT = 5222;

    private static volatile DNSResolver sResolver;

    private final List<SRVRecord> hostAddresses;
    private volatile String host;
    private volatile int port;

    /**
     * @param serviceName the XMPP domain
     * @param timeout     milliseconds to wait for the SRV lookup before falling back to the domain
     */
    public AndroidConnectionConfiguration(String serviceName, int timeout) {
        super(serviceName, DEFAULT_PORT, serviceName);
        hostAddresses = resolve(serviceName, timeout);
        host = hostAddresses.get(0).getFQDN();
        port = hostAddresses.get(0).getPort();
        usePlatformTrustStore();
    }

    static void setResolver(DNSResolver resolver) {
        sResolver = resolver;
    }

    private static List<SRVRecord> resolve(final String serviceName, int timeout) {
        final List<SRVRecord> found = Collections.synchronizedList(new ArrayList<SRVRecord>());
        final DNSResolver resolver = sResolver;
        if (resolver != null) {
            Thread lookup = new Thread("SRV lookup " + serviceName) {
                @Override
                public void run() {
                    List<SRVRecord> records = resolver.lookupSRVRecords("_xmpp-client._tcp." + serviceName);
                    if (records != null) {
                        found.addAll(records);
                    }
                }
            };
            lookup.setDaemon(true);
            lookup.start();
            try {
                lookup.join(timeout);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        List<SRVRecord> addresses;
        synchronized (found) {
            addresses = new ArrayList<SRVRecord>(found);
        }
        Collections.sort(addresses);
        if (addresses.isEmpty()) {
            addresses.add(new SRVRecord(serviceName, DEFAULT_PORT, 0, 0));
        }
        return addresses;
    }

    /**
     * Verifies the server certificates against the platform's trust store, as Android does. On a
     * JVM that is the store named by the javax.net.ssl.trustStore properties, when they are set.
     */
    private void usePlatformTrustStore() {
        String path = System.getProperty("javax.net.ssl.trustStore");
        if (path != null) {
            setTruststorePath(path);
            setTruststoreType(System.getProperty("javax.net.ssl.trustStoreType", KeyStore.getDefaultType()));
            String password = System.getProperty("javax.net.ssl.trustStorePassword");
            if (password != null) {
                setTruststorePassword(password);
            }
        }
    }

    /**
     * The servers found for the domain, best first; the first is the one connected to unless
     * setHost names another.
     */
    public List<SRVRecord> getHostAddresses() {
        return Collections.unmodifiableList(hostAddresses);
    }

    /**
     * Points the connection at another server, e.g. the one a see-other-host stream error names:
     * "host", "host:port" or "[IPv6]:port". Without a port the current one is kept.
     */
    public void setHost(String hostAndPort) {
        String newHost = hostAndPort.trim();
        int newPort = port;
        int colon = newHost.lastIndexOf(':');
        boolean bracketed = newHost.startsWith("[");
        if (colon > 0 && (bracketed ? newHost.lastIndexOf(']') < colon : newHost.indexOf(':') == colon)) {
            try {
                newPort = Integer.parseInt(newHost.substring(colon + 1));
                newHost = newHost.substring(0, colon);
            } catch (NumberFormatException e) {
                // not a port: the whole text is the host
            }
        }
        if (bracketed && newHost.endsWith("]")) {
            newHost = newHost.substring(1, newHost.length() - 1);
        }
        host = newHost;
        port = newPort;
    }

    @Override
    public String getHost() {
        return host;
    }

    @Override
    public int getPort() {
        return port;
    }

    /**
     * With true, the server's certificate chain must be signed through, end at a root in the trust
     * store, name the XMPP domain and be in date; with false, none of this is checked.
     */
    public void setVerifyTlsCertChain(boolean verify) {
        setVerifyChainEnabled(verify);
        setVerifyRootCAEnabled(verify);
        setNotMatchingDomainCheckEnabled(verify);
        setExpiredCertificatesCheckEnabled(verify);
        setSelfSignedCertificateEnabled(!verify);
    }
}
