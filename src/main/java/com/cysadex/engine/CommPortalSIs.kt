package com.cysadex.engine

import java.io.IOException

import org.apache.http.client.HttpClient

/*
 * Groups SIs together and requests them together, to avoid bombarding
 * CommPortal with many requests. SIs are added to this class, then
 * 'request' is invoked to make the appropriate CommPortal request.
 */
class CommPortalSIs(private val version: CommPortalVersion)
{
    private val original: StringBuilder = StringBuilder()
    private val newer: StringBuilder= StringBuilder()

    /*
     * Add an SI to this class, to be requested later.
     *
     * @param si the SI to request
     */
    fun add(si: ServiceIndication)
    {
        // SIs are split by protocol. Each builder holds a comma-separated list of request strings,
        // such as "a,b".
        val stringBuilder = if (si.useOriginalProtocol()) original else newer
        if (stringBuilder.isNotEmpty())
        {
            stringBuilder.append(",")
        }
        stringBuilder.append(si.requestString)
    }

    /*
     * Request the SIs that have been added.
     *
     * @param session the CommPortal session to use
     * @param httpClient the HTTP client to send the CommPortal requests on
     */
    @Throws(IOException::class, VVMException::class)
    fun request(session: CommPortalSession,
                httpClient: HttpClient)
    {
        // Newer SIs are requested from "data.js" and original ones from "data". An empty group
        // sends nothing. The builders are never cleared, so calling this again resends every SI
        // added so far.
        if (newer.isNotEmpty())
        {
            session.getServiceIndications(newer.toString(),
                                          "data.js",
                                          version.toString(),
                                          httpClient)
        }

        if (original.isNotEmpty())
        {
            session.getServiceIndications(original.toString(),
                                          "data",
                                          version.toString(),
                                          httpClient)
        }
    }
}
