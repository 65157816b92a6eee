package com.cysadex.login.frontend;

import android.net.Uri;
import android.os.AsyncTask;

import com.cysadex.common.BrandingUtils;
import com.cysadex.log.Logger;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.koin.java.KoinJavaComponent;

/**
 * Request a new validation code using the OTP login API. This sends the given E164 number
 * to the server, and keeps the E164 form for use in the EnterValidationCodeActivity
 */
abstract class RequestValidationCodeTask extends AsyncTask<String, Void, Integer> {
    private static final Logger log = new Logger(RequestValidationCodeTask.class);
    protected final BrandingUtils brandingUtils = KoinJavaComponent.get(BrandingUtils.class);
    /**
     * Written in doInBackground and read in onResponseReceived. AsyncTask makes the background
     * write visible to the UI thread.
     */
    protected String e164Number;
    /**
     * Stays "" unless the response is 200. After a 200 it holds whatever getHeaderField returns,
     * which is null if the header is absent.
     */
    protected String sasHeader = "";

    @Override
    protected Integer doInBackground(String... params) {
        int respCode;
        HttpURLConnection urlConnection = null;
        // Only the first parameter is used, and it must be present.
        e164Number = params[0];

        Uri.Builder builder = Uri.parse(brandingUtils.getOtpLoginURL()).buildUpon();
        // Produces "<OTP base URL>/<e164Number>/code". appendPath encodes the number as a single
        // path segment.
        builder.appendPath(e164Number).appendPath("code");
        String uri = builder.build().toString();
        log.i("Sending POST to: ", uri);

        try {
            URL url = new URL(uri);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("POST");
            urlConnection.setConnectTimeout(OtpLoginActivity.OTP_REQUEST_TIMEOUT);
            urlConnection.setReadTimeout(OtpLoginActivity.OTP_REQUEST_TIMEOUT);

            // Make the request and get the response code
            respCode = urlConnection.getResponseCode();
            log.i("Got HTTP response code: ", respCode);

            // If the request was successful, retrieve the SAS transaction ID
            if (respCode == HttpURLConnection.HTTP_OK) {
                sasHeader = urlConnection.getHeaderField("X-SAS-HTTP-Branch-ID");
                log.d("X-SAS-HTTP-Branch-ID", ": ", sasHeader);
            }
        } catch (IOException e) {
            log.exception("IOException", e);

            // Set an empty response code so the user is presented with the default error message
            respCode = 0;
        } finally {
            if (urlConnection != null) {
                // The connection is always released, whether the request succeeds or throws.
                urlConnection.disconnect();
            }
        }

        return respCode;
    };

    @Override
    protected void onPostExecute (Integer result) {
        onResponseReceived(result);
    };

    public abstract void onResponseReceived(Integer result);
}
