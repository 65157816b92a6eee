/*
 * Dialog fragment base that reports its dialog creation and destruction to a LifecycleLogger
 * before delegating to DialogFragment.
 */
package com.cysadex.common.frontend

import android.app.Dialog
import android.os.Bundle

import androidx.fragment.app.DialogFragment

import com.cysadex.log.LifecycleLogger

import org.koin.core.component.KoinComponent

@Suppress("UNUSED")
abstract class MaxDialogFragment : DialogFragment(), KoinComponent {

    /**
     * Constructed with this fragment so the logger can tag events with it.
     */
    private val lifecycleLogger = LifecycleLogger(this)

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Logged before the default dialog is built.
        lifecycleLogger.onCreateDialog(savedInstanceState)
        return super.onCreateDialog(savedInstanceState)
    }

    override fun onDestroy() {
        lifecycleLogger.onDestroy()
        super.onDestroy()
    }
}
