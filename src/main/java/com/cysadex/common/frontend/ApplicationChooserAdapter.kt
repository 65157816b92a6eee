/*
 * Backs a chooser list of resolved apps, one row per entry, with each row showing the app's icon
 * and label looked up through the package manager.
 */
package com.cysadex.common.frontend

import android.content.Context
import android.content.pm.ResolveInfo
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R
import com.cysadex.util.frontend.ViewUtils

class ApplicationChooserAdapter(
    private val context: Context,
    private val items: List<ResolveInfo>
) : BaseAdapter() {

    override fun getCount(): Int {
        return items.size
    }

    override fun getItem(i: Int): ResolveInfo {
        return items[i]
    }

    override fun getItemId(i: Int): Long {
        // Ids are just positions, so the row at index 3 has id 3.
        return i.toLong()
    }

    override fun getView(i: Int, view: View?, viewGroup: ViewGroup): View {
        val resolveInfo = items[i]
        val inflater = ContextCompat.getSystemService(context, LayoutInflater::class.java)!!

        val root = inflater.inflate(R.layout.choose_app_dialog, null)
        val appToInstall = root.findViewById<ImageView>(R.id.app_image)

        val packageManager = context.packageManager

        val image = ViewUtils.getBitmapFromDrawable(resolveInfo.loadIcon(packageManager))
        // The app's icon drawable is converted to a bitmap for the ImageView; if that conversion
        // gives null, the account_other drawable is shown instead.
        if (image == null)
            appToInstall.setImageBitmap(ViewUtils.getBitmapFromDrawable(ContextCompat.getDrawable(context, R.drawable.account_other)))
        else
            appToInstall.setImageBitmap(image)

        val appName = root.findViewById<TextView>(R.id.app_name)
        // loadLabel gives the app's display label rather than its package name, and the text is
        // centered vertically within its view.
        appName.text = resolveInfo.loadLabel(packageManager)
        appName.gravity = Gravity.CENTER_VERTICAL

        return root
    }
}
