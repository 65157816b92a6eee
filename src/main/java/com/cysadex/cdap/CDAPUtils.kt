package com.cysadex.cdap

import android.content.Context
import android.util.DisplayMetrics
import android.view.WindowManager
import com.cysadex.common.BrandingUtils
import com.cysadex.common.Constants
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R
import com.cysadex.log.Logger
import java.io.File
import java.net.MalformedURLException
import java.net.URL
import java.util.Locale
import org.koin.core.component.KoinComponent

/**
 * Utilities relating to CDAP string constants
 */

class CDAPUtils(private val context : Context) : KoinComponent {

    companion object {
        const val CDAP_PREFIX = "cdap-"
        const val DEFAULT = "default"

        private val log = Logger(CDAPUtils::class.java)
        /**
         * Service provider IDs are matched as exact strings against this set.
         */
        private val whitelistedCDAPServers = hashSetOf("16002", "17001", "51002", "72001", "77002", "118003")
    }

    /**
     * @return the CDAP version of this locale
     */
    private fun convertToCdapLocale(locale: String): String {
        // Only underscores are removed, so "en_US" becomes "enUS". Any script or variant part of
        // the locale string is kept.
        return locale.replace("_","",false)
    }

    /**
     * @return the CDAP version of the phone's locale
     */
    fun getCdapVersionOfPhoneLocale(): String {
        return convertToCdapLocale(Locale.getDefault().toString())
    }

    /**
     * Find a file for the given directory and filename suffix, searching in this order:
     *   1. Exact match for the phone's locale string.
     *   2. Match for the phone's language, without country
     *   3. Default, without country or language
     * If none of these exist, the default filename is returned.
     * @param directory prefix including directory path and file-prefix
     * @param suffix suffix including "." and extension
     * @return full filename
     */
    private fun getCdapPerLocaleFilename(directory: String, suffix: String): String {
        // Candidates for locale en_US and prefix "…/cdap-logohdpi-" are cdap-logohdpi-enUS.png,
        // then cdap-logohdpi-en.png, then cdap-logohdpi-default.png. The locale string must be at
        // least two characters long, or substring(0,2) throws.
        val cdapPhoneLocale: String = getCdapVersionOfPhoneLocale()

        // Try the phone locale, just the phone language and then the default locale
        val filenames = arrayOf(cdapPhoneLocale,
                cdapPhoneLocale.substring(0,2),
                DEFAULT)

        // The candidate array is never empty, so the loop always assigns this before it is read.
        lateinit var filename : String

        for (alternativeFilename in filenames) {
            filename = "$directory$alternativeFilename$suffix"
            log.d("Trying to find filename $filename")
            if (File(filename).exists()) {
                log.d("Found filename $filename")
                break
            }
        }

        // If no candidate exists, the last one tried (the default name) is returned, so callers
        // must check that the file exists.
        return filename
    }

    /*
     * Load settings from CDAP configuration
     */
    /**
     * @return find the logo for the current screen density.  Will be either for a
     * filename of the form cdap-logo<hdpi|mdpi>-<phone locale|language|default>.png
     */
    fun getCdapLogoFilename(windowManager: WindowManager): String {
        val metrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(metrics)
        val density = metrics.densityDpi
        var prefix = ""
        val dataDirectory: String = context.filesDir.toString()

        // Every density other than medium and low takes the hdpi image, including tvdpi, xhdpi and
        // above.
        if ((DisplayMetrics.DENSITY_MEDIUM != density)
                && (DisplayMetrics.DENSITY_LOW != density)) {
            log.d("High screen density screen resolution")
            prefix = "$dataDirectory/${CDAPUtils.CDAP_PREFIX}logohdpi-"
        } else {
            // Low density modes are similar resolution to medium density modes and so are
            // fine to use the medium density (mdpi) images.
            log.d("Low or medium density screen resolution")
            prefix = "$dataDirectory/${CDAPUtils.CDAP_PREFIX}logomdpi-"
        }

        return getCdapPerLocaleFilename(prefix, ".png")
    }

