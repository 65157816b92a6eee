/*
 * Looks up SRV records with the dnsjava library and converts them to the package's own SRVRecord
 * type, querying through a ParallelResolver built around the default resolver. A single instance
 * is created lazily by getInstance. Loading the class first tries to turn off JVM address caching.
 */
package org.jivesoftware.smack.util.dns;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.log.LoggingManager;
import org.jivesoftware.smack.log.SmackLogger;
import org.xbill.DNS.Cache;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.Record;
import org.xbill.DNS.Type;

public class DNSJavaResolver extends DNSResolver {

    private static DNSJavaResolver instance = null;

    private static SmackLogger logger =
        LoggingManager.getLogger(DNSJavaResolver.class);

    static {
        // Try to disable caching of DNS results
        try {
            // A TTL of zero for positive and negative results stops answers being served from the
            // address cache; a SecurityException in a restricted environment is only logged.
            System.setProperty("network.address.cache.ttl", "0");
            System.setProperty("network.address.cache.negative.ttl", "0");
        } catch (Exception e) {
            logger.error("Failed to clear configured Android TTL", e);
        }
    }

    public static DNSResolver getInstance() {
        if (instance == null) {
            instance = new DNSJavaResolver();
        }
        return instance;
    }

    @Override
    public List<SRVRecord> lookupSRVRecords(String name) {
        List<SRVRecord> answers = new ArrayList<SRVRecord>();

        try {
            Lookup lookup = new Lookup(name, Type.SRV);
            lookup.setResolver(new ParallelResolver(Lookup.getDefaultResolver()));
            // A new empty Cache per call keeps dnsjava from reusing answers between lookups.
            lookup.setCache(new Cache());
            Record records[] = lookup.run();

            logger.info((records == null ? 0 : records.length) + " SRV records found");
            // A null result from run() gives an empty list.
            if (records == null) return answers;

            for (Record rec : records) {
                org.xbill.DNS.SRVRecord record = (org.xbill.DNS.SRVRecord) rec;
                if (record != null && record.getTarget() != null) {
                    String host = record.getTarget().toString();
                    int port = record.getPort();
                    int priority = record.getPriority();
                    int weight = record.getWeight();
                    SRVRecord answer;
                    // A record rejected by the SRVRecord constructor is skipped, and the remaining
                    // records are still returned.
                    try {
                        answer = new SRVRecord(host, port, priority, weight);
                    } catch (Exception ex) {
                        logger.warn("Bad SRV record " + ex);
                        continue;
                    }
                    answers.add(answer);
                }
            }
        } catch (Exception ex) {
            // Any other failure, including a non-SRV record failing the cast, ends the loop and
            // returns the records gathered so far.
            logger.warn("DNS lookup failed with " + ex);
        }

        return answers;
    }

}
