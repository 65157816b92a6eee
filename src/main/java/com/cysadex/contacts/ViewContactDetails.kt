/*
 * Fills a contact's name, number, initials and picture into whichever views are supplied. The
 * instance method creates an image loader only when there is an image view, hands its own views
 * and text resource to the static method with ellipsizing on, and then destroys the loader. The
 * static method touches the text views only when the name is non-empty. It can insert the name
 * into a string resource, shows the number only when it differs from the name, and sets the image
 * whether or not a name exists.
 */
package com.cysadex.contacts

import android.content.Context
import android.os.Handler
import android.widget.ImageView
import android.widget.TextView

import com.cysadex.avatar.IDContactImageLoader
import com.cysadex.avatar.ImageSize
import com.cysadex.common.Utils
import com.cysadex.common.compat.HtmlCompat
import com.cysadex.log.Logger

class ViewContactDetails(
  private val contactNameView: TextView?,
  private val contactImageView: ImageView? = null,
  private val contactNumberView: TextView? = null,
  private val contactInitialsView: TextView? = null
) : AbstractContactDetails() {
  /**
   * -1 means no text resource, so the name is shown on its own instead of being inserted into a
   * formatted string.
   */
  private var textResId: Int = -1

  /**
   * Name-only form: the other views stay null, so only the name view is filled and no image loader
   * is created.
   */
  constructor(contactNameView: TextView?, textResId: Int) : this(contactNameView, null, null, null) {
    this.textResId = textResId
  }

  companion object {
    private val log = Logger(ViewContactDetails::class.java)

    @JvmStatic
    fun updateContactDetails(
      context: Context,
      details: AbstractContactDetails,
      textResId: Int,
      contactNameText: TextView?,
      contactImageView: ImageView?,
      contactNumberView: TextView?,
      contactInitialsView: TextView?,
      contactImageLoader: IDContactImageLoader?,
      ellipsize: Boolean
    ) {
      log.d("updating contact details of <" + details.name + "> in views")

      // With a null or empty name none of the text views change, but the image step below still
      // runs.
      if (!details.name.isNullOrEmpty()) {
        var name: String? = details.name

        if (textResId != -1) {
          // Long names are cut to 20 characters before being inserted into the text resource.
          val nameToInsert = if (ellipsize && details.name!!.length > 20) {
            // Example: a 25-character name becomes its first 20 characters plus "...", 23
            // characters in all. A name of exactly 20 characters is kept whole.
            details.name!!.substring(0, 20) + "..."
          } else {
            details.name
          }

          name = context.getString(textResId, nameToInsert)
        }

        // The text is parsed as HTML, so markup in the string resource or the name is rendered,
        // not shown literally.
        contactNameText?.text = HtmlCompat.fromHtml(name!!)

        contactNameText?.visibility = TextView.VISIBLE

        // The number is hidden when it is empty or equal to the name, so the same text never
        // appears twice.
        if (!details.number.isNullOrEmpty() &&
            details.name != details.number
        ) {
          contactNumberView?.text = details.number
          contactNumberView?.visibility = TextView.VISIBLE
        } else {
          contactNumberView?.visibility = TextView.GONE
        }

        contactInitialsView?.text = Utils.initialsFromName(details.name)
        contactInitialsView?.visibility = TextView.VISIBLE
      }

      // The image view is made visible even when no loader is passed, and then its current image
      // is left unchanged.
      if (contactImageView != null) {
        contactImageLoader?.setContactImage(details.id, contactImageView)
        contactImageView.visibility = ImageView.VISIBLE
      }
    }
  }

  override fun updateContactDetails(context: Context) {
    val contactImageLoader: IDContactImageLoader? = if (contactImageView != null) {
      IDContactImageLoader(context, Handler(), ImageSize.LARGE)
    } else {
      null
    }

    updateContactDetails(
      context,
      this,
      textResId,
      contactNameView,
      contactImageView,
      contactNumberView,
      contactInitialsView,
      contactImageLoader,
      true
    )

    // The loader lives only for this call and is released after the static method has passed the
    // image request to it.
    if (contactImageLoader != null) {
      contactImageLoader.onDestroy()
    }
  }

}
