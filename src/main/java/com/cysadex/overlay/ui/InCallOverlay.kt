/*
 * Draws a full-screen in-call window that shows a small handle, a vertical bar of call actions, a
 * favourites list inside that bar, or a simple message banner. The window is not touchable, so
 * input reaches it through a Glass delegate instead. Repository LiveData streams copy phone
 * number, contact, call count and per-row enabled states into fields, and an uplift-state
 * subscription drives the banner and the handle. Expand, collapse and the favourites switch are
 * chains of animation steps, each started from the previous step's end listener, and one shared
 * counter marks a running chain. Uplift updates and handle hides that arrive during a chain are
 * stored and replayed when an expand or collapse finishes, and action buttons run their action
 * only after the collapse ends.
 */
package com.cysadex.overlay.ui

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.PixelFormat
import android.graphics.Point
import android.graphics.Rect
import android.provider.Settings
import android.util.Property
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.View.GONE
import android.view.View.INVISIBLE
import android.view.WindowManager
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView

import com.cysadex.analytics.AnalyticsAgent
import com.cysadex.call.frontend.AddCallActivity
import com.cysadex.common.MailboxId
import com.cysadex.common.ToastDisplayer
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R
import com.cysadex.global.frontend.TabEnum
import com.cysadex.im.frontend.IMConversationHelper
import com.cysadex.main.ui.MainActivity
import com.cysadex.overlay.InCallOverlayRepository
import com.cysadex.overlay.NativeUpliftState
import com.cysadex.overlay.OverlayFavouriteUiModel
import com.cysadex.overlay.OverlayFavouritesViewModel
import com.cysadex.overlay.OverlayMeetingUplift
import com.cysadex.overlay.OverlayUtils
import com.cysadex.overlay.drag.FavouriteDragDelegate

import java.util.concurrent.atomic.AtomicInteger

import kotlin.math.roundToInt

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/*
 *  This class creates the in call overlay and handles UI interaction
 */
class InCallOverlay(context : Context): BaseOverlay(context, R.layout.overlay_layout, Gravity.TOP or Gravity.START), KoinComponent {

    /**
     * Durations in milliseconds for the animation steps below. The bar grows and shrinks over 350
     * ms, and collapse hides the bar contents in 10 ms so they disappear almost at once before the
     * bar shrinks.
     */
    companion object {
        private const val DURATION_EXPAND_OVERLAY_BAR_MS = 350L
        private const val DURATION_SHRINK_OVERLAY_BAR_MS = 350L
        private const val DURATION_FADE_IN_OVERLAY_BAR_MS = 400L
        private const val DURATION_FADE_OUT_OVERLAY_BAR_MS = 400L
        private const val DURATION_SHOW_BAR_CONTENTS_MS = 50L
        private const val DURATION_HIDE_BAR_CONTENTS_MS = 10L
        private const val DURATION_SHOW_HINT_AND_CALL_STATE_MS = 100L
        private const val DURATION_HIDE_HINT_AND_CALL_STATE_MS = 100L
        private const val INITIAL_FADE_LABEL_DURATION_MS = 500L
        private const val INITIAL_FADE_LABEL_DELAY_MS = 1000L
        private const val DURATION_LABEL_FADE_IN_MS = 500L
        private const val DURATION_FADE_IN_FAVS_BAR_MS = 400L
        private const val DURATION_FADE_OUT_FAVS_BAR_MS = 400L
    }

    /**
     * Current step of the expand chain. Each step sets it to 1 through 4 as it starts, and the end
     * of step 4 resets it to 0. canCollapse refuses while it is 1, 2 or 3, and collapse step 2
     * resets a leftover 4 itself.
     */
    private val animatedExpandStep = AtomicInteger(0)
    /**
     * Count of running animation chains. Each expand, collapse, favourites switch and favourites
     * collapse adds one when it starts and removes one in its final end listener. Any non-zero
     * value makes animationInProgress true, which defers uplift updates and handle hiding.
     */
    private val _animationInProgress = AtomicInteger(0)
    /**
     * True from the start of either collapse chain until the end listener of its bar shrink. While
     * it is set, the favourites and show-all buttons ignore clicks.
     */
    private var collapseAnimationInProgress = false
    private val animationInProgress get() = _animationInProgress.get() != 0
    /**
     * Newest uplift state that arrived while an animation ran or while a collapse started by an
     * uplift change was pending. Only the latest value is kept. The end listeners of expand step 4
     * and of both collapse chains clear it and pass it back to updateUpliftState.
     */
    private var updateUpliftStateAfterAnimation: NativeUpliftState? = null
    /**
     * Last uplift state applied by updateUpliftState. Once it is SUCCESS, the subscription below
     * drops every further notification.
     */
    private var upliftState: NativeUpliftState? = null
    /**
     * Labels and rows of supported features only, filled by setupLabelShortcuts and
     * setupRowShortcuts. The animations walk these lists, so rows hidden as unsupported in
     * setupInitialVisibility are never made visible again.
     */
    private lateinit var overlayLabels: MutableList<TextView>
    private lateinit var overlayRows: MutableList<LinearLayout>
    internal lateinit var messageSimpleLayout: FrameLayout
    internal lateinit var messageSimpleText: TextView
    private lateinit var overlayHandle: OverlayHandle
    private lateinit var overlayTint: ImageView
    private lateinit var overlayContentBar: LinearLayout
    private lateinit var overlayContent: View
    /**
     * Screen rectangles captured in expand step 1: the handle's visible bounds and the target
     * bounds of the bar. The shrink animation reuses both, so the bar collapses back towards the
     * handle position recorded when it expanded.
     */
    private var overlayHandleBounds = Rect()
    private var overlayContentBounds = Rect()
    private var expanded = false
    /**
     * Set by hideMinimizedInCallOverlay when it is called during an animation. The bar-shrink end
     * listener of either collapse chain reads it, clears it and hides the handle then.
     */
    private var hideOverlayHandleWhenNextMinimized = false
    /**
     * Read fresh from the default display and logged on every access, so expand step 1 queries the
     * display several times while it builds overlayContentBounds.
     */
    private val displaySize: Point get() {
        val display = windowManager.defaultDisplay
        val size = Point()
        display.getSize(size)
        log.d("Display size: $size")
        return size
    }

    private lateinit var overlayButtonFavourites: ImageView
    private lateinit var overlayButtonMeeting: ImageView
    private lateinit var overlayButtonTransfer: ImageView
    private lateinit var overlayButtonIM: ImageView
    private lateinit var overlayButtonOpenApp: ImageView
    private lateinit var overlayButtonViewAllContacts: ImageView
    private lateinit var overlayLabelFavourites: TextView
    private lateinit var overlayLabelMeeting: TextView
    private lateinit var overlayLabelTransfer: TextView
    private lateinit var overlayLabelIM: TextView
    private lateinit var overlayLabelOpenApp: TextView
    lateinit var overlayLabelViewAllContacts: TextView
    private lateinit var overlayRowFavourites: LinearLayout
    private lateinit var overlayFavouritesDividerBelow: View
    private lateinit var overlayRowMeeting: LinearLayout
    private lateinit var overlayRowTransfer: LinearLayout
    private lateinit var overlayRowIM: LinearLayout
    private lateinit var overlayRowOpenApp: LinearLayout
    private lateinit var overlayRowViewAllContacts: LinearLayout
    private lateinit var overlayShowAllButton: ImageView
    private lateinit var overlayCloseHandle: ImageView
    private lateinit var overlayCallStateLayout: OverlayCallStateLayout
    private lateinit var overlaySlideToAddLayout: LinearLayout
    private lateinit var overlaySlideToAddHelpText: TextView
    private lateinit var overlayFavoritesList: RecyclerView
    private lateinit var overlayFavoritesPlaceholder: TextView
    private lateinit var favoritesAdapter: OverlayFavouritesAdapter
    private lateinit var favouritesViewModel: OverlayFavouritesViewModel
    /**
     * favoritesOverlayShowing selects which collapse chain runs and whether a second connected
     * call sends the bar back to the main rows. animatingToOrFromFavorites blocks collapses and
     * further favourites switches until the running switch ends.
     */
    private var favoritesOverlayShowing = false
    private var animatingToOrFromFavorites = false
    private var numberConnectedCalls: Int? = 0
    private var phoneNumber: String? = null
    private var contactId = 0L
    private var contactName: String? = null

    /**
     * Koin's inject is lazy, but the property initializers below read the repository, so the
     * lookup happens while this object is constructed.
     */
    private val inCallOverlayRepository: InCallOverlayRepository by inject()

