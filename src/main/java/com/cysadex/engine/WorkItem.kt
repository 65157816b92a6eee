/*
 * Runs one mailbox sync step when its bit is set in a sync-flags word, and returns the updated
 * word for the caller to pass on. run checks for thread interruption and for the item's own flag,
 * calls reallyRun, then ORs in nextFlags. reallyRun wraps doWork between two category-count
 * updates and turns failures into TryLaterException, RetryNowException, InterruptedIOException or
 * changed flags. The per-category counters live in the shared WorkRequestManager and are changed
 * under a lock on that array. Each change is broadcast locally so listeners see which categories
 * are busy.
 */
package com.cysadex.engine

import android.content.Context
import android.content.Intent

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.cysadex.engine.notifications.ErrorsIntent
import com.cysadex.log.Logger
import com.cysadex.util.Strings

import java.io.IOException
import java.io.InterruptedIOException
import java.net.SocketTimeoutException
import java.util.EnumSet

import org.apache.http.NoHttpResponseException

// A unit of work for one mailbox, run when its flag is set in the sync flags.
//
// WorkItems encapsulate their own error handling and turn more generic failures into
// TryLater/RetryNow exceptions for their caller.
abstract class WorkItem(
        parameters: WorkItemParameters,
        protected val name: String,
        protected val flag: Long,           // Work item execution flag
        private val nextFlags: Long) {

    protected val log = Logger(name, null)
    protected val mailboxId = parameters.mailboxId
    protected val mailboxNumber = parameters.mailboxNumber
    protected val context = parameters.context
    /**
     * Shared by all items of the mailbox thread, so its categoriesInProgressCount array is state
     * that concurrent work items change together.
     */
    protected val workRequestManager: WorkRequestManager = parameters.mailboxSyncThread.workRequestManager
    protected val mailboxSyncThread = parameters.mailboxSyncThread

    /**
     * The returned bits are ORed into the result after this item's own flag is cleared.
     */
    @Throws(IOException::class, VVMException::class)
    abstract fun doWork(): Long
    /**
     * Read once before and once after doWork, so it should return the same set both times for the
     * counts to balance.
     */
    abstract fun getCategories(): EnumSet<WorkItemCategories>

    // Runs the work and maps its failures onto the flags to run next or onto
    // scheduling exceptions.
    @Throws(TryLaterException::class, RetryNowException::class, InterruptedIOException::class,
            VVMBadCredentialsException::class, ResyncException::class, VVMRequestIncompleteException::class)
    protected open fun reallyRun(flags: Long): Long {

        var result = flags
        var addedFlags: Long = 0

        // Catch order matters: SocketTimeoutException is a subclass of InterruptedIOException and
        // NoHttpResponseException of IOException, so each must come before its parent. The
        // VVMException subtypes must likewise come before the final VVMException catch.
        try {
            addedFlags = trackAndDoWork()
        } catch (e: SocketTimeoutException) {
            log.e("Socket timeout")
            ErrorsIntent.get().raiseEASError(context as Context, mailboxId, mailboxNumber, e)
            throw TryLaterException()

        } catch (e: InterruptedIOException) {
            log.exception("interrupted IO", e)
            throw e

        } catch (e: NoHttpResponseException) {
            log.i("COMET interrupted ? NoHttpResponseException")
            throw InterruptedIOException()

        } catch (e: IOException) {
            // IOExceptions can represent server problems as well as network problems.
            logIOException(e)
            throw TryLaterException()

        } catch (e: VVMDataCorruptException) {
            // This overload always throws TryLaterException, so control never reaches the final
            // return.
            processException(e)

        } catch (e: VVMBadCredentialsException) {
            log.w("PIN/password/Token no good")
            throw e

        } catch (e: VVMLoginRetryExceededException) {
            // Treat too many logins as a login failure
            log.w("Login retry limit exceeded")
            throw VVMBadCredentialsException()

        } catch (e: VVMRequestIncompleteException) {
            // Handled in run()
            throw e

        } catch (e: VVMSessionExpiredException) {
            // Returning here skips clearing this item's flag, so the item stays selected in the
            // returned word unless the overload throws.
            return processException(e, result)

        } catch (e: VVMCacheFullException) {
            // Stop fetching message bodies
            log.i("Cache full")
            // Falls through to the normal return with addedFlags at 0. For example, flags 0x6 with
            // flag 0x2 gives 0x6 and not 0x4 = 0x2, then 0x2 and not 0x2 = 0x0.
            result = result and WorkItemFlags.GET_BODIES.inv()

        } catch (e: VVMMaybeUpgradeException) {
            log.e("Need to upgrade application")
            // No rethrow, so the item counts as finished and its flag is cleared below.
            ErrorsIntent.get().raiseOutOfDateError(context as Context, mailboxId, mailboxNumber)

        } catch (e: VVMException) {
            processException(e)
        }

        log.d("Finished work item, removing flag $flag, adding $addedFlags")

        // Kotlin infix and/or evaluate left to right. For example, result 0x13, flag 0x10 and
        // added 0x4 gives 0x03 or 0x4 = 0x07.
        return result and flag.inv() or addedFlags
    }

    @Throws(IOException::class, VVMException::class)
    private fun trackAndDoWork(): Long {
        var returnValue: Long = 0
        updateCategoryCountAndBroadcast(true)
        try {
            returnValue = doWork()
        } finally {
            // The decrement runs in finally, so counts fall back even when doWork throws.
            updateCategoryCountAndBroadcast(false)
        }
        return returnValue
    }

    private fun updateCategoryCountAndBroadcast(isStarting: Boolean) {
        // Locks the counter array itself, so increments, decrements and the status snapshot from
        // different items do not interleave.
        synchronized(workRequestManager.categoriesInProgressCount) {
            // Every slot is filled by the loop below, so no null reaches the CSV.
            val categoryWorkStatus = arrayOfNulls<Boolean>(NUM_CATEGORIES)
            for (category in getCategories()) {
                if (isStarting) {
                    log.d("Starting WorkItem in " + category + " - increase category counts")
                    category.increaseProgressCountByOne(workRequestManager)
                } else {
                    log.d("Finishing WorkItem in " + category + " - decrease category counts")
                    category.decreaseProgressCountByOne(workRequestManager)
                }
            }
            // Status covers every category, not just this item's, because another item may still
            // hold a count above zero.
            for (category in WorkItemCategories.values()) {
                if (category.getInProgressCount(workRequestManager) == 0) {
                    log.v("Not doing work in category $category")
                    categoryWorkStatus[category.ordinal] = false
                } else {
                    log.d("Doing work in category $category")
                    categoryWorkStatus[category.ordinal] = true
                }
            }
            val doingWorkIntent = formDoingWorkIntent(categoryWorkStatus)
            // Sent locally, where the in-app receivers (loading spinners) listen for it.
            LocalBroadcastManager.getInstance(context as Context).sendBroadcast(doingWorkIntent)
        }
    }

    private fun formDoingWorkIntent(categoriesWorkStatus: Array<Boolean?>): Intent {
        // Values appear in enum ordinal order, so receivers map positions to WorkItemCategories.
        val categoriesWorkStatusCsv = Strings.convertArrayToCommaDelimitedString(categoriesWorkStatus)
        val intent = Intent()
        intent.action = "com.cysadex.cp.Cable_Bahamas_Ltd_5126.DOING_WORK"
        intent.putExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.MailboxId", mailboxId)
        intent.putExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.WorkItemCategories", categoriesWorkStatusCsv)
        return intent
    }

    protected fun logIOException(e: IOException) {

        log.e("IO exception", e)

        // If the thread was interrupted then don't report the exception
        if (!Thread.interrupted()) {
            // Thread.interrupted() in the condition above clears the interrupt status as it reads
            // it, so an interrupted thread skips the report and later checks no longer see the
            // interrupt.
            ErrorsIntent.get().raiseEASError(context as Context, mailboxId, mailboxNumber, e)
        }
    }

    @Throws(TryLaterException::class)
    protected fun processException(e: VVMDataCorruptException) {
        log.exception("Corrupt data exception", e)
        ErrorsIntent.get().raiseEASError(context as Context, mailboxId, mailboxNumber, e)

        workRequestManager.getSession()
                .logout(e.session,
                        "JSON Error",
                        "Work Item", name,
                        "Type", e.javaClass.simpleName,
                        "Type", e.message)

        throw TryLaterException()
    }

    @Throws(RetryNowException::class)
    protected fun processException(e: VVMSessionExpiredException, flags: Long): Long {

        log.i("Handling session expired exception")
        val syncFlags = e.syncFlags
        // Zero means the thrower set no extra flags with setSyncFlags.
        if (syncFlags == 0L) {
            log.i("Session expiry exception and no new flags, killing session")

            workRequestManager.getSession()
                    .logout(e.session, "Session Expired",
                            "Work Item", name,
                            "Type", e.javaClass.simpleName,
                            "Type", e.message)

            // Rerun immediately with a new session.
            throw RetryNowException()
        } else {
            // This code route only takes over when the session exception has extra flags set.
            log.i("Session expiry exception says to respin with new flags")
            // The item's own flag is still set in flags, so it is selected again together with the
            // added bits.
            return flags or syncFlags
        }
    }

    // Fallback for any other VVMException.
    @Throws(TryLaterException::class)
    protected open fun processException(e: VVMException) {
        log.exception("Generic VVM exception", e)
        ErrorsIntent.get().raiseEASError(context as Context, mailboxId, mailboxNumber, e)
        throw TryLaterException()
    }

    @Throws(VVMBadCredentialsException::class, RetryNowException::class, TryLaterException::class,
            InterruptedIOException::class, ResyncException::class)
    open fun run(flags: Long): Long {
        var returnFlags = flags
        // Thread.interrupted() also clears the interrupt status, so the flag is consumed here.
        if (Thread.interrupted()) {
            log.i("Thread was interrupted")
            throw InterruptedIOException()
        }

        // When the bit is absent the input is returned unchanged and nextFlags are not added.
        if (returnFlags and flag != 0L) {
            log.d("Run")
            try {
                returnFlags = reallyRun(returnFlags)
            } catch (vre: VVMRequestIncompleteException) {
                // Add the flags but otherwise treat it as a success.
                val syncFlags = vre.syncFlags
                log.w("Request failed but continuing with the loop with flags: $syncFlags")
                // returnFlags still holds the input, including this item's flag, so the item
                // remains selected. For example, input 0x2 with flag 0x2 and syncFlags 0x4 gives
                // 0x6.
                returnFlags = returnFlags or syncFlags
            }

            // Always add the next flags
            log.d("Adding preconfigured next flags $nextFlags")
            // Added after a normal return, a session-expiry respin or an incomplete request, but
            // not when an exception propagates out of reallyRun.
            returnFlags = returnFlags or nextFlags
        }

        return returnFlags
    }

    companion object {
        @JvmField
        val NUM_CATEGORIES = WorkItemCategories.values().size
    }
}
