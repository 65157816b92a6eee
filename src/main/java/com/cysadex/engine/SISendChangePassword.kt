package com.cysadex.engine

import android.content.Context
import android.text.TextUtils
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R
import com.cysadex.log.Logger
import com.cysadex.util.ChangePasswordUtils
import org.json.JSONException
import org.json.JSONObject

/**
 * Sender class to POST a change password or PIN request to the server, and to validate the password before sending it
 */
class SISendChangePassword(private val context: EngineContextInterface, private val siCos: SICos) :
    ServiceIndicationToSend(DatatypesToSend.MESSAGE_SECURITY) {

    /**
     * Set only after setPasswordStrings passes every check. It picks both the length limits used
     * for validation and the JSON shape of the request body.
     */
    private var syncPINAndPassword = false
    /**
     * Both strings hold escaped text, so getInnerPostData places them directly between quotes.
     * They stay empty until setPasswordStrings succeeds.
     */
    private var oldPassword = ""
    private var newPassword = ""

    override fun specificVersion(): String {
        return "8.0.02"
    }

    override fun getInnerPostData(): String {
        // With sync on, each value is wrapped in an object under a "_" key, e.g.
        // {"PIN":{"_":"1234"},"OldPIN":{"_":"0000"}}. Otherwise the body holds plain OldPassword
        // and Password strings.
        return if (syncPINAndPassword) {
            log.d("Using PIN")
            "{\"PIN\":{\"_\":\"$newPassword\"}," +
                "\"OldPIN\":{\"_\":\"$oldPassword\"}}"
        } else {
            log.d("Using password")
            "{\"OldPassword\":\"$oldPassword\"," +
                "\"Password\":\"$newPassword\"}"
        }
    }

    /**
     * Sets the old and new passwords to use when POSTing, first validating the new one. If
     * incorrect an exception will be thrown, otherwise escapes characters as required for the JSON
     *
     * @param oldPassword - Old password (either PIN or password, depending on the server setting)
     * @param newPassword - New password (either PIN or password, depending on the server setting)
     * @param syncPINAndPassword - Sync PIN and password boolean
     */
    @Throws(VVMException::class)
    fun setPasswordStrings(oldPassword: String, newPassword: String, syncPINAndPassword: Boolean) {
        log.d("setPasswordStrings")
        // Only the new password is validated. The old one is sent as given, apart from escaping.
        val minPasswordLength: Int
        val maxPasswordLength: Int

        // PIN mode checks the PIN limits from the class of service, and password mode checks the
        // password limits.
        if (syncPINAndPassword) {
            minPasswordLength = siCos.minPINLength
            maxPasswordLength = siCos.maxPINLength
        } else {
            minPasswordLength = siCos.minPasswordLength
            maxPasswordLength = siCos.maxPasswordLength
        }

        // Check minimum length
        if (newPassword.length < minPasswordLength) {
            // The limit goes into the exception so the caller can report it.
            throw VVMPasswordMinLengthException(minPasswordLength)
        }

        // Check maximum length
        if (newPassword.length > maxPasswordLength) {
            throw VVMPasswordMaxLengthException(maxPasswordLength)
        }

        // Check all characters are in the ASCII printable range
        for (ch in newPassword.toCharArray()) {
            // A single character outside 32–126 rejects the whole new password. Within that range
            // only quote and backslash need JSON escaping, which escapeString handles.
            if (!ChangePasswordUtils.isAsciiPrintable(ch)) {
                log.i("password contains a character with ASCII code outside of the range 32-126")
                throw VVMPasswordAllowedCharsException()
            }
        }

        // Check if number is numeric sync PIN and password is true
        if (syncPINAndPassword && !TextUtils.isDigitsOnly(newPassword)) {
            // This runs after the printable check, so a PIN containing a space fails with the
            // allowed-characters error, not the non-numeric one.
            throw VVMChangePasswordException(context.getString(R.string.ERROR_CHANGE_PASSWORD_NONNUMERIC))
        }

        // State changes only once every check has passed. A rejected call leaves the previous mode
        // and strings in place.
        this.syncPINAndPassword = syncPINAndPassword

        log.d("strings passed checks - now setting")
        // Escaping comes after validation, so the length limits apply to the raw text. For
        // example, a 6-character password with one quote is sent as 7 characters.
        this.oldPassword = escapeString(oldPassword)
        this.newPassword = escapeString(newPassword)
    }

    companion object {
        private val log = Logger(SISendChangePassword::class.java)

        private fun escapeString(str: String): String {
            // Backslashes are doubled first, and then quotes become \". The reverse order would
            // double the backslash just added before each quote. For example, a"b\c becomes
            // a\"b\\c.
            return str.replace("\\\\".toRegex(), "\\\\\\\\").replace("\"".toRegex(), "\\\\\"")
        }

        /**
         * Parse an "invalid password" error from the VVM server
         *
         * @param context  An Android Context that can be used to get application resources.
         * @param data     used to get a more detailed error from the server
         * @param siCos    Service Indication used to get password requirements from the server
         * @throws VVMChangePasswordException
         */
        @Throws(VVMException::class)
        fun handleInvalidPassword(context: Context, data: JSONObject,
                                  siCos: SICos) {
            log.d("400 BAD REQUEST, treating as invalid password")
            // This always throws. The message comes from the server's error detail, or from the
            // general string when none is usable.
            throw VVMChangePasswordException(processBadRequest(context, data, siCos))
        }

        private fun processBadRequest(context: Context, jsonObj: JSONObject,
                                      siCos: SICos): String {
            var errorString = ""

            //Try to extract error string from jsonObj, the response entity
            try {
                // The expected shape is {"data":[{"updateErrors":[{field,type,subtype}]}]}, and
                // only the first entry of each array is read. A missing or empty data array raises
                // JSONException, which leaves the general message.
                val dataArray = jsonObj.getJSONArray("data")
                val firstObj = dataArray.getJSONObject(0)
                val updateErrors = firstObj.getJSONArray("updateErrors")

                val errorObj = updateErrors.getJSONObject(0)
                errorString = getBadRequestErrorString(context, errorObj, siCos)
            } catch (e: JSONException) {
                log.e("Unable to retrieve error string from entity - contentString: $jsonObj")
            }

            // This also covers field and type combinations that getBadRequestErrorString does not
            // recognise, since it returns an empty string for them.
            if (errorString.isEmpty()) {
                log.d("Warning: No error string - using general")
                errorString = context.getString(R.string.ERROR_CHANGE_PASSWORD_GENERAL)
            }

            return errorString
        }

        private fun isAnyOldPassword(str: String): Boolean {
            // The three names match the password, PIN-as-password and PIN forms of the request.
            return "OldPassword" == str || "OldPINAsPassword" == str || "OldPIN" == str
        }

        private fun isAnyNewPassword(str: String): Boolean {
            return "Password" == str || "PINAsPassword" == str || "PIN" == str
        }

        /**
         * From an "invalid password" error, extract the appropriate message for the user.
         *
         * @param context        An Android Context object
         * @param errorToProcess The part of the error response entity that has been
         * extracted to be processed to give the user an error string.
         * @param siCos          Service Indication used to get password requirements from the server
         * @return The error message
         */
        private fun getBadRequestErrorString(context: Context,
                                             errorToProcess: JSONObject, siCos: SICos): String {
            var returnError = ""

            val field = errorToProcess.optString("field")
            val type = errorToProcess.optString("type")
            val subtype = errorToProcess.optString("subtype")

            log.d("field: $field")
            log.d("type: $type")
            log.d("subtype: $subtype")

            // Without both field and type no specific message can be chosen, so the empty result
            // makes the caller use the general one.
            if (!field.isEmpty() && !type.isEmpty()) {
                if (type == "inconsistentValue" && isAnyOldPassword(field)) {
                    // Then the 'old password' is wrong
                    returnError = context.getString(R.string.ERROR_CHANGE_PASSWORD_INCONSISTENTOLD)
                } else if (type == "invalidValueZeros" && isAnyNewPassword(field)) {
                    // Then the new password is all zeros
                    returnError = context.getString(R.string.ERROR_CHANGE_PASSWORD_ZEROES)
                } else if (type == "invalidValue") {
                    // Without a subtype only the field decides the message: old fields mean a
                    // wrong old password, "Password" gets the NONALPHA message, and PIN fields get
                    // the non-numeric message.
                    if (subtype.isEmpty()) {
                        if (isAnyOldPassword(field)) {
                            // Then the 'old password' doesn't match the password on the server
                            returnError = context.getString(R.string.ERROR_CHANGE_PASSWORD_INVALIDOLD)
                        } else if ("Password" == field) {
                            returnError = context.getString(R.string.ERROR_CHANGE_PASSWORD_NONALPHA)
                        } else if ("PIN" == field || "PINAsPassword" == field) {
                            // Then the digits are non-numeric
                            returnError = context.getString(R.string.ERROR_CHANGE_PASSWORD_NONNUMERIC)
                        }
                    } else {
                        // Any of the three minimum-count subtypes returns one combined message
                        // listing every configured minimum. The repeated-character message uses
                        // maxPINCharRepetition for both the password and PIN subtypes.
                        if (("PasswordMinDigits" == subtype
                                || "PasswordMinLetters" == subtype
                                || "PasswordMinSpecChars" == subtype)
                            && isAnyNewPassword(field)
                        ) {
                            // Then the password doesn't meet the security requirements
                            return formInvalidNewPasswordErrorString(context, siCos)
                        } else if (("PasswordContainsTN" == subtype || "PINContainsTN" == subtype)
                            && isAnyNewPassword(field)
                        ) {
                            // Then the password contains the user's phone number
                            returnError = context.getString(R.string.ERROR_CHANGE_PASSWORD_TELNUM)
                        } else if (("PasswordNumericSequence" == subtype || "PINNumericSequence" == subtype)
                            && isAnyNewPassword(field)
                        ) {
                            // Then the password contains a sequence of digits
                            returnError = context.getString(R.string.ERROR_CHANGE_PASSWORD_SEQUENCE)
                        } else if (("PasswordRepeatedCharacter" == subtype || "PINRepeatedDigit" == subtype)
                            && isAnyNewPassword(field)
                        ) {
                            // Then one of the chars is repeated more times that allowed
                            returnError = context.resources.getQuantityString(
                                R.plurals.ERROR_CHANGE_PASSWORD_REPEATS,
                                siCos.maxPINCharRepetition,
                                siCos.maxPINCharRepetition
                            )
                        }
                    }
                }
            }
            // This is empty when nothing matched, e.g. invalidValueZeros on an old-password field.
            return returnError
        }

        private fun formInvalidNewPasswordErrorString(context: Context, siCos: SICos): String {
            val minLetters = siCos.minPasswordLetters
            val minDigits = siCos.minPasswordDigits
            val minSpecialChars = siCos.minPasswordSpecialChars

            log.d("Create error string for password security requirements")
            val errorString = StringBuilder()
            val resources = context.resources

            // The heading comes first, then one line per minimum above zero. For example, letters
            // 2, digits 0 and special 1 give the heading, the letters line and the
            // special-characters line.
            errorString.append(resources.getString(R.string.ERROR_CHANGE_PASSWORD_MINS))
            errorString.append("\n")

            if (minLetters > 0) {
                log.d("Add letter requirement to error message")
                errorString.append(resources.getQuantityString(R.plurals.min_letters, minLetters, minLetters))
            }

            if (minDigits > 0) {
                log.d("Add number requirement to error message")
                errorString.append("\n")
                errorString.append(resources.getQuantityString(R.plurals.min_digits, minDigits, minDigits))
            }

            if (minSpecialChars > 0) {
                log.d("Add special character requirement to error message")
                errorString.append("\n")
                errorString.append(
                    resources.getQuantityString(
                        R.plurals.min_specialchars,
                        minSpecialChars, minSpecialChars
                    )
                )
            }
            return errorString.toString()
        }
    }
}
