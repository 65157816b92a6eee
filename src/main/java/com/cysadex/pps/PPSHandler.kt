/*
 * Turns a provisioning XML response into a PPSData object. handle reads the whole stream and
 * splits it at a marker line into a main document and an optional extension document. It then uses
 * one shared XPath instance to pull fields from the main phoneConfig node, and leaves the domain,
 * proxy and credential lookups to the PPSConfigType. Codec lists are ordered by their priority
 * attribute, then local override settings and front-camera availability adjust codecs and flags.
 * Every failure leaves as a PPSRetrievalException: server-reported reasons map to error types, and
 * other parsing errors become InternalError.
 */
package com.cysadex.pps

import android.content.Context
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R
import com.cysadex.log.Logger
import com.cysadex.pjsip.PPSData
import com.cysadex.settings.Overrides
import java.io.BufferedReader
import java.io.IOException
import java.io.StringReader
import java.net.MalformedURLException
import java.net.URISyntaxException
import java.net.URL
import java.util.TreeMap
import java.util.regex.Pattern
import javax.xml.xpath.XPathConstants
import javax.xml.xpath.XPathFactory
import org.w3c.dom.Node
import org.w3c.dom.NodeList
import org.xml.sax.InputSource

/**
 * Not thread-safe: the single XPath object is shared by every parse this instance performs.
 */
class PPSHandler {
    private val xPath = XPathFactory.newInstance().newXPath()

