package com.cysadex.engine

import android.content.ContentValues

/**
 * Interface class that adds to a Service Indication the function(s) we need for the Mailbox service indications.
 */
abstract class MailboxServiceIndication(serviceIndicationName: String, parameters: SIParameters) : ServiceIndication(serviceIndicationName, parameters) {
    /**
     * Adds this indication's fields to values, which callers share across several indications.
     */
    abstract fun saveValues(values: ContentValues)
}
