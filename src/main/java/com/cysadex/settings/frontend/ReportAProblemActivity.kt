/*
 * Lets the user describe a problem and send it with device logs, either by uploading two log files
 * to a server session URL or by building a multi-attachment email handed to a chosen mail app. On
 * creation the activity binds AppService, and onServiceConnected fills the account details that
 * every report is built from, so sending needs the service to be connected first. Typing text
 * enables the toolbar Send item, whose listener picks a route from the launch extras, branding
 * flags and connectivity. Both routes run on the shared `task` AsyncTask and end in dialogs that
 * offer retry, fallback to email, or finish the activity.
 */
package com.cysadex.settings.frontend

import android.app.AlertDialog
import android.app.Dialog
import android.app.ProgressDialog
import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.text.Editable
import android.text.SpannableString
import android.text.Spanned
import android.text.TextWatcher
import android.text.style.ForegroundColorSpan
import android.view.Menu
import android.view.MenuItem
import android.widget.TextView

import androidx.appcompat.widget.AppCompatEditText
import androidx.core.content.ContextCompat

import com.cysadex.analytics.AnalyticsAgent
import com.cysadex.common.BrandingUtils
import com.cysadex.common.ErrorReport
import com.cysadex.common.compat.HtmlCompat
import com.cysadex.common.frontend.AnalysedActivity
import com.cysadex.common.frontend.ApplicationChoosingHelper
import com.cysadex.common.frontend.EmailHelper
import com.cysadex.common.frontend.MaxToolbar
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R
import com.cysadex.engine.AccountManagementInterface
import com.cysadex.engine.AppService
import com.cysadex.engine.FileUploadService
import com.cysadex.engine.LocalBinderInterface
import com.cysadex.global.App
import com.cysadex.log.Logger
import com.cysadex.network.NetworkRepository
import com.cysadex.pps.SipStore

import java.io.File
import java.io.IOException
import java.net.URL
import java.util.Locale

import net.lingala.zip4j.ZipFile
import net.lingala.zip4j.model.ZipParameters
import net.lingala.zip4j.model.enums.CompressionLevel
import net.lingala.zip4j.model.enums.CompressionMethod
import net.lingala.zip4j.model.enums.EncryptionMethod

import org.koin.android.ext.android.getKoin

/**
 * Activity used to show the provide error report screen: include the following functionality
 * - email creation and send
 * - checks, preparation, upload and completion indications for system logging upload to server
 */
class ReportAProblemActivity : AnalysedActivity(), ServiceConnection {
    companion object {
        /**
         * Bundle keys under which onServiceConnected stores account details in `arguments`;
         * BUNDLE_BODY and BUNDLE_URIS below are added to the same bundle when an email is
         * prepared.
         */
        const val BUNDLE_COS = "cos"
        const val COMMPORTAL_SESSION_ID = "sessionId"
        const val BUNDLE_VOIP_NUMBER = "voipNumber"
        const val BUNDLE_FROM_SETTINGS = "fromSettings"
        const val EXTRA_IS_CRITICAL_ERROR = "extra.is_critical_error"

        private const val BUNDLE_BODY = "body"
        private const val BUNDLE_URIS = "uris"
        /**
         * Upload timeout of 20000 ms, that is 20 seconds, checked by the delayed handler in
         * prepareFilesAndSendToEas.
         */
        private const val TIME_MILLISECONDS: Long = 20000
        /**
         * Once the failure count reaches 2, uploadFailed shows the dialog that also offers sending
         * by email; the first failure shows the plain retry dialog.
         */
        private const val FAILED_TO_UPLOAD_THRESHOLD = 2


        private val log = Logger(ReportAProblemActivity::class.java)

        /**
         * Failure codes held in errorStatus; uploadFailed and the failure dialogs choose log text
         * and message strings by comparing against these three values.
         */
        const val ERROR_GENERIC = 10
        const val NO_CONNECTION = 5
        const val TIMED_OUT = 0
    }

    private lateinit var reportEditText: AppCompatEditText
    /**
     * Taken from the toolbar menu in onCreateOptionsMenu; setSendEnabled and setSendDisabled
     * dereference it, so they must not run before the menu is created.
     */
    private lateinit var sendButton: MenuItem
    private lateinit var progressDialog: ProgressDialog

    private lateinit var accountInterface: AccountManagementInterface

