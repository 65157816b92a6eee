/*
 * Registers the app's dependencies in one Koin module, so classes can ask Koin for them instead of
 * building them. Repositories, contact utilities and DAOs are singles, so every injection gets the
 * same instance once it has been created. CallHelper and SMSHelper are factories that take a
 * caller-supplied Context and build a new object on each request. View models are tied to their
 * owning screen by Koin's viewModel DSL. Anything using androidContext() needs Koin to be started
 * with an Android context first.
 */
package com.cysadex.koin

import android.content.Context
import com.cysadex.call.IncomingNativeCallRepository
import com.cysadex.call.IncomingVoipCallRepository
import com.cysadex.call.OutgoingCellCallBroadcastReceiverRepository
import com.cysadex.call.frontend.CallHelper
import com.cysadex.common.AppDataRepository
import com.cysadex.common.BrandingUtils
import com.cysadex.common.ForegroundTracker
import com.cysadex.common.PhoneNumbers
import com.cysadex.common.frontend.SMSHelper
import com.cysadex.contacts.ChatAddressUtils
import com.cysadex.contacts.ChatLookupUtils
import com.cysadex.contacts.ContactDisplayUtils
import com.cysadex.contacts.ContactEditUtils
import com.cysadex.contacts.ContactLinkUtils
import com.cysadex.contacts.ContactManager
import com.cysadex.contacts.ContactMergeManager
import com.cysadex.contacts.ContactNumberUtils
import com.cysadex.contacts.ContactPriorityUtils
import com.cysadex.contacts.ContactUtils
import com.cysadex.contacts.LargeBGContactManager
import com.cysadex.contacts.RawContactUtils
import com.cysadex.database.AppDatabase
import com.cysadex.engine.MailboxRepository
import com.cysadex.engine.identity.AdditionalIdentityDao
import com.cysadex.favourites.FavouriteRepository
import com.cysadex.favourites.db.FavouriteDao
import com.cysadex.global.App
import com.cysadex.im.mms.MmsImageCache
import com.cysadex.login.ConfigureBusinessSimViewModel
import com.cysadex.network.NetworkRepository
import com.cysadex.overlay.InCallOverlayRepository
import com.cysadex.pps.SipStore
import com.cysadex.settings.AboutViewModel
import com.cysadex.settings.CallingModeAdvancedOptionsViewModel
import com.cysadex.settings.CallingModeBaseViewModel
import com.cysadex.settings.CallingModeViewModel
import com.cysadex.settings.SettingsCallsViewModel
import org.koin.android.ext.koin.androidContext
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module

val appModule = module {
    // Repositories
    single {
        AppDataRepository()
    }

    single {
        // Koin resolves get() by the parameter type the constructor expects, when the repository
        // is first requested; if no loaded module defines that type, creation throws.
        MailboxRepository(get())
    }

    single {
        FavouriteRepository(get())
    }

    single {
        PhoneNumbers()
    }

    single {
        // androidContext() returns the Context given to Koin at startup, which this single then
        // keeps for as long as it lives.
        NetworkRepository(androidContext())
    }

    single {
        IncomingVoipCallRepository()
    }

    single {
        IncomingNativeCallRepository()
    }

    single {
        OutgoingCellCallBroadcastReceiverRepository()
    }

    single {
        InCallOverlayRepository()
    }

    single {
        LargeBGContactManager()
    }

    single {
        ContactManager()
    }

    single {
        SipStore(androidContext())
    }

    single {
        ForegroundTracker()
    }

    single {
        MmsImageCache()
    }

    single {
        BrandingUtils(androidContext())
    }

    single {
        ChatAddressUtils(androidContext())
    }

    single {
        ChatLookupUtils(androidContext())
    }

    single {
        ContactDisplayUtils(androidContext())
    }

    single {
        ContactEditUtils(androidContext())
    }

    single {
        ContactLinkUtils(androidContext())
    }

    single {
        ContactMergeManager(androidContext())
    }

    single {
        ContactNumberUtils(androidContext())
    }

    single {
        ContactPriorityUtils()
    }

    single {
        ContactUtils(androidContext())
    }

    single {
        RawContactUtils(androidContext())
    }

    // Helper functions.
    factory<CallHelper> { (context: Context) ->
        CallHelper(context)
    }

    // The caller must pass the Context with parametersOf, and each injection builds a new helper,
    // so the helper can hold a short-lived Context such as an Activity.
    factory<SMSHelper> { (context: Context) ->
        SMSHelper(context)
    }

    // Database
    single<AdditionalIdentityDao> {
        // AppDatabase.instance is read only when the DAO is first requested; the single then
        // caches the DAO, so later injections skip the lookup.
        AppDatabase.instance.additionalIdentityDao()
    }
    single<FavouriteDao> {
        AppDatabase.instance.favouriteDao()
    }

    // View models
    viewModel {
        // Each view model lives as long as its owning screen and survives configuration changes
        // within it.
        AboutViewModel()
    }

    viewModel {
        // App.accountInterface must already be set when the screen asks for this view model,
        // because the !! throws NullPointerException on null.
        CallingModeAdvancedOptionsViewModel(
            context = androidContext(),
            account = App.accountInterface!!
        )
    }

    viewModel {
        CallingModeBaseViewModel(
            context = androidContext(),
            account = App.accountInterface!!
        )
    }

    viewModel {
        CallingModeViewModel(
            context = androidContext(),
            account = App.accountInterface!!
        )
    }

    viewModel {
        // mailboxRepository and sipStore resolve to the singles above, so this view model shares
        // their state with the rest of the app.
        ConfigureBusinessSimViewModel(
            context = androidContext(),
            account = App.accountInterface!!,
            mailboxRepository = get(),
            sipStore = get()
        )
    }

    viewModel {
        // Only the Context is injected here, so this view model needs no account to be set.
        SettingsCallsViewModel(
            context = androidContext()
        )
    }
}