    @Throws(PPSRetrievalException::class, IOException::class)
    fun handle(context: Context, reader: BufferedReader, type: PPSConfigType): PPSData {
        // Lines are appended without newline separators, which is harmless for XML parsing.
        val readerBuilder = StringBuilder()
        val extensionBuilder = StringBuilder()
        var receivedExtension = false
        var currentLine: String? = reader.readLine()
        while (currentLine != null) {
            if (receivedExtension) {
                extensionBuilder.append(currentLine)
            } else {
                readerBuilder.append(currentLine)
            }
            // The marker line is appended to the main document before the flag flips, so it stays
            // there as an XML comment; only later lines go to the extension.
            if (currentLine == XML_SPLITTER) {
                log.d("Additional PPS XML file received")
                receivedExtension = true
            }
            currentLine = reader.readLine()
        }
        val data = PPSData()
        try {
            // If there is no phoneConfig element, the null result fails the cast and is reported
            // as InternalError by the generic catch below.
            val phoneConfig = xPath.evaluate("//phoneConfig", InputSource(StringReader(readerBuilder.toString())), XPathConstants.NODE) as Node
            // Any value other than exactly "true", including a missing attribute, is treated as a
            // server-reported failure; handleError always throws.
            if ("true" != xPath.evaluate("@configRetrievalSucceeded", phoneConfig)) {
                handleError(context, xPath.evaluate("/phoneConfig/reason", phoneConfig))
            }

            // The refresh time is mandatory; an h:m:s value such as "01:30:00" becomes 5400
            // seconds.
            val refreshTime: String? = xPath.evaluate("//provisioning/refreshTimeValue", phoneConfig)
            if (refreshTime.isNullOrEmpty()) {
                log.w("Missing refresh time")
                throw PPSRetrievalException(context, PPSErrorResponses.FailedGet, null)
            }
            data.ppsRefreshTime = parseTime(refreshTime)
            data.refreshURL = xPath.evaluate("//provisioning/refreshURL", phoneConfig)
            // Users may change this setting unless the server forces its value with
            // forceUseServerValue="true".
            data.userCanSetAllowCellVoip = ("true" != xPath.evaluate("//user/callServices/allowCellVoip/@forceUseServerValue", phoneConfig))
            data.allowCellVoip = ("true".equals(xPath.evaluate("//user/callServices/allowCellVoip", phoneConfig), true))
            data.metaQREnabled = ("true".equals(xPath.evaluate("//media/enableMetaQR", phoneConfig), true))
            data.imEnforceDomain = ("true".equals(xPath.evaluate("//user/imServices/imEnforceDomain", phoneConfig), true))
            data.imProvisioningMethod = xPath.evaluate("//user/imServices/imProvisioningMethod", phoneConfig)
            if (data.imProvisioningMethod.isNullOrEmpty()) {
                data.imProvisioningMethod = "Manual"
            }
            data.imDomain = xPath.evaluate("//user/imServices/imDomain", phoneConfig)
            data.sasAnalytics = "true".equals(xPath.evaluate("//analytics/sendSasAnalytics", phoneConfig)?.trim { it <= ' ' }, true)
            data.domain = type.getDomain(xPath, phoneConfig)
            val outboundProxies = type.getOutboundProxy(xPath, phoneConfig).split(";")

            data.outboundProxy = ArrayList<String>(outboundProxies.size).apply {
                outboundProxies.forEach {
                    try {
                        URL("http://$it").toURI()

                        add(it) // No exception, URL is acceptable
                    } catch (e: MalformedURLException) {
                        log.w("Received malformed URL from PPS: $it")
                    } catch (ex: URISyntaxException) {
                        log.w("Received bad URL from PPS: $it")
                    }
                }
            }.toTypedArray()
            data.userName = type.getUsername(xPath, phoneConfig)
            data.setPassword(type.getPassword(xPath, phoneConfig))
            // An extension document with any content takes precedence for the auth username;
            // otherwise it comes from the main document.
            data.authUserName = when {
                extensionBuilder.isNotEmpty() -> {
                    val phoneConfig2 = xPath.evaluate("//phoneConfig", InputSource(StringReader(extensionBuilder.toString())), XPathConstants.NODE) as Node
                    type.getAuthUsername(xPath, phoneConfig2).also {
                        log.i("Received authUsername in separate XML file, authUsername = $it")
                    }
                }
                else -> {
                    type.getAuthUsername(xPath, phoneConfig).also {
                        log.i("Didn't receive separate xml with authUsername, authUsername = $it")
                    }
                }
            }
            data.sipTransport = transportTranslate(xPath.evaluate("//network/sipTransport", phoneConfig))
            data.registerTimeout = getRegRefresh(phoneConfig)
            (xPath.evaluate("//media/codecListWifi", phoneConfig, XPathConstants.NODE) as Node?)?.let {
                data.wifiCodecs = getCodecArray(it, true)
                getCodecArray(it, false).forEach { codec ->
                    data.wifiCodecs = addAtStart(codec, data.wifiCodecs, true)
                }
            }
            (xPath.evaluate("//media/codecListCell", phoneConfig, XPathConstants.NODE) as Node?)?.let {
                data.cellCodecs = getCodecArray(it, true)
                getCodecArray(it, false).forEach { codec ->
                    data.cellCodecs = addAtStart(codec, data.cellCodecs, true)
                }
            }
            // Spaces are stripped and entries are split on ';'. Entries of the form regex="..." go
            // to the regex list, the rest to plain numbers; an empty value yields one empty plain
            // entry.
            val nativeNumbers = xPath.evaluate("//user/callServices/numbersRequiringLocationInfo", phoneConfig)
            val pattern = Pattern.compile("regex=\"(.+)\"")
            for (nativeNumber in nativeNumbers.replace(" ", "").split(";")) {
                val m = pattern.matcher(nativeNumber)
                if (m.matches()) {
                    data.nativeNumberRegexes.add(m.group(1)!!)
                } else {
                    data.nativeNumbers.add(nativeNumber)
                }
            }
            data.userCanSetPrimaryPhone = "true" != xPath.evaluate("//user/callServices/coLocatedClient/@forceUseServerValue", phoneConfig)
            data.primaryPhoneSetting = "true" == xPath.evaluate("//user/callServices/coLocatedClient", phoneConfig)
            data.sendDeclineOnCallRejection = "true" == xPath.evaluate("//user/callServices/sendDeclineOnCallRejection", phoneConfig)

            val redirection = Pair(xPath.evaluate("//user/callServices/displayCallRedirection", phoneConfig),
                    xPath.evaluate("//user/callServices/useLatestRedirection", phoneConfig))
            // Matching is on exact, case-sensitive strings; any other combination, including
            // missing values, gives NONE.
            data.redirectionToDisplay = when (redirection) {
                Pair("true", "true") -> PPSData.RedirectionToDisplay.LATEST
                Pair("true", "false") -> PPSData.RedirectionToDisplay.FIRST
                else -> PPSData.RedirectionToDisplay.NONE
            }

            // Transport type 2 is TLS
            if ((data.sipTransport == 2) && data.metaQREnabled) {
                log.w("Both SRTP and MetaQR are enabled.  Disabling MetaQR")
                data.metaQREnabled = false
            }

            // Each addAtStart call moves a codec to the front or removes it if its override is
            // off. The call order therefore gives final priority H264, SILK/16000, SILK/8000,
            // G711u, G711a ahead of the server-provided codecs.
            if (Overrides.PROV_OVERRIDES_ENABLED.isEnabled()) {
                log.i("Using provisioning overrides")
                data.wifiCodecs = addAtStart(G711A, data.wifiCodecs, Overrides.G711.isEnabled())
                data.cellCodecs = addAtStart(G711A, data.cellCodecs, Overrides.G711.isEnabled())
                data.wifiCodecs = addAtStart(G711U, data.wifiCodecs, Overrides.G711.isEnabled())
                data.cellCodecs = addAtStart(G711U, data.cellCodecs, Overrides.G711.isEnabled())

                data.wifiCodecs = addAtStart(SILKNB_NAME, data.wifiCodecs, Overrides.SILK_NB.isEnabled())
                data.cellCodecs = addAtStart(SILKNB_NAME, data.cellCodecs, Overrides.SILK_NB.isEnabled())

                data.wifiCodecs = addAtStart(SILKWB_NAME, data.wifiCodecs, Overrides.SILK_WB.isEnabled())
                data.cellCodecs = addAtStart(SILKWB_NAME, data.cellCodecs, Overrides.SILK_WB.isEnabled())

                data.wifiCodecs = addAtStart(H264_NAME, data.wifiCodecs, Overrides.VIDEO.isEnabled())
                data.cellCodecs = addAtStart(H264_NAME, data.cellCodecs, Overrides.VIDEO.isEnabled())

                data.userCanSetAllowCellVoip = false
                data.allowCellVoip = Overrides.THREEG_CALLS.isEnabled()

                data.userCanSetPrimaryPhone = false
                data.primaryPhoneSetting = Overrides.PRIMARY_PHONE.isEnabled()
            }

            if (Overrides.VOICE_QUALITY_OVERRIDES_ENABLED.isEnabled()) {
                log.i("Using voice quality overrides")
                data.txLoss = Overrides.TX_LOSS.getInt()
                data.rxLoss = Overrides.RX_LOSS.getInt()
                data.duplicateMediaPackets = Overrides.DUPLICATE_MEDIA_PACKETS.isEnabled()
                data.silkUseDtx = Overrides.SILK_DTX.isEnabled()
                data.silkUseFec = Overrides.SILK_FEC.isEnabled()
                data.silkComplexity = Overrides.SILK_COMPLEXITY.getInt()
                data.use8kAudio = Overrides.USE_8KAUDIO.isEnabled()
            }

            // Video is removed from both lists when the device has no front-facing camera, even if
            // overrides enabled it.
            if (!CameraUtils.hasFrontFacingCamera()) {
                data.wifiCodecs = addAtStart(H264_NAME, data.wifiCodecs, false)
                data.cellCodecs = addAtStart(H264_NAME, data.cellCodecs, false)
            }
        } catch (e: PPSRetrievalException) {
            log.exception("PPSRetrievalException getting PPS data", e)
            throw e
        } catch (e: Exception) {
            log.e("Error parsing PPS data " + e.message + " " + e)
            throw PPSRetrievalException(context, PPSErrorResponses.InternalError, null)
        }
        log.d("PPS data is $data")

        return data
    }

