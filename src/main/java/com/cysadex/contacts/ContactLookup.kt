package com.cysadex.contacts

import android.content.Context
import android.widget.TextView

import de.hdodenhof.circleimageview.CircleImageView

/**
 * This class is used to retrieve a contact's name and image. This method should be constructed
 * on the main thread and the retrievals are done in background threads.
 *
 * This is for when there is no icon view to be used for an anonymous icon
 */
class ContactLookup : BaseContactLookup {
    constructor(
        context: Context,
        contactNameView: TextView?,
        textResId: Int
    ) : super(
        context,
        ViewContactDetails(
            contactNameView,
            textResId
        )
    )

    /**
     * This class is used to retrieve a contact's name and image. This method should be
     * constructed on the main thread and the retrievals are done in background threads.
     *
     * This is for when there is an icon to be used for an anonymous icon
     */
    @JvmOverloads
    constructor(
        context: Context,
        contactNameView: TextView?,
        contactImageView: CircleImageView?,
        contactNumberView: TextView? = null,
        contactInitialsView: TextView? = null
    ) : super(
        context,
        ViewContactDetails(
            contactNameView, contactImageView,
            contactNumberView, contactInitialsView
        )
    )
}
