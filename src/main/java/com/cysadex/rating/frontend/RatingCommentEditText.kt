/*
 * An EditText that tells a registered listener when Back is pressed while the soft keyboard is up.
 * onKeyPreIme sees the key before the input method consumes it.
 */
package com.cysadex.rating.frontend

import android.content.Context
import android.util.AttributeSet
import android.view.KeyEvent

import androidx.appcompat.widget.AppCompatEditText

// Custom class needed to be able to process when the back button is pressed
class RatingCommentEditText : AppCompatEditText {
    /**
     * Stays null until setOnEditTextImeBackListener is called; until then back presses notify no
     * one.
     */
    private var onImeBack: OnEditTextImeBackListener? = null
    constructor(context: Context) : super(context) {}

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {}

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {}

    override fun onKeyPreIme(keyCode: Int, event: KeyEvent): Boolean {

        val eventKeycode = event.keyCode
        val eventAction = event.action
        // Checking only ACTION_UP means a single press notifies once, not for both down and up.
        if (eventKeycode == KeyEvent.KEYCODE_BACK && eventAction == KeyEvent.ACTION_UP) {
            onImeBack?.onImeBack(this)
        }

        // The super call still runs, so the keyboard closes as usual; the listener is notified but
        // does not replace the default handling.
        return super.onKeyPreIme(keyCode, event)
    }

    fun setOnEditTextImeBackListener(listener: OnEditTextImeBackListener) {
        onImeBack = listener
    }
}
