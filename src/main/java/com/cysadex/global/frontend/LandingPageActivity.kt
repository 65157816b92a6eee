package com.cysadex.global.frontend

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.view.View
import android.widget.ImageView

import androidx.appcompat.widget.AppCompatButton
import androidx.core.content.ContextCompat

import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R
import com.cysadex.common.MaxBroadcastReceiver
import com.cysadex.engine.AppService
import com.cysadex.engine.LocalBinderInterface
import com.cysadex.log.Logger
import com.cysadex.login.frontend.StartLoginActivity
import com.cysadex.meeting.frontend.JoinMeetingActivity
import com.cysadex.permissions.AppPermission
import com.cysadex.permissions.PermissionsHelper

/**
 * The activity that shows the Landing Page.
 * It is branded with a logo.
 * The landing page exposes three Buttons:
 * - A login button which starts the login flow.
 * - A join button which launches the join meeting activity.
 * - A return to meeting button which returns directly to the ongoing meeting.
 */

class LandingPageActivity : StartLoginActivity(Type.LANDING_PAGE), ServiceConnection, View.OnClickListener {

  private var binderInterface: LocalBinderInterface? = null
  private val permissionsHelper = PermissionsHelper(this, this)
  /**
   * Holds the id of the last clicked view so the same action can run again once permissions are
   * granted. The initial 0 matches no button, so nothing happens.
   */
  private var buttonPressed: Int = 0
  private lateinit var loginButton: AppCompatButton
  private lateinit var joinButton: AppCompatButton
  private lateinit var returnButton: AppCompatButton

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    // Bind to the 'App Service'.
    applicationContext.bindService(Intent(this, AppService::class.java), this, Context.BIND_AUTO_CREATE)

    // The purpose of the meeting state receiver is to listen for broadcasts of meeting state change.
    // If we get such a broadcast, then we should update the UI.
    meetingStateReceiver.register(this)

    // Set up the UI.
    setContentView(R.layout.landing_page)
    loginButton = findViewById(R.id.loginButton)
    joinButton = findViewById(R.id.join_meeting_button)
    returnButton = findViewById(R.id.return_to_meeting_button)
    setLogoImage()

    // Set the opacity of the return to meeting button to 20%.
    returnButton.background.alpha = 51

