/*
 * Requests a meeting ID by fetching one collaboration meeting service indication through the
 * session, then reports the outcome on the work request manager's meeting callback.
 */
package com.cysadex.engine

import com.cysadex.meeting.MeetingError
import java.io.IOException
import java.util.ArrayList
import java.util.EnumSet

/**
 * Work item used to schedule a meeting.
 */
class ScheduleMeetingWorkItem(parameters: WorkItemParameters, name: String, repeatMs: Long,
    si: SISubscriberCollaborationMeeting) : WorkItem(parameters, name, repeatMs, 0) {
    
    /**
     * Holds only the indication passed to the constructor, and getServiceIndications is given this
     * list.
     */
    private val serviceIndications = ArrayList<ServiceIndication>(1)
    private val categories = EnumSet.of(WorkItemCategories.MEETINGS)

    init {
        serviceIndications.add(si)
    }

    /**
     * Main event processing method.
     */
    @Throws(IOException::class, VVMException::class)
    override fun doWork(): Long {
        mailboxSyncThread.log.i("Request meeting ID")

        mailboxSyncThread.session.getServiceIndications(serviceIndications, mailboxSyncThread.httpClient)

        var meetingId: String? = null
        for (si in serviceIndications) {
            if (si is SISubscriberCollaborationMeeting) {
                meetingId = si.id
                mailboxSyncThread.log.i("Meeting scheduled, ID: $meetingId")
                break
            }
        }

        // A null id counts as failure and is reported as MeetingError.COMMPORTAL. An IOException
        // or VVMException from the fetch leaves doWork before either callback runs.
        if (meetingId != null) {
            workRequestManager.meetingCallback.onSuccess(meetingId)
        } else {
            workRequestManager.meetingCallback.onFailure(MeetingError.COMMPORTAL)
        }

        return 0
    }

    override fun getCategories(): EnumSet<WorkItemCategories> {
        return categories
    }

}
