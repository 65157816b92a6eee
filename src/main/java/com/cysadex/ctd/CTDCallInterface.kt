package com.cysadex.ctd

/**
 * Interface for Click to Dial call control commands
 */
interface CTDCallInterface {
    /**
     * Starts a Click to Dial call.
     *
     * @param[sourceNumber] string of the phone number which should be dialled first
     * @param[targetNumber] string of the phone number which should be dialled second to connect to the source.
     * @return CTDCallData describing the started call, or null if there is none
     */
    fun makeCTDCall(sourceNumber: String, targetNumber: String): CTDCallData?

    /**
     * Cancels a Click to Dial call.
     */
    fun cancelCTDCall()

    /**
     * Ends the current Click to Dial call
     */
    fun endCTDCall()
}
