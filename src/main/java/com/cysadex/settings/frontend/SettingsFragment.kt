/*
 * Drives the settings screen of a signed-in account. It loads mailbox values and account
 * capabilities into fields, copies those fields into the settings rows, and writes the user's
 * edits back to the account, to CommonPreferences or to Constants. After most writes it calls
 * setupUI again so the screen is redrawn. Account data is only available once accountInterface is
 * set, so loading happens either in onResume or later in onServiceConnected, and the
 * getDataOnServiceConnection flag links the two paths. The calls rows take their state from
 * SettingsCallsViewModel LiveData. Broadcast receivers, the shake listener and the avatar
 * subscription are started in resume or service-connection callbacks and stopped in the matching
 * pause, disconnect or destroy callbacks.
 */
package com.cysadex.settings.frontend

import android.app.Activity
import android.app.AlertDialog
import android.app.NotificationManager
import android.content.ComponentName
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.RingtoneManager
import android.net.Uri
import android.os.Bundle
import android.os.IBinder
import android.provider.Settings
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer

import com.f2prateek.rx.preferences2.RxSharedPreferences
import com.cysadex.analytics.AnalyticsAgent
import com.cysadex.call.AudioProcessingUtils
import com.cysadex.call.OutgoingType
import com.cysadex.call.SipRegistrationInterface
import com.cysadex.call.frontend.CallHelper
import com.cysadex.callmanager.ECMDataStorage
import com.cysadex.callmanager.SimpleICM
import com.cysadex.callmanager.frontend.BCMFragment
import com.cysadex.callmanager.frontend.ECMFragment
import com.cysadex.callmanager.frontend.ICMFragment
import com.cysadex.callmanager.frontend.XCMFragment
import com.cysadex.common.BrandingUtils
import com.cysadex.common.CommonPreferences
import com.cysadex.common.Constants
import com.cysadex.common.EmailAddressUtils
import com.cysadex.common.MailboxId
import com.cysadex.common.MaxBroadcastReceiver
import com.cysadex.common.MaxLocalBroadcastReceiver
import com.cysadex.common.MaxMultiLocalBroadcastReceiver
import com.cysadex.common.PhoneNumbers
import com.cysadex.common.ResourceVariants
import com.cysadex.common.ToastDisplayer
import com.cysadex.common.compat.DeviceCompatibility
import com.cysadex.common.frontend.CanComplete
import com.cysadex.common.frontend.LoggedInFragment
import com.cysadex.contacts.ContactManager
import com.cysadex.contacts.LargeBGContactManager
import com.cysadex.contacts.frontend.ContactsSettingsActivity
import com.cysadex.engine.CommPortalVersion
import com.cysadex.engine.KickData
import com.cysadex.engine.LocalBinderInterface
import com.cysadex.engine.notifications.PasswordIntent
import com.cysadex.engine.notifications.SecurityEmailIntent
import com.cysadex.global.frontend.PrimaryUIManager
import com.cysadex.global.frontend.TabEnum
import com.cysadex.im.IMDBUtils
import com.cysadex.im.IMFileTransfer
import com.cysadex.im.IMProcessor
import com.cysadex.im.IMSystemHolder
import com.cysadex.im.frontend.IMHelper
import com.cysadex.log.Logger
import com.cysadex.login.expiration.PasswordExpirationHelper
import com.cysadex.login.frontend.ConfigureBusinessSimActivity
import com.cysadex.network.NetworkRepository
import com.cysadex.overlay.OverlayUtils
import com.cysadex.pjsip.PJSUA
import com.cysadex.pps.SipStore
import com.cysadex.rating.RatingNotificationGenerator
import com.cysadex.settings.NotifyWhen
import com.cysadex.settings.SettingsCallsViewModel
import com.cysadex.tutorial.frontend.MobileNumberEntryActivity
import com.cysadex.tutorial.frontend.TutorialActivity
import com.cysadex.util.AvatarUtils
import com.cysadex.util.EasHelper
import com.cysadex.util.FileUtils
import com.cysadex.util.frontend.ViewUtils
import com.cysadex.vm.common.DBUtils
import com.cysadex.vm.exceptions.AccountException
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R
import com.squareup.picasso.Picasso
import com.theartofdev.edmodo.cropper.CropImage

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

import java.io.File
import java.io.FileNotFoundException
import java.net.MalformedURLException

import org.jivesoftware.smack.XMPPException
import org.koin.android.ext.android.getKoin
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.parameter.parametersOf

/**
 * Besides showing the screen, the fragment is the listener for four dialogs. updateDialogListeners
 * attaches it again to any of those dialogs the FragmentManager recreated, so their callbacks
 * reach the current instance.
 */
class SettingsFragment : LoggedInFragment(), ChangePasswordDialog.Listener, ChangeSecurityEmailDialog.Listener, IMAccountDialog.Listener, NotifyWhenDialog.Listener {

    /**
     * Holds the number formatted for display, or the security email when the login number is
     * itself an email address (see copyMailboxDataIntoProperties).
     */
    private var number: String? = null
    private var displayName: String? = null
    private var primaryPhone: Boolean = false
    /**
     * securityEmail, allowEmailLogin and allowEmailLoginExists seed ChangeSecurityEmailDialog and
     * are updated again by onUpdateSecurityEmailView.
     */
    private var securityEmail: String? = null
    private var allowEmailLogin: Boolean = false
    private var allowEmailLoginExists: Boolean = false

    private var messageRingtone: String? = null
    private var meetingsRingtone: String? = null
    /**
     * Stays null until copyMailboxDataIntoProperties runs. The notify row click handler and
     * setupVoicemailViews dereference it with !!, so they rely on mailbox data having been loaded
     * first.
     */
    private var notifyWhen: NotifyWhen? = null
    /**
     * transcriptionsEnabled is the user's choice and transcriptionsAllowed is the account
     * permission. Both default to true when their column is absent, and the NotifyWhen options are
     * built only when both are true.
     */
    private var transcriptionsEnabled: Boolean = false
    private var transcriptionsAllowed: Boolean = false
    /**
     * Recomputed from isConnected and isLoggedIn in onViewCreated and onServiceConnected.
     * setupPasswordView uses it to enable or disable the change-password row.
     */
    private var changePasswordViewAvailable: Boolean = false
    /**
     * imRingtone is null whenever imUseRingtone is false, so getRingtoneName then shows the silent
     * label.
     */
    private var imRingtone: String? = null
    private var imUseRingtone: Boolean = false
    /**
     * These three capability flags survive recreation through onSaveInstanceState. They decide
     * helpdesk call handling and whether the primary-phone and audio-processing rows appear.
     */
    private var isNativeVoiceEnabled: Boolean = false
    private var isVoipAllowed: Boolean = false
    private var isCTDAllowed: Boolean = false
    private var loggedInWithEmail: Boolean = false
    /**
     * The root view. It is hidden in onViewCreated and made visible by setupUI only once
     * accountInterface is available, so the user never sees unfilled rows.
     */
    private var contentView: View? = null
    /**
     * Flipped by every shake. It controls whether the dev overrides row is visible.
     */
    private var enableHiddenFeatures: Boolean = false
    /**
     * Set in onResume when accountInterface is not yet available. onServiceConnected then performs
     * the refresh that onResume skipped.
     */
    private var getDataOnServiceConnection: Boolean = false

    private lateinit var rxPreferences: RxSharedPreferences
    private lateinit var passwordExpirationHelper: PasswordExpirationHelper
    private lateinit var easHelper: EasHelper
    private lateinit var toaster: ToastDisplayer
    /**
     * The three LiveData references are assigned in setupObservers. callsSettings lists the rows
     * whose visibility decides the calls header.
     */
    private lateinit var liveCallingModeUiModel: LiveData<SettingsCallsViewModel.CallingModeUiModel>
    private lateinit var liveMobileNumberUiModel: LiveData<SettingsCallsViewModel.MobileNumberUiModel>
    private lateinit var liveCallPrivacyUiModel: LiveData<SettingsCallsViewModel.CallPrivacyUiModel>
    private lateinit var callsSettings: List<SettingsView>

    /**
     * True only while the VoWiFi-off banner is showing. setupUI checks it so the no-connection
     * banner does not replace that message, and hideWarningBanner clears it.
     */
    private var voWiFiWarningBannerVisible = false
    private var networkConnectionChangeReceiver: NetworkConnectionChangeReceiver? = null
    /**
     * Comes from the service binder in onServiceConnected. While it is null, setupUI leaves the
     * VoWiFi switch disabled.
     */
    private var registrationInterface: SipRegistrationInterface? = null
    private var settingsReceiver: SettingsReceiver? = null
    private var callManagerReceiver: CallManagerReceiver? = null
    private var shaker: ShakeListener? = null
    /**
     * Comes from the binder as well. While it is null, a cropped avatar is rejected with the
     * failure dialog.
     */
    private var imProcessor: IMProcessor? = null
    private lateinit var callHelper: CallHelper

    /**
     * Holds the avatar preference subscription from onResume until onPause. clear() disposes the
     * subscription but keeps the container usable, so the next onResume can add a new one.
     */
    private val compositeDisposable = CompositeDisposable()

    private val brandingUtils: BrandingUtils by inject()
    private val phoneNumbers: PhoneNumbers by inject()
    private val settingsCallsViewModel: SettingsCallsViewModel by viewModel()

    /**
     * Created in setupUI when a registration interface exists, and destroyed in onDestroy.
     */
    private var voWiFiUtils: VoWiFiHelper? = null

