/*
 * Assembles an AboutUiModel on demand from branding data, the installed package's version code,
 * string resources and asset file URLs. Nothing is cached: each getUiModel call reads these
 * sources again, and the dev section is always left null.
 */
package com.cysadex.settings

import android.content.Context
import android.content.pm.PackageManager

import com.cysadex.common.AssetUtils
import com.cysadex.common.BrandingUtils
import com.cysadex.common.MaxViewModel
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R
import com.cysadex.global.App

import org.koin.core.component.KoinComponent
import org.koin.core.component.get

class AboutViewModel : MaxViewModel(), KoinComponent {

    // Isn't going to change, so is not a LiveData
    fun getUiModel(): AboutUiModel {
        val appContext: Context = App.context
        val branding = get<BrandingUtils>()
        // The extra version text is appended directly, with no separator added here.
        val version = branding.getVersion() + branding.getExtraVersionText()

        var versionCode: Int
        try {
            versionCode = appContext.packageManager.getPackageInfo(appContext.packageName, 0).versionCode
        } catch (e: PackageManager.NameNotFoundException) {
            // Should never happen
            e.printStackTrace()
            // If the package lookup fails, the build number shown is 0.
            versionCode = 0
        }

        val versionAndBuild = appContext.getString(R.string.about_version_and_build, version, versionCode)

        val aboutFileUrl = AssetUtils.getFileUrl(appContext, "about")
        val licenseFileUrl = AssetUtils.getFileUrl(appContext, "license")
        val serviceStatusUrl = branding.statusUrl

        return AboutUiModel(versionAndBuild, aboutFileUrl, licenseFileUrl, serviceStatusUrl, null)
    }
}
