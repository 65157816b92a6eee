package com.cysadex.meeting

import com.cysadex.common.Constants
import com.cysadex.common.PhoneNumbers
import com.cysadex.log.Logger

import org.koin.core.Koin
import org.koin.core.component.KoinComponent

import us.zoom.sdk.MeetingService

/**
 * Join callback for a native uplift. A successful join dials out to the number in the
 * "mobilenumber" setting. Any other result tears the uplift down.
 */
class NativeJoinHandler(private val meeting: NativeMeetingUplift,
                        private val meetingService: MeetingService,
                        private val dialOutListener: DialOutListener,
                        private val log: Logger) : MeetingHandler, KoinComponent
{
    override fun call(result: MeetingHandler.Result)
    {
        if (result == MeetingHandler.Result.SUCCESS)
        {
            val dialOutNumber = getDialOutNumberForOffNetDemo()
            log.i("Meeting joined successfully, start dial out to $dialOutNumber")
            meetingService.dialOutUser(dialOutNumber, "name", true)
            // The listener is added after the dial-out is requested. MeetingNativeReceiver.destroy
            // removes it.
            meetingService.addDialOutListener(dialOutListener)
        }
        else
        {
            // We were unable to join the meeting we were trying to be transferred into.
            // Tear down the uplift attempt.
            meeting.nativeMeetingUpliftError()
        }
    }

    // A number already starting with "+" is returned unchanged. Otherwise it is formatted as
    // E.164, and "+1" is added if "+" is still missing: 5551234567 becomes +15551234567. A null
    // from the formatter throws.
    private fun getDialOutNumberForOffNetDemo(): String
    {
        // Ensures that E.164 formatting is applied to the number stored in the "mobilenumber"
        // setting.
        val demoMobileNumber = Constants.getString("mobilenumber", "")
        if (demoMobileNumber.startsWith("+"))
        {
            return demoMobileNumber
        }
        var formattedNumber = getKoin().get<PhoneNumbers>().formatNumberAsE164(demoMobileNumber)!!
        if (!formattedNumber.startsWith("+"))
        {
            // Assume Americas number and add '+1'
            formattedNumber = "+1$formattedNumber"
        }
        return formattedNumber
    }
}
