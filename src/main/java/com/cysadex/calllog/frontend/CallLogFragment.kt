/*
 * Shows the device's call history in a swipe-to-refresh list and keeps it current. Rows come from
 * a CallLogLoader on loader id 0. That loader starts only once the service connection has supplied
 * a call list interface. Until then, a cached list from that interface can fill the adapter.
 * Contact, presence and call-list-change events only mark the list out of date. A reload runs when
 * the fragment is resumed and the previous load has finished. Scrolling to the bottom raises the
 * row limit in steps of 20, and pull-to-refresh and the refresh menu item appear only when the
 * account uses network call history.
 */
package com.cysadex.calllog.frontend

import android.app.AlertDialog
import android.app.Dialog
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.widget.AbsListView

import androidx.loader.app.LoaderManager
import androidx.loader.content.Loader
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.cysadex.analytics.AnalyticsAgent
import com.cysadex.avatar.ImageSize
import com.cysadex.avatar.NumberContactImageLoader
import com.cysadex.call.frontend.CallHelper
import com.cysadex.calllog.CallListInterface
import com.cysadex.common.MailboxId
import com.cysadex.common.Intents
import com.cysadex.common.MaxLocalBroadcastReceiver
import com.cysadex.common.frontend.CanComplete
import com.cysadex.common.frontend.LoggedInSwipeRefreshListFragment
import com.cysadex.common.frontend.MaxDialogFragment
import com.cysadex.common.frontend.MaxProgressDialog
import com.cysadex.contacts.ContactsChangeListener
import com.cysadex.contacts.ContactsInterface
import com.cysadex.contacts.PresenceChangeListener
import com.cysadex.contacts.frontend.ContactsChangeReceiver
import com.cysadex.contacts.frontend.PresenceObserver
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R
import com.cysadex.engine.AccountManagementInterface
import com.cysadex.engine.CallListEntry
import com.cysadex.engine.LocalBinderInterface
import com.cysadex.engine.notifications.MissedCallIntent
import com.cysadex.global.frontend.PrimaryUIManager
import com.cysadex.global.frontend.TabEnum
import com.cysadex.im.frontend.IMConversationHelper
import com.cysadex.log.Logger
import com.cysadex.login.expiration.PasswordExpirationHelper
import com.cysadex.meeting.frontend.MeetingHelper
import com.cysadex.vm.exceptions.AccountException

import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import org.koin.core.parameter.parametersOf

