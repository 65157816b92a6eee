/*
 * Parses an HTML string into styled text, using the flag-taking API from Android N onward and the
 * deprecated single-argument call before it.
 */
package com.cysadex.common.compat

import android.os.Build
import android.text.Html
import android.text.Spanned

object HtmlCompat {

    @JvmStatic
    fun fromHtml(source: String): Spanned{
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Html.fromHtml(source, Html.FROM_HTML_MODE_LEGACY)
        } else {
            @Suppress("DEPRECATION")
            Html.fromHtml(source)
        }
    }

}
