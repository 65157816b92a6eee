/*
 * Image loader keyed by contact ID; getContactId returns its input unchanged, null included.
 */
package com.cysadex.avatar

import android.content.Context
import android.os.Handler

class IDContactImageLoader(context: Context, uiHandler: Handler, photoSize: ImageSize)
    : AbstractContactImageLoader<Long>(context, uiHandler, photoSize) {

    override fun getContactId(id: Long?): Long?
            = id
}
