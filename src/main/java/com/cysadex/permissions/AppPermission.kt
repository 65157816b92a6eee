/*
 * Defines the fixed set of Android permission names the app can ask for, along with the lists
 * PermissionGroup uses to build its groups. The private constructor means the companion constants
 * are the only instances, so code elsewhere can compare them by identity with contains(). Each
 * list getter is evaluated again on every read and checks the running SDK level, so the location
 * and phone lists can differ between Android versions.
 */
package com.cysadex.permissions

import android.Manifest
import android.os.Build

import androidx.annotation.RequiresApi
import androidx.annotation.VisibleForTesting

/**
 * A class describing the permissions our application believes it may need.
 */
@VisibleForTesting
class AppPermission private constructor(val name: String) {
    /**
     * Each constant is one shared instance. The class is not a data class, so list lookups such as
     * group.permissions.contains match only these very objects.
     */
    companion object {
        @JvmField
        val CAMERA = AppPermission(Manifest.permission.CAMERA)
        @JvmField
        val READ_CONTACTS = AppPermission(Manifest.permission.READ_CONTACTS)
        @JvmField
        val WRITE_CONTACTS = AppPermission(Manifest.permission.WRITE_CONTACTS)
        @JvmField
        val GET_ACCOUNTS = AppPermission(Manifest.permission.GET_ACCOUNTS)
        @JvmField
        val ACCESS_FINE_LOCATION = AppPermission(Manifest.permission.ACCESS_FINE_LOCATION)
        @JvmField
        val ACCESS_COARSE_LOCATION = AppPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
        /**
         * Only meaningful from Q onwards, and locationPermissions lists it only when the running
         * SDK is at least Q.
         */
        @RequiresApi(Build.VERSION_CODES.Q)
        @JvmField
        val ACCESS_BACKGROUND_LOCATION = AppPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        @JvmField
        val RECORD_AUDIO = AppPermission(Manifest.permission.RECORD_AUDIO)
        @JvmField
        val READ_PHONE_STATE = AppPermission(Manifest.permission.READ_PHONE_STATE)
        @JvmField
        val PROCESS_OUTGOING_CALLS = AppPermission(Manifest.permission.PROCESS_OUTGOING_CALLS)
        @JvmField
        val CALL_PHONE = AppPermission(Manifest.permission.CALL_PHONE)
        @JvmField
        val READ_CALL_LOG = AppPermission(Manifest.permission.READ_CALL_LOG)
        @JvmField
        val WRITE_CALL_LOG = AppPermission(Manifest.permission.WRITE_CALL_LOG)
        @JvmField
        val SEND_SMS = AppPermission(Manifest.permission.SEND_SMS)
        @JvmField
        val RECEIVE_SMS = AppPermission(Manifest.permission.RECEIVE_SMS)
        @JvmField
        val READ_SMS = AppPermission(Manifest.permission.READ_SMS)
        @JvmField
        val RECEIVE_MMS = AppPermission(Manifest.permission.RECEIVE_MMS)
        @JvmField
        val READ_EXTERNAL_STORAGE = AppPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
        @JvmField
        val WRITE_EXTERNAL_STORAGE = AppPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)

        /**
         * Each of these getters builds a new list on every read rather than caching one.
         */
        val cameraPermissions: List<AppPermission>
            get() = listOf(
                CAMERA
            )

        val contactsPermissions: List<AppPermission>
            get() = listOf(
                READ_CONTACTS,
                WRITE_CONTACTS,
                GET_ACCOUNTS
            )

        /**
         * On Q and above, background location joins the two foreground permissions, giving three
         * entries; below Q the list has two.
         */
        val locationPermissions: List<AppPermission>
            get() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                listOf(
                    ACCESS_FINE_LOCATION,
                    ACCESS_COARSE_LOCATION,
                    ACCESS_BACKGROUND_LOCATION
                )
            } else {
                listOf(
                    ACCESS_FINE_LOCATION,
                    ACCESS_COARSE_LOCATION
                )
            }

        val recordPermissions: List<AppPermission>
            get() = listOf(
                RECORD_AUDIO
            )

        // Below Android 9.0 the call log permissions are part of the phone permissions; from
        // Android 9.0 onwards only READ_PHONE_STATE and CALL_PHONE are.
        val phonePermissions: List<AppPermission>
            get() = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) listOf(
                READ_PHONE_STATE,
                CALL_PHONE,
                READ_CALL_LOG,
                WRITE_CALL_LOG,
                PROCESS_OUTGOING_CALLS
            ) else listOf(
                READ_PHONE_STATE,
                CALL_PHONE
            )

        /**
         * Below Android 9.0 these three also appear in phonePermissions, so on those versions the
         * two lists overlap.
         */
        val callLogPermissions: List<AppPermission>
            get() = listOf(
                READ_CALL_LOG,
                WRITE_CALL_LOG,
                PROCESS_OUTGOING_CALLS
            )

        val smsPermissions: List<AppPermission>
            get() = listOf(
                SEND_SMS,
                RECEIVE_SMS,
                READ_SMS,
                RECEIVE_MMS
            )

        val storagePermissions: List<AppPermission>
            get() = listOf(
                READ_EXTERNAL_STORAGE,
                WRITE_EXTERNAL_STORAGE
            )
    }
}