    // Maps the provisioned SIP transport to its numeric type; anything unrecognised maps to 0
    private fun transportTranslate(transport: String?): Int {
        return when(transport) {
            "TCP" -> 1
            "TLS", "TLS_secure" -> 2
            else -> 0
        }
    }

    /**
     * The server reason is matched against PPSErrorResponses constant names. An unknown name makes
     * valueOf throw, and the reason is then shown appended to the generic server-error text.
     */
    private fun handleError(context: Context, reason: String): Nothing {
        log.e("Unable to retrieve data $reason")
        throw try {
            PPSRetrievalException(context, PPSErrorResponses.valueOf(reason), null)
        } catch (e: IllegalArgumentException) {
            PPSRetrievalException(context, null, "${context.getString(R.string.ERROR_SERVER_ERROR)}: $reason")
        }
    }

    private fun parseTime(time: String): Int {
        log.d("parseTime $time")

        val hms = time.split(":")
        // Only the first three fields (hours, minutes, seconds) are used
        val timeInS = (0..2).fold(0) { total, i -> total * 60 + Integer.parseInt(hms[i]) }
        log.d("time in s $timeInS")
        return timeInS
    }

    /**
     * The path is relative to the given codec list node. The TreeMap yields ascending priority,
     * and codecs sharing a priority keep their document order.
     */
    fun getCodecArray(config: Node, isAudio: Boolean): Array<String> {
        val path = if (isAudio)
            "codecListAudio/codec"
        else
            "codecListVideo/codec"

        // A NODESET result is normally a possibly empty NodeList; the null fallback returns an
        // empty array.
        val codecNodes: NodeList = xPath.evaluate(path, config, XPathConstants.NODESET) as NodeList? ?: return arrayOf()

        val sortedCodecMap = TreeMap<Int, MutableList<String>>()
        for (index in 0 until codecNodes.length) {
            val node = codecNodes.item(index)
            try {
                val priority = Integer.parseInt(
                    (node.attributes.getNamedItem("priority") ?: throw IllegalArgumentException(
                        "No priority attribute found for codec element in PPS XML")).nodeValue)

                if (sortedCodecMap.containsKey(priority)) {
                    log.w("Multiple ${node.nodeName} codecs found with priority $priority")
                    sortedCodecMap.getValue(priority).add(node.textContent)
                } else {
                    sortedCodecMap[priority] = mutableListOf(node.textContent)
                }
            } catch (e: Exception) {
                log.w("Couldn't order codecs by priority, using order from XML: $e")
                // A codec without a usable numeric priority is keyed by its position in the XML,
                // so it can land among, or replace, codecs whose priority equals that index.
                sortedCodecMap[index] = mutableListOf(node.textContent)
            }
        }

        val result = ArrayList<String>(codecNodes.length)
        sortedCodecMap.keys.forEach { priority ->
            sortedCodecMap.getValue(priority).forEach { codec ->
                result.add(codec)
            }
        }

        return result.toTypedArray()
    }

