package com.cysadex.engine

/**
 * getBGName() may return null, while getSASAnalyticsUrl() is declared non-null. Callers therefore
 * only need to null-check the BG name.
 */
interface SASAnalyticsInterface {
    /**
     * Checks that the server version used at runtime is at least the value passed in.
     *
     * @param version The minimum version which will return true.
     * @return true if the server version is at least version, false otherwise.
     */
    fun isVersionAtLeast(version: String): Boolean

    /**
     * Returns the internal name of the bg that we are deployed in.
     *
     * @return The bg name
     */
    fun getBGName(): String?

    /**
     * Returns the URL of the SAS Analytics server to which we should send 'rich' events for
     * gathering detailed analytics information.
     *
     * @return The url of the 'rich' events server
     */
    fun getSASAnalyticsUrl(): String
}
