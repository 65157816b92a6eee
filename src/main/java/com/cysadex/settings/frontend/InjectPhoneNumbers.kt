package com.cysadex.settings.frontend

import android.content.ComponentCallbacks
import com.cysadex.common.PhoneNumbers
import org.koin.android.ext.android.getKoin
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

/**
 * Extension function to lazily inject a PhoneNumbers class instance from the root Koin scope.
 *
 * Usage: val phoneNumbers: PhoneNumbers by injectPhoneNumbers()
 */
internal fun ComponentCallbacks.injectPhoneNumbers(
        qualifier: Qualifier? = null,
        parameters: ParametersDefinition? = null): Lazy<PhoneNumbers> =
        lazy { getKoin().get<PhoneNumbers>(qualifier, parameters) }
