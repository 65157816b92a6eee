package com.cysadex.common

import android.accounts.AccountManager
import android.app.ActivityManager
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Debug
import android.os.Environment
import android.os.PowerManager
import android.os.StatFs
import android.provider.ContactsContract
import android.util.Log

import androidx.core.content.ContextCompat
import androidx.core.content.PermissionChecker

import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R
import com.cysadex.engine.RequestStatistics
import com.cysadex.engine.notifications.ErrorsIntent
import com.cysadex.im.IMSystemHolder
import com.cysadex.im.frontend.IMHelper
import com.cysadex.log.DeviceLog
import com.cysadex.log.Logger
import com.cysadex.log.LoggerTracker
import com.cysadex.pjsip.RTPLogger
import com.cysadex.pps.SipStore
import com.cysadex.util.CloseableUtils
import com.cysadex.util.StartupTracker

import java.io.BufferedOutputStream
import java.io.BufferedWriter
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStreamWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID

import net.lingala.zip4j.io.outputstream.ZipOutputStream
import net.lingala.zip4j.model.ZipParameters
import net.lingala.zip4j.model.enums.CompressionLevel
import net.lingala.zip4j.model.enums.CompressionMethod

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * Holds the attachment URIs and email body for one error report. Instances are only built through
 * create().
 */