    /**
     * @return The file path of the locale-dependent EULA file for this app, or null if no
     * EULA has been provided
     */
    fun getCdapEulaFilepath(): String? {
        val dataDirectory: String = context.filesDir.toString()
        val eulaPrefix = "$dataDirectory/${CDAP_PREFIX}eula-"  // e.g. cdap-eula-en.html

        // Files are looked up in the app's private files directory, for example
        // cdap-eula-enUS.html, then cdap-eula-en.html, then cdap-eula-default.html.
        val filename: String = getCdapPerLocaleFilename(eulaPrefix, ".html")

        // getCdapPerLocaleFilename falls back to the default filename (cdap-eula-default),
        // which may not exist
        if (File(filename).exists()) {
            val url = "file://$filename"  // load filename with file protocol
            log.d("Found EULA at $url")
            return url
        }

        // Otherwise no EULA is found and hence null is returned
        return null
    }

    /**
     * @return true if EULA is required for the app, false i.e. no EULA is provided
     * for the app.
     */
    fun isCdapEulaRequired(): Boolean {
        // This checks the file system on every call, so the answer changes as soon as a EULA file
        // is added or removed.
        return getCdapEulaFilepath() != null
    }

    /**
     * @return The hostname to use for CommPortal.  It should be possible to construct a URL like:
     * <host>/<customization>/<username>/co-branded index.html
     */
    fun getCdapCommPortalHost(): String? {

        var host: String? = null
        val baseUrl = getCdapCommPortalAccessUrl()

        if (baseUrl != null) {
            host = baseUrl.host
            val port = baseUrl.port
            if (port != -1) {
                log.d("Got port $port")
                // If it has a port, also include that in the value for the host
                host += ":$port"
            }
        }

        log.d("CommPortal host $host")
        return host
    }

    /**
     * @return The customization to use for CommPortal.  If the URL to access CDAP content is:
     * http://portal.example/sites/customization/data
     * then the customization is the path sites/customization/data with the leading / stripped
     */
    fun getCdapCommPortalCustomization(): String? {

        var customization: String? = null
        val baseUrl = getCdapCommPortalAccessUrl()

        if (baseUrl != null) {
            customization = baseUrl.path
            // A URL with no path has an empty path, which is returned as "". "/sites/c" becomes
            // "sites/c".
            if(customization != null && customization.isNotEmpty()) {
                log.d("Stripping leading / from customization path")
                customization = customization.substring(1) // Strip leading "/"
            }
        }

        log.d("CommPortal customization from CDAP: $customization")
        return customization
    }

    /**
     * Get the protocol to talk to CommPortal with, taken from the CommPortal access URL.
     * @return The protocol to use
     */
    private fun getCdapCommPortalProtocol(): String? {
        val baseUrl = getCdapCommPortalAccessUrl()
        val protocol = baseUrl?.protocol
        log.d("CommPortal access URL protocol from CDAP: $protocol")
        return protocol
    }

    /**
     * @return The CommPortal access URL for this brand, according to CDAP settings
     */
    private fun getCdapCommPortalAccessUrl(): URL? {
        // The preference is re-read and re-parsed on every call. Each of the host, customization
        // and protocol getters therefore does its own lookup.
        var url : URL? = null
        val baseUrlString = getPerLocaleSharedPreference(
                CDAPUrls.ACCESS.preferencesBase)

        // A missing or empty setting yields null without logging an error.
        if ((baseUrlString != null) && baseUrlString.isNotEmpty()) {
            try {
                url = URL(baseUrlString)
                log.d("Retrieved CommPortal access URL $url")

            } catch (e: MalformedURLException) {
                // A malformed URL is logged and treated the same as an unset one, so callers see
                // null.
                log.e("Invalid CommPortal access URL")
            }
        }

        return url
    }

