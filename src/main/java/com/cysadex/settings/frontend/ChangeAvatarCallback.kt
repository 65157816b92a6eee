/*
 * Writes the outcome of an avatar change request to the settings log, including any error text.
 */
package com.cysadex.settings.frontend

import com.cysadex.engine.KickData

class ChangeAvatarCallback : KickData.KickCallback
{
    override fun onSuccess()
    {
        SettingsFragment.log.i("Avatar changed.")
    }

    override fun onFailure(errorString: String?)
    {
        SettingsFragment.log.i("Failed to change avatar: $errorString")
    }
}
