/*
 * Compound view that inflates a header layout into itself and shows a title, read from the
 * SettingsHeaderView styleable when built from XML or given later through setTitle.
 */
package com.cysadex.settings.frontend

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R

class SettingsHeaderView : LinearLayout {

    private lateinit var ourRootView: View
    private lateinit var ourTitle: TextView

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context,
                                                                              attrs,
                                                                              defStyle)
    {
        // init must run before loadAttrs, because setTitle writes to ourTitle, which only init
        // assigns.
        init(context)
        loadAttrs(attrs)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context,
                                                               attrs)
    {
        init(context)
        loadAttrs(attrs)
    }

    /**
     * Without attributes no title is set here; callers use setTitle.
     */
    constructor(context: Context) : super(context)
    {
        init(context)
    }

    private fun loadAttrs(attrs: AttributeSet)
    {
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.SettingsHeaderView)
        // An absent attribute yields null, which is passed on to the TextView.
        setTitle(typedArray.getString(0))
        typedArray.recycle()
    }

    fun setTitle(title: String?)
    {
        ourTitle.setText(title)
    }

    private fun init(context: Context)
    {
        // With this view as root the layout is attached to it, so the returned view is this header
        // itself.
        ourRootView = View.inflate(context, R.layout.settings_header_view, this)
        ourTitle = ourRootView.findViewById(R.id.settings_header_view_title)
    }
}