    // Set up the click listeners for the buttons.
    loginButton.setOnClickListener(this)
    joinButton.setOnClickListener(this)
    returnButton.setOnClickListener(this)
  }

  /**
   * Find the branded logo or replace with Google playstore app icon if no logo found.
   */
  private fun setLogoImage() {
    val logoImage = findViewById<ImageView>(R.id.logo_image)
    val landingPageDrawable = brandingUtils.getOptionalDrawable("landing_page_icon")
    if (landingPageDrawable != null) {
      log.i("Found landing_page_icon")
      logoImage.setImageDrawable(landingPageDrawable)
    } else {
      log.i("No landing_page_icon, use playstore icon")
      logoImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.playstore))
    }
  }

  override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
    // This gets called by the system after we bind to the service in onCreate.
    log.i("onServiceConnected: " + name + ", " + service)
    // The safe cast leaves binderInterface null if the binder is of another type, and updateUI
    // then does nothing.
    this.binderInterface = service as? LocalBinderInterface
    updateUI()
  }

  override fun onServiceDisconnected(name: ComponentName) {
    // The service is gone, so drop our reference to it.
    this.binderInterface = null
  }

  override fun onResume() {
    super.onResume()
    // This refreshes the buttons on every return to the screen. Before the service connects, the
    // call does nothing, and onServiceConnected refreshes them instead.
    updateUI()
  }

  override fun onDestroy() {
    meetingStateReceiver.unregister(this)
    // Unbinds on the application context because the bind in onCreate used that same context.
    applicationContext.unbindService(this)

    super.onDestroy()
  }

  /**
   * Update the landing page UI to only show the join button or the return to meeting button depending on if we're
   * in a meeting or not.
   *
   * Does nothing until the service is bound.
   */
  private fun updateUI() {
    log.d("Updating UI")
    val binderInterface = binderInterface ?: return
    // A null meetingInterface or isCurrentMeeting counts as not in a meeting, so the join button
    // shows.
    when (binderInterface.meetingInterface?.isCurrentMeeting) {
      true -> {
        log.d("In a meeting. Show return to meeting button.")
        joinButton.visibility = View.GONE
        returnButton.visibility = View.VISIBLE
      }
      else -> {
        log.d("Not in a meeting. Show join button.")
        joinButton.visibility = View.VISIBLE
        returnButton.visibility = View.GONE
      }
    }
  }

  /**
   * Property initialisation runs at construction, so the receiver already exists when onCreate
   * registers it.
   */
  private val meetingStateReceiver = object : MaxBroadcastReceiver("com.cysadex.cp.Cable_Bahamas_Ltd_5126.meeting.action.MEETING_STATE_CHANGE") {
    /**
     * The meeting state receiver is called when the meeting state changes.  We use this opportunity to update the
     * UI as appropriate.
     */
    override fun onReceive(context: Context, intent: Intent) {
      // A broadcast that arrives before the service is bound changes nothing, because updateUI
      // returns early.
      updateUI()
    }
  }

  override fun onClick(view: View) {
    buttonPressed = view.id
    progressToNextActivity()
  }

  /**
   * Act on the last pressed button, requesting any missing permissions first.
   */
  private fun progressToNextActivity() {
    // Join and return need only the camera and microphone, while login needs every app permission.
    // An id that matches no branch does nothing.
    when (buttonPressed) {
      R.id.join_meeting_button -> {
        log.user("Clicked 'Join'")
        if (havePermissions(permissionsHelper, MEETING_PERMISSIONS)) {
          startActivity(Intent(this, JoinMeetingActivity::class.java))
        } else {
          // After a grant, allPermissionsGranted calls this method again with the same
          // buttonPressed, so the chosen action continues.
          requestPermissions(permissionsHelper, MEETING_PERMISSIONS)
        }
      }
      R.id.return_to_meeting_button -> {
        log.user("Clicked 'Return to Meeting'")
        if (havePermissions(permissionsHelper, MEETING_PERMISSIONS)) {
          startService(Intent(this, AppService::class.java).setAction("com.cysadex.cp.Cable_Bahamas_Ltd_5126.meeting.action.RETURN_TO_MEETING"))
        } else {
          requestPermissions(permissionsHelper, MEETING_PERMISSIONS)
        }
      }
      R.id.loginButton -> {
        log.user("Clicked 'Login'")
        if (haveAllPermissions(permissionsHelper)) {
          launchNextActivity()
        } else {
          requestAllPermissions(permissionsHelper)
        }
      }
    }
  }

  private fun setButtonsAsClickable(clickable: Boolean) {
    log.i("Set buttons as clickable: $clickable")
    loginButton.isClickable = clickable
    joinButton.isClickable = clickable
    returnButton.isClickable = clickable
  }

  /**
   * All three buttons are always enabled or disabled together.
   */
  override fun updateButtonsClickableStatus(clickable: Boolean) {
    log.i("Buttons now clickable: $clickable")
    setButtonsAsClickable(clickable)
  }

  override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
    log.user("Permissions " + PermissionsHelper.mapResultCodesToString(permissions, grantResults))
    // The results are only logged here. permissionsHelper moves the request sequence on, and
    // allPermissionsGranted resumes the stored action.
    permissionsHelper.requestPermissionIfGrantable()
  }

  override fun allPermissionsGranted() {
    log.i("All permissions have been granted. Progressing to the next activity")
    progressToNextActivity()
  }

  companion object {
    private val log = Logger(LandingPageActivity::class.java)
    private val MEETING_PERMISSIONS = listOf(AppPermission.CAMERA, AppPermission.RECORD_AUDIO)

    /**
     * Build a Landing Page activity Intent.
     *
     * @param context The context from which the landing page is being started.
     * @param androidId A nullable string that can be passed down to prefill the account id.
     * @param subscriber A nullable string that can be passed down to prefill the subscriber details.
     * @param password A nullable string that can be passed down to prefill the password.
     * @return An Intent ready to start the Landing Page activity.
     */
    @JvmStatic
    fun createIntent(context: Context, androidId: String?, subscriber: String?, password: String?): Intent {
      val intent = Intent(context, LandingPageActivity::class.java)
      val bundle = Bundle()
      // Extras are written only when androidId is non-null. In that case subscriber and password
      // are stored even if they are null.
      androidId?.let{
        bundle.putString("DYNAMIC_LINK_ANDROID_ID_KEY", it)
        bundle.putString("DYNAMIC_LINK_SUBSCRIBER_KEY", subscriber)
        bundle.putString("DYNAMIC_LINK_PASSWORD_KEY", password)
      }
      // With no androidId, an empty bundle is attached, so none of these keys are present.
      intent.putExtras(bundle)
      return intent
    }
  }
}
