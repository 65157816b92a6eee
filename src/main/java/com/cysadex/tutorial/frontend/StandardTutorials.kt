/*
 * Defines every user-guide screen as an enum constant implementing Tutorial, each pairing a
 * feature check with a fragment factory. displayTutorial decides whether the screen applies,
 * mostly by asking the AccountManagementInterface, and newFragment builds the screen from string
 * and drawable resources. Neither calls the other, so building a fragment does not re-check the
 * feature. Every constant except WELCOME builds a TutorialIntroAndImageFragment from a title, an
 * intro and a drawable. PULL, VOICEMAIL, CTD and VOWIFI fetch BrandingUtils through Koin's get,
 * available because the enum implements KoinComponent, and all constants share the companion
 * logger.
 */
package com.cysadex.tutorial.frontend

import android.content.Context

import androidx.fragment.app.Fragment

import com.cysadex.call.NativeTelephonyUtils
import com.cysadex.common.BrandingUtils
import com.cysadex.common.ResourceVariants
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R
import com.cysadex.engine.AccountManagementInterface
import com.cysadex.im.frontend.IMHelper
import com.cysadex.log.Logger
import com.cysadex.vm.exceptions.AccountException

import org.koin.core.component.KoinComponent
import org.koin.core.component.get

/**
 * The known tutorials for this client.
 */
