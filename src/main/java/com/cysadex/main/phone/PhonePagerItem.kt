/*
 * Groups one pager page's fragment, its tab title and its tab value.
 */
package com.cysadex.main.phone

import androidx.fragment.app.Fragment

import com.cysadex.global.frontend.TabEnum

data class PhonePagerItem (
        val fragment: Fragment,
        val tabTitle: String,
        val tabEnum: TabEnum
)
