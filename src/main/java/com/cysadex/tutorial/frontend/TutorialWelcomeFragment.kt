/*
 * Builds the welcome page of the tutorial, taking its title, intro text and image from the
 * branding obtained through Koin. VoWiFi-only clients get their own texts and image, with the
 * provider logo removed. Other clients get the standard welcome, whose intro depends on whether
 * the account allows VoIP or native voice.
 */
package com.cysadex.tutorial.frontend

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.cysadex.common.BrandingUtils
import com.cysadex.common.Utils
import com.cysadex.common.frontend.LoggedInFragment
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R
import org.koin.core.component.KoinComponent
import org.koin.core.component.get

/**
 * The tutorial fragment that contains the welcome information.
 */
class TutorialWelcomeFragment : LoggedInFragment(), KoinComponent {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        val tutorialWelcome = inflater.inflate(R.layout.tutorial_welcome, container, false)
        val brandingUtils = get<BrandingUtils>()
        val brandName = brandingUtils.getName()

        val title: String
        val intro: String
        val imageResId: Int
        // The brand name is formatted into both the VoWiFi title and intro, and the logo is hidden
        // only on this path.
        if (brandingUtils.isVoWiFiOnlyClient) {
            title = getString(R.string.tutorial_welcome_vowifi, brandName)
            intro = getString(R.string.tutorial_welcome_vowifi_intro, brandName)
            imageResId = R.drawable.tour_welcome_vowifi
            tutorialWelcome.findViewById<View>(R.id.serviceProviderLogo).visibility = View.GONE
        } else {
            val serviceProviderName = brandingUtils.serviceProviderName
            title = getString(R.string.tutorial_welcome, brandName)
            // If either voice option is allowed, the intro names both the brand and the service
            // provider; if neither is, the alternative intro takes only the service provider name.
            intro = if (Utils.isAccountVoipAllowed() || Utils.isNativeVoiceAllowed()) {
                getString(R.string.tutorial_welcome_intro, brandName, serviceProviderName)
            } else {
                getString(R.string.tutorial_welcome_intro_alternative, serviceProviderName)
            }
            imageResId = R.drawable.welcome
        }

        // All three views are filled after the branch, so every path must assign the title, intro
        // and image.
        val titleView = tutorialWelcome.findViewById<TextView>(R.id.tutorial_welcome_title)
        titleView.text = title
        val introView = tutorialWelcome.findViewById<TextView>(R.id.tutorial_welcome_intro)
        introView.text = intro
        tutorialWelcome.findViewById<ImageView>(R.id.tutorial_welcome_image).setImageResource(imageResId)

        return tutorialWelcome
    }
}