    /**
     * Each of these getters calls findViewById on every access. requireView throws when no view
     * exists, so they may only be used between onCreateView and onDestroyView. warningBanner uses
     * view? and returns null instead.
     */
    private val newSettingsToolbar get() = requireView().findViewById<Toolbar>(R.id.newSettingsToolbar)
    private val warningBanner get() = view?.findViewById<View>(R.id.warningBanner)
    private val settingsList get() = requireView().findViewById<ViewGroup>(R.id.settingsList)
    private val topHorizontalDivider get() = requireView().findViewById<View>(R.id.topHorizontalDivider)
    private val avatarWrapper get() = requireView().findViewById<View>(R.id.avatarWrapper)
    private val avatarImageView get() = requireView().findViewById<ImageView>(R.id.avatarImageView)
    private val avatarChangePhotoIcon get() = requireView().findViewById<View>(R.id.avatarChangePhotoIcon)
    private val avatarPlaceholder get() = requireView().findViewById<View>(R.id.avatarPlaceholder)
    private val contactName get() = requireView().findViewById<TextView>(R.id.contactName)
    private val phoneNumber get() = requireView().findViewById<TextView>(R.id.phoneNumber)
    private val callManagerWrapper get() = requireView().findViewById<View>(R.id.callManagerWrapper)
    private val presenceIndicator get() = requireView().findViewById<ImageView>(R.id.presenceIndicator)
    private val callManagerView get() = requireView().findViewById<SettingsView>(R.id.callManagerView)
    private val settingsCallsHeader get() = requireView().findViewById<SettingsHeaderView>(R.id.settingsCallsHeader)
    private val callsHeaderForRhino get() = requireView().findViewById<SettingsHeaderView>(R.id.callsHeaderForRhino)
    private val enableCallsOverWifi get() = requireView().findViewById<View>(R.id.enableCallsOverWifi)
    private val callingModeView get() = requireView().findViewById<SettingsView>(R.id.callingModeView)
    private val mobileNumberView get() = requireView().findViewById<SettingsView>(R.id.mobileNumberView)
    private val callPrivacyEnabledView get() = requireView().findViewById<CheckboxSettingsView>(R.id.callPrivacyEnabledView)
    private val accountSettingsHeader get() = requireView().findViewById<SettingsHeaderView>(R.id.accountSettingsHeader)
    private val changePasswordView get() = requireView().findViewById<SettingsView>(R.id.changePasswordView)
    private val securityEmailView get() = requireView().findViewById<SettingsView>(R.id.securityEmailView)
    private val incomingSettingsHeader get() = requireView().findViewById<SettingsHeaderView>(R.id.incomingSettingsHeader)
    private val incomingPrimaryPhoneView get() = requireView().findViewById<CheckboxSettingsView>(R.id.incomingPrimaryPhoneView)
    private val meetingsHeader get() = requireView().findViewById<SettingsHeaderView>(R.id.meetingsHeader)
    private val meetingRingtoneView get() = requireView().findViewById<SettingsView>(R.id.meetingRingtoneView)
    private val messagesSettingsHeader get() = requireView().findViewById<SettingsHeaderView>(R.id.messagesSettingsHeader)
    private val notifyWhenView get() = requireView().findViewById<SettingsView>(R.id.notifyWhenView)
    private val messagesRingtoneView get() = requireView().findViewById<SettingsView>(R.id.messagesRingtoneView)
    private val transcriptionsView get() = requireView().findViewById<CheckboxSettingsView>(R.id.transcriptionsView)
    private val imSettingsHeader get() = requireView().findViewById<SettingsHeaderView>(R.id.imSettingsHeader)
    private val imAddressView get() = requireView().findViewById<SettingsView>(R.id.imAddressView)
    private val imRingtoneView get() = requireView().findViewById<SettingsView>(R.id.imRingtoneView)
    private val contactsSettingsHeader get() = requireView().findViewById<SettingsHeaderView>(R.id.contactsSettingsHeader)
    private val contactsToDisplayView get() = requireView().findViewById<SettingsView>(R.id.contactsToDisplayView)
    private val analyticsHeader get() = requireView().findViewById<SettingsHeaderView>(R.id.analyticsHeader)
    private val analyticsView get() = requireView().findViewById<CheckboxSettingsView>(R.id.analyticsView)
    private val audioProcessingHeader get() = requireView().findViewById<SettingsHeaderView>(R.id.audioProcessingHeader)
    private val audioProcessingHardwareView get() = requireView().findViewById<CheckboxSettingsView>(R.id.audioProcessingHardwareView)
    private val audioProcessingSoftwareView get() = requireView().findViewById<CheckboxSettingsView>(R.id.audioProcessingSoftwareView)
    private val audioProcessingClearView get() = requireView().findViewById<SettingsView>(R.id.audioProcessingClearView)
    private val provisioningOverridesSettingsHeader get() = requireView().findViewById<SettingsHeaderView>(R.id.provisioningOverridesSettingsHeader)
    private val devOverridesView get() = requireView().findViewById<SettingsView>(R.id.devOverridesView)
    private val moreHeader get() = requireView().findViewById<SettingsHeaderView>(R.id.moreHeader)
    private val tutorialsView get() = requireView().findViewById<SettingsView>(R.id.tutorialsView)
    private val aboutView get() = requireView().findViewById<SettingsView>(R.id.aboutView)
    private val appTermsView get() = requireView().findViewById<SettingsView>(R.id.appTermsView)
    private val carrierTermsView get() = requireView().findViewById<SettingsView>(R.id.carrierTermsView)
    private val helpView get() = requireView().findViewById<SettingsView>(R.id.helpView)
    private val callHelpdeskView get() = requireView().findViewById<SettingsView>(R.id.callHelpdeskView)
    private val sendReportView get() = requireView().findViewById<SettingsView>(R.id.sendReportView)

    fun getNumber(): String? {
        return number
    }

    fun setNumber(number: String?) {
        this.number = number
    }

    fun getDisplayName(): String? {
        return displayName
    }

    fun setDisplayName(displayName: String?) {
        this.displayName = displayName
    }

    /**
     * Exposes the banner flag together with the number and display name accessors above.
     */
    fun getVoWiFiWarningBannerVisible(): Boolean {
        return voWiFiWarningBannerVisible
    }

    fun setVoWiFiWarningBannerVisible(voWiFiWarningBannerVisible: Boolean) {
        this.voWiFiWarningBannerVisible = voWiFiWarningBannerVisible
    }

    /**
     * Only the capability flags are saved. Every other field is reloaded from the mailbox data
     * when the account becomes available.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        outState.putBoolean(IS_NATIVE_VOICE_ENABLED, isNativeVoiceEnabled)
        outState.putBoolean(IS_VOIP_ALLOWED, isVoipAllowed)
        outState.putBoolean(IS_CTD_ALLOWED, isCTDAllowed)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // A retained instance keeps its fields across activity recreation, so onCreate does not
        // run again. onActivityCreated does run again, which is why listeners and helpers are
        // rebuilt there.
        retainInstance = true
        super.onCreate(savedInstanceState)

        // Wraps the same preferences object used by Constants so that avatarDisposable can observe
        // the "avatarPath" key.
        rxPreferences = RxSharedPreferences.create(Constants.prefs)
        easHelper = EasHelper()
        // Needed for onCreateOptionsMenu to supply the refresh item.
        setHasOptionsMenu(true)
    }


    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // callHelper, toaster and passwordExpirationHelper are bound to the current parent, so
        // they are recreated each time the fragment joins a new activity.
        callHelper = getKoin().get { parametersOf(parent) }
        toaster = ToastDisplayer(parent)
        passwordExpirationHelper = PasswordExpirationHelper(parent)
        // With a retained instance this method can run again for a new activity. The old shake
        // listener is torn down before a new one is bound to the current parent.
        shaker?.onDestroy()
        createShakeListener()

        updateDialogListeners()

        // When state was saved, these restored flags are used until copyMailboxDataIntoProperties
        // reads fresh values from the account.
        if (savedInstanceState != null) {
            isNativeVoiceEnabled = savedInstanceState.getBoolean(IS_NATIVE_VOICE_ENABLED)
            isVoipAllowed = savedInstanceState.getBoolean(IS_VOIP_ALLOWED)
            isCTDAllowed = savedInstanceState.getBoolean(IS_CTD_ALLOWED)
        }

        // Show the change security email dialog if the launching intent asks for it
        val intent = activity!!.intent
        // The extra is reset to false on the same intent after it is read, so recreating the
        // fragment against that activity intent does not open the dialog a second time.
        if (intent.getBooleanExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.ChangeSecurityEmail", false)) {
            log.d("Extra indicates that we should show change security email dialog")
            intent.putExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.ChangeSecurityEmail", false)
            showChangeSecurityEmailDialog()
        }

        checkShowChangePasswordDialog(intent)

        // maybeUpdateSettingsCallsHeaderVisibility reads this lateinit list from the LiveData
        // observers, so it has to be set before those observers deliver a value.
        callsSettings = listOf(callPrivacyEnabledView, callingModeView, mobileNumberView)
    }

    /**
     * Uses the same read-then-clear pattern as the security email extra. It is public, so it can
     * also be passed an intent other than the launching one.
     */
    fun checkShowChangePasswordDialog(intent: Intent) {
        if (intent.getBooleanExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.ChangePassword", false)) {
            log.d("Preferences indicates that we should show change password dialog")
            intent.putExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.ChangePassword", false)
            showChangePasswordDialog()
        }
    }

