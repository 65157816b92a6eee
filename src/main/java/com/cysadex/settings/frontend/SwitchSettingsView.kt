/*
 * Extends the settings row with a Switch found by R.id.toggle. Its checked state can be set from
 * the SwitchSettingsView styleable and is always read from and written to that view. Row clicks
 * are routed through the switch, and enabledness also governs whether the switch can be used.
 */
package com.cysadex.settings.frontend

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.Switch

import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R
import com.cysadex.log.Logger

class SwitchSettingsView : SettingsView {

    var isChecked: Boolean
        get() {
            val switchView = findViewById<View>(R.id.toggle) as Switch
            return switchView.isChecked
        }
        set(checked) = setSwitch(checked)

    constructor(context: Context) : super(context) {}

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        setupInitialCheckedState(attrs)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        setupInitialCheckedState(attrs)
    }

    /**
     * A click on the row just performs a click on the switch, which toggles it and then fires the
     * given listener. The listener therefore sees the new checked state whether the row or the
     * switch was tapped, and a null listener still lets the row toggle the switch.
     */
    override fun setOnClickListener(listener: OnClickListener?) {
        super.setOnClickListener(object : OnClickListener {
            override fun onClick(v: View?) {
                (findViewById<View>(R.id.toggle) as Switch).performClick()
            }
        })

        (findViewById<View>(R.id.toggle) as Switch).setOnClickListener(listener)
    }

    private fun setupInitialCheckedState(attrs: AttributeSet) {
        val array = context.obtainStyledAttributes(attrs, R.styleable.SwitchSettingsView)
        val checked = array.getBoolean(0, false)
        setSwitch(checked)
        array.recycle()
    }

    private fun setSwitch(checked: Boolean) {
        val switchView = findViewById<View>(R.id.toggle) as Switch
        switchView.isChecked = checked
    }

    /**
     * This is an overload, not an override, so two-argument calls, including the one from
     * SettingsView's constructor, run only the base method. The switch's clickability follows
     * enabled alone. When the row is editable but disabled, the switch is forced to
     * disabledSwitchState, which defaults to false.
     */
    fun setEnabledness(editable: Boolean, enabled: Boolean, disabledSwitchState: Boolean = false) {
        log.d("setEnabledness")
        super.setEnabledness(editable, enabled)

        val switchView = findViewById<View>(R.id.toggle) as Switch
        switchView.isClickable = enabled

        switchView.isEnabled = enabled

        if (editable && !enabled) {
            setSwitch(disabledSwitchState)
        }
    }

    override val layoutResource: Int
        get() = R.layout.switch_settings_view

    companion object {
        private val log = Logger(SwitchSettingsView::class.java)
    }
}
