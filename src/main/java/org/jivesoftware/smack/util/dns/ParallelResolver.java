/*
 * Implements dnsjava's Resolver by sending each query to a primary and a backup resolver at the
 * same time and answering with the first response judged useful. Each query gets its own
 * ResultHandler, which records both resolvers' replies or exceptions under its monitor. send waits
 * for that handler with a 30-second limit, while sendAsync passes the chosen outcome to the
 * caller's listener. Configuration setters forward to both resolvers so that they behave alike.
 */
package org.jivesoftware.smack.util.dns;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.List;

import org.jivesoftware.smack.log.LoggingManager;
import org.jivesoftware.smack.log.SmackLogger;
import org.xbill.DNS.ExtendedResolver;
import org.xbill.DNS.Message;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.Record;
import org.xbill.DNS.Resolver;
import org.xbill.DNS.ResolverListener;
import org.xbill.DNS.Section;
import org.xbill.DNS.SimpleResolver;
import org.xbill.DNS.TSIG;
import org.xbill.DNS.Type;

public class ParallelResolver implements Resolver {

    private static SmackLogger logger =
        LoggingManager.getLogger(ParallelResolver.class);

    private final Resolver mPrimary;
    private final Resolver mBackup;

    private static final long TIMEOUT = 30000;

    /**
     * The backup is an ExtendedResolver over two fixed server addresses. If either address fails
     * to resolve, the primary is reused as the backup, so each query is then sent to it twice.
     */
    ParallelResolver(Resolver primary) {
        mPrimary = primary;

        Resolver backup;
        try {
            ExtendedResolver backup0 = new ExtendedResolver();
            backup0.addResolver(new SimpleResolver("8.8.8.8"));
            backup0.addResolver(new SimpleResolver("8.8.4.4"));
            backup = backup0;
        } catch (UnknownHostException ex) {
            logger.error("Failed to add Google Public DNS Resolvers", ex);
            backup = mPrimary;
        }
        mBackup = backup;
    }

    /**
     * Decides whether a reply may end the race early. Null replies never do, and NXDOMAIN is
     * rejected before the record check, even when it carries authority records. A reply with any
     * answer, authority or additional record is accepted. An empty NOERROR reply is accepted only
     * for AAAA or NAPTR questions.
     */
    private boolean isResponseGood(Message response) {

        if (response == null) {
            return false;
        }

        if (response.getRcode() == Rcode.NXDOMAIN) {
            logger.info("Received response with NXDOMAIN: " + response);
            return false;
        }

        Record[] answers = response.getSectionArray(Section.ANSWER);
        Record[] authorities = response.getSectionArray(Section.AUTHORITY);
        Record[] additionals = response.getSectionArray(Section.ADDITIONAL);

        if (((answers != null) && (answers.length > 0)) ||
            ((authorities != null) && (authorities.length > 0)) ||
            ((additionals != null) && (additionals.length > 0))) {
            logger.info("Received response with records: " + response);
            return true;
        }

        if (response.getRcode() == Rcode.NOERROR &&
            ((response.getQuestion().getType() == Type.AAAA) ||
             (response.getQuestion().getType() == Type.NAPTR))) {
            logger.info("Received response with no record for AAAA or NAPTR: " + response);
            return true;
        }

        logger.info("Received response with no records: " + response);
        return false;
    }

    private class ResultHandler implements ResolverListener {

        private final Message mRequest;
        private final ResolverListener mListener;
        /**
         * Set once a resolver has reported either a message or an exception; when both are true,
         * no more callbacks are awaited.
         */
        private boolean mPrimaryResult = false;
        private boolean mBackupResult = false;
        /**
         * Token returned to sendAsync callers and passed back in listener callbacks. It stays null
         * for synchronous queries, which have no listener.
         */
        private Object mId;
        private Object mPrimaryId;
        private Message mPrimaryMessage;
        private Exception mPrimaryException;
        private Object mBackupId;
        private Message mBackupMessage;
        private Exception mBackupException;
        private Message mMessage;

        public ResultHandler(Message request) {
            this(request, null);
        }

        public ResultHandler(Message request, ResolverListener listener) {
            mRequest = request;
            mListener = listener;
        }

        /**
         * Finished as soon as one reply has passed isResponseGood, or when both resolvers have
         * reported, even if neither reply was good.
         */
        private boolean done() {
            return (mMessage != null) || (mPrimaryResult && mBackupResult);
        }

        @Override
        public synchronized void handleException(Object id, Exception e) {
            // An identity comparison against the tokens returned by sendAsync tells which resolver
            // a callback belongs to. The methods that store those tokens hold this monitor, so a
            // callback that arrives early waits until they are set.
            if (mPrimaryId == id) {
                logger.info("Received exception from primary resolver", e);
                mPrimaryException = e;
                mPrimaryResult = true;
            } else if (mBackupId == id) {
                logger.info("Received exception from backup resolver", e);
                mBackupException = e;
                mBackupResult = true;
            } else {
                logger.error("Unexpected exception while querying resolvers with id: " + id, e);
            }
            finish();
        }