    /**
     * A dialog restored by the FragmentManager keeps no reference to the previous listener. Each
     * dialog is looked up by its companion tag and, if present, pointed at this instance.
     */
    private fun updateDialogListeners() {
        val changePasswordDialog = fragmentManager!!.findFragmentByTag(DIALOG_CHANGE_PASSWORD) as? ChangePasswordDialog
        changePasswordDialog?.listener = this

        val changeSecurityEmailDialog = fragmentManager!!.findFragmentByTag(DIALOG_CHANGE_SECURITY_EMAIL) as? ChangeSecurityEmailDialog
        changeSecurityEmailDialog?.setListener(this)

        val imAccountDialog = fragmentManager!!.findFragmentByTag(DIALOG_IM_ACCOUNTS) as? IMAccountDialog
        imAccountDialog?.listener = this

        val notifyWhenDialog = fragmentManager!!.findFragmentByTag(DIALOG_NOTIFY_WHEN) as? NotifyWhenDialog
        notifyWhenDialog?.listener = this
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container.
        return inflater.inflate(R.layout.fragment_settings, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setupToolbar()

        imSettingsHeader.setTitle(getString(ResourceVariants.get(R.string.settings_im_settings_header)))

        // Taken before any account data is loaded, so it reflects connectivity and the
        // password-expiry state at view creation only.
        changePasswordViewAvailable = isConnected && isLoggedIn
        setupDevSettingsView()
        // Kept GONE until setupUI confirms an account interface.
        view.visibility = View.GONE
        contentView = view
        // If accountInterface is still null, this call changes nothing. onResume and setupUI call
        // it again later.
        setCallManagerValues()

        callManagerView.setOnClickListener { onCallManagerClicked() }

        avatarImageView.setOnClickListener { onAvatarViewClicked(it) }
        avatarPlaceholder.setOnClickListener { onAvatarViewClicked(it) }
    }

    /**
     * BCM data is checked first and ECM data second. When both are allowed, the ECM profile
     * overwrites the BCM result; for example, BCM DND with ECM profile DEFAULT ends as
     * "available". An ECM profile outside the three listed values leaves whatever was set before.
     * An AccountException only prints a stack trace, so the row keeps its previous state.
     */
    private fun setCallManagerValues() {
        if (accountInterface != null) {
            try {
                if (accountInterface.isBCMAllowed()) {
                    if (accountInterface.getBCMData()!!.isDNDEnabled) {
                        presenceIndicator.setImageDrawable(resources.getDrawable(R.drawable.cm_dnd))
                        callManagerView.value = getString(R.string.settings_call_manager_value_dnd)
                    } else {
                        presenceIndicator.setImageDrawable(resources.getDrawable(R.drawable.cm_available))
                        callManagerView.value = getString(R.string.settings_call_manager_value_available)
                    }
                }
                if (accountInterface.isECMAllowed()) {
                    // Reads the ECM state stored locally for this context rather than calling the
                    // account.
                    val ecmData = ECMDataStorage.retrieve(parent)
                    if (ecmData.mProfile == SimpleICM.SimpleICMProfile.DEFAULT) {
                        presenceIndicator.setImageDrawable(resources.getDrawable(R.drawable.cm_available))
                        callManagerView.value = getString(R.string.settings_call_manager_value_available)
                    } else if (ecmData.mProfile == SimpleICM.SimpleICMProfile.DND) {
                        presenceIndicator.setImageDrawable(resources.getDrawable(R.drawable.cm_dnd))
                        callManagerView.value = getString(R.string.settings_call_manager_value_dnd)
                    } else if (ecmData.mProfile == SimpleICM.SimpleICMProfile.FORWARD) {
                        presenceIndicator.setImageDrawable(resources.getDrawable(R.drawable.bcm_forward))
                        callManagerView.value = getString(R.string.settings_call_manager_value_forward_calls)
                    }
                }

            } catch (e: AccountException) {
                e.printStackTrace()
            }

        }
    }

    /**
     * Two paths. If the account is available, settings are refreshed and drawn at once. Otherwise
     * the refresh is deferred to onServiceConnected through getDataOnServiceConnection.
     */
    override fun onResume() {
        getDataOnServiceConnection = if (accountInterface != null) {
            log.d("refresh settings data")
            accountInterface.refreshSettings(false)
            false
        } else {
            log.d("wait until connected to get data")
            true
        }

        if (accountInterface != null) {
            log.d("draw UI")
            // Drawing needs the account interface. Without it the content view stays hidden until
            // onServiceConnected draws it.
            settingsCallsViewModel.checkForUpdatedData()
            maybeRequestOverlayPermission()
            getValuesFromDB()
            setupUI()
        }
        // New receiver objects are created on each resume and unregistered in onPause, so
        // registrations never pile up across pause and resume cycles.
        callManagerReceiver = CallManagerReceiver()
        callManagerReceiver!!.register()
        networkConnectionChangeReceiver = NetworkConnectionChangeReceiver()
        networkConnectionChangeReceiver!!.register(parent)
        shaker?.resume()
        // Adds the avatar subscription, which onPause clears.
        compositeDisposable.add(avatarDisposable())
        setCallManagerValues()

        // A VoWiFi-only client with a call in progress goes back to the call screen instead of
        // staying in settings.
        if (brandingUtils.isVoWiFiOnlyClient && PJSUA.isActiveCall()) {
            PrimaryUIManager.returnToCurrentCall(activity)
        }

        super.onResume()
    }

    /**
     * Undoes the registrations made in onResume.
     */
    override fun onPause() {
        unregisterCallManagerReceiver()
        unregisterNetworkConnectionChangeReceiver()
        shaker?.pause()
        // Drops the avatar subscription, so preference changes while paused are not drawn until
        // the next onResume subscribes again.
        compositeDisposable.clear()
        setCallManagerValues()

        super.onPause()
    }

    /**
     * The settings receiver is registered in onServiceConnected, so it is removed here as well as
     * on disconnect. Each unregister helper nulls its field, so a second call does nothing.
     */
    override fun onDestroy() {
        unregisterSettingsReceiver()
        unregisterCallManagerReceiver()
        unregisterNetworkConnectionChangeReceiver()
        shaker?.onDestroy()
        shaker = null
        voWiFiUtils?.destroy()

        super.onDestroy()
    }

    /**
     * The host activity must be an AppCompatActivity because the toolbar becomes its action bar.
     * Branding that shows the VoWiFi switch removes the back arrow.
     */
    private fun setupToolbar() {
        (activity as? AppCompatActivity)!!.setSupportActionBar(newSettingsToolbar)

        newSettingsToolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp)
        newSettingsToolbar.setNavigationOnClickListener { activity!!.onBackPressed() }
        if (brandingUtils.showVoWiFiSwitch()) {
            newSettingsToolbar.navigationIcon = null
        }
    }

    /**
     * Runs from onServiceConnected after setAccount has given the view model its account. Each
     * observer redraws one calls row, with this fragment as the lifecycle owner.
     */
    private fun setupObservers() {
        liveCallingModeUiModel = settingsCallsViewModel.liveCallingModeUiModel
        liveCallingModeUiModel.observe(this, Observer { uiModel -> setupCallingModeView(uiModel!!) })

        liveMobileNumberUiModel = settingsCallsViewModel.liveMobileNumberUiModel
        liveMobileNumberUiModel.observe(this, Observer { uiModel -> setupMobileNumberView(uiModel!!) })

        liveCallPrivacyUiModel = settingsCallsViewModel.liveCallPrivacyUiModel
        liveCallPrivacyUiModel.observe(this, Observer { uiModel -> setupCallPrivacyEnabledView(uiModel!!) })
    }

    private fun maybeRequestOverlayPermission() {
        OverlayUtils.checkOverlayPermission(parent)
    }

    /**
     * The rx-preferences observable emits the current "avatarPath" value on subscribe and then on
     * each change, and distinctUntilChanged drops repeats. The "noAvatarPath" default acts as a
     * sentinel meaning no stored path. onActivityResult stores a successfully cropped file under
     * that key name.
     */
    private fun avatarDisposable(): Disposable {
        return rxPreferences.getString("avatarPath", "noAvatarPath")
            .asObservable()
            .distinctUntilChanged()
            .subscribe { path ->
                if (Constants.getBoolean("signed out", false)) {
                    avatarImageView.visibility = View.GONE
                    avatarChangePhotoIcon.visibility = View.GONE
                    avatarPlaceholder.visibility = View.VISIBLE
                } else {
                    if ("noAvatarPath" == path) {
                        avatarImageView.visibility = View.GONE
                        avatarChangePhotoIcon.visibility = View.GONE
                        avatarPlaceholder.visibility = View.VISIBLE
                    } else {
                        avatarImageView.visibility = View.VISIBLE
                        avatarChangePhotoIcon.visibility = View.VISIBLE
                        avatarPlaceholder.visibility = View.GONE

                        // fit and centerCrop scale the stored file to the image view's own size.
                        Picasso.get().load(File(path))
                            .fit()
                            .centerCrop()
                            .into(avatarImageView)
                    }
                }
            }
    }

    /**
     * When there is no account or the mailbox data is null, the fields keep their previous values.
     */
    private fun getValuesFromDB() {
        log.d("Getting values from DB")
        if (accountInterface != null) {
            val values = accountInterface.getMailboxData()
            if (values != null) {
                log.d("got values")
                copyMailboxDataIntoProperties(values)
            }
        }
    }

    /**
     * Copies mailbox columns into fields, then reads local ringtone preferences and account
     * capability flags. The views are not touched; setupViews reads these fields later.
     */
    private fun copyMailboxDataIntoProperties(values: ContentValues) {
        number = phoneNumbers.formatNumberToDisplay(values.getAsString("number"))
        displayName = values.getAsString("display_name")
        primaryPhone = DBUtils.getValBool(values, "incoming_primary_phone", false)
        securityEmail = values.getAsString("security_email")
        allowEmailLogin = DBUtils.getValBool(values, "allow_email_login", false)
        allowEmailLoginExists = DBUtils.getValBool(values, "allow_email_login_exists", false)

        loggedInWithEmail = EmailAddressUtils.isValidEmailAddress(number)
        if (loggedInWithEmail) {
            number = securityEmail
        }

        transcriptionsEnabled = DBUtils.getValBool(values, "show_stt", true)
        transcriptionsAllowed = DBUtils.getValBool(values, "cos_allow_stt", true)

        // A missing notify_when column is treated as index 0. notifyWhenForIndex maps the index
        // differently depending on whether transcriptions are allowed.
        val notifyValue = values.getAsInteger("notify_when")?.toInt() ?: 0
        log.v("Notify when value: $notifyValue")

        notifyWhen = NotifyWhen.notifyWhenForIndex(notifyValue, transcriptionsAllowed)
        log.v("Notify value maps to: $notifyWhen")

        messageRingtone = values.getAsString("notify_sound")
        // The meetings ringtone is stored under the "call ringtone" preference key, which
        // setRingtone also writes.
        meetingsRingtone = CommonPreferences.getString("call ringtone")
        imUseRingtone = CommonPreferences.getBoolean("im use ringtone", true)
        imRingtone = if (imUseRingtone) CommonPreferences.getString("im ringtone") else null

        // If the account throws, the earlier flags are kept (for example the ones restored from
        // saved state) and the exception's own handle runs against parent.
        try {
            isNativeVoiceEnabled = accountInterface.isNativeVoiceEnabled()
            isVoipAllowed = accountInterface.isVoipAllowed()
            isCTDAllowed = accountInterface.isPhoneRemoteAllowed()
        } catch (e: AccountException) {
            log.i("Account error $e")
            e.handle(parent)
        }

    }

    /**
     * Both arguments default to blank. The two text views are looked up on each call, and
     * ViewUtils.expand reveals the banner.
     */
    private fun showWarningBanner(title: String = "", message: String = "") {
        view?.findViewById<TextView>(R.id.warningBannerTitle)?.text = title
        view?.findViewById<TextView>(R.id.warningBannerValue)?.text = message
        ViewUtils.expand(warningBanner)
    }

    /**
     * Clears the VoWiFi flag whichever banner was showing, so the no-connection banner can be
     * drawn again afterwards.
     */
    private fun hideWarningBanner() {
        ViewUtils.collapse(warningBanner)
        voWiFiWarningBannerVisible = false
    }

    /**
     * warningBanner is null when there is no view, for example when a connectivity broadcast
     * arrives late, so this returns without touching anything.
     */
    private fun showNoConnectionWarningBanner(show: Boolean) {
        if (warningBanner == null) return

        if (show) {
            showWarningBanner(
                resources.getString(R.string.ERROR_NETWORK_ERROR_TITLE),
                resources.getString(R.string.ERROR_NETWORK_ERROR)
            )
        } else {
            hideWarningBanner()
        }
    }

