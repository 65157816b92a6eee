/*
 * Meeting-category work item that runs only when the stored COS options allow meetings. It fetches
 * the collaboration settings service indication into fetchSi. It then tells the work request
 * manager whether the values hold a web_collab_token and saves those values into the mailbox. If
 * the server reports no such object, it reports a COMMPORTAL failure and saves cleared values
 * instead.
 */
package com.cysadex.engine

import android.content.ContentValues
import com.cysadex.engine.WorkItemCategories.MEETINGS
import com.cysadex.meeting.MeetingError
import java.util.EnumSet

class UpdateZoomSettingsWorkItem(parameters: WorkItemParameters, name: String,
                                 since: Long,
                                 private val fetchSi: SISubscriberCollaborationSettings):
    WorkItem(parameters, name, since, 0) {
    override fun getCategories(): EnumSet<WorkItemCategories> = EnumSet.of(MEETINGS)

    private fun fetchSettings() {
        @Suppress("UNCHECKED_CAST")
        mailboxSyncThread.session.getServiceIndication(
            fetchSi as ServiceIndication,
            mailboxSyncThread.httpClient)

        val values = ContentValues()
        fetchSi.saveValues(values)

        val zoomUserToken = values.getAsString("web_collab_token")
        // A missing token counts as a failure, but the fetched values are still saved to the
        // mailbox below.
        if (zoomUserToken != null) {
            workRequestManager.onZoomAccountSuccess(zoomUserToken)
        }
        else {
            workRequestManager.onZoomAccountFailure(MeetingError.COMMPORTAL)
        }

        mailboxSyncThread.mailbox.saveValues(values)
    }

    private fun clearSettings() {
        val values = ContentValues()
        fetchSi.clearValues(values)
        mailboxSyncThread.mailbox.saveValues(values)
    }

    override fun doWork(): Long {
        log.i("doWork")

        val cos = workRequestManager.storedCosOptions
        // When meetings are not allowed, nothing is fetched, reported or cleared.
        if (cos.isMeetingAllowed) {
            try {
                fetchSettings()
            }
            catch (nsoe: VVMNoSuchObjectException) {
                log.w("Caught NoSuchObjectException for SI: ${nsoe.siName}")
                workRequestManager.onZoomAccountFailure(MeetingError.COMMPORTAL)
                clearSettings()
            }
        }
        return 0
    }
}
