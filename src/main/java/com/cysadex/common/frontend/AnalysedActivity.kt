package com.cysadex.common.frontend

import android.content.ComponentName
import android.os.Bundle
import android.os.IBinder
import androidx.appcompat.app.AppCompatActivity
import com.cysadex.log.LifecycleLogger

abstract class AnalysedActivity : AppCompatActivity() {

    private lateinit var lifecycleLogger: LifecycleLogger

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Created only after super.onCreate(). Any callback that reaches the logger before this
        // throws UninitializedPropertyAccessException.
        lifecycleLogger = LifecycleLogger(this, savedInstanceState)
    }

    override fun onStart() {
        super.onStart()
        // Start and resume are logged after super runs, while stop, pause and destroy are logged
        // before it.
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
        super.onDestroy()
    }

    /**
     * Don't call this method directly unless the Activity is bound to a service directly.  The
     * [android.content.ServiceConnection] should directly call this method
     */
    open fun onServiceConnected(name: ComponentName?, service: IBinder?) {
        // Subclasses that override this should call super, or the connection goes unlogged.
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
