package com.cysadex.engine;

import android.content.Context;

import com.cysadex.analytics.AnalyticsAgent;
import com.cysadex.log.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.SocketException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Iterator;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.utils.URLEncodedUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base class for objects which know how to handle certain types of requests.
 *
 */
public abstract class RequestHandler
{
    /**
     * Subclasses supply handleOKResponse; this class turns non-2xx responses and server error
     * strings into the matching VVMException.
     */
    private static final Logger log = new Logger(RequestHandler.class);
    final EngineContextInterface context;
    private final Mailbox mailbox;
    final HttpClient mHttpClient;
    final String mSession;
    /**
     * Cleared at the start of every execute and set only by doesErrorIndicateRedirection, so it
     * describes the latest request alone.
     */
    boolean mRedirected;
    final CommPortalSession commPortalSession;

    /**
     * The session must be non-null, because context and mailbox are read from it here.
     */
    protected RequestHandler(CommPortalSession aCommPortalSession,
                             HttpClient aHttpClient,
                             String aSession)
    {
        commPortalSession = aCommPortalSession;
        context = commPortalSession.context;
        mailbox = commPortalSession.mMailbox;
        mHttpClient = aHttpClient;
        mSession = aSession;
    }

    /**
     * Sets the socket timeout for this request. Derived classes may override
     * this to use a timeout appropriate for them.
     */
    protected void setSocketTimeout() throws SocketException
    {
        commPortalSession.setSocketTimeout(mHttpClient, CommPortalSession.SOCKET_TIMEOUT);
    }

    /**
     * Execute an HTTP command, handling the response appropriately.
     * @param aRequest the request to execute.
     * @param aAllowRedirects Whether to allow redirections from the HTTP stack.
     */
    void execute(HttpUriRequest aRequest, boolean aAllowRedirects)
            throws VVMException, IOException
    {
        // Applied to the client before every request, so a subclass override takes effect for each
        // call.
        setSocketTimeout();

        mRedirected = false;
        // This sets a parameter on the client itself rather than on the request, so it is set
        // again on every call.
        mHttpClient.getParams().setBooleanParameter(ClientPNames.HANDLE_REDIRECTS,
                                                   aAllowRedirects);
        // Declared outside the try so the finally block can consume whatever entity was received.
        HttpEntity entity = null;
        try
        {
            log.i("Execute request ", aRequest.getURI());
            HttpResponse response = mHttpClient.execute(aRequest);
            log.i("Execute returned from ", aRequest.getURI());

            int responseCode = response.getStatusLine().getStatusCode();
            log.i("Response code ", responseCode);
            entity = response.getEntity();
            // Only 200 and 202 count as success; any other status, including other 2xx codes, goes
            // to processError.
            if (responseCode == HttpStatus.SC_OK)
            {
                // Request succeeded.
                log.d("Received 200 response to HTTP request, treating as OK");
                handleOKResponse(entity);
            }
            else if (responseCode == HttpStatus.SC_ACCEPTED)
            {
                // Request accepted.
                log.d("Received 202 response to HTTP request, treating as OK");
                handleOKResponse(entity);
            }
            else
            {
                // Request was handled in error.
                log.e("Response to ", aRequest.getURI(), " is ", response.getStatusLine());
                processError(aRequest, response, entity);
            }
        }
        catch (JSONException e)
        {
            // Something went wrong while parsing the JSON data.
            throw new VVMDataCorruptException(e, mSession);
        }
        catch (VVMServerErrorException e)
        {
            // Server errors are rethrown without aborting the request.
            throw e;
        }
        catch (IOException e)
        {
            // I/O failures are rethrown without aborting the request.
            throw e;
        }
        catch (VVMException e)
        {
            // The VVMDataCorruptException thrown from the JSON catch is not caught by these
            // sibling catches, so it doesn't abort the request either. Only the remaining VVM and
            // runtime exceptions do.
            aRequest.abort();
            throw e;
        }
        catch (RuntimeException e)
        {
            aRequest.abort();
            throw e;
        }
        finally
        {
            log.i("RequestHandler finally");
            if (entity != null)
            {
                try
                {
                    // Consuming the entity lets the connection be reused. It also runs when
                    // processError or the handler has already read the body.
                    entity.consumeContent();
                }
                catch (IOException e)
                {
                    // Ignore this exception.
                    log.i("Caught IOException trying to consume data, skip it");
                }
            }
        }
    }

