/*
 * Row view inflating text_and_checkbox_view with a checkbox, a title, a subtitle and an icon,
 * built either from code arguments or from XML attributes. Checkable calls are forwarded to the
 * inner CheckBox, so checked state and change listeners live there. Title, subtitle and icon are
 * only shown when a non-null value is supplied; otherwise they keep the visibility set in the
 * layout. Clicks are routed to a dedicated clickable area rather than to this view.
 */
package com.cysadex.common.frontend

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import android.widget.CheckBox
import android.widget.Checkable
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R
import com.cysadex.log.Logger

class TextAndCheckboxView : RelativeLayout, Checkable {
    /**
     * Holds the actual checked state.
     */
    private val checkbox: CheckBox
    private val checkboxTitle: TextView
    private val checkboxSubtitle: TextView
    private val checkboxIcon: ImageView

    @JvmOverloads
    constructor(
        context: Context,
        checkboxTitleString: String,
        checkboxSubtitleString: String,
        checkboxIconDrawable: Drawable,
        showDivider: Boolean = true,
    ) : super(context) {
        // Children must be inflated before the lookups below, or findViewById would return
        // nothing.
        inflate(context, R.layout.text_and_checkbox_view, this)
        checkbox = findViewById(R.id.checkbox)
        checkboxTitle = findViewById(R.id.checkbox_title)
        checkboxSubtitle = findViewById(R.id.checkbox_subtitle)
        checkboxIcon = findViewById(R.id.checkbox_icon)

        setCheckboxTitle(checkboxTitleString)
        setCheckboxSubtitle(checkboxSubtitleString)
        setCheckboxIcon(checkboxIconDrawable)
        if (!showDivider) {
            // The divider is hidden only when showDivider is false.
            findViewById<View>(R.id.checkbox_divider).visibility = View.GONE
        }
    }

    /**
     * XML path: the checked state, title and subtitle come from attributes, and no icon is set.
     */
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        inflate(context, R.layout.text_and_checkbox_view, this)
        checkbox = findViewById(R.id.checkbox)
        checkboxTitle = findViewById(R.id.checkbox_title)
        checkboxSubtitle = findViewById(R.id.checkbox_subtitle)
        checkboxIcon = findViewById(R.id.checkbox_icon)

        val a = context.obtainStyledAttributes(attrs, R.styleable.text_and_checkbox)
        // Indices follow the text_and_checkbox styleable: 2 for checked, 1 for title, 0 for
        // subtitle; a missing string gives null and leaves that view untouched.
        checkbox.isChecked = a.getBoolean(2, false)
        setCheckboxTitle(a.getString(1))
        setCheckboxSubtitle(a.getString(0))
        // The TypedArray must be recycled once the values are read.
        a.recycle()
    }

    override fun isChecked(): Boolean {
        log.d("isChecked")
        return checkbox.isChecked
    }

    override fun setChecked(checked: Boolean) {
        log.d("setChecked: $checked")
        checkbox.isChecked = checked
    }

    override fun toggle() {
        // Toggling the inner checkbox fires its change listener like setChecked does.
        checkbox.toggle()
    }

    fun setOnCheckedChangeListener(onCheckedChangeListener: CompoundButton.OnCheckedChangeListener) {
        checkbox.setOnCheckedChangeListener(onCheckedChangeListener)
    }

    /**
     * A null title leaves the view with its layout visibility and text.
     */
    private fun setCheckboxTitle(title: String?) {
        if (title != null) {
            checkboxTitle.text = title
            checkboxTitle.visibility = View.VISIBLE
        }
    }

    private fun setCheckboxSubtitle(subtitle: String?) {
        if (subtitle != null) {
            checkboxSubtitle.text = subtitle
            checkboxSubtitle.visibility = View.VISIBLE
        }
    }

    private fun setCheckboxIcon(icon: Drawable?) {
        if (icon != null) {
            checkboxIcon.setImageDrawable(icon)
            checkboxIcon.visibility = View.VISIBLE
        }
    }

    /**
     * The listener goes to checkbox_clickable_area, so clicks elsewhere in the row do not reach
     * it.
     */
    override fun setOnClickListener(l: OnClickListener?) {
        findViewById<View>(R.id.checkbox_clickable_area).setOnClickListener(l)
    }

    companion object {
        private val log = Logger(TextAndCheckboxView::class.java)
    }
}
