package com.cysadex.global.frontend

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle

import com.cysadex.analytics.AnalyticsAgent
import com.cysadex.common.BrandingUtils
import com.cysadex.common.Constants
import com.cysadex.common.frontend.MaxDialogFragment
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R
import com.cysadex.log.Logger

import org.koin.core.component.get

/**
 * This is a DialogFragment which provides the "Client is not allowed" dialog.  It provides 2 buttons:
 * - upgrade - opens the upgrade link for the application
 * - OK - Removes the account from the phone and returns you to splash screen
 */
class AppNotAllowedDialogFragment : MaxDialogFragment() {

  override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
    super.onCreateDialog(savedInstanceState)

    // Only newInstance sets arguments, so creating this fragment any other way fails here.
    val args = arguments!!
    val errorMessage = args.getString(ERROR_MESSAGE_KEY)
    val upgrade = args.getBoolean(UPGRADE_KEY)
    val titleRes = args.getInt(TITLE_RES_KEY)

    val builder = AlertDialog.Builder(activity)
        .setTitle(titleRes)
        .setMessage(errorMessage)
        // Always make this dialog modal.  The only user options should be close
        // the app or upgrade.  They shouldn't be able to go back to the app without
        // upgrading.
        .setCancelable(false)
        .setIcon(R.drawable.alert_dialog_icon)

    // Report event to analytics
    AnalyticsAgent.logEvent("User booted", "Reason", errorMessage)

    // If there's an upgrade URL provided, add an "Upgrade" button
    val upgradeUrl = get<BrandingUtils>().upgradeUrl
    // Upgrade is offered only when branding supplies a URL and the caller passed upgrade = true.
    // Otherwise OK is the only way out of the non-cancelable dialog.
    if (upgradeUrl != null && upgrade) {
      log.d("Upgrade URL present - display upgrade button")
      builder.setNeutralButton(R.string.login_upgrade, DialogInterface.OnClickListener { di, _ ->
        log.user("Clicked upgrade button")
        // Launch browser directing them to the upgrade URL
        val upgradeIntent = Intent("android.intent.action.VIEW")
        upgradeIntent.data = Uri.parse(upgradeUrl)
        this.startActivity(upgradeIntent)

        // Remove account and close app
        helper?.removeAccount()
        activity!!.finish()
        Constants.remove("com.cysadex.cp.Cable_Bahamas_Ltd_5126.ErrorMessage")
      })
    }

    // An "OK" button closes the app and returns to splash
    builder.setPositiveButton(R.string.global_OK, DialogInterface.OnClickListener { di, _ ->
      log.user("Clicked OK")
      // Remove account, close app and return to splash
      activity!!.finish()
      // The account is removed before the splash screen is started, so the splash screen opens
      // with no account present.
      helper?.removeAccount()
      val newIntent = Intent(activity, SplashScreenActivity::class.java)
      // The ForceAddAccount flag is set because the account has just been removed.
      newIntent.putExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.ForceAddAccount", true)
      this.startActivity(newIntent)
      Constants.remove("com.cysadex.cp.Cable_Bahamas_Ltd_5126.ErrorMessage")
    })

    return builder.create()
  }

  companion object {
    private val log = Logger(AppNotAllowedDialogFragment::class.java)

    /**
     * Tells us whether to display an upgrade button at all
     */
    private const val UPGRADE_KEY = "UPGRADE"

    /**
     * The message to display explaining that the client is not allowed
     */
    private const val ERROR_MESSAGE_KEY = "ERROR_MESSAGE"

    /**
     * The title to display on the dialog
     */
    private const val TITLE_RES_KEY = "TITLE_RES"

    /**
     * Reference to the helper
     */
    private var helper: MainTabHelper? = null

    /**
     * Creates the dialog and stores the helper used by its buttons.
     */
    @JvmStatic
    fun newInstance(errorMessage: String?, upgrade: Boolean, titleRes: Int, helper: MainTabHelper): AppNotAllowedDialogFragment {
      // helper lives in the companion, so all instances share it and the latest newInstance call
      // wins. Both buttons remove the account through it; a dialog the system restores has none.
      this.helper = helper
      val frag = AppNotAllowedDialogFragment()
      val args = Bundle()
      // A null errorMessage is stored as is and passed to setMessage and the analytics event
      // unchanged.
      args.putString(ERROR_MESSAGE_KEY, errorMessage)
      args.putBoolean(UPGRADE_KEY, upgrade)
      args.putInt(TITLE_RES_KEY, titleRes)
      frag.arguments = args
      return frag
    }
  }
}
