package com.cysadex.ctd.frontend

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.cysadex.common.PhoneNumbers
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R
import com.cysadex.ctd.MyPhone
import com.cysadex.log.Logger

import java.util.ArrayList

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * Manages the list of phones used as source numbers in Click to Dial.
 */
class SelectSourceListAdapter(activity: Activity, private val phones: ArrayList<MyPhone>) : BaseAdapter(), KoinComponent {

    /**
     * This throws at construction if the activity cannot supply a LayoutInflater.
     */
    private val layoutInflater = ContextCompat.getSystemService(activity, LayoutInflater::class.java)!!

    private val phoneNumbers: PhoneNumbers by inject()

    companion object {
        private val log = Logger(SelectSourceListAdapter::class.java)
    }

    override fun getCount(): Int {
        log.d("getCount: ${phones.size}")
        return phones.size
    }

    /**
     * This returns the phone's name rather than the MyPhone itself.
     */
    override fun getItem(position: Int): String {
        val phone = phones[position]
        log.d("getItem: ${phone.name} at position $position")
        return phone.name
    }

    override fun getItemId(position: Int): Long {
        log.d("getItemId")
        // The id is just the position, so it only identifies a phone while the phones list stays
        // unchanged.
        return position.toLong()
    }

    /** This method inflates the list display item xml file, and puts the phone name and number into the text views */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val phone = phones[position]
        val name = phone.name
        val number = phone.number
        log.d("getView for name: $name number: $number")
        val itemView = layoutInflater.inflate(R.layout.ctd_select_source_dialog_item, null)
        val nameView = itemView.findViewById(R.id.name) as TextView
        val numberView = itemView.findViewById(R.id.number) as TextView

        nameView.text = name
        // The number is formatted for every item, even ones where it is hidden below.
        numberView.text = phoneNumbers.formatNumberToDisplay(number)

        // Hide the number if this is an "add new phone" item
        if (!(phone.isPhoneReal)) {
            log.d("Inflating 'Add new phone' - don't show number text")
            numberView.visibility = View.GONE
        }

        return itemView
    }
}
