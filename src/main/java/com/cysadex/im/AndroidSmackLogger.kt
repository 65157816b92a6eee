package com.cysadex.im

import android.util.Log

import com.cysadex.log.Logger

import org.jivesoftware.smack.log.SmackLogger

/**
 * Adapter class for the Smack logging module. This class creates an instance
 * of our Android logger class, and adapts the interface.
 * <p/>
 * See [com.cysadex.log.Logger]
 */
class AndroidSmackLogger(clazz: Class<*>) : SmackLogger {

    private val logger: Logger = Logger(clazz)

    override fun debug(msg: Any) {
        logger.d(msg)
    }

    /**
     * With a Throwable, its stack trace goes in as a second argument instead of being appended to
     * msg.
     */
    override fun debug(msg: Any, t: Throwable) {
        logger.d(msg, Log.getStackTraceString(t))
    }

    override fun info(msg: Any) {
        logger.i(msg)
    }

    override fun info(msg: Any, t: Throwable) {
        logger.i(msg, Log.getStackTraceString(t))
    }

    override fun warn(msg: Any) {
        logger.w(msg)
    }

    override fun warn(msg: Any, t: Throwable) {
        logger.w(msg, Log.getStackTraceString(t))
    }

    override fun error(msg: Any) {
        logger.e(msg)
    }

    override fun error(msg: Any, t: Throwable) {
        logger.e(msg, Log.getStackTraceString(t))
    }

    /**
     * There is no separate fatal path; both fatal overloads log at error level.
     */
    override fun fatal(msg: Any) {
        logger.e(msg)
    }

    override fun fatal(msg: Any, t: Throwable) {
        // Only this overload converts msg to a String before passing it on.
        logger.e(msg.toString(), Log.getStackTraceString(t))
    }

}