    private val liveUpliftState = inCallOverlayRepository.upliftState
    /**
     * The subscription starts during construction, before the init block runs. Null states are
     * skipped, and once SUCCESS has been applied no later state is handled. A state equal to the
     * one already applied is ignored, so repeated notifications never restart the banner or
     * collapse logic.
     */
    private val disposable = liveUpliftState.subscribe { newState ->
        if (newState != null && upliftState != NativeUpliftState.SUCCESS) {
            // Ignore duplicate notifications
            if (newState != upliftState) {
                updateUpliftState(newState)
            }
        }
    }

    /**
     * Finalizer run by the garbage collector. The same subscription is also disposed when destroy
     * runs.
     */
    fun finalize() {
        disposable.dispose()
    }

    /**
     * Each of these observers copies the latest repository value into a field. The button actions
     * read those fields only when they run after a collapse, so they use the values current at
     * that moment.
     */
    private val livePhoneNumberObserver = Observer<String?> { phoneNumber = it }

    private val livePhoneNumber = inCallOverlayRepository.livePhoneNumber

    private val liveContactIdObserver =
        Observer<Long> { contactId = it }

    private val liveContactId = inCallOverlayRepository.liveContactId

    private val liveContactNameObserver =
        Observer<String?> { contactName = it }

    private val liveContactName = inCallOverlayRepository.liveContactName

    /**
     * When a second call connects while the favourites list is shown, the bar switches back to the
     * main rows before the new count is stored.
     */
    private val liveNumberConnectedCallsObserver = Observer<Int?> {
        if (it == 2 && favoritesOverlayShowing) {
            log.i("2 connected calls while favourites overlay is open, go back to main overlay")
            animateFromFavoritesBar()
        }
        numberConnectedCalls = it
    }

    private val liveNumberConnectedCalls = inCallOverlayRepository.liveNumberConnectedCalls

    private lateinit var liveFavouriteUiModels: LiveData<List<OverlayFavouriteUiModel>>

    private val liveMeetingRowState = inCallOverlayRepository.liveMeetingRowState
    /**
     * Row states start as ENABLED, so each observer restyles its row only when the repository
     * reports a different state. A first value of ENABLED changes nothing.
     */
    private var meetingRowState = OverlayRowState.ENABLED

    /**
     * Applies a changed meeting state to the meeting label and button. The stored state also
     * decides, after a click, whether the meeting starts or a toast shows the row's error message.
     */
    private val liveMeetingRowStateObserver = Observer<OverlayRowState> {
        if (meetingRowState != it) {
            meetingRowState = it
            updateOverlayButtonToState(it.isEnabled(), OverlayRow.Meeting)
        }
    }

    private val liveTransferRowState = inCallOverlayRepository.liveTransferRowState
    internal var transferRowState = OverlayRowState.ENABLED

    /**
     * Tracks the transfer row the same way as the meeting row. The field is internal, so other
     * code in the module can read it.
     */
    private val liveTransferRowStateObserver = Observer<OverlayRowState> {
        if (transferRowState != it) {
            transferRowState = it
            updateOverlayButtonToState(transferRowState.isEnabled(), OverlayRow.Transfer)
        }
    }

    private val liveChatRowState = inCallOverlayRepository.liveChatRowState
    private var chatRowState = OverlayRowState.ENABLED

    private val liveChatRowStateObserver = Observer<OverlayRowState> {
        if (chatRowState != it) {
            chatRowState = it
            updateOverlayButtonToState(chatRowState.isEnabled(), OverlayRow.IM)
        }
    }

    private val liveFavouritesRowState = inCallOverlayRepository.liveFavouritesRowState
    private var favouritesRowState = OverlayRowState.ENABLED

    private val liveFavouritesRowStateObserver =
        Observer<OverlayRowState> {
            if (favouritesRowState != it) {
                favouritesRowState = it
                updateOverlayButtonToState(favouritesRowState.isEnabled(), OverlayRow.Favourites)
            }
        }

    /**
     * Refills the favourites adapter on every change. The placeholder shows only when the new list
     * is empty and the favourites list is on screen. Outside favourites mode the list is GONE, so
     * the placeholder stays hidden and animateToFavoritesBarStep2 decides it later.
     */
    private val liveFavouriteUiModelsObserver =
        Observer<List<OverlayFavouriteUiModel>> { newFavouriteUiModels ->
            log.i("Favourites state changed: $newFavouriteUiModels")

            // Repopulate the list
            favoritesAdapter.updateFavouriteUiModels(newFavouriteUiModels)

            // Show/hide the favourites placeholder
            if (newFavouriteUiModels.isEmpty() &&
                overlayFavoritesList.visibility == View.VISIBLE) {
                overlayFavoritesPlaceholder.visibility = View.VISIBLE
            } else {
                overlayFavoritesPlaceholder.visibility = View.GONE
            }
        }

    /**
     * The order matters. Views must be found before the listeners, visibility and shortcut lists
     * use them. The view model and adapter must exist before setupObservers, because
     * observeForever delivers a value the LiveData already holds at once, and the favourites
     * observer uses the adapter and list. The window is added last, through a post to the handler.
     */
    init {
        setupGlassDelegate(OverlayGlassDelegate())
        setupOverlayFavouritesViewModel()
        setupViews()
        setupClickListeners()
        setupInitialVisibility()
        setupOpenAppLabel()
        setupRowShortcuts()
        setupLabelShortcuts()
        setupFavouritesList()
        setupObservers()
        hideStartingMeetingMessage()
        displayOverlay()
    }

    /**
     * Every observer uses observeForever, so none is tied to a lifecycle. removeObservers undoes
     * each one and is called from destroy. The favourites LiveData is taken from the view model
     * here, which is why liveFavouriteUiModels is lateinit.
     */
    private fun setupObservers() {
        livePhoneNumber.observeForever(livePhoneNumberObserver)
        liveContactId.observeForever(liveContactIdObserver)
        liveContactName.observeForever(liveContactNameObserver)
        liveNumberConnectedCalls.observeForever(liveNumberConnectedCallsObserver)
        liveMeetingRowState.observeForever(liveMeetingRowStateObserver)
        liveTransferRowState.observeForever(liveTransferRowStateObserver)
        liveChatRowState.observeForever(liveChatRowStateObserver)
        liveFavouritesRowState.observeForever(liveFavouritesRowStateObserver)
        liveFavouriteUiModels = favouritesViewModel.liveFavouriteUiModels
        liveFavouriteUiModels.observeForever(liveFavouriteUiModelsObserver)
    }

    /**
     * Must mirror setupObservers exactly. It relies on liveFavouriteUiModels having been set
     * there, so calling it before setupObservers would throw for the uninitialized lateinit.
     */
    private fun removeObservers() {
        livePhoneNumber.removeObserver(livePhoneNumberObserver)
        liveContactId.removeObserver(liveContactIdObserver)
        liveContactName.removeObserver(liveContactNameObserver)
        liveNumberConnectedCalls.removeObserver(liveNumberConnectedCallsObserver)
        liveMeetingRowState.removeObserver(liveMeetingRowStateObserver)
        liveTransferRowState.removeObserver(liveTransferRowStateObserver)
        liveChatRowState.removeObserver(liveChatRowStateObserver)
        liveFavouritesRowState.removeObserver(liveFavouritesRowStateObserver)
        liveFavouriteUiModels.removeObserver(liveFavouriteUiModelsObserver)
    }

    // Update the linked label and ImageView of the OverlayRow passed in with an animation.
    // If |isEnabled| is false, the ImageView will be placed at 0.3 alpha. Otherwise, it will be at 1.0 alpha.
    // The linked label background will have a different look based on |isEnabled| too.
    private fun updateOverlayButtonToState(isEnabled: Boolean, overlayRow: OverlayRow) {
        val labelView = labelForOverlayRow(overlayRow)
        val buttonView = buttonForOverlayRow(overlayRow)

        // The background and text colour change at once. Only the button's alpha is animated.
        val backgroundId = if (isEnabled) R.drawable.overlay_label_background else R.drawable.overlay_label_background_disabled
        val labelColor = if (isEnabled) ContextCompat.getColor(context, R.color.overlay_label_text_color) else ContextCompat.getColor(context, R.color.overlay_label_disabled_text)
        labelView.let {
            it.setBackgroundResource(backgroundId)
            it.setTextColor(labelColor)
        }

        // Update the alpha of the image view
        val animatorSet = AnimatorSet()
        // getAnimator treats 0.3 as the collapsed value and 1.0 as the expanded one. Enabling
        // animates 0.3 to 1.0, and disabling animates 1.0 to 0.3, over 100 ms.
        animatorSet.play(getAnimator(isEnabled, buttonView, View.ALPHA, 0.3f, 1.0f))

        val backgroundInteractionDuration = 100L
        animatorSet.duration = backgroundInteractionDuration
        animatorSet.interpolator = AccelerateDecelerateInterpolator()
        animatorSet.start()
    }

