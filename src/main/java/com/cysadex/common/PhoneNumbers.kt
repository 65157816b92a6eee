package com.cysadex.common

import android.telephony.PhoneNumberUtils

import com.cysadex.global.App
import com.cysadex.log.LogHasher
import com.cysadex.log.Logger

import io.michaelrocks.libphonenumber.android.NumberParseException
import io.michaelrocks.libphonenumber.android.PhoneNumberMatch
import io.michaelrocks.libphonenumber.android.PhoneNumberUtil
import io.michaelrocks.libphonenumber.android.Phonenumber

import kotlin.jvm.JvmStatic

class PhoneNumbers {

    /**
     * Formats phone numbers in various ways.
     * * [COMMPORTAL_CONTACT] - to send as part of a contact to CommPortal.
     * * [DISPLAY] - to display.
     * * [EDIT] - to display in a text box for the user to edit.
     * * [E164] international - the unambiguous number format.
     * * [NATIONAL] - either return the national format without formatting characters or the digits of the number
     * * [NATIONAL_SIGNIFICANT_DIGITS] - the national significant number.
     */
    private enum class NumberFormats {
        COMMPORTAL_CONTACT {
            override fun formatPhoneNumber(number: String, easRegion: String, relative: String?): String {
                var formattedNumber: String = ""
                try {
                    val phoneNumber = phoneNumberUtil.parse(number, easRegion)
                    // Remove any extension
                    phoneNumber.clearExtension()

                    // The extension is cleared above, so it never appears in the digits sent.
                    if (isInternationalNumber(phoneNumber, easRegion)) {
                        // The out-of-country format adds the region's international dialling
                        // prefix, and the separators are then stripped. For example, from "US" a
                        // +44 number becomes "011 44 ..." and then "01144...".
                        formattedNumber = PhoneNumberUtil.normalizeDigitsOnly(phoneNumberUtil.formatOutOfCountryCallingNumber(phoneNumber, easRegion))
                        log.v("International number " + LogHasher.logHasher(number) +
                                " formatted as " + LogHasher.logHasher(formattedNumber) + " to send to CommPortal server")
                    } else {
                        log.v("Format national number to be sent to CommPortal server")
                        // The national format can include a national prefix, which survives digit
                        // stripping. For example, a US number in national format "(212) 555-0100"
                        // becomes "2125550100".
                        formattedNumber = PhoneNumberUtil.normalizeDigitsOnly(phoneNumberUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.NATIONAL))
                        log.v("National number " + LogHasher.logHasher(number) +
                                " formatted as " + LogHasher.logHasher(formattedNumber) + " to send to CommPortal")
                    }
                } catch (e: NumberParseException) {
                    // On a parse failure only the digits are sent, so any '+' is dropped.
                    formattedNumber = formatDigitsOnly(number)
                    log.d("Error parsing number to send to CommPortal - sending as " + LogHasher.logHasher(formattedNumber))
                }

                return formattedNumber
            }
        },
        DISPLAY {
            override fun formatPhoneNumber(number: String, easRegion: String, relative: String?): String {
                var formattedNumber = number
                try {
                    val phoneNumber = phoneNumberUtil.parse(number, easRegion)

                    val numberType = phoneNumberUtil.getNumberType(phoneNumber)
                    // Return the numbers as they are if in a Mexican region
                    if ("MX" == easRegion) {
                        log.v("National (or unknown) number for Mexico - return as is")
                    } else if (numberType == PhoneNumberUtil.PhoneNumberType.UNKNOWN) {
                        formattedNumber = number
                        log.d("Error parsing number to display - using unformatted version " + LogHasher.logHasher(formattedNumber))
                    } else {
                        if (isInternationalNumber(phoneNumber, easRegion)) {
                            formattedNumber = phoneNumberUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL)
                            log.v("International number " + LogHasher.logHasher(number) +
                                    " formatted as " + LogHasher.logHasher(formattedNumber) + " to display")
                        } else {
                            formattedNumber = phoneNumberUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.NATIONAL)
                            log.v("National number " + LogHasher.logHasher(number) +
                                    " formatted as " + LogHasher.logHasher(formattedNumber) + " to display")
                        }
                    }
                } catch (e: NumberParseException) {
                    formattedNumber = number
                    log.d("Error parsing number to display - using unformatted version: " + LogHasher.logHasher(formattedNumber))
                }

