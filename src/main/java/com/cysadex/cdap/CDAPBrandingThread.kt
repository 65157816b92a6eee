package com.cysadex.cdap

import android.content.Context
import android.content.SharedPreferences

import com.cysadex.analytics.AnalyticsAgent
import com.cysadex.common.Constants
import com.cysadex.common.TimeUtils
import com.cysadex.common.io.GzipHttpClientFactory
import com.cysadex.log.Logger
import com.cysadex.util.FileUtils

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.IOException
import java.net.MalformedURLException
import java.net.URL
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream

import org.json.JSONException
import org.json.JSONObject

/**
 * A Thread to download CDAP branding information.
 * When logged in, it first polls the server for the branding revision. If the revision has increased,
 * or if not logged in, it starts a branding download. The result of the polling and branding download
 * is broadcast.
 */
class CDAPBrandingThread
/**
 * Instantiates a new CDAP branding download thread.
 */
(
    context: Context,
    gzipHttpClientFactory: GzipHttpClientFactory,
    cdapUrlInterface: CDAPURLInterface,
    private val listener: CDAPResultListener?
) : CDAPThread(context, gzipHttpClientFactory, cdapUrlInterface) {

    // Fetched once when the thread is built and shared by every edit in this class.
    private val PREFERENCES = Constants.prefs

    public override fun run() {
        // -1 means no revision has been stored yet.
        val oldRevision = Constants.getInt("com.cysadex.cp.Cable_Bahamas_Ltd_5126.BrandingRevision", -1)
        val account_logged_in = Constants.getBoolean("com.cysadex.cp.Cable_Bahamas_Ltd_5126.HasLoggedIn", false)

        var results: CDAPResults
        try {
            var newRev = 0
            if (account_logged_in) {
                log.d("Poll for updated branding config")

                val responseString = fetchData(cdapUrlInterface.getCDAPUrl("poll"), gzipHttpClientFactory)

                try {
                    // On CDAPException newRev stays 0, so with a stored revision of 0 or more the
                    // branding download below is skipped.
                    newRev = parseRevision(responseString)
                } catch (e: CDAPException) {
                    // CDAP did not recognise the ServiceProviderID, so it must be invalid
                    Constants.remove("com.cysadex.cp.Cable_Bahamas_Ltd_5126.ServiceProviderID")
                    if (listener != null) {
                        listener!!.notifyServiceProviderIdInvalid()
                    }
                }

            }
            if (account_logged_in) {
                // Events are sent only when a revision above 0 was stored before, so a first
                // download raises no "Data changed" event.
                if (newRev > oldRevision && oldRevision > 0) {
                    log.d("Logged in and new CDAP info")
                    AnalyticsAgent.logServiceEvent("CDAP checking data", "Data changed", true)
                }
                else if (oldRevision > 0) {
                    log.d("Logged in but no new info")
                    AnalyticsAgent.logServiceEvent("CDAP checking data", "Data changed", false)
                }
            }

            // Downloads when not logged in, or when logged in and the revision rose. A first
            // logged-in run has oldRevision -1, so revision 0 already counts as newer.
            if (account_logged_in && newRev <= oldRevision) {
                log.d("Revision has not increased since last CDAP branding. No need to get branding.")
            } else {
                log.d("Retrieve new branding from CDAP server")
                downloadBranding(cdapUrlInterface.getCDAPUrl("branding"))
            }

            // If we reached this point without exception then we have successfully updated
            // the branding!
            try {
                // This runs even when the download was skipped, re-reading cdap-branding.txt from
                // disk. If the poll said "id not found", newRev is still 0 and that 0 is stored as
                // the revision.
                storeBrandingValues(newRev)
                Constants.putLong("com.cysadex.cp.Cable_Bahamas_Ltd_5126.LastCDAPUpdateTime",
                        TimeUtils.currentTimeMillis())
                log.i("Successfully retrieved CDAP branding")
                results = CDAPResults.CDAP_BRANDING_SUCCESS
            } catch (e: IOException) {
                log.w("Caught IOException trying to write CDAP files to disk")
                results = CDAPResults.CDAP_DISK_WRITE_ERROR
            }

        } catch (e: Exception) {
            results = handleException(e)
        }

        // Exactly one result is broadcast per run, whatever path was taken.
        this.broadcastResult(results, null)
    }

    @Throws(JSONException::class, CDAPException::class)
    private fun parseRevision(responseString: String): Int {

        val jsonObject = JSONObject(responseString)

        // Only this exact error is treated as an unknown id; any other reply without "rev" makes
        // getInt throw JSONException, handled by the outer catch.
        if (jsonObject.has("error") && "id not found" == jsonObject.getString("error")) {
            throw CDAPException("id not found")
        }

        val newRev = jsonObject.getInt("rev")
        log.d("CDAP branding revision: $newRev")


        return newRev
    }

    @Throws(IOException::class)
    private fun downloadBranding(urlString: String) {
        val brandingUrl = URL(urlString)
        brandingUrl.openConnection().getInputStream().use({ instream ->
            BufferedInputStream(instream).use({ bufis  ->
                ZipInputStream(bufis).use({ `in` -> downloadBrandingWithInputStream(`in`) })
            })
        })
    }


    @Throws(IOException::class)
    private fun downloadBrandingWithInputStream(`in`: ZipInputStream) {
        // Listed before unzipping, so only files that existed before this download can be deleted
        // below.
        val exist_files = context.filesDir.listFiles()
        var ze: ZipEntry? = null
        var foundDefaultFile = false
        val recently_unzipped_files = HashSet<String>()

        while ((`in`.getNextEntry()).also({ ze = it }) != null) {
            // If the zip file contains directories, strip them, we only care about the file name
            val filename = "cdap-" + File(ze!!.getName()).getName()

            recently_unzipped_files.add(filename)

            log.d("Unzipping: $filename")

            // This data array contains a chunk of bytes we read from the zip file
            val data = ByteArray(2048)
            var bytesRead: Int

            if (filename == "cdap-unavailable-default.txt") {
                log.d("Found default ", "cdap-unavailable-default.txt", " file")
                foundDefaultFile = true
            }

            context.openFileOutput(filename, Context.MODE_PRIVATE).use({ fos ->
                BufferedOutputStream(fos, data.size).use({ dest ->

                    // Read the bytes from the zip files
                    while ((`in`.read(data, 0, data.size)).also({ bytesRead = it }) != -1) {

                        // Shove these into the actual file
                        dest.write(data, 0, bytesRead)
                    }

                    dest.flush()
                })
            })
        }

        // The unavailable default file isn't optional!
        if (!foundDefaultFile) {
            val e = CDAPException("Missing mandatory unavailable-default.txt file")
            log.exception("Mandatory " + "cdap-unavailable-default.txt" + " not retrieved from CDAP", e)
        }

        if (exist_files != null) {
            for (file in exist_files) {
                val filename = file.getName()

                var received_new_file = false

                for (s in recently_unzipped_files) {
                    if (filename == s) {
                        log.d("Received a new copy of " + s)
                        received_new_file = true
                        break
                    }
                }

                // If there exists a cdap-* file on disk for which we didn't receive a new copy
                // from CDAP, delete
                if (!received_new_file && filename.startsWith("cdap-")) {
                    log.d("No new copy of " + filename + " received")
                    file.delete()
                }
            }
        }
    }

    @Throws(IOException::class, JSONException::class)
    private fun storeBrandingValues(newRev: Int) {
        val destinationPath = context.filesDir

        val destinationFile = destinationPath.toString() + "/" + "cdap-branding.txt"

        val brandingString = FileUtils.readFileToString(destinationFile)

        val brandingJSONObject = JSONObject(brandingString)

        // The set keeps track of all the shared preferences affected by the current branding file, so we can
        // identify which ones should have been deleted.
        val updatedSharedPreferences = HashSet<String>()
        val editor = PREFERENCES.edit()
        // Batched with all values below and written only at apply(), so any exception before then
        // leaves the stored revision unchanged.
        editor.putInt("com.cysadex.cp.Cable_Bahamas_Ltd_5126.BrandingRevision", newRev)

        val urlsJSONObject = brandingJSONObject.getJSONObject("urls")
        parseUrlsObject(urlsJSONObject, updatedSharedPreferences, editor)

        val nameJSONObject = brandingJSONObject.getJSONObject("name")
        parseNameObject(nameJSONObject, updatedSharedPreferences, editor)

        val optionsJSONObject = brandingJSONObject.optJSONObject("options")
        parseOptionsObject(optionsJSONObject, updatedSharedPreferences, editor)

        val switchesJSONObject = brandingJSONObject.optJSONObject("switches")
        val hidden = brandingJSONObject.optBoolean("hidden")
        parseSwitchesObject(switchesJSONObject, hidden, editor)

        parseBrandingObject(brandingJSONObject, editor)

        // We have successfully retrieved all of the required values from the branding file of the new CDAP
        // We now update stored translations for unavailable default messages that were included in the recent
        // CDAP branding download
        val files = destinationPath.list()
        if (files != null) {
            for (file in files) {
                if (!file.startsWith("cdap-unavailable-")) {
                    continue
                }

                // "cdap-unavailable-" is 17 characters, so "cdap-unavailable-fr.txt" gives locale
                // "fr" and "cdap-unavailable-default.txt" gives "default".
                var locale = file.substring(17, file.indexOf('.', 0))

                log.d("Found unavailable.txt for locale " + locale)

                val unavailableText = FileUtils.readFileToString(
                        destinationPath.toString() + "/" +
                                file)

                editor.putString("com.cysadex.cp.Cable_Bahamas_Ltd_5126.UnavailableText" + "." + locale,
                        unavailableText)
            }
        }

        // Check all of the CDAP SharedPreferences. Remove any which we were unable to update with this CDAP
        // branding retrieval.
        for (sharedPreference in CDAP_SHARED_PREFERENCES) {
            // Only URL types, SPName and AMeetOptions are added to the set above, so any other
            // base listed is removed here after every download.
            if (!updatedSharedPreferences.contains(sharedPreference)) {
                log.d("Have not received a new preference for " + sharedPreference)
                // Returned JSON doesn't include the requested value, remove these CDAP preferences
                removeSharedPreference(sharedPreference)
            }
        }

        editor.apply()
    }

    @Throws(JSONException::class)
    private fun parseUrlsObject(urlsJSONObject: JSONObject?,
                                updatedSharedPreferences: HashSet<String>, editor: SharedPreferences.Editor) {
        if (urlsJSONObject == null) {
            // No URLs in the CDAP branding
            return
        } else {

            // For each of the expected URLs, parse all fields
            for (urlTypeEnum in CDAPUrls.values()) {
                log.d("Searching for URL type " + urlTypeEnum + " in branding.txt")
                // A fresh iterator per URL type, since each type scans all keys again.
                val keysItr = urlsJSONObject.keys()
                val urlType = urlTypeEnum.urlType
                var foundDefault = false
                while (keysItr.hasNext()) {
                    val key = keysItr.next()
                    log.d("Found key " + key + " in branding.txt")

                    // If this key identifies a URL of our desired type:
                    if (key.startsWith(urlType)) {
                        log.d("Key " + key + " of URL type " + urlType)

                        // Split the string at the first '-'; what's after that is what we're keying off
                        val suffixStartIndex = key.indexOf('-', 0)
                        val keySuffix = key.substring(suffixStartIndex + 1, key.length)

                        // If we find a default URL, keep track of this for now
                        if (urlType + "-default" == key) {
                            log.d("Found a default $urlType url")
                            foundDefault = true
                        }

                        val jsonObject = urlsJSONObject.getJSONObject(key)

                        // Assume that the URL and purpose combination is unique - save it.
                        val urlValue = jsonObject.getString("url")
                        try {
                            // Usually we expect a valid URL, but note the possibility of getting "SELF_PROV"
                            if (SELF_PROV != urlValue) {
                                // If the string isn't "SELF_PROV", check that it's a valid URL.
                                log.d("New URL - validate")
                                URL(urlValue)
                            }

                            // A type may have several keys; old stored values are queued for removal
                            // on this editor only for the first one, so sibling values queued in
                            // this run are kept.
                            val prefName = urlTypeEnum.preferencesBase
                            // Remove old value, if there is one
                            if (!updatedSharedPreferences.contains(prefName)) {
                                for (oldKey in PREFERENCES.all.keys) {
                                    if (oldKey.startsWith(prefName)) {
                                        editor.remove(oldKey)
                                    }
                                }
                            }

                            // Then save it
                            editor.putString("$prefName.$keySuffix", urlValue)

                            updatedSharedPreferences.add(prefName)
                        } catch (e: MalformedURLException) {
                            val ex = JSONException("Malformed $urlTypeEnum URL retrieved from CDAP server - was $urlValue")
                            // Only a bad access URL fails the whole update; other types are logged
                            // and skipped.
                            if (CDAPUrls.ACCESS.urlType == urlType) {
                                // Something went wrong parsing the access url - throw exception to trigger a failure
                                throw ex
                            } else {
                                log.exception("Invalid URL retrieved from CDAP", ex)
                            }
                        }

                    }
                }
                if (!foundDefault) {
                    val ex = JSONException("Unable to find a default $urlTypeEnum URL in branding.txt")
                    // Throwing here aborts storeBrandingValues before editor.apply(), so none of
                    // this run's batched values or removals are saved.
                    if (CDAPUrls.ACCESS.urlType == urlType) {
                        // There must be a default access url - throw exception to trigger a failure
                        throw ex
                    } else {
                        log.exception("No default URL retrieved from CDAP", ex)
                    }
                }
            }
        }
    }

    @Throws(JSONException::class)
    private fun parseNameObject(nameJSONObject: JSONObject?,
                                updatedSharedPreferences: HashSet<String>, editor: SharedPreferences.Editor) {
        if (nameJSONObject == null) {
            // No Name in the CDAP branding
            return
        } else {
            var foundDefault = false
            val keysItr = nameJSONObject.keys()
            while (keysItr.hasNext()) {
                val nameKey = keysItr.next()

                // Assume we are presented with a single line per custom name
                if ("default" == nameKey) {
                    log.d("Found a default service provider name")
                    foundDefault = true
                }

                // Every key is stored, not just "default"; a missing default is only logged.
                editor.putString("com.cysadex.cp.Cable_Bahamas_Ltd_5126.SPName" + "." + nameKey,
                        nameJSONObject.getString(nameKey))
                // An empty name object adds nothing here, so the SPName values are removed later.
                updatedSharedPreferences.add("com.cysadex.cp.Cable_Bahamas_Ltd_5126.SPName")
            }

            // Ensure there exists a default service provider name
            if (!foundDefault) {
                val ex = JSONException("Unable to find a default name in branding.txt")
                log.exception("No default service provider name on CDAP", ex)
            }
        }
    }

    private fun parseOptionsObject(optionsObject: JSONObject?,
                                   updatedSharedPreferences: HashSet<String>,
                                   editor: SharedPreferences.Editor) {
        if (optionsObject != null) {
            // If there is an "options" sub-section on the CDAP branding, parse as present.
            // The options hold a meeting secret, so their contents are not logged.
            log.i("Attempting to parse CDAP branding options...")

            // optString yields an empty string for an absent field, so every option key is always
            // written.
            editor.putString("com.cysadex.cp.Cable_Bahamas_Ltd_5126.AMeetOptions" + ".VanityUrl", optionsObject.optString(
                    "accession-meeting-vanity-url"))
            editor.putString("com.cysadex.cp.Cable_Bahamas_Ltd_5126.AMeetOptions" + ".DialIn1", optionsObject.optString(
                    "accession-meeting-dial-in-info-1"))
            editor.putString("com.cysadex.cp.Cable_Bahamas_Ltd_5126.AMeetOptions" + ".DialIn2", optionsObject.optString(
                    "accession-meeting-dial-in-info-2"))
            editor.putString("com.cysadex.cp.Cable_Bahamas_Ltd_5126.AMeetOptions" + ".Key", optionsObject.optString(
                    "accession-meeting-key"))
            editor.putString("com.cysadex.cp.Cable_Bahamas_Ltd_5126.AMeetOptions" + ".Secret", optionsObject.optString(
                    "accession-meeting-secret"))
            editor.putBoolean("com.cysadex.cp.Cable_Bahamas_Ltd_5126.AMeetOptions" + ".DialOutEnabled", optionsObject.optBoolean(
                    "accession-meeting-support-meeting-dialout", false))
            // Marking AMeetOptions as updated keeps these values from removal, even if every field
            // was empty.
            updatedSharedPreferences.add("com.cysadex.cp.Cable_Bahamas_Ltd_5126.AMeetOptions")
        }
    }

    private fun parseSwitchesObject(switchesJSONObject: JSONObject?,
                                    carrierBrandingIsHidden: Boolean,
                                    editor: SharedPreferences.Editor) {
        // Set default values if the object is omitted
        val voipAllowed = if (switchesJSONObject != null) switchesJSONObject.optBoolean("voipAllowed", true) else true
        log.i("VoIP " + (if (voipAllowed) "enabled" else "disabled") + " in CDAP branding")
        editor.putBoolean("com.cysadex.cp.Cable_Bahamas_Ltd_5126.VoipAllowed", voipAllowed)

        // IMTLSDisabled is honoured only when the branding is marked hidden; otherwise TLS stays
        // enabled.
        val imTlsExternallyDisabled = carrierBrandingIsHidden && switchesJSONObject != null &&
                switchesJSONObject.optBoolean("IMTLSDisabled")
        log.i("IM TLS " + (if (imTlsExternallyDisabled) "disabled" else "enabled") + " in CDAP branding")
        editor.putBoolean("com.cysadex.cp.Cable_Bahamas_Ltd_5126.IMTLSDisabled", imTlsExternallyDisabled)

        val usingPasswordReset = switchesJSONObject != null && switchesJSONObject.optBoolean("usingPasswordReset", false)
        log.i("Password reset " + (if (usingPasswordReset) "enabled" else "disabled") + " " +
                "in CDAP branding")
        editor.putBoolean("com.cysadex.cp.Cable_Bahamas_Ltd_5126.UsingPasswordReset", usingPasswordReset)

        val followUpEmailForErrorReport = (switchesJSONObject != null &&
                switchesJSONObject.optBoolean("canSendFollowUpEmailForErrorReports", false))
        log.i("Send followup email for error report " + (if (followUpEmailForErrorReport) "enabled" else "disabled") + " " +
                "in CDAP branding")
        editor.putBoolean("com.cysadex.cp.Cable_Bahamas_Ltd_5126.CanSendFollowUpEmailForErrorReports",
                followUpEmailForErrorReport)

        val autoAddImAddress = (switchesJSONObject != null &&
                switchesJSONObject.optBoolean("autoAddImAddress", false))
        log.i("Auto add IM address " + (if (autoAddImAddress) "enabled" else "disabled") + " " +
                "in CDAP branding")
        editor.putBoolean("com.cysadex.cp.Cable_Bahamas_Ltd_5126.AutoAddImAddress", autoAddImAddress)
    }

    @Throws(JSONException::class)
    private fun parseBrandingObject(brandingJSONObject: JSONObject, editor: SharedPreferences.Editor) {
        editor.putString("com.cysadex.cp.Cable_Bahamas_Ltd_5126.ErrorReportEmail",
                brandingJSONObject.optString("errorReportEmail"))

        val oldEULARevision = Constants.getInt("com.cysadex.cp.Cable_Bahamas_Ltd_5126.EULARevision", 0)
        // getInt throws if "eularev" is absent, failing the whole branding store.
        val newEULARevision = brandingJSONObject.getInt("eularev")
        if (newEULARevision > oldEULARevision) {
            log.w("Received updated EULA from CDAP")
            // New EULA - mark it as not yet accepted
            Constants.putBoolean("com.cysadex.cp.Cable_Bahamas_Ltd_5126.PrefsCarrierEULA", false)
            editor.putInt("com.cysadex.cp.Cable_Bahamas_Ltd_5126.EULARevision", newEULARevision)

            // If oldEULARevision is 0, then we've not seen one previously, so we do not fire an analytics event.
            if (oldEULARevision != 0) {
                AnalyticsAgent.logServiceEvent("CDAP EULA changed")
            }
        }
    }

    /**
     * Remove all SharedPreferences which start with a given base
     *
     * @param sharedPreferenceBase The base SharedPreference
     */
    private fun removeSharedPreference(sharedPreferenceBase: String) {
        // Enumerate over SharedPreferences. In case of multiple matches, remove them all!
        log.d("Remove all SharedPreferences with base " + sharedPreferenceBase)

        // This editor is separate from the caller's and is applied at once, so it clears only
        // values stored by earlier runs; puts still queued on the caller's editor land later and
        // survive.
        val editor = PREFERENCES.edit()
        val list = PREFERENCES.all.keys
        for (key in list) {
            if (key.startsWith(sharedPreferenceBase)) {
                log.d("Removing SharedPreference " + key)
                editor.remove(key)
            }
        }
        editor.apply()
    }

    companion object {

        const val SELF_PROV = "SELF_PROV"

        private val log = Logger(CDAPBrandingThread::class.java)

        /**
         * All shared preferences we expect to retrieve on a successful CDAP branding download
         */
        private val CDAP_SHARED_PREFERENCES = arrayOf(
                "com.cysadex.cp.Cable_Bahamas_Ltd_5126.AccessUrl",
                "com.cysadex.cp.Cable_Bahamas_Ltd_5126.CreateAccountUrl",
                "com.cysadex.cp.Cable_Bahamas_Ltd_5126.ForgottenDetailsUrl",
                "com.cysadex.cp.Cable_Bahamas_Ltd_5126.SPName",
                "com.cysadex.cp.Cable_Bahamas_Ltd_5126.StatusUrl",
                "com.cysadex.cp.Cable_Bahamas_Ltd_5126.UnavailableText",
                "com.cysadex.cp.Cable_Bahamas_Ltd_5126.UpgradeUrl",
                "com.cysadex.cp.Cable_Bahamas_Ltd_5126.ProvisioningUrl",
                "com.cysadex.cp.Cable_Bahamas_Ltd_5126.AMeetOptions")
    }
}
