package com.cysadex.common.frontend

import android.view.View
import android.widget.AdapterView
import android.widget.ListAdapter
import android.widget.ListView

import androidx.appcompat.app.AppCompatActivity

/**
 * An AppCompatActivity with the list API of android.app.ListActivity: the content view must hold
 * a ListView with the id android.R.id.list (and may hold an android.R.id.empty view shown when
 * the list is empty). Without a content view, a plain ListView becomes the content.
 */
abstract class AppCompatListActivity : AppCompatActivity() {

    private var list: ListView? = null

    /**
     * The activity's list view.
     */
    val listView: ListView
        get() {
            ensureList()
            return list!!
        }

    fun setListAdapter(adapter: ListAdapter?) {
        ensureList()
        list!!.adapter = adapter
    }

    fun getListAdapter(): ListAdapter? {
        return list?.adapter
    }

    fun setSelection(position: Int) {
        listView.setSelection(position)
    }

    /**
     * Called when an item in the list is clicked; does nothing unless overridden.
     */
    protected open fun onListItemClick(l: ListView, v: View, position: Int, id: Long) {
    }

    override fun onContentChanged() {
        super.onContentChanged()
        val newList = findViewById<ListView>(android.R.id.list) ?: return
        findViewById<View>(android.R.id.empty)?.let { newList.emptyView = it }
        newList.onItemClickListener = AdapterView.OnItemClickListener { parent, view, position, id ->
            onListItemClick(parent as ListView, view, position, id)
        }
        list = newList
    }

    private fun ensureList() {
        if (list == null) {
            val newList = ListView(this)
            newList.id = android.R.id.list
            setContentView(newList)
        }
    }
}