    /**
     * @return The email to send error reports to, according to CDAP settings
     */
    fun getCdapErrorReportEmail(): String? {
        return Constants.getString("com.cysadex.cp.Cable_Bahamas_Ltd_5126.ErrorReportEmail")
    }

    /**
     * @return Whether to use SSL, according to CDAP settings - this is dependent on whether the
     * configured protocol is http or https
     */
    fun cdapUseSSL(): Boolean {
        // With no usable access URL, SSL stays on. Only a configured protocol other than https,
        // such as http, turns it off.
        var useSSL = true
        val protocol: String? = getCdapCommPortalProtocol()

        if (protocol != null) {
            // The comparison ignores case, so "HTTPS" also counts as SSL.
            val isHttps = protocol.equals("https", ignoreCase = true)
            useSSL = isHttps
            log.d("CDAP use SSL? $useSSL")
        }

        return useSSL
    }

    /**
     * @return Text to show when the user logs in using an app that is not allowed
     */
    fun getCdapAppNotAllowedText(): String {
        var text = getPerLocaleSharedPreference("com.cysadex.cp.Cable_Bahamas_Ltd_5126.UnavailableText")
        if (text == null) {
            log.w("Could not retrieve CDAP app not allowed text")
            // The built-in not-configured message is shown when no locale variant of the CDAP text
            // is set.
            text = context.resources.getString(R.string.ERROR_NOT_CONFIGURED)
        }
        return text!!
    }

    /**
     * Get the locale-specific version of a shared-preference string
     * @param preferenceBase  Key for the preference. The locale-specific name will be this plus
     * one of: .mylangmycountry, .mylang, .default
     * @return The CDAP setting of the preference, or null if neither the specific nor
     * the generic preference are set
     */
    fun getPerLocaleSharedPreference(preferenceBase : String): String? {
        var value : String? = null
        // Keys tried for base "x" and locale en_US are x.enUS, then x.en, then x.default. The
        // locale string needs at least two characters.
        val cdapPhoneLocale = getCdapVersionOfPhoneLocale()

        // Try the phone locale, just the phone language and then the default locale
        val localeStrings = arrayOf(cdapPhoneLocale,
                cdapPhoneLocale.substring(0,2),
                DEFAULT)

        for (localeString in localeStrings) {
            val preference = "$preferenceBase.$localeString"

            value = Constants.getString(preference)

            if (value != null) {
                log.d("Retrieved value $value from preference $preference")
                // The first non-null value wins, so an empty string for the full locale hides the
                // language and default entries.
                break
            }
        }

        // This is null only if all three locale keys are unset.
        return value
    }

    /*
     * Methods to check whether other global Constants values are present
     */
    fun cdapPasswordResetEnabled() : Boolean {
        return Constants.getBoolean("com.cysadex.cp.Cable_Bahamas_Ltd_5126.UsingPasswordReset",false)
    }

    /**
     * @return Whether CDAP specifies that a follow-up email should be sent to the developer
     * after submitting an error report
     */
    fun cdapSendFollowupEmailEnabled() : Boolean {
        return Constants.getBoolean("com.cysadex.cp.Cable_Bahamas_Ltd_5126.CanSendFollowUpEmailForErrorReports", false)
    }

    /**
     * @return If we are using the development CDAP, or using a whitelisted CDAP server, return true
     */
    fun usingDevCDAPOrWhitelistedServer() : Boolean {
        val cdapURL = CDAPURL(context)

        // A development CDAP is always allowed. Otherwise the service provider ID must be in the
        // whitelist.
        if (!cdapURL.isDevCdap()) {
            val brandingUtils = getKoin().get<BrandingUtils>()
            val serviceProviderId = brandingUtils.serviceProviderId

            return (whitelistedCDAPServers.contains(serviceProviderId))
        }

        return true
    }
}
