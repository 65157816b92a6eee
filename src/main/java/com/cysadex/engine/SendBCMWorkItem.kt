/*
 * Sends the pending call manager change held in the work request manager's changeBCMData to the
 * server, and reports the result through that data's callback. Do not disturb, unconditional call
 * forwarding and FMFM each join one batch only when the user subscribes to the service and its
 * send indication accepts the data. The whole batch goes out in a single post, and failures are
 * caught and turned into localized messages rather than thrown.
 */
package com.cysadex.engine

import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R
import java.io.IOException
import java.util.ArrayList
import java.util.EnumSet

class SendBCMWorkItem(parameters: WorkItemParameters, name: String, repeatMs: Long) :
        WorkItem(parameters, name, repeatMs, 0) {
    
    private val changeBCMData = workRequestManager.changeBCMData
    private val categories = EnumSet.of(WorkItemCategories.CALL_MANAGER)!!

    /**
     * Main event processing method.
     */
    @Throws(IOException::class, VVMException::class)
    override fun doWork(): Long {
        mailboxSyncThread.log.i("Change BCM running")
        // The lock on changeBCMData is held for the whole send, so the callback and the data are
        // read and used under one lock.
        synchronized<Unit>(changeBCMData) {
            val callback = changeBCMData.callback
            try {
                val serviceIndications = ArrayList<ServiceIndicationToSend>()

                if (mailboxSyncThread.siSubscriberDoNotDisturb.isSubscribed) {
                    if (mailboxSyncThread.siSendSubscriberDoNotDisturb.setBCMData(changeBCMData)) {
                        serviceIndications.add(mailboxSyncThread.siSendSubscriberDoNotDisturb)
                    }
                }

                if (mailboxSyncThread.siSubscriberUncondCallForw.isSubscribed) {
                    if (mailboxSyncThread.siSendSubscriberUCF.setBCMData(changeBCMData)) {
                        serviceIndications.add(mailboxSyncThread.siSendSubscriberUCF)
                    }
                }

                if (mailboxSyncThread.siSubscriberFMFM.isSubscribed) {
                    if (mailboxSyncThread.siSendSubscriberFMFM.setBCMData(changeBCMData)) {
                        serviceIndications.add(mailboxSyncThread.siSendSubscriberFMFM)
                    }
                }

                // When no service qualifies, nothing is posted, yet onSuccess is still called.
                if (!serviceIndications.isEmpty()) {
                    mailboxSyncThread.log.d("send change BCM")
                    mailboxSyncThread.session.postServiceIndications(serviceIndications, mailboxSyncThread.httpClient)
                }

                callback?.onSuccess()
            } catch (e: IOException) {
                mailboxSyncThread.log.exception("IOException", e)
                callback?.onFailure(context.getString(R.string.ERROR_NETWORK_ERROR))
            } catch (e: VVMDataCorruptException) {
                mailboxSyncThread.log.exception("JSONException", e)
                callback?.onFailure(context.getString(R.string.ERROR_SERVER_ERROR))
            } catch (e: VVMException) {
                mailboxSyncThread.log.exception("VVMException", e)
                val msgId = e.msgId
                // With msgId -1 the callback is not called at all for this failure.
                if (msgId != -1 && callback != null) {
                    callback.onFailure(context.getString(msgId))
                }
            } catch (e: Exception) {
                mailboxSyncThread.log.exception("Unexpected exception: ", e)
                callback?.onFailure(context.getString(R.string.call_manager_error_unexpected))
            } finally {
                mailboxSyncThread.log.i("ChangeBCMWorkItem completed")
            }
        }

        // Returns 0 after every run, whatever the outcome.
        return 0
    }

    override fun getCategories(): EnumSet<WorkItemCategories> {
        return categories
    }

}
