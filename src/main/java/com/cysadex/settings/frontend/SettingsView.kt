/*
 * Builds a settings row from an inflated layout that holds a title and a value TextView, both
 * hidden until text is set. Each constructor inflates the layout named by layoutResource. When
 * attributes are supplied, it also applies the name, the value and the editable and enabled flags
 * from the SettingsView styleable. setEnabledness decides focus, clickability and text colours.
 * Subclasses can swap the layout through layoutResource and can extend setEnabledness.
 */
package com.cysadex.settings.frontend

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R
import com.cysadex.log.Logger

open class SettingsView : RelativeLayout {

    private var nameView: TextView? = null
    private var valueView: TextView? = null

    /**
     * Setting any value, even null, makes the value view visible.
     */
    var value: String?
        get() = valueView?.text.toString()
        set(value) {
            log.i("setValue $value")
            valueView?.text = value
            valueView?.visibility = View.VISIBLE
        }

    /**
     * The setter dereferences the title view, so the layout must contain R.id.title and the view
     * must not be in edit mode.
     */
    var name: String
        get() = nameView?.text.toString()
        set(name) {
            log.i("setName $name")
            nameView!!.text = name
            nameView!!.visibility = View.VISIBLE
        }

    constructor(context: Context) : super(context) {
        // In the layout editor nothing is inflated, so both text views stay null and every setter
        // that uses them does nothing.
        if (isInEditMode) return
        init()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        if (isInEditMode) return
        init()
        loadAttrs(attrs)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        if (isInEditMode) return
        init()
        loadAttrs(attrs)
    }

    private fun init() {
        val view = View.inflate(context, layoutResource, null as ViewGroup?)
        val group = view as? ViewGroup
        // This always takes child 0 because each removal shifts the rest down. Moving every child
        // here drops the inflated root, so the children sit directly in this RelativeLayout. The
        // root must be a ViewGroup.
        while (group!!.childCount != 0) {
            val child = group.getChildAt(0)
            group.removeViewAt(0)
            addView(child)
        }

        // Either lookup yields null if the layout lacks that id. Both views start GONE, so a row
        // with nothing set shows neither.
        nameView = findViewById<View>(R.id.title) as TextView?
        valueView = findViewById<View>(R.id.value) as TextView?
        nameView?.visibility = View.GONE
        valueView?.visibility = View.GONE
    }

    private fun loadAttrs(attrs: AttributeSet) {
        val array = context.obtainStyledAttributes(attrs, R.styleable.SettingsView)
        val name = array.getString(2)
        val value = array.getString(3)
        val enabled = array.getBoolean(1, true)
        val editable = array.getBoolean(0, true)
        if (name != null) {
            this.name = name
        }
        if (value != null) {
            this.value = value
        }
        // Both flags default to true when the attribute is absent, which gives the primary and
        // secondary colours.
        setEnabledness(editable, enabled)
        array.recycle()
    }

    open fun setEnabledness(editable: Boolean, enabled: Boolean) {
        setFocusable(enabled)
        setClickable(enabled)
        // Only the editable-and-enabled case gets the primary and secondary colours; the other
        // three combinations use the disabled colour for both texts.
        if (editable) {
            if (enabled) {
                log.d("Setting is editable and enabled")
                setTitleColour(R.color.TEXT_COLOR_PRIMARY)
                setValueColour(R.color.TEXT_COLOR_SECONDARY)
            } else {
                log.d("Setting is editable and disabled")
                setTitleColour(R.color.TEXT_COLOR_DISABLED)
                setValueColour(R.color.TEXT_COLOR_DISABLED)
            }
        } else {
            log.d("Setting is not editable")
            setTitleColour(R.color.TEXT_COLOR_DISABLED)
            setValueColour(R.color.TEXT_COLOR_DISABLED)
        }
    }

    private fun setTitleColour(colourResId: Int) {
        nameView?.setTextColor(ContextCompat.getColor(context, colourResId))
    }

    private fun setValueColour(colourResId: Int) {
        valueView?.setTextColor(ContextCompat.getColor(context, colourResId))
    }

    fun setItalic(useItalic: Boolean) {
        valueView?.setTypeface(valueView!!.typeface, if (useItalic) Typeface.ITALIC else Typeface.NORMAL)
    }

    /**
     * This is read from the base constructor before subclass fields are initialised, so overrides
     * must return a constant.
     */
    open val layoutResource: Int
        get() = R.layout.settings_view

    companion object {
        private val log = Logger(SettingsView::class.java)
    }
}
