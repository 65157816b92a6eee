/*
 * Adapter that shows an array of strings as plain text rows, with the first row in bold.
 */
package com.cysadex.common.frontend

import android.content.Context
import android.graphics.Typeface
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

class NumbersAdapter(private val context: Context, private val numbers: Array<String>) : BaseAdapter() {

    override fun getCount(): Int {
        return numbers.size
    }

    override fun getItem(arg0: Int): Any {
        return numbers[arg0]
    }

    override fun getItemId(arg0: Int): Long {
        // The id is just the position.
        return arg0.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // A new TextView is built on every call, so convertView is never reused.
        val textView = TextView(context)
        textView.text = numbers[position]
        // Padding values are raw pixels, not dp.
        textView.setPadding(12, 20, 10, 20)
        textView.textSize = 20f
        // Position 0 is the only bold row.
        if (position == 0) {
            textView.setTypeface(null, Typeface.BOLD)
        }
        return textView
    }
}