    private var reportText: String = ""
    private lateinit var cosString: String
    /**
     * Written by the upload task, the timeout handler and the no-connection branches, then read by
     * uploadFailed to choose the failure dialog text.
     */
    private var errorStatus: Int = ERROR_GENERIC
    private lateinit var voipNumber: String
    private var sessionId: String? = ""

    /**
     * Counts failed uploads over the activity's lifetime and is never reset, so once it reaches
     * the threshold every later failure keeps showing the multiple-failure dialog.
     */
    private var numberOfFailedUploadAttempts = 0
    private var isCriticalError: Boolean = false
    /**
     * Set to true only from the success dialog's follow-up button; it makes the email skip log
     * attachments and take its subject from the report text.
     */
    private var isFollowUpEmail: Boolean = false

    /**
     * Shared bundle that collects account details on service connection and the email body and
     * attachment URIs during email preparation, later read back by
     * buildEmailApplicationChoosingHelper.
     */
    private val arguments = Bundle()

    private var fromSettings: Boolean = false
    /**
     * Holds whichever background job ran most recently, the upload or the email preparation, so
     * that the progress and info dialogs can cancel it.
     */
    private var task: AsyncTask<String, Void, Boolean>? = null
    private var serviceBound: Boolean = false
    private var isStateSaved: Boolean = false

    private val networkRepository: NetworkRepository by lazy { getKoin().get() }

    private val brandingUtils: BrandingUtils by lazy { getKoin().get() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.report_a_problem_activity)
        setupToolbar()
        findViewById<TextView>(R.id.reportProblemInfoText).text = getFormattedLearnMoreInfo()

        findViewById<TextView>(R.id.reportProblemInfoText).setOnClickListener {
            log.user("Clicked 'Learn more'")
            buildInfoDialog()
        }

        // Together with fromSettings and the VoWiFi branding flag, this extra decides in
        // setSendEnabled whether Send goes straight to email or opens the developer-mode choice
        // dialog.
        isCriticalError = intent.getBooleanExtra(EXTRA_IS_CRITICAL_ERROR, false)

        // The service is bound on every creation, including after recreation. cosString and
        // voipNumber are lateinit and set only in onServiceConnected, and createErrorReport reads
        // them, so a report needs a connected service.
        if (savedInstanceState == null) {
            log.d("Activity being started up for the first time - connect to service")
        }
        // bindService returns whether the binding was made; onDestroy unbinds only when this is
        // true.
        serviceBound = bindService(Intent(this,
                AppService::class.java), this, BIND_AUTO_CREATE)

        val textWatcher: TextWatcher = SendButtonTextWatcher()
        reportEditText = findViewById(R.id.reportAProblemText)
        reportEditText.requestFocus()
        reportEditText.addTextChangedListener(textWatcher)

