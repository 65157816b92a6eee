/*
 * A base preference screen that waits for AppService before it inflates anything. onCreate lets
 * the subclass choose the XML through setResource and then binds to the service. When the
 * connection arrives, the activity stores the account interface and inflates the XML. It then
 * walks the tree, attaching itself as change listener and collecting
 * SoftphoneAwarePreferenceCategory entries to drop when VoIP is not allowed. After removing those
 * it hands over to the subclass's hideUnsupportedSettings. From then on, each change to a keyed
 * preference restarts AppService with a fixed action, but only when VoIP is allowed.
 */
package com.cysadex.settings.frontend

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.preference.Preference
import android.preference.PreferenceActivity
import android.preference.PreferenceCategory
import android.preference.PreferenceGroup
import android.preference.PreferenceManager
import android.view.MenuItem

import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R
import com.cysadex.engine.AccountManagementInterface
import com.cysadex.engine.AppService
import com.cysadex.engine.LocalBinderInterface
import com.cysadex.log.Logger
import com.cysadex.vm.exceptions.AccountException

import java.util.ArrayList

abstract class OverridesPrefActivity : PreferenceActivity(), Preference.OnPreferenceChangeListener, ServiceConnection {
    /**
     * Stays 0 until setResource assigns it, and it must be set before onServiceConnected inflates
     * it.
     */
    protected var resource: Int = 0

    private var accountInterface: AccountManagementInterface? = null
    /**
     * Filled during the traversal and emptied into removals only afterwards, so the tree is not
     * changed while it is being walked.
     */
    private val prefsToRemove = ArrayList<PreferenceCategory>()

    companion object {
        private val log = Logger(OverridesPrefActivity::class.java)
        fun setDefaults(context: Context) {
            // With readAgain true, the XML defaults are read again even if they were applied
            // before; values already stored are kept.
            PreferenceManager.setDefaultValues(context, R.xml.dev_overrides_prefs, true)
        }
    }

    abstract fun setResource()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setResource()
        // BIND_AUTO_CREATE starts the service if needed; the preference screen stays empty until
        // onServiceConnected runs.
        bindService(Intent(this, AppService::class.java), this, Context.BIND_AUTO_CREATE)
    }


    override fun onDestroy() {
        // Releases the binding made in onCreate before the base teardown.
        unbindService(this)
        super.onDestroy()
    }

    private fun trackChanges(preference: Preference) {
        // Preferences without a key have nothing to persist, so they get no change listener.
        if (preference.hasKey()) {
            preference.setOnPreferenceChangeListener(this)
        }
        try {
            // accountInterface is set in onServiceConnected before traversal begins. If
            // isVoipAllowed throws AccountException, the category is not queued for removal.
            if (preference is SoftphoneAwarePreferenceCategory && !accountInterface!!.isVoipAllowed()) {
                prefsToRemove.add(preference as? PreferenceCategory ?: throw NullPointerException())
            }
        } catch (e: AccountException) {
            // Without account information the category is left in place
        }

        // Recurses depth-first, so nested groups and their children, including categories queued
        // for removal, all get listeners.
        if (preference is PreferenceGroup) {
            val group = preference
            for (i in 0 until group.preferenceCount) {
                val groupItem = group.getPreference(i)
                log.d("item $i $groupItem")
                trackChanges(groupItem)
            }
        }
    }

    override fun onPreferenceChange(preference: Preference, newValue: Any): Boolean {
        log.user("Preference change for key " + preference.key)

        try {
            // The service start is skipped when VoIP is not allowed; an AccountException is only
            // logged.
            if (accountInterface!!.isVoipAllowed()) {
                startService(
                        Intent(this, AppService::class.java)
                                .setAction("com.cysadex.cp.Cable_Bahamas_Ltd_5126.call.action.GET_PPS_CONFIG"))
            }
        } catch (e: AccountException) {
            log.w("Invalid mailbox")
        }

        // Every change is accepted, whatever the outcome of the service request.
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                log.user("Home selected")
                finish()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
        // The binder must implement LocalBinderInterface; otherwise this throws a
        // NullPointerException.
        accountInterface = (service as? LocalBinderInterface ?: throw NullPointerException()).accountInterface

        // The order matters: inflate, attach listeners and collect categories, remove them, and
        // only then let the subclass hide further settings.
        addPreferencesFromResource(resource)
        val preferenceScreen = preferenceScreen
        trackChanges(preferenceScreen)
        for (item in prefsToRemove) {
            preferenceScreen.removePreference(item)
        }
        hideUnsupportedSettings(accountInterface!!)
    }

    abstract fun hideUnsupportedSettings(accountInterface: AccountManagementInterface)

    override fun onServiceDisconnected(name: ComponentName) {
    }
}
