package com.cysadex.settings.frontend

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.CheckBox

import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R
import com.cysadex.log.Logger

class CheckboxSettingsView : SettingsView {

    /**
     * The setter can only show the box ticked or clear and always makes it visible. GONE is
     * reached only through the XML attribute.
     */
    var isChecked: Boolean
        get() {
            return findViewById<CheckBox>(R.id.checkbox).isChecked
        }
        set(value) {
            setCheckBox(if (value) {
                CheckboxEnum.CHECKED
            } else {
                CheckboxEnum.CLEAR
            })
        }

    private var autoChecking = true

    enum class CheckboxEnum {
        // Must exactly match those in attrs.xml
        CLEAR,
        CHECKED,
        GONE
    }

    /**
     * This constructor reads no XML attribute, so the checkbox keeps the state the layout gives
     * it.
     */
    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        setupInitialCheckedState(attrs)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        setupInitialCheckedState(attrs)
    }

    /**
     * The given listener goes on the CheckBox, so it runs after the click has toggled it. Passing
     * null removes it there, but clicks on the view are still forwarded.
     */
    override fun setOnClickListener(listener: View.OnClickListener?) {
        // Clicking on the view causes a click on the CheckBox:
        super.setOnClickListener(View.OnClickListener {findViewById<CheckBox>(R.id.checkbox).performClick()})

        // Call any listeners passed in to the CheckBox's click listener which will be called because of above:
        findViewById<CheckBox>(R.id.checkbox).setOnClickListener(listener)
    }

    /**
     * Sets up the initial checked state, invisible state or clear state of the checkbox based on the
     * first attribute of the CheckboxSettingsView styleable in the layout XML
     * @param attrs The attributes from the layout XML
     */
    private fun setupInitialCheckedState(attrs: AttributeSet) {
        val arr = context.obtainStyledAttributes(attrs, R.styleable.CheckboxSettingsView)
        // The XML integer is used as an ordinal into CheckboxEnum, so the enum order matters. With
        // no attribute, the checkbox is hidden.
        setCheckBox(CheckboxEnum.values()[arr.getInt(0, CheckboxEnum.GONE.ordinal)])
        arr.recycle()
    }

    private fun setCheckBox(checkboxEnum: CheckboxEnum) {
        if (checkboxEnum == CheckboxEnum.GONE) {
            findViewById<CheckBox>(R.id.checkbox).visibility=View.GONE
        } else {
            findViewById<CheckBox>(R.id.checkbox).visibility=View.VISIBLE
            findViewById<CheckBox>(R.id.checkbox).isChecked = (checkboxEnum == CheckboxEnum.CHECKED)
        }
    }

    override val layoutResource get() = R.layout.checkbox_settings_view

    fun setAutoChecking(autoChecking: Boolean) {
        this.autoChecking = autoChecking
    }

    fun setCheckboxClickListener(listener: View.OnClickListener) {
        findViewById<CheckBox>(R.id.checkbox).setOnClickListener(listener)
    }

    /**
     * @param disabledCheckboxState The checked state shown on the checkbox when the setting is
     * editable but not enabled.
     */
    fun setEnabledness(editable: Boolean, enabled: Boolean, disabledCheckboxState: Boolean = false) {
        log.d("setEnabledness")
        super.setEnabledness(editable, enabled)

        findViewById<CheckBox>(R.id.checkbox).isClickable = enabled
        findViewById<CheckBox>(R.id.checkbox).isEnabled = enabled

        // The shown state is forced only when the setting is editable but disabled. Otherwise the
        // checked state is left as it is.
        if (editable && !enabled) {
            findViewById<CheckBox>(R.id.checkbox).isChecked = disabledCheckboxState
        }
    }

    companion object {
        private val log = Logger(CheckboxSettingsView::class.java)
    }
}
