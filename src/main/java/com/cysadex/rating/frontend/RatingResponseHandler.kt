package com.cysadex.rating.frontend

import android.widget.RatingBar

import com.cysadex.analytics.AnalyticsAgent
import com.cysadex.global.frontend.TabEnum
import com.cysadex.log.Logger

/**
 * Class that listens to the rating bars to get values when they have been changed
 * and to the comments input box
 */
class RatingResponseHandler(private val fragmentManager: RatingFragmentManager) : RatingBar.OnRatingBarChangeListener {

    /**
     * Null means that bar was never changed by the user.
     */
    private var overallRating: Float? = null
    private var chatRating: Float? = null
    private var callRating: Float? = null
    private var meetingRating: Float? = null
    private var contactsRating: Float? = null
    private var commentString: String? = null
    private var availableFeatures = listOf<TabEnum>()

    init {
        // The handler registers itself with the manager as soon as it is built.
        fragmentManager.setRatingHandler(this)
    }

    // This will be called whenever a rating bar is changed
    override fun onRatingChanged(ratingBar: RatingBar, rating: Float, fromUser: Boolean) {
        // Only process ratings changed by the user
        if (fromUser) {
            // If the rating bar has no tag with the question -
            // No rating is recorded
            when(ratingBar.tag as? RatingFragmentManager.RatingQuestion ?: return) {
                // Assign the correct rating based on the tag assigned to the rating bar
                RatingFragmentManager.RatingQuestion.OVERALL -> {
                    overallRating = rating
                }
                RatingFragmentManager.RatingQuestion.CHAT -> {
                    chatRating = rating
                }
                RatingFragmentManager.RatingQuestion.CALL -> {
                    callRating = rating
                }
                RatingFragmentManager.RatingQuestion.MEETINGS -> {
                    meetingRating = rating
                }
                RatingFragmentManager.RatingQuestion.CONTACTS -> {
                    contactsRating = rating
                }
            }
        }
    }

    /**
     * Until this is set the list is empty, and setZeroValues fills in nothing.
     */
    fun setAvailableFeatures(availableFeatures: List<TabEnum>) {
        this.availableFeatures = availableFeatures
    }

    fun saveComment(comment: String?) {
        commentString = comment
    }

    fun sendResponse() {
        // Must run before logging so shown features the user skipped report 0 rather than null.
        setZeroValues()
        AnalyticsAgent.logEvent("User Feedback",
            "Overall Rating", overallRating,
            "Chat Rating", chatRating,
            "Call Rating", callRating,
            "Meeting Rating", meetingRating,
            "Contacts Rating", contactsRating,
            "Feedback Comments", commentString)
    }

    private fun setZeroValues() {
        // Only ratings for available features get filled in; the overall rating is never
        // defaulted. PHONE maps to callRating.
        if (availableFeatures.contains(TabEnum.CHAT) && chatRating == null) {
            chatRating = 0.0f
        }
        if (availableFeatures.contains(TabEnum.PHONE) && callRating == null) {
            callRating = 0.0f
        }
        if (availableFeatures.contains(TabEnum.MEETINGS) && meetingRating == null) {
            meetingRating = 0.0f
        }
        if (availableFeatures.contains(TabEnum.CONTACTS) && contactsRating == null) {
            contactsRating = 0.0f
        }
    }

    /**
     * Validate whether the user will be prompted to review the app in the play store.
     * If the user is rating overall more than 3 stars, they will be asked to review the app in the play store
     *
     * @return In the fragment, whether or not to prompt the user for a play store rating
     */
    fun promptForPlayStore() : Boolean {
        log.i("Should we kick the user to the play store?")

        // If the user's rating is greater than 3 stars they are asked to review the app in the
        // store, otherwise no review button is displayed
        return overallRating?.let { it > 3 } ?: false
    }

    companion object {
        private val log = Logger(RatingResponseHandler::class.java)
    }
}