    private fun labelForOverlayRow(overlayRow: OverlayRow): TextView {
        // The when is used as an expression over OverlayRow, so the compiler requires a branch for
        // every row. A new row needs an entry here and in buttonForOverlayRow.
        return when(overlayRow) {
            OverlayRow.Favourites -> overlayLabelFavourites
            OverlayRow.Meeting -> overlayLabelMeeting
            OverlayRow.Transfer -> overlayLabelTransfer
            OverlayRow.IM -> overlayLabelIM
            OverlayRow.OpenApp -> overlayLabelOpenApp
            OverlayRow.ViewAllContacts -> overlayLabelViewAllContacts
        }
    }

    private fun buttonForOverlayRow(overlayRow: OverlayRow): ImageView {
        return when(overlayRow) {
            OverlayRow.Favourites -> overlayButtonFavourites
            OverlayRow.Meeting -> overlayButtonMeeting
            OverlayRow.Transfer -> overlayButtonTransfer
            OverlayRow.IM -> overlayButtonIM
            OverlayRow.OpenApp -> overlayButtonOpenApp
            OverlayRow.ViewAllContacts -> overlayButtonViewAllContacts
        }
    }


    /**
     * Constructed directly here. Its favourites LiveData is observed in setupObservers, so this
     * call has to come before that one.
     */
    private fun setupOverlayFavouritesViewModel() {
        favouritesViewModel = OverlayFavouritesViewModel()
    }

    // Get views from the layout
    private fun setupViews() {
        (overlayLayout as? OverlayLayout)!!.setOverlayMaster(this)

        // The handle and the whole layout both recompute the Glass touch area whenever they are
        // laid out again. This keeps the touchable region in step with the view that currently
        // receives input.
        overlayHandle = overlayLayout.findViewById(R.id.overlay_handle)
        // Each relayout of the handle calls updateGlass, so the touchable rectangle follows the
        // handle's new on-screen position.
        overlayHandle.addOnLayoutChangeListener {_, _, _, _, _, _, _, _, _ -> updateGlass()}
        overlayHandle.setOverlay(this)
        overlayContentBar = overlayLayout.findViewById(R.id.overlay_bar)
        overlayTint = overlayLayout.findViewById(R.id.overlay_tint)
        overlayLayout.addOnLayoutChangeListener {_, _, _, _, _, _, _, _, _ -> updateGlass()}
        overlayContent = overlayLayout.findViewById(R.id.overlay_content)
        // The bar contents start GONE. Expand step 1 makes them visible, and the end of either
        // collapse chain hides them again.
        overlayContent.visibility = GONE

        overlayLabelFavourites = overlayLayout.findViewById(R.id.overlay_show_favorites_text)
        overlayLabelMeeting = overlayLayout.findViewById(R.id.overlay_start_meeting_text)
        overlayLabelTransfer = overlayLayout.findViewById(R.id.overlay_transfer_call_text)
        overlayLabelIM = overlayLayout.findViewById(R.id.overlay_send_message_text)
        overlayLabelOpenApp = overlayLayout.findViewById(R.id.overlay_open_app_text)
        overlayLabelViewAllContacts = overlayLayout.findViewById(R.id.overlay_open_contacts_text)

        overlayButtonFavourites = overlayLayout.findViewById(R.id.overlay_show_favorites_button)
        overlayButtonMeeting = overlayLayout.findViewById(R.id.overlay_start_meeting_button)
        overlayButtonTransfer = overlayLayout.findViewById(R.id.overlay_transfer_call_button)
        overlayButtonIM = overlayLayout.findViewById(R.id.overlay_send_message_button)
        overlayButtonOpenApp = overlayLayout.findViewById(R.id.overlay_open_app_button)
        overlayButtonViewAllContacts = overlayLayout.findViewById(R.id.overlay_open_contacts_button)
        overlayShowAllButton = overlayLayout.findViewById(R.id.overlay_show_all_button)

        overlayRowFavourites = overlayLayout.findViewById(R.id.overlay_show_favorites_container)
        overlayFavouritesDividerBelow = overlayLayout.findViewById(R.id.overlay_favorites_divider_below)

        overlayRowMeeting = overlayLayout.findViewById(R.id.overlay_start_meeting_container)
        overlayRowTransfer = overlayLayout.findViewById(R.id.overlay_start_call_transfer_container)
        overlayRowIM = overlayLayout.findViewById(R.id.overlay_send_message_container)
        overlayRowOpenApp = overlayLayout.findViewById(R.id.overlay_open_app_container)
        overlayRowViewAllContacts = overlayLayout.findViewById(R.id.overlay_open_contacts_container)

        overlayCloseHandle = overlayLayout.findViewById(R.id.overlay_close)

        messageSimpleLayout = overlayLayout.findViewById(R.id.overlay_message_simple_frame_layout)
        messageSimpleText = overlayLayout.findViewById(R.id.overlay_message_simple_text)

        overlayCallStateLayout = overlayLayout.findViewById(R.id.overlay_call_state_layout)

        overlaySlideToAddLayout = overlayLayout.findViewById(R.id.overlay_single_call_single_party)
        overlaySlideToAddHelpText = overlayLayout.findViewById(R.id.overlay_slide_to_add_help)

        overlayFavoritesList = overlayLayout.findViewById(R.id.overlay_favorites_list)
        overlayFavoritesPlaceholder = overlayLayout.findViewById(R.id.overlay_favorites_placeholder)
    }

    private fun setupClickListeners() {
        // Each action is wired to both its button and its label, so a tap on either does the same
        // thing.
        overlayButtonFavourites.setOnClickListener { showFavorites() }
        overlayLabelFavourites.setOnClickListener { showFavorites() }
        overlayButtonMeeting.setOnClickListener { startMeeting() }
        overlayLabelMeeting.setOnClickListener { startMeeting() }
        overlayButtonTransfer.setOnClickListener { transferCall() }
        overlayLabelTransfer.setOnClickListener { transferCall() }
        overlayButtonIM.setOnClickListener { openConversation() }
        overlayLabelIM.setOnClickListener { openConversation() }
        overlayButtonOpenApp.setOnClickListener { openApp() }
        overlayLabelOpenApp.setOnClickListener { openApp() }
        overlayShowAllButton.setOnClickListener { showAll() }
        overlayButtonViewAllContacts.setOnClickListener{ showAllContacts() }
        overlayLabelViewAllContacts.setOnClickListener{ showAllContacts() }
        overlayCloseHandle.setOnClickListener {
            log.user("Clicked the close button in the overlay")
            collapse()
        }
        // Taps on the layout itself or on the tint behind the bar request a collapse. collapse
        // ignores them unless the bar is expanded and past expand step 3.
        overlayLayout.setOnClickListener {
            log.user("Clicked outside the overlay")
            collapse()
        }
        overlayTint.setOnClickListener {
            log.user("Clicked outside the overlay")
            collapse()
        }
    }

    /**
     * Favourites-mode views start hidden, and the slide-to-add views use INVISIBLE so they keep
     * their space in the layout. Unsupported features are hidden here once and are left out of the
     * row and label lists, so no animation shows them again.
     */
    private fun setupInitialVisibility() {
        overlayFavouritesDividerBelow.visibility = View.GONE
        overlayShowAllButton.visibility = View.GONE
        overlaySlideToAddLayout.visibility = View.INVISIBLE
        overlaySlideToAddHelpText.visibility = View.INVISIBLE
        overlayFavoritesList.visibility = View.GONE
        overlayFavoritesPlaceholder.visibility = View.GONE

        if (!inCallOverlayRepository.isImSupported()) {
            log.i("IM is not supported, hide IM row")
            overlayRowIM.visibility = GONE
        }
        if (!inCallOverlayRepository.isMeetingUpliftSupported()) {
            log.i("Meeting is not supported, hide meeting row")
            overlayRowMeeting.visibility = GONE
        }
        if (!inCallOverlayRepository.isCallTransferSupported()) {
            log.i("Transfer is not supported, hide transfer row")
            overlayRowTransfer.visibility = GONE
        }
    }

