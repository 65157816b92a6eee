package com.cysadex.engine

abstract class ServiceIndicationToSend {
    // Fixed by the class
    val name: String

    internal constructor(datatype: DatatypesToSend) {
        name = datatype.datatype
    }

    internal constructor(datatype: DatatypesToSend, parameters: String) {
        // name becomes "datatype?parameters", and that whole string is written as dataType in the
        // POST body.
        name = datatype.datatype + "?" + parameters
    }

    /**
     * Append the Post data for this SendServiceIndication to the given StringBuilder
     *
     * @param sb The StringBuilder to construct the POST data
     */
    @Throws(VVMException::class)
    fun appendPostData(sb: StringBuilder) {
        // For example, innerPostData "{}" and name "x" give {"data":{},"dataType":"x"}.
        // innerPostData is inserted as is, so it must already be a JSON value.
        sb.append("{\"data\":")
        sb.append(getInnerPostData())
        sb.append(",\"dataType\":\"")
        sb.append(name)
        sb.append("\"}")
    }

    /**
     * Get the data element of the JSON object to post for this SendServiceIndication
     *
     * @return the content of the "data" element of the JSON object to be posted
     */
    @Throws(VVMException::class)
    protected abstract fun getInnerPostData(): String?

    /** @return True if we should send the SI to the server
     */
    open fun isSupportedByServer(): Boolean {
        return true
    }

    /**
     * Specific version of the SI in use, if any
     */
    open fun specificVersion(): String? {
        return null
    }
}