    /**
     * Process an error response from the server.
     * @param aEntity the entity from the response, if available.
     */
    void processError(HttpUriRequest aRequest, 
                      HttpResponse aResponse,
                      HttpEntity aEntity)
        throws IOException, VVMException, JSONException
    {
        // A URL-encoded body is checked for an error parameter. Any other body is read as text and
        // the status code decides the exception.
        log.d("Processing error, entity: ", aEntity);
        // First see if the entity is URL-encoded, and if so, whether it
        // contains an error parameter.
        if ((aEntity != null) && URLEncodedUtils.isEncoded(aEntity))
        {
            // Only the first "error" pair is used. processErrorString always throws, so the return
            // after it is never reached.
            List<NameValuePair> listPairs = URLEncodedUtils.parse(aEntity);
            Iterator<NameValuePair> iter = listPairs.iterator();
            while (iter.hasNext())
            {
                NameValuePair pair = iter.next();
                String name = pair.getName();
                String value = pair.getValue();
                log.i("Got response: ", name, "=", value);
                if ("error".equals(name))
                {
                    processErrorString(null, value, mSession);
                    return;
                }
            }
            // A URL-encoded entity without an error parameter is treated as a server error.
            throw new VVMServerErrorException(aResponse.getStatusLine().toString());
        }

        // Stays empty when there is no entity, so a 400 without a body is handled with "".
        String body = "";
        if (aEntity != null)
        {
            try (InputStream inputStream = aEntity.getContent();
                 BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream))) {
                log.d("Fetching error response");
                StringBuilder builder = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null)
                {
                    // Each line gets a single '\n', so "\r\n" line endings come out as "\n". The
                    // reader uses the platform default charset.
                    builder.append(line).append('\n');
                    log.e("Response body: ", line);
                }
                body = builder.toString();
            }
        }

        int responseCode = aResponse.getStatusLine().getStatusCode();
        // A few specific error codes we're interested in.
        switch (responseCode)
        {
        case HttpStatus.SC_BAD_REQUEST:
            log.d("400 BAD REQUEST");
            // A 400 does not throw here, so processError and execute return normally unless
            // handle400Response throws.
            handle400Response(body, context, mailbox.siCos, mSession);
            break;
        case HttpStatus.SC_FORBIDDEN:
            log.d("403 FORBIDDEN, treating as bad credentials");
            throw new VVMBadCredentialsException();
        case HttpStatus.SC_NOT_FOUND:
            // A 404 is treated as the session having expired.
            log.d("404 NOT FOUND, treating as session expiry");
            throw new VVMSessionExpiredException(mSession);
        default:
            // All other error codes are treated in the same fashion.
            throw new VVMServerErrorException(aResponse.getStatusLine().toString());
        }
    }

    /**
     * Check whether an error response from the server indicates that the user
     * should be redirected to a different URL. If so, the host and scheme of
     * that URL are remembered in the session and mRedirected is set.
    
     * @param aRequest The request that resulted in a redirection response.
     * @param aResponse The response, which might contain a Location: header.
     */
    protected void doesErrorIndicateRedirection(HttpUriRequest aRequest,
                                                HttpResponse aResponse)
    {
        int responseCode = aResponse.getStatusLine().getStatusCode();
        // Check for both 302 (moved temporarily) and 307 (temporary
        // redirect).
        if ((responseCode == HttpStatus.SC_MOVED_TEMPORARILY
             || responseCode == HttpStatus.SC_TEMPORARY_REDIRECT))
        {
            // So if we got a 302 or 307, the user should have been redirected
            // to a different URL. 
            //
            // Remember the host and scheme of that URL for later requests.
            if (aResponse.containsHeader("Location"))
            {
                // Only the first Location header is used. Only its host and scheme are kept; port
                // and path are dropped.
                Header h = aResponse.getHeaders("Location")[0];
                try
                {
                    String url = h.getValue();
                    log.i("Login redirected to ", url);
                    URI uri = new URI(url);
                    commPortalSession.mHost = uri.getHost();
                    // Any scheme other than https, in any letter case, turns SSL off for later
                    // requests.
                    boolean ssl = "https".equalsIgnoreCase(uri.getScheme());
                    commPortalSession.setUseSSL(ssl);
                    mRedirected = true;
                }
                catch (URISyntaxException e)
                {
                    log.e("Unable to process Location url, exception: ", e);
                }
            }
        }
    }


    /**
     * Process an 'errors' JSON array.
     * @throws VVMException for the first error in the array.
     */
    protected void processErrors(String aIndication, JSONArray aErrors, String aSession)
        throws JSONException, VVMException
    {
        // processErrorString always throws, so only element 0 is handled. An empty array returns
        // without throwing.
        int numberErrors = aErrors.length();
        for (int i = 0; i < numberErrors; i++)
        {
            JSONObject obj = aErrors.getJSONObject(i);
            // A missing "type" key throws JSONException.
            String error = obj.getString("type");
            processErrorString(aIndication, error, aSession);
        }
    }

    /**
     * Process an error string returned in a response from the server.
     * @param aIndication the indication in which the error occurred.
     * @param aError the error received from the server.
     * @throws VVMException always, of a type matching the error.
     */
    protected void processErrorString(String aIndication, String aError, String aSession)
        throws VVMException
    {
        // Credential, session and retry-limit errors are thrown before the analytics event, so
        // only the later cases are logged. A null error matches nothing and ends as a server
        // error.
        log.i("Error response: ", aError);

        // A few specific error values we're interested in. We treat the
        // expiredToken error as an authentication failure.
        if ("authenticationFailed".equals(aError) ||
            "expiredToken".equals(aError))
        {
            throw new VVMBadCredentialsException();
        }
        if ("sessionExpired".equals(aError))
        {
            log.w("Expiring session and throwing exception");
            // The session is marked expired before the exception leaves this method.
            commPortalSession.sessionExpired(aIndication, aSession);
            throw new VVMSessionExpiredException(aSession);
        }
        if ("retryLimitExceeded".equals(aError))
        {
            throw new VVMLoginRetryExceededException();
        }

        AnalyticsAgent.logServiceEvent(
                "SYS EAS CP error",
                "Error", aError,
                "Indication", aIndication);

        if ("accountBlocked".equals(aError))
        {
            throw new VVMAccountBlockedException();
        }
        if ("unknownDataType".equals(aError) ||
            "applicationVersionTooOld".equals(aError))
        {
            throw new VVMMaybeUpgradeException();
        }
        if ("noSuchObject".equals(aError))
        {
            throw new VVMNoSuchObjectException(aIndication);
        }
        if ("serviceUnavailable".equals(aError))
        {
            throw new VVMServerBusyException();
        }
        if ("selfProvInProgress".equals(aError))
        {
            throw new VVMSelfProvInProgressException();
        }
        if ("selfProvTerminallyFailed".equals(aError))
        {
            throw new VVMSelfProvTerminallyFailedException();
        }
        if ("selfProvTemporarilyFailed".equals(aError))
        {
            throw new VVMSelfProvTempFailedException();
        }
        if ("selfProvUnknownState".equals(aError))
        {
            throw new VVMSelfProvUnknownStateException();
        }
        if ("invalidParameters".equals(aError))
        {
            throw new VVMInvalidParametersException();
        }
        throw new VVMServerErrorException(aError);
    }

    /**
     * Process an HTTP 400 (bad request) error.
     */
    public void handle400Response(String aData, Context aContext, SICos aCos, String aSession)
            throws VVMException
    {
        // Parsing and acting on the 400 body is left to DatatypesToSend.
        DatatypesToSend.handleBadRequest(aContext, aData, aCos, aSession);
    }


    /**
     * Handle an OK response from the server
     */
    abstract void handleOKResponse(HttpEntity aEntity)
        throws IOException, VVMException, JSONException;

}
