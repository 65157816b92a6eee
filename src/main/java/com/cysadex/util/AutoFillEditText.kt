/*
 * Edit text that tells one optional listener when autofill happens, after the base class has
 * applied the value, for either autofill entry point.
 */
package com.cysadex.util

import android.content.Context
import android.util.AttributeSet
import android.util.SparseArray
import android.view.autofill.AutofillValue

import androidx.appcompat.widget.AppCompatEditText

class AutoFillEditText : AppCompatEditText {

    interface AutoFillListener {
        /**
         * Auto-fill event has occurred.
         */
        fun onAutoFilled()
    }

    /**
     * Stays null until setAutoFillListener is called, and passing null again stops the callbacks.
     */
    private var listener: AutoFillListener? = null

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    fun setAutoFillListener(listener: AutoFillListener?) {
        this.listener = listener
    }

    override fun autofill(value: AutofillValue?) {
        // Super runs before the callback, so the listener is notified only after the autofilled
        // value has been applied.
        super.autofill(value)
        listener?.onAutoFilled()
    }

    override fun autofill(values: SparseArray<AutofillValue>) {
        super.autofill(values)
        listener?.onAutoFilled()
    }
}