    private fun showVoWiFiDisabledWarningBanner(show: Boolean) {
        if (warningBanner == null) return

        if (show) {
            showWarningBanner(
                resources.getString(R.string.settings_warning_title_vowifi_status),
                resources.getString(R.string.settings_warning_value_vowifi_off)
            )
            // Set only on this path, which lets setupUI skip the no-connection banner while this
            // one is up.
            voWiFiWarningBannerVisible = true
        } else {
            hideWarningBanner()
        }
    }

    @Synchronized
    private fun setupUI() {
        val rhinoClient = brandingUtils.showVoWiFiSwitch()
        if (rhinoClient) {
            // The switch belongs to the activity layout, not the fragment's view.
            val voWiFiSwitch: Switch = activity!!.findViewById(R.id.switchButton)

            voWiFiSwitch.isChecked = VoWiFiHelper.isVoWiFiEnabled
            voWiFiSwitch.visibility = View.VISIBLE
            showVoWiFiDisabledWarningBanner(!voWiFiSwitch.isChecked)

            // Before onServiceConnected there is no registration interface, so the switch shows
            // its state but cannot be toggled.
            if (registrationInterface == null) {
                voWiFiSwitch.isEnabled = false
            } else {
                voWiFiUtils = VoWiFiHelper(activity!!, registrationInterface!!)

                voWiFiSwitch.setOnCheckedChangeListener { _, newCheckedState ->
                    log.user("Toggled VoWiFi switch to $newCheckedState")
                    // setVoWiFiEnabled returns false when the change was not applied. The switch
                    // is then put back to its previous position before the banner is updated.
                    if (!voWiFiUtils!!.setVoWiFiEnabled(newCheckedState)) {
                        log.user("Reverting VoWiFi switch to ${!newCheckedState}")
                        voWiFiSwitch.isChecked = !newCheckedState
                    }
                    showVoWiFiDisabledWarningBanner(!newCheckedState)
                }

                voWiFiSwitch.isEnabled = true

                // Tapping the label toggles the switch, which runs the checked-change listener
                // above.
                activity!!.findViewById<LinearLayout>(R.id.switchButtonTextHolder)
                    .setOnClickListener { voWiFiSwitch.toggle() }
            }
        }
        // Don't redraw the banner if the Wi-Fi one is currently showing
        if (!voWiFiWarningBannerVisible) showNoConnectionWarningBanner(!isConnected)

        // Rows, listeners and the content view depend on the account, so none of them are set up
        // while it is null.
        if (accountInterface != null) {

            addClickListeners()
            setupViews()
            setCallManagerValues()
            contentView?.visibility = View.VISIBLE
        }

        try {
            // The wrapper and its divider appear when any of BCM, ICM or ECM is allowed. An
            // AccountException leaves both as they were.
            if ((accountInterface != null) && (accountInterface.isBCMAllowed() || accountInterface.isICMAllowed() || accountInterface.isECMAllowed())) {
                callManagerWrapper.visibility = View.VISIBLE
                topHorizontalDivider.visibility = View.VISIBLE
            } else {
                callManagerWrapper.visibility = View.GONE
                topHorizontalDivider.visibility = View.GONE
            }
        } catch (e: AccountException) {
            e.printStackTrace()
        }
    }

