package com.cysadex.cdap

/**
 * Gives the URL of a CDAP request.
 */
interface CDAPURLInterface {
    /**
     * @param type the kind of request: "poll" (branding revision), "branding" (branding ZIP) or
     * "list" (service provider list)
     */
    fun getCDAPUrl(type: String): String
}