    private fun setupFavouritesList() {
        // The overlay layout is both the adapter's drag delegate and the list's touch handler. It
        // must therefore be an OverlayLayout that also implements FavouriteDragDelegate, or the
        // casts throw.
        favoritesAdapter = OverlayFavouritesAdapter(context, (overlayLayout as? OverlayLayout)!! as FavouriteDragDelegate, this)

        overlayFavoritesList.adapter = favoritesAdapter

        val overlayFavoritesListTouchListener = (overlayLayout as? OverlayLayout)!!
        overlayFavoritesListTouchListener.recyclerView = overlayFavoritesList

        overlayFavoritesList.overScrollMode = View.OVER_SCROLL_NEVER
        overlayFavoritesList.isVerticalFadingEdgeEnabled = true
        // The fade length is given in dp and converted to pixels. With density 2.75, 24 dp becomes
        // 66 px.
        val fadeLengthInDp = 24f
        overlayFavoritesList.setFadingEdgeLength((fadeLengthInDp * context.resources.displayMetrics.density).roundToInt())
    }

    private fun setupOpenAppLabel() {
        // The label text comes from a format string filled with the brand name resource.
        val brandName = context.resources.getString(R.string.BRAND_NAME)
        val openAppString = context.resources.getString(R.string.overlay_open_app, brandName)
        overlayLabelOpenApp.text = openAppString
    }

    // RowShortcuts are a list of all the LinearLayouts that contain the ImageViews onto which we put OnClickListeners
    private fun setupRowShortcuts() {
        // Favourites and Open App rows are always included, and the others only when the
        // repository reports the feature supported, matching setupInitialVisibility. View All
        // Contacts is left out because it appears only in favourites mode.
        overlayRows = mutableListOf(overlayRowFavourites, overlayRowOpenApp)

        if (inCallOverlayRepository.isImSupported()) {
            overlayRows.add(overlayRowIM)
        }
        if (inCallOverlayRepository.isMeetingUpliftSupported()) {
            overlayRows.add(overlayRowMeeting)
        }
        if (inCallOverlayRepository.isCallTransferSupported()) {
            overlayRows.add(overlayRowTransfer)
        }
    }

    // LabelShortcuts are a list of all the TextViews for row labels displayed when the overlay is expanded.
    private fun setupLabelShortcuts() {
        // Built under the same conditions and in the same order as the row list. The first label,
        // Favourites, carries the end listener in expand step 4 and in the return from favourites.
        overlayLabels = mutableListOf(overlayLabelFavourites, overlayLabelOpenApp)

        if (inCallOverlayRepository.isImSupported()) {
            overlayLabels.add(overlayLabelIM)
        }
        if (inCallOverlayRepository.isMeetingUpliftSupported()) {
            overlayLabels.add(overlayLabelMeeting)
        }
        if (inCallOverlayRepository.isCallTransferSupported()) {
            overlayLabels.add(overlayLabelTransfer)
        }
    }

    // Display the overlay
    private fun displayOverlay() {
        // Posted, so the window is added later on the handler's looper rather than inside the
        // constructor.
        handler.post{ addOverlay() }
    }

    private fun addOverlay() {
        // Full-screen window that cannot take focus or touches and is shown over the lock screen.
        // Touches go to whatever lies below. The overlay gets input only through the Glass, whose
        // OverlayGlassDelegate forwards it to overlayLayout.
        val params = WindowManager.LayoutParams(
            WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
            OverlayUtils.getOverlayType(false),
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
                    // Layout ignores touch events
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE or
                    // Overlay can extend beyond the screen
                    WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS or
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED,
            PixelFormat.TRANSLUCENT
        )
        params.gravity = glassGravity
        params.x = 0
        params.y = 0
        // Asks for user portrait orientation while this window is shown.
        params.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT

        windowManager.addView(overlayLayout, params)
    }

    // Show the overlay as expanded from the handle icon
    fun expand() {
        // expanded is set right after the chain starts, so a second call during the animation does
        // nothing. The chain itself takes the animation count.
        if (!expanded) {
            log.user("Expand overlay")

            animatedExpand()
            expanded = true
        }
    }

    // Return to the handle icon layout
    override fun collapse() {
        // Refused while expand steps 1 to 3 run. From step 4 on, while the labels are still fading
        // in, a collapse is allowed, and collapse step 2 releases that step's count.
        if (expanded && canCollapse()) {
            log.i("Collapse overlay")
            collapseInternal()
        }
    }

    /**
     * Step values 1, 2 and 3 block a collapse. The values 0 (idle) and 4 (labels fading in) allow
     * it.
     */
    private fun canCollapse(): Boolean {
        val step = animatedExpandStep.get()
        return !(step == 1 || step == 2 || step == 3)
    }

    /**
     * atAnimationEnd is the action to run once the bar has shrunk, and it defaults to nothing. If
     * a favourites switch is animating, both the collapse and its action are dropped. expanded
     * becomes false as soon as the chain starts, not when it ends.
     */
    private fun collapseInternal(atAnimationEnd: () -> Unit = {}) {
        if (animatingToOrFromFavorites) {
            log.i("Animating to/from favourites overlay, don't collapse.")
            return
        }

        if (expanded) {
            if (favoritesOverlayShowing) {
                log.i("Collapsing overlay from favourites overlay view")
                animatedCollapseFromFavoritesBar(atAnimationEnd)
            } else {
                log.i("Collapsing overlay from main overlay view")
                animatedCollapse(atAnimationEnd)
            }
            expanded = false
        }
    }

    /**
     * FAILED hides the banner and shows the handle, and SUCCESS hides the banner. While the
     * previous state was in progress, the banner is shown with the new state. Otherwise the handle
     * must be hidden first. A running animation stores the state, and an expanded bar stores it
     * and starts a collapse. For example, from a null previous state with the bar expanded, a new
     * state is stored and collapsed away. The collapse end then replays it, hiding the handle and
     * showing the banner.
     */
    private fun updateUpliftState(newState: NativeUpliftState) {
        log.d("updateUpliftState. newState: $newState")

        // Multiple overlay animations cannot be updating the state at the same time.
        // If there is already a pending update, just save off the most recent state.
        if (updateUpliftStateAfterAnimation != null) {
            log.d("Already updating after animation. Save off new state.")
            updateUpliftStateAfterAnimation = newState
            return
        }

        // A null previous state counts as not in progress.
        val upliftInProgress = upliftState?.isInProgress() ?: false

        // We want to show the in-call overlay if we get failure from Uplift,
        // so hide the starting meeting banner message.
        if (newState == NativeUpliftState.FAILED) {
            hideStartingMeetingMessage()
            showMinimizedInCallOverlay()
            OverlayMeetingUplift.setUpliftFailed()
        } else if (newState == NativeUpliftState.SUCCESS) {
            hideStartingMeetingMessage()
            OverlayMeetingUplift.setUpliftSuccess()
        } else if (upliftInProgress) {
            showStartingMeetingMessage(newState)
        } else if (upliftState?.isInProgress() != true) {
            // Starting meeting message not currently shown.
            // We can hide the overlay.
            if (animationInProgress) {
                // The replay happens only in the end listeners of expand step 4 and of the two
                // collapse chains.
                log.d("Animation in progress")
                updateUpliftStateAfterAnimation = newState
                return
            } else if (expanded) {
                log.d("Hide the expanded overlay")
                // Wait for the collapse animation to complete before updating the state again.
                updateUpliftStateAfterAnimation = newState
                collapseInternal()
                return
            } else {
                log.d("Hide minimized overlay")
                hideMinimizedInCallOverlay()
                showStartingMeetingMessage(newState)
            }
        } else {
            showStartingMeetingMessage(newState)
        }

        // Skipped on the deferred paths, so a stored state is compared with the older upliftState
        // when it is replayed.
        upliftState = newState
    }

    /**
     * The analytics event is sent with the row state at click time, whether or not the row is
     * enabled. The meeting starts, or the toast appears, only after the collapse animation ends,
     * using the phone number and contact name last delivered by the observers.
     */
    private fun startMeeting() {
        log.user("Clicked 'Start a Meeting' button")
        raiseAnalyticForButton(OverlayRow.Meeting, meetingRowState)

        collapseInternal {
            if (meetingRowState.isEnabled()) {
                OverlayMeetingUplift.onStartMeetingClicked(phoneNumber, contactName)
            } else {
                ToastDisplayer(context).showToast(meetingRowState.getErrorMessage(OverlayRow.Meeting), Toast.LENGTH_LONG)
            }
        }
    }

    /**
     * TransferCallAction is passed as the collapse's end action and runs once the bar has shrunk.
     */
    private fun transferCall() {
        log.user("Clicked 'Transfer Calls' button")
        raiseAnalyticForButton(OverlayRow.Transfer, transferRowState)

        collapseInternal(TransferCallAction(this))
    }

