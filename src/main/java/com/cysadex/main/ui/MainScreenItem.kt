/*
 * Value type for one main screen tab: its id, title string resource, icon resource and tab.
 */
package com.cysadex.main.ui

import androidx.annotation.StringRes

import com.cysadex.global.frontend.TabEnum

data class MainScreenItem(
        val itemId: String,
        @param:StringRes @field:StringRes val titleResId: Int,
        val iconResId: Int,
        val tabEnum: TabEnum
)