    private fun getRegRefresh(config: Node): Int {
        return getInt("//network/regRefresh", config, DEFAULT_REG_REFRESH)
    }

    /**
     * A missing or non-numeric value, including an empty string, falls back to the default, e.g.
     * 600 seconds for regRefresh.
     */
    private fun getInt(expression: String, config: Node, defaultVal: Int): Int {
        return try {
            xPath.evaluate(expression, config).toInt()
        } catch (e: NumberFormatException) {
            log.w("Couldn't get Reg Refresh from SIP PS data, using default: $e")
            defaultVal
        }
    }

    companion object {
        private val log = Logger(PPSHandler::class.java)

        /**
         * The marker must make up a whole line exactly; surrounding whitespace prevents the split.
         */
        private const val XML_SPLITTER = "<!--Extension-->"
        private const val DEFAULT_REG_REFRESH = 600
        private const val G711A = "G711a"
        private const val G711U = "G711u"
        private const val SILKWB_NAME = "SILK/16000"
        private const val SILKNB_NAME = "SILK/8000"
        private const val H264_NAME = "h264_unified"

        /**
         * Removes the first occurrence of entry and, if inArray, reinserts it at index 0, so it
         * works as either move-to-front or remove. Example: ("b", [a,b,c], true) gives [b,a,c] and
         * false gives [a,c]; a null array is treated as empty and a new array is always returned.
         */
        private fun addAtStart(entry: String, array: Array<String>?, inArray: Boolean): Array<String> {
            val list = array?.toCollection(ArrayList()) ?: ArrayList()

            list.remove(entry)
            if (inArray) {
                list.add(0, entry)
            }
            return list.toTypedArray()
        }
    }
}
