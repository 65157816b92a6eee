package com.cysadex.vm.frontend

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle

import com.cysadex.common.frontend.AnalysedActivity
import com.cysadex.global.frontend.SplashScreenActivity
import com.cysadex.log.Logger

/**
 * PDFLauncherActivity launches an external PDF viewer for a file, and opens the splash screen
 * once it is resumed again.
 */
class PDFLauncherActivity : AnalysedActivity() {

    /**
     * This is true only between onCreate and the first onResume, so that onResume does not finish
     * the activity before the viewer has even opened.
     */
    private var justCreated = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // On recreation the viewer is not launched again. justCreated then stays false, so the
        // next onResume goes straight to the splash screen.
        if (savedInstanceState == null) {
            justCreated = true
            // Launch an external PDF viewer application.
            val intent = this.intent
            val filePath = intent.getStringExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.FilePath")
            val launchViewerIntent = Intent()
            launchViewerIntent.action = Intent.ACTION_VIEW
            // When the task is reset, the viewer is cleared from the task, leaving this activity
            // on top.
            launchViewerIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET)
            launchViewerIntent.setDataAndType(
                    Uri.parse(filePath),
                    "application/pdf")
            log.d("Launching PDF viewer for fax with path: " + filePath)
            try {
                startActivity(launchViewerIntent)
            } catch (e: ActivityNotFoundException) {
                log.d("No PDF viewer available for path: " + filePath)
                // Let the next onResume go straight to the splash screen.
                justCreated = false
            }
            //We don't finish here, as we use onResume to work out when the PDF viewer has
            //returned, and then we go back to the Max splash screen
        }
    }

    override fun onResume() {
        super.onResume()
        // A resume that does not follow onCreate is treated as the viewer having returned. The
        // activity hands over to the splash screen and finishes itself.
        if (!justCreated) {
            //This is (sometimes) done after the PDF viewer has launched and subsequently returned
            log.d("Resuming - finish and open SplashScreenActivity")
            val intent = Intent(this, SplashScreenActivity::class.java)
            startActivity(intent)
            this.finish()
        } else {
            log.d("Resuming after onCreate")
            justCreated = false
        }
    }

    companion object {
        private val log = Logger(PDFLauncherActivity::class.java)
    }
}