        // Read from the "LaunchedFromSettings" extra, not BUNDLE_FROM_SETTINGS; a missing extra or
        // a null intent gives false.
        fromSettings = intent?.extras?.getBoolean("LaunchedFromSettings")
                ?: false

    }

    override fun onResume() {
        super.onResume()
        restoreState()
    }

    override fun onDestroy() {
        super.onDestroy()
        if (serviceBound) {
            log.d("Unbinding service")
            unbindService(this)
        }
    }

    override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
        super.onServiceConnected(name, service)
        // The safe cast is forced with `!!`, so a binder that is not a LocalBinderInterface throws
        // here instead of leaving the account fields unset.
        accountInterface = (service as? LocalBinderInterface)!!.accountInterface
        // Spaces in the mailbox text become line breaks; with no current mailbox, or no SIP
        // username below, the report shows "Not logged into account" instead.
        cosString = accountInterface.currentMailbox?.toString()?.replace(" ", "\n")
                ?: "Not logged into account"
        voipNumber = getKoin().get<SipStore>().getCPUsername() ?: "Not logged into account"
        sessionId = accountInterface.getSessionId()

        // Copies the account details into the shared bundle along with fromSettings, which was
        // already read in onCreate before this callback can arrive.
        arguments.apply {
            putString(BUNDLE_COS, cosString)
            putString(BUNDLE_VOIP_NUMBER, voipNumber)
            putString(COMMPORTAL_SESSION_ID, sessionId)
            putBoolean(BUNDLE_FROM_SETTINGS, fromSettings)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        log.i("Save instance state")
        super.onSaveInstanceState(outState)
        // Only written here and cleared by restoreState on resume or restore; no other shown code
        // reads this flag.
        isStateSaved = true
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.report_a_problem_menu, menu)
        // The Send item is looked up on the toolbar's own menu because setMenuItemTitleColor,
        // setSendEnabled and setSendDisabled all work through the toolbar menu rather than the
        // menu passed in.
        sendButton = findViewById<MaxToolbar>(R.id.reportAProblemToolbar).menu.findItem(R.id.report_a_problem_send)
        val sendMenuItem = menu.findItem(R.id.report_a_problem_send)

        val disabledColor = ContextCompat.getColor(this, R.color.save_disabled)

        // Send starts greyed out with no click listener, and stays that way until
        // SendButtonTextWatcher sees non-empty text.
        setMenuItemTitleColor(getString(R.string.report_a_problem_toolbar_send_button),
                R.id.report_a_problem_send,
                disabledColor)

        sendMenuItem.setOnMenuItemClickListener(null)

        return true
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        log.i("Restore instance state")
        super.onRestoreInstanceState(savedInstanceState)
        restoreState()

    }

    private fun restoreState() {
        isStateSaved = false
    }

    private fun setMenuItemTitleColor(itemTitle: String, itemId: Int, color: Int) {
        val menuItem = findViewById<MaxToolbar>(R.id.reportAProblemToolbar).menu.findItem(itemId)
        // The title is upper-cased with the device locale, and the colour span covers characters 0
        // up to the length of the original title.
        val spannableMenuTitle = SpannableString(itemTitle.toUpperCase(Locale.getDefault()))

        spannableMenuTitle.setSpan(ForegroundColorSpan(color),
                0,
                itemTitle.length,
                0)

        menuItem.title = spannableMenuTitle
    }

    private fun setupToolbar() {
        val toolbar = findViewById<MaxToolbar>(R.id.reportAProblemToolbar)
        setSupportActionBar(toolbar)

        supportActionBar?.setDisplayShowTitleEnabled(false)

        findViewById<MaxToolbar>(R.id.reportAProblemToolbar)
                .setTitle(getString(R.string.report_a_problem_toolbar_title))
        findViewById<MaxToolbar>(R.id.reportAProblemToolbar)
                .setNavigationIcon(R.drawable.ic_arrow_back_white_24dp)
        // Back navigation leaves through onBackPressed and records the feedback as cancelled.
        findViewById<MaxToolbar>(R.id.reportAProblemToolbar)
                .setNavigationOnClickListener {
                    onBackPressed()
                    AnalyticsAgent.logEvent("Feedback", "Feedback", "Cancelled dialog")
                }
    }

    private fun setSendEnabled() {
        val enabledColor = ContextCompat.getColor(this, R.color.BRAND_ICON_TINT_INVERT)

        setMenuItemTitleColor(getString(R.string.report_a_problem_toolbar_send_button),
                R.id.report_a_problem_send,
                enabledColor)

        // Route choice: from settings, upload to the server when connected or report NO_CONNECTION
        // when not; otherwise go to email unless the error is critical and the client is not
        // VoWiFi-only, in which case the dev-mode dialog lets the user pick. Because fromSettings
        // is false in the else branch, the inner test reduces to `!isCriticalError ||
        // isVoWiFiOnlyClient`.
        sendButton.setOnMenuItemClickListener {
            log.user("Clicked 'Send' button in the toolbar")
            if (fromSettings) {
                if (networkRepository.isConnected()) {
                    buildSendingLogsDialog().show()
                    prepareFilesAndSendToEas()
                } else {
                    errorStatus = NO_CONNECTION
                    uploadFailed(errorStatus)
                    AnalyticsAgent.logEvent("Feedback", "Feedback", "Failed")
                }
            } else {
                if ((!fromSettings && !isCriticalError) || brandingUtils.isVoWiFiOnlyClient) {
                    prepareEmail()
                } else {
                    buildDevModeDialog()
                }
            }
            // Returning true marks the click as handled.
            true
        }

        sendButton.isEnabled = true
    }

    private fun setSendDisabled() {
        val disabledColor = ContextCompat.getColor(this, R.color.save_disabled)

        setMenuItemTitleColor(getString(R.string.report_a_problem_toolbar_send_button),
                R.id.report_a_problem_send,
                disabledColor)

        // The listener returns false, so taps do nothing until text is entered again.
        sendButton.setOnMenuItemClickListener { false }

        sendButton.isEnabled = false
    }

    private fun uploadLogsToEas(fileName: String, file: File): String? {
        // The upload URL is the account's base session URL followed by
        // `line/logupload?filename=<name>`, so accountInterface must already be set by
        // onServiceConnected.
        val urlString = getUrlString(fileName)
        val uploader = FileUploadService(URL(urlString))

        log.i("Started uploading $fileName to EAS")
        // Runs on the AsyncTask worker thread; an IOException from the upload propagates to the
        // caller, which turns it into ERROR_GENERIC.
        return uploader.upload(file)
    }

    fun getUrlString(fileName: String): String {
        return "${accountInterface.getBaseSessionUrl()}line/logupload?filename=$fileName"
    }

    private fun prepareFilesAndSendToEas() {
        // The background step builds a fresh error report, takes the error log from attachment
        // index 0 and the debug log from index 1, and uploads the debug log first. It therefore
        // needs a report with at least two attachments. The upload's returned string is ignored,
        // and only an IOException counts as failure.
        task = object : AsyncTask<String, Void, Boolean>() {
            override fun doInBackground(vararg params: String?): Boolean {
                log.i("Getting error logs")

                val errorReport: ErrorReport = createErrorReport()

                val debugUri = errorReport.attachmentUris[1]
                val errorUri = errorReport.attachmentUris[0]

                val debugFileName = getFileNameFromURI(debugUri)
                val errorFileName = getFileNameFromURI(errorUri)
                try {
                    uploadLogsToEas(debugFileName,
                            File(ErrorReport.getLogsDir(App.context), debugFileName))

                    uploadLogsToEas(errorFileName,
                            File(ErrorReport.getLogsDir(App.context), errorFileName))
                } catch (e: IOException) {
                    log.e("Error uploading file to EAS ${e.message}", e)
                    errorStatus = ERROR_GENERIC
                    return false
                }
                return true
            }

            override fun onPostExecute(wasUploaded: Boolean) {
                // The progress dialog must already exist, so buildSendingLogsDialog has to be
                // called before this method at every call site.
                progressDialog.dismiss()

                if (!wasUploaded) {
                    log.w("Failed uploading file to EAS. Reason: $errorStatus")
                    AnalyticsAgent.logEvent("Feedback", "Sent", "Failed")

                    uploadFailed(errorStatus)
                } else {
                    log.i("File uploaded to EAS")
                    AnalyticsAgent.logEvent("Feedback", "Sent", "Sent via server")
                    // After a successful upload, a branding flag decides between the success
                    // dialog that offers a follow-up email and the plain one that finishes the
                    // activity when dismissed.
                    if (brandingUtils.canSendFollowUpEmailForErrorReports) {
                        buildSuccessDialogInternal()
                    } else {
                        buildSuccessDialog()
                    }
                }
            }
        }

        // Give up on the upload if it is still running after the timeout
        val uploadTask = task
        // The delayed check runs on the looper of the calling UI thread. The task is first copied
        // into a local value, so a task started later and stored in the field is not the one
        // checked. When it fires after 20 seconds with the upload still RUNNING, the upload is
        // cancelled, the progress dialog is closed and the failure is reported as TIMED_OUT. A
        // cancelled AsyncTask does not call onPostExecute, so the failure dialog is not shown
        // twice.
        Handler().postDelayed({
            if (uploadTask?.status == AsyncTask.Status.RUNNING) {
                log.i("Upload timed out")

                errorStatus = TIMED_OUT
                AnalyticsAgent.logEvent("Feedback", "Sent", "Failed timed out")
                uploadTask.cancel(true)
                progressDialog.dismiss()
                uploadFailed(errorStatus)
            }
        }, TIME_MILLISECONDS)
        task?.execute()
    }

    private fun prepareEmail() {
        // Builds the report body and attachments off the main thread in the shared `arguments`
        // bundle, then shows the email-app chooser on the main thread. The result is always true
        // and is used only to reach onPostExecute.
        task = object : AsyncTask<String, Void, Boolean>() {
            override fun doInBackground(vararg params: String?): Boolean {
                log.i("Getting error logs")
                prepareReportForSendingViaEmail(isFollowUpEmail, arguments)
                return true
            }

            override fun onPostExecute(wasUploaded: Boolean) {
                AnalyticsAgent.logEvent("Feedback", "Sent", "Sent via email")
                // When exactly one email application is found, the chooser dialog is built but not
                // shown; otherwise the dialog is forced non-null and shown.
                if (EmailHelper.getEmailApplications(App.context.packageManager).size == 1) {
                    buildChooseEmailAppDialog(arguments)
                } else {
                    buildChooseEmailAppDialog(arguments)!!.show()
                }
            }
        }
        task?.execute()
    }

    /**
     * Build the email information and logs to send by email.
     */
    fun prepareReportForSendingViaEmail(isFollowUp: Boolean, args: Bundle): Bundle {
        // Adds the email body to args in place and returns the same bundle.
        val errorReport: ErrorReport = createErrorReport()
        args.putString(BUNDLE_BODY, errorReport.emailBody)

        // A follow-up email gets no attachments. Otherwise the error log at attachment index 0 is
        // re-zipped with encryption, and the attachment list is replaced by a single file URI
        // under the logs directory named after that error log.
        if (!isFollowUp) {
            val logFileList: MutableList<Uri> = errorReport.attachmentUris.toMutableList()
            val errorUri = errorReport.attachmentUris[0]
            val errorFileName = getFileNameFromURI(errorUri)
            val file = File(ErrorReport.getLogsDir(App.context), errorFileName)
            compressWithPassword(file)
            val zipFile = File(ErrorReport.getLogsDir(App.context).absolutePath + "/${errorFileName}")

            logFileList.clear()
            logFileList.add(Uri.fromFile(zipFile))
            args.putParcelableArrayList(BUNDLE_URIS, ArrayList(logFileList))
        }
        return args
    }

    private fun createErrorReport(): ErrorReport {
        try {
            // Writing the device log is attempted first so that the report can include it; a write
            // failure is only logged and the report is still created.
            ErrorReport.writeDeviceLog(App.context)
        } catch (e: IOException) {
            log.w("Failed to write logs to file")
        }
        // Reads the lateinit cosString and voipNumber, so it throws if onServiceConnected has not
        // run yet; it is called from worker threads.
        return ErrorReport.create(App.context, true, cosString, voipNumber, isCriticalError, reportText)
    }

    private fun compressWithPassword(zipFileOld: File) {

        // Uses a "logs" folder inside the logs directory as a scratch area; any earlier contents
        // are deleted and the folder is recreated, so only the entries of this archive end up in
        // the new zip.
        val zipFileNew = "${ErrorReport.getLogsDir(App.context).absolutePath}/logs"
        val filesInZip = File(zipFileNew)

        if (filesInZip.exists()) {
            filesInZip.deleteRecursively()
        }
        filesInZip.mkdir()

        //extract the old zip into the logs directory
        val zip = ZipFile(zipFileOld)
        zip.extractAll("${ErrorReport.getLogsDir(App.context).absolutePath}/logs")
        // The source archive is deleted after extraction, and its contents then exist only in the
        // scratch folder.
        zipFileOld.deleteRecursively()

        //compress all files in zipFileNew with password
        val zipPath = "${ErrorReport.getLogsDir(App.context).absolutePath}/${ErrorReport.zipFileName}"
        val password = "ZIP_PASSWORD_PLACEHOLDER".toCharArray()
        val zipFile = ZipFile(zipPath, password)
        val parameters = ZipParameters().apply {
            compressionMethod = CompressionMethod.DEFLATE
            compressionLevel = CompressionLevel.NORMAL
            isEncryptFiles = true
            encryptionMethod = EncryptionMethod.ZIP_STANDARD
        }
        // listFiles is forced non-null, which holds because the folder was just created above;
        // only the top-level entries of the folder are passed.
        zipFile.addFiles(filesInZip.listFiles()!!.toList(), parameters)
    }

    /**
     * Returns the text after the last '/' in the URI path, so "/files/logs/error.txt" gives
     * "error.txt". A path with no slash is returned whole, and a URI with no path throws.
     */
    private fun getFileNameFromURI(uri: Uri): String {
        //split out file path from file name
        var result: String = uri.path!!
        val cut: Int = result.lastIndexOf('/')
        if (cut != -1) {
            result = result.substring(cut + 1)
        }
        return result
    }

    private fun buildSendingLogsDialog(): ProgressDialog {
        log.d("buildSendingLogsDialog")

        // Stored in the field so that onPostExecute and the timeout handler can dismiss it. It
        // cannot be closed by back or outside taps, and its Cancel button cancels the running
        // task.
        progressDialog = ProgressDialog(this)
        progressDialog.setMessage(getString(R.string.report_a_problem_sending_dialog_text))
        progressDialog.setButton(getString(R.string.global_Cancel)) { _, _ ->
            log.user("Clicked 'Cancel' on SendingLogsDialog")
            task?.cancel(true)
        }

        progressDialog.isIndeterminate = false
        progressDialog.setCancelable(false)

        return progressDialog
    }

    private fun buildSuccessDialog() {
        log.d("buildSuccessDialog")
        val builder = AlertDialog.Builder(this)
        val dialogMessage = getString(R.string.report_a_problem_success_dialog_text)

        builder.setMessage(dialogMessage)
        builder.setTitle(getString(R.string.report_a_problem_success_dialog_title))
        builder.setPositiveButton(getString(R.string.global_OK)) { _, _ ->
            log.user("Clicked 'Ok' button on SuccessDialog")
        }

        // Any dismissal, including the OK button, finishes the activity.
        builder.setOnDismissListener {
            finish()
        }

        builder.show()
    }

    private fun buildSuccessDialogInternal() {
        log.d("buildSuccessDialogInternal")
        val builder = AlertDialog.Builder(this)
        val dialogMessage = getString(R.string.report_a_problem_success_dialog_internal_text)

        builder.setMessage(dialogMessage)
        builder.setTitle(getString(R.string.report_a_problem_success_dialog_title))
        // The follow-up button reuses the email path with isFollowUpEmail set, so the email
        // carries only the report text; OK finishes the activity.
        builder.setNegativeButton(getString(R.string.report_a_problem_success_dialog_internal_email)) { _, _ ->
            log.user("Clicked 'Followup with email' button on SuccessDialogInternal")
            isFollowUpEmail = true
            prepareEmail()
        }
        builder.setPositiveButton(getString(R.string.global_OK)) { _, _ ->
            log.user("Clicked 'Ok' button on SuccessDialogInternal")
            finish()

        }

        builder.show()
    }

    /**
     * The `error` argument only selects the log line, while the dialogs read the errorStatus
     * field; every shown caller passes errorStatus, so both hold the same value. For example, a
     * timeout on the second attempt raises the count from 1 to 2 and shows the multiple-failure
     * dialog with the timed-out message.
     */
    private fun uploadFailed(error: Int) {

        when (error) {
            TIMED_OUT -> log.w("Upload to EAS timed out")
            NO_CONNECTION -> log.w("Upload to EAS failed - no internet connection")
            else -> log.w("Upload to EAS failed - error code $error")
        }

        numberOfFailedUploadAttempts++
        log.i("Increment numberOfFailedUploadAttempts to $numberOfFailedUploadAttempts")

        if (numberOfFailedUploadAttempts >= FAILED_TO_UPLOAD_THRESHOLD) {
            buildUploadFailedMultipleDialog(errorStatus)
        } else {
            buildUploadFailedDialog(errorStatus)
        }
    }

    private fun buildUploadFailedDialog(error: Int) {
        log.d("buildUploadFailedDialog")
        val builder = AlertDialog.Builder(this)
        // Maps TIMED_OUT and NO_CONNECTION to their own messages; any other code, ERROR_GENERIC
        // included, gets the generic text.
        val dialogMessage = getString(when (error) {
            TIMED_OUT -> R.string.report_a_problem_upload_failed_text_timed_out
            NO_CONNECTION -> R.string.report_a_problem_upload_failed_text_no_connection
            else -> R.string.report_a_problem_upload_failed_text_generic
        })

        builder.setMessage(dialogMessage)
        builder.setTitle(getString(R.string.report_a_problem_upload_failed_title))
        builder.setPositiveButton(getString(R.string.report_a_problem_upload_failed_positive_button)) { _, _ ->
            log.user("Clicked 'Try again' button on UploadFailedDialog")
            // Retry checks connectivity again; when offline it records NO_CONNECTION and goes back
            // through uploadFailed, which raises the failure count without starting an upload.
            if (networkRepository.isConnected()) {
                buildSendingLogsDialog().show()
                prepareFilesAndSendToEas()
            } else {
                errorStatus = NO_CONNECTION
                uploadFailed(errorStatus)
            }
        }

        builder.setNegativeButton(getString(R.string.global_Cancel)) { _, _ ->
            log.user("Clicked 'Cancel' button on UploadFailedDialog")
        }

        builder.show()
    }

    /**
     * Shown only for critical errors on clients that are not VoWiFi-only, and lets the user choose
     * between email and a server upload.
     */
    private fun buildDevModeDialog() {
        log.d("buildDevModeDialog")
        val builder = AlertDialog.Builder(this)

        builder.setMessage(getString(R.string.report_a_problem_dev_mode_dialog_text))
        builder.setTitle(getString(R.string.report_a_problem_dev_mode_dialog_title))
        builder.setPositiveButton(getString(R.string.report_a_problem_dev_mode_dialog_email_button)) { _, _ ->
            log.user("Clicked 'Send via email' button on DevModeDialog")
            prepareEmail()
        }
        builder.setNeutralButton(getString(R.string.global_Cancel)) { _, _ ->
            log.user("Clicked 'Cancel' button on DevModeDialog")
        }
        // The server upload path is the same as the Send button's settings route, including the
        // offline fallback to uploadFailed.
        builder.setNegativeButton(getString(R.string.report_a_problem_dev_mode_dialog_eas_button)) { _, _ ->
            log.user("Clicked 'Send via eas' button on DevModeDialog")
            if (networkRepository.isConnected()) {
                buildSendingLogsDialog().show()
                prepareFilesAndSendToEas()
            } else {
                errorStatus = NO_CONNECTION
                uploadFailed(errorStatus)
            }
        }

        builder.show()
    }

    /**
     * Same retry and cancel behaviour as buildUploadFailedDialog, with an extra neutral button
     * that switches to the email path after repeated failures.
     */
    private fun buildUploadFailedMultipleDialog(error: Int) {
        log.d("buildUploadFailedMultipleDialog")
        val builder = AlertDialog.Builder(this)
        val dialogMessage = getString(when (error) {
            TIMED_OUT -> R.string.report_a_problem_upload_failed_text_timed_out
            NO_CONNECTION -> R.string.report_a_problem_upload_failed_text_no_connection
            else -> R.string.report_a_problem_upload_failed_text_generic
        })

        builder.setMessage(dialogMessage)
        builder.setTitle(getString(R.string.report_a_problem_upload_failed_title))
        builder.setPositiveButton(getString(R.string.report_a_problem_upload_failed_positive_button)) { _, _ ->
            log.user("Clicked 'Try again' button on UploadFailedMultipleDialog")
            if (networkRepository.isConnected()) {
                buildSendingLogsDialog().show()
                prepareFilesAndSendToEas()
            } else {
                errorStatus = NO_CONNECTION
                uploadFailed(errorStatus)
            }
        }
        builder.setNegativeButton(getString(R.string.global_Cancel)) { _, _ ->
            log.user("Clicked 'Cancel' button on UploadFailedMultipleDialog")
        }
        builder.setNeutralButton(getString(R.string.report_a_problem_upload_failed_via_email_button)) { _, _ ->
            log.user("Clicked 'Send via email' button on UploadFailedMultipleDialog")
            prepareEmail()
        }

        builder.show()
    }

    private fun buildInfoDialog() {
        log.d("buildInfoDialog")

        // VoWiFi-only clients get their own explanation text.
        val dialogMessagetoUse: String = if (brandingUtils.isVoWiFiOnlyClient) {
            getString(R.string.report_a_problem_info_dialog_vowifi_text)
        } else {
            getString(R.string.report_a_problem_info_dialog_text)
        }

        val builder = AlertDialog.Builder(this)
        val dialogMessage = dialogMessagetoUse

        builder.setMessage(dialogMessage)
        builder.setTitle(getString(R.string.report_a_problem_info_dialog_title))
        builder.setPositiveButton(getString(R.string.global_OK)) { _, _ ->
            log.user("Clicked 'Ok' button on InfoDialog")
            // Closing the info dialog with OK cancels any job still held in `task`.
            task?.cancel(true)
        }

        builder.show()
    }

    private fun getFormattedLearnMoreInfo(): Spanned {
        // The tinted "learn more" markup is put into the info string resource, and the result is
        // parsed as HTML so that the font colour takes effect.
        val infoText = getString(R.string.report_a_problem_activity_info_text,
                getTintedLearnMore())
        return HtmlCompat.fromHtml(infoText)
    }

    private fun getTintedLearnMore(): String {
        val learnMoreString = getString(R.string.report_a_problem_activity_learn_more_text)
        // The alpha byte is masked off before hex formatting, so an opaque colour 0xFF1A2B3C
        // becomes "#1a2b3c".
        val color = "#${Integer.toHexString(ContextCompat.getColor(this, R.color.BRAND_COLOR_PRIMARY) and 0x00FFFFFF)}"

        return "<font color=\"$color\">$learnMoreString</font>"
    }

    private fun buildChooseEmailAppDialog(args: Bundle): Dialog? {
        return buildEmailApplicationChoosingHelper(args).chooseApplicationDialog()
    }

    /**
     * Builds an ACTION_SEND_MULTIPLE intent addressed to the branding error-report address, with
     * the body and attachment list read back from the bundle that prepareReportForSendingViaEmail
     * filled. A follow-up email's subject is the brand name in brackets followed by the shortened
     * report text; otherwise a fixed subject string is used.
     */
    private fun buildEmailApplicationChoosingHelper(args: Bundle): ApplicationChoosingHelper {
        val utils = getKoin().get<BrandingUtils>()
        val emailAddress = utils.getErrorReportEmail()
        utils.serviceProviderName
        val appName = App.context.getString(R.string.BRAND_NAME)
        val subject = if (isFollowUpEmail) {
            "[${appName}] " + formatReportText(reportText)
        } else {
            App.context.getString(R.string.report_a_problem_email_subject)
        }

        val text: String? = args.getString(BUNDLE_BODY)
        val logFileList: ArrayList<Uri>? = args.getParcelableArrayList<Uri>(BUNDLE_URIS)

        val email = arrayOf(emailAddress)

        // When no attachment list was stored, as in a follow-up, EXTRA_STREAM is set to null.
        val emailIntent = Intent(Intent.ACTION_SEND_MULTIPLE)
                .putExtra(Intent.EXTRA_EMAIL, email)
                .putExtra(Intent.EXTRA_SUBJECT, subject)
                .putExtra(Intent.EXTRA_TEXT, text)
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, logFileList)

        // Return a helper which keeps the share intent - this is applied to the chosen app within
        // the pickAndStartActivity() method when the user clicks the relevant item in the list
        return object : ApplicationChoosingHelper(this@ReportAProblemActivity,
                getString(R.string.send_report_chooser_title),
                EmailHelper.getEmailApplications(packageManager),
                false) {
            // Choosing an app finishes this activity and then starts the chosen app with the
            // prepared intent; returning null means no further dialog follows.
            override fun pickAndStartActivity(chosen: ResolveInfo): Dialog? {
                this@ReportAProblemActivity.finish()
                startActivity(chosen, emailIntent)
                return null
            }
        }
    }

    /**
     * Text of up to nine space-separated words is returned unchanged. Longer text keeps words at
     * indices 0 through 9 and appends "...", so twelve words yield the first ten words followed by
     * "...". The leading space added before the first word is removed by substring(1).
     */
    fun formatReportText(string: String): String {
        val maxNumWords = 9
        var outputText: String = string

        val reportTextSplit: List<String> = string.split(" ")

        if (reportTextSplit.size > maxNumWords) {
            var limitedString = ""

            for (i in 0..maxNumWords) {
                limitedString += " ${reportTextSplit[i]}"
            }

            limitedString = limitedString.substring(1)

            outputText = limitedString + "..."
        }

        return outputText
    }

    /**
     * Mirrors the edit text into reportText after every change and toggles Send, so the menu must
     * exist before the first edit; empty text disables Send.
     */
    private inner class SendButtonTextWatcher : TextWatcher {
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            //no-op
        }

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            //no-op
        }

        override fun afterTextChanged(s: Editable) {
            reportText = reportEditText.text.toString()

            if (s.isEmpty()) {
                setSendDisabled()
            } else {
                setSendEnabled()
            }
        }
    }
}
