/*
 * Turns a work-in-progress broadcast into the category flags it carries, and any other broadcast
 * into an empty list.
 */
package com.cysadex.main.ui

import android.content.Context
import android.content.Intent
import android.util.Pair

import com.cysadex.util.Strings

import io.reactivex.functions.Function

internal object WorkItemCategoriesMapper : Function<Pair<Context, Intent>, List<Boolean>> {
    override fun apply(pair: Pair<Context, Intent>): List<Boolean> {
        val intent: Intent = pair.second
        if ("com.cysadex.cp.Cable_Bahamas_Ltd_5126.DOING_WORK" == intent.action) {
            MainActivity.log.d("Received intent saying we are processing a WorkItem for this mailbox")
            // Throws if the intent has no extras.
            val flagStr = intent.extras!!.getString("com.cysadex.cp.Cable_Bahamas_Ltd_5126.WorkItemCategories")
            val flags = Strings.convertCommaSeparatedStringToBooleanArray(flagStr)
            // Copies the parsed flags into a boxed list of the same size, keeping their order;
            // e.g. flags true,false become [true, false].
            val workItemCategories = ArrayList<Boolean>(flags.size)
            for (flag in flags) {
                workItemCategories.add(flag)
            }
            return workItemCategories
        } else {
            // Any other action, including a null one, yields an empty list.
            return emptyList<Boolean>()
        }
    }
}
