package com.cysadex.permissions

import android.app.Activity
import android.app.AlertDialog
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.cysadex.call.RingToneInstaller
import com.cysadex.common.CommonPreferences
import com.cysadex.common.MailboxId
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R
import com.cysadex.engine.AppService
import com.cysadex.global.App
import com.cysadex.log.Logger
import com.cysadex.main.ui.MainActivity

/**
 * Walks a list of permission groups one at a time. The index marks the current group, and each
 * step either asks the system, shows a dialog or moves on. Only the dialog buttons here advance
 * the walk, so after a system request another call to requestPermissionIfGrantable is needed to
 * move on.
 */
class PermissionsHelper(
    private val context: Context,
    private val permissionsRequestedInterfaceImpl: PermissionsRequestedInterface?
) {
    private var activity: Activity? = null
    private var permissionGroups: List<PermissionGroup> = ArrayList()
    /**
     * -1 means no group has been handled yet; the first step increments it to 0.
     */
    private var permissionsGroupsIndex = -1
    private val permissionChecker = AndroidPermissionChecker()
    private val allPermissionGroups = PermissionGroup.allPermissionGroups

    // Public methods

    /**
     * Asks the user for all permissions required by the application.
     *
     * @param activity: The Activity from which the permissions are being requested.
     */
    fun requestAllPermissions(activity: Activity) {
        this.activity = activity
        // The index must be reset before stepping, or a new run would continue from where the last
        // one stopped.
        permissionsGroupsIndex = -1
        permissionGroups = allPermissionGroups
        log.i("Requesting all permissions groups required by the branding " + allPermissionGroups)
        requestPermissionIfGrantable()
    }

    /**
     * Asks the user for the permissions specified in the input list.
     *
     * @param activity: The Activity from which the permissions are being requested.
     * @param permissions: The list of permissions to be requested.
     */
    fun requestPermissions(activity: Activity, permissions: List<AppPermission>) {
        this.activity = activity
        permissionGroups = PermissionGroup.getPermissionGroups(permissions)
        permissionsGroupsIndex = -1
        log.i("Requesting permissions groups $permissionGroups")
        requestPermissionIfGrantable()
    }

    /**
     * Asks the user for the next permission in the list.
     */
    fun requestPermissionIfGrantable() {
        // Update the requestedPermissions set in the settings
        if (permissionsGroupsIndex > -1) {
            // Entering this step means the previous group has been dealt with, so record it as
            // requested. Groups that were already granted get recorded as well.
            setHaveRequestedPermission(permissionGroups[permissionsGroupsIndex].name)
        }

        // Increment the permissionsGroupsIndex index to get the next permission to request
        permissionsGroupsIndex++

        // Check if there are any more permissions to request in the list
        if (permissionsGroupsIndex < permissionGroups.size) {
            // Get current permission in the permission group
            val permissionGroup = permissionGroups[permissionsGroupsIndex]

            // If the permission is already granted carry on to the next permission
            when {
                // Recursion depth is at most the number of groups left in the list.
                isGranted(permissionGroup) -> requestPermissionIfGrantable()

                isGrantable(permissionGroup) -> {
                    log.i("Requesting permission group $permissionGroup")
                    requestPermissionGroup(permissionGroup)
                }

                else -> {
                    log.i(
                        "User has permanently denied us the $permissionGroup permission group. "
                            + "Displaying the permission permanently denied dialog."
                    )
                    // The dialog's OK button continues with the next group, so one refused group
                    // does not stop the rest.
                    showPermanentlyDeniedDialog(permissionGroup.dialogTitle)
                }
            }
        } else { // We have gone through the permission list - check if it has been fulfilled
            // Checks every group again rather than trusting earlier answers. An empty list counts
            // as all granted.
            val havePermissionGroups = havePermissionGroups(permissionGroups)
            val hasPermissionsRequestedInterfaceImplSet =
                permissionsRequestedInterfaceImpl != null
            log.i(
                "All required permissions requested. Notifying the calling activity: " +
                    hasPermissionsRequestedInterfaceImplSet
            )

            if (hasPermissionsRequestedInterfaceImplSet) {
                log.i("User has granted all permissions : $havePermissionGroups")
                permissionsRequestedInterfaceImpl!!.permissionsRequested(havePermissionGroups)
            }
        }
    }

    private fun requestPermissionGroup(permissionGroup: PermissionGroup) {
        // If we should show the rationale for why we need this permission then show it. Otherwise
        // just request it.
        if (permissionChecker.shouldShowRequestPermissionRationale(activity!!, permissionGroup)) {
            showDialog(
                permissionGroup.dialogTitle, permissionGroup.dialogText,
                permissionGroup
            )
        } else {
            ActivityCompat.requestPermissions(
                activity!!, permissionGroup.permissionStrings,
                REQUEST_PERMISSIONS
            )
        }
    }

    /**
     * Checks whether all permissions required by the branding have been granted.
     *
     * @return whether all required permissions have been granted.
     */
    fun haveAllRequiredPermissions(): Boolean {
        return havePermissionGroups(allPermissionGroups)
    }

    /**
     * Check whether we have all the [AppPermission]'s in the input list.
     *
     * @param permissions: A list of AppPermissions to check
     *
     * @return whether we have all the input [AppPermission]'s.
     */
    fun haveRequiredPermissions(permissions: List<AppPermission>): Boolean {
        return havePermissionGroups(PermissionGroup.getPermissionGroups(permissions))
    }

    /**
     * Stops at the first group that is not granted, so later groups' side effects do not run on
     * that check. They also run on every check, not only during a request run.
     */
    private fun havePermissionGroups(permissionGroups: List<PermissionGroup>): Boolean {
        var havePermissions = true

        for (permissionGroup in permissionGroups) {
            if (!isGranted(permissionGroup)) {
                havePermissions = false
                break
            }

            if (permissionGroup == PermissionGroup.CONTACTS) {
                contactsPermissionsGranted(context)
            } else if (permissionGroup == PermissionGroup.STORAGE) {
                storagePermissionsGranted(context)
            }
        }

        log.i("Already have required permission groups? $havePermissions")

        return havePermissions
    }

    private fun showDialog(title: Int, permissionGroupMessage: Int, permissionGroup: PermissionGroup) {
        val message = (activity!!.getString(permissionGroupMessage) + " "
            + activity!!.getString(
                R.string.permission_must_be_granted,
                activity!!.getString(R.string.BRAND_NAME)
            ))
        val builder = AlertDialog.Builder(activity!!)
        builder.setMessage(message)
            .setTitle(title)
            .setPositiveButton(R.string.global_OK) { _, _ ->
                ActivityCompat.requestPermissions(
                    activity!!, permissionGroup.permissionStrings,
                    REQUEST_PERMISSIONS
                )
            }
        // Not cancelable: OK is the only way out. Dismissing the dialog would skip the request or
        // leave the walk stalled on this group.
        builder.setCancelable(false)
        builder.create().show()
    }

    private fun showPermanentlyDeniedDialog(title: Int) {
        val builder = AlertDialog.Builder(activity!!)
        builder.setMessage(
            activity!!.getString(
                R.string.permission_permanently_denied,
                activity!!.getString(R.string.BRAND_NAME)
            )
        )
            .setTitle(title)
            .setPositiveButton(R.string.global_OK) { _, _ -> requestPermissionIfGrantable() }
        builder.setCancelable(false)
        builder.create().show()
    }

    /**
     * Checks whether we can(/should) present a request permission dialog from the system.
     *
     * We can show a dialog if we don't already have the permission, and:
     * a) we haven't yet requested it
     * b) we have requested it and the system says we need to show a permission rationale.
     *
     * @param permissionGroup: The permission being checked for.
     *
     * @return whether we can show a system permission request dialog.
     */
    fun isGrantable(permissionGroup: PermissionGroup): Boolean {
        val notGranted = !isGranted(permissionGroup)
        // Read from preferences, so a request made in an earlier run of the app still counts.
        val hasntBeenRequestedYet = !requestedPermissionGroups.contains(permissionGroup.name)
        val shouldShowPermissionRationale =
            permissionChecker.shouldShowRequestPermissionRationale(activity!!, permissionGroup)

        // Asked before and no rationale wanted means the user chose not to be asked again. The
        // caller treats that as permanently denied.
        return notGranted && (hasntBeenRequestedYet || shouldShowPermissionRationale)
    }

    /**
     * Checks whether we have been granted a specified permission.
     *
     * If the permission group requires multiple permissions we have this permission only if we have
     * been granted all of them.
     *
     * @param permissionGroup: The permission being checked for.
     *
     * @return whether we have been granted this permissionGroup
     */
    private fun isGranted(permissionGroup: PermissionGroup): Boolean {
        // Only LOCATION needs every permission string granted. Other groups are judged by their
        // first string alone.
        if (permissionGroup != PermissionGroup.LOCATION) {
            return permissionChecker.checkSelfPermission(
                context,
                permissionGroup.permissionStrings[0]
            ) == PackageManager.PERMISSION_GRANTED
        }
        for (permissionString in permissionGroup.permissionStrings) {
            if (permissionChecker.checkSelfPermission(context, permissionString)
                != PackageManager.PERMISSION_GRANTED
            ) {
                return false
            }
        }

        return true
    }

    /**
     * Used in determining whether we can show a permission rationale. If we previously denied
     * this permission the system may determine that we can (i.e. should) provide information to
     * the user to inform them of what the permission is for.
     *
     * @param permissionGroupName: The name of the permissionGroup which should be registered as
     * requested in the settings
     */
    private fun setHaveRequestedPermission(permissionGroupName: String) {
        // The getter returns a fresh copy, so the change only sticks once it is written back
        // below.
        val requestedPermissionGroups = requestedPermissionGroups
        requestedPermissionGroups.add(permissionGroupName)

        CommonPreferences.putStringSet(REQUESTED_PERMISSIONS_KEY, requestedPermissionGroups)
    }

    /**
     * A new HashSet on each read, so callers can add to it without touching the stored set.
     */
    val requestedPermissionGroups: MutableSet<String>
        get() = HashSet(
            CommonPreferences.getStringSet(
                REQUESTED_PERMISSIONS_KEY,
                emptySet()
            )
        )

    fun haveContactPermissions(): Boolean {
        return permissionChecker.checkSelfPermission(
            context,
            PermissionGroup.CONTACTS.permissionStrings[0]
        ) ==
                PackageManager.PERMISSION_GRANTED
    }

    fun forceLogOut() {
        log.i("Log the user out as they have revoked one or more permissions")
        showLoggedOutNotification()

        val accountInterface = App.accountInterface
        // Shows the notification first, then logs out the current mailbox.
        accountInterface!!.logoutAccount(MailboxId.get(), "Permissions Revoked")
    }

    fun showLoggedOutNotification() {
        val contentTitle = context.getString(R.string.logged_out_notify_title)
        val contentText = context.getString(
            R.string.logged_out_notify_body,
            context.getString(R.string.BRAND_NAME_LONG)
        )
        val intent = Intent(context, MainActivity::class.java)
        val pendingIntent = PendingIntent.getActivity(context, /* requestCode */0, intent, /* flags */0)
        val n: Notification = NotificationCompat.Builder(
            context, "persistent_channel"
        )
            .setSmallIcon(R.drawable.notify_icon_issue)
            .setContentTitle(contentTitle)
            .setContentText(contentText)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .build()
        val notificationManager = ContextCompat.getSystemService(context, NotificationManager::class.java)
        // A fixed id means a repeated logout replaces the notification rather than stacking
        // another.
        notificationManager!!.notify(NOTIFICATION_LOGGED_OUT, n)

    }

    companion object {
        private const val REQUEST_PERMISSIONS = 1
        private val log = Logger(PermissionsHelper::class.java)
        private const val REQUESTED_PERMISSIONS_KEY = "REQUESTED_PERMISSIONS"
        /**
         * Lives for the whole process, so the contacts service action is sent at most once per
         * process.
         */
        private var contactsPermissionGranted = false
        const val NOTIFICATION_LOGGED_OUT = 301

        private fun contactsPermissionsGranted(context: Context) {
            if (!contactsPermissionGranted) {
                contactsPermissionGranted = true
                val serviceIntent = Intent(context, AppService::class.java)
                serviceIntent.action = "contacts_permission_granted"
                // Starting this service in the foreground means it can still be started while the
                // app is in the background.
                ContextCompat.startForegroundService(context, serviceIntent)
            }
        }

        private fun storagePermissionsGranted(context: Context) {
            RingToneInstaller.checkInstalledAfterPermissions(context)
        }

        @JvmStatic
        fun mapResultCodesToString(permissionsRequested: Array<String>, resultCodes: IntArray):
            String {
            // Example: ["android.permission.CAMERA"] with [0] gives "[android.permission.CAMERA]
            // [Granted]".
            val mappedResultCodes = resultCodes.map { permissionResult ->
                mapPermissionState(permissionResult)
            }
            return permissionsRequested.contentToString() + " " + mappedResultCodes
        }

        private fun mapPermissionState(permissionResult: Int): PermissionResult {
            return when (permissionResult) {
                PackageManager.PERMISSION_GRANTED -> PermissionResult.GRANTED
                PackageManager.PERMISSION_DENIED -> PermissionResult.DENIED
                // Result code reported for a revoked permission
                -2 -> PermissionResult.REVOKED
                else -> PermissionResult.UNKNOWN
            }
        }

        private enum class PermissionResult(private val readableString: String) {
            GRANTED("Granted"), DENIED("Denied"), REVOKED("Revoked"), UNKNOWN("Unknown");

            override fun toString() = readableString
        }
    }
}
