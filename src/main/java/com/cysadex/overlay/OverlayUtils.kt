package com.cysadex.overlay

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import com.cysadex.common.AppDataRepository
import com.cysadex.common.Constants
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R
import com.cysadex.engine.AccountManagementInterface
import com.cysadex.global.App
import com.cysadex.log.Logger
import org.koin.core.component.KoinComponent
import org.koin.core.component.get

/**
 * Class to handle overlay permissions checking.
 *
 */
object OverlayUtils : KoinComponent {
    private val log = Logger(OverlayUtils::class.java)

    /**
     * Check whether our overlays are enabled on this device or not - this requires both the overlay permission and
     * overlays being enabled in the AppDataRepository.
     *
     * @return  true if overlays should be drawn, false otherwise
     */
    @JvmStatic
    fun isOverlayEnabled(context: Context): Boolean {
        // Both conditions must hold. The repository setting is read only once the system
        // permission is granted, so the setting alone never enables overlays.
        if (Settings.canDrawOverlays(context)) {
            val appDataRepo: AppDataRepository = get()
            if (appDataRepo.isOverlayEnabled()) {
                return true
            }
        }
        return false
    }

    /**
     * Get the correct type of overlay to use, based on the current version of Android and whether the overlay must
     * be shown on the lock screen
     *
     * @param   requiredOnLockScreen    whether this overlay must also be displayed on the lock screen
     * @return  overlay type to be used with WindowManager.LayoutParams
     */
    @JvmStatic
    fun getOverlayType(requiredOnLockScreen: Boolean): Int {
        return when {
            // From O onwards TYPE_APPLICATION_OVERLAY is the only overlay type an app may use, so
            // requiredOnLockScreen has no effect here.
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.O -> {
                // Android O and above must use the application overlay type
                android.view.WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
            }

            // Only below N does the lock screen flag change the result. N and N_MR1 fall through
            // to TYPE_PHONE whichever way the flag is set.
            Build.VERSION.SDK_INT < Build.VERSION_CODES.N && requiredOnLockScreen -> {
                // Pre-Android N, use the system overlay type for overlays that must show on the lock screen
                android.view.WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY
            }

            else -> {
                // Otherwise use the default overlay type. Any overlays need to request permission from
                // the user and check if they are disabled by settings - see isOverlayEnabled() above.
                android.view.WindowManager.LayoutParams.TYPE_PHONE
            }
        }
    }

    /**
     * Throw up a dialog asking the user for overlay permission.
     * @param context               the Context this dialog is in
     * @param positiveAction        lambda to execute when user allows Overlay permission
     * @param negativeAction        lambda to execute when user denies Overlay permission
     */
    @JvmStatic
    @JvmOverloads
    fun showOverlayPermissionRequestDialog(
        context: Context,
        positiveAction: () -> Unit = {},
        negativeAction: () -> Unit = {},
    ) {
        val dialogBuilder = AlertDialog.Builder(context)
        // Not cancelable, so back presses and outside touches don't dismiss it, and exactly one of
        // the two actions runs per dialog.
        dialogBuilder.setCancelable(false)
        dialogBuilder.setTitle(R.string.login_overlay_permission_dialog_title)
        dialogBuilder.setMessage(context.getString(R.string.login_overlay_permission_dialog_body, context.getString(R.string.BRAND_NAME)))

        dialogBuilder.setPositiveButton(R.string.login_overlay_permission_dialog_positive) { dialog: DialogInterface, which ->
            log.user("Clicked the 'Ok' button on the ask for overlay permission dialog")

            // Runs before Settings opens, so it fires whether or not the user then grants the
            // permission there.
            positiveAction()

            // Take the user directly to the overlay permission screen in Settings
            val intent = Intent()
            intent.action = Settings.ACTION_MANAGE_OVERLAY_PERMISSION
            // The package: URI opens this app's own entry rather than the list of all apps.
            intent.data = Uri.parse("package:" + context.packageName)
            context.startActivity(intent)
        }
        dialogBuilder.setNegativeButton(R.string.login_overlay_permission_dialog_negative) { dialog: DialogInterface, which ->
            log.user("Clicked the 'Cancel' button on the ask for overlay permission dialog")
            negativeAction()
        }
        dialogBuilder.show()
    }

    /**
     * Check that the user has granted us the overlay permission when native voice is enabled.
     *
     * If we haven't been granted and the dialog hasn't been shown before - let the user know what it is, why we
     * need it, and take them to the permission settings screen. The dialog is only shown once.
     *
     * @param context               the Context this dialog is in
     * @param positiveAction        lambda to execute when user allows Overlay permission
     * @param negativeAction        lambda to execute when user denies Overlay permission
     * @return              true if the dialog is shown
     */
    @JvmStatic
    @JvmOverloads
    fun checkOverlayPermission(
        context: Context,
        positiveAction: () -> Unit = {},
        negativeAction: () -> Unit = {},
    ): Boolean {
        var shown = false
        // A null account interface means no dialog and a false result.
        val accountManagementInterface: AccountManagementInterface? = App.accountInterface
        val overlayPermDisp: Boolean = Constants.getBoolean("com.cysadex.cp.Cable_Bahamas_Ltd_5126.OverlayPermDisp", false)

        if ((accountManagementInterface != null) &&
            (accountManagementInterface.isNativeVoiceEnabled()) &&
            (!overlayPermDisp) &&
            (!Settings.canDrawOverlays(App.context))
        ) {
            log.i("Not shown pop-up since user last configured a business SIM - show it now")
            showOverlayPermissionRequestDialog(context, positiveAction, negativeAction)
            // Set when the dialog is shown, not when it is answered, so even after a denial the
            // dialog is not shown again while this flag stays true.
            Constants.putBoolean("com.cysadex.cp.Cable_Bahamas_Ltd_5126.OverlayPermDisp", true)
            shown = true
        }
        return shown
    }
}
