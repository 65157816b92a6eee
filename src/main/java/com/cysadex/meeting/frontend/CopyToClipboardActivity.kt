/*
 * Copies a string passed in the launching intent to the system clipboard as plain text, shows a
 * confirmation toast and finishes at once, never setting a layout.
 */
package com.cysadex.meeting.frontend

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.os.Bundle
import androidx.core.content.getSystemService
import com.cysadex.common.ToastDisplayer
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R
import com.cysadex.log.Logger

class CopyToClipboardActivity : Activity() {

    companion object {
        private val log = Logger(CopyToClipboardActivity::class.java)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The extra is required: if it is absent, the assertion throws before anything is copied.
        val textToCopy = intent.getStringExtra("text to copy")!!
        copyToClipboard(textToCopy)

        ToastDisplayer(this).showToast(R.string.meeting_copy_url_button_clicked, 1)
        // Finishing inside onCreate leaves no screen behind.
        finish()
    }

    private fun copyToClipboard(text: String) {
        log.i("Copying meeting URL to clipboard: $text")
        val clipboard = getSystemService<ClipboardManager>()!!
        val clip = ClipData.newPlainText("Meeting URL", text)
        clipboard.setPrimaryClip(clip)
    }
}