enum class StandardTutorials : Tutorial, KoinComponent {
    WELCOME {
        override fun newFragment(context: Context): Fragment {
            log.d("Create fragment for welcome tutorial")
            return TutorialWelcomeFragment()
        }

        @Throws(AccountException::class)
        override fun displayTutorial(accountInterface: AccountManagementInterface): Boolean {
            // WELCOME ignores the account and always returns true, so it is shown whatever
            // features are enabled. Its fragment is the dedicated TutorialWelcomeFragment.
            return true
        }
    },
    MEETING {
        override fun newFragment(context: Context): Fragment {
            log.d("Create fragment for MEETING tutorial")
            val title: String = context.getString(R.string.tutorial_ameet_title)
            val intro: String = context.getString(R.string.tutorial_ameet_intro)
            // Title and intro are resolved from context right away, so the fragment receives plain
            // strings rather than resource IDs, while the drawable is passed as an ID.
            return TutorialIntroAndImageFragment.newInstance(title, intro, R.drawable.tour_meetings, false)
        }

        @Throws(AccountException::class)
        override fun displayTutorial(accountInterface: AccountManagementInterface): Boolean {
            // An AccountException from the account query propagates out of displayTutorial rather
            // than being turned into false. The same holds for each constant that queries
            // accountInterface.
            val ameetFeatureEnabled: Boolean = accountInterface.isMeetingAllowed()
            log.d("Display MEETING tutorial? $ameetFeatureEnabled")
            return ameetFeatureEnabled
        }
    },
    PULL {
        override fun newFragment(context: Context): Fragment {
            log.d("Create fragment for pull tutorial")
            // Koin resolves BrandingUtils on each call, and serviceProviderName fills the format
            // argument of the wireline intro.
            val branding: BrandingUtils = get<BrandingUtils>()
            val title: String = context.getString(R.string.tutorial_pull_title)
            val intro: String = context.getString(R.string.tutorial_pull_intro_wireline, branding.serviceProviderName)
            return TutorialIntroAndImageFragment.newInstance(title, intro, R.drawable.tour_pull, false)
        }

        @Throws(AccountException::class)
        override fun displayTutorial(accountInterface: AccountManagementInterface): Boolean {
            // Only isCallJumpEnabled gates PULL; the branding lookup in newFragment plays no part
            // in whether it shows.
            val jumpAllowed: Boolean = accountInterface.isCallJumpEnabled()
            log.d("Display pull tutorial? $jumpAllowed")
            return jumpAllowed
        }
    },
    PUSH {
        override fun newFragment(context: Context): Fragment {
            log.d("Create fragment for push tutorial")
            // The intro is chosen by device, not account: if
            // NativeTelephonyUtils.supportsTelephony() returns true the wireless intro is used,
            // otherwise the wireline one.
            val messageId: Int =
                if ((NativeTelephonyUtils.supportsTelephony())) R.string.tutorial_push_intro_wireless else R.string.tutorial_push_intro_wireline
            val title: String = context.getString(R.string.tutorial_push_title)
            val intro: String = context.getString(messageId)
            return TutorialIntroAndImageFragment.newInstance(title, intro, R.drawable.tour_push, false)
        }

        @Throws(AccountException::class)
        override fun displayTutorial(accountInterface: AccountManagementInterface): Boolean {
            // This check looks only at the account's isPushToCellEnabled, whereas PUSH's fragment
            // looks at the device.
            val pushToCellAllowed: Boolean = accountInterface.isPushToCellEnabled()
            log.d("Display push tutorial? $pushToCellAllowed")
            return pushToCellAllowed
        }
    },
    VIDEO {
        override fun newFragment(context: Context): Fragment {
            log.d("Create fragment for video tutorial")
            val title: String = context.getString(R.string.tutorial_video_title)
            val intro: String = context.getString(R.string.tutorial_video_intro)
            return TutorialIntroAndImageFragment.newInstance(title, intro, R.drawable.tour_video, false)
        }

        @Throws(AccountException::class)
        override fun displayTutorial(accountInterface: AccountManagementInterface): Boolean {
            val videoAllowed: Boolean = accountInterface.isVideoCallAllowed()
            log.d("Display video tutorial? $videoAllowed")
            return videoAllowed
        }
    },
    VOICEMAIL {
        override fun newFragment(context: Context): Fragment {
            log.d("Create fragment for voicemail tutorial")
            val branding: BrandingUtils = get<BrandingUtils>()
            val title: String = context.getString(R.string.tutorial_voicemail_title)
            // VOICEMAIL and VOWIFI fill their intro with branding.getName(), while PULL and CTD
            // use serviceProviderName.
            val intro: String = context.getString(R.string.tutorial_voicemail_intro, branding.getName())
            return TutorialIntroAndImageFragment.newInstance(title, intro, R.drawable.tour_voicemail, false)
        }

        @Throws(AccountException::class)
        override fun displayTutorial(accountInterface: AccountManagementInterface): Boolean {
            // Both flags are needed and && short-circuits. For example, voicemail allowed with
            // transcription off gives false, and with voicemail off
            // isVoicemailTranscriptionAllowed is never called.
            val voicemailTranscriptionEnabled: Boolean = accountInterface.isVoicemailAllowed()
                    && accountInterface.isVoicemailTranscriptionAllowed()
            log.d("Display voicemail tutorial? $voicemailTranscriptionEnabled")
            return voicemailTranscriptionEnabled
        }
    },

    ECM {
        override fun newFragment(context: Context): Fragment {
            log.d("Create fragment for ECM tutorial")
            val title: String = context.getString(R.string.tutorial_ecm_title)
            val intro: String = context.getString(R.string.tutorial_bcm_intro)
            return TutorialIntroAndImageFragment.newInstance(title, intro, R.drawable.tour_callmanager, false)
        }

        @Throws(AccountException::class)
        override fun displayTutorial(accountInterface: AccountManagementInterface): Boolean {
            // ECM and BCM share the tour_callmanager drawable and differ in title and in the
            // account check, isECMAllowed here and isBCMAllowed below.
            val bcmAllowed: Boolean = accountInterface.isECMAllowed()
            log.d("Display ECM tutorial? $bcmAllowed")
            return bcmAllowed
        }
    },