class ErrorReport private constructor(
    val attachmentUris: ArrayList<Uri>,
    val emailBody: String
) {
    companion object: KoinComponent {
        /**
         * 4194304 is 4 × 1024 × 1024 bytes.
         */
        const val MAX_ZOOM_LOG_FILE_SIZE_FOR_ZIP_BYTES: Int = 4194304
        const val MAX_ZOOM_LOG_FILE_SIZE_MB: Int = 2
        private const val GENERAL_INFO_FILE_NAME = "info.txt"
        private const val XML_INFO_FILE_NAME = "info.xml"
        /**
         * The copy loop reads at most this many bytes at a time.
         */
        const val COPY_BUFFER_SIZE: Int = 10000
        private const val SETTINGS_FILE_NAME = "settings.txt"
        private const val DEVICE_FILE_NAME = "devicelog.txt"
        private const val PREFERENCES_FILE_NAME = "preferences.txt"
        private const val STARTUP_FILE_NAME = "startup.txt"

        // Create timestamp for files in the format yyMMdd-HHmmss
        private val sdf = SimpleDateFormat("yyMMdd-HHmmss", Locale.ROOT)

        // File names that we want to report
        private val FILENAMES = listOf(
            STARTUP_FILE_NAME, DEVICE_FILE_NAME, SETTINGS_FILE_NAME, PREFERENCES_FILE_NAME,
            GENERAL_INFO_FILE_NAME, XML_INFO_FILE_NAME,
            "threaddump.txt", "threaddump.txt.1",
            "xmpp.log", "xmpp.log.1",
            "register.txt", "register.txt.1",
            "battery.txt", "battery.txt.1",
            "contacts.log", "contacts.log.1",
            "sip-log.csv", "sip-log.csv.1",
            "logfile.txt", "backuplogfile.txt",
            "uncaughtexception.txt",
            RTPLogger.Type.Audio.filename, RTPLogger.Type.Audio.backupFilename,
            RTPLogger.Type.Video.filename, RTPLogger.Type.Video.backupFilename,
            "/data/anr/traces.txt",
            "files.txt"
        )

        // Client unique identifier (The installation id). This is created once per application
        // installation.
        private const val PREF_UNIQUE_ID = "PREF_UNIQUE_ID"

        // Identifiers used in the report file names and the name of the zip file.
        private var randomUUID: String? = null
        /**
         * These fields keep state across calls. randomUUID changes on every create(), while
         * uniqueID is loaded once per process and then reused.
         */
        private var clientUUID: String? = null
        private var uniqueID: String? = null
        /**
         * Holds the name of the most recently built zip. It stays null until the first create()
         * call.
         */
        var zipFileName: String? = null
            private set

        private val brandingUtils: BrandingUtils by inject()
        private val sipStore: SipStore by inject()

        /**
         * Builds both attachments and the email body in one pass. Each call makes a new random
         * report ID and overwrites the fixed-name files in the logs directory.
         */
        fun create(context: Context, deviceLogsAvailable: Boolean, cosString: String,
                   voipNumber: String, isCrashReport: Boolean, report: String): ErrorReport {
            Log.d("CP", "getLogs")
            val logDir = getLogsDir(context)

            // Create a random UUID used to identify the email
            randomUUID = createRandomUUID()
            clientUUID = createClientUUID(context)
            StartupTracker.logStartupDates(context)
            // The settings, preferences, thread dump and in-memory log are all written to the logs
            // directory here, before zipLogFiles runs, so the zip picks up this report's copies
            // and not stale ones.
            writeSettingsToLog(context, cosString)
            writePreferencesToLog(context)
            ThreadDumper.dumpThreads(context)
            LoggerTracker.commitToFile()
            Log.d("CP", "memory log committed to file")

            val xmlReportName = createReportFileName("xml")
            processGeneralInfo(context, isCrashReport, voipNumber, xmlReportName, report)

            // The email body ends with the same random ID that goes in the XML reportid tag and in
            // both attachment names, so a received email can be matched to its files. For example:
            // message, blank line, "Report ID: <32 chars>".
            val reportId = report + "\n\n" + "Report ID: " + randomUUID + "\n"

            FileReporter.collectAppFolderDetails(context, logDir)

            val attachmentFile = zipLogFiles(context, logDir, deviceLogsAvailable)
            val zipFile = FileProvider.getUriForFile(context, attachmentFile)
            val xmlFile = FileProvider.getUriForFile(context, File(getLogsDir(context), xmlReportName))
            // The zip is always first and the per-report XML second.
            val contentUris = arrayListOf(zipFile, xmlFile)
            contentUris.forEach { uri -> Log.i("CP", "Attachment URI: $uri") }
            return ErrorReport(contentUris, reportId)
        }

        private fun writeSettingsToLog(context: Context, cosString: String) {
            val getServer = if (brandingUtils.isSoftphoneAllowed()) {
                val serverData = sipStore.getPPSData()
                if (serverData == null) "\tNone" else serverData.toString()
            } else {
                null
            }
            // getServer is null when softphone is not allowed, which drops the PPS section. When
            // softphone is allowed but there is no PPS data, the section still appears with
            // "\tNone".
            val setupDump = if (getServer.isNullOrEmpty() == false) "PPS Config:\n" + getServer + "\n\n" else ""
            val cosDump = "CoS:\n" + cosString + "\n\n"
            val reportDump = "Poll report\n" + RequestStatistics.dumpAllInstances()

            writeToFile(context, SETTINGS_FILE_NAME, setupDump + cosDump + reportDump)
        }

        private fun writePreferencesToLog(context: Context) {
            val prefDump = Constants.dumpSharedPreferences()
            writeToFile(context, PREFERENCES_FILE_NAME, prefDump)
        }

        /**
         * Write a string to a file in the logs directory.
         * @param context
         * @param filename the name of the file
         * @param contents the contents to write
         */
        private fun writeToFile(context: Context, filename: String, contents: String) {
            try {
                // FileOutputStream truncates the file, so each report replaces the previous
                // contents of the file with this name. UTF-8 matches the encoding declared in the
                // XML header.
                FileOutputStream(File(getLogsDir(context), filename)).use { fs ->
                    BufferedWriter(OutputStreamWriter(fs, "UTF-8")).use { bw ->
                        bw.append(contents)
                    }
                }
            } catch (e: Exception) {
                // Failing to save debug data can't actually do any harm.
                Log.e("CP", "Failed to write file $filename", e)
            }
        }

        /**
         * Unlike writeToFile, IOException from this and writeStartupLog reaches the caller.
         */
        @Throws(IOException::class)
        fun writeDeviceLog(context: Context) {
            val logDir = getLogsDir(context)
            DeviceLog.writeToFile(File(logDir, DEVICE_FILE_NAME))
        }

        @Throws(IOException::class)
        fun writeStartupLog(context: Context) {
            val logDir = getLogsDir(context)
            DeviceLog.writeToFile(File(logDir, STARTUP_FILE_NAME))
        }

        fun getLogsDir(context: Context): File {
            // Check if the external media storage directory exists
            val extDir = context.externalCacheDir
            // externalCacheDir is null when shared storage is not available. The internal cache
            // directory is then used instead.
            if (extDir != null) {
                return extDir
            }
            // Otherwise use the internal storage directory
            val intDir = context.getCacheDir()
            Log.w("CP", "Using internal rather than external dir $intDir")
            return intDir
        }

        private fun zipLogFiles(context: Context, logDir: File, deviceLogsAvailable: Boolean): File {
            // This makes a fresh call to createReportFileName, so the timestamp part can be a
            // second or more later than the XML report's name. Only the two UUID parts are sure to
            // match.
            zipFileName = createReportFileName("zip")

            val zipFile = File(logDir, zipFileName!!)
            try {
                ZipOutputStream(BufferedOutputStream(FileOutputStream(zipFile))).use { out ->
                    for (fileToZipName in FILENAMES) {
                        // Leave out the device log unless device logs are available.
                        if (!deviceLogsAvailable && fileToZipName == DEVICE_FILE_NAME) {
                            // The device log is the only entry that depends on this flag.
                            continue
                        }

                        // Absolute paths are used as they are; other names are relative to the
                        // logs directory.
                        val fileToZip = when {
                            // An absolute path is zipped under its bare file name, so
                            // "/data/anr/traces.txt" becomes the entry "traces.txt". If the file
                            // cannot be opened for reading, FileInputStream reports
                            // FileNotFoundException and the entry is skipped.
                            fileToZipName.startsWith("/") -> File(fileToZipName)
                            else -> File(logDir, fileToZipName)
                        }

                        zipLogFile(context, fileToZip, out)
                    }

                    val zoomLogsDir = getZoomLogFolder(context)
                    // listFiles returns null when the folder does not exist or is not a directory.
                    // That case is only logged.
                    val zoomLogsFiles = zoomLogsDir.listFiles()

                    if (zoomLogsFiles != null) {
                        Log.i("CP", "Found ${zoomLogsFiles.size} Zoom log files")
                        for (zoomLogFile in zoomLogsFiles) {
                            val length = zoomLogFile.length()
                            // Files exactly at the limit are still included. Each accepted file
                            // goes under "zoom/" in the zip, so its name cannot clash with the
                            // fixed log names.
                            if (length <= MAX_ZOOM_LOG_FILE_SIZE_FOR_ZIP_BYTES) {
                                zipLogFile(context, zoomLogFile, "zoom/${zoomLogFile.name}", out)
                            } else {
                                Log.w(
                                    "CP", "Reject ${zoomLogFile.absolutePath} as too big: " +
                                        "$length, max is: $MAX_ZOOM_LOG_FILE_SIZE_FOR_ZIP_BYTES")
                            }
                        }
                    } else {
                        Log.i("CP", "Failed to find any Zoom log files")
                    }
                    out.flush()
                }
            } catch (e: IOException) {
                Log.e("CP", "Exception zipping log files", e)
            }
            // The file is returned even when zipping failed part way, so the attachment can be an
            // incomplete or empty archive.
            return zipFile
        }

        private fun getZoomLogFolder(context: Context): File {
            // The Meeting client keeps its logs in a "logs" folder next to the app specific
            // files directory.
            val folder: String
            val extStorageState: String? = Environment.getExternalStorageState()
            if (
                extStorageState != null &&
                extStorageState == Environment.MEDIA_MOUNTED
            ) {
                // On mounted external storage we check for the app specific dir,
                // in case its not available we construct it ourself
                val externalFilesDir = context.getExternalFilesDir(null)
                if (externalFilesDir != null) {
                    // For App Specific Directory we use functions and not hard code it
                    folder = "${externalFilesDir.parent}/logs"
                } else {
                    val APP_INSTALL_BASE_PATH = "/sdcard/Android/data/"
                    // The folder where  we store the logs
                    val FOLDER_FOR_LOGS = "/logs"
                    folder = "$APP_INSTALL_BASE_PATH${context.packageName}$FOLDER_FOR_LOGS"
                }
            } else {
                val APP_INSTALL_BASE_PATH = "/sdcard/Android/data/"
                // The folder where we store the logs
                val FOLDER_FOR_LOGS = "/logs"
                folder = "$APP_INSTALL_BASE_PATH${context.packageName}$FOLDER_FOR_LOGS"
            }
            return File(folder)
        }

        /**
         * Add a file to a zip output stream under its own name.
         * @param context
         * @param entryFile the file to attach in the zip
         * @param zos the output stream representing the zip file
         */
        private fun zipLogFile(context: Context, entryFile: File, zos: ZipOutputStream) {
            // The entry name is the file's bare name, which is also the name used for the
            // private-file fallback.
            zipLogFile(context, entryFile, entryFile.getName(), zos)
        }

        /**
         * Add a file to a zip output stream. If the file does not exist, the application's
         * private file with the given name is used instead.
         * @param context
         * @param entryFile the file to attach in the zip
         * @param filename the relative path of the file in the zip
         * @param zos the output stream representing the zip file
         */
        private fun zipLogFile(context: Context, entryFile: File, filename: String,
                               zos: ZipOutputStream) {
            var entryStream: InputStream? = null
            val zipParameters = ZipParameters()
            zipParameters.fileNameInZip = filename
            zipParameters.compressionMethod = CompressionMethod.DEFLATE
            zipParameters.compressionLevel = CompressionLevel.NORMAL

            try {
                // The input is opened before the zip entry is started, so a missing file throws
                // FileNotFoundException before putNextEntry and leaves no empty entry behind. When
                // the file is absent, the fallback looks up the entry name among the app's private
                // files. Any other IOException goes up to zipLogFiles and ends the whole archive.
                entryStream = when {
                    entryFile.exists() -> FileInputStream(entryFile)
                    else -> context.openFileInput(filename)
                }

                zos.putNextEntry(zipParameters)
                val buf = ByteArray(COPY_BUFFER_SIZE)
                var noOfRead: Int? = null
                while (entryStream!!.read(buf).also { noOfRead = it } != -1) {
                    zos.write(buf, 0, noOfRead!!)
                }

                zos.closeEntry()
                Log.d("CP", "Included file: " + filename)
            } catch (e: FileNotFoundException) {
                Log.d("CP", "File: " + filename + " not found")
            } finally {
                // Close stream, even if exception was thrown
                CloseableUtils.safeClose(entryStream)
            }
        }

        /**
         * Get the amount of available/free storage from the root storage directory.
         * @return the information about the available/total storage of the internal memory.
         */
        private fun getRootStorage(): String {
            val rootStorageDir = Environment.getRootDirectory()
            return getStorageQuota(rootStorageDir)
        }

        /**
         * Get the amount of available/free storage from the SD card.
         * @return the information about the available/total storage of the SD card.
         */
        private fun getExternalStorage(): String {
            val sdCardState = Environment.getExternalStorageState()
            // Read-only storage is still measured. Any other state is returned as text instead of
            // calling StatFs.
            if ((Environment.MEDIA_MOUNTED != sdCardState) &&
                (Environment.MEDIA_MOUNTED_READ_ONLY != sdCardState)
            ) {
                // SD card is not available, return the state.
                return "Unavailable - $sdCardState"
            }
            val sdCardDir = Environment.getExternalStorageDirectory()
            return getStorageQuota(sdCardDir)
        }

        /**
         * Get the amount of available/free storage from the passed in directory.
         * @param mount the root storage directory.
         * @return the information about the available/total storage of the passed in directory.
         */
        private fun getStorageQuota(mount: File): String {
            // Returns "free/available/total". Free counts blocks reserved from apps, and available
            // does not, for example "1.50 GB/1.20 GB/32.00 GB".
            val filePath = mount.absolutePath
            val statFs = StatFs(filePath)

            val freeMemoryBytes = statFs.freeBytes
            val freeMemory = bytesToString(freeMemoryBytes)

            val userMemoryBytes = statFs.availableBytes
            val usableMemory = bytesToString(userMemoryBytes)

            val totalMemoryBytes = statFs.totalBytes
            val totalMemory = bytesToString(totalMemoryBytes)

            return freeMemory + "/" + usableMemory + "/" + totalMemory
        }

        /**
         * Convert bytes to the appropriate string that indicates the amount of storage.
         * @param inputBytes the number of bytes
         * @return string indicating the number of bytes
         */
        private fun bytesToString(inputBytes: Long): String {
            var bytes = inputBytes.toDouble()
            var unit = "B"
            // The comparisons are strict, so exactly 1024 bytes stays "1024.00 B" and 1536 bytes
            // becomes "1.50 KB". GB is the largest unit, so 2 TiB shows as "2048.00 GB".
            if (bytes > 1024) {
                bytes /= 1024
                unit = "KB"
            }
            if (bytes > 1024) {
                bytes /= 1024
                unit = "MB"
            }
            if (bytes > 1024) {
                bytes /= 1024
                unit = "GB"
            }
            // Locale.US keeps "." as the decimal separator whatever the device locale.
            return String.format(Locale.US, "%.2f %s", bytes, unit)
        }

        private fun getChatAccount(): String {
            var chatAccount = ""
            if (IMHelper.isEnabled &&
                IMSystemHolder.getIMSystem()!!.showIMAddress()
            ) {
                chatAccount = "Chat account: " + Constants.getString("im_address",
                    "Not set") + "\n"
            }
            return chatAccount
        }

        private fun getCalls(): StringBuffer {
            val callUsageDetails = StringBuffer()
            if (Utils.isAccountVoipAllowed() == true) {
                callUsageDetails.append("\nCalls\n\n")

                callUsageDetails
                    .append("Last SIP Call ID: ")
                    .append(Constants.getString("SipCallID",
                        "No calls yet made"))
                    .append("\n")

                // Each usage section is added only when it has entries, so an empty history adds
                // no heading.
                if (!RecentUsage.MOS_SCORES.empty()) {
                    callUsageDetails.append("\nSuccessful:\n")
                        .append(RecentUsage.MOS_SCORES.log())
                }

                if (!RecentUsage.FAILED_CALLS.empty()) {
                    callUsageDetails.append("\nFailed:\n")
                        .append(RecentUsage.FAILED_CALLS.log())
                }
            }
            return callUsageDetails
        }

        private fun getMessages(): StringBuffer {
            val imUsageDetails = StringBuffer()
            // The chat heading appears only when chat is enabled and at least one sent or failed
            // message is recorded.
            if (IMHelper.isEnabled &&
                (!RecentUsage.SENT_IMS.empty() ||
                        !RecentUsage.FAILED_IMS.empty())
            ) {
                imUsageDetails.append("\nChat messages\n")

                if (!RecentUsage.SENT_IMS.empty()) {
                    imUsageDetails.append("\nSent:\n")
                        .append(RecentUsage.SENT_IMS.log())
                }

                if (!RecentUsage.FAILED_IMS.empty()) {
                    imUsageDetails.append("\nFailed:\n")
                        .append(RecentUsage.FAILED_IMS.log())
                }
            }
            return imUsageDetails
        }

        private fun getNetworks(): StringBuffer {
            val networks = StringBuffer()
            if (!RecentUsage.NETWORKS.empty()) {
                networks.append("\nRecent Networks\n\n")
                    .append(RecentUsage.NETWORKS.log())
            }
            return networks
        }

        private fun getMeetingVersion(context: Context): StringBuffer {
            val meetingVersion = StringBuffer()
            if (brandingUtils.isMeetingAllowed) {
                meetingVersion.append("Meeting Version: ")
                    .append(context.getString(R.string.zm_display_version))
                    .append(" (")
                    .append(context.getString(R.string.zm_version_name))
                    .append(" )\n")
            }
            return meetingVersion
        }

        private fun getDebuggingOptions(): String {
            var debuggingOptions = ""
            if (Logger.isDebugLoggingAtInfoEnabled) {
                debuggingOptions += "\nDebugging Options\n\n"
                if (Logger.isDebugLoggingAtInfoEnabled) {
                    debuggingOptions += "Debug Logging Enabled\n"
                }
            }
            return debuggingOptions
        }

        /**
         * Write general information about the application and device to files.
         * The general info file contains the content in a human-readable format.
         * The XML files (the one named for this report and the well known one) contain the
         * content in XML form.
         * @param context
         * @param crash true if this error report is being sent after an unexpected crash,
         * false if this error report is being sent by a user submitting feedback
         * @param username the number the user is registered on
         * @param xmlReportName the name of the XML file for this report
         * @param report the user's message
         */
        private fun processGeneralInfo(
            context: Context,
            crash: Boolean,
            username: String?,
            xmlReportName: String,
            report: String
        ) {
            Log.d("CP", "createErrorReportPreamble")
            // Get application specific information
            var versionString: String
            var versionName = ""
            var appId = "Unknown"
            try {
                appId = context.packageName
                val pInfo = context.getPackageManager().getPackageInfo(appId, 0)
                // This local formatter hides the companion's sdf. It prints the build time in UTC
                // with a literal " UTC" suffix.
                val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss 'UTC'", Locale.ROOT)
                sdf.timeZone = TimeZone.getTimeZone("UTC")
                // If getPackageInfo throws, versionName stays empty and the XML appversion tag is
                // written empty. appId is then either the package name or "Unknown".
                versionName = pInfo.versionName

                versionString = "Version Code: " + pInfo.versionCode + "\n" +
                    "Version: " + versionName + "\n" +
                    "Package Name: " + appId + "\n" +
                    "Build Time: " + sdf.format(
                    Date(
                        1585880111485L
                    )
                ) + "\n" +
                    "Git SHA: " + "26fc78a5" + "\n" +
                    "Git Branch: " + "V2.31.05maint" +
                    "\n"
            } catch (e: Exception) {
                Log.e("CP", "Exception while retrieving package info", e)
                versionString = "Exception while retrieving version info $e"
            }

            val cpUrl = brandingUtils.getCpVersion()
            val loginNumber = brandingUtils.getName()
            val resources = context.resources
            val mailboxLength = resources.getString(R.string.BRAND_MAILBOX_LENGTH)
            val loggerId = resources.getString(R.string.BRAND_SPAM_FILTER_IDENTIFIER)

            var crashId = ""
            val errorMailbox = ErrorsIntent.get().triggered() as ErrorsIntent.ErrorsMailbox?

            if (errorMailbox?.isAppError == true) {
                crashId = "Crash ID: " + errorMailbox.crashId
            }

            val clientId = Utils.getClientId(context)
            val milliseconds = System.currentTimeMillis()
            // This is a different ID from randomUUID: the client ID, a dot and the current time in
            // hex milliseconds. For example, 1000000 ms gives "<clientId>.f4240". It appears only
            // in info.txt.
            val reportId = "$clientId." + java.lang.Long.toHexString(milliseconds)

            val generalInfo = StringBuilder("Uncaught exception: $crash\n")
                .append("Error Report ID: $reportId\n")

            val runtime = Runtime.getRuntime()
            val memoryInfo = ActivityManager.MemoryInfo()
            val am: ActivityManager = ContextCompat.getSystemService(
                context, ActivityManager::class.java)!!
            am.getMemoryInfo(memoryInfo)

            // Add application information.
            generalInfo
                .append("\nApplication\n\n")
                .append(versionString)

            // If the branding string is empty, the line is left out.
            if (loggerId.isNotEmpty()) {
                generalInfo.append("Service Provider error log ID: $loggerId\n")
            }

            generalInfo
                .append("Not using CDAP").append("\n")
                .append(StringBuilder()
                    .append("Host: " + brandingUtils.commPortalHost + '\n')
                    .append("Cust: " + brandingUtils.commPortalCustomization + '\n')
                    .append(
                        if (brandingUtils.useCommPortalOverSSL) "SSL enabled"
                        else "SSL not enabled"
                    )
                    .append("\nCP Version: $cpUrl\n"))
                .append("Login Number: $username\n")
                .append(getChatAccount())
                .append("Name: $loginNumber\n")
                .append("Mailbox length: $mailboxLength\n")
                .append(crashId)
                .append(getSyncStringWarnings(context))
                .append(getFurtherWarnings(context))
                // Add device oriented information
                .append("\nDevice\n\n")
                .append("OS Name: Android\n")
                .append("OS Version: ${Build.VERSION.RELEASE} / ${Build.VERSION.SDK_INT} / " +
                    "${Build.BOOTLOADER}\n")
                .append("Model: ${Build.MODEL}\n")
                .append("Device: ${Build.DEVICE}\n")
                .append("Build: ${Build.DISPLAY} / ${Build.ID} / ${Build.TYPE} / ${Build.USER} " +
                    "/ ${Build.TAGS} / ${Build.FINGERPRINT}\n")
                .append("Product: ${Build.PRODUCT}\n")
                .append("Manufacturer: ${Build.MANUFACTURER}\n")
                .append("Brand: ${Build.BRAND}\n")
                .append("Processor Cores: ${runtime.availableProcessors()}\n")
                .append("Client ID: $username\n")
                .append("Locale: ${Locale.getDefault()}\n")
                .append(getMeetingVersion(context))
                // Usage information
                .append(getCalls())
                .append(getMessages())
                .append(getNetworks())
                // Memory information
                .append("\nMemory\n\n")
                .append("Free Heap Memory: ${bytesToString(runtime.freeMemory())}\n")
                .append("Total Heap Memory: ${bytesToString(runtime.totalMemory())}\n")
                .append("Max Heap Memory: ${bytesToString(runtime.maxMemory())}\n")
                .append("\n")
                .append(if (memoryInfo.lowMemory) "Low Memory!" else "")
                .append("Threshold Memory: ${bytesToString(memoryInfo.threshold)}\n")
                .append("Available Memory: ${bytesToString(memoryInfo.availMem)}\n")
                .append("Total Memory: ${bytesToString(memoryInfo.totalMem)}\n")
                // Storage information
                .append("\nStorage\n\n")
                .append("Root Directory: ${getRootStorage()}\n")
                .append("External Storage: ${getExternalStorage()}\n")
                .append(getDebuggingOptions())

            val generalInfoXml = generalInfo.toString()
            writeToFile(context, GENERAL_INFO_FILE_NAME, generalInfoXml)

            // Add device oriented information
            val locale = context.getResources().configuration.locale
            // Both "language" and "locale" hold the language code only, and both crash tags follow
            // the same flag.
            val xmlInfo = StringBuilder()
                .append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n")
                .append("<accession>\n")
                .append(tag("timestamp", (milliseconds / 1000).toString()))
                .append(tag("customer", brandingUtils.serviceProviderName))
                .append(tag("platform", "Android"))
                .append(tag("manufacturer", Build.MANUFACTURER))
                .append(tag("device", "${Build.MODEL} (${Build.DEVICE})"))
                .append(tag("osversion", Build.VERSION.RELEASE))
                .append(tag("language", locale.language))
                .append(tag("appversion", versionName))
                .append(tag("crashreport", if (crash) "yes" else "no"))
                .append(tag(
                    "sentonrestartaftercrash",
                    if (crash) "yes" else "no"
                ))
                .append(tag("reportid", randomUUID))
                .append(tag("clientid", username))
                .append(tag("branding", appId))
                .append(tag("username", ""))
                .append(tag("locale", locale.language))
                .append(tag("uuid", clientUUID))
                .append(tag("ip", ""))
                .append(tag("mediacapture", "no"))
                .append(tag("usermessage", report))
                .append(tag("exception ", ""))
                .append("</accession>\n")

            // Write the XML info for this report.
            writeToFile(context, xmlReportName, xmlInfo.toString())
            // Write the same to the well known XML location
            writeToFile(context, XML_INFO_FILE_NAME, xmlInfo.toString())
        }

        private fun getFurtherWarnings(context: Context): String {
            // Starts with a newline, so this section always adds at least one line break to
            // info.txt.
            var furtherWarnings = "\n"

            if (Utils.wifiMaySleep(context.contentResolver)) {
                furtherWarnings += "Wifi off when sleeping\n"
            }

            val powerManager = ContextCompat.getSystemService(context, PowerManager::class.java)!!
            if (!powerManager.isIgnoringBatteryOptimizations(context.packageName)) {
                furtherWarnings += "Battery Optimization is on\n"
            }

            furtherWarnings += "GC histogram ${Debug.getRuntimeStat("art.gc.gc-count-rate-histogram")}\n"
            furtherWarnings += "GC blocking histogram ${Debug.getRuntimeStat(
                "art.gc.blocking-gc-count-rate-histogram")}\n"

            // Check for sony stamina mode
            val iStatus: Intent? = context.registerReceiver(null,
                IntentFilter("com.sonymobile.SUPER_STAMINA"))
            if (iStatus != null) {
                furtherWarnings += "STAMINA mode ${iStatus.getBooleanExtra("state", false)}\n"
            }

            try {
                val pm = context.getPackageManager()
                val packageInfo = pm.getPackageInfo(
                    context.packageName,
                    PackageManager.GET_PERMISSIONS
                )
                val permissions = packageInfo.requestedPermissions
                for (permString in permissions) {
                    furtherWarnings += checkPermission(context, permString)
                }
            } catch (e: PackageManager.NameNotFoundException) {
                e.printStackTrace()
            }

            return furtherWarnings
        }

        private fun checkPermission(context: Context, permString: String): String {
            var permissionString = ""
            val checkSelfResult: Int =
                PermissionChecker.checkSelfPermission(context, permString)
            if (checkSelfResult != PackageManager.PERMISSION_GRANTED) {
                // An app-op denial is reported as "Revoked" and a plain denial as "Denied". Only
                // the last dotted part is shown, in lower case, so
                // "android.permission.READ_CONTACTS" becomes "read_contacts".
                val revoked = checkSelfResult == PermissionChecker.PERMISSION_DENIED_APP_OP
                permissionString += "${if (revoked) "Revoked" else "Denied"} permission: " +
                    "${permString.substring(permString.lastIndexOf('.') + 1)
                        .toLowerCase(Locale.ENGLISH)}\n"
            }
            return permissionString
        }

        private fun tag(tag: String, value: String?): String {
            var tagBuilder = StringBuilder("<$tag>")

            // Escape up the value if needed - we can't quote text in XML
            if (value != null) {
                tagBuilder.append(
                    value
                        .replace("&".toRegex(), "&amp;")
                        .replace("<".toRegex(), "&lt;")
                )
            }

            tagBuilder.append("</" + tag + ">\n")
            return tagBuilder.toString()
        }

        private fun getSyncStringWarnings(context: Context): String {
            var syncWarnings = ""
            if (!ContentResolver.getMasterSyncAutomatically()) {
                syncWarnings = "Master synchronisation switch is disabled in settings\n"
            }

            val am = AccountManager.get(context)
            // The checks run for every account of this type, so two accounts with sync off each
            // add their own line.
            val accounts = am.getAccountsByType(Constants.ACCOUNT_TYPE)
            for (a in accounts) {
                // This authority string is the one checked for voicemail sync.
                if (!ContentResolver.getSyncAutomatically(
                        a,
                        "com.cysadex.cp.Cable_Bahamas_Ltd_5126"
                    )
                ) {
                    syncWarnings += "Syncing of voicemail is disabled in account settings\n"
                }
                if (!ContentResolver.getSyncAutomatically(
                        a,
                        ContactsContract.AUTHORITY
                    )
                ) {
                    syncWarnings += "Syncing of contacts is disabled in account settings\n"
                }
            }
            return syncWarnings
        }

        // Creates a file name including the current time and two UUIDs.
        private fun createReportFileName(extension: String): String {
            // The format is "report-yyMMdd-HHmmss-<clientUUID>-<randomUUID>.<extension>".
            return "report-" + sdf.format(Date()) + "-" + clientUUID + "-" +
                randomUUID + "." + extension
        }

        /**
         * Generate or retrieve the unique Id of the client from the application shared preferences.
         * @param context context of the calling activity
         * @return the unique id of the client
         */
        private fun createClientUUID(context: Context): String {
            // The ID is kept in its own preferences file, so it stays the same until the app's
            // data is cleared. apply() writes in the background, and the in-memory copy covers
            // this process in the meantime.
            if (uniqueID == null) {
                val sharedPrefs = context.getSharedPreferences(
                    PREF_UNIQUE_ID,
                    Context.MODE_PRIVATE
                )
                uniqueID = sharedPrefs.getString(PREF_UNIQUE_ID, null)
                if (uniqueID == null) {
                    uniqueID = UUID.randomUUID().toString()
                    val editor = sharedPrefs.edit()
                    editor.putString(PREF_UNIQUE_ID, uniqueID)
                    editor.apply()
                }
            }

            return uniqueID!!
        }

        /**
         * Generate a random error report Id.
         * The errorreportid is an alphanumerical string containing 32 chars: the first 29 chars are
         * randomly generated and the last 3 chars are "and".
         * @return String unique random id for every submitted error report.
         */
        private fun createRandomUUID(): String {
            // The UUID without dashes has 32 hex chars. The last 3 are replaced, so the length
            // stays 32.
            val uuid = UUID.randomUUID().toString()
            val uuidString = uuid.replace("-", "")
            return uuidString.substring(0, uuidString.length - 3) + "and"
        }
    }
}