    /**
     * After the collapse, opens the conversation for the last observed contact id, or shows the
     * chat row's error toast when the row is disabled.
     */
    private fun openConversation() {
        log.user("Clicked 'Send a Message' button")
        raiseAnalyticForButton(OverlayRow.IM, chatRowState)

        collapseInternal {
            if (chatRowState.isEnabled()) {
                IMConversationHelper.showConversationFromOverlay(context, contactId)
            } else {
                ToastDisplayer(context).showToast(chatRowState.getErrorMessage(OverlayRow.IM), Toast.LENGTH_LONG)
            }
        }
    }

    /**
     * An enabled row switches the bar to favourites in place without collapsing. The click is
     * ignored while a favourites switch or a collapse is animating. A disabled row collapses first
     * and then shows the row's error message.
     */
    private fun showFavorites() {
        log.user("Clicked Show Favorites button")
        raiseAnalyticForButton(OverlayRow.Favourites, favouritesRowState)

        if (favouritesRowState.isEnabled()) {
            if (!animatingToOrFromFavorites && !collapseAnimationInProgress) {
                animateToFavoritesBar()
            }
        } else {
            collapseInternal {
                val analyticErrorString = favouritesRowState.getErrorMessage(OverlayRow.Favourites)
                ToastDisplayer(context).showToast(analyticErrorString, Toast.LENGTH_LONG)
            }

        }
    }

    /**
     * Returns from favourites to the main rows, under the same guards as showFavorites.
     */
    private fun showAll() {
        log.user("Clicked Show All button")

        if (!animatingToOrFromFavorites && !collapseAnimationInProgress) {
            animateFromFavoritesBar()
        }
    }

    /**
     * View All Contacts is always logged as enabled. After the collapse it opens the add-call
     * screen on its contacts tab with the current mailbox id. FLAG_ACTIVITY_NEW_TASK is required
     * whenever the starting context is not an activity.
     */
    private fun showAllContacts() {
        log.user("Clicked 'View all Contacts' button")
        raiseAnalyticForButton(OverlayRow.ViewAllContacts, OverlayRowState.ENABLED)

        collapseInternal {
            val intent = Intent(context, AddCallActivity::class.java)
            intent.putExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.MailboxId", MailboxId.get())
            intent.putExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.TabIdToFocus", TabEnum.CONTACTS)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            context.startActivity(intent)
        }
    }

