package org.jivesoftware.smack.log;

/**
 * Interface implemented by the delegate LoggingFactory instances and used by the
 * managed LoggingManager.
 */
public interface LoggingFactory {

    /**
     * Returns a logger instance for the specified class.
     *
     * @param clazz
     *            the specified class.
     * @return a logger instance for the specified class.
     */
    SmackLogger getLogger(Class<?> clazz);

}