                return formattedNumber
            }
        },
        /**
         * Store as E.164, the unambiguous number format.
         * A 7-digit US number is first prefixed with the area code of the relative number, if there is one.
         */
        E164 {
            override fun formatPhoneNumber(number: String, easRegion: String, relative: String?): String {
                var formattedNumber: String = number
                // Only an exact seven-character number in region "US" is extended. The relative
                // must have at least ten characters.
                if (formattedNumber.length == 7 && "US" == easRegion) {
                    relative?.let { rel -> 
                        if (rel.length >= 10) {
                            // The area code is the three characters just before the last seven of
                            // the relative number. For example, relative "+12125550100" and number
                            // "5550000" give "212" + "5550000" = "2125550000".
                            val areaCode = rel.substring(rel.length - 10, rel.length - 7)
                            formattedNumber = areaCode + formattedNumber
                        }
                    }
                }
                // Numbers of seven characters or fewer are returned unchanged. This covers a US
                // seven-digit number with no usable relative.
                if (formattedNumber.length > 7) {
                    try {
                        val phoneNumber = phoneNumberUtil.parse(formattedNumber, easRegion)
                        if (phoneNumberUtil.isValidNumber(phoneNumber)) {
                            formattedNumber = phoneNumberUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.E164)
                        } else {
                            log.d("Failed to convert invalid number " + LogHasher.logHasher(formattedNumber) +
                                    " for region " + easRegion + " to E.164 format")
                        }
                    } catch (e: NumberParseException) {
                        log.i("Unable to convert " + LogHasher.logHasher(formattedNumber))
                    }
                }

                return formattedNumber
            }
        },
        EDIT {
            override fun formatPhoneNumber(number: String, easRegion: String, relative: String?): String {
                var formattedNumber = number
                try {
                    val phoneNumber = phoneNumberUtil.parse(number, easRegion)
                    // Invalid numbers lose all formatting and any '+'. Valid international numbers
                    // keep a '+' through E.164, and valid national numbers become bare national
                    // digits.
                    if (!phoneNumberUtil.isValidNumber(phoneNumber)) {
                        log.v("Using only digits for the invalid number " + LogHasher.logHasher(number))
                        formattedNumber = formatDigitsOnly(number)
                    } else if (isInternationalNumber(phoneNumber, easRegion)) {
                        formattedNumber = phoneNumberUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.E164)
                        log.v("International number ", LogHasher.logHasher(number),
                                " formatted as " + LogHasher.logHasher(formattedNumber) + " to edit or store")
                    } else {
                        formattedNumber = PhoneNumberUtil.normalizeDigitsOnly(phoneNumberUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.NATIONAL))
                        log.v("National number " + LogHasher.logHasher(number) +
                                " formatted as " + LogHasher.logHasher(formattedNumber) + " to edit or store")
                    }
                } catch (e: NumberParseException) {
                    formattedNumber = formatDigitsOnly(number)
                    log.d("Error parsing number to edit or store - using " + LogHasher.logHasher(formattedNumber))
                }

                return formattedNumber
            }
        },
        /**
         * For the given number return the national significant number or
         * the digits of the number if it can't be parsed.
         */
        NATIONAL_SIGNIFICANT_DIGITS {
            override fun formatPhoneNumber(number: String, easRegion: String, relative: String?): String {
                var formattedNumber: String = ""
                try {
                    val phoneNumber = phoneNumberUtil.parse(number, easRegion)
                    // The national significant number drops both the country code and any national
                    // prefix.
                    formattedNumber = phoneNumberUtil.getNationalSignificantNumber(phoneNumber)
                } catch (e: NumberParseException) {
                    formattedNumber = formatDigitsOnly(number)
                    log.d("Error parsing number, returning " + LogHasher.logHasher(formattedNumber))
                }

                return formattedNumber
            }
        },
        NATIONAL {
            override fun formatPhoneNumber(number: String, easRegion: String, relative: String?): String {
                var formattedNumber: String = ""
                try {
                    val phoneNumber = phoneNumberUtil.parse(number, easRegion)
                    val formattedNumberFromUtil = phoneNumberUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.NATIONAL)
                    // Use PhoneNumberUtils to remove formatting characters from the national format
                    formattedNumber = PhoneNumberUtils.normalizeNumber(formattedNumberFromUtil)
                } catch (e: NumberParseException) {
                    formattedNumber = formatDigitsOnly(number)
                    log.d("Error parsing number, returning " + LogHasher.logHasher(formattedNumber))
                }

                return formattedNumber
            }
        };

        /**
         * The region is passed in rather than read from an instance, because the enum constants
         * are shared across instances.
         */
        abstract fun formatPhoneNumber(number: String, easRegion: String, relative: String?): String
    }

    /**
     * The region is read once at construction and changes only through refreshRegionCode.
     */
    private var easRegion: String = getRegionCode()

    /**
     * A map of phone numbers and their corresponding UI representations.
     *
     * The phone number string is the database key used for matching. The UI representation is used for
     * display purposes. Use this map to avoid having to calculate the UI representation for the
     * same phone number multiple times.
     */
    private var cacheDisplayNumbers: HashMap<String, String> = HashMap()

    companion object {
        private val log = Logger(PhoneNumbers::class.java)
        // One parser instance, loaded with the application context, is shared by every instance
        // and enum constant.
        private val phoneNumberUtil = PhoneNumberUtil.createInstance(App.context)
        private val ADDITIONAL_PREFIXES = arrayOf("#", "*")

        @JvmStatic
        fun formatDigitsAndPlusOnly(phoneNumberString: String): String {
            // For example, "+1 (212) 555-0100" becomes "+12125550100".
            return phoneNumberString.replace("[^0-9+]+".toRegex(), "")
        }

        @JvmStatic
        fun formatDigitsOnly(phoneNumberString: String): String {
            // For example, "+1 (212) 555-0100" becomes "12125550100". Input with no digits gives
            // "".
            return phoneNumberString.replace("[^0-9]+".toRegex(), "")
        }

        /**
         * Returns a normalized search string, except if the search string is empty or is not a valid phone number.
         */
        @JvmStatic
        fun getNumberSearchString(searchString: String): String {
            // The search string is accepted only if every character is a digit, '+', '*', '#',
            // ',', ';', space, '(', ')' or '-'. Empty or other input gives "". For example, "(212)
            // 555-0100" gives "2125550100", and "*123#" gives "123".
            return if (searchString.isNotEmpty() &&
                    searchString.replace("[^0-9+*#,; ()-]+".toRegex(), "").length == searchString.length)
                formatDigitsAndPlusOnly(searchString) else ""
        }

        @JvmStatic
        private fun isInternationalNumber(phoneNumber: Phonenumber.PhoneNumber, easRegion: String): Boolean {
            // A country code shared by several regions resolves to its main region. So with region
            // "US", a +1 number from any region sharing code 1 counts as national.
            val international = phoneNumberUtil.getRegionCodeForCountryCode(phoneNumber.countryCode) != easRegion
            log.v("Phone number ${LogHasher.logHasher(phoneNumber.nationalNumber.toString())} with country code " +
                    "${phoneNumber.countryCode} is ${if (international) "" else "not "} international")
            return international
        }
    }

    private fun getRegionCode(): String {
        return Constants.getString("com.cysadex.cp.Cable_Bahamas_Ltd_5126.RegionCode", "US")
    }

    fun getCountryCodeForRegion(): Int {
        val regionCode = Constants.getString("com.cysadex.cp.Cable_Bahamas_Ltd_5126.RegionCode", "US")
        return phoneNumberUtil.getCountryCodeForRegion(regionCode)
    }

    fun refreshRegionCode() {
        val newEasRegion = getRegionCode()
        if (newEasRegion != easRegion) {
            log.i("New region code: $easRegion -> $newEasRegion")
            // Display results depend on the region, so the cache is replaced when the region
            // changes. Callers already holding the old map's lock can only write into that
            // discarded map.
            synchronized(cacheDisplayNumbers) {
                cacheDisplayNumbers = HashMap()
            }
            easRegion = newEasRegion
        }
    }

    /**
     * Formats numbers for display.
     * Depending on the EAS region, phone numbers may be shown to the user in a certain way.
     * Store the display number to display it fast in the future.
     *
     * @param phoneNumberString Phone number string in a format as found in the contact
     * @return String-formatted (according to the EAS region) phone number
     */
    fun formatNumberToDisplay(phoneNumberString: String?): String? {
        var formattedNumber: String? = phoneNumberString
        if (phoneNumberString != null) {
            // The lookup and insert share one lock, so a miss is formatted and stored once per
            // key.
            synchronized(cacheDisplayNumbers) {
                formattedNumber = cacheDisplayNumbers[phoneNumberString]
                if (formattedNumber == null) {
                    formattedNumber = formatPhoneNumberString(phoneNumberString, NumberFormats.DISPLAY)
                            ?: throw NullPointerException()
                    // The key is the raw input string, so differently punctuated forms of one
                    // number are cached separately.
                    cacheDisplayNumbers[phoneNumberString] = formattedNumber ?: ""
                }
            }
        }
        return formattedNumber
    }

    fun formatNumberToEdit(phoneNumberString: String?): String? {
        log.v("formatNumberToEdit")
        return formatPhoneNumberString(phoneNumberString, NumberFormats.EDIT)
    }

    fun formatNumberToStore(phoneNumberString: String): String? {
        log.v("formatNumberToStore")
        return formatPhoneNumberString(phoneNumberString, NumberFormats.E164)
    }

    fun formatNumberToSendToCommPortal(phoneNumberString: String?): String? {
        log.v("formatNumberToSendToCommPortal")
        return formatPhoneNumberString(phoneNumberString, NumberFormats.COMMPORTAL_CONTACT)
    }

    /**
     * Format a number as E.164.
     *
     * @param phoneNumberString Phone number string in a format as found is contact.
     * @param relativeNumber a number associated with the number to be formatted.  This number is likely from the same country,
     * and may be helpful in resolving numbers where short writing is allowed (i.e. US)
     * @return String-formatted (according to the EAS region) phone number.
     */
    @JvmOverloads
    fun formatNumberAsE164(phoneNumberString: String, relativeNumber: String? = null): String? {
        log.v("formatNumberAsE164")
        return formatPhoneNumberString(phoneNumberString, NumberFormats.E164, relativeNumber)
    }

    /**
     * @return The National Significant Digits representation of the number.
     */
    fun getNationalSignificantDigits(phoneNumberString: String): String? {
        return formatPhoneNumberString(phoneNumberString, NumberFormats.NATIONAL_SIGNIFICANT_DIGITS)
    }

    fun formatNumberAsNational(phoneNumberString: String): String? {
        return formatPhoneNumberString(phoneNumberString, NumberFormats.NATIONAL)
    }

    /**
     * Get a flag indicating whether a phone number is in the EAS region.
     *
     * @param phoneNumberString Phone number string in any format.
     * @return true if the phone number is in the EAS region.
     */
    fun isNumberInEasRegion(phoneNumberString: String): Boolean {
        var numberRegion: String? = null

        try {
            val phoneNumber = phoneNumberUtil.parse(phoneNumberString, easRegion)
            numberRegion = phoneNumberUtil.getRegionCodeForCountryCode(phoneNumber.countryCode)
        } catch (e: NumberParseException) {
            // If we couldn't parse the number, assume it's not in the EAS region
            log.w("Unable to parse number ${LogHasher.logHasher(phoneNumberString)} " + "for region $easRegion")
        }

        // If parsing fails, numberRegion stays null, so the result is false.
        return (easRegion == numberRegion)
    }

    /**
     * Formats phone number string.
     * A number beginning with an additional character (e.g. '*' or '#') is not formatted; only its
     * network portion and any post-dial portion (e.g. DTMF-tones after ',') are kept.
     * @param number Phone number string to be formatted
     * @param format Format to format to (e.g. 'DISPLAY')
     * @return Formatted number
     */
    private fun formatPhoneNumberString(number: String?, format: NumberFormats, relativeNumber: String? = null): String? {
        var formattedNumber: String? = number

        log.v("Format Number : ${LogHasher.logHasher(formattedNumber)}, $format")
        // Null or empty input is returned unchanged, so a non-null input always gives a non-null
        // result.
        if (!number.isNullOrEmpty()) {
            // Numbers starting with '*' or '#' skip every format. They keep only their dialable
            // network part plus any post-dial part, including its leading pause character. For
            // example, "*67 212-555-0100,1234" becomes "*672125550100,1234".
            if (beginsWithAdditionalCharacters(number)) {
                val numberIgnoringAdditionalCharacters: String = PhoneNumberUtils.extractPostDialPortion(number)
                var networkNumber: String = PhoneNumberUtils.extractNetworkPortion(number)
                log.v("Number begins with ${networkNumber.first()}")

                if (numberIgnoringAdditionalCharacters.length > 0) {
                    networkNumber += numberIgnoringAdditionalCharacters
                }
                formattedNumber = networkNumber
            } else {
                log.v("Number doesn't begin with an additional character")
                formattedNumber = format.formatPhoneNumber(number, easRegion, relativeNumber)
            }
        }

        return formattedNumber
    }

    private fun beginsWithAdditionalCharacters(phoneNumberString: String): Boolean {
        log.v("beginsWithAdditionalCharacters: ", LogHasher.logHasher(phoneNumberString))
        return phoneNumberString.firstOrNull()?.let {
            ADDITIONAL_PREFIXES.contains(it.toString())
        } ?: false
    }

    /*
     * Adds a missing '+' to the start of a number that is only valid as an international number.
     */
    fun maybeFixBrokenInternationalisedNumber(number: String): String {
        // Don't do anything with numbers of 7 digits or fewer
        var fixedNumber = number
        // Numbers of seven characters or fewer are returned unchanged.
        if (number.length > 7) {
            try {
                val phoneNumber = phoneNumberUtil.parse(number, easRegion)
                // A '+' is tried only when the number as entered is invalid for the region. For
                // example, in "US", "442079460000" is invalid but "+442079460000" is valid, so the
                // E.164 form is returned.
                if (!phoneNumberUtil.isValidNumber(phoneNumber)) {
                    val prefixedNumber = "+$number"
                    val reformattedNumber = phoneNumberUtil.parse(prefixedNumber, easRegion)
                    if (phoneNumberUtil.isValidNumber(reformattedNumber)) {
                        log.d("Fixed broken international number " + LogHasher.logHasher(number) +
                                " with " + LogHasher.logHasher(prefixedNumber))
                        fixedNumber = phoneNumberUtil.format(reformattedNumber, PhoneNumberUtil.PhoneNumberFormat.E164)
                    }
                }
            } catch (e: NumberParseException) {
                log.w("Unable to parse number ${LogHasher.logHasher(number)} " + "for region $easRegion")
            }

        }
        return fixedNumber
    }

    fun getRegionCodeForCountryCode(countryCode: Int): String {
        return phoneNumberUtil.getRegionCodeForCountryCode(countryCode)
    }

    fun getRegionCodeForE164Number(phoneNumberString: String): String {
        var numberRegion: String = ""

        try {
            // With no default region, only numbers that start with '+' parse. Anything else yields
            // "".
            val phoneNumber = phoneNumberUtil.parse(phoneNumberString, null)
            numberRegion = phoneNumberUtil.getRegionCodeForCountryCode(phoneNumber.countryCode)
        } catch (e: NumberParseException) {
            // If we couldn't parse the number, return an empty region
            log.w("Unable to parse number ${LogHasher.logHasher(phoneNumberString)} " + "for region $easRegion")
        }

        return numberRegion
    }

    /**
     * Finds phone numbers in text.
     *
     * @param text  the text to search
     * @param defaultRegion the region to parse numbers in the text as if they don't have a leading '+'.
     * @param maxTries  Maximum number of tries passed to PhoneNumberUtil#findNumbers
     */
    fun findNumbers(text: CharSequence, defaultRegion: String, maxTries: Long): Iterable<PhoneNumberMatch> {
        // POSSIBLE leniency matches any number of a possible length, not only valid ones. maxTries
        // bounds the search work.
        return phoneNumberUtil.findNumbers(text, defaultRegion, PhoneNumberUtil.Leniency.POSSIBLE, maxTries)
    }
}