    /**
     * NEW_TASK combined with CLEAR_TASK clears any existing task for the main activity before
     * starting it fresh.
     */
    private fun openApp() {
        log.user("Clicked to Open App")
        raiseAnalyticForButton(OverlayRow.OpenApp, OverlayRowState.ENABLED)

        collapseInternal{
            val intent = Intent(context, MainActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            context.startActivity(intent)
        }
    }

    /**
     * Sends a single event built by the row from its state, so one click gives exactly one
     * analytics event.
     */
    private fun raiseAnalyticForButton(overlayRow: OverlayRow, overlayRowState: OverlayRowState) {
        log.i("Generating analytic for $overlayRow that was clicked in state $overlayRowState")
        AnalyticsAgent.logEvents(listOf(overlayRow.getAnalyticEvent(overlayRowState)))
    }

    /** Expand animation */
    private fun animatedExpand() {
        // IM sign-in status is refreshed on every expand. One count is then taken for the whole
        // four-step chain, and step 4's end listener gives it back.
        inCallOverlayRepository.refreshIsSignedInToIm()
        _animationInProgress.incrementAndGet()

        animatedExpandStep1()
    }

    /**
     * Marks the collapse for the favourites guards and takes one count. The end listener of
     * animatedCollapseStep3 releases both.
     */
    private fun animatedCollapse(atAnimationEnd: () -> Unit) {
        collapseAnimationInProgress = true
        _animationInProgress.incrementAndGet()
        animatedCollapseStep1(atAnimationEnd)
    }

    /**
     * Step 1 hides the handle, shows the empty bar and grows it from the handle towards its final
     * bounds. Step 2 is started from the end listener of the bar animation.
     */
    private fun animatedExpandStep1() {
        log.d("animatedExpandStep1")
        animatedExpandStep.set(1)

        // Begin by hiding all elements, then show them as appropriate for the expand animation.
        overlayHandle.visibility = GONE
        overlayHandle.alpha = 0f
        overlayContent.visibility = View.VISIBLE
        overlayContentBar.visibility = View.VISIBLE
        overlayContentBar.alpha = 1f
        overlayCloseHandle.visibility = INVISIBLE
        overlayRows.forEach { it.visibility = INVISIBLE }
        overlayRowViewAllContacts.visibility = View.GONE
        // Labels cannot be tapped until step 4 ends, so no action starts while the bar is still
        // opening.
        overlayLabels.forEach { it.isClickable = false }

        // Calculate the bounds of the overlay bar before expanding the overlay.
        overlayHandleBounds = Rect()
        overlayHandle.getGlobalVisibleRect(overlayHandleBounds)
        val tbMargin = context.resources.getDimension(R.dimen.overlay_bar_margin_top_and_bottom).toInt()
        val endMargin = context.resources.getDimension(R.dimen.overlay_bar_margin_end).toInt()
        val width = context.resources.getDimension(R.dimen.overlay_bar_width).toInt()
        // The bar is right-aligned. For a 1080 x 1920 display with width 200, top and bottom
        // margins of 40 and an end margin of 16, the rectangle is left 880, top 40, right 1064 and
        // bottom 1880. Only left and top feed the position animation.
        overlayContentBounds = Rect(
            displaySize.x - width,
            tbMargin,
            displaySize.x - endMargin,
            displaySize.y - tbMargin)

        log.i("Display size:   $displaySize")
        log.i("Overlay bounds: $overlayContentBounds")

        // Animate the expansion of the overlay bar.
        animateOverlayBarSizeChange(true, object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                log.d("animatedExpandStep1 ended")
                animatedExpandStep2()
            }
        })
    }

    /**
     * Rows and the close handle fade in over 50 ms. Only the close handle carries the listener,
     * and since all of these fades start together with equal duration, its end moves on to step 3.
     */
    private fun animatedExpandStep2() {
        log.d("animatedExpandStep2")
        animatedExpandStep.set(2)

        overlayRows.forEach {
            animatedSetVisible(it, DURATION_SHOW_BAR_CONTENTS_MS, 0, 1f, null)
        }
        animatedSetVisible(overlayCloseHandle, DURATION_SHOW_BAR_CONTENTS_MS, 0, 1f, object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                log.d("animatedExpandStep2 ended")
                animatedExpandStep3()
            }
        })
    }

    /**
     * Step 3 fades in the call state layout over 100 ms before the labels appear.
     */
    private fun animatedExpandStep3() {
        log.d("animatedExpandStep3")
        animatedExpandStep.set(3)

        animatedSetVisible(overlayCallStateLayout, DURATION_SHOW_HINT_AND_CALL_STATE_MS, 0, 1f, object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                log.d("animatedExpandStep3 ended")
                animatedExpandStep4()
            }
        })
    }

    private fun animatedExpandStep4() {
        log.d("animatedExpandStep4")
        animatedExpandStep.set(4)

        // Labels fade in over 500 ms after a 1 s delay. The first label's listener ends the whole
        // expand: the labels become clickable, the count is released, the step resets to 0 and any
        // stored uplift state is replayed.
        var listener : AnimatorListenerAdapter? = object : AnimatorListenerAdapter() {
            override fun onAnimationStart(animation: Animator) {
                overlayLabels.forEach { it.visibility = View.VISIBLE }
            }

            override fun onAnimationEnd(animation: Animator) {
                log.d("animatedExpandStep3 ended, expand animation is complete")
                overlayLabels.forEach { it.isClickable = true }
                _animationInProgress.decrementAndGet()
                animatedExpandStep.set(0)

                // Check if we need to update state
                updateUpliftStateAfterAnimation?.let {
                    updateUpliftStateAfterAnimation = null
                    updateUpliftState(it)
                }
            }
        }

        overlayLabels.forEach {
            // Only the first label gets the listener.
            animatedSetVisible(it, INITIAL_FADE_LABEL_DURATION_MS, INITIAL_FADE_LABEL_DELAY_MS, 1f, listener)
            listener = null
        }

    }

    /**
     * Collapse step 1 fades out the call state and then sets it INVISIBLE, because
     * animatedSetInvisible changes only alpha.
     */
    private fun animatedCollapseStep1(atAnimationEnd: () -> Unit) {
        log.d("animatedCollapseStep1")

        animatedSetInvisible(overlayCallStateLayout, DURATION_HIDE_HINT_AND_CALL_STATE_MS, 1f, object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                log.d("animatedCollapseStep1 ended")
                overlayCallStateLayout.visibility = INVISIBLE
                animatedCollapseStep2(atAnimationEnd)
            }
        })
    }

    private fun animatedCollapseStep2(atAnimationEnd: () -> Unit) {
        log.d("animatedCollapseStep2")

        // The close handle's fade carries this listener. At its end the rows become INVISIBLE and
        // the labels GONE, and then the bar shrinks.
        val labelListener = object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                log.d("animatedCollapseStep2 ended")
                overlayCloseHandle.visibility = INVISIBLE
                overlayRows.forEach { it.visibility = INVISIBLE }
                overlayLabels.forEach { it.visibility = GONE }
                animatedCollapseStep3(atAnimationEnd)
            }
        }
        // Each label's own listener is cleared here. The step-4 listener attached to the first
        // label would otherwise fire again when this fade ends. A step-4 fade already started is
        // cancelled by the new fade, which runs its end work; one not yet started never runs it,
        // so then step 4 is still set and its count is released here instead.
        overlayLabels.forEach { animatedSetInvisible(it, DURATION_HIDE_BAR_CONTENTS_MS, fromAlpha = it.alpha, listener = null) }
        if (animatedExpandStep.compareAndSet(4, 0)) {
            _animationInProgress.decrementAndGet()
        }
        // Rows and the close handle fade from full alpha over 10 ms.
        overlayRows.forEach {
            animatedSetInvisible(it, DURATION_HIDE_BAR_CONTENTS_MS, fromAlpha = 1.0f, listener = null)
        }
        animatedSetInvisible(overlayCloseHandle, DURATION_HIDE_BAR_CONTENTS_MS, fromAlpha = 1.0f, listener = labelListener)
    }


    /**
     * Shrinks the bar back to the handle. At the end the handle returns and the action runs, then
     * the collapse flag and count are cleared. After that, any deferred handle hide and then any
     * stored uplift state are applied, in that order.
     */
    private fun animatedCollapseStep3(atAnimationEnd: () -> Unit) {
        log.d("animatedCollapseStep3")

        animateOverlayBarSizeChange(false, object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                log.d("animatedCollapseStep3 ended, hideNow=$hideOverlayHandleWhenNextMinimized")
                overlayHandle.visibility = View.VISIBLE
                overlayHandle.alpha = 1F
                overlayContent.visibility = GONE
                overlayContentBar.visibility = GONE

                // Runs while collapseAnimationInProgress and the count are still set, so code it
                // calls still sees this collapse as running.
                atAnimationEnd()

                collapseAnimationInProgress = false
                _animationInProgress.decrementAndGet()

                if (hideOverlayHandleWhenNextMinimized) {
                    hideOverlayHandleWhenNextMinimized = false
                    hideMinimizedInCallOverlay()
                }

                // Check if we need to update state
                updateUpliftStateAfterAnimation?.let {
                    updateUpliftStateAfterAnimation = null
                    updateUpliftState(it)
                }
            }
        })
    }

    /**
     * Both flags are set at the start. favoritesOverlayShowing already selects the favourites
     * collapse path, while animatingToOrFromFavorites makes collapseInternal refuse until step 2
     * ends.
     */
    private fun animateToFavoritesBar() {
        log.i("animateToFavoritesBar")

        animatingToOrFromFavorites = true
        favoritesOverlayShowing = true
        _animationInProgress.incrementAndGet()

        animateToFavoritesBarStep1()
    }

    /**
     * Fades the main rows out over 400 ms. The first row's listener then makes rows and labels
     * GONE, which also removes labels that were never faded, and starts step 2.
     */
    private fun animateToFavoritesBarStep1() {
        log.i("animateToFavoritesBarStep1")

        var listener: AnimatorListenerAdapter? = object: AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                log.d("animateToFavoritesBarStep1 ended")
                overlayRows.forEach { it.visibility = GONE }
                overlayLabels.forEach { it.visibility = GONE }
                animateToFavoritesBarStep2()
            }
        }

        overlayRows.forEach {
            animatedSetGone(it, DURATION_FADE_OUT_OVERLAY_BAR_MS, fromAlpha = 1f, listener = listener)
            listener = null
        }
    }

    // Animate the favourites bar contents in and set all viewholders to visible.
    private fun animateToFavoritesBarStep2() {
        log.i("animateToFavoritesBarStep2")
        // setAllFavoritesLabelsTo reaches only the view holders bound at this moment.
        setAllFavoritesLabelsTo(View.VISIBLE)

        // The placeholder depends on the adapter's item count at this moment. animatedSetGone only
        // fades it to alpha 0 and does not change its visibility.
        if (favoritesAdapter.itemCount == 0) {
            animatedSetVisible(overlayFavoritesPlaceholder, DURATION_FADE_IN_FAVS_BAR_MS, 0, 1f, null)
        } else {
            animatedSetGone(overlayFavoritesPlaceholder, DURATION_FADE_OUT_FAVS_BAR_MS, 1f, null)
        }
        animatedSetVisible(overlayFavoritesList, DURATION_FADE_IN_FAVS_BAR_MS, 0, 1f, null)
        animatedSetVisible(overlaySlideToAddLayout, DURATION_FADE_IN_FAVS_BAR_MS, 0, 1f, null)
        animatedSetVisible(overlaySlideToAddHelpText, DURATION_FADE_IN_FAVS_BAR_MS, 0, 1f, null)
        animatedSetVisible(overlayFavouritesDividerBelow, DURATION_FADE_IN_FAVS_BAR_MS, 0, 1f, null)

        animatedSetVisible(overlayRowViewAllContacts, DURATION_FADE_IN_FAVS_BAR_MS, 0, 1f, null)
        animatedSetVisible(overlayLabelViewAllContacts, DURATION_LABEL_FADE_IN_MS, 0, 1f, null)

        // The show-all button's fade ends the switch: the flag clears and the count is released.
        animatedSetVisible(overlayShowAllButton, DURATION_FADE_IN_FAVS_BAR_MS, 0, 1f, object: AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                log.d("animateToFavoritesBarStep2 ended")
                animatingToOrFromFavorites = false
                _animationInProgress.decrementAndGet()
            }
        })
    }

    /**
     * favoritesOverlayShowing becomes false at the start, so a second connected call during the
     * return does not trigger another return.
     */
    private fun animateFromFavoritesBar() {
        log.i("animateFromFavoritesBar")

        animatingToOrFromFavorites = true
        _animationInProgress.incrementAndGet()
        favoritesOverlayShowing = false

        animateFromFavoritesBarStep1()
    }

    /**
     * All favourites views fade out over 400 ms. Only the slide-to-add layout's listener applies
     * the final visibility and then starts step 2, which brings the rows back.
     */
    private fun animateFromFavoritesBarStep1() {
        animatedSetGone(overlayFavoritesList, DURATION_FADE_OUT_FAVS_BAR_MS, 1f, null)
        animatedSetGone(overlayFavoritesPlaceholder, DURATION_FADE_OUT_FAVS_BAR_MS, 1f, null)
        animatedSetGone(overlayFavouritesDividerBelow, DURATION_FADE_OUT_FAVS_BAR_MS, fromAlpha = 1f, listener = null)
        animatedSetGone(overlayShowAllButton, DURATION_FADE_OUT_FAVS_BAR_MS, 1f, null)
        animatedSetGone(overlayRowViewAllContacts, DURATION_FADE_OUT_FAVS_BAR_MS, 1f, null)
        animatedSetInvisible(overlaySlideToAddHelpText, DURATION_FADE_OUT_FAVS_BAR_MS, 1f, null)

        animatedSetInvisible(overlaySlideToAddLayout, DURATION_FADE_OUT_FAVS_BAR_MS, 1f, object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                log.d("animateFromFavoritesBarStep1 ended")
                overlayFavoritesList.visibility = GONE
                overlayFavoritesPlaceholder.visibility = GONE
                overlayFavouritesDividerBelow.visibility = GONE
                overlayShowAllButton.visibility = GONE
                // The slide-to-add views go back to INVISIBLE, matching setupInitialVisibility, so
                // their space stays reserved.
                overlaySlideToAddLayout.visibility = INVISIBLE
                overlaySlideToAddHelpText.visibility = INVISIBLE
                overlayRowViewAllContacts.visibility = GONE
                overlayLabelViewAllContacts.visibility = INVISIBLE
                setAllFavoritesLabelsTo(View.GONE)

                animateFromFavoritesBarStep2()
            }
        })
    }

    private fun animateFromFavoritesBarStep2() {
        // Labels fade in over 500 ms and rows over 400 ms, with no delay. The first label's 500 ms
        // fade is the longest, so its listener ends the switch.
        var listener : AnimatorListenerAdapter? = object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                log.d("animateFromFavoritesBarStep2 ended")
                animatingToOrFromFavorites = false
                _animationInProgress.decrementAndGet()
            }
        }
        overlayLabels.forEach {
            animatedSetVisible(it, DURATION_LABEL_FADE_IN_MS, 0, 1f, listener)
            listener = null
        }
        overlayRows.forEach {
            animatedSetVisible(it, DURATION_FADE_IN_OVERLAY_BAR_MS, 0, 1f, null)
        }
    }

    /**
     * findViewHolderForAdapterPosition returns null for positions without a bound holder, so
     * off-screen items are skipped. Every holder found must be an OverlayFavouriteViewHolder, or
     * the cast throws. Alpha is forced to 1 so that a shown name is fully opaque.
     */
    private fun setAllFavoritesLabelsTo(visibility: Int) {

        for (i in 0 until overlayFavoritesList.adapter!!.itemCount) {
            val favViewHolder = overlayFavoritesList.findViewHolderForAdapterPosition(i)
            if (favViewHolder != null) {
                val viewHolder = (favViewHolder as? OverlayFavouritesAdapter.OverlayFavouriteViewHolder)!!
                viewHolder.nameView.visibility = visibility
                viewHolder.nameView.alpha = 1f
                overlayFavoritesList.invalidate()
                overlayFavoritesList.parent.requestLayout()
            }
        }
    }

    /**
     * Same bookkeeping as animatedCollapse, plus leaving favourites mode. getAndIncrement has the
     * same effect on the count as incrementAndGet.
     */
    private fun animatedCollapseFromFavoritesBar(atAnimationEnd: () -> Unit) {
        log.i("animatedCollapseFromFavoritesBar")
        collapseAnimationInProgress = true
        favoritesOverlayShowing = false
        _animationInProgress.getAndIncrement()

        animatedCollapseFromFavoritesBarStep1(atAnimationEnd)
    }

    /**
     * Favourites collapse step 1 fades out the call state over 100 ms and sets it INVISIBLE before
     * the list contents go.
     */
    private fun animatedCollapseFromFavoritesBarStep1(atAnimationEnd: () -> Unit) {
        log.d("animatedCollapseFromFavoritesBarStep1")

        animatedSetInvisible(overlayCallStateLayout, DURATION_HIDE_HINT_AND_CALL_STATE_MS, 1f, object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                log.d("animatedCollapseFromFavoritesBarStep1 ended")
                overlayCallStateLayout.visibility = INVISIBLE
                animatedCollapseFromFavoritesBarStep2(atAnimationEnd)
            }
        })
    }

    /**
     * The favourites views and the close handle fade over 10 ms, and the placeholder fades only
     * when it is visible. The list's fade carries the listener that sets the final visibility and
     * starts the shrink.
     */
    private fun animatedCollapseFromFavoritesBarStep2(atAnimationEnd: () -> Unit) {
        log.d("animatedCollapseFromFavoritesBarStep2")

        if (overlayFavoritesPlaceholder.visibility == View.VISIBLE) {
            animatedSetInvisible(overlayFavoritesPlaceholder, DURATION_HIDE_BAR_CONTENTS_MS, 1f, null)
        }
        animatedSetInvisible(overlayCloseHandle, DURATION_HIDE_BAR_CONTENTS_MS, 1f, null)
        animatedSetInvisible(overlayFavouritesDividerBelow, DURATION_HIDE_BAR_CONTENTS_MS, 1f, null)
        animatedSetInvisible(overlayShowAllButton, DURATION_HIDE_BAR_CONTENTS_MS, 1f, null)
        animatedSetInvisible(overlayRowViewAllContacts, DURATION_HIDE_BAR_CONTENTS_MS, 1f, null)
        animatedSetInvisible(overlayFavoritesList, DURATION_HIDE_BAR_CONTENTS_MS, 1f, object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                log.d("animatedCollapseFromFavoritesBarStep2 ended")
                overlayCloseHandle.visibility = INVISIBLE
                overlayFavoritesList.visibility = INVISIBLE
                if (overlayFavoritesPlaceholder.visibility == View.VISIBLE) {
                    overlayFavoritesPlaceholder.visibility = INVISIBLE
                }
                setAllFavoritesLabelsTo(View.GONE)

                // We set them to gone so they don't take up room, since all the labels and rows get set to not visible at the end of the collapse anim.
                overlayLabelViewAllContacts.visibility = GONE

                animatedCollapseFromFavoritesBarStep3(atAnimationEnd)
            }
        })
    }

    /**
     * At the end of the shrink every favourites view and main label is hidden, so the next expand
     * starts from the same state as after a main collapse. The remaining order matches
     * animatedCollapseStep3.
     */
    private fun animatedCollapseFromFavoritesBarStep3(atAnimationEnd: () -> Unit) {
        log.d("animatedCollapseFromFavoritesBarStep3")

        animateOverlayBarSizeChange(false, object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                log.d("animatedCollapseFromFavoritesBarStep3 ended, hideNow=$hideOverlayHandleWhenNextMinimized")

                overlaySlideToAddLayout.visibility = GONE
                overlaySlideToAddHelpText.visibility = GONE
                overlayFavouritesDividerBelow.visibility = GONE
                overlayShowAllButton.visibility = GONE
                overlayRowViewAllContacts.visibility = GONE
                overlayLabels.forEach { it.visibility = GONE }
                overlayHandle.visibility = View.VISIBLE
                overlayHandle.alpha = 1F
                overlayContent.visibility = GONE
                overlayContentBar.visibility = GONE

                atAnimationEnd()

                collapseAnimationInProgress = false
                _animationInProgress.decrementAndGet()
                overlayFavoritesList.visibility = GONE
                overlayFavoritesPlaceholder.visibility = GONE

                if (hideOverlayHandleWhenNextMinimized) {
                    hideOverlayHandleWhenNextMinimized = false
                    hideMinimizedInCallOverlay()
                }

                // Check if we need to update state
                updateUpliftStateAfterAnimation?.let {
                    updateUpliftStateAfterAnimation = null
                    updateUpliftState(it)
                }
            }
        })
    }

    /**
     * view.animate() returns the view's single ViewPropertyAnimator, so a new alpha fade cancels
     * one still running, and setListener replaces the previous listener or removes it when given
     * null. The animation starts on the next frame, after the listener is set. Visibility is set
     * at once and alpha forced to 0 first.
     */
    private fun animatedSetVisible(view: View, duration: Long, delay: Long, toAlpha : Float, listener: AnimatorListenerAdapter?) {
        view.visibility = View.VISIBLE
        view.alpha = 0f
        val viewAnimator = view.animate()
        viewAnimator.alpha(toAlpha)
        viewAnimator.startDelay = delay
        viewAnimator.duration = duration
        viewAnimator.interpolator = AccelerateDecelerateInterpolator()
        viewAnimator.setListener(listener)
    }

    /**
     * Fades alpha from fromAlpha to 0 without touching visibility. A view at alpha 0 still takes
     * touches and space, so callers set INVISIBLE or GONE in an end listener where that matters.
     */
    private fun animatedSetInvisible(view: View, duration: Long, fromAlpha : Float, listener: AnimatorListenerAdapter?) {
        view.alpha = fromAlpha
        val viewAnimator = view.animate()
        viewAnimator.alpha(0f)
        viewAnimator.duration = duration
        viewAnimator.interpolator = AccelerateDecelerateInterpolator()
        viewAnimator.setListener(listener)
    }

    /**
     * Same as animatedSetInvisible. Any GONE state comes from the callers' own end listeners.
     */
    private fun animatedSetGone(view: View, duration: Long, fromAlpha : Float, listener: AnimatorListenerAdapter?) {
        animatedSetInvisible(view, duration, fromAlpha, listener)
    }

    /**
     * Keys of the system animation scale values in Settings.Global, checked before the bar
     * animation runs.
     */
    private val androidAnimatorDurationScale = "animator_duration_scale"

    private val androidWindowAnimationScale = "window_animation_scale"

    private val androidTransitionAnimationScale = "transition_animation_scale"

    // Whether the given animation scale setting is set to 0x.
    private fun isZero(androidSetting: String) =
        Settings.Global.getFloat(context.contentResolver, androidSetting, 1f) == 0f

    /**
     * True when any of the three scales is 0. An unset value reads as 1, so a missing setting
     * never counts as disabled.
     */
    private fun areAnySystemAnimationsDisabled() : Boolean {
        return listOf(
            androidAnimatorDurationScale,
            androidTransitionAnimationScale,
            androidWindowAnimationScale).any(::isZero)

    }

    // isExpandingOrShrinkingBar is true to animate from the handle to the bar, false to animate from the bar to the handle.
    private fun animateOverlayBarSizeChange(isExpandingOrShrinkingBar: Boolean, listener: AnimatorListenerAdapter) {

        // This checks to see if any of the animation duration scales are set 0x, and if so doesn't do the overlay grow animation.
        if (areAnySystemAnimationsDisabled()) {
            // With animations off, the listener's end callback runs at once with a fresh,
            // unstarted AnimatorSet, so the step chain continues synchronously. The bar and tint
            // keep their current property values.
            log.d("Animation disabled, so skip animating the overlay bar")
            listener.onAnimationEnd(AnimatorSet())
            return
        }

        // The pivot is the top-left corner, so scaling grows the bar from its X/Y position rather
        // than from its centre.
        overlayContentBar.pivotX = 0f
        overlayContentBar.pivotY = 0f

        // The collapsed position is the handle's centre. A handle at left 1000 and top 600 that is
        // 80 px square collapses to x 1040 and y 640. The expanded position is the top-left of the
        // content bounds.
        val centerXOfOverlayHandle = overlayHandle.width / 2
        val centerYOfOverlayHandle = overlayHandle.height / 2

        val backgroundTintAlphaTypedValue = TypedValue()
        // Reads the tint's expanded alpha from a dimension resource as a raw float.
        context.resources.getValue(R.dimen.overlay_background_tint_alpha, backgroundTintAlphaTypedValue, true)

        // Animate left-to-right
        val xAnimator = getAnimator(isExpandingOrShrinkingBar, overlayContentBar, View.X, overlayHandleBounds.left.toFloat() + centerXOfOverlayHandle, overlayContentBounds.left.toFloat())
        // Animate top-to-bottom
        val yAnimator = getAnimator(isExpandingOrShrinkingBar, overlayContentBar, View.Y, overlayHandleBounds.top.toFloat() + centerYOfOverlayHandle, overlayContentBounds.top.toFloat())
        // Animate width
        val xScaleAnimator = getAnimator(isExpandingOrShrinkingBar, overlayContentBar, View.SCALE_X, 0.0f, 1.0f)
        // Animate height
        val yScaleAnimator = getAnimator(isExpandingOrShrinkingBar, overlayContentBar, View.SCALE_Y, 0.0f, 1.0f)
        // Animate the bar in
        val overlayContentBarElevationAnimator = getAnimator(isExpandingOrShrinkingBar, overlayContentBar, View.ALPHA, 0.0f, 1.0f)
        // Fade in the tint
        val tintFadeInAnimator = getAnimator(isExpandingOrShrinkingBar, overlayTint, View.ALPHA, 0f, backgroundTintAlphaTypedValue.float)

        // All six animators run together with one duration and interpolator, and the listener's
        // end starts the next step.
        val animatorSet = AnimatorSet()
        animatorSet.play(xAnimator)
            .with(yAnimator)
            .with(xScaleAnimator)
            .with(yScaleAnimator)
            .with(overlayContentBarElevationAnimator)
            .with(tintFadeInAnimator)
        animatorSet.duration = if (isExpandingOrShrinkingBar) DURATION_EXPAND_OVERLAY_BAR_MS else DURATION_SHRINK_OVERLAY_BAR_MS
        animatorSet.interpolator = AccelerateDecelerateInterpolator()
        animatorSet.addListener(listener)
        animatorSet.start()
    }

    /**
     * Returns an animator from the collapsed to the expanded value when expanding, and in reverse
     * otherwise. Both ends are given, so the animation ignores the property's current value.
     */
    private fun getAnimator(isExpanding: Boolean, view: View, animationProperty: Property<View, Float>, collapsedState: Float, expandedState: Float): ObjectAnimator {
        val statePair = if (isExpanding) Pair(collapsedState, expandedState) else Pair(expandedState, collapsedState)
        return ObjectAnimator.ofFloat(view, animationProperty, statePair.first, statePair.second)
    }

    // Make the overlay interact with any touch events
    override fun updateGlass() {
        // Does nothing until show has created the Glass. It also skips updates while neither the
        // overlay nor the message banner is visible.
        glass?.also {
            if (overlayLayout.visibility != View.VISIBLE &&
                messageSimpleLayout.visibility != View.VISIBLE) return

            // Find the visible area
            updateTouchableArea()

            it.updateArea(touchableRect, expanded)
        }
    }

    // Set touchableRect to the appropriate value for the expanded, collapsed and message simple states
    private fun updateTouchableArea() {
        // Precedence: an expanded bar uses the whole layout, then comes the banner's inner layout,
        // then the handle. If none is visible, touchableRect keeps its previous value.
        val relativeLayout = when {
            expanded -> overlayLayout
            messageSimpleLayout.visibility == View.VISIBLE -> messageSimpleLayout.findViewById<View>(
                R.id.overlay_message_simple_relative_layout)
            overlayHandle.visibility == View.VISIBLE -> overlayHandle
            else -> null
        }
        relativeLayout?.getGlobalVisibleRect(touchableRect)
    }

    /**
     * shown is set at once, but the views and the Glass change later on the handler. Each call
     * builds a new Glass over touchableRect.
     */
    override fun show() {
        shown = true
        handler.post {
            log.d("Show overlay")
            overlayLayout.visibility = View.VISIBLE
            overlayHandle.visibility = View.VISIBLE
            glass = Glass(context, glassDelegate, touchableRect, glassGravity)
        }
    }

    /**
     * Observers are removed synchronously. Window removal, Glass cleanup and disposal of the
     * uplift subscription are posted, so they run after any posts already queued.
     */
    override fun destroy() {
        removeObservers()
        shown = false
        handler.post {
            windowManager.removeView(overlayLayout)
            cleanupGlass()
            // Dispose of the upliftState callback
            disposable.dispose()
        }
    }

    // Show the overlay for messages such as "Starting meeting..."
    private fun showStartingMeetingMessage(state: NativeUpliftState) {
        log.i("showStartingMeetingMessage")

        // The banner update is posted as a runnable that holds this overlay and the state.
        handler.post(ShowStartingMeetingMessage(this, state))
    }

    // Hide the starting meeting message from the in call overlay
    internal fun hideStartingMeetingMessage() {
        log.i("hideStartingMeetingMessage")

        // Hiding the banner also recomputes the touch area, so the banner's region stops taking
        // touches.
        handler.post {
            messageSimpleLayout.visibility = View.GONE
            updateGlass()
        }
    }

    // Hide the overlay icon, or wait until the running animation completes
    private fun hideMinimizedInCallOverlay() {
        // While any chain runs, the hide is deferred to the end of the next collapse, which checks
        // the flag. Otherwise the handle is hidden through a post to the handler.
        if (animationInProgress) {
            log.i("hideMinimizedInCallOverlay wait until animation completes")
            hideOverlayHandleWhenNextMinimized = true
        } else {
            log.i("hideMinimizedInCallOverlay hide OverlayHandle")
            handler.post {
                overlayHandle.visibility = View.GONE
            }
        }
    }

    // Show the overlay icon
    private fun showMinimizedInCallOverlay() {
        log.i("showMinimizedInCallOverlay")

        handler.post {
            overlayHandle.visibility = View.VISIBLE
        }
    }

    /**
     * Receives the input that the Glass window collects, since the overlay window itself is not
     * touchable.
     */
    private inner class OverlayGlassDelegate: Glass.GlassTarget {
        override fun dispatchTouchEvent(touchEvent: MotionEvent): Boolean {
            log.v("Intercepted touch event: $touchEvent")
            // Forwards touches to the root layout, whose click listener collapses the bar when a
            // tap lands outside it.
            return overlayLayout.dispatchTouchEvent(touchEvent)
        }

        override fun dispatchKeyEventPreIme(keyEvent: KeyEvent): Boolean {
            log.v("Intercepted key press event: $keyEvent")
            // Only the release of Back is handled. It collapses an expanded overlay and consumes
            // the key. Any other key, or Back while collapsed, returns false and is passed on.
            return if ((keyEvent.keyCode == KeyEvent.KEYCODE_BACK) && (keyEvent.action == KeyEvent.ACTION_UP)) {
                if (expanded) {
                    collapse()
                    true
                } else {
                    false
                }
            } else {
                false
            }
        }
    }
}
