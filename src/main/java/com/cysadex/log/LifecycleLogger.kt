/*
 * Writes lifecycle trace lines through a Logger tagged with the owner's runtime class. An activity
 * or fragment creates one during its own creation and a dialog fragment in its constructor, and
 * each constructor logs that first event. The owner then calls the matching method from each later
 * callback. These methods only log and keep no state apart from the Logger.
 */
package com.cysadex.log

import android.app.Activity
import android.content.ComponentName
import android.os.Bundle
import android.os.IBinder
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment

class LifecycleLogger {
    private val log: Logger

    constructor(activity: Activity, savedInstanceState: Bundle?) {
        // javaClass returns the concrete subclass, so entries name the actual screen rather than a
        // shared base class.
        val activityClass = activity.javaClass
        log = Logger(activityClass)
        // A non-null bundle means the owner is being recreated, so its contents are appended to
        // tell a restore from a fresh start.
        if (savedInstanceState == null) {
            log.lifecycle("onCreate")
        } else {
            log.lifecycle("onCreate with savedInstanceState: $savedInstanceState")
        }
    }

    constructor(fragment: Fragment, savedInstanceState: Bundle?) {
        val fragmentClass = fragment.javaClass
        log = Logger(fragmentClass)
        if (savedInstanceState == null) {
            log.lifecycle("onCreate")
        } else {
            log.lifecycle("onCreate with savedInstanceState: $savedInstanceState")
        }
    }

    /**
     * A dialog fragment is logged from its constructor, before any saved state exists, so its
     * entry reads "constructor" and not onCreate.
     */
    constructor(dialogFragment: DialogFragment) {
        val fragmentClass = dialogFragment.javaClass
        log = Logger(fragmentClass)
        log.lifecycle("constructor")
    }

    fun onDestroy() {
        log.lifecycle("onDestroy")
    }

    fun onStart() {
        log.lifecycle("onStart")
    }

    fun onStop() {
        log.lifecycle("onStop")
    }

    fun onPause() {
        log.lifecycle("onPause")
    }

    fun onResume() {
        log.lifecycle("onResume")
    }

    fun onServiceConnected(name: ComponentName?, service: IBinder?) {
        // toShortString keeps the component name compact, and the binder is printed through its
        // own toString. A null name is printed as "null".
        log.lifecycle("onServiceConnected: ${name?.toShortString()}, $service")
    }

    fun onServiceDisconnected(name: ComponentName?) {
        log.lifecycle("onServiceDisconnected: ${name?.toShortString()}")
    }

    fun onActivityCreated(savedInstanceState: Bundle?) {
        if (savedInstanceState == null) {
            log.lifecycle("onActivityCreated")
        } else {
            log.lifecycle("onActivityCreated with savedInstanceState: $savedInstanceState")
        }
    }

    fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) {
        if (savedInstanceState == null) {
            // The inflater and container are logged in both branches, and a view with no parent
            // shows a null container.
            log.lifecycle("onCreateView with: $inflater, $container")
        } else {
            log.lifecycle("onCreateView with: $inflater, $container, savedInstancedState: $savedInstanceState")
        }
    }

    fun onDestroyView() {
        log.lifecycle("onDestroyView")
    }

    fun onCreateDialog(savedInstanceState: Bundle?) {
        if (savedInstanceState == null) {
            log.lifecycle("onCreateDialog")
        } else {
            log.lifecycle("onCreateDialog with savedInstanceState: $savedInstanceState")
        }
    }
}
