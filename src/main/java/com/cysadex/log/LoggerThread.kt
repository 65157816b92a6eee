/*
 * Runs LoggerTracker commits on one background thread, merging requests into a single pending
 * entry guarded by the shared lock. addTask records or upgrades that entry, starts the thread on
 * first use or wakes it, and can block until the entry is marked complete. run takes the entry
 * under the lock, commits outside it, then marks it complete and notifies waiters.
 */
package com.cysadex.log

class LoggerThread internal constructor(private val lock: Any) : Thread("Commit Log Thread") {
    private var nextTask: TaskEntry? = null

    enum class Task {
        LOW_PRIORITY,
        HIGH_PRIORITY
    }

    /**
     * complete is declared outside the constructor, so data-class equality ignores it; only run
     * sets it.
     */
    private data class TaskEntry(var task: Task) {
        var complete = false
    }

    fun addTask(newTask: Task, wait: Boolean) {
        synchronized(lock) {
            val task: TaskEntry

            // A high-priority request upgrades any pending entry rather than queuing another, so
            // several calls before a commit share one commit.
            if (newTask == Task.HIGH_PRIORITY) {
                if (nextTask == null) {
                    nextTask = TaskEntry(Task.HIGH_PRIORITY)
                } else {
                    nextTask!!.task = Task.HIGH_PRIORITY
                }

                priority = Thread.MAX_PRIORITY
            } else {
                // A low-priority request never downgrades a pending high-priority entry.
                if (nextTask == null) {
                    nextTask = TaskEntry(Task.LOW_PRIORITY)
                }
            }

            task = nextTask!!

            // start happens while holding the lock, so run cannot take the entry until this caller
            // waits or leaves.
            if (state == Thread.State.NEW) {
                start()
            } else {
                (lock as Object).notifyAll()
            }

            if (wait) {
                // Wait until the requested work has completed
                try {
                    // wait releases the lock so run can proceed; the loop also covers wakeups
                    // meant for other entries.
                    while (!task.complete) {
                        (lock as Object).wait()
                    }
                } catch (e: InterruptedException) {
                    log.exception("Interrupted waiting for task to complete: ", e)
                }

            }
        }
    }

    override fun run() {
        while (true) {
            var task: TaskEntry? = null

            try {
                synchronized(lock) {
                    // Wait for work to do and set priority to low
                    if (nextTask == null) {
                        priority = Thread.MIN_PRIORITY

                        while (nextTask == null) {
                            (lock as Object).wait(COMMIT_TIME_MS)
                        }
                    }

                    if (nextTask != null) {
                        if (nextTask!!.task == Task.LOW_PRIORITY) {
                            // Low priority work runs on a low priority thread
                            priority = Thread.MIN_PRIORITY
                        }
                    } else {
                        // Keep the thread on low priority
                        priority = Thread.MIN_PRIORITY
                    }

                    // Get the current task and clear the queue
                    task = nextTask
                    // Clearing before committing means requests arriving mid-commit create a new
                    // entry and cause another commit.
                    nextTask = null
                }

                val tracker = LoggerTracker.maybeGetInstance()

                // With no tracker the entry is still marked complete, so waiting callers are
                // released.
                if (tracker != null) {
                    tracker.commit()
                } else {
                    log.e("No logger tracker instance present")
                }

                synchronized(lock) {
                    if (task != null) {
                        // Indicate that the task is complete
                        task!!.complete = true
                        (lock as Object).notifyAll()
                    }
                }

            } catch (e: InterruptedException) {
                log.exception("Logging thread interrupted: ", e)
            }

        }
    }

    companion object {
        private val log = Logger(LoggerThread::class.java)

        private val COMMIT_TIME_MS = (1 * 60 * 60 * 1000).toLong() // 1 hr
    }
}
