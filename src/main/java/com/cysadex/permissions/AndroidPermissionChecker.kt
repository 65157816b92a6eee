package com.cysadex.permissions

import android.app.Activity
import android.content.Context

import androidx.core.app.ActivityCompat
import androidx.core.content.PermissionChecker

/**
 * Small class wrapping the stateless Android functions for checking permissions, to make dependency
 * injection and unit testing possible.
 */
internal class AndroidPermissionChecker {
    /**
     * The result is PermissionChecker's code (granted, denied, or denied by app op), not a
     * Boolean.
     */
    open fun checkSelfPermission(context: Context, permission: String): Int {
        return PermissionChecker.checkSelfPermission(context, permission)
    }

    open fun shouldShowRequestPermissionRationale(activity: Activity,
                                                  permissionGroup: PermissionGroup): Boolean {
        return if (permissionGroup == PermissionGroup.LOCATION) {
            // The LOCATION group may contain several permissions (including ACCESS_BACKGROUND_LOCATION),
            // which are presented together. Rationale is shown only if this check is true for all
            // of the permissions in the group.
            permissionGroup.permissionStrings.all {
                ActivityCompat.shouldShowRequestPermissionRationale(
                    activity,
                    it
                )
            }
        } else {
            // Only the first permission is checked here; every group defined holds at least one,
            // so index 0 exists.
            ActivityCompat.shouldShowRequestPermissionRationale(
                activity,
                permissionGroup.permissionStrings[0]
            )
        }
    }
}