        @Override
        public synchronized void receiveMessage(Object id, Message m) {
            if (mPrimaryId == id) {
                mPrimaryMessage = m;
                mPrimaryResult = true;
                logger.info("Received response from primary resolver: " + m);
                if (isResponseGood(m)) {
                    mMessage = m;
                }
            } else if (mBackupId == id) {
                mBackupMessage = m;
                mBackupResult = true;
                logger.info("Received response from backup resolver: " + m);
                if (isResponseGood(m)) {
                    mMessage = m;
                }
            } else {
                logger.error("Unexpected response while querying resolvers with id: " + id +
                            " message: " + m);
            }
            finish();
        }

        private void finish() {
            if (done()) {
                // Wakes resolveSync, which waits on this object.
                notifyAll();
                // The outcome is chosen in order: the good reply, then the primary's reply, then
                // the backup's reply, then the primary's exception, then the backup's exception.
                // For example, an NXDOMAIN from the primary followed by an exception from the
                // backup delivers the NXDOMAIN message.
                if (mListener != null) {
                    if (mMessage != null) {
                        mListener.receiveMessage(mId, mMessage);
                    } else if (mPrimaryMessage != null) {
                        mListener.receiveMessage(mId, mPrimaryMessage);
                    } else if (mBackupMessage != null) {
                        mListener.receiveMessage(mId, mBackupMessage);
                    } else if (mPrimaryException != null) {
                        mListener.handleException(mId, mPrimaryException);
                    } else if (mBackupException != null) {
                        mListener.handleException(mId, mBackupException);
                    }
                }
            }
        }

        public synchronized Object resolveAsync() {
            logger.info("Requesting " + mRequest + " from resolvers asynchronously");
            mId = new Object();
            // Both queries go out before the monitor is released, so no callback can be processed
            // while its id is still unset.
            mPrimaryId = mPrimary.sendAsync(mRequest, this);
            mBackupId = mBackup.sendAsync(mRequest, this);
            return mId;
        }

        public synchronized Message resolveSync() throws IOException {
            logger.info("Requesting " + mRequest + " from resolvers synchronously");
            mPrimaryId = mPrimary.sendAsync(mRequest, this);
            mBackupId = mBackup.sendAsync(mRequest, this);
            long now = System.currentTimeMillis();
            long timeLimit = now + TIMEOUT;
            // Loops because wait can return on notifyAll before done() is true, or spuriously. The
            // deadline is fixed once: starting at 1000 ms it is 31000, and each wait covers the
            // remaining time plus 5 ms.
            while (!done() && now < timeLimit) {
                long delta = timeLimit - now;
                // Compensate in case wait() cuts a few milliseconds short of TIMEOUT
                long fudge = 5;
                try {
                    wait(delta + fudge);
                } catch (InterruptedException e) {
                    logger.error("Interrupted while querying resolvers", e);
                    // Interruption is reported as an IOException, the only checked exception send
                    // may throw.
                    throw new IOException(e);
                }
                now = System.currentTimeMillis();
            }
            // Same priority as finish(). If the deadline passes after one resolver replied without
            // a good answer, that reply is still returned rather than a timeout.
            if (mMessage != null) {
                return mMessage;
            } else if (mPrimaryMessage != null) {
                return mPrimaryMessage;
            } else if (mBackupMessage != null) {
                return mBackupMessage;
            } else if (mPrimaryException != null) {
                throw new IOException(mPrimaryException);
            } else if (mBackupException != null) {
                throw new IOException(mBackupException);
            } else {
                // Reached only when neither resolver reported anything before the deadline.
                logger.error("Timed out while querying resolvers");
                throw new IOException("Timeout occurred");
            }
        }
    }

    @Override
    public Message send(Message query) throws IOException {
        ResultHandler h = new ResultHandler(query);
        return h.resolveSync();
    }

    @Override
    public Object sendAsync(Message query, ResolverListener listener) {
        ResultHandler h = new ResultHandler(query, listener);
        return h.resolveAsync();
    }

    /**
     * Each setter below applies its option to both resolvers; when the primary doubles as the
     * backup, it receives the option twice.
     */
    @Override
    public void setEDNS(int level) {
        mPrimary.setEDNS(level);
        mBackup.setEDNS(level);
    }

    @Override
    public void setEDNS(int level, int payloadSize, int flags, List options) {
        mPrimary.setEDNS(level, payloadSize, flags, options);
        mBackup.setEDNS(level, payloadSize, flags, options);
    }

    @Override
    public void setIgnoreTruncation(boolean flag) {
        mPrimary.setIgnoreTruncation(flag);
        mBackup.setIgnoreTruncation(flag);
    }

    @Override
    public void setPort(int port) {
        mPrimary.setPort(port);
        mBackup.setPort(port);
    }

    @Override
    public void setTCP(boolean flag) {
        mPrimary.setTCP(flag);
        mBackup.setTCP(flag);
    }

    @Override
    public void setTSIGKey(TSIG key) {
        mPrimary.setTSIGKey(key);
        mBackup.setTSIGKey(key);
    }

    @Override
    public void setTimeout(int secs) {
        mPrimary.setTimeout(secs);
        mBackup.setTimeout(secs);
    }

    @Override
    public void setTimeout(int secs, int msecs) {
        mPrimary.setTimeout(secs, msecs);
        mBackup.setTimeout(secs, msecs);
    }
}
