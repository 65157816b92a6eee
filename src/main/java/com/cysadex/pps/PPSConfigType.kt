package com.cysadex.pps

import com.cysadex.common.BrandingUtils
import com.cysadex.common.PhoneNumbers
import com.cysadex.log.Logger

import javax.xml.xpath.XPath

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.w3c.dom.Node

/*
 * Some PPS endpoints will include a pps.xml file for clients to download.
 * Others will expect the client to fill in certain fields found in PPS files
 * using data provisioned on the client.
 *
 * Subclasses provide the provisioning properties, either from a given pps.xml
 * file or from data provisioned on the client.
 */
abstract class PPSConfigType {
    open fun getDomain(xpath: XPath, config: Node): String {
        // For a missing node the string form of XPath evaluate gives an empty string, not null.
        return xpath.evaluate("//network/domain", config)
    }

    open fun getOutboundProxy(xpath: XPath, config: Node): String {
        return xpath.evaluate("//network/outboundProxy", config)
    }

    abstract fun getUsername(xpath: XPath, config: Node): String?
    abstract fun getAuthUsername(xpath: XPath, config: Node): String?
    abstract fun getPassword(xpath: XPath, config: Node): String

    class SipPs: PPSConfigType() {
        override fun getUsername(xpath: XPath, config: Node): String? {
            return xpath.evaluate("//network/username", config)
        }

        override fun getAuthUsername(xpath: XPath, config: Node): String? {
            // Default to username if no authUsername field is found
            val authUsername: String? = xpath.evaluate("//network/authUsername", config)
            // An empty or missing authUsername falls back to the username.
            return if (authUsername.isNullOrEmpty()) getUsername(xpath, config) else authUsername
        }

        override fun getPassword(xpath: XPath, config: Node): String {
            return xpath.evaluate("//network/sipPassword", config)
        }
    }

    /**
     * Username, auth username and password come from the store and ignore pps.xml; domain and
     * proxy use pps.xml only when branding gives none.
     */
    class StaticFile(store: SipStore):
            PPSConfigType(), KoinComponent {
        private val brandingUtils: BrandingUtils by inject()
        private val phoneNumbers: PhoneNumbers by inject()
        /**
         * All values are read once at construction, so later changes to the store or branding are
         * not seen.
         */
        private val domain: String? = brandingUtils.getDomain()
        private val password = store.getCPPassword()
        private var username = store.getCPUsername()
        /**
         * The fallback here only applies when the store returns null. An empty auth username is
         * kept, unlike in SipPs.
         */
        private var authUsername = store.getCPAuthUsername() ?: username

        override fun getDomain(xpath: XPath, config: Node): String {
            return if (domain.isNullOrEmpty()) super.getDomain(xpath, config) else domain
        }

        override fun getOutboundProxy(xpath: XPath, config: Node): String {
            return brandingUtils.getOutboundProxy().ifEmpty { super.getOutboundProxy(xpath, config) }
        }

        override fun getUsername(xpath: XPath, config: Node): String? {
            return username
        }

        override fun getAuthUsername(xpath: XPath, config: Node): String? {
            return authUsername
        }

        override fun getPassword(xpath: XPath, config: Node): String {
            return password
        }
    }

    companion object {
        private val log: Logger = Logger(PPSConfigType::class.java)
    }
}
