package com.cysadex.meeting

/**
 * Interface which must be implemented by objects
 * which create Meetings.
 */
interface MeetingCallback {
    /**
     * A meeting with the specified ID was created and all invites successfully sent
     * @param id - ID of the created meeting
     */
    fun onSuccess(id: String)

    /**
     * A meeting was not created.
     * @param error - The error which caused the creation to fail
     */
    fun onFailure(error: MeetingError)
}
