/*
 * Shows the list of service providers fetched through cdapRetrieval, lets the user filter it by
 * prefix, and stores the chosen provider's ID before requesting that provider's branding. Each
 * request goes out through cdapRetrieval, and its outcome comes back as a local broadcast that
 * cdapResultReceiver dispatches by its CDAPResults value. The loading dialog, the UI lock and the
 * companion flag retrievingBranding change together in showLoadingDialog and hideLoadingDialog.
 * The map and the flag are carried across configuration changes by the retained config. When there
 * is no network, a connectivity receiver waits for the network to return and then retries the list
 * request.
 */
package com.cysadex.cdap.frontend

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.AppCompatImageView

import com.cysadex.analytics.AnalyticsAgent
import com.cysadex.cdap.CDAPResults
import com.cysadex.common.Constants
import com.cysadex.common.MaxBroadcastReceiver
import com.cysadex.common.MaxLocalBroadcastReceiver
import com.cysadex.common.ToastDisplayer
import com.cysadex.common.android.InputMethod
import com.cysadex.common.frontend.MaxToolbar
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R
import com.cysadex.engine.ServiceProviderDetails
import com.cysadex.log.Logger
import com.cysadex.login.frontend.StartLoginActivity
import com.cysadex.meeting.MeetingSdk
import com.cysadex.network.NetworkRepository
import com.cysadex.settings.frontend.AboutActivity
import com.cysadex.util.tinted.TintedImageView

import org.koin.core.component.KoinComponent

/**
 * Passes CHOOSE_PROVIDER to the StartLoginActivity base class, which supplies cdapRetrieval,
 * launchNextActivity and onLoginFailed. KoinComponent gives access to getKoin for the
 * NetworkRepository lookup.
 */
class ServiceProviderSelectionActivity() : StartLoginActivity(StartLoginActivity.Type.CHOOSE_PROVIDER), KoinComponent {

    /**
     * Holds provider details keyed by name; all list rows and selections are resolved against it.
     * It is replaced wholesale on a list success or a config restore, and an empty map means the
     * list is still needed.
     */
    private var serviceProviderDetailsMap = HashMap<String, ServiceProviderDetails>()
    /**
     * True whenever onCreate received a saved state bundle, and not only after a rotation; it only
     * suppresses the no-network toast.
     */
    private var isRotated = false
    /**
     * Non-null only while waiting for the network to return; it is registered once and released on
     * list success or in onDestroy.
     */
    private var networkReceiver: NetworkReceiver? = null

    /**
     * Carries the map and the loading flag across a configuration change through
     * onRetainCustomNonConfigurationInstance.
     */
    private data class ServiceProviderSelectionConfig(
        val storedServiceProviderDetailsMap: HashMap<String, ServiceProviderDetails>
    ) {
        /**
         * Reads the companion flag when the config is built, so it keeps the value from before
         * onDestroy resets that flag.
         */
        val storedRetrievingBranding: Boolean = retrievingBranding
    }

