package com.cysadex.engine.notifications

import android.app.Notification

import com.cysadex.engine.EngineContext
import com.cysadex.engine.MailboxDBAdapter
import com.cysadex.log.Logger

/**
 * This abstract class is extended by notification trackers, for assembling
 * and managing new notifications.
 *
 * It contains methods to manage asynchronous evaluation tasks spawned by a
 * notification tracker.  When a task's work is complete, the task
 * calls [disposeEvaluationTask], indicating that the
 * notification may now be safely assembled.
 * Only the most recent asynchronous task is of interest for assembly.
 * Previously scheduled tasks are cancelled with [setEvaluationTask]
 * and their completion is ignored.
 *
 * @param context The EngineContext instance used to access the MailboxDBAdapter, and
 * indirectly, the database.
 */
abstract class AbstractNotificationTracker(protected val context: EngineContext) {
    protected val db: MailboxDBAdapter = context.db
    
    /**
     * If notifications are showing that this tracker has created and sent, this
     * value should be true. If assembly is in progress or assembly fails, the
     * value should be false.
     */
    protected var sendNotification = false

    /**
     * Only subclasses assign it; it may be null before any assembly has run.
     */
    var notification: Notification? = null
        protected set

    private var task: EvaluateNotificationTask? = null
    /**
     * Holds -1 until a subclass assigns a mailbox.
     */
    protected var mailboxId = -1L

    /**
     * Guards task so that replacing it and disposing it cannot interleave across threads.
     */
    private val taskLock = Object()

    /**
     * The tag, ID, and category of notifications created by this tracker.
     */
    abstract val id: NotificationID

    fun shouldSend(): Boolean = sendNotification
    
    /**
     * Asynchronous tasks will prefer the last value set by this method to be
     * assembled into the notification.  A new task will cancel any previous
     * tasks started through this method, ensuring that only the most recent
     * result is used. Running Tasks cannot be interrupted.
     *
     * @param newTask    This new task which should be considered the most recent.
     */
    fun setEvaluationTask(newTask: EvaluateNotificationTask) {
        synchronized(taskLock) {
            // Passing false lets a task that is already running finish. Its later dispose call is
            // ignored because it no longer matches task.
            task?.cancel(false)
            task = newTask
            return
        }
    }

    /**
     * This method is used by tasks to acknowledge their completion.
     *
     * @param disposeTask    The task to dispose. If the provided task is not
     * the most recent created by [setEvaluationTask], it will
     * be ignored.
     */
    fun disposeEvaluationTask(disposeTask: EvaluateNotificationTask) {
        synchronized(taskLock) {
            // Clears only when the caller is still the current task, so a stale task that finishes
            // late cannot drop a newer one.
            if (task == disposeTask) task = null
            return
        }
    }


    /**
     * This method is responsible for constructing and sending a notification.
     */
    abstract fun evaluate()

    abstract fun updateMailboxId(oldId: Long, newId: Long)

    companion object {
        protected val log = Logger(AbstractNotificationTracker::class.java)
    }
}
