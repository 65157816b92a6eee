/*
 * A fragment that only inflates the rating padding layout. It passes false so the fragment
 * manager, not the inflater, attaches the view. newInstance is a static factory callable from
 * Java.
 */
package com.cysadex.rating.frontend

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R

class RatingPaddingFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.rating_padding_fragment, container, false)
    }

    companion object {

        @JvmStatic
        fun newInstance(): RatingPaddingFragment {
            return RatingPaddingFragment()
        }
    }
}
