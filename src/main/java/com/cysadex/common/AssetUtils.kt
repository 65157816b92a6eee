package com.cysadex.common

import android.content.Context
import com.cysadex.log.Logger
import java.io.IOException
import java.util.Locale

object AssetUtils {
    private val log: Logger = Logger(AssetUtils::class.java)

    /**
     * Returns the full URL of an asset, handling locales
     * List of possible sources is preferred locale, preferred language, then the default
     * All files must be of the fileName.html type
     * @param context Context for assetManager access and getting locale
     * @param fileName Name of the file, without the .html
     */
    @JvmStatic
    fun getFileUrl(context: Context, fileName: String): String {
        // Locale.toString keeps the underscore. en_US tries html-en_US/, then html-en/, then
        // html/.
        val phoneLocale = Locale.getDefault().toString()
        var path = "html-$phoneLocale/$fileName.html"
        log.d("Trying path: $path")
        if (!doesFilePathExist(context, path)) { // Trying the specific language
            // The locale string must be at least two characters long, or substring throws.
            path = "html-" + phoneLocale.substring(0, 2) + "/" +
                    fileName + ".html"
            log.d("Trying path: $path")
            if (!doesFilePathExist(context, path)) { // Using the default as the baseline
                // The default path is returned without checking that it exists.
                path = "html/$fileName.html"
                log.d("Path not found, set to default: $path")
            }
        }
        return "file:///android_asset/$path"
    }

    /**
     * Check if the file path exists in the app assets.
     *
     * @param context Any context instance
     * @param path Path of the file, without /android_asset
     * @return true if file exists
     */
    private fun doesFilePathExist(context: Context, path: String): Boolean {
        var exists = false
        try {
            // The stream is opened only to test for the asset and is closed at once. Any
            // IOException counts as absent.
            context.assets.open(path).close()
            exists = true
        } catch (e: IOException) {
            // This is fine, will get an exception if the resource doesn't exist
        }
        return exists
    }
}
