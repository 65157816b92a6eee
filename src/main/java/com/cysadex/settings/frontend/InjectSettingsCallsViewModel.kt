package com.cysadex.settings.frontend

import androidx.lifecycle.ViewModelStoreOwner
import com.cysadex.settings.SettingsCallsViewModel
import org.koin.androidx.viewmodel.ext.android.getViewModel
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

/**
 * Extension function to lazily obtain a SettingsCallsViewModel for a LifecycleOwner.
 *
 * Usage: val viewModel: SettingsCallsViewModel by injectSettingsCallsViewModel()
 */
internal fun ViewModelStoreOwner.injectSettingsCallsViewModel(
        qualifier: Qualifier? = null,
        parameters: ParametersDefinition? = null): Lazy<SettingsCallsViewModel> =
        lazy { getViewModel<SettingsCallsViewModel>(qualifier, parameters = parameters) }
