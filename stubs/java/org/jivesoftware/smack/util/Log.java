// Stand-in for the Smack fork's org.jivesoftware.smack.util.Log (not in Smack 3.2.1): a sink for one
// log line made of the given objects, implemented by the app's RollingLogFile.
package org.jivesoftware.smack.util;

public interface Log {

    void log(Object... objects);
}
