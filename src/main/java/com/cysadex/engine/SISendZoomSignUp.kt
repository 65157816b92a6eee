package com.cysadex.engine

import com.cysadex.log.Logger

/**
 * Service indication for Zoom sign up requests.
 */
class SISendZoomSignUp : ServiceIndicationToSend(DatatypesToSend.ZOOM_SIGN_UP) {

    var displayName: String? = null

    override fun getInnerPostData(): String {
        log.d("getInnerPostData")

        var firstName = ""
        var lastName: String? = ""

        displayName?.let { displayName ->
            if (displayName.isNotEmpty() && displayName.contains(" ")) {
                // This name has a space in it so will split into the 2 parts.
                firstName = displayName.substring(0, displayName.lastIndexOf(' '))
                lastName = displayName.substring(displayName.lastIndexOf(' ') + 1, displayName.length)
            } else {
                // This name does not have a space in it so we will use the whole
                // name as last name with an empty first name.
                lastName = if (displayName.isNotEmpty()) displayName else ""
            }
        }

        val requestPostData = StringBuilder()
        // A null or empty displayName gives an empty body. So does a trailing space, as in "Bob ".
        if (lastName!!.isNotEmpty()) {
            requestPostData.append("{\"Surname\":{\"_\":\"").append(lastName)
            if (firstName.isNotEmpty()) {
                // Only add GivenName if one is provided
                requestPostData.append("\"},\"GivenName\":{\"_\":\"").append(firstName)
            }
            requestPostData.append("\"}}")
        } else {
            log.e("Failed to create Zoom user account: display name was not provided to the SI before it was posted.")
        }

        val si = requestPostData.toString()
        log.i("InnerPostData: $si")

        return si
    }

    override fun specificVersion(): String {
        return "9.1.10"
    }

    companion object {
        private val log = Logger(SISendZoomSignUp::class.java)
    }
}
