/*
 * Shows a preference screen inflated from branded_prefs, keeping its values in a named shared
 * preferences file instead of the default one.
 */
package com.cysadex.settings.frontend

import android.os.Bundle
import android.preference.PreferenceActivity

import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R

class BrandedPrefActivity : PreferenceActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState).also {
            // Set before inflating, so the added preferences read and write this file.
            preferenceManager.sharedPreferencesName = "com.cysadex.cp.Cable_Bahamas_Ltd_5126.VMSharedPrefs"
            addPreferencesFromResource(R.xml.branded_prefs)
        }
    }
}
