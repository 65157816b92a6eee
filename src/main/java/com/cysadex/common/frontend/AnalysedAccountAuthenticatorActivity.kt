/*
 * Creates a LifecycleLogger in onCreate and reports each later start, resume, pause, stop and
 * destroy to it. Android runs onCreate before the other callbacks, so the lateinit logger is set
 * by the time they use it.
 */
package com.cysadex.common.frontend

import android.os.Bundle
import com.cysadex.log.LifecycleLogger

/**
 * Account authenticator activity whose lifecycle is logged, as AnalysedActivity does for plain
 * activities.
 */
abstract class AnalysedAccountAuthenticatorActivity : AccountAuthenticatorActivity() {

    private lateinit var lifecycleLogger: LifecycleLogger

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        lifecycleLogger = LifecycleLogger(this, savedInstanceState)
    }

    override fun onStart() {
        super.onStart()
        lifecycleLogger.onStart()
    }

    /**
     * Stop, pause and destroy are logged before the superclass runs, the mirror of start and
     * resume, which log after it.
     */
    override fun onStop() {
        lifecycleLogger.onStop()
        super.onStop()
    }

    override fun onResume() {
        super.onResume()
        lifecycleLogger.onResume()
    }

    override fun onPause() {
        lifecycleLogger.onPause()
        super.onPause()
    }

    override fun onDestroy() {
        lifecycleLogger.onDestroy()
        super.onDestroy()
    }

}
