/*
 * Work item that uploads a critical-error report to SAS through the session; it belongs to no
 * category. The summary is the brand name followed by a fixed suffix. The details come from the
 * criticalerrorsas.txt file: lines are stripped of noisy prefixes and the package name, then
 * copied from the top until the length budget is used up. The last "Caused by:" line and up to two
 * lines after it are appended at the end.
 */
package com.cysadex.engine

import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R
import com.cysadex.util.FileUtils
import java.io.IOException
import java.util.EnumSet

class UploadCriticalErrorToSasWorkItem(parameters: WorkItemParameters, name: String, since: Long):
    WorkItem(parameters, name, since, 0) {
    override fun getCategories(): EnumSet<WorkItemCategories> = EnumSet.noneOf(WorkItemCategories::class.java)

    override fun doWork(): Long {
        mailboxSyncThread.log.i("UploadCriticalErrorToSasWorkItem running")
        mailboxSyncThread.session.uploadCriticalErrorToSas(
            mailboxSyncThread.httpClient,
            context.getString(R.string.BRAND_NAME) + SAS_SUMMARY_TEXT,
            sasDetailsText)
        return 0
    }

    /**
     * Rebuilt on every read; it is an empty string if the file cannot be read.
     */
    private val sasDetailsText: String
        get() {
            var sasDetailsText = ""
            mailboxSyncThread.log.d("getSasDetailsText")
            val separator = System.getProperty("line.separator")!!
            try {
                var criticalErrorText = FileUtils.readFileToString(
                    context.getFileStreamPath("criticalerrorsas.txt"))
                // Splits on the platform line separator used as a regex, dropping trailing empty
                // lines.
                val lines = criticalErrorText.split(separator.toRegex())
                    .dropLastWhile { it.isEmpty() }
                    .toTypedArray()

                val size = lines.size

                // Scans backwards, so the last "Caused by:" line in the file is the one chosen.
                var indexOfCauseString = -1
                // Only show the important lines in the stack trace
                for (i in lines.indices.reversed()) {
                    if (lines[i].contains(EXCEPTION_CAUSED_BY_STRING)) {
                        indexOfCauseString = i
                        break
                    }
                }
                var oneLiner = ""
                if (indexOfCauseString != -1) {
                    mailboxSyncThread.log.d("Found 'caused by' string")
                    // Following lines are added only if they exist, so a cause on the final line
                    // yields one line.
                    val second_line = if (indexOfCauseString + 1 < size) {
                        separator + removeUnwantedStrings(lines[indexOfCauseString + 1])
                    } else {
                        ""
                    }
                    val third_line = if (indexOfCauseString + 2 < size) {
                        separator + removeUnwantedStrings(lines[indexOfCauseString + 2])
                    } else {
                        ""
                    }
                    oneLiner = (separator
                        + removeUnwantedStrings(lines[indexOfCauseString])
                        + second_line
                        + third_line)
                }
                // Reserves room for oneLiner, keeping the total within the limit. For example, a
                // 112-character oneLiner leaves 400. If oneLiner exceeds 512, nothing from the top
                // is copied and only oneLiner is sent.
                var stringSpaceLeft = MAX_SAS_DETAILS_TEXT_LENGTH - oneLiner.length
                val sb = StringBuilder()
                // These head lines can repeat the cause lines that oneLiner appends again at the
                // end.
                for (i in 0..lines.size - 1) {
                    if (stringSpaceLeft > 0) {
                        val line = removeUnwantedStrings(lines[i])
                        if (line.length <= stringSpaceLeft) {
                            mailboxSyncThread.log.d("Adding line number $i to details text")
                            sb.append(line)
                            sb.append(separator)
                            stringSpaceLeft -= line.length
                            // Counts the separator as one character; an exact-length fit drives
                            // the space to -1 and stops further lines.
                            stringSpaceLeft -= 1
                        } else {
                            mailboxSyncThread.log.d("Adding part of line number $i to details text")
                            // Cuts the first line that does not fit, with no separator, and zeroes
                            // the space so later lines are skipped. For example, 30 left and a
                            // 50-character line adds only its first 30 characters.
                            sb.append(line.substring(0, stringSpaceLeft))
                            stringSpaceLeft = 0
                        }
                    }
                }
                // Append the one liner
                sb.append(oneLiner)
                sasDetailsText = sb.toString()
            } catch (e: IOException) {
                // The details stay empty here, and doWork still uploads with them.
                mailboxSyncThread.log.exception("Failed to read critical error file for SAS diags", e)
            }
            return sasDetailsText
        }

    /**
     * Removes every STRINGS_TO_REMOVE entry, then every occurrence of the app's package name.
     */
    private fun removeUnwantedStrings(inputString: String): String {
        mailboxSyncThread.log.v("removeUnwantedStrings")
        var outputString = inputString
        for (curString in STRINGS_TO_REMOVE) {
            mailboxSyncThread.log.v(("Remove $curString"))
            outputString = outputString.replace(curString, "")
        }
        val packageName = context.packageName
        outputString = outputString.replace(packageName, "")
        return outputString
    }

    companion object {
        private const val SAS_SUMMARY_TEXT = " client hit a critical error"

        // Maximum length of the details text sent to SAS
        private const val MAX_SAS_DETAILS_TEXT_LENGTH = 512
        /**
         * Matched as a substring anywhere in a line.
         */
        private const val EXCEPTION_CAUSED_BY_STRING = "Caused by:"

        /** Remove these strings, to make more of the useful text fit in */
        private val STRINGS_TO_REMOVE = arrayOf("java.lang.", "android.app.")
    }
}
