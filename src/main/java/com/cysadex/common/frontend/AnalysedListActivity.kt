package com.cysadex.common.frontend

import android.content.ComponentName
import android.os.Bundle
import android.os.IBinder
import com.cysadex.log.LifecycleLogger
import com.cysadex.util.frontend.DrawableClearingUtils

abstract class AnalysedListActivity : AppCompatListActivity() {

    private lateinit var lifecycleLogger: LifecycleLogger

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Same order as AnalysedActivity: the logger exists only after super.onCreate().
        lifecycleLogger = LifecycleLogger(this, savedInstanceState)
    }

    override fun onStart() {
        super.onStart()
        // Entering callbacks log after super runs and leaving callbacks log before it, so the log
        // brackets the work super does.
        lifecycleLogger.onStart()
    }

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
        // Runs before super.onDestroy(), while listView is still reachable through the activity.
        DrawableClearingUtils.nullViewDrawablesRecursive(listView)
        super.onDestroy()
    }

    /**
     * Don't call this method directly unless the Activity is bound to a service directly.  The
     * [android.content.ServiceConnection] should directly call this method
     */
    open fun onServiceConnected(name: ComponentName?, service: IBinder?) {
        // Subclasses that override this should call super so the connection is still logged.
        lifecycleLogger.onServiceConnected(name, service)
    }

    /**
     * Don't call this method directly unless the Activity is bound to a service directly.  The
     * [android.content.ServiceConnection] should directly call this method
     */
    open fun onServiceDisconnected(name: ComponentName?) {
        lifecycleLogger.onServiceDisconnected(name)
    }

}