    /**
     * Runs on every setupUI with an account. setOnClickListener replaces the previous listener, so
     * handlers do not stack. The long-click listeners are new objects each time, so their counters
     * restart.
     */
    private fun addClickListeners() {
        log.i("addClickListeners")

        callingModeView.setOnClickListener {
            log.user("Clicked on Calling Mode")
            // When neither VoIP nor native voice is available, the advanced options screen opens
            // instead of the normal calling mode screen.
            if ((!accountInterface.isVoipAllowed()) && (!accountInterface.isNativeVoiceEnabled())) {
                startActivity(Intent(activity, CallingModeAdvancedOptionsActivity::class.java))
            } else {
                startActivity(Intent(activity, CallingModeActivity::class.java))
            }
        }

        meetingRingtoneView.setOnClickListener {
            log.user("Clicked on meetings ringtone view")
            // The meetings picker lists ringtones and offers no silent choice. Message and IM
            // pickers use notification sounds and do offer silent.
            pickRingtone(meetingsRingtone, MEETINGS_RINGTONE_ACTIVITY,
                    RingtoneManager.TYPE_RINGTONE, Settings.System.DEFAULT_RINGTONE_URI, false)
        }

        notifyWhenView.setOnClickListener {
            log.user("Clicked on notify me when view")
            // The dialog is told whether transcriptions currently apply, so its options match how
            // notifyWhen was mapped.
            NotifyWhenDialog
                .newInstance((transcriptionsAllowed && transcriptionsEnabled), notifyWhen!!)
                .let {
                    it.listener = this@SettingsFragment
                    it.show(requireFragmentManager(), DIALOG_NOTIFY_WHEN)
                }

        }

        changePasswordView.setOnClickListener {
            log.user("Change password clicked")
            showChangePasswordDialog()
        }

        callPrivacyEnabledView.setOnClickListener {
            // Reads the checkbox state after the click and sends it to the view model. The
            // LiveData observer then redraws the row.
            val checked = callPrivacyEnabledView.isChecked
            log.user("Toggled Privacy to " + if (checked) "on" else "off")
            settingsCallsViewModel.setPrivacyEnabledTo(checked)
        }

        messagesRingtoneView.setOnClickListener {
            log.user("Clicked on message ringtone view")
            pickRingtone(messageRingtone, MESSAGE_RINGTONE_ACTIVITY,
                    RingtoneManager.TYPE_NOTIFICATION, Settings.System.DEFAULT_NOTIFICATION_URI, true)
        }

        imRingtoneView.setOnClickListener {
            log.user("Clicked on IM ringtone view")
            pickRingtone(imRingtone, IM_RINGTONE_ACTIVITY,
                    RingtoneManager.TYPE_NOTIFICATION, Settings.System.DEFAULT_NOTIFICATION_URI, true)
        }

        // Each second long press dumps the IM database and the file-transfer directory, then
        // resets. For example, presses 1 and 2 trigger one dump, and presses 3 and 4 trigger
        // another.
        imRingtoneView.setOnLongClickListener(object : View.OnLongClickListener {

            private var numberOfLongClicks = 0

            override fun onLongClick(v: View): Boolean {
                numberOfLongClicks++
                if (numberOfLongClicks == 2) {
                    log.user("Long clicked to dump IM database")
                    IMDBUtils.dumpDatabase(activity!!)
                    IMFileTransfer.dumpFileTransferDirectory(activity)
                    numberOfLongClicks = 0
                }

                return true
            }
        })

        mobileNumberView.setOnClickListener {
            log.user("Clicked on mobile number setting")
            // Identities are refreshed before the SIM question is shown, whatever the user
            // answers.
            accountInterface.refreshAdditionalIdentities()
            showAskIfChangedSimDialog()
        }

        securityEmailView.setOnClickListener {
            log.user("Clicked on security email view - populating with current address: $securityEmail")
            showChangeSecurityEmailDialog()
        }

        tutorialsView.setOnClickListener {
            log.user("Clicked on tutorials")
            val intent = Intent(parent, TutorialActivity::class.java)
            intent.putExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.IsAppInitialization", false)
            startActivity(intent)
        }

        // The report, about and terms screens all receive LaunchedFromSettings set to true.
        sendReportView.setOnClickListener {
            log.user("Selected send feedback")
            val intent = Intent(parent, ReportAProblemActivity::class.java)
            intent.putExtra("LaunchedFromSettings", true)
            startActivity(intent)
        }

        aboutView.setOnClickListener {
            log.user("Clicked on about view")
            val intent = Intent(parent, AboutActivity::class.java)
            intent.putExtra("LaunchedFromSettings", true)
            startActivity(intent)
        }

        appTermsView.setOnClickListener {
            log.user("Selected view application terms")
            val intent = brandingUtils.getIntentForAppTerms()
            intent.putExtra("LaunchedFromSettings", true)
            startActivity(intent)
        }

        carrierTermsView.setOnClickListener {
            log.user("Selected view carrier terms")
            val intent = brandingUtils.getIntentForCarrierTerms()
            intent.putExtra("LaunchedFromSettings", true)
            startActivity(intent)
        }

        helpView.setOnClickListener {
            log.user("Selected help")
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(brandingUtils.helpUrl)))
        }

        callHelpdeskView.setOnClickListener {
            val helpdeskNumber = brandingUtils.getHelpdeskNumber()
            // With no helpdesk number configured, the click does nothing.
            if (!helpdeskNumber.isNullOrEmpty()) {
                log.user("Calling helpdesk number $helpdeskNumber")
                // When more than one outgoing type is counted from the VoIP and CTD flags,
                // OutgoingType.ASK is passed. Otherwise the call uses the default type of
                // startCall.
                if (OutgoingType.countOutgoingTypes(isVoipAllowed, isCTDAllowed) > 1) {
                    callHelper.startCall(helpdeskNumber, null,
                            "Calling helpdesk from settings",
                            true,
                            OutgoingType.ASK)
                } else {
                    callHelper.startCall(helpdeskNumber, null,
                            "Calling helpdesk from settings", true)
                }
            }
        }

        devOverridesView.setOnClickListener {
            log.user("Clicked to view Dev Settings")
            startActivity(Intent(parent, DevOverridesPrefActivity::class.java))
        }

        // Updates the field first because setIncomingValues writes the field, not the checkbox.
        incomingPrimaryPhoneView.setOnClickListener {
            val newValue = incomingPrimaryPhoneView.isChecked
            log.user("Changed the state of primary (via checkbox) to: $newValue")
            primaryPhone = newValue
            setIncomingValues()
            AnalyticsAgent.logEvent("Setting changed",
                "Setting changed", "Incoming primary phone", "Primary phone", newValue)
        }

        transcriptionsView.setOnClickListener {
            // If easAction refuses, the checkbox is flipped back so that it keeps showing the
            // stored value. For example, a tap that checked the box while refused leaves it
            // unchecked.
            val userCanTrigger = CanComplete.easAction(R.string.error_toast_preamble_update)

            if (userCanTrigger) {
                transcriptionsEnabled = transcriptionsView.isChecked
                log.user("Changed transcriptions (via checkbox) to $transcriptionsEnabled")
                setTranscriptions()
                // The stored index is mapped again with the new transcription state. setNotifyWhen
                // then saves it and redraws, so the notify option stays valid when transcriptions
                // are switched off.
                setNotifyWhen(NotifyWhen.notifyWhenForIndex(notifyWhen!!.value, (transcriptionsAllowed && transcriptionsEnabled)))
            } else {
                log.w("User tried to change transcriptions but could not")
                transcriptionsView.isChecked = !transcriptionsView.isChecked
            }
        }

        imAddressView.setOnClickListener {
            log.user("IM address clicked")
            val imAddress = Constants.getString("im_address", "")

            // With no IM address stored, the user is sent to the chat tab and the settings
            // activity is closed. Otherwise the accounts dialog is shown for that address.
            if (imAddress.isEmpty()) {
                // Navigate to the chat tab
                PrimaryUIManager.showTab(activity, TabEnum.CHAT, mMailboxId, 0)
                activity!!.finish()
            } else {
                IMAccountDialog.newInstance(imAddress)
                    .show(requireFragmentManager(), DIALOG_IM_ACCOUNTS)
            }
        }

        contactsToDisplayView.setOnClickListener {
            log.user("Clicked to view Contacts to Display")
            val intent = Intent(parent, ContactsSettingsActivity::class.java)
            startActivity(intent)
        }

        // Press 2 dumps the Android contacts database and press 4 dumps the app's contact
        // database, then the counter resets. Presses 1 and 3 do nothing, so the two dumps
        // alternate on every second press.
        contactsToDisplayView.setOnLongClickListener(object : View.OnLongClickListener {

            private var numberOfLongClicks = 0

            override fun onLongClick(v: View): Boolean {
                numberOfLongClicks++

                when (numberOfLongClicks) {
                    2 -> {
                        log.user("Long clicked to dump Android Contact database")
                        val contactManager =  getKoin().get<ContactManager>()
                        contactManager.dumpAndroidContactsDatabase(
                            parent, contactsInterface)
                    }

                    4 -> {
                        log.user("Long clicked to dump Contact database")
                        val contactManager =  getKoin().get<LargeBGContactManager>()
                        contactManager.dumpContactsDatabase(parent)
                        numberOfLongClicks = 0
                    }
                }

                return true
            }
        })

        // When analytics is turned off, the event is logged and the rating notification is
        // cancelled before the flag is stored as false. When it is turned on, the event is logged
        // after the flag is stored as true.
        analyticsView.setOnClickListener {
            val analyticsEnabled = analyticsView.isChecked
            log.user("Analytics " + if (analyticsEnabled) "enabled" else "disabled")
            if (!analyticsEnabled) {
                AnalyticsAgent.logEvent("Setting changed",
                    "Setting changed", "Analytics enabled", "Enabled", false)
                val notificationManager = ContextCompat.getSystemService(parent, NotificationManager::class.java)!!
                notificationManager.cancel(RatingNotificationGenerator.NOTIFICATION_RATING_ID)
            }
            Constants.putBoolean("com.cysadex.cp.Cable_Bahamas_Ltd_5126.AnalyticsEnabled", analyticsEnabled)
            if (analyticsEnabled) {
                AnalyticsAgent.logEvent(
                    "Setting changed", "Setting changed",
                    "Analytics enabled", "Enabled", true
                )
            }
        }

        // Either checkbox saves both current states, so the two stored flags always match what is
        // shown.
        audioProcessingSoftwareView.setOnClickListener {
            log.i("Toggled software audio processing")
            updateAudioProcessingSettings()
        }

        audioProcessingHardwareView.setOnClickListener {
            log.i("Toggled hardware audio processing")
            updateAudioProcessingSettings()
        }

        audioProcessingClearView.setOnClickListener {
            log.user("Reset audio processing settings to defaults")
            clearAudioProcessingSettings()
        }
    }

    /**
     * "Yes" continues to the SIM configuration flow. "No" only logs the answer.
     */
    private fun showAskIfChangedSimDialog() {
        val alertDialog = AlertDialog.Builder(activity)
        alertDialog.setTitle(getString(R.string.update_mobile_number_dialog_title))
        alertDialog.setMessage(getString(R.string.update_mobile_number_dialog_message))
        alertDialog.setPositiveButton(getString(R.string.global_Yes)) { _, _ ->
            log.user("Clicked 'Yes' on the 'Changed your SIM card?' dialog.")
            goToConfigureBusinessSim()
        }
        alertDialog.setNegativeButton(getString(R.string.global_No)) { _, _ ->
            log.user("Clicked 'No' on the 'Changed your SIM card?' dialog.")
        }
        alertDialog.show()
    }

    /**
     * Returns true only when the fragment is attached and easAction allows the update. Otherwise
     * it returns false without calling the account.
     */
    override fun onChangeSecurityEmail(
        newSecurityEmail: String, newAllowEmailLogin: Boolean, callback: KickData.KickCallback
    ): Boolean {
        if (isAdded) {
            if (CanComplete.easAction(R.string.error_toast_preamble_update)) {
                accountInterface.changeSecurityEmail(newSecurityEmail, newAllowEmailLogin, callback)
                return true
            }
        }
        return false
    }

    /**
     * Ignored when the fragment is detached. When the login was an email address, the header
     * number shows the new address too. A non-empty email with a logged-in mailbox clears the
     * persistent security email notification.
     */
    override fun onUpdateSecurityEmailView(securityEmail: String?, allowEmailLogin: Boolean) {
        if (isAdded) {
            this.securityEmail = securityEmail
            this.allowEmailLogin = allowEmailLogin

            val displayString = formatEmailAddressForDisplay(securityEmail)
            securityEmailView.value = displayString

            if (loggedInWithEmail) {
                phoneNumber.text = displayString
            }
            log.i("Security email set to '$securityEmail', maybe clearing persistent notification")
            if (!securityEmail.isNullOrEmpty() && MailboxId.loggedIn()) {
                val gmailIntent = SecurityEmailIntent.get()
                gmailIntent.clear(activity!!, mMailboxId)
            }
        }
    }

    /**
     * BCM is chosen over ECM, and ECM over ICM. The chosen fragment replaces the whole
     * android.R.id.content area and is added to the back stack. commitAllowingStateLoss lets the
     * transaction go ahead even after state has been saved.
     */
    private fun onCallManagerClicked() {
        var fragment: XCMFragment? = null

        try {
            if (accountInterface.isBCMAllowed()) {
                fragment = BCMFragment()
            } else if (accountInterface.isECMAllowed()) {
                fragment = ECMFragment()
            } else if (accountInterface.isICMAllowed()) {
                fragment = ICMFragment()
            }

            if (fragment != null) {
                fragmentManager!!.beginTransaction()
                    .replace(android.R.id.content, fragment)
                    .addToBackStack("")
                    .commitAllowingStateLoss()
            }
        } catch (e: AccountException) {
            e.printStackTrace()
        }

    }

    /**
     * The dialog starts from the current fields and gets this fragment as its listener before it
     * is shown under its tag.
     */
    private fun showChangeSecurityEmailDialog() {
        ChangeSecurityEmailDialog
            .newInstance(securityEmail, allowEmailLogin, allowEmailLoginExists)
            .let {
                it.setListener(this@SettingsFragment)
                it.show(requireFragmentManager(), DIALOG_CHANGE_SECURITY_EMAIL)
            }
    }

    private fun showChangePasswordDialog() {
        // Reuse an existing dialog if there is one
        var passwordDialog = fragmentManager!!.findFragmentByTag(DIALOG_CHANGE_PASSWORD) as? ChangePasswordDialog
        // A new dialog is made only when no tagged dialog exists. The isAdded check stops a second
        // show of a dialog already on screen.
        if (passwordDialog == null) {
            val syncPinAndPassword = Constants.getBoolean("com.cysadex.cp.Cable_Bahamas_Ltd_5126.SyncPINAndPassword", false)
            passwordDialog = ChangePasswordDialog.newInstance(syncPinAndPassword)
            passwordDialog.listener = this
        }
        if (!passwordDialog.isAdded) {
            passwordDialog.show(requireFragmentManager(), DIALOG_CHANGE_PASSWORD)
        }
    }

    /**
     * Builds the next screen from two capabilities. With push-to-cell only, it is
     * MobileNumberEntryActivity. With native voice only, it is ConfigureBusinessSimActivity with a
     * null nextIntent. With both, the configure screen carries MobileNumberEntryActivity as its
     * nextIntent.
     */
    private fun goToConfigureBusinessSim() {
        var destination: Intent? = null
        if (accountInterface.isPushToCellAllowed()) {
            destination = Intent(context, MobileNumberEntryActivity::class.java)
        }
        if (accountInterface.isNativeVoiceAllowed()) {
            with(Intent(context, ConfigureBusinessSimActivity::class.java)) {
                putExtra("nextIntent", destination)
                putExtra("CONFIGURE_BUSINESS_SIM_FROM_SETTINGS", true)
                destination = this
            }
        }
        startActivity(destination)
    }

    /**
     * Sets both checkboxes from the device's current audio settings and returns whether either box
     * changed. For example, if the hardware box was checked and the device now says no hardware,
     * it returns true.
     */
    private fun setAudioProcessingCheckboxes(): Boolean {
        val settings = AudioProcessingUtils.getDeviceSettings()
        val newHardwareSetting = settings.useHardware()
        val newSoftwareSetting = settings.useSoftware()
        val changedHardwareSetting = newHardwareSetting != audioProcessingHardwareView.isChecked
        val changedSoftwareSetting = newSoftwareSetting != audioProcessingSoftwareView.isChecked
        audioProcessingHardwareView.isChecked = newHardwareSetting
        audioProcessingSoftwareView.isChecked = newSoftwareSetting
        return changedHardwareSetting || changedSoftwareSetting
    }

    private fun updateAudioProcessingSettings() {
        val hardwareEnabled = audioProcessingHardwareView.isChecked
        val softwareEnabled = audioProcessingSoftwareView.isChecked
        log.user("Hardware audio processing " + (if (hardwareEnabled) "enabled" else "disabled"))
        log.user("Software audio processing " + (if (softwareEnabled) "enabled" else "disabled"))
        Constants.putBoolean("com.cysadex.cp.Cable_Bahamas_Ltd_5126.AudioProcessingHardwareEnabled", hardwareEnabled)
        Constants.putBoolean("com.cysadex.cp.Cable_Bahamas_Ltd_5126.AudioProcessingSoftwareEnabled", softwareEnabled)
    }

    /**
     * Removes both overrides so the device defaults apply, then reloads the checkboxes. If the
     * boxes already showed the defaults, nothing changes and the failure toast is shown instead of
     * the success toast.
     */
    private fun clearAudioProcessingSettings() {
        Constants.remove("com.cysadex.cp.Cable_Bahamas_Ltd_5126.AudioProcessingHardwareEnabled")
        Constants.remove("com.cysadex.cp.Cable_Bahamas_Ltd_5126.AudioProcessingSoftwareEnabled")

        val settingsChanged = setAudioProcessingCheckboxes()
        val messageId = if (settingsChanged)
            R.string.settings_audio_processing_clear_toast_success else R.string.settings_audio_processing_clear_toast_fail
        toaster.showToast(getString(messageId), Toast.LENGTH_LONG)
    }

    /**
     * Does nothing when detached. It writes the single notify_when column and redraws through
     * setupUI, so the message ringtone row is enabled or disabled according to whether the value
     * is Never. It then logs the index and shows the option's label.
     */
    private fun setNotifyWhen(newNotifyWhen: NotifyWhen) {
        if (isAdded) {
            log.d("setNotifyWhen $newNotifyWhen")
            notifyWhen = newNotifyWhen

            with (ContentValues(1)) {
                val newNotifyWhenValue = newNotifyWhen.value
                put("notify_when", newNotifyWhenValue)
                accountInterface.updateMailbox(this)
                setupUI()
                AnalyticsAgent.logEvent(
                    "Setting changed", "Setting changed",
                    "Notify me when", "When", newNotifyWhenValue)
            }

            notifyWhenView.value = newNotifyWhen.getString(parent)
        }
    }

    /**
     * Transcriptions go through a dedicated account call rather than a mailbox column update.
     */
    private fun setTranscriptions() {
        log.d("setTranscriptions")

        accountInterface.enableTranscriptions(transcriptionsEnabled)

        AnalyticsAgent.logEvent("Setting changed",
            "Setting changed", "Transcripts", "Enabled", transcriptionsEnabled)
    }

    /**
     * A silent pick leaves messageRingtone null, so a null notify_sound value is written.
     */
    private fun setMessageRingtone() {
        log.d("setMessageRingtone")
        val values = ContentValues(1)
        values.put("notify_sound", messageRingtone)
        accountInterface.updateMailbox(values)
        setupUI()
    }

    /**
     * The key named by which ("im ringtone" or "call ringtone") is written. setupUI runs whether
     * or not anything was stored.
     */
    private fun setRingtone(which: String, value: String?) {
        // A null value means the user picked silent; nothing is stored then
        if (value != null) {
            CommonPreferences.putString(which, value)
        }
        setupUI()
    }

    /**
     * The mailbox stores the flag as 1 or 0.
     */
    private fun setIncomingValues() {
        log.d("setIncomingValues")

        val values = ContentValues(1)
        values.put("incoming_primary_phone", if (primaryPhone) 1 else 0)
        accountInterface.updateMailbox(values)
    }

    /**
     * A null URI, or one RingtoneManager cannot resolve, shows the silent label.
     */
    private fun getRingtoneName(ringtone: String?): String {
        if (ringtone != null) {
            val r = RingtoneManager.getRingtone(parent, Uri.parse(ringtone))
            if (r != null) {
                return r.getTitle(parent)
            }
        }
        return getString(R.string.settings_ringtone_silent)
    }

    private fun checkChangePasswordViewStateChanged() {
        changePasswordViewAvailable = isConnected && isLoggedIn
    }

    /**
     * Emulators always count as connected. Otherwise the NetworkRepository from Koin decides.
     */
    private val isConnected: Boolean
        get() {
            return if (DeviceCompatibility.isEmulator)
                true
            else {
                val koinNetworkRepository = getKoin().get<NetworkRepository>()
                return koinNetworkRepository.isConnected()
            }
        }

    /**
     * The user counts as logged in while no password notification is triggered for this mailbox.
     */
    private val isLoggedIn: Boolean
        get() = PasswordIntent.get().triggered(mMailboxId) == null

    /**
     * Opens the system ringtone picker with the current URI preselected. The chosen URI comes back
     * to onActivityResult under requestCode.
     */
    private fun pickRingtone(uri: String?, requestCode: Int,
                             type: Int, defaultUri: Uri, showSilent: Boolean) {
        log.i("pickRingtone current $uri default $defaultUri")
        val intent = Intent(RingtoneManager.ACTION_RINGTONE_PICKER)
                .putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, getString(R.string.settings_ringtone_title))
                .putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, type)
                .putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, defaultUri)
                .putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, showSilent)
                .putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, if (uri != null) Uri.parse(uri) else null)

        startActivityForResult(intent, requestCode)
    }

    /**
     * Handles two kinds of result: an image from the crop screen and a ringtone from the picker.
     * The analytics label is null for requests other than the message and IM ringtones.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        val ringtoneLabelForAnalyticsEvent = when (requestCode) {
            MESSAGE_RINGTONE_ACTIVITY -> "Messages ringtone"
            IM_RINGTONE_ACTIVITY -> "IM ringtone"
            else -> null
        }

        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            val result = CropImage.getActivityResult(data)
            if (resultCode == Activity.RESULT_OK) {
                // Every failure shows the generic message. Only XMPP errors 405 and 503 replace it
                // with a more specific one.
                var failedExplanation = R.string.avatar_could_not_be_changed
                try {
                    val fileFromCamera = FileUtils.createFileFromUri(this.activity, result.uri)
                    val compressedFile = FileUtils.compressImage(fileFromCamera)
                    // A failed compression or a missing IM processor ends here with the failure
                    // dialog, and nothing is uploaded.
                    if (compressedFile == null || imProcessor == null) {
                        showAvatarFailedDialog(R.string.avatar_could_not_be_changed)
                    } else {
                        // The avatar is sent to the account (version-gated), then to the IM server
                        // from the compressed copy. Storing the path then lets avatarDisposable
                        // redraw the avatar.
                        changeAvatar(fileFromCamera)
                        imProcessor!!.changeAvatar(compressedFile)
                        Constants.putString("avatarPath", fileFromCamera.toString())
                    }
                } catch (e: FileNotFoundException) {
                    showAvatarFailedDialog(R.string.avatar_could_not_be_changed)
                } catch (e: RuntimeException) {
                    showAvatarFailedDialog(R.string.avatar_could_not_be_changed)
                } catch (e: MalformedURLException) {
                    showAvatarFailedDialog(R.string.avatar_could_not_be_changed)
                } catch (e: XMPPException) {
                    // Check the error code to see whether the feature is disabled or the server isn't responding
                    if (e.xmppError.code == 405) {
                        log.w("Received a 405 from the XMPP server")
                        failedExplanation = R.string.cant_change_avatar_service_disabled
                    } else if (e.xmppError.code == 503) {
                        log.w("Received a 503 from the XMPP server")
                        failedExplanation = R.string.cant_change_avatar_service_unavailable
                    }
                    showAvatarFailedDialog(failedExplanation)
                }

            }
        }


        // A crop result also reaches this block. Its request code matches no branch, so only the
        // analytics event runs, with a null label.
        if (resultCode == Activity.RESULT_OK) {
            if (data == null) throw NullPointerException()
            // The picked URI is null when the user chose silent.
            val uri = data.getParcelableExtra<Uri>(RingtoneManager.EXTRA_RINGTONE_PICKED_URI)
            val uriString = uri?.toString()

            when (requestCode) {
                MESSAGE_RINGTONE_ACTIVITY -> {
                    messageRingtone = uriString
                    log.user("Message Ringtone picked URI: $messageRingtone")
                    setMessageRingtone()
                }

                IM_RINGTONE_ACTIVITY -> {
                    imRingtone = uriString
                    log.user("IM Ringtone picked URI: $imRingtone")
                    setRingtone("im ringtone", uriString)
                    // Choosing silent turns the IM ringtone off, and picking any sound turns it
                    // on.
                    imUseRingtone = imRingtone != null
                    CommonPreferences.putBoolean("im use ringtone", imUseRingtone)
                }

                MEETINGS_RINGTONE_ACTIVITY -> {
                    meetingsRingtone = uriString
                    log.user("Meetings Ringtone picked URI: $meetingsRingtone")
                    setRingtone("call ringtone", uriString)
                }
            }

            AnalyticsAgent.logEvent("Setting changed",
                "Setting changed", ringtoneLabelForAnalyticsEvent)
        } else {
            // User pressed cancel button on the ringtone picker activity,
            // or there was an error.
            AnalyticsAgent.logEvent("Setting changed",
                "Setting changed", ringtoneLabelForAnalyticsEvent, "Cancelled", "Cancelled")
        }
    }

    /**
     * Uploads the avatar as Base64 only when the EAS version is greater than the stated minimum.
     * Otherwise it only logs.
     */
    private fun changeAvatar(avatarFile: File) {
        val minEasVersion = CommPortalVersion("9.1.10.06")
        if (easHelper.isEasVersionGreaterThan(minEasVersion)) {
            val base64Avatar = AvatarUtils.fileToBase64(avatarFile)
            accountInterface.changeAvatar(base64Avatar, ChangeAvatarCallback())
        } else {
            log.i("EAS version must be at least ", "9.1.10.06", " to change avatar.")
        }
    }

    private fun showAvatarFailedDialog(message: Int) {
        AlertDialog.Builder(activity)
            .setMessage(message)
            .setPositiveButton(R.string.global_OK, null)
            .show()
    }

    /**
     * VoWiFi-only clients get no menu. The menu is cleared before inflating so the refresh item is
     * not added twice.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        if (!brandingUtils.isVoWiFiOnlyClient) {
            log.d("Creating menu bar")
            menu.clear()
            inflater.inflate(R.menu.settings_menu, menu)
        }
    }

    /**
     * The result of easAction is not checked here; the refresh runs anyway. The item counts as
     * handled even without an account.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.settings_refresh -> {
                if (accountInterface != null) {
                    log.user("Selected refresh from menu")
                    CanComplete.easAction(R.string.error_toast_preamble_update)
                    accountInterface.refreshSettings(true)
                    AnalyticsAgent.logEvent("Tab refreshed", "Tab", "SETTINGS")
                }
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * The order matters. The view model gets the account before observers start. The binder
     * supplies the IM processor and the registration interface that setupUI uses. Any refresh
     * deferred from onResume runs before the data is read and drawn.
     */
    override fun onServiceConnected(name: ComponentName, service: IBinder) {
        super.onServiceConnected(name, service)

        settingsCallsViewModel.setAccount(accountInterface)

        val binder = service as? LocalBinderInterface
        imProcessor = binder!!.imProcessor
        registrationInterface = binder.globalSipRegistrationInterface

        // Registered here rather than in onResume, and removed on service disconnect or in
        // onDestroy.
        settingsReceiver = SettingsReceiver()
        settingsReceiver!!.register()

        // If the password view state changed, get a new list of options
        checkChangePasswordViewStateChanged()

        // The account interface wasn't immediately available on resume so get setting information again
        if (getDataOnServiceConnection) {
            log.d("fetch settings data after slow service connection")
            accountInterface.refreshSettings(false)
        }

        getValuesFromDB()
        setupUI()
        setupObservers()
    }

    /**
     * After disconnect, settings broadcasts no longer reach this fragment.
     */
    override fun onServiceDisconnected(name: ComponentName) {
        unregisterSettingsReceiver()
        super.onServiceDisconnected(name)
    }

    /**
     * Each shake flips enableHiddenFeatures and, when an account exists, reruns setupViews, whose
     * setupDevSettingsView shows or hides the dev overrides row. For example, the first shake
     * shows it and the second hides it again.
     */
    private fun createShakeListener() {
        val parent = parent!!
        val onShakeListener = object : ShakeListener.OnShakeListener {
            override fun onShake() {
                log.user("Shake detected")
                // Shakes arriving while the fragment is detached are ignored.
                if (!this@SettingsFragment.isAdded) {
                    return
                }
                enableHiddenFeatures = !enableHiddenFeatures
                if (accountInterface != null) {
                    log.i("Got account interface - redrawing views")
                    setupViews()
                }
                if (enableHiddenFeatures) {
                    AnalyticsAgent.logEvent("Setting showing overrides")
                }
            }
        }

        shaker = ShakeListener(parent, onShakeListener)
    }

    /**
     * Avatar changes are offered only when the user is not signed out and IM is enabled. The crop
     * is fixed to 1:1, and its result arrives in onActivityResult under
     * CROP_IMAGE_ACTIVITY_REQUEST_CODE.
     */
    fun onAvatarViewClicked(view: View) {
        if (!Constants.getBoolean("signed out", false) && IMHelper.isEnabled) {
            CropImage.activity()
                    .setAspectRatio(1, 1)
                    .setFixAspectRatio(true)
                    .start(activity!!.baseContext, this)
        }
    }

    /**
     * Each unregister helper nulls its field after unregistering, so calling it again does
     * nothing.
     */
    private fun unregisterSettingsReceiver() {
        if (settingsReceiver != null) {
            log.d("get rid of settings receiver")
            settingsReceiver!!.unregister()
            settingsReceiver = null
        }
    }

    private fun unregisterCallManagerReceiver() {
        if (callManagerReceiver != null) {
            log.d("get rid of call manager receiver")
            callManagerReceiver!!.unregister()
            callManagerReceiver = null
        }
    }

    private fun unregisterNetworkConnectionChangeReceiver() {
        if (networkConnectionChangeReceiver != null) {
            log.d("get rid of network connection change receiver")
            networkConnectionChangeReceiver!!.unregister(parent)
            networkConnectionChangeReceiver = null
        }
    }

    /**
     * Null and empty addresses both show the "not set" string.
     */
    private fun formatEmailAddressForDisplay(email: String?): String {
        if (email.isNullOrEmpty()) {
            return getString(R.string.settings_field_not_set)
        } else {
            return email
        }
    }

    private fun setupDevSettingsView() {
        devOverridesView.visibility = if (enableHiddenFeatures) View.VISIBLE else View.GONE
    }

    /**
     * Follows the same attached-and-easAction rule as onChangeSecurityEmail.
     */
    override fun onChangePassword(oldPassword: String, newPassword: String, callback: KickData.KickCallback): Boolean {
        if (isAdded) {
            if (CanComplete.easAction(R.string.error_toast_preamble_update)) {
                accountInterface.changePassword(oldPassword, newPassword, callback)
                return true
            }
        }
        return false
    }

    override fun onDeleteAccount() {
        setupViews()
    }

    /**
     * The first three rows need no account call. The rest may throw AccountException, which stops
     * the remaining steps and is handled against parent. Header visibility reads the row
     * visibilities, so it has to run last.
     */
    private fun setupViews() {
        log.d("setupViews")

        setupUserPhoneNumberView()
        setupUserNameView()
        setupPasswordView()

        try {
            setupContactsToDisplayView()
            setupSecurityEmailView()
            setupPrimaryPhoneView()
            setupVoicemailViews()
            setupTutorialsView()
            setupAnalyticsView()
            setupAudioProcessingViews()
            setupTermsViews()
            setupChatViews()
            setupHelpViews()
            setupDevSettingsView()

            if (brandingUtils.showVoWiFiSwitch()) {
                setupRhinoClient()
            } else {
                setupHeaderVisibility()
            }
        } catch (e: AccountException) {
            log.w("Account error")
            e.handle(parent)
        }
    }

    private fun setupUserPhoneNumberView() {
        phoneNumber.visibility = View.VISIBLE

        // When NoPhoneService is set, the number view stays visible but its text and click state
        // are left unchanged.
        if (!Constants.getBoolean("com.cysadex.cp.Cable_Bahamas_Ltd_5126.NoPhoneService", false)) {
            phoneNumber.text = number
            phoneNumber.isClickable = true
            phoneNumber.background = null
        }
    }

    private fun setupUserNameView() {
        // The row is shown first and then hidden again when there is no display name.
        contactName.let {
            it.visibility = View.VISIBLE
            it.text = displayName
            it.visibility = if (displayName == null) View.GONE else View.VISIBLE
        }
    }

    private fun setupPasswordView() {
        passwordExpirationHelper.getPasswordDaysLeft()
        // Always visible. changePasswordViewAvailable decides whether it can be used.
        changePasswordView.visibility = View.VISIBLE
        changePasswordView.setEnabledness(true, changePasswordViewAvailable)
    }

    private fun setupContactsToDisplayView() {
        val showContacts = accountInterface.isContactsTabAllowed()
        contactsToDisplayView.visibility = if (showContacts) View.VISIBLE else View.GONE
    }

    /**
     * Meetings settings are set up only on the hidden branch, so they appear only when the calling
     * mode row does not.
     */
    private fun setupCallingModeView(callingModeUiModel: SettingsCallsViewModel.CallingModeUiModel) {
        if (callingModeUiModel.visible) {
            callingModeView.visibility = View.VISIBLE
            callingModeView.value = callingModeUiModel.text
        } else {
            callingModeView.visibility = View.GONE
            setupMeetingsView()
        }

        maybeUpdateSettingsCallsHeaderVisibility()
    }

    /**
     * The text is set even when the row is hidden.
     */
    private fun setupMobileNumberView(mobileNumberUiModel: SettingsCallsViewModel.MobileNumberUiModel) {
        mobileNumberView.visibility = if (mobileNumberUiModel.visible) View.VISIBLE else View.GONE
        mobileNumberView.value = mobileNumberUiModel.text

        maybeUpdateSettingsCallsHeaderVisibility()
    }

    private fun setupSecurityEmailView() {
        log.v("Set up security email entry with value $securityEmail")
        // Shown when either password reset or email login is enabled by branding.
        if (brandingUtils.isPasswordResetEnabled || brandingUtils.isEmailLoginAllowed()) {
            securityEmailView.value = formatEmailAddressForDisplay(securityEmail)
            securityEmailView.visibility = View.VISIBLE
        } else {
            securityEmailView.visibility = View.GONE
        }
    }

    private fun setupCallPrivacyEnabledView(callPrivacyUiModel: SettingsCallsViewModel.CallPrivacyUiModel) {
        callPrivacyEnabledView.visibility = if (callPrivacyUiModel.visible) View.VISIBLE else View.GONE
        callPrivacyEnabledView.isChecked = callPrivacyUiModel.checked

        maybeUpdateSettingsCallsHeaderVisibility()
    }

    /**
     * All three conditions are needed: VoIP allowed, PPS data present and the user allowed to set
     * the primary phone.
     */
    private fun setupPrimaryPhoneView() {
        val ppsData = getKoin().get<SipStore>().getPPSData()
        if (isVoipAllowed && ppsData != null && ppsData.userCanSetPrimaryPhone) {
            log.d("VoIP allowed and user can set primary phone - show relevant settings")
            incomingPrimaryPhoneView.value = getString(R.string.settings_incoming_primary_values)
            incomingPrimaryPhoneView.isChecked = primaryPhone
            incomingPrimaryPhoneView.visibility = View.VISIBLE
        } else {
            log.d("No VoIP primary phone setting")
            incomingPrimaryPhoneView.visibility = View.GONE
        }
    }

    /**
     * The transcriptions row appears only when transcriptions are allowed. The message ringtone
     * row is disabled while notifyWhen is Never.
     */
    private fun setupVoicemailViews() {
        val canAccessVoicemail = accountInterface.isVoicemailAllowed()
        if (canAccessVoicemail) {
            log.d("Voicemail allowed, set up voicemail settings")
            notifyWhenView.visibility = View.VISIBLE
            messagesRingtoneView.visibility = View.VISIBLE
            transcriptionsView.isChecked = transcriptionsEnabled
            transcriptionsView.visibility = if (transcriptionsAllowed) View.VISIBLE else View.GONE
            notifyWhenView.value = notifyWhen!!.getString(parent)
            messagesRingtoneView.value = getRingtoneName(messageRingtone)
            messagesRingtoneView.setEnabledness(true, notifyWhen != NotifyWhen.Never)
        } else {
            log.d("Messages not allowed, hide all messages settings")
            transcriptionsView.visibility = View.GONE
            notifyWhenView.visibility = View.GONE
            messagesRingtoneView.visibility = View.GONE
        }
    }

    private fun setupMeetingsView() {
        // Both branding and the account must allow meetings.
        if (brandingUtils.isMeetingAllowed && accountInterface.isMeetingAllowed()) {
            log.d("Voip not allowed, meeting allowed, show meeting settings")
            meetingsHeader.visibility = View.VISIBLE
            meetingRingtoneView.visibility = View.VISIBLE
            meetingRingtoneView.value = getRingtoneName(meetingsRingtone)
        } else {
            log.d("Meetings not allowed, hide meetings settings")
            meetingsHeader.visibility = View.GONE
            meetingRingtoneView.visibility = View.GONE
        }
    }

    private fun setupTutorialsView() {
        tutorialsView.visibility = if (TutorialActivity.displayTutorials(accountInterface)) View.VISIBLE else View.GONE
    }

    private fun setupAnalyticsView() {
        // Analytics counts as enabled when the flag was never stored. The row appears only when
        // external analytics is available.
        val analyticsEnabled =
            Constants.getBoolean("com.cysadex.cp.Cable_Bahamas_Ltd_5126.AnalyticsEnabled", true)
        analyticsView.visibility =
                if (AnalyticsAgent.isExternalAnalyticsAvailable()) View.VISIBLE else View.GONE
        analyticsView.value = getString(R.string.settings_analytics_value)
        analyticsView.isChecked = analyticsEnabled
    }

    private fun setupAudioProcessingViews() {
        // The checkboxes are loaded from device settings only when the rows will be shown. All
        // three rows share one visibility.
        val visibility = if (isVoipAllowed && brandingUtils.showAudioProcessingOptions()) {
            audioProcessingHardwareView.value = getString(R.string.settings_audio_processing_hardware_value)
            audioProcessingSoftwareView.value = getString(R.string.settings_audio_processing_software_value)
            audioProcessingClearView.value = getString(R.string.settings_audio_processing_clear_value)
            setAudioProcessingCheckboxes()
            View.VISIBLE
        }
        else {
            View.GONE
        }
        audioProcessingHardwareView.visibility = visibility
        audioProcessingSoftwareView.visibility = visibility
        audioProcessingClearView.visibility = visibility
    }

    private fun setupTermsViews() {
        val serviceProviderName = brandingUtils.serviceProviderName
        val appName = getString(R.string.BRAND_NAME)

        // Both terms titles use the same format string with different names. Carrier terms appear
        // only when the EULA is required.
        appTermsView.name = getString(R.string.settings_terms_title, appName)
        appTermsView.visibility = View.VISIBLE

        val cdapEulaRequired = brandingUtils.isCdapEulaRequired
        carrierTermsView.name = getString(R.string.settings_terms_title, serviceProviderName)
        carrierTermsView.visibility = if (cdapEulaRequired) View.VISIBLE else View.GONE
    }

    /**
     * When IM is disabled, the IM rows are hidden and the avatar is forced to the placeholder.
     * When it is enabled, the address row either shows a value or has its visibility set from the
     * signed-out flag.
     */
    private fun setupChatViews() {
        val showChatSettings = IMHelper.isEnabled
        if (showChatSettings) {
            imRingtoneView.value = getRingtoneName(imRingtone)
            val imSystem = IMSystemHolder.getIMSystem()

            if (imSystem!!.showIMAddress()) {
                val imAddress = Constants.getString("im_address")
                // True when the address is null or empty. The row then shows the no-chat-account
                // text in italics.
                val isValueInitialised = imAddress.isNullOrEmpty()
                val settingValue = if (isValueInitialised) getString(R.string.settings_im_no_chat_account) else imAddress
                imAddressView.setItalic(isValueInitialised)
                imAddressView.value = settingValue
            } else if (Constants.getBoolean("signed out", false)) {
                imAddressView.visibility = View.GONE
            } else {
                imAddressView.visibility = View.VISIBLE
            }
        } else {
            imAddressView.visibility = View.GONE
            imRingtoneView.visibility = View.GONE
            avatarImageView.visibility = View.GONE
            avatarChangePhotoIcon.visibility = View.GONE
            avatarPlaceholder.visibility = View.VISIBLE
        }
    }

    private fun setupHelpViews() {
        // Each help row needs its branding value. Calling the helpdesk also requires calling to be
        // allowed.
        val showHelp = !brandingUtils.helpUrl.isNullOrEmpty()
        helpView.visibility = if (showHelp) View.VISIBLE else View.GONE

        val showCallHelpdesk = !brandingUtils.getHelpdeskNumber().isNullOrEmpty() && accountInterface.isCallingAllowed()
        callHelpdeskView.visibility = if (showCallHelpdesk) View.VISIBLE else View.GONE
    }

    /**
     * Each header is set VISIBLE when any of its rows is visible. This method never sets a header
     * to GONE, so a header keeps its current visibility when all its rows are hidden.
     */
    private fun setupHeaderVisibility() {
        if (changePasswordView.visibility == View.VISIBLE || securityEmailView.visibility == View.VISIBLE) {
            accountSettingsHeader.visibility = View.VISIBLE
        }
        if (incomingPrimaryPhoneView.visibility == View.VISIBLE) {
            incomingSettingsHeader.visibility = View.VISIBLE
        }
        if (imAddressView.visibility == View.VISIBLE || imRingtoneView.visibility == View.VISIBLE) {
            imSettingsHeader.visibility = View.VISIBLE
        }
        if (provisioningOverridesSettingsHeader.visibility == View.VISIBLE) {
            devOverridesView.visibility = View.VISIBLE
        }
        if (contactsToDisplayView.visibility == View.VISIBLE) {
            contactsSettingsHeader.visibility = View.VISIBLE
        }
        if (notifyWhenView.visibility == View.VISIBLE || messagesRingtoneView.visibility == View.VISIBLE || transcriptionsView.visibility == View.VISIBLE) {
            messagesSettingsHeader.visibility = View.VISIBLE
        }
        if (analyticsView.visibility == View.VISIBLE) {
            analyticsHeader.visibility = View.VISIBLE
        }
        if (audioProcessingClearView.visibility == View.VISIBLE ||
            audioProcessingHardwareView.visibility == View.VISIBLE ||
            audioProcessingSoftwareView.visibility == View.VISIBLE) {
            audioProcessingHeader.visibility = View.VISIBLE
        }

        val moreVisibilities = listOf(
            tutorialsView, aboutView, appTermsView, carrierTermsView,
            helpView, callHelpdeskView, sendReportView
        )
        // Shown if any of the seven rows is visible.
        if (moreVisibilities.any { it.visibility == View.VISIBLE }) {
            moreHeader.visibility = View.VISIBLE
        }
    }

    /**
     * Unlike setupHeaderVisibility, this hides the calls header when none of the three calls rows
     * is visible.
     */
    private fun maybeUpdateSettingsCallsHeaderVisibility() {
        val anyVisible = callsSettings.any { it.visibility == View.VISIBLE }
        settingsCallsHeader.visibility = if (anyVisible) View.VISIBLE else View.GONE
    }

    private fun setupRhinoClient() {
        // Hide all headers
        for (i in 0..(settingsList.childCount - 1)) {
            // Only direct children of settingsList that are SettingsHeaderView are hidden. Headers
            // placed elsewhere keep their visibility.
            val settingsElement = settingsList.getChildAt(i)
            if (settingsElement is SettingsHeaderView) {
                settingsElement.visibility = View.GONE
            }
        }
        avatarWrapper.visibility = View.GONE
        contactsToDisplayView.visibility = View.GONE
        transcriptionsView.visibility = View.GONE
        changePasswordView.visibility = View.GONE
        imAddressView.visibility = View.GONE
        imRingtoneView.visibility = View.GONE
        notifyWhenView.visibility = View.GONE
        messagesRingtoneView.visibility = View.GONE
        mobileNumberView.visibility = View.GONE
        securityEmailView.visibility = View.GONE
        carrierTermsView.visibility = View.GONE
        helpView.visibility = View.GONE
        callHelpdeskView.visibility = View.GONE
        callPrivacyEnabledView.visibility = View.GONE
        incomingPrimaryPhoneView.visibility = View.GONE
        audioProcessingHardwareView.visibility = View.GONE
        audioProcessingSoftwareView.visibility = View.GONE
        audioProcessingClearView.visibility = View.GONE
        devOverridesView.visibility = View.GONE

        // Hide call manager options
        callManagerView.visibility = View.GONE
        callManagerWrapper.visibility = View.GONE

        // Display the Enable Calls Over Wi-Fi option and its header
        enableCallsOverWifi.visibility = View.VISIBLE
        callsHeaderForRhino.visibility = View.VISIBLE

        // Display all legal information
        aboutView.visibility = View.VISIBLE
        appTermsView.visibility = View.VISIBLE

        // Display the analytics view
        analyticsView.visibility = View.VISIBLE

        // Show the more header
        moreHeader.visibility = View.VISIBLE

        // Show the analytics header
        analyticsHeader.visibility = View.VISIBLE

        // Show the send report option
        sendReportView.visibility = View.VISIBLE
    }

    /**
     * Applies the dialog's choice through the same path as transcription changes.
     */
    override fun onNotifyWhenSelected(notifyWhen: NotifyWhen) {
        setNotifyWhen(notifyWhen)
    }

    /**
     * Listens for settings and COS change broadcasts. It is registered in onServiceConnected.
     */
    inner class SettingsReceiver : MaxMultiLocalBroadcastReceiver() {

        override fun getIntentFilter(): IntentFilter {
            val intentFilter = IntentFilter("com.cysadex.cp.Cable_Bahamas_Ltd_5126.SETTINGS_CHANGED")
            intentFilter.addAction("com.cysadex.cp.Cable_Bahamas_Ltd_5126.COS_CHANGED")
            return intentFilter
        }

        override fun onReceive(context: Context, intent: Intent) {

            log.d("Settings broadcast received")

            // Only redraw while resumed and attached to an activity
            if (!isResumed || activity == null) {
                return
            }

            // Reloads mailbox values and redraws, the same two steps onServiceConnected uses.
            getValuesFromDB()
            setupUI()
        }
    }

    /**
     * Registered only between onResume and onPause. It refreshes the call manager icon and text.
     */
    inner class CallManagerReceiver : MaxLocalBroadcastReceiver("com.cysadex.cp.Cable_Bahamas_Ltd_5126.CALL_MANAGER_CHANGED") {
        override fun onReceive(context: Context, intent: Intent) {
            setCallManagerValues()
        }
    }

    inner class NetworkConnectionChangeReceiver : MaxBroadcastReceiver("android.net.conn.CONNECTIVITY_CHANGE") {
        override fun onReceive(context: Context, intent: Intent) {
            log.i("Received broadcast for connectivity change")
            // Redraws only while the fragment is visible, so the no-connection banner follows
            // connectivity changes.
            if ("android.net.conn.CONNECTIVITY_CHANGE" == intent.action && this@SettingsFragment.isVisible) {
                setupUI()
            }
        }
    }

    companion object {
        internal val log = Logger(SettingsFragment::class.java)

        /**
         * These request codes tell the ringtone picker results apart in onActivityResult.
         */
        private const val MESSAGE_RINGTONE_ACTIVITY = 33
        private const val IM_RINGTONE_ACTIVITY = 35
        private const val MEETINGS_RINGTONE_ACTIVITY = 36

        /**
         * Bundle keys used by onSaveInstanceState and onActivityCreated.
         */
        private const val IS_NATIVE_VOICE_ENABLED = "isNativeVoiceEnabled"
        private const val IS_VOIP_ALLOWED = "isVoipAllowed"
        private const val IS_CTD_ALLOWED = "isCtdAllowed"

        /**
         * Dialog tags used both to show dialogs and to find them again in updateDialogListeners
         * and showChangePasswordDialog.
         */
        private const val DIALOG_CHANGE_PASSWORD = "ChangePassword"
        private const val DIALOG_CHANGE_SECURITY_EMAIL =
                "ChangeSecurityEmailDialog"
        private const val DIALOG_IM_ACCOUNTS = "IMAccountDialog"
        private const val DIALOG_NOTIFY_WHEN = "NotifyWhenDialog"
    }
}
