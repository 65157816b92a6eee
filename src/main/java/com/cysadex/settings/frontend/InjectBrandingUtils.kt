package com.cysadex.settings.frontend

import android.content.ComponentCallbacks
import com.cysadex.common.BrandingUtils
import org.koin.android.ext.android.getKoin
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

/**
 * Extension function to lazily inject a BrandingUtils class instance from the root Koin scope.
 *
 * Usage: val brandingUtils: BrandingUtils by injectBrandingUtils()
 */
internal fun ComponentCallbacks.injectBrandingUtils(
        qualifier: Qualifier? = null,
        parameters: ParametersDefinition? = null): Lazy<BrandingUtils> =
        lazy { getKoin().get<BrandingUtils>(qualifier, parameters) }
