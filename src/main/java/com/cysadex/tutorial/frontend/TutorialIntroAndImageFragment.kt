/*
 * Shows one tutorial page with an HTML title, an intro text, an image and an optional provider
 * logo. newInstance packs these four values into the fragment's arguments bundle, onCreate copies
 * them back into fields, and onCreateView fills the inflated layout from those fields. Keeping the
 * values in arguments lets the framework recreate the fragment with the same content.
 */
package com.cysadex.tutorial.frontend

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.cysadex.common.compat.HtmlCompat
import com.cysadex.common.frontend.LoggedInFragment
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R
import com.cysadex.log.Logger

/**
 * The frontend tutorial fragment that contains a heading, information and an image.
 */
class TutorialIntroAndImageFragment : LoggedInFragment() {
    /**
     * Null until onCreate finds arguments. onCreateView dereferences it with !!, so the fragment
     * needs to be created through newInstance.
     */
    private var title: String? = null
    private var intro: String? = null
    /**
     * A drawable resource id, left at 0 when no arguments were supplied.
     */
    private var imageResId: Int = 0
    private var showLogo: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val args = arguments
        // Without arguments, every field keeps its default: no title, no intro, image 0 and logo
        // hidden.
        if (args != null) {
            log.d("Got args containing text and image")
            title = args.getString(TITLE_KEY)
            intro = args.getString(INTRO_KEY)
            imageResId = args.getInt(IMAGE_RES_ID_KEY)
            showLogo = args.getBoolean(IMAGE_LOGO_KEY)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        val linearLayout = inflater.inflate(R.layout.tutorial_text_and_image,
                container, false)
        val titleView = linearLayout.findViewById<View>(R.id.tutorial_title) as TextView
        // The title is rendered as HTML.
        titleView.text = HtmlCompat.fromHtml(title!!)
        val introView = linearLayout.findViewById<View>(R.id.tutorial_intro) as TextView
        introView.text = intro
        val image = linearLayout.findViewById<View>(R.id.tutorial_image) as ImageView
        image.setImageResource(imageResId)
        // GONE rather than INVISIBLE, so a hidden logo takes no space in the layout.
        val visibility = if (showLogo) View.VISIBLE else View.GONE
        linearLayout.findViewById<View>(R.id.serviceProviderLogo).visibility = visibility
        return linearLayout
    }

    companion object {
        private val log = Logger(TutorialIntroAndImageFragment::class.java)

        /**
         * These keys are shared by newInstance and onCreate, so renaming one on only one side
         * loses that value.
         */
        private const val TITLE_KEY = "title"
        private const val INTRO_KEY = "intro"
        private const val IMAGE_RES_ID_KEY = "image_res_id"
        private const val IMAGE_LOGO_KEY = "logo"

        @JvmStatic
        fun newInstance(title: String,
                        intro: String, imageResId: Int, showLogo: Boolean): TutorialIntroAndImageFragment {
            log.d("New instance of TutorialIntroAndImageFragment")
            val tutorial = TutorialIntroAndImageFragment()

            val args = Bundle()
            args.putString(TITLE_KEY, title)
            args.putString(INTRO_KEY, intro)
            args.putInt(IMAGE_RES_ID_KEY, imageResId)
            args.putBoolean(IMAGE_LOGO_KEY, showLogo)
            tutorial.arguments = args

            return tutorial
        }
    }
}
