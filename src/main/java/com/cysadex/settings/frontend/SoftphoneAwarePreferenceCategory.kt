package com.cysadex.settings.frontend

import android.content.Context
import android.preference.PreferenceCategory
import android.util.AttributeSet

/**
 * A preference category that only applies to the softphone: OverridesPrefActivity removes it when
 * VoIP is not allowed.
 */
class SoftphoneAwarePreferenceCategory(context: Context, attrs: AttributeSet?) :
    PreferenceCategory(context, attrs)
