/*
 * Searches external storage on a background thread for files ending in .vcf or .vcard, lists them,
 * and opens the chosen one in VCardActivity. onCreate sets up the toolbar and back button, then
 * starts an AsyncTask whose doInBackground fills vCardFiles through the recursive walkdir.
 * onPostExecute hides the progress views and shows either the no-files message or the list. Each
 * entry is stored relative to the storage root, and the click handler joins it back onto
 * externalDirectory to get the full file.
 */
package com.cysadex.contacts.frontend

import android.content.Intent
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.os.Environment
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView

import com.cysadex.common.frontend.LoggedInActivity
import com.cysadex.common.frontend.MaxToolbar
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R
import com.cysadex.analytics.AnalyticsAgent
import com.cysadex.log.Logger

import java.io.File
import java.util.ArrayList
import java.util.Locale

/**
 * The activity used to find a vcard file.
 *
 * It will return a list of all vcards on the device as options to be imported, or will show an error
 * message if none are found.
 *
 */
class VCardSearch : LoggedInActivity() {

    private var vCardFiles: ArrayList<String>? = null
    val externalDirectory = Environment.getExternalStorageDirectory()!!
    /**
     * The extra one covers the separator after the root, so a root of "/storage/emulated/0" (19
     * characters) gives 20, and substring turns "/storage/emulated/0/Download/a.vcf" into
     * "Download/a.vcf".
     */
    private val pathLength = externalDirectory.path.length + 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_vcard_search)

        setSupportActionBar(findViewById(R.id.toolbar) as MaxToolbar)
        supportActionBar!!.setDisplayShowTitleEnabled(false)

        findViewById<AppCompatImageView>(R.id.backButton).setOnClickListener {
            onBackPressed()
        }

        val asyncTask = object : AsyncTask<Void, Void, Void>() {

            override fun doInBackground(vararg params: Void?): Void? {
                // The list is created here, before the walk, and onPostExecute relies on it being
                // non-null.
                vCardFiles = ArrayList()
                walkdir(externalDirectory)
                return null
            }

            override fun onPostExecute(result: Void?) {
                findViewById<ProgressBar>(R.id.progressBar).setVisibility(View.GONE)
                findViewById<TextView>(R.id.textSearching).setVisibility(View.GONE)
                if (vCardFiles!!.isEmpty()) {
                    log.i("No vCard files found")
                    // Show error message
                    findViewById<TextView>(R.id.textNoFilesFound).setVisibility(View.VISIBLE)
                } else {// Show list of file names
                    log.i("${vCardFiles!!.size} vCard files found")
                    val arrayVcardFiles = vCardFiles!!.toTypedArray()
                    (findViewById(R.id.listView1) as ListView).setAdapter(ArrayAdapter<String>(this@VCardSearch,
                            android.R.layout.simple_list_item_1, arrayVcardFiles))

                    val listView = findViewById(R.id.listView1) as ListView
                    listView.setOnItemClickListener(object : AdapterView.OnItemClickListener {
                        override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                            // Start the vcard import activity
                            log.user("Selected file")
                            AnalyticsAgent.logEvent("Import vCard file")
                            val intent = Intent(this@VCardSearch, VCardActivity::class.java)
                            // The clicked position indexes vCardFiles directly, because the
                            // adapter was built from that list in the same order.
                            intent.data = Uri.fromFile(File(externalDirectory, vCardFiles!![position]))
                            startActivity(intent)
                            // Finishing removes the search screen, so going back from the import
                            // screen does not return here.
                            finish()
                        }
                    })
                }
            }
        }

        asyncTask.execute(null, null)
    }

    fun walkdir(dir: File) {
        val listFile = dir.listFiles()
        // listFiles returns null for folders that cannot be read, and these are skipped without
        // error.
        if (listFile != null) {
            val len = listFile.size
            for (i in 0..len - 1) {
                if (listFile[i].isDirectory) {
                    walkdir(listFile[i])
                } else {
                    // Only add vCard files to the list.
                    val filepath = listFile[i].getName().toLowerCase(Locale.US)
                    if (filepath.endsWith(".vcf") || filepath.endsWith(".vcard")) {
                        log.d(listFile[i].getName())
                        vCardFiles!!.add(listFile[i].path.substring(pathLength))
                    }
                }
            }
        }
    }

    companion object {
        private val log = Logger(VCardSearch::class.java)
    }
}
