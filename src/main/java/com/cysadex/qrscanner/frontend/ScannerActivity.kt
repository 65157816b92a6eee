/*
 * Shows a camera preview through a ZXingScannerView and routes each decoded QR text by its host.
 * onCreate sets up the toolbar and registers this activity as the result handler. onResume starts
 * the camera and onPause stops it, both only when mCameraAvailable is set. handleResult parses the
 * text as a Uri. A host equal to ACCEPTED_HOST, ignoring case, with a "link" query parameter is
 * handled in-app. Any other host goes to an ACTION_VIEW intent, and text with no host shows a
 * toast and resumes scanning.
 */
package com.cysadex.qrscanner.frontend

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Toast

import androidx.core.content.ContextCompat

import com.google.zxing.Result
import com.cysadex.common.ToastDisplayer
import com.cysadex.common.frontend.MaxToolbar
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R
import com.cysadex.log.Logger
import com.cysadex.login.frontend.StartLoginActivity

import me.dm7.barcodescanner.zxing.ZXingScannerView

/**
 * Activity used for allowing the user to scan a QR code which will point us towards a specific domain
 */
class ScannerActivity : StartLoginActivity(StartLoginActivity.Type.QR_SCANNER), ZXingScannerView.ResultHandler {

    /**
     * Set only by initCamera; while false, onResume and onPause leave the scanner view untouched.
     */
    private var mCameraAvailable: Boolean = false

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_scanner)
        setupToolbar()
        initCamera()
    }

    /**
     * Routes the Up action through onBackPressed so it is logged and behaves exactly like Back.
     */
    override fun onNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    override fun onResume() {
        super.onResume()
        if (mCameraAvailable) {
            findViewById<ZXingScannerView>(R.id.scannerView).startCamera()          // Start camera on resume
            // Re-registers this activity as the result handler so the next decoded code is
            // delivered to handleResult.
            findViewById<ZXingScannerView>(R.id.scannerView).resumeCameraPreview(this)
        }
    }

    override fun onPause() {
        super.onPause()
        if (mCameraAvailable) {
            findViewById<ZXingScannerView>(R.id.scannerView).stopCamera()
        }
    }

    override fun onBackPressed() {
        log.user("Clicked 'Back'")
        super.onBackPressed()
    }

    /**
     * Setup toolbar
     */
    private fun setupToolbar() {
        setSupportActionBar(findViewById<MaxToolbar>(R.id.toolbar))
        findViewById<MaxToolbar>(R.id.toolbar).setTitle(R.string.qr_scan_screen_title)
        // The navigation icon also goes through onBackPressed, so every way of leaving is logged
        // the same way.
        findViewById<MaxToolbar>(R.id.toolbar).setNavigationOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                onBackPressed()
            }
        })

        // The action bar was set from the toolbar just above, so the non-null assertion holds
        // here.
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
    }

    private fun initCamera() {
        mCameraAvailable = true
        findViewById<ZXingScannerView>(R.id.scannerView).setBorderColor(ContextCompat.getColor(this, R.color.white))
        findViewById<ZXingScannerView>(R.id.scannerView).setResultHandler(this) // Register ourselves as a handler for scan results.
        // The camera itself is started in onResume, which always follows onCreate.
    }

    override fun handleResult(result: Result) {
        // Plain text such as "hello" parses to a Uri with a null host and falls into the
        // invalid-link branch below.
        val uri = Uri.parse(result.text)
        if (uri.host != null) {
            log.i("User scanned a URL = $uri")
            if (uri.host!!.equals(ACCEPTED_HOST, ignoreCase = true)) {
                log.i("User scanned a URL with host links.example, scanned  URL is: " + uri.host)
                // Returns the decoded value of the "link" parameter, or null when the URL has no
                // such parameter.
                val queryParameter = uri.getQueryParameter("link")
                if (queryParameter != null) {
                    // The nested value is parsed as its own Uri, and its parameters are taken
                    // before the next activity is launched.
                    fetchUrlParams(Uri.parse(queryParameter))
                    log.i("Scanned URL handled internally")
                    launchNextActivity()
                } else {
                    log.i("User scanned a link which starts with links.example, but it doesn't contain a param `link`"
                            + "which contains a real dynamic link")
                    // A matching host without the "link" parameter is still opened outside the app
                    // rather than rejected.
                    handleLinkExternally(uri)
                }
            } else {
                handleLinkExternally(uri)
            }
        } else {
            // Inform the user that the scanned link was invalid
            ToastDisplayer(this).showToast(R.string.qr_scanner_invalid_link_scanned, Toast.LENGTH_SHORT)
            // Resume camera
            findViewById<ZXingScannerView>(R.id.scannerView).resumeCameraPreview(this)
            log.i("Scanned URL is invalid. URL = $uri")
        }
    }

    private fun handleLinkExternally(result: Uri?) {
        log.i("Scanned URL handled externally")
        // ACTION_VIEW lets any installed app that is registered for the URI's scheme open it.
        val intent = Intent(Intent.ACTION_VIEW, result)
        try {
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            log.i("No app can handle scanned URL = $result")
            ToastDisplayer(this).showToast(R.string.qr_scanner_invalid_link_scanned, Toast.LENGTH_SHORT)
            // On failure the activity stays open and scanning resumes; the return skips finish
            // below.
            findViewById<ZXingScannerView>(R.id.scannerView).resumeCameraPreview(this)
            return
        }

        // Reached only when startActivity succeeded, so the scanner closes once another app has
        // taken the link.
        finish()
    }

    fun handleNoNetworkAfterQRScan() {
        log.i("No network connection available - return to FindLoginDetails")
        // Uses a long toast, then finishing returns the user to the previous activity on the back
        // stack.
        ToastDisplayer(this).showToast(R.string.error_cdap_no_network_connection, Toast.LENGTH_LONG)
        finish()
    }

    companion object {
        private val log = Logger(ScannerActivity::class.java)
        private const val ACCEPTED_HOST = "links.example"
    }
}
