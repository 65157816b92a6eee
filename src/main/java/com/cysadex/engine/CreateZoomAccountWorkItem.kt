package com.cysadex.engine

import com.cysadex.meeting.MeetingError

import java.io.IOException
import java.util.EnumSet

/**
 * WorkItem to generate a Zoom account for the user, if they so wish.
 */
class CreateZoomAccountWorkItem(parameters: WorkItemParameters,
                                name: String,
                                flag: Long,
                                private val sendSi: SISendZoomSignUp) :
        WorkItem(parameters, name, flag, 0)
{
    /**
     * Create a Zoom account for the user, unless they already have one, or
     * meetings are not permitted by their cos, or they do not have a display
     * name entered.
     *
     * @return the next work flag once the sign-up has been posted, otherwise ZERO
     */
    @Throws(IOException::class, VVMException::class)
    override fun doWork(): Long
    {
        log.i("doWork")

        // Uses the stored COS options rather than fetching fresh ones.
        val options: CosOptions = workRequestManager.storedCosOptions

        // First check that meetings are allowed by the cos
        if (options.isMeetingAllowed)
        {
            val webCollabId = mailboxSyncThread.mailbox.webCollabId
            val webCollabToken = mailboxSyncThread.mailbox.webCollabToken

            // If they have web collab details, they have already signed up
            if (webCollabId != null &&
                webCollabToken != null)
            {
                // An existing account is still reported through the failure callback, as UNKNOWN.
                workRequestManager.onZoomAccountFailure(MeetingError.UNKNOWN)
            }
            else
            {
                // Second check that they have a display name
                val displayName = mailboxSyncThread.mailbox.displayName

                // A null or empty display name means nothing is posted, and the failure is
                // reported as UNKNOWN.
                if (!displayName.isNullOrEmpty())
                {
                    // Update the display name and create the zoom account
                    sendSi.displayName = displayName
                    mailboxSyncThread.log.d("post SI: " + sendSi.name)

                    try
                    {
                        val session = mailboxSyncThread.session
                        session.postServiceIndication(sendSi,
                                                      mailboxSyncThread.httpClient,
                                                      "data.js")
                    }
                    catch (e: VVMBadRequestException)
                    {
                        mailboxSyncThread.log.w("Bad request ", e)
                        workRequestManager.onZoomAccountFailure(MeetingError.COMMPORTAL)
                    }
                    catch (e: IOException)
                    {
                        mailboxSyncThread.log.w("Failed to post service indication ", e)
                        workRequestManager.onZoomAccountFailure(MeetingError.COMMPORTAL)
                        throw e
                    }
                    catch (e: VVMException)
                    {
                        mailboxSyncThread.log.w("Failed to post service indication ", e)
                        workRequestManager.onZoomAccountFailure(MeetingError.COMMPORTAL)
                        throw e
                    }

                    // Returned after a successful post, or after a bad request. All other paths
                    // return 0.
                    return 536870912L
                }
                else
                {
                    workRequestManager.onZoomAccountFailure(MeetingError.UNKNOWN)
                }
            }
        }
        else
        {
            workRequestManager.onZoomAccountFailure(MeetingError.NOT_PERMITTED)
        }

        // Don't include this workflag in the returned flags
        return 0
    }


    private val categories: EnumSet<WorkItemCategories> = EnumSet.of(WorkItemCategories.MEETINGS)

    override fun getCategories(): EnumSet<WorkItemCategories>
    {
        return categories
    }
}
