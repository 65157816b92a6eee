// Stand-in for Smack 3.3's org.jivesoftware.smack.util.dns.SRVRecord (not in Smack 3.2.1): one DNS
// SRV answer (target host, port, priority, weight) as built by the app's DNSJavaResolver.
package org.jivesoftware.smack.util.dns;

public class SRVRecord implements Comparable<SRVRecord> {

    private final String fqdn;
    private final int port;
    private final int priority;
    private final int weight;

    /**
     * @throws IllegalArgumentException for an empty host or a value outside 0..65535
     */
    public SRVRecord(String fqdn, int port, int priority, int weight) {
        if (fqdn == null || fqdn.length() == 0) {
            throw new IllegalArgumentException("SRV target must not be empty");
        }
        if (port < 0 || port > 65535) {
            throw new IllegalArgumentException("SRV port out of range: " + port);
        }
        if (priority < 0 || priority > 65535) {
            throw new IllegalArgumentException("SRV priority out of range: " + priority);
        }
        if (weight < 0 || weight > 65535) {
            throw new IllegalArgumentException("SRV weight out of range: " + weight);
        }
        // DNS names come with a trailing dot, which a socket address does not want.
        this.fqdn = fqdn.endsWith(".") ? fqdn.substring(0, fqdn.length() - 1) : fqdn;
        this.port = port;
        this.priority = priority;
        this.weight = weight;
    }

    public String getFQDN() {
        return fqdn;
    }

    public int getPort() {
        return port;
    }

    public int getPriority() {
        return priority;
    }

    public int getWeight() {
        return weight;
    }

    /**
     * Lower priority first; within one priority, the heavier weight first.
     */
    @Override
    public int compareTo(SRVRecord other) {
        if (priority != other.priority) {
            return priority < other.priority ? -1 : 1;
        }
        return other.weight < weight ? -1 : (other.weight == weight ? 0 : 1);
    }

    @Override
    public String toString() {
        return fqdn + ":" + port;
    }
}
