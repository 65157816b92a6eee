package org.jivesoftware.smack.log;

/**
 * The manager for loggers.
 */
public class LoggingManager {

    /**
     * By default every call gets a new console logger; replace this through setLoggingFactory.
     */
    private static LoggingFactory sLoggingFactory = new LoggingFactory() {

        @Override
        public SmackLogger getLogger(Class<?> clazz) {
            return new DefaultSmackLogger();
        }
    };

	/**
	 * warn, error and fatal go to standard error, while info and debug go to standard output. The
	 * Throwable overloads need a non-null t.
	 */
	private final static class DefaultSmackLogger implements SmackLogger {

        @Override
        public void warn(Object message, Throwable t) {
            System.err.println(message);
            t.printStackTrace(System.err);
        }

        @Override
        public void warn(Object message) {
            System.err.println(message);
        }

        @Override
        public void info(Object message, Throwable t) {
            System.out.println(message);
            t.printStackTrace(System.out);
        }

        @Override
        public void info(Object message) {
            System.out.println(message);
        }

        @Override
        public void fatal(Object message, Throwable t) {
            System.err.println(message);
            t.printStackTrace(System.err);
        }

        @Override
        public void fatal(Object message) {
            System.err.println(message);
        }

        @Override
        public void error(Object message, Throwable t) {
            System.err.println(message);
            t.printStackTrace(System.err);
        }

        @Override
        public void error(Object message) {
            System.err.println(message);
        }

        @Override
        public void debug(Object message, Throwable t) {
            System.out.println(message);
            t.printStackTrace(System.out);
        }

        @Override
        public void debug(Object message) {
            System.out.println(message);
        }

	}

	/**
	 * Sets the delegate LoggingFactory instance to which all requests for
	 * loggers will be forwarded.
	 * 
	 * @param factory
	 *            the LoggingFactory instance.
	 */
	public static void setLoggingFactory(LoggingFactory factory) {
	    // Loggers already handed out keep the old factory. Classes that store a logger in a static
	    // field when loaded only see the new factory if loaded after this call. A null factory
	    // makes getLogger throw NullPointerException.
	    sLoggingFactory = factory;
	}

	/**
	 * Returns a logger instance for the specified class.
	 * 
	 * @param clazz
	 *            the specified class.
	 * @return a logger instance for the specified class.
	 */
	public static SmackLogger getLogger(Class<?> clazz) {
		return sLoggingFactory.getLogger(clazz);
	}
}
