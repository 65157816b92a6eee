package com.cysadex.engine

import android.content.ContentProviderOperation
import android.content.ContentResolver
import android.content.OperationApplicationException
import android.os.RemoteException
import android.provider.ContactsContract
import com.cysadex.log.Logger

/**
 * Utility class for grouping up a batch of contact updates into an API call.
 *
 * The batches we send to the provider are limited in size, so this class collects up a list of
 * operations, and either executes that list when maybeExecute finds the size over a specified
 * limit, or waits until execute is explicitly called and then applies the batch.
 *
 * Failures to apply the operations (OperationApplicationException or RemoteException) are not
 * fatal; in these cases we log and continue.
 */
class BatchOperation @JvmOverloads constructor(
        private val resolver: ContentResolver,
        private val name: String,
        private val batchSize: Int = 400
) {

    private val operations = ArrayList<ContentProviderOperation>()

    fun size() = operations.size

    /**
     * Add the given operation to the batch.
     * @param contentProviderOperation
     */
    fun add(contentProviderOperation: ContentProviderOperation) {
        operations.add(contentProviderOperation)
    }

    fun maybeExecute() {
        // The check is strictly greater than. With the default 400 and a call after each add, the
        // batch is flushed when the 401st operation is pending.
        if (operations.size > batchSize) {
            execute()
        }
    }

    /**
     * If we have been gathering a batch of operations, send this to the content provider.
     * A no-op if there is no update gathering going on.
     * May be called explicitly to complete a batch that is smaller than the batch size.
     */
    fun execute() {
        log.v("execute")

        // An empty list returns without calling applyBatch, so calling execute again after a flush
        // does nothing.
        if (operations.isNotEmpty()) {
            log.d("Update $name data ${operations.size} operations")
            try {
                resolver.applyBatch(ContactsContract.AUTHORITY, operations)
                log.i("Update ${operations.size} $name data succeeded")
            } catch (oae: OperationApplicationException) {
                log.exception("Store ${operations.size} $name data failed", oae)
            } catch (re: RemoteException) {
                log.exception("Store ${operations.size} $name data failed", re)
            }

            // The list is cleared whether the batch succeeded or failed. Failed operations are
            // dropped, not retried by the next execute.
            operations.clear()
        }
    }

    companion object {
        private val log = Logger(BatchOperation::class.java)
    }
}
