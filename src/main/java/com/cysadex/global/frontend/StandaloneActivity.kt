/*
 * Forwards this activity's lifecycle and service callbacks to a MainTabHelper, binds AppService
 * while the activity is in the foreground, and offers settings and logout from an options menu.
 * The helper is created in onCreate, and every later callback uses it. The inherited
 * onServiceConnected hands the binder and accountInterface to the helper. The separate
 * serviceConnection reports each connection as a main-activity use to the service's notification
 * checker.
 */
package com.cysadex.global.frontend

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.view.Menu
import android.view.MenuItem

import com.cysadex.common.BrandingUtils
import com.cysadex.common.frontend.LoggedInActivity
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R
import com.cysadex.engine.AppService
import com.cysadex.engine.LocalBinderInterface
import com.cysadex.rating.NotificationChecker
import com.cysadex.settings.frontend.SettingsActivity

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

abstract class StandaloneActivity : LoggedInActivity(), KoinComponent {

    private lateinit var helper: MainTabHelper
    private val brandingUtils: BrandingUtils by inject()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        helper = MainTabHelper(this)
        helper.onCreate(savedInstanceState)
    }

    override fun onResume() {
        super.onResume()
        helper.onResume(null)
        // A new bind happens on every resume, so a main-activity use is reported again each time
        // the activity comes back to the foreground.
        bindService(Intent(this, AppService::class.java), serviceConnection, Context.BIND_AUTO_CREATE)
    }

    override fun onPause() {
        helper.onPause()
        super.onPause()
        // This matches the bind made in onResume. Without that bind, unbindService throws
        // IllegalArgumentException.
        unbindService(serviceConnection)
    }

    override fun onDestroy() {
        helper.onDestroy()
        super.onDestroy()
    }

    override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
        super.onServiceConnected(name, service)
        helper.onServiceConnected(name, service, accountInterface)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // VoWiFi-only clients inflate nothing, so the menu stays empty even though this returns
        // true.
        if (!brandingUtils.isVoWiFiOnlyClient) {
            // Standalone is not VoWiFi only, the menu is needed
            menuInflater.inflate(R.menu.standalone_activity_options_menu, menu)
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menu_settings -> {
                val intent = Intent(this@StandaloneActivity, SettingsActivity::class.java)
                startActivity(intent)
                return true
            }
            R.id.menu_logout -> {
                helper.logout()
                return true
            }
        }
        // Any item other than settings or logout goes to the superclass.
        return super.onOptionsItemSelected(item)
    }

    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            val lbi = service as? LocalBinderInterface
            // A binder that is not a LocalBinderInterface makes the safe cast yield null, and the
            // !! then throws NullPointerException.
            lbi!!.notificationChecker.notifyOfUse(NotificationChecker.UseLocation.MAIN_ACTIVITY)
        }

        override fun onServiceDisconnected(name: ComponentName) {}
    }

}
