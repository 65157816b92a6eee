/*
 * Hosts the top-level screen: a pager of feature tabs driven by a bottom navigation bar, a toolbar
 * that switches between main, search and dialer modes, a context-dependent floating action button,
 * and a bar that offers to return to a meeting, return to a minimized call or pull a call. Nothing
 * that depends on the account is built in onCreate. Each onResume binds AppService through
 * mServiceConnection, and the first such connection starts the Rx subscriptions held in
 * compositeDisposable. One of these, appServiceDisposable, binds AppService again and on CONNECTED
 * fills accountInterface, builds the tabs and picks the starting tab. Broadcast receivers, Rx
 * streams and the CallPullStatusTracker observer callback all feed the same view updates, so most
 * methods guard against interfaces that are still null. Teardown runs in reverse in onPause and
 * onDestroy.
 */
package com.cysadex.main.ui

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.graphics.drawable.Drawable
import android.net.ConnectivityManager
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.fragment.app.FragmentManager

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation
import com.f2prateek.rx.preferences2.RxSharedPreferences
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.jakewharton.rxbinding2.widget.RxTextView
import com.cysadex.analytics.AnalyticsAgent
import com.cysadex.avatar.IDContactImageLoader
import com.cysadex.avatar.ImageSize
import com.cysadex.call.AccountCallsInfo
import com.cysadex.call.CallManagerInterface
import com.cysadex.call.CallsInterface
import com.cysadex.call.TrackedCall
import com.cysadex.call.frontend.CallTimer
import com.cysadex.call.frontend.DialerFragment
import com.cysadex.calljump.frontend.CallPullStatusTracker
import com.cysadex.callmanager.ECMDataStorage
import com.cysadex.callmanager.SimpleICM
import com.cysadex.common.Banana
import com.cysadex.common.BrandingUtils
import com.cysadex.common.Constants
import com.cysadex.common.MaxBroadcastReceiver
import com.cysadex.common.MaxLocalBroadcastReceiver
import com.cysadex.common.Utils
import com.cysadex.common.android.InputMethod
import com.cysadex.common.frontend.EnhancedActivity
import com.cysadex.common.frontend.LoggedInHelper
import com.cysadex.common.frontend.MaxToolbar
import com.cysadex.contacts.AbstractContactDetails
import com.cysadex.contacts.BaseContactLookup
import com.cysadex.contacts.ContactsInterface
import com.cysadex.contacts.Searchable
import com.cysadex.contacts.ViewContactDetails
import com.cysadex.contacts.frontend.ContactsListFragment
import com.cysadex.contacts.frontend.ContactsSettingsActivity
import com.cysadex.contacts.frontend.VCardSearch
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R
import com.cysadex.engine.AccountManagementInterface
import com.cysadex.engine.AppService
import com.cysadex.engine.EngineContextInterface
import com.cysadex.engine.LocalBinderInterface
import com.cysadex.engine.MessageListInterface
import com.cysadex.global.frontend.MainTabHelper
import com.cysadex.global.frontend.PrimaryUIManager
import com.cysadex.global.frontend.TabEnum
import com.cysadex.groupcontacts.frontend.GroupContactHelper
import com.cysadex.im.IMProvider
import com.cysadex.im.frontend.IMConversationHelper
import com.cysadex.im.frontend.IMHelper
import com.cysadex.im.frontend.IMNewActivity
import com.cysadex.im.share.ShareInfo
import com.cysadex.log.LifecycleLogger
import com.cysadex.log.Logger
import com.cysadex.login.expiration.PasswordExpirationHelper
import com.cysadex.main.phone.PhoneFragment
import com.cysadex.network.NetworkRepository
import com.cysadex.pjsip.PJSUA
import com.cysadex.rating.NotificationChecker
import com.cysadex.rating.frontend.RatingFragmentManager
import com.cysadex.rating.frontend.RatingStartDialogFragment
import com.cysadex.settings.frontend.SettingsActivity
import com.cysadex.util.frontend.NoSwipePager
import com.cysadex.util.frontend.ViewUtils
import com.cysadex.util.rx.ConnectedState
import com.cysadex.util.rx.DisconnectedState
import com.cysadex.util.rx.RxBroadcastReceiver
import com.cysadex.util.rx.RxServiceConnection
import com.cysadex.util.tinted.TintedImageView
import com.cysadex.vm.exceptions.AccountException
import com.cysadex.vm.frontend.DeletedItemsListActivity
import com.squareup.picasso.Picasso
import com.squareup.sqlbrite3.BriteContentResolver
import com.squareup.sqlbrite3.SqlBrite

import de.hdodenhof.circleimageview.CircleImageView

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.functions.BiFunction
import io.reactivex.functions.Consumer
import io.reactivex.functions.Predicate
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject

import java.io.File
import java.util.Observer
import java.util.concurrent.TimeUnit

import org.koin.core.component.KoinComponent
import org.koin.core.component.get

import us.zoom.sdk.MeetingStatus

/**
 * This Activity provides the top level navigation and is designed to accommodate multiple screens
 * accessed via a bottom navigation bar.
 */
