/*
 * Ties each permission group to its AppPermission list and the string resources for its dialog
 * text and title, and decides which groups the app actually uses. The in-use list is built the
 * first time allPermissionGroups is read, from a BrandingUtils instance fetched through Koin, and
 * is then cached in the companion. getPermissionGroups maps requested AppPermissions onto that
 * cached list.
 */
package com.cysadex.permissions

import android.os.Build

import androidx.annotation.VisibleForTesting

import com.cysadex.common.BrandingUtils
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R

import kotlin.jvm.JvmStatic

import org.koin.core.component.KoinComponent

enum class PermissionGroup(
    @get:VisibleForTesting val permissions: List<AppPermission>,
    @get:VisibleForTesting val dialogText: Int,
    @get:VisibleForTesting val dialogTitle: Int
) {
    CAMERA(AppPermission.cameraPermissions,
           R.string.permission_camera_info,
           R.string.permission_camera),
    CONTACTS(AppPermission.contactsPermissions,
             R.string.permission_contacts_info,
             R.string.permission_contacts),
    /**
     * Enum arguments are evaluated once, when the enum class initialises, so this list keeps the
     * SDK choice made at that moment.
     */
    LOCATION(AppPermission.locationPermissions,
             R.string.permission_location_info,
             R.string.permission_location),
    MICROPHONE(AppPermission.recordPermissions,
               R.string.permission_microphone_info,
               R.string.permission_record),
    PHONE(AppPermission.phonePermissions,
          R.string.permission_phone_info,
          R.string.permission_phone),
    CALL_LOG(AppPermission.callLogPermissions,
             R.string.permission_call_log_info,
             R.string.permission_call_log),
    SMS(AppPermission.smsPermissions,
        R.string.permission_sms_info,
        R.string.permission_sms),
    STORAGE(AppPermission.storagePermissions,
            R.string.permission_storage_info,
            R.string.permission_storage);

    /**
     * Builds a new array of Android permission names, in list order, on each read. For every group
     * except LOCATION, the permission checker looks only at the first entry.
     */
    val permissionStrings: Array<String>
        get() = permissions.map(AppPermission::name).toTypedArray()

    internal companion object : KoinComponent {
        private var permissionGroups: List<PermissionGroup>? = null

        /**
         * Returns the [PermissionGroup]s, out of those in use, that contain the given
         * [AppPermission]s, each group listed once.
         */
        @JvmStatic
        fun getPermissionGroups(
                permissions: List<AppPermission>): List<PermissionGroup> {
            // Example: with in-use groups MICROPHONE, STORAGE and CONTACTS and input
            // READ_CONTACTS, GET_ACCOUNTS, CAMERA, the first adds CONTACTS. GET_ACCOUNTS then
            // finds CONTACTS already added, and CAMERA matches nothing, so the result is just
            // CONTACTS. Groups come out in order of first match, and empty input gives an empty
            // list.
            val matchedPermissions = ArrayList<PermissionGroup>()

            for (permission in permissions) {
                for (group in allPermissionGroups) {
                    val permissionsInGroupForPermission = group.permissions.contains(permission)
                    val permissionsInGroupNotAlreadyMatched = !matchedPermissions.contains(group)
                    if (permissionsInGroupForPermission && permissionsInGroupNotAlreadyMatched) {
                        matchedPermissions.add(group)
                        break
                    }
                }
            }
            return matchedPermissions
        }

        @JvmStatic
        val allPermissionGroups: List<PermissionGroup> get() {
            if (permissionGroups == null) {
                setPermissionGroupsfromBranding()
            }
            return permissionGroups!!
        }

        fun setPermissionGroupsfromBranding() {
            val permissionGroups = ArrayList<PermissionGroup>()
            val branding = getKoin().get<BrandingUtils>()

            if (branding.isVideoCallsAllowed || branding.isMeetingAllowed) {
                permissionGroups.add(CAMERA)
            }
            permissionGroups.add(MICROPHONE)
            if (branding.isSoftphoneAllowed()) {
                permissionGroups.add(PHONE)
            }
            // CALL_LOG is offered only from API 28, the level at which phonePermissions stops
            // carrying the call log permissions.
            if (branding.useNativeCallLog() && Build.VERSION.SDK_INT >= 28) {
                permissionGroups.add(CALL_LOG)
            }
            permissionGroups.add(STORAGE)
            permissionGroups.add(CONTACTS)

            this.permissionGroups = permissionGroups
        }
    }
}