class CallLogFragment : LoggedInSwipeRefreshListFragment(), LoaderManager.LoaderCallbacks<List<CallListEntry>>, ContactsChangeListener,
        PresenceChangeListener, SwipeRefreshLayout.OnRefreshListener, KoinComponent {

  private var loadingView: View? = null
  private var loadingTextView: View? = null
  private var adapter: CallLogAdapter? = null
  /**
   * Remembers the correlator passed to the last makeCall, so onActivityResult can re-enable that
   * row's call button.
   */
  private var makeCallCorrelator: Int = 0
  /**
   * Set by updateCallLog and cleared only when maybeReloadCallLog actually restarts the loader, so
   * changes seen while paused or mid-load are not lost.
   */
  private var outOfDate: Boolean = false
  /**
   * True from onLoadFinished until the next restart, which keeps two loads of loader 0 from
   * overlapping.
   */
  private var loaded: Boolean = false
  /**
   * True once the adapter holds any contents, cached or loaded. maybeShowList uses it to choose
   * between the list and the progress view.
   */
  private var loadedOnce: Boolean = false
  /**
   * Lets only the first transition to a shown list animate.
   */
  private var shownOnce: Boolean = false
  /**
   * Read by CallListChangedReceiver to decide whether missed-call notifications may be cleared.
   */
  private var isPaused: Boolean = false
  /**
   * Set by enableStartChatTrigger and consumed by the next presence update.
   */
  private var shouldStartChat: Boolean = false
  private var startContactID: Long = 0
  private var startChatAddress: String? = null

  private var contactImageLoader: NumberContactImageLoader? = null

  /**
   * Updated on every scroll state change and saved under "position" for restoring after
   * recreation.
   */
  private var firstVisibleItemPosition: Int = 0

  private var callHelper: CallHelper? = null
  private var callListChangedReceiver: CallListChangedReceiver? = null
  private var contactsChangeReceiver: ContactsChangeReceiver? = null
  private var presenceObserver: PresenceObserver? = null
  private var callListInterface: CallListInterface? = null
  var meetingHelper: MeetingHelper? = null
    private set

  fun getAccountInterface(): AccountManagementInterface {
    return accountInterface
  }

  fun getContactsInterface(): ContactsInterface {
    return contactsInterface
  }

  private var progressDialog: MaxProgressDialog? = null

  /**
   * Stays false until the service connects and the account reports it, so refresh options are
   * hidden before that.
   */
  private var useNetworkCallHistory: Boolean = false
  private var passwordExpirationHelper: PasswordExpirationHelper? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    passwordExpirationHelper = PasswordExpirationHelper(activity)
    callHelper = get<CallHelper> { parametersOf(activity!!) }

    // Registered for the fragment's whole life and unregistered in onDestroy, so broadcasts can
    // arrive while paused, where they only mark the list out of date.
    callListChangedReceiver = CallListChangedReceiver(passwordExpirationHelper!!)
    callListChangedReceiver!!.register()
    contactsChangeReceiver = ContactsChangeReceiver(this)
    contactsChangeReceiver!!.register()
    presenceObserver = PresenceObserver(activity!!, this)
    retainInstance = false
    setHasOptionsMenu(true)
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    setOnRefreshListener(this)
    progressDialog = MaxProgressDialog.create()
  }

  override fun onActivityCreated(savedInstanceState: Bundle?) {
    super.onActivityCreated(savedInstanceState)

    contactImageLoader = NumberContactImageLoader(parent, Handler(), ImageSize.SMALL)
    adapter = CallLogAdapter(parent, contactImageLoader!!, this, R.layout.call_list_item)
    val listView = listView

    registerForContextMenu(listView)

    // The footer shows a loading row below the entries and is added as non-selectable, so it adds
    // one to the list view adapter's count.
    loadingView = LayoutInflater.from(activity).inflate(R.layout.call_list_loading, null)
    loadingTextView = loadingView!!.findViewById(R.id.loadingTextView)
    listView.addFooterView(loadingView, null, false)
    listAdapter = adapter
    setEmptyText(getString(R.string.call_log_no_call_history))
    loadedOnce = false
    loaded = false
    outOfDate = false

    listView.setFastScrollEnabled(false)
    listView.setBackgroundDrawable(resources.getDrawable(R.drawable.call_list_background))
    listView.setDivider(null)
    listView.setContentDescription("Call log")

    // Scrolls back to the first visible row saved in onSaveInstanceState.
    savedInstanceState?.let { listView.smoothScrollToPosition(it.getInt("position")) }
    listView.setOnScrollListener(object : AbsListView.OnScrollListener {
      override fun onScroll(absListView: AbsListView, i: Int, i1: Int, i2: Int) {
        //no-op
      }

      // At idle, if the last visible row is the footer or the last entry, the limit grows. For
      // example, 20 becomes 40, the current loader is told, and updateCallLog restarts loading,
      // where onCreateLoader also uses the new limit.
      override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {
        firstVisibleItemPosition = view.firstVisiblePosition
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
          val lastToDisplay = view.lastVisiblePosition
          val adapter = view.adapter

          // The view we display as a last item is not a set of items we have been
          // returned, therefore need to subtract 1 from the count.
          if (lastToDisplay >= adapter.count - 1) {
            if (moreToLoad) {
              maxNumberToLoad += 20
              // Throws if loader 0 is missing or is not a CallLogLoader.
              val loader = (loaderManager.getLoader<List<CallListEntry>?>(0) as? CallLogLoader)!!
              loader.setMaxNumber(maxNumberToLoad)

              updateCallLog()
            }
          }
        }
      }
    })

    // On first creation the service may not be connected yet. Then callListInterface is null and
    // onServiceConnected starts the loader instead.
    loadCachedList()
    if (callListInterface != null) {
      loaderManager.initLoader(0, arguments, this)
    }
    maybeShowList()
  }

  /**
   * Takes the call list interface from the binder, shows any cached list, and asks the server for
   * history when the account uses it. It then starts loader 0 and registers for call list changes.
   */
  override fun onServiceConnected(name: ComponentName, service: IBinder) {
    super.onServiceConnected(name, service)
    val lbi = (service as? LocalBinderInterface)!!

    callListInterface = lbi.callListInterface
    meetingHelper = MeetingHelper(activity, lbi)
    loadCachedList()

    try {
      // If the account check throws, the flag keeps its previous value and only the error is
      // logged.
      useNetworkCallHistory = lbi.accountInterface.useNetworkCallHistory()
    } catch (e:AccountException) {
      log.e("Failed to check account for network call history flag")
    }

    if (useNetworkCallHistory) {
      callListInterface!!.fetchCallListFromServer()
    }
    // The loader manager is only used while the fragment is attached. initLoader reuses loader 0
    // if onActivityCreated already started it.
    if (isAdded) {
      loaderManager.initLoader(0, null, this)
    }
    // Rebuilds the menu so onCreateOptionsMenu sees the updated network history flag and
    // interface.
    parent.invalidateOptionsMenu()
    maybeShowList()
    // Paired with unregisterCallListObserver in onPause and the re-register in onResume.
    callListInterface!!.registerCallListObserver()
  }

  override fun onServiceDisconnected(name: ComponentName) {
    // Cleared before the superclass call, so later menu and refresh checks treat the service as
    // gone.
    callListInterface = null

    super.onServiceDisconnected(name)
  }

  override fun onSaveInstanceState(outState: Bundle) {
    super.onSaveInstanceState(outState)
    log.d("onSaveInstanceState")
    outState.putInt("position", firstVisibleItemPosition)
  }

  override fun onDestroy() {
    contactImageLoader?.onDestroy()
    callListChangedReceiver?.unregister()
    contactsChangeReceiver?.unregister()
    presenceObserver?.unregister()
    presenceObserver = null
    super.onDestroy()
  }

  override fun onResume() {
    isPaused = false

    // Opening this screen while the phone tab is the default clears the pending missed-call
    // indication.
    val defaultTab = PrimaryUIManager.getDefaultTab()
    if (TabEnum.PHONE == defaultTab) {
      val intent = MissedCallIntent.get()
      intent.clear(parent, MailboxId.get())
    }
    super.onResume()

    callListInterface?.registerCallListObserver()

    // Applies changes that came in while paused, provided the last load has finished.
    if (outOfDate) {
      maybeReloadCallLog()
    }
    maybeShowList()
  }

  override fun onPause() {
    isPaused = true
    callListInterface?.unregisterCallListObserver()
    super.onPause()
  }

  /**
   * Builds the loader with the current interface and row limit, so a restart after scrolling
   * requests the larger count.
   */
  override fun onCreateLoader(id: Int, args: Bundle?): Loader<List<CallListEntry>> {
    log.i("onCreateLoader $id")
    return CallLogLoader(parent, callListInterface, maxNumberToLoad)
  }

  private var maxNumberToLoad = 20
  private var moreToLoad = true

  /**
   * Fills the adapter, shows the list and then runs any reload queued during the load. If fewer
   * rows arrive than requested, say 27 for a limit of 40, there is nothing more to page. The
   * footer is hidden, the limit becomes Integer.MAX_VALUE for later reloads, and paging stops.
   */
  override fun onLoadFinished(loader: Loader<List<CallListEntry>>, data: List<CallListEntry>?) {
    log.i("onLoadFinished " + loader.id + " size " + data?.size)

    if (data == null) return

    adapter!!.setContents(data)

    loadedOnce = true
    maybeShowList()

    loaded = true
    activity?.invalidateOptionsMenu()
    if (data.size < maxNumberToLoad) {
      loadingTextView!!.visibility = View.GONE
      maxNumberToLoad = Integer.MAX_VALUE
      moreToLoad = false
    }
    maybeReloadCallLog()
  }

  /**
   * Runs only while nothing has been shown yet, the interface is present and the fragment is
   * attached. It lets the cached list appear before the loader delivers.
   */
  private fun loadCachedList() {
    if (!loadedOnce && callListInterface != null && isAdded) {
      val callList = callListInterface!!.getCachedCallList()
      if (callList != null) {
        log.d("Loaded cached list")
        loadedOnce = true
        adapter!!.setContents(callList)
      } else {
        log.d("No cached list to load")
      }
    } else if (callListInterface == null) {
      log.d("Unable to load cached list - no call list interface")
    } else if (!isAdded) {
      log.d("Unable to load cached list - not added")
    }

    maybeShowList()
  }

  /**
   * Does nothing unless the fragment is resumed and has a view. Otherwise it shows the list when
   * content exists and the progress state when it does not, animating only the first reveal.
   */
  private fun maybeShowList() {
    if (!isResumed || view == null) {
      return
    }
    log.i("Show list? $loadedOnce")
    if (shownOnce) {
      setListShownNoAnimation(loadedOnce)
    } else {
      setListShown(loadedOnce)
    }
    shownOnce = loadedOnce
  }

  /**
   * Empties the adapter so it keeps no rows from a loader that is no longer valid.
   */
  override fun onLoaderReset(loader: Loader<List<CallListEntry>>) {
    log.i("onLoaderReset " + loader.id)

    if (adapter != null) {
      adapter!!.setContents(ArrayList(0))
    }
  }

  /**
   * Drops voicemail menu entries and ties the refresh controls to network history. Local history
   * reloads on its own, so its spinner is also stopped.
   */
  override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
    menu.removeItem(R.id.voicemail_list_menu_mark_all)
    menu.removeItem(R.id.voicemail_list_menu_delete_all)
    menu.removeItem(R.id.voicemail_list_menu_refresh)
    menu.removeItem(R.id.voicemail_list_menu_deleted_items)
    if (useNetworkCallHistory && callListInterface != null) {
      // only network call history should have pull to refresh
      swipeRefreshLayout.isEnabled = true
    } else {
      // on-device history just updates on appearance, and doesn't have the refresh button.
      menu.removeItem(R.id.call_log_refresh)
      swipeRefreshLayout.isEnabled = false
      swipeRefreshLayout.isRefreshing = false
    }
  }

  /**
   * The call is started for a result, so onActivityResult receives REQUEST_CODE_MAKE_CALL when the
   * call screen returns.
   */
  fun makeCall(number: String, name: String, format: Boolean, correlator: Int) {
    makeCallCorrelator = correlator
    log.i("makeCall to $number with correlator $correlator")
    callHelper?.startCallForResult(number, name, TabEnum.CALLLOG.name, format, this, REQUEST_CODE_MAKE_CALL)
  }

  /**
   * Runs after the confirm dialog and queues a reload so the emptied history is shown.
   */
  private fun clearCallList() {
    log.i("Clearing call list")
    AnalyticsAgent.logEvent("CL clear list")
    callListInterface?.clearCallList()
    updateCallLog()
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    if (requestCode == REQUEST_CODE_MAKE_CALL) {
      log.i("make call response correlator " + makeCallCorrelator)
      adapter?.enablePreviouslyClickedCallButton(makeCallCorrelator)
    }

    super.onActivityResult(requestCode, resultCode, data)
  }

  /**
   * Clear and refresh are handled only while the service is connected; other items go to the
   * superclass. The clear confirmation goes on the back stack and targets this fragment so it can
   * call clearCallList.
   */
  override fun onOptionsItemSelected(item: MenuItem): Boolean {
    if (item.itemId == R.id.call_log_clear && callListInterface != null) {
      log.user("Selected menu item to clear call list")
      val fm = fragmentManager
      val ft = fm!!.beginTransaction()
      ft.addToBackStack(null)
      val dialogFragment = ConfirmClearDialogFragment.newInstance()
      dialogFragment.setTargetFragment(this, 0)
      dialogFragment.show(ft, ConfirmClearDialogFragment.CONFIRM_CLEAR_TAG)
    } else if (item.itemId == R.id.call_log_refresh && callListInterface != null) {
      log.user("Selected menu item to refresh call list")
      refreshCallLogList()
    } else {
      return super.onOptionsItemSelected(item)
    }
    return true
  }

  override fun onContactsUpdated() {
    log.i("Contacts updated - reload")
    updateCallLog()
  }

  /**
   * Besides reloading, a presence update fires any chat armed by enableStartChatTrigger.
   */
  override fun onPresenceUpdated() {
    log.d("Presence updated - reload")

    updateCallLog()
    checkStartChatTrigger()
  }

  /**
   * Every change event goes through here. The reload happens now if possible, otherwise on resume
   * or when the current load finishes.
   */
  private fun updateCallLog() {
    outOfDate = true
    maybeReloadCallLog()
  }

  /**
   * All three conditions must hold. For example, an update during a load leaves outOfDate true,
   * and onLoadFinished then restarts the loader.
   */
  private fun maybeReloadCallLog() {
    if (outOfDate && isResumed && loaded) {
      loaderManager.restartLoader(0, null, this)

      outOfDate = false
      loaded = false
    }
  }

  /**
   * Arms a one-shot chat start that checkStartChatTrigger performs on the next presence update.
   */
  fun enableStartChatTrigger(address: String?, contactId: Long) {
    shouldStartChat = true
    startChatAddress = address
    startContactID = contactId
  }

  /**
   * Clears the flag first so the conversation opens once, then hides the progress dialog before
   * showing it.
   */
  private fun checkStartChatTrigger() {
    if (shouldStartChat) {
      shouldStartChat = false
      hideProgressDialog()
      IMConversationHelper.showWithContact(activity!!, startContactID, startChatAddress!!)
    }
  }

  /**
   * Skips showing when the dialog is already added, so repeated calls do not add it twice.
   */
  fun showProgressDialog() {
    if (!progressDialog?.isAdded!!) {
      progressDialog?.show(fragmentManager!!, "")
    }
  }

  fun hideProgressDialog() {
    progressDialog?.dismiss()
  }

  override fun onRefresh() {
    log.user("Pull to refresh called")
    refreshCallLogList()
  }

  /**
   * Fetches from the server only with network history, a connected interface and a passing
   * CanComplete check. Otherwise it just stops the refresh spinner.
   */
  fun refreshCallLogList() {
    log.i("refreshCallLogList")
    if (useNetworkCallHistory && callListInterface != null && CanComplete.easAction(R.string.error_toast_preamble_update)) {
      callListInterface?.fetchCallListFromServer()
      AnalyticsAgent.logEvent("Tab refreshed", "Tab", TabEnum.CALLLOG)
    } else if (swipeRefreshLayout != null) {
      isRefreshing = false
    }
  }

  /**
   * Reacts to call-list-changed broadcasts by queuing a reload and stopping the refresh spinner.
   * Missed-call notifications are cleared only while the screen is in the foreground and the
   * password has not expired.
   */
  private inner class CallListChangedReceiver(private val passwordExpirationHelper: PasswordExpirationHelper) :
          MaxLocalBroadcastReceiver(Intents.ACTION_CALL_LIST_CHANGED) {

    override fun onReceive(context: Context, intent: Intent) {
      // Ignores intents whose action differs from the one this receiver was built for.
      if (action != intent.action) {
        return
      }

      log.i("Received broadcast that call lists have changed")
      updateCallLog()
      isRefreshing = false

      val passwordExpired = passwordExpirationHelper.hasPasswordExpired()
      val shouldClearNotifications = shouldClearNotifications(isPaused, passwordExpired)

      if (shouldClearNotifications) {
        log.i("In foreground - clear any missed call notification")
        val defaultTab = PrimaryUIManager.getDefaultTab()
        // With the phone or call log as default tab, the missed-call state is fully cleared.
        // Otherwise only the notifications are removed.
        if ((defaultTab == TabEnum.PHONE || defaultTab == TabEnum.CALLLOG)) {
          val missedCallIntent = MissedCallIntent.get()
          missedCallIntent.clear(parent, MailboxId.get())
        } else {
          val missedCallIntent = MissedCallIntent.get()
          missedCallIntent.clearNotifications(parent, MailboxId.get())
        }
      }
    }
  }

  /**
   * True only when not paused and the password is not expired. For example, paused with a valid
   * password gives false.
   */
  fun shouldClearNotifications(isPaused: Boolean, passwordExpired: Boolean): Boolean {
    return !isPaused && !passwordExpired
  }

  /**
   * Confirmation dialog for clearing history. OK calls clearCallList on the target fragment, and
   * Cancel only logs.
   */
  class ConfirmClearDialogFragment : MaxDialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
      super.onCreateDialog(savedInstanceState)
      val builder = AlertDialog.Builder(activity)
      builder.setTitle(R.string.call_log_confirm_title)
      builder.setMessage(R.string.call_log_confirm_body)
      builder.setNegativeButton(R.string.global_Cancel) { di, i -> log.user("Cancelled clearing call list") }
      builder.setPositiveButton(R.string.global_OK) { di, i ->
        log.user("Confirmed clearing call list")
        val callLogFragment = targetFragment as? CallLogFragment
        callLogFragment!!.clearCallList()
      }
      return builder.create()
    }

    companion object {
      const val CONFIRM_CLEAR_TAG = "ConfirmClearDialog"

      fun newInstance():ConfirmClearDialogFragment {
        return ConfirmClearDialogFragment()
      }
    }
  }

  companion object {
    /**
     * Identifies the makeCall result in onActivityResult.
     */
    private const val REQUEST_CODE_MAKE_CALL = 1

    val log = Logger(CallLogFragment::class.java)
  }
}
