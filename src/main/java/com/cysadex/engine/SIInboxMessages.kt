/*
 * Fetches all subscriber messages via SIMessages, with no folder filter.
 */
package com.cysadex.engine

class SIInboxMessages(parameters: SIParameters, siAccountSettings: SIAccountSettings) : SIMessages("SubscriberAllMessages", parameters, siAccountSettings)
