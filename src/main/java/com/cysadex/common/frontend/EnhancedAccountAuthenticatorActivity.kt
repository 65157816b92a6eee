package com.cysadex.common.frontend

import com.cysadex.log.Logger
import com.cysadex.permissions.AppPermission
import com.cysadex.permissions.PermissionsHelper
import com.cysadex.permissions.PermissionsRequestedInterface

/**
 * Account authenticator activity with helpers for checking and requesting permissions.
 */
abstract class EnhancedAccountAuthenticatorActivity : AnalysedAccountAuthenticatorActivity(),
        PermissionsRequestedInterface {

    companion object {
        private val log = Logger(EnhancedAccountAuthenticatorActivity::class.java)
    }

    override fun permissionsRequested(allGranted: Boolean) {
        // Buttons are re-enabled whenever a request finishes, granted or not;
        // allPermissionsGranted runs only when all were granted.
        updateButtonsClickableStatus(true)

        if (allGranted) {
            allPermissionsGranted()
        }
    }

    /**
     * Whether we have all of the permissions we require in order to run properly.
     *
     * @return true if we have all of the permissions that we need, otherwise false.
     */
    protected fun haveAllPermissions(permissionsHelper: PermissionsHelper): Boolean {
        // Logs why we stop whenever the answer is false.
        return if (!permissionsHelper.haveAllRequiredPermissions()) {
            log.i("Cannot continue as we do not have the required permissions")
            false
        } else {
            true
        }

    }

    /**
     * Whether we have the specified permissions.
     *
     * @param permissionsHelper The PermissionsHelper to use to check if we have the permissions
     * @param permissions The permissions we need to check
     * @return true if we have all of the specified permissions, otherwise false.
     */
    protected fun havePermissions(permissionsHelper: PermissionsHelper,
                                  permissions: List<AppPermission>): Boolean {
        return if (!permissionsHelper.haveRequiredPermissions(permissions)) {
            log.i("Cannot continue as we do not have the required permissions")
            false
        } else {
            true
        }
    }


    /**
     * Request all of the permissions we need of the specified PermissionsHelper.
     *
     * @param permissionsHelper The PermissionsHelper to use to request permissions
     */
    protected fun requestAllPermissions(permissionsHelper: PermissionsHelper) {
        // Disabled until permissionsRequested re-enables them, so no second request starts
        // meanwhile.
        updateButtonsClickableStatus(false)

        permissionsHelper.requestAllPermissions(this)
    }

    /**
     * Request the provided permission for the specified PermissionsHelper
     *
     * @param permissionsHelper The PermissionsHelper to use to request permissions
     * @param permissions The permissions we need to check
     */
    protected fun requestPermissions(permissionsHelper: PermissionsHelper,
                                     permissions: List<AppPermission>) {
        // Disabled until permissionsRequested re-enables them when this request completes.
        updateButtonsClickableStatus(false)

        permissionsHelper.requestPermissions(this, permissions)
    }

    /**
     * Hook called from permissionsRequested only when every requested permission was granted.
     */
    protected open fun allPermissionsGranted() {
        // Do nothing by default - this should be overridden by subclasses if they need to take an
        // action when all of the requested permissions have been granted.
    }

    /**
     * Generic method to update the clickable status of all relevant UI elements
     * @param clickable The current desired clickable status of UI elements
     */
    protected open fun updateButtonsClickableStatus(clickable: Boolean) {
        // Overriding classes should implement this if there are clickable UI elements which
        // should be disabled while a permissions request is in progress.
    }

}
