/*
 * Fetches self-provisioning parameters over HTTPS from the server set in branding, on its own
 * thread, and hands the result to a callback. run builds the get_params URL and issues a GET. A
 * 200 body is parsed by parseEntity into an immutable SelfProvConfig. Non-200 statuses, connection
 * failures and bad JSON each go to their own callback method. For each caught outcome, a short
 * state string is then logged as an analytics event, after the callback has run on this thread.
 */
package com.cysadex.engine;

import com.cysadex.analytics.AnalyticsAgent;
import com.cysadex.common.BrandingUtils;
import com.cysadex.common.Utils;
import com.cysadex.log.Logger;
import com.cysadex.login.SelfProvConfigCallback;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.koin.java.KoinJavaComponent;

/**
 * A <code>Thread</code> subclass to perform the self prov request to the server. 
 *
 */
public class SelfProvConfigThread extends Thread
{
    private static final Logger log = new Logger(SelfProvConfigThread.class);
    private static final String SECRET_KEY = "YOUR_SECRET_KEY";
    private final BrandingUtils brandingUtils = KoinJavaComponent.get(BrandingUtils.class);

    final EngineContext context;
    final SelfProvConfigCallback callback;

    /**
     * Only stores the context and callback; the request starts when start() causes run to execute.
     */
    SelfProvConfigThread(EngineContext aContext, SelfProvConfigCallback aCb)
    {
        log.d("SelfProvConfigThread constructor");
        context = aContext;
        callback = aCb;
    }

    /**
     * Actually make the request for self prov parameters to the EAS.
     */
    @Override
    public void run()
    {
        log.d("Making request for self prov parameters");
        String baseURI = brandingUtils.getCommPortalHost();
        String customisation = brandingUtils.getCommPortalCustomization();
        String url = "https://" + baseURI + "/" + customisation + "/auto_prov/get_params?secret_key=" + SECRET_KEY;
        HttpGet message = new HttpGet(url);
        message.setHeader("User-Agent", Utils.getUAString());
        String state;
        
        try
        {
            HttpResponse response = context.createHttpClient().execute(message);

            int statusCode = response.getStatusLine().getStatusCode();

            // A non-200 status reports an error response without reading the body.
            if (statusCode != HttpStatus.SC_OK)
            {
                log.w("Self prov response code ", statusCode);
                callback.handleSelfProvConfigErrorResponse();
                state = "Server error response code: " + statusCode;
            }
            else
            {
                log.d("Self prov response code ", statusCode);
                // The whole entity is read into a string first, so a malformed body surfaces from
                // parseEntity as a JSONException and is reported as invalid data.
                String respString = EntityUtils.toString(response.getEntity());
                SelfProvConfig config = parseEntity(respString);
                callback.handleSelfProvConfigSuccess(config);
                state = "Success";
            }
        }
        catch (ClientProtocolException e)
        {
            // ClientProtocolException is a subclass of IOException, so this catch must come before
            // the IOException one to give its own callback and state string.
            log.exception("Self prov config is only available using https", e);
            callback.handleSelfProvConfigUnableToContactServer();
            state = "HTTP not supported";
        }
        catch (IOException e)
        {
            log.exception("Error connecting to EAS for self prov config", e);
            callback.handleSelfProvConfigUnableToContactServer();
            state = "Could not contact server";
        }
        catch (JSONException e)
        {
            log.exception("Invalid JSON supplied by EAS for self prov config", e);
            callback.handleSelfProvConfigInvalidData();
            state = "Invalid data";
        }

        // Log the result of the self prov request as an analytics event
        AnalyticsAgent.logEvent(
                "Self prov complete",
                "State", state);
    }

    private SelfProvConfig parseEntity(String aBody)
            throws JSONException
    {
        log.d("parseEntity ", aBody);
        // The body must be a JSON object holding a string token and the booleans indpinpassword
        // and createsub; a missing key or wrong type throws JSONException instead of falling back
        // to a default.
        JSONObject JEntity = new JSONObject(aBody);
        String token = JEntity.getString("token");
        boolean indPIN = JEntity.getBoolean("indpinpassword");
        boolean createSub = JEntity.getBoolean("createsub");
        SelfProvConfig config = new SelfProvConfig(token, indPIN, createSub);
        return config;
    }

    /**
     * Self prov information supplied by the server. 
     */
    public static class SelfProvConfig
    {
        /**
         * All three fields are public and final, so a config cannot change after parseEntity
         * builds it.
         */
        public final String mToken;
        public final boolean mIndPinPassword;
        public final boolean mCreateSub;

        public SelfProvConfig(String aToken,
                              boolean aIndPIN,
                              boolean aCreateSub)
        {
            mToken = aToken;
            mIndPinPassword = aIndPIN;
            mCreateSub = aCreateSub;
        }
    }
}
