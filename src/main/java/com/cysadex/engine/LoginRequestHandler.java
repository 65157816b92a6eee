package com.cysadex.engine;

import com.cysadex.log.Logger;

import java.io.IOException;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.json.JSONException;

/**
 * Request handler for login requests.
 */
class LoginRequestHandler extends RequestHandler
{
  /** Standard debug/error logger for this class. */
  private static final Logger log = new Logger(LoginRequestHandler.class);

  LoginRequestHandler(CommPortalSession commPortalSession,
                      HttpClient client)
  {
    super(commPortalSession, client, null);
  }

  /**
   * Handle response to login request.
   */
  @Override
  void handleOKResponse(HttpEntity entity) throws IOException, VVMException
  {
    // Holding the session lock makes the writes to mSession, mHost and the directory number one
    // block for any other code that also locks this session.
    synchronized (commPortalSession)
    {
      // A missing or non-form-encoded body is treated as a server error, even though the HTTP
      // status was OK.
      if ((entity != null) && (URLEncodedUtils.isEncoded(entity)))
      {
        log.i("login OK");
        List<NameValuePair> params = URLEncodedUtils.parse(entity);
        for (NameValuePair nvp : params)
        {
          // Pick out the session, directory number and redirect domain;
          // any other parameters are ignored.
          String name = nvp.getName();
          switch (name)
          {
          case "session":
            log.d("Have a session");
            commPortalSession.mSession = nvp.getValue();
            break;
          case "DirectoryNumber":
            log.d("Got directory number: ", nvp.getValue());

            // Pass the directory number back up to the mailbox
            commPortalSession.mMailbox.setDirectoryNumber(nvp.getValue());
            break;
          case "redirectDomain":
            log.d("Got redirect domain: ", nvp.getValue());
            // A redirect domain replaces the host this session talks to from now on.
            commPortalSession.mHost = nvp.getValue();
            break;
          default:
            break;
          }
        }
      }
      else
      {
        log.e("login response is not form-encoded!");
        throw new VVMServerErrorException("Login response not form-encoded");
      }
    }
  }

  /**
   * Handles login errors, mapping invalid parameters to bad credentials.
   */
  @Override
  void processError(HttpUriRequest req,
                    HttpResponse resp,
                    HttpEntity entity) throws IOException,
                    VVMException,
                    JSONException
  {
    // Check whether an error should result in redirection.
    doesErrorIndicateRedirection(req, resp);

    // Only proceed if we have not been redirected.
    if (!mRedirected)
    {
      // Reached only when the error did not cause a redirect; a redirected login gets no error
      // mapping here.
      log.i("login failed");

      // On a login request, invalid parameters means the user or password was wrong, so the
      // failure is rethrown as bad credentials wrapping the original.
      try
      {
        super.processError(req, resp, entity);
      }
      catch (VVMInvalidParametersException ie)
      {
        throw new VVMBadCredentialsException(ie);
      }
    }
  }
}
