package com.cysadex.cdap

/**
 * Told about CDAP results that need more than the result broadcast.
 */
interface CDAPResultListener {
    /**
     * The CDAP server did not recognise the stored service provider ID.
     */
    fun notifyServiceProviderIdInvalid()
}
