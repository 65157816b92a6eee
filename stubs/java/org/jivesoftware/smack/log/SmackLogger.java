// Stand-in for the Smack fork's org.jivesoftware.smack.log.SmackLogger (not in Smack 3.2.1): the
// logger interface that the app's LoggingManager hands out and AndroidSmackLogger implements.
package org.jivesoftware.smack.log;

public interface SmackLogger {

    void debug(Object message);

    void debug(Object message, Throwable t);

    void info(Object message);

    void info(Object message, Throwable t);

    void warn(Object message);

    void warn(Object message, Throwable t);

    void error(Object message);

    void error(Object message, Throwable t);

    void fatal(Object message);

    void fatal(Object message, Throwable t);
}
