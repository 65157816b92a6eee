package com.cysadex.permissions

/**
 * Callback fired once a permission request run reaches the end of its list.
 */
interface PermissionsRequestedInterface {
	/**
	 * This method is called when all permissions have been requested. It should be used by the
	 * Activity to check that the required permissions have been granted.
	 * @param allPermissionsGranted boolean telling whether all permissions have been granted.
	 */
	fun permissionsRequested(allPermissionsGranted: Boolean)
}
