/*
 * Sends a password-reset request for a phone number or email address to the CommPortal server set
 * in branding, and reports the outcome through a callback. The task is built with an engine
 * context, a callback and the identifier. When the task runs, doInBackground works out the server
 * base address and posts the identifier and that address as a form. It then maps the HTTP result
 * to either the success or the failure callback, which is invoked on the background thread.
 */
package com.cysadex.engine;

import android.net.Uri;
import android.os.AsyncTask;

import com.cysadex.common.BrandingUtils;
import com.cysadex.common.Utils;
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.log.Logger;
import com.cysadex.login.RequestPasswordResetEmailCallback;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.koin.java.KoinJavaComponent;

/**
 * An <code>AsyncTask</code> subclass to perform the request to CommPortal to reset a user's password via email. 
 *
 */
public class RequestPasswordResetEmailTask extends AsyncTask<Object, Void, Object>
{
    private static final Logger log = new Logger(RequestPasswordResetEmailTask.class);
    private final BrandingUtils brandingUtils = KoinJavaComponent.get(BrandingUtils.class);

    final String phoneOrEmail;
    final EngineContext context;
    final RequestPasswordResetEmailCallback callback;

    /**
     * The constructor only stores its arguments; no network work happens until the task is
     * executed.
     */
    RequestPasswordResetEmailTask(EngineContext context,
                                  RequestPasswordResetEmailCallback aCb,
                                  String phoneOrEmail)
    {
        log.d("RequestPasswordResetEmailTask constructor");
        this.context = context;
        callback = aCb;
        this.phoneOrEmail = phoneOrEmail;
    }

    @Override
    protected Object doInBackground(Object[] aMsgs) 
    {
        log.i("Requesting password reset email");

        // Scheme, host and the optional customisation path all come from branding, so the request
        // goes to the same server the login flow is configured for.
        String protocol = brandingUtils.getUseCommPortalOverSSL() ? "https" : "http";
        String authority = brandingUtils.getCommPortalHost();
        String customisation = brandingUtils.getCommPortalCustomization();

        Uri.Builder uriBuilder = new Uri.Builder();

        uriBuilder.scheme(protocol)
                  .authority(authority);

        if ((customisation != null) && (!customisation.isEmpty()))
        {
            uriBuilder.appendPath(customisation);
        }

        String loginUrl = uriBuilder.build().toString();

        log.i("Request password reset for username (", phoneOrEmail, ")" +
                " with loginUrl: " + loginUrl);

        List<NameValuePair> nvps = new ArrayList<NameValuePair>();
        nvps.add(new BasicNameValuePair("sub", phoneOrEmail));
        nvps.add(new BasicNameValuePair("loginUrl", loginUrl));
        
        uriBuilder.appendPath("passwordreset");
        String url = uriBuilder.build().toString();
        HttpPost message = new HttpPost(url);
        message.setHeader("Content-type", "application/x-www-form-urlencoded");
        message.setHeader("User-Agent", Utils.getUAString());
        
        try
        {
            // Building the form entity can throw UnsupportedEncodingException, which is an
            // IOException, so it sits inside the try and ends in the failure callback.
            message.setEntity(new UrlEncodedFormEntity(nvps));

            HttpResponse response = context.createHttpClient().execute(message);

            int statusCode = response.getStatusLine().getStatusCode();

            // Only 200 counts as success; any other status, including 202, reports failure with
            // the same title and message strings as a network error.
            if (statusCode != HttpStatus.SC_OK)
            {
                log.w("Password reset email request response code ", statusCode);
                callback.handlePasswordResetEmailRequestFailure(R.string.reset_password_via_email_failed_title,
                                                                R.string.reset_password_via_email_failed_message);
            }
            else
            {
                log.d("Password reset email request response code ", statusCode);
                callback.handlePasswordResetEmailRequestSuccess();
            }
        }
        catch (IOException e)
        {
            log.exception("Password reset email request failed", e);
            callback.handlePasswordResetEmailRequestFailure(R.string.reset_password_via_email_failed_title,
                                                            R.string.reset_password_via_email_failed_message);
        }
        
        // The task result is always null; the outcome is delivered only through the callback.
        return null;
    }
}
