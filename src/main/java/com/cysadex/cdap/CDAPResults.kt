package com.cysadex.cdap

/**
 * Outcome of a CDAP request. The ordinal is sent in the request-complete broadcast, so sender and
 * receivers must share this order.
 */
enum class CDAPResults {
    CDAP_LIST_SUCCESS,
    CDAP_BRANDING_SUCCESS,
    CDAP_UNKNOWN_HOST,
    CDAP_CONNECTION_ERROR,
    CDAP_JSON_ERROR,
    CDAP_SERVER_ERROR,
    CDAP_DISK_WRITE_ERROR,
    CDAP_UNEXPECTED_ERROR
}
