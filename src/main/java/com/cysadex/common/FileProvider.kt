package com.cysadex.common

import android.content.Context
import android.net.Uri
import java.io.File

/**
 * Wrapper of androidx FileProvider, which passes the correct authority from the APK in.
 */
object FileProvider {

    @JvmStatic
    fun getUriForFile(context: Context, file: File): Uri {
        // The authority is AUTHORITY plus ".fp". Androidx throws IllegalArgumentException for a
        // file outside the provider's configured paths.
        return androidx.core.content.FileProvider.getUriForFile(context, Constants.AUTHORITY + ".fp", file)
    }
}