class MainActivity : EnhancedActivity(),
    KoinComponent,
    Searchable, Observer {
    // Calls
    private var callsInterface: CallsInterface? = null
    /**
     * Taken from the engine context in mServiceConnection and never cleared here; getCurrentCallId
     * and renderReturnToMeeting treat null as "no call".
     */
    private var callManager: CallManagerInterface? = null
    /**
     * Receives the lifecycle calls, activity results, logout and service connection, and is built
     * before super.onCreate together with groupContactHelper.
     */
    private lateinit var mainTabHelper: MainTabHelper
    private lateinit var callPullStatusTracker: CallPullStatusTracker
    /**
     * True while update() last saw exactly one connected call with call-jump status. When it is
     * true, handleMinimizedCall does not hide the shared call bar.
     */
    private var callAvailableToPull = false
    /**
     * Set to true by handleMinimizedCall for an active call. updateMinimizedCallDetails draws the
     * bar only while it is true, so a lookup result that arrives after the call ended is dropped.
     */
    private var callMinimized = false
    /**
     * Created on the first minimized-call render and restarted on later ones; it writes elapsed
     * time into callTextBottom until stopTimer is called.
     */
    private var callTimer: CallTimer? = null
    /**
     * Listens for the call-manager-changed local broadcast; registered in onCreate and
     * unregistered and nulled in onDestroy.
     */
    private var statusUpdateReceiver: MaxLocalBroadcastReceiver? = null
    /**
     * Registered for CONNECTIVITY_ACTION in onCreate and unregistered in onDestroy when non-null.
     */
    private var networkConnectionReceiver: BroadcastReceiver? = null

    // Contacts
    private var contactsInterface: ContactsInterface? = null
    /**
     * Uses ImageSize.LARGE and is handed to ViewContactDetails for both call bar variants;
     * destroyed and set to null in onDestroy.
     */
    private var contactImageLoader: IDContactImageLoader? = null
    /**
     * Launches the group contact creation screen from the FAB dialog and from the options menu.
     */
    private lateinit var groupContactHelper: GroupContactHelper

    // User accounts
    private lateinit var loggedInHelper: LoggedInHelper
    /**
     * Set only when appServiceDisposable reports CONNECTED and nulled on DISCONNECTED. setTab,
     * setToolbarCallManagerStatus, the CoS refresh and the dialer FAB all skip their work while it
     * is null.
     */
    private var accountInterface: AccountManagementInterface? = null
    /**
     * Filled from intent extras by initialViewSetup and applied on each CONNECTED. It is not reset
     * afterwards, so a later reconnection opens the same tab again instead of the saved default.
     */
    private var selectedTabFromIntent: TabEnum? = null
    /**
     * Logs the lifecycle and service connection events; it is created in onCreate with the saved
     * state.
     */
    private lateinit var lifecycleLogger: LifecycleLogger

    /**
     * Wraps Constants.prefs. It has to exist before avatarDisposable subscribes, which happens in
     * mServiceConnection after onCreate.
     */
    private lateinit var rxPreferences: RxSharedPreferences

    // Messaging
    private var messageListInterface: MessageListInterface? = null

    // Singleton fundamentals
    private var context: EngineContextInterface? = null
    /**
     * Comes from the binder in mServiceConnection and is nulled on disconnect. The rating icon,
     * the FAB-free rating action and the saved notification-dialog flag all depend on it being
     * non-null.
     */
    private var notificationChecker: NotificationChecker? = null

    /**
     * Holds every Rx subscription of the activity and is cleared only in onDestroy.
     * mServiceConnection also uses its size as a "streams already started" flag.
     */
    private val compositeDisposable = CompositeDisposable()
    /**
     * Receives the debounced search text from searchDisposable; consumers get it through
     * searchObservable.
     */
    private val searchSubject = PublishSubject.create<String>()

    // Bottom Navigation
    private var phoneItemPosition = -1
    private var chatItemPosition = -1

    /**
     * Starts 500 ms in the past so the first FAB tap passes the double-tap guard. For example, if
     * the activity is created at elapsed time 10000, this holds 9500, and a tap at 10001 gives
     * 501, which is not below 500.
     */
    private var fabLastClickTime = SystemClock.elapsedRealtime() - 500

    /**
     * Opens a conversation prefilled with the shared ParcelableExtra and then removes the extra,
     * so a later call on the same intent finds nothing and only logs.
     */
    private fun handleShareInfo() {
        val shareInfo: ShareInfo? = intent.getParcelableExtra("share info")
        if (shareInfo != null) {
            log.i("Info that user has shared: $shareInfo")
            IMConversationHelper.showWithContactForShare(this, shareInfo)
            intent.removeExtra("share info")
        } else {
            log.i("User shared info not found")
        }
    }

    /**
     * Builds the layout, checks password expiration, registers the connectivity, call-manager and
     * rating receivers, records any tab requested by the intent, configures the toolbar, starts
     * AppService, and wires every click listener. Account-dependent state and the tabs arrive
     * later through the service bindings started in onResume.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        mainTabHelper = MainTabHelper(this)
        groupContactHelper = GroupContactHelper(this)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        val passwordExpirationHelper = PasswordExpirationHelper(this)
        passwordExpirationHelper.checkPasswordExpiration(false)
        lifecycleLogger = LifecycleLogger(this, savedInstanceState)

        // Makes the status icon pulse while NetworkRepository reports no connection and stops it
        // when the connection returns; pulseStatusIcon ignores both while the icon is hidden.
        networkConnectionReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                log.i("receiving connectivity change")
                if (intent.action == ConnectivityManager.CONNECTIVITY_ACTION) {
                    pulseStatusIcon(!get<NetworkRepository>().isConnected())
                }
            }
        }
        // Registered on the activity context, so it must be unregistered in onDestroy to avoid
        // leaking the activity.
        val itf = IntentFilter()
        itf.addAction(ConnectivityManager.CONNECTIVITY_ACTION)
        registerReceiver(networkConnectionReceiver, itf)

        // Refreshes the DND or available status icon whenever the call manager configuration
        // changes; only intents whose action matches the receiver's own action are handled.
        statusUpdateReceiver = object :
            MaxLocalBroadcastReceiver("com.cysadex.cp.Cable_Bahamas_Ltd_5126.CALL_MANAGER_CHANGED") {
            override fun onReceive(context: Context, intent: Intent) {
                if (action == intent.action) {
                    setToolbarCallManagerStatus()
                }
            }
        }
        // Paired with unregister() in onDestroy.
        statusUpdateReceiver!!.register()

        loggedInHelper = LoggedInHelper(this)
        // Only records the requested tab. The pager does not exist yet; the tab is applied once
        // appServiceDisposable reports CONNECTED.
        initialViewSetup(intent)
        setUpToolbar()
        // Created before the subscriptions start in mServiceConnection, which read the avatar path
        // through it.
        rxPreferences = RxSharedPreferences.create(Constants.prefs)
        // Sends AppService the broadcast-current-values action so the meeting state observables
        // receive fresh values.
        startMeetingService()
        // Also starts AppService with a plain intent, so it is running as a started service and
        // not only while bound.
        startVoipService()
        // Restores the helper's own state from the saved bundle.
        mainTabHelper.onCreate(savedInstanceState)
        contactImageLoader = IDContactImageLoader(this, Handler(), ImageSize.LARGE)
        callPullStatusTracker = CallPullStatusTracker(this)
        // Registers this activity as a java.util.Observer; update() receives AccountCallsInfo from
        // the tracker, and onDestroy removes the observer.
        callPullStatusTracker.addObserver(this)
        // Raises the FAB above its siblings in drawing order so the pager content does not cover
        // it.
        findViewById<FloatingActionButton>(R.id.activityMainFab).bringToFront()

        // Paired with unregister in onDestroy; on dismissal the receiver refreshes the toolbar
        // rating icon.
        ratingIconBroadcastReceiver.register((this))
        // Restores the flag so a rating dialog already shown from a notification is not shown
        // again after the activity is recreated.
        if (savedInstanceState != null) {
            dialogOpenedFromNotification =
                    savedInstanceState.getBoolean(RATING_DIALOG_OPENED_FROM_NOTIF, false)
        }
        // Called once per creation; onNewIntent does not repeat it.
        handleShareInfo()

        // Search UI.
        val contactsSearchButton = findViewById<TintedImageView>(R.id.contactsSearchBack)
        // The back arrow inside the search bar leaves search mode.
        contactsSearchButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                onSearchBackPressed()
            }
        })
        val fab = findViewById<FloatingActionButton>(R.id.activityMainFab)
        // All FAB taps go through onFabClicked, which applies the 500 ms guard.
        fab.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                onFabClicked()
            }
        })

        // Profile buttons open the settings
        findViewById<CircleImageView>(R.id.profileInToolbarButton)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    onViewClicked()
                }
            })
        findViewById<ImageView>(R.id.profileInToolbarPlaceholderButton)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    onViewClicked()
                }
            })

        // Search and rating buttons
        findViewById<ImageView>(R.id.toolbarSearch)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    onSearchPressed()
                }
            })
        findViewById<ImageView>(R.id.toolbarRating)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    onRatingPressed()
                }
            })
    }

    /**
     * Forwards search text to searchSubject once typing pauses for 300 ms. For example, typing
     * "ab" quickly forwards only "ab" 300 ms after the last key. The debounce timer runs off the
     * main thread, so observeOn brings the value back before it is published. Errors are only
     * logged and end the stream.
     */
    private fun searchDisposable(): Disposable {
        return RxTextView.textChanges(findViewById<EditText>(R.id.contactsSearchEditText))
            .debounce(300L, TimeUnit.MILLISECONDS)
            .subscribeOn(AndroidSchedulers.mainThread())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Consumer<CharSequence> {
                @Throws(Throwable::class)
                override fun accept(query: CharSequence) {
                    searchSubject.onNext(query.toString())
                }
            }, object : Consumer<Throwable> {
                @Throws(Throwable::class)
                override fun accept(throwable: Throwable) {
                    handleError(throwable)
                }
            })
    }

    /**
     * Takes a tab from the new intent. setIntent is not called, so the intent property that
     * onResume and handleShareInfo read still refers to the intent that created the activity.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Only stores the tab; it is shown on the next CONNECTED emission of appServiceDisposable.
        initialViewSetup(intent)
    }

    /**
     * Binds mServiceConnection on every resume, paired with the unbind in onPause. The rating
     * dialog from a notification is shown at most once per intent. On the phone tab the call logs
     * are refreshed.
     */
    override fun onResume() {
        super.onResume()
        lifecycleLogger.onResume()
        // currentTab() is null before the pager adapter exists, that is, until the first service
        // connection has built the tabs.
        mainTabHelper.onResume(currentTab())
        bindService(
            Intent(this, AppService::class.java), mServiceConnection,
            Context.BIND_AUTO_CREATE
        )
        log.d("Intent in onResume is $intent")
        if (intent.hasExtra("start dialog")) {
            log.d("Intent is dialog intent")
        } else {
            log.d("Intent is not dialog intent")
        }
        // The dialog is shown only when the intent came from a notification and no saved state
        // says a dialog was already opened from one.
        if (intent.getBooleanExtra(
                "from notification",
                false
            ) && !dialogOpenedFromNotification
        ) {
            log.d("Intent from notification received in on resume")
            // Removing the extra makes later resumes of the same intent skip this branch.
            intent.removeExtra("from notification")
            log.d("Boolean extra is now " + intent.getBooleanExtra("from notification", false))
            // The start-dialog extra is used only as the fragment tag and may be null.
            val cryptic: String? = intent.getStringExtra("start dialog")
            val frag =
                RatingStartDialogFragment.newInstance(this)
            log.i("Showing feedback dialog")
            frag.show(supportFragmentManager, cryptic)
            // Binds a second connection, notifInteractionConnection, used only on this
            // notification path.
            bindService(
                Intent(this, AppService::class.java), notifInteractionConnection,
                Context.BIND_AUTO_CREATE
            )
            setToolbarCallManagerStatus()
            // Closes an open search bar so the dialog is not shown over search mode.
            val searchToolbar: LinearLayout = findViewById(R.id.contactsSearchToolbar)
            if (searchToolbar.visibility == View.VISIBLE) {
                hideSearchToolbar()
            }
        }
        // The adapter is null until the first CONNECTED builds it, and the phone fragment is null
        // if the phone item is not offered.
        val fragmentPager: NoSwipePager = findViewById(R.id.activityMainViewPager)
        val adapterMain: MainFragmentPagerAdapter? =
            fragmentPager.adapter as MainFragmentPagerAdapter?
        if (adapterMain != null) {
            val phoneFragment: PhoneFragment? =
                adapterMain.getFragment(PhoneFragment::class.java)
            if (phoneFragment != null && currentTab() == TabEnum.PHONE) {
                phoneFragment.refreshCallLogs()
            }
        }
        // Tracker observation is suspended in onPause and resumed here.
        callPullStatusTracker.onResume()
    }

    override fun onStart() {
        super.onStart()
        lifecycleLogger.onStart()
    }

    /**
     * Stops the helpers, calls super.onPause, then releases the binding made in onResume.
     */
    override fun onPause() {
        lifecycleLogger.onPause()
        mainTabHelper.onPause()
        callPullStatusTracker.onPause()
        super.onPause()
        unbindService(mServiceConnection)
    }

    override fun onStop() {
        lifecycleLogger.onStop()
        super.onStop()
    }

    /**
     * Disposes every subscription, releases the image loader and observers, and unregisters the
     * three receivers before calling super.onDestroy.
     */
    override fun onDestroy() {
        loggedInHelper.onDestroy()
        lifecycleLogger.onDestroy()
        // After clear() the container is empty again, so a new instance whose first service
        // connection arrives sees size 0 and starts the streams.
        compositeDisposable.clear()

        if (contactImageLoader != null) {
            contactImageLoader!!.onDestroy()
        }
        contactImageLoader = null
        // Removes the observer before destroying the tracker so update() is no longer called on
        // this activity.
        callPullStatusTracker.deleteObserver(this)
        callPullStatusTracker.onDestroy()
        mainTabHelper.onDestroy()
        ratingIconBroadcastReceiver.unregister(this)
        if (statusUpdateReceiver != null) {
            statusUpdateReceiver!!.unregister()
        }
        statusUpdateReceiver = null
        if (networkConnectionReceiver != null) {
            // Removes the platform receiver registered in onCreate.
            unregisterReceiver(networkConnectionReceiver)
        }
        super.onDestroy()
        log.d("Activity onDestroy. Boolean extra is still " + intent.getBooleanExtra("from notification", false))
    }

    /**
     * Sets the toolbar status icon by the first allowed call manager type: BCM uses the DND flag
     * of its data, ECM treats the stored DND profile as busy, ICM always shows available, and with
     * none allowed the icon is hidden. For example, BCM allowed with DND on gives the DND
     * background. Does nothing before the account interface arrives. On AccountException it prints
     * the stack trace and leaves the icon visible with its previous background.
     */
    private fun setToolbarCallManagerStatus() {
        if (accountInterface != null) {
            try {
                findViewById<ImageView>(R.id.mainToolbarStatusIcon).visibility = View.VISIBLE
                if (accountInterface!!.isBCMAllowed()) {
                    setCallMangerStatusIcon(accountInterface!!.getBCMData()!!.isDNDEnabled)
                } else if (accountInterface!!.isECMAllowed()) {
                    // ECM state comes from local storage and not from the account interface; any
                    // profile other than DND counts as available.
                    val profile = ECMDataStorage.retrieve(this).mProfile
                    setCallMangerStatusIcon(profile == SimpleICM.SimpleICMProfile.DND)
                } else if (accountInterface!!.isICMAllowed()) {
                    setCallMangerStatusIcon(false)
                } else {
                    findViewById<ImageView>(R.id.mainToolbarStatusIcon).visibility = View.GONE
                }
            } catch (e: AccountException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Changes only the icon background; visibility is decided by the caller.
     */
    private fun setCallMangerStatusIcon(isDnDEnabled: Boolean) {
        val drawableRes: Int
        drawableRes = if (isDnDEnabled) {
            R.drawable.settings_status_dnd_bkg
        } else {
            R.drawable.settings_status_available_bkg
        }
        findViewById<ImageView>(R.id.mainToolbarStatusIcon).setBackgroundResource(drawableRes)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // The helper learns both whether the window has focus and which tab is shown, so it can
        // tell when a mailbox is actually visible to the user.
        mainTabHelper.updateVisibleMailbox(hasFocus, currentTab())
    }

    /**
     * Saves the current tab, and while the notification checker is present also saves whether its
     * stored preferences record a notification interaction. onCreate reads that flag back to
     * suppress a repeat dialog.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putSerializable("current_tab", currentTab())
        if (notificationChecker != null) {
            log.d("Setting dialog opened boolean")
            dialogOpenedFromNotification =
                notificationChecker!!.prefs.getBoolean("wasNotificationInteractedWith", false)
            log.d("Dialog opened boolean = $dialogOpenedFromNotification")
            outState.putBoolean(RATING_DIALOG_OPENED_FROM_NOTIF, dialogOpenedFromNotification)
        }
        super.onSaveInstanceState(outState)
    }

    /**
     * Always asks AppService to toggle the SMS SIP capability first, whatever the request. The
     * request is then dropped in two cases: DEFAULT_SMS_REQ (1) when needToBecomeDefaultSmsApp()
     * returns null, and RESUME_DEFAULT_SMS (3) when it returns non-null. For example, code 3 with
     * a null result is passed on to mainTabHelper.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        startService(Intent(this, AppService::class.java).setAction("com.cysadex.cp.Cable_Bahamas_Ltd_5126.TOGGLE_SMS_SIP_CAPABILITY"))
        if (requestCode == DEFAULT_SMS_REQ && get<BrandingUtils>().needToBecomeDefaultSmsApp() == null) {
            return
        }
        if (requestCode == RESUME_DEFAULT_SMS && get<BrandingUtils>().needToBecomeDefaultSmsApp() != null) {
            return
        }

        mainTabHelper.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Returning true makes the inflated menu show.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.main_activity_menu, menu)
        return true
    }

    /**
     * Returns true for every handled item and false otherwise, so the framework can try its own
     * handling.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menu_logout -> mainTabHelper.logout()
            // IM sign-out is skipped silently while Banana.blocked(Banana.Peel.LOGOUT) is true.
            // Otherwise AppService performs it through the application context with a flag saying
            // the user chose to sign out.
            R.id.chats_sign_out -> if (!Banana.blocked(Banana.Peel.LOGOUT)) {
                log.user("Sign out from IM")
                AnalyticsAgent.logEvent("IM sign out")
                applicationContext.startService(Intent(this, AppService::class.java)
                        .setAction("com.cysadex.cp.Cable_Bahamas_Ltd_5126.im.action.LOGOUT")
                        .putExtra("user signed out", true))
            }
            R.id.contact_list_add_group_contact -> {
                log.user("Selected Add Group Contact from menu")
                showAddGroupContactScreen()
            }
            R.id.contact_list_new_contact -> {
                log.user("Selected new contact from menu")
                showAddContactScreen()
            }
            R.id.contact_list_import -> {
                AnalyticsAgent.logEvent("Import vCard menu")
                log.user("Selected to import contacts")
                startActivity(Intent(this, VCardSearch::class.java))
            }
            R.id.contact_settings -> {
                log.user("Selected Contacts To Display from menu")
                startActivity(Intent(this, ContactsSettingsActivity::class.java))
            }
            R.id.voicemail_list_menu_deleted_items -> {
                log.user("Selected deleted items")
                startActivity(Intent(this, DeletedItemsListActivity::class.java))
            }
            else -> return false
        }
        return true
    }

    /**
     * Tolerates both a missing adapter and a missing contacts fragment, since it can run before
     * the tabs are built or with the contacts item absent.
     */
    private fun setFavoritesVisible(isVisible: Boolean) {
        val fragmentPager: NoSwipePager = findViewById(R.id.activityMainViewPager)
        val adapterMain: MainFragmentPagerAdapter? =
            fragmentPager.adapter as MainFragmentPagerAdapter?

        if (adapterMain != null) {
            val contactsSearchListFragment =
                adapterMain.getFragment(ContactsListFragment::class.java)
            if (contactsSearchListFragment != null) {
                contactsSearchListFragment.setShowFavourites(isVisible)
            }
        }
    }

    /**
     * Called if you click on the "back" arrow in the search field.
     */
    fun onSearchBackPressed() {
        setFavoritesVisible(true)
        hideSearchToolbar()
        InputMethod.hideSoftInput(this, findViewById<EditText>(R.id.contactsSearchEditText))
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
    }

    /**
     * Enters search mode: favourites, bottom navigation and FAB are hidden, and the search field
     * takes focus. ADJUST_RESIZE shrinks the layout above the keyboard while results are shown.
     */
    fun onSearchPressed() {
        setFavoritesVisible(false)
        val searchToolbar: LinearLayout = findViewById(R.id.contactsSearchToolbar)
        searchToolbar.visibility = View.VISIBLE
        val bottomNavigation = findViewById<BrandedBottomNavigation>(R.id.bottomNavigation)
        bottomNavigation.visibility = View.GONE
        val fab = findViewById<FloatingActionButton>(R.id.activityMainFab)
        fab.visibility = View.GONE
        findViewById<EditText>(R.id.contactsSearchEditText).requestFocus()
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        InputMethod.showSoftInput(this, findViewById<EditText>(R.id.contactsSearchEditText))
    }

    /**
     * Uses an empty tag and, if the checker is present, records the interaction, so the flag saved
     * in onSaveInstanceState reflects this open.
     */
    fun onRatingPressed() {
        val frag = RatingStartDialogFragment.newInstance(this)
        frag.show(supportFragmentManager, "")
        if (notificationChecker != null) {
            notificationChecker!!.setNotifInteractedWith()
        }
    }

    /**
     * hide() returns a plain Observable, so subscribers cannot push values into the subject.
     */
    override fun searchObservable(): Observable<String> {
        return searchSubject.hide()
    }

    /**
     * Acts on the current pager item: CHAT starts a new chat, the phone item opens the dialer over
     * the main content, and CONTACTS offers the contact options dialog or, without group contacts,
     * the single-contact screen. Any other id, or no item yet, does nothing beyond closing search.
     */
    fun onFabClicked() {
        // Ignore if the FAB is pressed twice within half a second.
        if (SystemClock.elapsedRealtime() - fabLastClickTime < 500) {
            return
        }
        // The time is recorded before any action, so a second tap within 500 ms is ignored even if
        // the first one started a screen.
        fabLastClickTime = SystemClock.elapsedRealtime()
        hideSearchToolbar()

        val item = currentItem()
        if (item != null) {
            when (item.itemId) {
                "CHAT" -> {
                    // Creating new chat
                    log.user("Clicked 'New Chat' button")
                    startActivity(Intent(this, IMNewActivity::class.java))
                }
                "PHONE_INBOX_FAXES_CALLLOG" -> {
                    log.user("Clicked 'Phone' button")
                    // The dialer goes on the back stack, so back or a tap on the same tab pops it.
                    // commitAllowingStateLoss avoids an exception if state was already saved.
                    val fragment = DialerFragment()
                    supportFragmentManager.beginTransaction()
                        .replace(R.id.activity_main_coordinator, fragment)
                        .addToBackStack("")
                        .commitAllowingStateLoss()
                    setupDialerToolbar()
                }
                "CONTACTS" -> // Launch an Activity to create an individual or group contact
                    if (IMHelper.isGroupContactsEnabled()) {
                        log.user("Clicked 'Add Contact' button")
                        showContactOptionDialog()
                    } else {
                        log.user("Clicked 'Add Contact' button")
                        showAddContactScreen()
                    }
            }
        }
    }

    /**
     * Both buttons dismiss the dialog after starting their screen; the dialog is created before
     * the listeners so they can refer to it.
     */
    private fun showContactOptionDialog() {
        val dialogView: View =
            LayoutInflater.from(this).inflate(R.layout.dialog_contact_options, null)
        val addContactButton = dialogView.findViewById<Button>(R.id.button_add_contact)
        val addGroupContactButton = dialogView.findViewById<Button>(R.id.button_add_group_contact)

        val dialog: AlertDialog = AlertDialog.Builder(this)
            .setTitle(getString(R.string.dialog_contact_type_title))
            .setView(dialogView)
            .create()

        addContactButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                showAddContactScreen()
                dialog.dismiss()
            }
        })

        addGroupContactButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                showAddGroupContactScreen()
                dialog.dismiss()
            }
        })

        dialog.show()
    }

    /**
     * Requires contactsInterface to be set, which happens on CONNECTED. AccountException is handed
     * to its own handle() with this activity.
     */
    private fun showAddContactScreen() {
        try {
            contactsInterface!!.getHelper()
                .handleNewContactPressed(this, accountInterface)
        } catch (e: AccountException) {
            e.handle(this)
        }
    }

    private fun showAddGroupContactScreen() {
        groupContactHelper.startCreateGroupContactActivity()
    }

    /**
     * Binds AppService through Rx. On CONNECTED the order matters: the account is stored and
     * refreshed, helpers are told, the tabs are rebuilt, and only then are the status icon and tab
     * chosen, because setTab and currentTab need the new adapter. The tab is the intent's tab if
     * present, otherwise the saved default if supported, otherwise the branded default.
     */
    private fun appServiceDisposable(): Disposable {
        val bindService: Intent = Intent(this, AppService::class.java)
        return RxServiceConnection.bindToService(
            this, bindService,
            Context.BIND_AUTO_CREATE
        )
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Consumer<RxServiceConnection.ServiceConnectionState> {
                @Throws(Throwable::class)
                override fun accept(state: RxServiceConnection.ServiceConnectionState) {
                    when (state.type()) {
                        RxServiceConnection.ServiceConnectionStateType.CONNECTED -> {
                            val connectedState: ConnectedState = state as ConnectedState
                            val binder: LocalBinderInterface =
                                connectedState.service as LocalBinderInterface
                            val name: ComponentName = connectedState.componentName
                            lifecycleLogger.onServiceConnected(name, connectedState.service)
                            accountInterface = binder.accountInterface
                            // Refreshing settings here means the tab list and status icon built
                            // below use current account data.
                            accountInterface!!.refreshSettings(true)
                            contactsInterface = binder.contactsInterface
                            messageListInterface = binder.messageListInterface
                            loggedInHelper.onServiceConnected(
                                this@MainActivity,
                                accountInterface
                            )
                            log.i("onServiceConnected " + name.shortClassName)
                            mainTabHelper.onServiceConnected(name, connectedState.service, accountInterface)
                            // Every CONNECTED rebuilds the adapter and adds new badge
                            // subscriptions to compositeDisposable.
                            setBottomNavigationAndPager()
                            setToolbarCallManagerStatus()
                            if (selectedTabFromIntent != null) {
                                setTab(selectedTabFromIntent)
                            } else {
                                // Example: if the saved tab is FAXES but the account does not
                                // support it, TabEnum.getDefault picks the tab instead.
                                var defaultTab: TabEnum? = PrimaryUIManager.getDefaultTab()
                                try {
                                    if (defaultTab == null || !defaultTab.isSupported(
                                            accountInterface!!, this@MainActivity
                                        )
                                    ) {
                                        defaultTab = TabEnum.getDefault(
                                            accountInterface!!, this@MainActivity
                                        )
                                        log.d("No (or invalid) saved tab to display, using branded default: " + defaultTab!!.name)
                                    }
                                } catch (e: AccountException) {
                                    log.e(
                                        "Unable to determine whether saved tab " + defaultTab?.name + " is supported; exception ",
                                        e
                                    )
                                }
                                if (defaultTab != null) {
                                    setTab(defaultTab)
                                }
                            }
                            mainTabHelper.checkForCriticalError()
                            mainTabHelper.updateVisibleMailbox(hasWindowFocus(), currentTab())
                            mainTabHelper.notifyUserPresent()
                        }
                        // Clears the three interfaces that came from this binding;
                        // messageListInterface and callManager keep their last values.
                        RxServiceConnection.ServiceConnectionStateType.DISCONNECTED -> {
                            val disconnectedState: DisconnectedState = state as DisconnectedState
                            callsInterface = null
                            accountInterface = null
                            contactsInterface = null
                            lifecycleLogger.onServiceDisconnected(disconnectedState.componentName)
                        }
                    }
                }
            })
    }

    /**
     * Shows a tab. DIALER is handled as the PHONE tab followed by a FAB click that opens the
     * dialer. Other tabs are saved as the default and, once the account is known, selected in the
     * bottom navigation, with the phone fragment moved to its sub-page: PHONE is page 0 with
     * missed calls cleared, INBOX is page 1 with voicemail resumed, FAXES is page 2. Any other tab
     * pauses voicemail.
     */
    private fun setTab(tabToDisplay: TabEnum?) {

        if (tabToDisplay == TabEnum.DIALER) {
            log.i("Navigating to phone tab and then launching dialer")
            setTab(TabEnum.PHONE)
            // performClick goes through onFabClicked, so this is ignored if the FAB was tapped
            // within the last 500 ms.
            findViewById<FloatingActionButton>(R.id.activityMainFab).performClick()
            return
        }

        // The default is saved even when the account is not yet known and the rest of the method
        // is skipped.
        PrimaryUIManager.saveDefaultTab(tabToDisplay)
        if (accountInterface != null) {
            val mainFragmentPagerAdapter: MainFragmentPagerAdapter =
                findViewById<NoSwipePager>(R.id.activityMainViewPager).adapter as MainFragmentPagerAdapter
            // The position comes from the adapter's item list, so it matches the pager built by
            // setBottomNavigationAndPager.
            val position: Int = MainScreenItemsGenerator.getMainItemPositionFromTab(
                tabToDisplay!!,
                mainFragmentPagerAdapter.items
            )
            val bottomNavigation = findViewById<BrandedBottomNavigation>(R.id.bottomNavigation)
            bottomNavigation.currentItem = position

            AnalyticsAgent.logEvent("Tab opened", "Tab", tabToDisplay)
            if (tabToDisplay == TabEnum.SETTINGS) {
                AnalyticsAgent.logEvent("Setting opened settings")
            }

            val fragmentPager: NoSwipePager = findViewById(R.id.activityMainViewPager)
            val adapterMain: MainFragmentPagerAdapter? =
                fragmentPager.adapter as MainFragmentPagerAdapter?
            if (adapterMain != null) {
                val phoneFragment: PhoneFragment? =
                    adapterMain.getFragment(PhoneFragment::class.java)
                if (phoneFragment != null) {
                    if (tabToDisplay == TabEnum.PHONE) {
                        phoneFragment.pauseVoicemailFragment()
                        phoneFragment.clearMissedCalls()
                        phoneFragment.setItem(0)
                    } else if (tabToDisplay == TabEnum.INBOX) {
                        phoneFragment.resumeVoicemailFragment()
                        phoneFragment.setItem(1)
                    } else if (tabToDisplay == TabEnum.FAXES) {
                        phoneFragment.pauseVoicemailFragment()
                        phoneFragment.setItem(2)
                    } else {
                        phoneFragment.pauseVoicemailFragment()
                    }
                }
            }
        }
    }

    /**
     * Starts AppService with an action that asks it to broadcast the current meeting values.
     */
    private fun startMeetingService() {
        val appServiceValues: Intent = Intent(this, AppService::class.java)
        appServiceValues.action = "com.cysadex.cp.Cable_Bahamas_Ltd_5126.meeting.action.BROADCAST_CURRENT_VALUES"
        startService(appServiceValues)
    }

    private fun startVoipService() {
        startService(Intent(this, AppService::class.java))
    }

    /**
     * On each CoS broadcast the tab list is rebuilt, but only once the account is known; before
     * that the CONNECTED handler builds it anyway.
     */
    private fun cosDisposable(): Disposable {
        return RxBroadcastReceiver.toObservable("com.cysadex.cp.Cable_Bahamas_Ltd_5126.COS_CHANGED")
            .map(CosDisposableMapper)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Consumer<Any> {
                @Throws(Throwable::class)
                override fun accept(it: Any) {
                    log.i(
                        "CoS changed, refresh tab list? " + (accountInterface != null)
                    )
                    if (accountInterface != null) {
                        setBottomNavigationAndPager()
                    }
                }
            })
    }

    /**
     * Any value from NoCallsInProgressMapper runs handleMinimizedCall with no call and an inactive
     * state, which stops the timer and hides the bar unless a call pull is on offer.
     */
    private fun noCallDisposable(): Disposable {
        return RxBroadcastReceiver
            .toObservable("com.cysadex.cp.Cable_Bahamas_Ltd_5126.pjsip.NoCallsInProgress")
            .flatMap(NoCallsInProgressMapper)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Consumer<Boolean> {
                @Throws(Throwable::class)
                override fun accept(it: Boolean) {
                    handleMinimizedCall(NO_ACTIVE_CALLS, false)
                }
            })
    }

    /**
     * Shows or hides the return-to-meeting bar from the meeting state and the waiting flag. Both
     * sources start with a value (IDLE and false), so combineLatest emits at once and the bar is
     * rendered on subscription. distinctUntilChanged skips repeated results.
     */
    private fun meetingsDisposable(): Disposable {
        return Observable
            .combineLatest(meetingsStateObservable(), meetingsWaitingObservable(), combine())
            .observeOn(AndroidSchedulers.mainThread())
            .distinctUntilChanged()
            .subscribe(object : Consumer<Boolean> {
                @Throws(Throwable::class)
                override fun accept(it: Boolean) {
                    renderReturnToMeeting(it)
                }
            })
    }

    private fun combine(): BiFunction<MeetingStatus, Boolean, Boolean> {
        // ReturnToCallVisibilityCombiner turns the meeting status and the waiting flag into the
        // single visibility value.
        return ReturnToCallVisibilityCombiner
    }

    /**
     * Reacts to VoIP call status changes with the call id. startWith sits after observeOn, so the
     * id read when this method runs is delivered on the subscribing thread before any later
     * change.
     */
    private fun voipDisposable(): Disposable {
        return voipCallStatusObservable().observeOn(AndroidSchedulers.mainThread())
            .startWith(getCurrentCallId())
            .subscribe(object : Consumer<Int> {
                @Throws(Throwable::class)
                override fun accept(it: Int) {
                    handleMinimizedCall(it, PJSUA.isActiveCall())
                }
            })
    }

    /**
     * Returns the id of the first call in the manager's list, or NO_ACTIVE_CALLS (-1) when there
     * is no manager yet or the list is empty. The first entry is cast to TrackedCall.
     */
    private fun getCurrentCallId(): Int {
        if (callManager != null) {
            if (!callManager!!.getCallList().isEmpty()) {
                val call: TrackedCall = callManager!!.getCallList()[0] as TrackedCall
                return call.getCallId()
            }
        }
        return NO_ACTIVE_CALLS
    }

    /**
     * Starts with IDLE so combineLatest in meetingsDisposable does not wait for the first real
     * status.
     */
    private fun meetingsStateObservable(): Observable<MeetingStatus> {
        return Observable.create(MeetingStateObservable(this))
            .startWith(MeetingStatus.MEETING_STATUS_IDLE)
    }

    /**
     * Starts with false for the same reason as the meeting state stream.
     */
    private fun meetingsWaitingObservable(): Observable<Boolean> {
        return Observable.create(MeetingWaitingObservable(this))
            .startWith(false)
    }

    private fun voipCallStatusObservable(): Observable<Int> {
        return Observable.create(VoipCallStatusObservable)
    }

    /**
     * Each DOING_WORK broadcast is mapped to a list of nullable flags and passed to
     * showOrHideSpinner, which currently only logs it.
     */
    private fun loadingSpinnerDisposable(): Disposable {
        return RxBroadcastReceiver.toObservable("com.cysadex.cp.Cable_Bahamas_Ltd_5126.DOING_WORK")
            .map(WorkItemCategoriesMapper)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Consumer<List<Boolean?>> {
                @Throws(Throwable::class)
                override fun accept(categories: List<Boolean?>) {
                    showOrHideSpinner(categories)
                }
            })
    }

    private fun showOrHideSpinner(categories: List<Boolean?>) {
        log.i(categories)
    }

    /**
     * The call bar is shared by three states, checked in order: an active meeting shows the
     * return-to-meeting text and a click that asks AppService to return to it. Otherwise a call in
     * the manager's list hands drawing to handleMinimizedCall. Otherwise the bar is hidden and its
     * icon and click listener are reset.
     */
    private fun renderReturnToMeeting(inMeeting: Boolean) {
        val inCall = !(callManager == null || callManager!!.getCallList().isEmpty())


        if (inMeeting == true) {
            findViewById<View>(R.id.callAvailableBar).visibility = View.VISIBLE
            findViewById<TextView>(R.id.callTextTop)
                .setText(R.string.return_to_meeting_bar_active_meeting)
            findViewById<TextView>(R.id.callTextBottom)
                .setText(R.string.return_to_meeting_bar_tap_to_return)

            // The meeting logo sits inside an 8 dp padding on a white circle;
            // setPullCallBarIconForCall undoes both.
            setPullCallBarIconForMeeting()

            findViewById<View>(R.id.callAvailableBar)
                .setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View) {
                        // Return to meeting
                        val return_intent: Intent = Intent(this@MainActivity, AppService::class.java)
                            .setAction("com.cysadex.cp.Cable_Bahamas_Ltd_5126.meeting.action.RETURN_TO_MEETING")
                        startService(return_intent)
                    }
                })
        } else if (inCall) {
            findViewById<View>(R.id.callAvailableBar).visibility = View.VISIBLE
            handleMinimizedCall(getCurrentCallId(), PJSUA.isActiveCall())
        } else {
            findViewById<View>(R.id.callAvailableBar).visibility = View.GONE

            setPullCallBarIconForCall()

            findViewById<View>(R.id.callAvailableBar).setOnClickListener(null)
        }
    }

    /**
     * Turns the shared bar icon into the meeting logo.
     */
    private fun setPullCallBarIconForMeeting() {
        findViewById<FrameLayout>(R.id.callLogContactPicContainer)
            .background = ContextCompat.getDrawable(this, R.drawable.circle_white_background)
        findViewById<ImageView>(R.id.callUserIcon).setImageResource(R.drawable.meeting_logo)
        val padding = ViewUtils.dpToPx(this, 8)
        findViewById<ImageView>(R.id.callUserIcon)
            .setPadding(padding, padding, padding, padding)
    }

    /**
     * Resets the shared bar icon to the plain call background with no image and no padding, the
     * state the contact lookup draws into.
     */
    private fun setPullCallBarIconForCall() {
        findViewById<FrameLayout>(R.id.callLogContactPicContainer)
            .background = ContextCompat.getDrawable(this, R.drawable.circle_image_background)
        findViewById<ImageView>(R.id.callUserIcon).setImageDrawable(null)
        findViewById<ImageView>(R.id.callUserIcon).setPadding(0, 0, 0, 0)
    }

    /**
     * With an active call, a bar and the calls interface present, it starts a contact lookup whose
     * result is drawn by updateMinimizedCallDetails. Without an active call it hides the bar
     * unless a call pull is on offer, and stops the timer. If the bar view is absent it only
     * resets the flag and the timer.
     */
    private fun handleMinimizedCall(callId: Int, callIsActive: Boolean) {
        if (callIsActive && findViewById<View>(R.id.callAvailableBar) != null && callsInterface != null) {
            val call: CallsInterface.Call = callsInterface!!.getCall(callId) as CallsInterface.Call
            val contactLookup = BaseContactLookup(
                this,
                MinimizedCallContactDetails(call)
            )
            var name: String? = call.getNameAndNumber().displayName
            // A display name equal to the "number unavailable" text is replaced by null, so the
            // lookup relies on the number alone.
            if (getString(R.string.number_unavailable) == name) {
                name = null
            }
            contactLookup.execute(call.getNameAndNumber().number, name)
            // callMinimized is set after execute returns, and updateMinimizedCallDetails draws
            // only when it is true.
            callMinimized = true
        } else if (findViewById<View>(R.id.callAvailableBar) != null) {
            // The bar also carries the call-pull offer, so it stays visible while
            // callAvailableToPull is true.
            if (!callAvailableToPull) {
                callMinimized = false
                findViewById<View>(R.id.callAvailableBar).visibility = View.GONE
            }
            stopTimer()
        } else {
            callMinimized = false
            stopTimer()
        }
    }

    private fun stopTimer() {
        if (callTimer != null) {
            callTimer!!.stopTimer()
        }
    }

    /**
     * Callback target for the contact lookup; when the details are ready it redraws the
     * minimized-call bar for the call captured here.
     */
    private inner class MinimizedCallContactDetails(private val call: CallsInterface.Call) :
        AbstractContactDetails() {
        override fun updateContactDetails(context: Context) {
            updateMinimizedCallDetails(call, this)
        }
    }

    /**
     * Back closes the innermost layer first: a back-stack entry (the dialer) with the main toolbar
     * and FAB restored, then an open search bar, and only then the default behaviour.
     */
    override fun onBackPressed() {
        val fragmentManager: FragmentManager = supportFragmentManager
        if (fragmentManager.backStackEntryCount > 0) {
            fragmentManager.popBackStack()
            val toolbarShadow: View = findViewById(R.id.toolbarShadow)
            toolbarShadow.visibility = View.GONE
            setUpToolbar()
            val fab = findViewById<FloatingActionButton>(R.id.activityMainFab)
            fab.visibility = View.VISIBLE
        } else if (findViewById<LinearLayout>(R.id.contactsSearchToolbar) != null &&
            findViewById<LinearLayout>(R.id.contactsSearchToolbar).visibility == View.VISIBLE
        ) {
            onSearchBackPressed()
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Restores the main toolbar after the dialer: the profile and status views are shown again,
     * the account placeholder is chosen by whether IM is enabled and signed in, and the logo,
     * title and padding are reset. setSupportActionBar runs first, so the supportActionBar!! calls
     * below have an action bar.
     */
    private fun setUpToolbar() {
        setSupportActionBar(findViewById(R.id.toolbar))
        findViewById<MaxToolbar>(R.id.toolbar)
            .findViewById<View>(R.id.profileInToolbarPlaceholderButton)
            .visibility = View.VISIBLE
        findViewById<MaxToolbar>(R.id.toolbar)
            .findViewById<View>(R.id.mainToolbarStatusIcon)
            .visibility = View.VISIBLE
        findViewById<MaxToolbar>(R.id.toolbar)
            .findViewById<View>(R.id.profileInToolbarButton)
            .visibility = View.VISIBLE

        val signedInImIsEnabled: Boolean = IMHelper.isEnabled && IMHelper.isEnabledAndSignedIn()

        findViewById<ImageView>(R.id.profileInToolbarPlaceholderButton).setBackgroundResource(
            if (signedInImIsEnabled) R.drawable.ic_account_circle_black_36dp else R.drawable.shape
        )
        // mutate() gives this view its own drawable state, so tinting it with
        // BRAND_ICON_TINT_INVERT does not change other users of the same resource.
        val d: Drawable = DrawableCompat.wrap(
            findViewById<ImageView>(R.id.profileInToolbarPlaceholderButton).background
        ).mutate()
        DrawableCompat.setTint(d, ContextCompat.getColor(this, R.color.BRAND_ICON_TINT_INVERT))

        supportActionBar!!.setDisplayShowHomeEnabled(true)
        supportActionBar!!.setLogo(R.drawable.in_app_logo)
        supportActionBar!!.setDisplayUseLogoEnabled(true)
        findViewById<MaxToolbar>(R.id.toolbar)
            .setTitle(R.string.label_application)
        // Removes the back arrow that setupDialerToolbar installs.
        findViewById<MaxToolbar>(R.id.toolbar).navigationIcon = null
        findViewById<MaxToolbar>(R.id.toolbar)
            .setTitleMargin(ViewUtils.dpToPx(this, 11), 0, 0, 0)
        findViewById<MaxToolbar>(R.id.toolbar)
            .setPadding(ViewUtils.dpToPx(this, 16), 0, 0, 0)
    }

    /**
     * Switches the toolbar to dialer mode: title, no logo, profile and status views hidden, a back
     * arrow that runs onBackPressed to pop the dialer, the shadow shown and the FAB hidden.
     * setUpToolbar reverses it.
     */
    private fun setupDialerToolbar() {
        findViewById<MaxToolbar>(R.id.toolbar)
            .setTitle(R.string.dialer_toolbar_title)
        findViewById<MaxToolbar>(R.id.toolbar).logo = null
        findViewById<MaxToolbar>(R.id.toolbar)
            .findViewById<View>(R.id.profileInToolbarPlaceholderButton)
            .visibility = View.GONE
        findViewById<MaxToolbar>(R.id.toolbar)
            .findViewById<View>(R.id.mainToolbarStatusIcon)
            .visibility = View.GONE
        findViewById<MaxToolbar>(R.id.toolbar)
            .findViewById<View>(R.id.profileInToolbarButton)
            .visibility = View.GONE
        findViewById<MaxToolbar>(R.id.toolbar)
            .setNavigationIcon(R.drawable.ic_arrow_back_white_24dp)
        findViewById<MaxToolbar>(R.id.toolbar)
            .setPadding(0, 0, ViewUtils.dpToPx(this, 12), 0)
        findViewById<MaxToolbar>(R.id.toolbar)
            .setNavigationOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    onBackPressed()
                }
            })
        val toolbarShadow: View = findViewById(R.id.toolbarShadow)
        toolbarShadow.visibility = View.VISIBLE
        val fab = findViewById<FloatingActionButton>(R.id.activityMainFab)
        fab.visibility = View.GONE
    }

    /**
     * TabId takes priority over TabIdToFocus, and both are cast to TabEnum. With neither extra
     * present, the previously recorded tab is kept.
     */
    private fun initialViewSetup(intent: Intent) {
        if (intent.hasExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.TabId")) {
            val selectedTabItemEnum: TabEnum =
                intent.getSerializableExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.TabId") as TabEnum
            log.i("Tab to open $selectedTabItemEnum retrieved from intent extras")
            selectedTabFromIntent = selectedTabItemEnum
        } else if (intent.hasExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.TabIdToFocus")) {
            val selectedTabItemEnum: TabEnum =
                intent.getSerializableExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.TabIdToFocus") as TabEnum
            log.i("Tab to focus $selectedTabItemEnum retrieved from intent extras")
            selectedTabFromIntent = selectedTabItemEnum
        }
    }

    /**
     * Shows the avatar stored under avatarPath. The "noAvatarPath" default stands for no avatar
     * and shows the placeholder. Any other value is loaded from that file with Picasso into the
     * round button. The preference stream emits the current value on subscription and again on
     * each change, and distinctUntilChanged skips repeats.
     */
    private fun avatarDisposable(): Disposable {
        return rxPreferences.getString("avatarPath", "noAvatarPath")
            .asObservable()
            .distinctUntilChanged()
            .subscribe(object : Consumer<String> {
                @Throws(Throwable::class)
                override fun accept(avatarPath: String) {
                    if ("noAvatarPath" == avatarPath) {
                        // display default icon
                        findViewById<CircleImageView>(R.id.profileInToolbarButton).visibility =
                            View.GONE
                        findViewById<ImageView>(R.id.profileInToolbarPlaceholderButton).visibility =
                            View.VISIBLE
                    } else {
                        // display avatar

                        // display button while loading avatar
                        findViewById<CircleImageView>(R.id.profileInToolbarButton).visibility =
                            View.VISIBLE

                        // load avatar
                        Picasso.get().load(File(avatarPath))
                            .into(findViewById<CircleImageView>(R.id.profileInToolbarButton))
                    }
                }
            })
    }

    /**
     * Sets the view pager and bottom nav view and the cached items
     */
    private fun setBottomNavigationAndPager() {
        val items: List<MainScreenItem> = MainScreenItemsGenerator.generateItems(
            accountInterface,
            this
        )
        // The rating flow is told which features are offered, based on the same list.
        RatingFragmentManager.setAvailableFeatures(items)
        val n: Int = items.size
        for (i in 0 until n) {
            if (items[i].itemId == "PHONE_INBOX_FAXES_CALLLOG") {
                phoneItemPosition = i
            } else if (items[i].itemId == "CHAT") {
                chatItemPosition = i
            }
        }

        // A new adapter is created on every call, replacing the fragments of the previous list.
        val adapterMain = MainFragmentPagerAdapter(supportFragmentManager)
        adapterMain.addItems(items)
        findViewById<NoSwipePager>(R.id.activityMainViewPager).adapter = adapterMain
        // With a limit of 4, up to four pages on each side stay alive. Paging is turned off, so
        // only the bottom navigation changes pages.
        findViewById<NoSwipePager>(R.id.activityMainViewPager).offscreenPageLimit = 4
        findViewById<NoSwipePager>(R.id.activityMainViewPager).setPagingEnabled(false)

        // With zero or one item the bar is hidden, and neither the tab listener nor the chat badge
        // is set up.
        if (items.size <= 1) {
            findViewById<BrandedBottomNavigation>(R.id.bottomNavigation).visibility =
                View.GONE
        } else {
            findViewById<BrandedBottomNavigation>(R.id.bottomNavigation).visibility =
                View.VISIBLE
            findViewById<BrandedBottomNavigation>(R.id.bottomNavigation).removeAllItems()
            findViewById<BrandedBottomNavigation>(R.id.bottomNavigation).addItems(
                MainScreenItemsGenerator.mapToBottomNavigationItems(items)
            )
            findViewById<BrandedBottomNavigation>(R.id.bottomNavigation).setOnTabSelectedListener(
                object : AHBottomNavigation.OnTabSelectedListener {
                    // A new tab moves the pager, closes search and the dialer, updates the FAB,
                    // favourites, saved tab, rating icon and phone fragment. Reselecting the
                    // current tab only pops the dialer if it is open.
                    override fun onTabSelected(position: Int, wasSelected: Boolean): Boolean {
                        log.user(
                            "Clicked Bottom Nav button '",
                            findViewById<BrandedBottomNavigation>(R.id.bottomNavigation).getItem(
                                position
                            )
                                .getTitle(applicationContext),
                            "'", if (wasSelected) ", was already selected" else ""
                        )

                        if (!wasSelected) {
                            val search: ImageView = findViewById(R.id.toolbarSearch)
                            // The search icon shows only on the first position, whichever item
                            // that is.
                            search.visibility = if (position == 0) View.VISIBLE else View.GONE
                            findViewById<NoSwipePager>(R.id.activityMainViewPager).setCurrentItem(
                                position,
                                false
                            )

                            hideSearchToolbar()
                            handleFab()
                            setFavoritesVisible(true)
                            val tab: TabEnum? = currentTab()
                            PrimaryUIManager.saveDefaultTab(tab)
                            AnalyticsAgent.logEvent("Tab opened", "Tab", tab)
                            if (supportFragmentManager.backStackEntryCount > 0) {
                                supportFragmentManager.popBackStack()
                                setUpToolbar()
                            }
                            if (notificationChecker != null) {
                                setRatingIconVisibility(findViewById<ImageView>(R.id.toolbarRating))
                            }

                            val phoneFragment: PhoneFragment? =
                                adapterMain.getFragment(PhoneFragment::class.java)
                            if (phoneFragment != null) {
                                // Opening the phone tab resumes voicemail silently, clears missed
                                // calls and refreshes the logs; any other tab pauses voicemail.
                                if (tab == TabEnum.PHONE) {
                                    phoneFragment.resumeVoicemailFragmentSilent()
                                    phoneFragment.clearMissedCalls()
                                    phoneFragment.refreshCallLogs()
                                } else {
                                    phoneFragment.pauseVoicemailFragment()
                                }
                            }
                        }

                        // A second tap on the current tab closes the dialer and restores the main
                        // toolbar and FAB.
                        if (wasSelected) {
                            val fragmentManager: FragmentManager = supportFragmentManager
                            if (fragmentManager.backStackEntryCount > 0) {
                                supportFragmentManager.popBackStack()
                                setUpToolbar()
                                val toolbarShadow: View = findViewById(R.id.toolbarShadow)
                                toolbarShadow.visibility = View.GONE
                                handleFab()
                            }
                        }
                        return true
                    }
                })

            // display badge
            val sqlBrite: SqlBrite = SqlBrite.Builder().build()
            val briteContentResolver: BriteContentResolver =
                sqlBrite.wrapContentProvider(contentResolver, Schedulers.io())

            if (IMHelper.isEnabledAndSignedIn()) {
                compositeDisposable.add(
                    briteContentResolver
                        .createQuery(
                            IMProvider.CHAT_LIST_CONTENT_URI, arrayOf("count"),
                            "count<>0", null, null, false
                        )
                        .flatMap(QueryCountMapper)
                        .distinctUntilChanged()
                        .filter(object : Predicate<Int> {
                            override fun test(it: Int): Boolean {
                                return chatItemPosition != -1
                            }
                        })
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(object : Consumer<Int> {
                            @Throws(Throwable::class)
                            override fun accept(it: Int) {
                                log.i("updated badges")
                                if (it != 0) {
                                    findViewById<BrandedBottomNavigation>(R.id.bottomNavigation).setNotification(
                                        it.toString(),
                                        chatItemPosition
                                    )
                                } else {
                                    findViewById<BrandedBottomNavigation>(R.id.bottomNavigation).setNotification(
                                        "",
                                        chatItemPosition
                                    )
                                }
                            }
                        }, object : Consumer<Throwable> {
                            @Throws(Throwable::class)
                            override fun accept(throwable: Throwable) {
                                handleError(throwable)
                            }
                        })
                )
            }
        }

        // Display badge based on 2 sec timer
        compositeDisposable.add(
            Observable.interval(2, TimeUnit.SECONDS, Schedulers.computation())
                .flatMap {
                    Observable.just(
                        TabEnum.INBOX.getBadgeNumberChanger(
                            this, messageListInterface!!
                        ).badgeCount
                    )
                }
                .flatMap { it ->
                    Observable.just(
                        it +
                                TabEnum.CALLLOG.getBadgeNumberChanger(
                                    this, messageListInterface!!
                                )
                                    .badgeCount
                    )
                }
                .distinctUntilChanged()
                .filter(object : Predicate<Int> {
                    override fun test(it: Int): Boolean {
                        return phoneItemPosition != -1
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Consumer<Int> {
                    @Throws(Throwable::class)
                    override fun accept(it: Int) {
                        findViewById<BrandedBottomNavigation>(R.id.bottomNavigation).setNotification(
                            if (it == 0) "" else it.toString(), phoneItemPosition
                        )
                    }
                }, object : Consumer<Throwable> {
                    @Throws(Throwable::class)
                    override fun accept(throwable: Throwable) {
                        handleError(throwable)
                    }
                })
        )

        // The FAB depends on the item shown, which may have changed with the new list.
        handleFab()
    }

    /**
     * Public entry that refreshes the toolbar rating icon.
     */
    fun setRatingIconVisibility() {
        setRatingIconVisibility(findViewById<ImageView>(R.id.toolbarRating))
    }

    /**
     * Shows the icon only when the checker says so; without a checker the current visibility is
     * left unchanged.
     */
    private fun setRatingIconVisibility(ratingIcon: ImageView) {
        if (notificationChecker != null) {
            ratingIcon.visibility =
                if (notificationChecker!!.showRatingIcon() == true) View.VISIBLE
                else View.GONE
        }
    }

    private fun handleError(throwable: Throwable) {
        log.exception("Error: ", throwable)
    }

    /**
     * Sets the FAB and the toolbar shadow for the current item. No item or MEETINGS hides the FAB
     * and shows the shadow. The phone item gets the dialer icon, depends on calling being
     * possible, and has no shadow. CONTACTS and CHAT show the shadow, and CHAT shows the FAB only
     * while IM is signed in. Any other id keeps the previous icon with the FAB visible.
     */
    private fun handleFab() {
        val item = currentItem()
        if (item != null && item.itemId != "MEETINGS") {
            findViewById<FloatingActionButton>(R.id.activityMainFab).visibility = View.VISIBLE
            when (item.itemId) {
                "PHONE_INBOX_FAXES_CALLLOG" -> {
                    findViewById<FloatingActionButton>(R.id.activityMainFab)
                        .setImageResource(R.drawable.dialer)
                    findViewById<FloatingActionButton>(R.id.activityMainFab)
                        .contentDescription = getString(R.string.main_fab_phone)
                    setupDialerFabVisibility()
                    val toolbarShadow: View = findViewById(R.id.toolbarShadow)
                    toolbarShadow.visibility = View.GONE
                }
                "CONTACTS" -> {
                    findViewById<FloatingActionButton>(R.id.activityMainFab)
                        .setImageResource(R.drawable.contacts)
                    findViewById<FloatingActionButton>(R.id.activityMainFab)
                        .contentDescription = getString(R.string.main_fab_add_new_contact)
                    val toolbarShadow: View = findViewById(R.id.toolbarShadow)
                    toolbarShadow.visibility = View.VISIBLE
                }
                "CHAT" -> {
                    findViewById<FloatingActionButton>(R.id.activityMainFab)
                        .setImageResource(R.drawable.chat)
                    findViewById<FloatingActionButton>(R.id.activityMainFab)
                        .contentDescription = getString(R.string.main_fab_message)
                    val toolbarShadow: View = findViewById(R.id.toolbarShadow)
                    toolbarShadow.visibility = View.VISIBLE
                    findViewById<FloatingActionButton>(R.id.activityMainFab).setVisibility(
                        if (IMHelper.isEnabledAndSignedIn()) View.VISIBLE else View.GONE
                    )
                }
            }
        } else {
            findViewById<FloatingActionButton>(R.id.activityMainFab).visibility = View.GONE
            val toolbarShadow: View = findViewById(R.id.toolbarShadow)
            toolbarShadow.visibility = View.VISIBLE
        }
    }

    /**
     * Calling counts as impossible when the account is unknown or its check throws. show() and
     * hide() animate the change instead of setting visibility.
     */
    private fun setupDialerFabVisibility() {
        var callingPossible: Boolean
        callingPossible = false
        try {
            if (accountInterface == null) {
                callingPossible = false
            } else {
                callingPossible = accountInterface!!.isCallingPossible()
            }
        } catch (e: AccountException) {
            log.i("Can not get account")
        }

        if (callingPossible) {
            findViewById<FloatingActionButton>(R.id.activityMainFab).show()
        } else {
            findViewById<FloatingActionButton>(R.id.activityMainFab).hide()
        }
    }

    /**
     * Returns the item of the page shown, or null when there is no pager view or no adapter yet.
     * The adapter exists only after the first CONNECTED.
     */
    private fun currentItem(): MainScreenItem? {
        val fragmentPager: NoSwipePager? = findViewById(R.id.activityMainViewPager)
        // The pager may not exist yet.
        if (fragmentPager == null) {
            return null
        }
        return if (findViewById<NoSwipePager>(R.id.activityMainViewPager).adapter != null) {
            (findViewById<NoSwipePager>(R.id.activityMainViewPager).adapter as MainFragmentPagerAdapter)
                .getMainScreenItem(findViewById<NoSwipePager>(R.id.activityMainViewPager).getCurrentItem())
        } else {
            null
        }
    }

    /**
     * Null whenever currentItem is null, which several callers pass on unchanged.
     */
    private fun currentTab(): TabEnum? {
        val item = currentItem()
        return if (item != null) item.tabEnum else null
    }

    /**
     * Always shows the bottom navigation and FAB again, even when they had been hidden for other
     * reasons. Clearing the field changes the text, so searchDisposable publishes an empty query
     * 300 ms later.
     */
    private fun hideSearchToolbar() {
        val bottomNavigation = findViewById<BrandedBottomNavigation>(R.id.bottomNavigation)
        bottomNavigation.visibility = View.VISIBLE
        val fab = findViewById<FloatingActionButton>(R.id.activityMainFab)
        fab.visibility = View.VISIBLE
        val searchToolbar: LinearLayout = findViewById(R.id.contactsSearchToolbar)
        searchToolbar.visibility = View.GONE
        findViewById<EditText>(R.id.contactsSearchEditText).text.clear()
    }

    /**
     * Opens settings from either profile button.
     */
    fun onViewClicked() {
        log.user("Clicked toolbar button to open Settings")
        startActivity(Intent(this, SettingsActivity::class.java))
    }

    companion object {
        /**
         * Shared logger, also used by the nested classes and receivers.
         */
        val log = Logger(MainActivity::class.java)
        @JvmField
        val DEFAULT_SMS_REQ: Int = 1
        private val RESUME_DEFAULT_SMS: Int = 3

        // Call id used when there is no active call
        private val NO_ACTIVE_CALLS = -1

        // Check if a dialog was opened from a notification
        private val RATING_DIALOG_OPENED_FROM_NOTIF: String = "ratingDialogOpenedFromNotif"

    }

    /**
     * Called by CallPullStatusTracker. The work runs on the UI thread because it touches views.
     * The pull offer appears only with exactly one connected call that has call-jump status; for
     * example, two connected calls, or one without status, hide the bar and clear
     * callAvailableToPull.
     */
    override fun update(observable: java.util.Observable, data: Any) {
        if (data is AccountCallsInfo) {
            runOnUiThread(object : Runnable {
                override fun run() {
                    if (data.numberOfConnectedCalls == 1) {
                        val callStatusForCallJump = data.callStatusForCallJump
                        if (callStatusForCallJump != null) {
                            // The lookup result is drawn by updatePullCallDetails through
                            // PullCallContactDetails; the flag set next lets that method proceed.
                            BaseContactLookup(
                                this@MainActivity, PullCallContactDetails(data)
                            ).execute(callStatusForCallJump.remoteNumber, callStatusForCallJump.remoteName)
                            callAvailableToPull = true
                        } else {
                            callAvailableToPull = false
                            findViewById<View>(R.id.callAvailableBar).visibility = View.GONE
                        }
                    } else {
                        callAvailableToPull = false
                        findViewById<View>(R.id.callAvailableBar).visibility = View.GONE
                    }
                }
            })
        }
    }

    /**
     * Callback target for the call-pull contact lookup; it carries the AccountCallsInfo that the
     * click handler later checks and pulls.
     */
    private inner class PullCallContactDetails(private val accountCallsInfo: AccountCallsInfo) :
        AbstractContactDetails() {
        override fun updateContactDetails(context: Context) {
            updatePullCallDetails(accountCallsInfo, this)
        }
    }

    /**
     * Draws the minimized-call bar: the "calling" text, replaced by the timer, which is restarted
     * from the call's connect time. The contact name goes in the top line, and initials are
     * derived from that top-line text, so they follow whatever ViewContactDetails wrote. Tapping
     * returns to the current call.
     */
    private fun updateMinimizedCallDetails(
        call: CallsInterface.Call,
        contactDetails: MinimizedCallContactDetails?
    ) {
        if (callMinimized) {
            findViewById<TextView>(R.id.callTextBottom)
                .setText(R.string.call_status_calling)
            // The first render creates the timer; later renders stop it and start it again, so
            // only one timer writes into callTextBottom.
            if (callTimer == null) {
                callTimer = CallTimer(findViewById(R.id.callTextBottom))
                callTimer!!.startTimer(call.getConnectTime())
            } else {
                callTimer!!.stopTimer()
                callTimer!!.startTimer(call.getConnectTime())
            }
            findViewById<View>(R.id.callAvailableBar).visibility = View.VISIBLE

            setPullCallBarIconForCall()

            ViewContactDetails.updateContactDetails(
                this,
                contactDetails!!,
                -1,
                findViewById(R.id.callTextTop),
                findViewById(R.id.callUserIcon),
                null,
                findViewById(R.id.callInitials),
                contactImageLoader,
                true
            )
            findViewById<TextView>(R.id.callInitials).text =
                Utils.initialsFromName(findViewById<TextView>(R.id.callTextTop)
                    .text.toString())

            findViewById<View>(R.id.callAvailableBar)
                .setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View) {
                        PrimaryUIManager.returnToCurrentCall(this@MainActivity)
                    }
                })
        }
    }

    /**
     * Draws the call-pull offer. The prompt goes in the top line and the remote contact in the
     * bottom line, the reverse of the minimized-call layout. The click checks again that the pull
     * is still available before pulling, since the offer can go stale between drawing and tapping.
     */
    private fun updatePullCallDetails(
        accountCallsInfo: AccountCallsInfo,
        contactDetails: PullCallContactDetails?
    ) {
        if (contactDetails != null && callAvailableToPull) {
            findViewById<View>(R.id.callAvailableBar).visibility = View.VISIBLE
            findViewById<TextView>(R.id.callTextTop)
                .setText(R.string.pull_to_call_text)

            ViewContactDetails.updateContactDetails(
                this,
                contactDetails,
                -1,
                findViewById(R.id.callTextBottom),
                findViewById(R.id.callUserIcon),
                null,
                findViewById(R.id.callInitials),
                contactImageLoader,
                true
            )
            findViewById<TextView>(R.id.callInitials).text =
                Utils.initialsFromName(findViewById<TextView>(R.id.callTextBottom)
                    .text.toString())

            setPullCallBarIconForCall()

            findViewById<View>(R.id.callAvailableBar)
                .setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View) {
                        if (callPullStatusTracker.isCallPullCurrentlyAvailable(accountCallsInfo)) {
                            PrimaryUIManager.pullCall(
                                this@MainActivity,
                                accountCallsInfo.callStatusForCallJump
                            )
                        }
                    }
                })
        }
    }

    /**
     * Pulses only a visible status icon. Alpha goes from 0.4 to 1 over 1200 ms and back,
     * endlessly. An animation already running is not restarted, and pulse=false clears it.
     */
    private fun pulseStatusIcon(pulse: Boolean) {
        if (findViewById<ImageView>(R.id.mainToolbarStatusIcon).visibility == View.VISIBLE) {
            if (pulse && findViewById<ImageView>(R.id.mainToolbarStatusIcon).animation == null) {
                val anim: Animation = AlphaAnimation(0.4f, 1f)
                anim.duration = 1200
                anim.interpolator = AccelerateDecelerateInterpolator()
                anim.repeatCount = Animation.INFINITE
                anim.repeatMode = Animation.REVERSE

                findViewById<ImageView>(R.id.mainToolbarStatusIcon).startAnimation(anim)
            } else if (!pulse) {
                findViewById<ImageView>(R.id.mainToolbarStatusIcon).clearAnimation()
            }
        }
    }

    /**
     * Restored in onCreate and refreshed in onSaveInstanceState; onResume skips the notification
     * rating dialog while it is true.
     */
    private var dialogOpenedFromNotification: Boolean = false

    /**
     * On a dismissal broadcast with the matching action, it refreshes the toolbar rating icon from
     * the notification checker.
     */
    private val ratingIconBroadcastReceiver = object : MaxBroadcastReceiver(
        "com.cysadex.cp.Cable_Bahamas_Ltd_5126.rating.action.RATING_ICON_DISMISSAL"
    ) {
        override fun onReceive(context: Context, intent: Intent) {
            log.d("Rating Icon Broadcast Received")
            if (action == intent.action) {
                log.i("Received Never Again broadcast")
                setRatingIconVisibility(findViewById<ImageView>(R.id.toolbarRating))
            }
        }
    }
    /**
     * Bound on every onResume. It stores the notification checker, engine context, calls interface
     * and call manager, and updates the rating icon.
     */
    private val mServiceConnection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            val binder = (service as? LocalBinderInterface)!!
            notificationChecker = binder.notificationChecker
            context = binder.engineContextInterface
            callsInterface = binder.callsInterface
            if (context != null) {
                callManager = context!!.callManager
            }
            if (notificationChecker != null) {
                notificationChecker!!.notifyOfUse(NotificationChecker.UseLocation.MAIN_ACTIVITY)
                setRatingIconVisibility(findViewById<ImageView>(R.id.toolbarRating))
            }
            // addAll makes the size non-zero at once, and the CONNECTED handler adds more, so
            // later reconnections skip this block and the streams are started once per activity
            // instance.
            if (compositeDisposable.size() == 0) {
                compositeDisposable.addAll(
                    appServiceDisposable(),
                    avatarDisposable(),
                    cosDisposable(),
                    noCallDisposable(),
                    meetingsDisposable(),
                    loadingSpinnerDisposable(),
                    searchDisposable(),
                    voipDisposable()
                )
            }
        }

        // Only the checker is cleared; the other references stay until the next connection
        // replaces them.
        override fun onServiceDisconnected(name: ComponentName) {
            notificationChecker = null
        }
    }
    /**
     * Bound in onResume only when a rating dialog is shown from a notification.
     */
    private val notifInteractionConnection: ServiceConnection =
        NotifInteractionConnection()
}
