/*
 * Callback that receives a meeting operation's Result; isSuccess is true only for SUCCESS.
 */
package com.cysadex.meeting

interface MeetingHandler {

    fun call(result: Result)

    enum class Result(private val success: Boolean) {

        SUCCESS(true),

        SDK_FAILURE(false),

        FAILURE_NO_PROCESSOR(false);

        val isSuccess: Boolean
            get() = success
    }
}
