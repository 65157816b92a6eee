package com.cysadex.util.frontend

import android.view.animation.Animation

/**
 * This is a utility class that extends the AnimationListener but overrides all
 * it's methods so they do nothing.
 * This makes animation writing simpler in classes when there is one
 * specific method that needs to be overridden while the others should do
 * nothing - this saves having to have an empty implementation
 *
 *
 * @see Animation.AnimationListener
 */
open class EmptyAnimationListener : Animation.AnimationListener {

    /**
     * Subclasses override only the callbacks they need; the others stay no-ops, so the class is
     * open.
     */
    override fun onAnimationEnd(animation: Animation) {
    }

    override fun onAnimationRepeat(animation: Animation) {
    }

    override fun onAnimationStart(animation: Animation) {
    }
}
