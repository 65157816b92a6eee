package com.cysadex.common.frontend

import android.app.AlertDialog
import android.app.Dialog
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ResolveInfo
import android.os.StrictMode
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R
import com.cysadex.log.Logger

/**
 * General helper class for choosing one of a list of applications to use to perform a particular
 * function.
 */
abstract class ApplicationChoosingHelper private constructor(protected val context: Context,
                                         private val title: String, apps: List<ResolveInfo>,
                                         blacklist: Set<String>,
                                         private val success: Runnable?, private val failure: Runnable?,
                                         private val setCancelListener: Boolean) {

    /**
     * Assigned once in init, holding only the apps whose package names match no blocked prefix.
     */
    private val allowedApps: List<ResolveInfo>?

    /**
     * Creates the application chooser dialog if necessary and shows it.
     * May instead launch the application directly if there is only one to choose from.
     */
    fun chooseApplication() {
        val dialog = chooseApplicationDialog()

        // May be null if we have skipped showing the dialog
        dialog?.show()
    }

    /**
     * Returns a dialog allowing selection of application, or null if we are able to skip
     * showing the dialog.
     */
    fun chooseApplicationDialog(): Dialog? {

        log.d("chooseApplication")

        // Zero when every app was filtered out.
        val appsCount = allowedApps?.size ?: 0

        // If there's only one possible app, then there's no need to display the options to the user:
        // just pass it to the launch method
        return when (appsCount) {
            // With exactly one app no chooser is built; the result is whatever
            // pickAndStartActivity returns, which may itself be a dialog.
            1 -> {
                val app = allowedApps!![0]
                log.i("single App to use: $app")
                pickAndStartActivity(app)
            }
            else -> {
                // Covers both zero and several apps; with zero the dialog shows only its title.
                log.i("several Apps to use: $allowedApps")

                // We can only provide an AlertDialog with an Activity Context
                val builder = AlertDialog.Builder(context)
                builder.setTitle(title)

                // Only add the AlertDialog's options if there's something to put in it
                if (appsCount > 0) {

                    val applicationChooserAdapter = ApplicationChooserAdapter(context, allowedApps!!)

                    // The click index maps straight into allowedApps because the adapter is built
                    // from that same list.
                    builder.setAdapter(applicationChooserAdapter) { _, i ->
                        log.user("Clicked on application chooser item: $i")
                        // Any follow-up dialog is shown here, since the caller never sees this
                        // inner result.
                        pickAndStartActivity(allowedApps[i])?.show()
                    }
                }

                // The six-argument constructor turns this on whenever a success or failure
                // Runnable is given.
                if (setCancelListener) {
                    // Set a cancel listener so that hitting the back button runs the failure Runnable
                    builder.setOnCancelListener { di ->
                        log.user("Cancelled select application method with back button")
                        di.dismiss()
                        failure?.run()
                    }
                }

                builder.create()
            }
        }
    }

    protected fun startActivity(chosen: ResolveInfo, intent: Intent) {
        val packageName = chosen.activityInfo.packageName
        val name = chosen.activityInfo.name

        log.user("Starting application with name $name")

        // An explicit component makes the intent go only to the chosen activity.
        intent.component = ComponentName(packageName, name)

        // Replaces the process-wide VM policy with one that detects nothing; it stays in effect
        // after this call.
        StrictMode.setVmPolicy(StrictMode.VmPolicy.Builder().build())

        context.startActivity(intent)

        // Runs only after startActivity returns; if starting throws, success is not run.
        if (success != null) success.run()
    }

    /**
     * Subclasses launch the chosen app and may return a further dialog to show, or null.
     */
    protected abstract fun pickAndStartActivity(chosen: ResolveInfo): Dialog?


    /**
     * Constructor for use by callers who do not supply success and failure Runnables.
     * @param context The context in which the method will run
     * @param title The title to use on the dialog
     * @param apps A list of apps from which one will be chosen
     * @param setCancelListener True to set a listener so that the failure Runnable is run when the dialog is cancelled
     */
    constructor(context: Context, title: String,
                apps: List<ResolveInfo>, setCancelListener: Boolean)
            : this(context, title, apps, emptySet(), null, null, setCancelListener)

    /**
     * Constructor for use by callers who supply a blacklist and success and failure Runnables.
     * The application is started directly if there is no choice to be made, otherwise a dialog
     * with the available apps will appear.
     *
     * @param context The context in which the method will run
     * @param title The title to use on the dialog
     * @param apps A list of apps from which one will be chosen
     * @param blacklist Package name prefixes of apps which should not be offered
     * @param success Optional Runnable which will be run if the user chooses an application
     * and that application is started
     * @param failure Optional Runnable which will be run if the user hits back without
     * selecting an application
     */
    constructor(context: Context, title: String, apps: List<ResolveInfo>, blacklist: Set<String>,
                success: Runnable?, failure: Runnable?)
            : this(context, title, apps, blacklist, success, failure, success != null || failure != null)

    init {
        // A copy, so the caller's blacklist set is not modified by the merge below.
        val falseApps = HashSet(blacklist)
        falseApps.addAll(ApplicationChoosingHelper.sFalsePackageNames)
        allowedApps = ApplicationChoosingHelper.removeFalseApplications(apps, falseApps)
    }

    companion object {
        private val log = Logger(ApplicationChoosingHelper::class.java)

        /**
         * Set of package name prefixes to filter out of available apps.
         */
        protected val sFalsePackageNames = hashSetOf("com.android.fallback", "com.android.bluetooth")

        /**
         * Utility method to display an error dialog with an Activity context
         *
         * @param context the context in which the method will run
         * @param titleString the title to use on the dialog card
         * @param messageString the message to use on the dialog card
         */
        @JvmStatic
        fun showErrorMessage(context: Context, titleString: String, messageString: String) {
            val builder = AlertDialog.Builder(context)

            builder.setTitle(titleString)
            builder.setMessage(messageString)

            // A null listener means OK just dismisses the dialog.
            builder.setPositiveButton(R.string.global_OK, null)

            builder.show()
        }

        /**
         * Removes specific false application package names from our list of applications to display.
         *
         * @param appsList  Possible apps to filter. Some of these may be false apps.
         * @param falseApps Package name prefixes for apps that should not appear in the list.
         * @return apps minus false apps.
         */
        @JvmStatic
        fun removeFalseApplications(appsList: List<ResolveInfo>,
                                    falseApps: Set<String>): List<ResolveInfo> {

            val cleanedAppsList = ArrayList<ResolveInfo>()

            for (app in appsList) {
                // Prefix match: "com.android.bluetooth" also excludes a package such as
                // "com.android.bluetoothmidiservice".
                val falsePackage = falseApps.any { mightHaveBeenFalse -> app.activityInfo.packageName.startsWith(mightHaveBeenFalse) }

                if (!falsePackage) {
                    log.i("app: " + app.activityInfo.packageName + ":" + app.activityInfo.name)
                    cleanedAppsList.add(app)
                } else {
                    log.i("blacklisted: " + app.activityInfo.packageName + ":" + app.activityInfo.name)
                }
            }

            return cleanedAppsList
        }
    }
}