    /**
     * Sets up the views and listeners, restores any retained config, then either requests the list
     * or shows the stored one. onResume then runs its own check of the same state.
     */
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.serviceproviderselection)

        setSupportActionBar(findViewById<MaxToolbar>(R.id.toolbar))
        supportActionBar!!.setDisplayShowTitleEnabled(false)

        findViewById<AppCompatImageView>(R.id.backButton).setOnClickListener { onBackPressed() }

        findViewById<TintedImageView>(R.id.contactsSearchBack).setOnClickListener { onSearchToolbarBackPressed() }

        // Only controls whether onCDAPConnectionError shows its toast again.
        isRotated = (savedInstanceState != null)

        AnalyticsAgent.logEvent("CDAP opened selection")

        // The receiver is a property initialised at construction, so it exists before this call;
        // onDestroy unregisters it.
        cdapResultReceiver.register()

        findViewById<ListView>(R.id.selectionListView).setBackgroundColor(resources.getColor(R.color.LIST_BKG_COLOR))

        // Shown in place of the list whenever the adapter has no rows, for example when a search
        // matches nothing.
        findViewById<ListView>(R.id.selectionListView).emptyView =
            findViewById<View>(R.id.no_service_providers_text)

        // Every change to the text rebuilds the list from the prefix matches; there is no
        // debounce.
        findViewById<EditText>(R.id.contactsSearchEditText).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {}
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Trims every char up to and including space at both ends, so " cdap dev "
                // compares as "cdap dev".
                val searchString = s.toString().trim { it <= ' ' }
                // Matching the hidden text, with case ignored, sets the dev flag and starts a
                // fresh instance; the new onCreate then requests the list again.
                if (searchString.isNotEmpty() && CDAP_DEV_HIDDEN_STRING.equals(searchString, ignoreCase = true)) {
                    log.user("Entered hidden string for dev CDAP server")
                    Constants.putBoolean("com.cysadex.cp.Cable_Bahamas_Ltd_5126.UseDevCdap", true)

                    // Restart this activity
                    val restartIntent = Intent(this@ServiceProviderSelectionActivity, ServiceProviderSelectionActivity::class.java)
                    startActivity(restartIntent)
                    finish()
                } else {
                    log.d("Entered $s in search")
                    // Filters with the trimmed text, while the log line above records the raw
                    // text.
                    findViewById<ListView>(R.id.selectionListView).adapter =
                        ArrayAdapter(
                            this@ServiceProviderSelectionActivity,
                            R.layout.serviceproviderlistrow,
                            ServiceProviderDetails.getPrefixMatches(searchString, serviceProviderDetailsMap)
                        )
                }
            }
        })

        findViewById<ListView>(R.id.selectionListView).onItemClickListener =
            object : AdapterView.OnItemClickListener {
                override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
                    // The row's text must be a key of the map, because handleProviderSelected
                    // looks the name up and dereferences it with !!.
                    handleProviderSelected(parent.getItemAtPosition(position).toString())
                }
            }

        // This is non-null only after a configuration change, when it holds the object built by
        // onRetainCustomNonConfigurationInstance.
        val storedConfig = lastCustomNonConfigurationInstance
        if (storedConfig != null) {
            log.d("Stored data from previous instance")

            // The !! on the next line throws if the retained object is not this config type.
            val serviceProviderConfig = storedConfig as? ServiceProviderSelectionConfig
            serviceProviderDetailsMap = serviceProviderConfig!!.storedServiceProviderDetailsMap
            retrievingBranding = serviceProviderConfig.storedRetrievingBranding
        }

        // Requests the list only if it has none and no request is marked pending. Otherwise it
        // shows the list, which may be empty while a restored request is still pending.
        if (serviceProviderDetailsMap.isEmpty() && !retrievingBranding) {
            retrieveCdapList()
        } else {
            // Already have the service providers
            log.d("Have stored service provider details")
            // An empty prefix is the same call used for the initial list in onCDAPListSuccess.
            val initialList = ServiceProviderDetails.getPrefixMatches("", serviceProviderDetailsMap)
            findViewById<ListView>(R.id.selectionListView).adapter =
                ArrayAdapter(this, R.layout.serviceproviderlistrow, initialList)
        }
    }

    /**
     * Store the service provider's ID and request its branding
     */
    private fun handleProviderSelected(serviceProviderName: String) {
        log.user("Selected a service provider: $serviceProviderName")
        // Precondition: the name must be a key in the map, or the !! below throws before anything
        // is stored.
        val selectedProvider = serviceProviderDetailsMap[serviceProviderName]

        Constants.putString("com.cysadex.cp.Cable_Bahamas_Ltd_5126.ServiceProviderID", selectedProvider!!.id)

        // The stored branding revision is cleared before the branding request for the new provider
        // goes out.
        Constants.remove("com.cysadex.cp.Cable_Bahamas_Ltd_5126.BrandingRevision")

        // Locks the UI and sets retrievingBranding until the result broadcast arrives and
        // hideLoadingDialog runs.
        showLoadingDialog()
        cdapRetrieval.retrieveServiceProviderBranding(null)
        AnalyticsAgent.logEvent("CDAP selected provider", "Provider", serviceProviderName)
    }

    public override fun onBackPressed() {
        log.user("Clicked 'Back'")
        super.onBackPressed()
    }

    /**
     * The options menu
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        log.d("Create menu bar")

        val inflater = menuInflater
        inflater.inflate(R.menu.choose_carrier_menu, menu)
        return true
    }

    /**
     * Called when a menu item is selected
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Returns true for the two handled items; all other items go to the base class.
        return when (item.itemId) {
            R.id.prelogin_menu_about -> {
                log.user("Clicked 'about' menu option")
                val aboutPage = Intent(this, AboutActivity::class.java)
                startActivity(aboutPage)
                true
            }
            // Swaps the normal toolbar for the search bar. onSearchToolbarBackPressed reverses
            // this, using GONE for the search bar.
            R.id.menu_search -> {
                log.user("Clicked 'search' menu option")

                // Hide the toolbar
                findViewById<MaxToolbar>(R.id.toolbar).visibility = View.INVISIBLE

                // Show the search toolbar
                findViewById<LinearLayout>(R.id.contactsSearchToolbar).visibility = View.VISIBLE
                // The hint is set each time search opens, not in the layout setup of onCreate.
                findViewById<EditText>(R.id.contactsSearchEditText).setHint(R.string.choose_carrier_toolbar_hint)

                // Put the cursor in the search
                findViewById<EditText>(R.id.contactsSearchEditText).requestFocus()
                InputMethod.showSoftInput(this, findViewById<EditText>(R.id.contactsSearchEditText))
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * The search text is not cleared, so the list keeps whatever filter was last applied.
     */
    fun onSearchToolbarBackPressed() {
        // Show the normal toolbar
        findViewById<MaxToolbar>(R.id.toolbar).visibility = View.VISIBLE

        // Hide the search toolbar
        findViewById<LinearLayout>(R.id.contactsSearchToolbar).visibility = View.GONE

        // Hide the keyboard
        InputMethod.hideSoftInput(this, findViewById<EditText>(R.id.contactsSearchEditText))
        findViewById<EditText>(R.id.contactsSearchEditText).clearComposingText()
    }

    /**
     * Called only after the receiver has already replaced the map with the broadcast's list.
     */
    private fun onCDAPListSuccess() {
        log.i("Successfully got CDAP service provider list")
        // The list arrived, so connectivity events no longer need watching.
        networkReceiver?.unregister(this)
        networkReceiver = null

        findViewById<ListView>(R.id.selectionListView).adapter =
            ArrayAdapter(
                this,
                R.layout.serviceproviderlistrow,
                ServiceProviderDetails.getPrefixMatches("", serviceProviderDetailsMap)
            )
    }

    /**
     * Chooses between a fatal dialog and waiting, based on current connectivity.
     */
    private fun onCDAPConnectionError() {
        log.d("Display CDAP connection error warning")
        // Check whether there is a network connection, as this will determine the message displayed
        val networkRepository = getKoin().get<NetworkRepository>()

        // If connected, the server itself failed, so the screen closes through
        // displayFatalWarning.
        if (networkRepository.isConnected()) {
            log.d("Unable to contact CDAP server")
            // We have network connection, so can't contact CDAP
            displayFatalWarning(R.string.ERROR_SERVER_ERROR, R.string.error_cdap_server_connection, "Server problem")
        } else {
            log.d("No network available")
            // There is no network, so make ListView invisible, add "No Network" text,
            // and wait until one is available
            findViewById<ListView>(R.id.selectionListView).visibility = View.GONE
            findViewById<TextView>(R.id.noNetworkConnectionText).visibility = View.VISIBLE

            // After a recreation the flag suppresses this toast; the text view still shows.
            if (!isRotated) {
                // Only show the toast when not recreated after a rotation
                ToastDisplayer(this).showToast(R.string.error_cdap_no_network_connection, Toast.LENGTH_LONG)
            }

            // The null check stops repeated errors from registering a second receiver.
            if (networkReceiver == null) {
                networkReceiver = NetworkReceiver()
                networkReceiver!!.register(this)
            }
        }
    }

    /**
     * Inner class, so it reads and writes the activity's views and map directly.
     */
    inner class NetworkReceiver : MaxBroadcastReceiver(ConnectivityManager.CONNECTIVITY_ACTION) {
        /**
         * Handles connectivity change broadcasts. When the network is available again,
         * shows the service provider list and requests it if it is still missing.
         */
        override fun onReceive(
            context: Context,
            intent: Intent
        ) {
            // Ignores any broadcast whose action differs from the one passed to the base
            // constructor.
            if (action == intent.action) {
                log.i("CONNECTIVITY_ACTION intent received")

                // A missing extra defaults to false and so counts as connected.
                if (!intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)) {
                    // Network is now on, so make TextView disappear and enable service list
                    findViewById<TextView>(R.id.noNetworkConnectionText).visibility = View.GONE
                    findViewById<ListView>(R.id.selectionListView).visibility = View.VISIBLE

                    // Uses the same condition as onCreate, so a request already marked pending is
                    // not duplicated.
                    if (serviceProviderDetailsMap.isEmpty() && !retrievingBranding) {
                        log.i("Have network connection - get CDAP list")
                        retrieveCdapList()
                    }
                }
            }
        }
    }

    /**
     * This and the next three warnings differ only in their strings and analytics label; each one
     * finishes the activity through displayFatalWarning.
     */
    private fun displayCDAPJSONErrorWarning() {
        log.d("Displaying CDAP JSON error warning")
        displayFatalWarning(R.string.ERROR_SERVER_ERROR, R.string.error_cdap_server_coding_error, "JSON problem")
    }

    private fun displayCDAPServerErrorWarning() {
        log.d("Displaying CDAP server error warning")
        displayFatalWarning(R.string.ERROR_SERVER_ERROR, R.string.error_cdap_server_error, "Server problem")
    }

    private fun displayCDAPDiskWriteErrorWarning() {
        log.d("Displaying CDAP disk write error warning")
        displayFatalWarning(R.string.ERROR_DISK_ERROR, R.string.error_cdap_disk_write_error, "Write to disk failed")
    }

    private fun displayCDAPUnexpectedErrorWarning() {
        log.d("Displaying CDAP unexpected error warning")
        displayFatalWarning(R.string.ERROR_SERVER_ERROR, R.string.error_cdap_unexpected_error, "Unexpected error")
    }

    /**
     * The meeting SDK is initialised with this context before the next activity is launched.
     */
    private fun onCDAPBrandingSuccess() {
        log.d("Successfully retrieved service provider branding")
        MeetingSdk.getInstance().initialize(this)
        launchNextActivity()
    }

    override fun onLoginFailed(cancelled: Boolean) {
        log.i("Login " + (if (cancelled) "cancelled" else "failed"))

        // Finishes only for a user who has logged in before; otherwise the selection screen stays
        // open so another provider can be picked.
        if (Constants.getBoolean("com.cysadex.cp.Cable_Bahamas_Ltd_5126.HasLoggedIn", false)) {
            finish()
        }
    }

    /**
     * Re-shows the dialog when a request is pending, or requests the list when the map is empty.
     * On first start onCreate has already set the flag, so this branch only shows the dialog.
     */
    override fun onResume() {
        super.onResume()

        if (retrievingBranding) {
            showLoadingDialog()
        } else if (serviceProviderDetailsMap.isEmpty()) {
            retrieveCdapList()
        }

        // The last-update time key is removed on every resume.
        Constants.remove("com.cysadex.cp.Cable_Bahamas_Ltd_5126.LastCDAPUpdateTime")
    }

    /**
     * The config object reads retrievingBranding when it is built here, which happens before
     * onDestroy clears it.
     */
    override fun onRetainCustomNonConfigurationInstance(): Any? {
        return ServiceProviderSelectionConfig(serviceProviderDetailsMap)
    }

    private val cdapResultReceiver =
        object : MaxLocalBroadcastReceiver("com.cysadex.cp.Cable_Bahamas_Ltd_5126.CdapRequestComplete") {
            override fun onReceive(context: Context, intent: Intent) {
                // A missing extra falls back to the unexpected-error ordinal, which the else
                // branch turns into a warning.
                val cdapResult = CDAPResults.values()[intent.getIntExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.CdapResult", CDAPResults.CDAP_UNEXPECTED_ERROR.ordinal)]
                log.i("Received CDAP result: $cdapResult")
                // Runs for every result before the dispatch, so the UI unlocks and
                // retrievingBranding clears whatever the outcome.
                hideLoadingDialog()

                when (cdapResult) {
                    CDAPResults.CDAP_LIST_SUCCESS -> {
                        // The map is replaced before onCDAPListSuccess reads it to build the list.
                        @Suppress("UNCHECKED_CAST")
                        serviceProviderDetailsMap =
                                intent.getSerializableExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.CdapList") as HashMap<String, ServiceProviderDetails>
                        this@ServiceProviderSelectionActivity.onCDAPListSuccess()
                    }
                    // An unknown host and a connection error take the same path.
                    CDAPResults.CDAP_UNKNOWN_HOST, CDAPResults.CDAP_CONNECTION_ERROR -> {
                        this@ServiceProviderSelectionActivity.onCDAPConnectionError()
                    }
                    CDAPResults.CDAP_JSON_ERROR -> {
                        this@ServiceProviderSelectionActivity.displayCDAPJSONErrorWarning()
                    }
                    CDAPResults.CDAP_SERVER_ERROR -> {
                        this@ServiceProviderSelectionActivity.displayCDAPServerErrorWarning()
                    }
                    CDAPResults.CDAP_DISK_WRITE_ERROR -> {
                        this@ServiceProviderSelectionActivity.displayCDAPDiskWriteErrorWarning()
                    }
                    CDAPResults.CDAP_BRANDING_SUCCESS -> {
                        this@ServiceProviderSelectionActivity.onCDAPBrandingSuccess()
                    }
                    else -> {
                        // Catches any CDAPResults value not listed above, including the fallback
                        // default.
                        this@ServiceProviderSelectionActivity.displayCDAPUnexpectedErrorWarning()
                    }
                }
            }
        }

    /**
     * Requests the service provider list from the CDAP retrieval service
     */
    private fun retrieveCdapList() {
        // Sets the flag through showLoadingDialog as well as directly, so the checks in onCreate,
        // onResume and NetworkReceiver see a pending request.
        log.i("No service provider details - get list")
        showLoadingDialog()
        retrievingBranding = true
        cdapRetrieval.retrieveServiceProviderList()
    }

    /**
     * Logs the failure label to analytics, then shows a dialog after which the activity always
     * closes.
     */
    private fun displayFatalWarning(warningTitleId: Int, warningMessageId: Int, analyticsParam: String) {
        AnalyticsAgent.logEvent("CDAP failed to get data", "Failure", analyticsParam)
        val alert = AlertDialog.Builder(this)
        alert.setMessage(warningMessageId)
        alert.setCancelable(true)
        alert.setIcon(R.drawable.alert_dialog_icon)
        // The OK button and a cancel by back both call finish, so there is no way to stay on the
        // screen.
        alert.setNeutralButton(R.string.global_OK
        ) { _, _ ->
            log.user("Pressed OK button")
            finish()
        }

        alert.setOnCancelListener(
            DialogInterface.OnCancelListener {
                log.user("Pressed back button")
                finish()
            }
        )

        val dialog = alert.create()
        // The title is set on the created dialog, not on the builder.
        dialog.setTitle(warningTitleId)
        dialog.show()
    }

    /**
     * Finish whenever a launched activity returns
     */
    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        super.onActivityResult(requestCode, resultCode, data)

        // Finishes for any request code and any result code.
        finish()
    }

    override fun onPause() {
        super.onPause()
        // Only the dialog is removed. retrievingBranding stays set, so onResume shows the dialog
        // again while a request is pending, or requests the list if the map is still empty.
        removeDialog(20)
    }

    /**
     * Unregisters both receivers so that no broadcasts reach this instance after it is destroyed.
     */
    override fun onDestroy() {
        cdapResultReceiver.unregister()
        networkReceiver?.unregister(this)
        networkReceiver = null
        // The result of a pending request no longer reaches this instance. A rotation restores the
        // flag from the retained config, taken before this point.
        retrievingBranding = false
        super.onDestroy()
    }

    // Lock or unlock the search box and the list
    private fun lockUI(lock: Boolean) {
        // Disables the search box and the list together so that no second selection or search can
        // start while loading.
        findViewById<EditText>(R.id.contactsSearchEditText).isEnabled = !lock
        findViewById<ListView>(R.id.selectionListView).isEnabled = !lock
    }

    /**
     * Sets the flag, locks the UI and shows the dialog with id 20, the same id that
     * hideLoadingDialog and onPause remove.
     */
    private fun showLoadingDialog() {
        log.d("Show loading dialog")
        retrievingBranding = true
        lockUI(true)
        showDialog(20)
    }

    /**
     * Exact inverse of showLoadingDialog; it is called for every CDAP result.
     */
    private fun hideLoadingDialog() {
        log.d("Hide loading dialog")
        retrievingBranding = false
        lockUI(false)
        removeDialog(20)
    }

    companion object {
        private const val CDAP_DEV_HIDDEN_STRING = "CDAP DEV"
        /**
         * Companion scope, so the flag is shared by all instances and outlives any single one.
         * onDestroy resets it, and the retained config restores it.
         */
        private var retrievingBranding = false
        private val log = Logger(ServiceProviderSelectionActivity::class.java)

        /**
         * Static for Java callers; it builds a plain explicit intent with no extras.
         */
        @JvmStatic
        fun createIntent(context: Context): Intent {
            return Intent(context, ServiceProviderSelectionActivity::class.java)
        }
    }
}
