/*
 * Sends a new avatar to the server as a service indication and reports the result through the
 * callback on the given ChangeAvatarData.
 */
package com.cysadex.engine

import java.util.ArrayList
import java.util.EnumSet

/**
 * A workitem that changes the user's avatar.
 */
class ChangeAvatarWorkItem(
        parameters: WorkItemParameters,
        name: String,
        flag: Long,
        private val serviceIndication: SISendMsphSubscriberCollaborationAvatar,
        private val changeAvatarData: ChangeAvatarData
) : WorkItem(parameters, name, flag, 0) {

    private val workItemCategories: EnumSet<WorkItemCategories> = EnumSet.of(WorkItemCategories.MEETINGS)

    override fun getCategories(): EnumSet<WorkItemCategories> {
        return workItemCategories
    }

    override fun doWork(): Long {

        // The callback must be set before the work runs: this !! is outside the try, so a null
        // callback throws from doWork instead of being reported.
        val callback = changeAvatarData.callback!!
        try {
            serviceIndication.newAvatar = changeAvatarData.newAvatar
            val serviceIndicationsToSend =
                    ArrayList<ServiceIndicationToSend>()
            serviceIndicationsToSend.add(serviceIndication)

            mailboxSyncThread.session.postServiceIndications(
                    serviceIndicationsToSend,
                    mailboxSyncThread.httpClient)

            callback.onSuccess()
        } catch (e: Exception) {
            callback.onFailure(e.message)
        }

        // Returns 0 whether the post succeeded or failed, because the outcome goes only to the
        // callback.
        return 0
    }
}