    BCM {
        override fun newFragment(context: Context): Fragment {
            log.d("Create fragment for BCM tutorial")
            val title: String = context.getString(R.string.tutorial_bcm_title)
            val intro: String = context.getString(R.string.tutorial_bcm_intro)
            return TutorialIntroAndImageFragment.newInstance(title, intro, R.drawable.tour_callmanager, false)
        }

        @Throws(AccountException::class)
        override fun displayTutorial(accountInterface: AccountManagementInterface): Boolean {
            val bcmAllowed: Boolean = accountInterface.isBCMAllowed()
            log.d("Display BCM tutorial? $bcmAllowed")
            return bcmAllowed
        }
    },
    IM {
        override fun newFragment(context: Context): Fragment {
            log.d("Create fragment for IM tutorial")
            val title: String = context.getString(R.string.tutorial_im_title)
            val intro: String = context.getString(R.string.tutorial_im_intro)
            return TutorialIntroAndImageFragment.newInstance(title, intro, R.drawable.tour_chat, false)
        }

        @Throws(AccountException::class)
        override fun displayTutorial(accountInterface: AccountManagementInterface): Boolean {
            // This reads global IMHelper flags, not accountInterface. IM and IM_WITH_SMS never
            // both show. Integrated SMS on gives IM_WITH_SMS only, even when isEnabled is false.
            // SMS off with isEnabled true gives IM only, and both off shows neither.
            val imEnabled: Boolean = IMHelper.isEnabled && !IMHelper.isIntegratedSmsEnabled
            log.d("Display IM tutorial? $imEnabled")
            return imEnabled
        }
    },
    IM_WITH_SMS {
        override fun newFragment(context: Context): Fragment {
            log.d("Create fragment for IM tutorial")
            // These are the same base string IDs as IM, but each is passed through
            // ResourceVariants.get and the returned ID is looked up instead.
            val title: String = context.getString(ResourceVariants.get(R.string.tutorial_im_title))
            val intro: String = context.getString(ResourceVariants.get(R.string.tutorial_im_intro))
            return TutorialIntroAndImageFragment.newInstance(title, intro, R.drawable.tour_chat, false)
        }

        @Throws(AccountException::class)
        override fun displayTutorial(accountInterface: AccountManagementInterface): Boolean {
            val imWithSmsEnabled: Boolean = IMHelper.isIntegratedSmsEnabled
            log.d("Display IM_WITH_SMS tutorial? $imWithSmsEnabled")
            return imWithSmsEnabled
        }
    },
    CTD {

        override fun newFragment(context: Context): Fragment {
            log.d("Create fragment for CTD tutorial")
            val branding: BrandingUtils = get<BrandingUtils>()
            val title: String = context.getString(R.string.tutorial_ctd_title)
            val intro: String = context.getString(R.string.tutorial_ctd_intro, branding.serviceProviderName)
            // CTD is the only constant passing true as the last newInstance argument; the other
            // image screens pass false.
            return TutorialIntroAndImageFragment.newInstance(title, intro, R.drawable.tour_ctd, true)
        }

        @Throws(AccountException::class)
        override fun displayTutorial(accountInterface: AccountManagementInterface): Boolean {
            val phoneRemoteAllowed: Boolean = accountInterface.isPhoneRemoteAllowed()
            log.d("Display CTD tutorial? $phoneRemoteAllowed")
            return phoneRemoteAllowed
        }
    },
    VOWIFI {
        override fun newFragment(context: Context): Fragment {
            log.d("Create fragment for VoWifi tutorial")
            val branding: BrandingUtils = get<BrandingUtils>()
            val title: String = context.getString(R.string.tutorial_vowifi_title)
            val intro: String = context.getString(R.string.tutorial_vowifi_intro, branding.getName())
            return TutorialIntroAndImageFragment.newInstance(title, intro, R.drawable.tour_wifi_calling, false)
        }

        // Only VOWIFI lacks @Throws. It never touches accountInterface and depends solely on the
        // branding flag isVoWiFiOnlyClient.
        override fun displayTutorial(accountInterface: AccountManagementInterface): Boolean {
            val voWifiEnabled: Boolean = get<BrandingUtils>().isVoWiFiOnlyClient
            log.d("Display VoWifi tutorial? $voWifiEnabled")
            return voWifiEnabled
        }
    };

    companion object {
        /**
         * Constants reach this logger through the companion, so all twelve share one Logger tagged
         * with StandardTutorials.
         */
        private val log: Logger = Logger(StandardTutorials::class.java)
    }
}
