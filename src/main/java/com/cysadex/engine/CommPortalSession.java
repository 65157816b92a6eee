package com.cysadex.engine;

import android.database.Cursor;
import android.os.AsyncTask;

import com.cysadex.analytics.AnalyticsAgent;
import com.cysadex.analytics.AnalyticsParams;
import com.cysadex.calljump.CallJumpCallback;
import com.cysadex.common.BrandingUtils;
import com.cysadex.common.Utils;
import com.cysadex.common.io.NotingDelegatedSocketFactory;
import com.cysadex.log.Logger;
import com.cysadex.pps.SipStore;
import com.cysadex.util.EasHelper;
import com.cysadex.util.Strings;
import com.cysadex.vm.cache.Caches;
import com.cysadex.vm.cache.MessageBody;
import com.cysadex.vm.cache.VVMMessageNotFoundException;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLException;

import org.apache.http.HttpEntity;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.AbstractHttpMessage;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.json.JSONException;
import org.koin.java.KoinJavaComponent;

/**
 * A session with a CommPortal server. This handles the session ID, logging in
 * and out, and building and sending the requests made over the session.
 */
public class CommPortalSession
{
  // Common logging object for all common code between CommPortal wrappers.
  private static final Logger log = new Logger(CommPortalSession.class);

  /** Timeout (ms) for the initial connection attempt to CommPortal. */
  static final int CONNECTION_TIMEOUT = 30000;

  /** Time (ms) to fail a read after if the server does not send any data. */
  final static int SOCKET_TIMEOUT = 30000;

  /** Time (ms) to fail a jump request after if the server does not send any data. */
  final static int JUMP_REQUEST_SOCKET_TIMEOUT = 3000;

  /** Cached copy of the user agent string. */
  private String mUAString;

  /** Flag to track if we got an IOException on the last comet request */
  protected boolean mIOErrorOnPreviousRequest;

  /** Useful objects retrieved from the EngineContextInterface */
  protected final EngineContextInterface context;
  protected final Mailbox mMailbox;

  /** Venue customisation used by this CommPortal session. */
  private final String mCust;

  /** Remote host for this CommPortal session. */
  protected String mHost;

  /** Latest EAS version the server supports. */
  CommPortalVersion mLatestAPIVersion;
  
  /// Helper for EAS operations
  private final EasHelper mEasHelper;

  /** List of threads that own this CommPortal Session **/
  protected final List<CommPortalThread> mOwners = new ArrayList<CommPortalThread>();

  /** Current CommPortal session ID, or null if there is no session. */
  protected String mSession;

  /** Mailbox number (directory number) for the user logged into SAS */
  private final String mMailboxNumber;

  /**
   * Whether to use SSL. Use the useSSL() method rather than using this
   * directly.
   */
  protected Boolean mUseSSL;

  /** Caches holding downloaded message bodies. */
  private final Caches mCacheFactory;

  /** Version of the CommPortal API used in the request URLs. */
  protected final String mVersion;

  /** Version of the CommPortal API used for comet commands only. */
  private final String mCometVersion;

  /** Build a new CommPortalSession object, initially for a particular host and
   * customisation. Passing null or empty string as the customisation means no
   * specific customisation. */
  CommPortalSession(EngineContextInterface context,
                           Mailbox mailbox,
                           String host,
                           String cust,
                           String mailboxNumberForValidateToken)
  {
    // Save useful objects from the EngineContextInterface.
    this.context = context;
    this.mMailbox = mailbox;

    mHost = host;
    mCust = cust;
    mMailboxNumber = mailboxNumberForValidateToken;

    // Both API versions are read once here. Later branding changes do not affect an existing
    // session.
    mVersion = KoinJavaComponent.get(BrandingUtils.class).getCpVersion();
    mCometVersion = KoinJavaComponent.get(BrandingUtils.class).getCpCometVersion();

    log.i("Creating CommPortalSession: ", this.hashCode(),
          " Host: ", mHost, " Cust: ", mCust);

    mCacheFactory = context.getCaches();
    
    mEasHelper = new EasHelper();
  }

  public void addOwner(CommPortalThread newOwner)
  {
    // Owners may be added and removed from different threads, so the list is guarded by its own
    // lock.
    synchronized(mOwners)
    {
      mOwners.add(newOwner);
    }
  }

  public void removeOwner(CommPortalThread ownerToRemove)
  {
    synchronized(mOwners)
    {
      mOwners.remove(ownerToRemove);
    }
  }

  /** Check whether this customisation should use SSL. Can be overridden by
   * setUseSSL. */
  boolean useSSL()
  {
    // The branded setting is read once and cached. A call to setUseSSL beforehand, or at any time,
    // takes precedence over it.
    if (mUseSSL == null)
    {
      BrandingUtils brandingUtils = KoinJavaComponent.get(BrandingUtils.class);
      mUseSSL = brandingUtils.getUseCommPortalOverSSL();
    }

    // This is logged on every call while SSL is off.
    if (!mUseSSL) {
      log.i("Not using SSL");
    }

    return mUseSSL;
  }

  /** Specify whether to use SSL, overriding the branded setting. */
  void setUseSSL(boolean useSSL)
  {
    mUseSSL = useSSL;
  }

  /**
   * Get the last socket used for this class instance's connection, used to
   * terminate reads when we are done with an item of work.
   * Returns null if there has not been a request made by this instance yet.
   *
   * @param httpClient HttpClient we are using for requests.
   */
  protected Socket getSocket(HttpClient httpClient)
  {
    // If SSL is in use, the https scheme must have been registered, so
    // using it here should pick the correct scheme. If SSL is not in use,
    // that scheme may not have been registered  and we will get null, so
    // don't try using it.
    String scheme = useSSL() ? "https" : "http";
    // The registered scheme's socket factory must be a NotingDelegatedSocketFactory, or this cast
    // throws. getLastSocket gives null before any request.
    return ((NotingDelegatedSocketFactory) httpClient.getConnectionManager()
        .getSchemeRegistry().getScheme(scheme).getSocketFactory())
        .getLastSocket();
  }

  /**
   * Destroy the instance. This interrupts any IO in progress and shuts down
   * the ClientConnectionManager. The shutting down is done in an AsyncTask so
   * that closing the connections does not block the caller.
   */
  void destroy(HttpClient httpClient) {
    log.i("destroy() called");

    // Reads are interrupted first, so a thread blocked on the socket returns before the connection
    // manager is shut down.
    interruptIO(httpClient);
    // The shutdown runs off the calling thread, so closing the connections does not block
    // destroy().
    new ShutDownConnectionAsyncTask().execute(httpClient);
  }

  void interruptIO(HttpClient httpClient) {
    log.i("Interrupt IO");
    Socket socket = getSocket(httpClient);
    if (socket != null) {
      try {
        log.d("shutdown socket");
        // Only input is shut down, so a blocked read ends. A failure here is ignored, because the
        // socket may already be closed.
        socket.shutdownInput();
      } catch (IOException e) {
        // Ignore
      }
    }
  }

  String getUAString() {
    // Cache the UAString.
    if (mUAString == null) {
      // The user agent string is built once and reused for every request.
      mUAString = Utils.getUAString();
    }

    return mUAString;
  }

  public synchronized boolean needsLogin() {
    // This is synchronized so it sees session changes made under the object lock.
    return (mSession == null);
  }

  /**
   * Get the URL path to use for login.
   */
  private String getLoginUrlPath() {
    return  "/login?version=" + mVersion;
  }

  /**
   * Send an authentication request (login or validatePat).
   *
   * @param requestHandler The request handler.
   * @param urlPath Url path appended to the host and customisation.
   * @param params List of form parameters for the request.
   */
  private void sendAuthenticationRequest(RequestHandler requestHandler,
                                         String urlPath,
                                         List<BasicNameValuePair> params)
    throws ClientProtocolException, IOException, VVMException
  {
    // The loop repeats only while the handler reports a redirect. The check runs after the
    // increment, so at most six requests go out: the last one runs with numRequests at 6, and 6 <=
    // 5 ends the loop.
    int numRequests = 0;

    do
    {
      ++numRequests;
      log.i("Login/validate to ", mHost, " customisation ", mCust);
      // The URL has the form protocol, host, optional "/customisation", then the given path.
      String url = getProtocol() + mHost + getCustomizationUrlPath() + urlPath;
      log.d("Open URL ", url);
      HttpPost request = new HttpPost(url);
      request.setHeader("User-Agent", getUAString());
      request.setHeader("Content-type", "application/x-www-form-urlencoded");
      request.setHeader("Cache-Control", "No-Transform");

      // This runs on every pass, adding to the same params list each time.
      AuthenticationUtils.addBasicParams(context, params);

      String pkgVersion = KoinJavaComponent.get(BrandingUtils.class).getVersion();
      params.add(new BasicNameValuePair("ContextInfo",
                                        "version=" + pkgVersion));

      request.setEntity(new UrlEncodedFormEntity(params));
      requestHandler.execute(request, false);

    } while (requestHandler.mRedirected && numRequests <= 5);
  }

  /**
   * Create and return the URL part for customisation.
   */
  private String getCustomizationUrlPath()
  {
    // A null or empty customisation adds no path segment. "c" adds "/c".
    return Strings.isEmpty(mCust) ? "" : "/" + mCust;
  }

  public synchronized void loginWithPassword(String password, HttpClient httpClient)
  throws ClientProtocolException, IOException, VVMException, JSONException
  {
    LoginRequestHandler requestHandler = new LoginRequestHandler(this, httpClient);

    log.i("Login with username (", mMailboxNumber, ") and password");

    List<BasicNameValuePair> paramList = new ArrayList<BasicNameValuePair>();
    paramList.add(new BasicNameValuePair("DirectoryNumber", mMailboxNumber));
    paramList.add(new BasicNameValuePair("Password", password));

    sendAuthenticationRequest(requestHandler, getLoginUrlPath(), paramList);
  }

  public synchronized void loginWithToken(String token, HttpClient httpClient)
  throws ClientProtocolException, IOException, VVMException
  {
    LoginRequestHandler requestHandler = new LoginRequestHandler(this, httpClient);

    log.i("Login with token");

    List<BasicNameValuePair> paramList = new ArrayList<BasicNameValuePair>();
    paramList.add(new BasicNameValuePair("Encrypted", token));

    sendAuthenticationRequest(requestHandler, getLoginUrlPath(), paramList);
  }

  public void validateToken(String token, HttpClient httpClient)
    throws ClientProtocolException, IOException, VVMException
  {
    ValidateTokenRequestHandler requestHandler =
      new ValidateTokenRequestHandler(this, httpClient);

    // The token is URL-encoded here because it goes in the query string. The form body then
    // carries only the basic parameters.
    String url = "/validatePat?DirectoryNumber" +
                  "=" + getDirectoryNumberForRequest() +
                  "&Encrypted=" + URLEncoder.encode(token, "UTF-8");

    sendAuthenticationRequest(requestHandler,
                              url,
                              new ArrayList<BasicNameValuePair>());
  }

  /** Log out from the session.
  *
  * @param session The session we should log out from.
  * @param analyticsMsg An explanation of why the logout has been initiated,
  *                     to be sent to Analytics.
  * @param data Additional k,v data to be sent to Analytics as AnalyticsParams.
  *
  * This request is synchronized since it may happen on several threads and we
  * must not print a message or reset the mSession object if we have switched
  * to a different one.
  * */
  synchronized void logout(String session, String analyticsMsg, Object... data)
  {
    // Only a logout for the current session ID clears it. A stale caller holding an older ID
    // leaves a newer session alone.
    if (mSession == null) {
        log.i("No session - request log out from: ", session);
    }
    else if (mSession.equals(session)) {

      // Log the event to Analytics, including the reason for the logout as well
      // as any additional data.
      AnalyticsParams params = new AnalyticsParams(data.length/2 + 1);
      params.put("Reason", analyticsMsg);
      // data must hold key/value pairs: even items are keys (via String.valueOf), odd items are
      // values. Four items give two pairs plus "Reason", the three entries sized for above.
      for (int i=0; i<data.length; i+=2) {
        params.put(String.valueOf(data[i]), data[i+1]);
      }
      AnalyticsAgent.logEvent("SYS logout", params);

      // Each logout gets its own client. The logout thread shuts it down once the request ends,
      // whether or not it succeeds.
      HttpClient httpClient = context.createHttpClient();
      log.i("Log out from ", mHost, "/", mCust, "/", mSession, " due to ", analyticsMsg);
      try
      {
        // The URL must be built here, while mSession is still set. mSession is cleared below
        // before the thread is likely to run, and getBaseSessionUrl throws once it is null.
        final String url = getBaseSessionUrl().append("logout").toString();
        final HttpGet logoutRequest = basicGet(url);
        final String logoutSession = mSession;

        // We spawn a thread to fire-and-forget this request.
        Thread t = new Thread("CommPortal Logout Thread " + mSession)
        {
          public void run()
          {
            try
            {
              // The session ID and request were captured above, before mSession is cleared
              // below.
              new RequestHandler(CommPortalSession.this, httpClient, logoutSession)
              {
                @Override
                void handleOKResponse(HttpEntity entity)
                throws IOException, VVMException
                {
                  // We don't do anything interesting on logout; the main point is to
                  // tell the server that it can release the server-side session.
                  log.i("Logout complete");
                }
              }.execute(logoutRequest, true);
            }
            catch (Exception e)
            {
              // Catch all exceptions for a belt and braces approach around the threading.
              log.exception("Hit error logging out", e);
            }

            // Shutdown the connection manager. This closes all connections and
            // prevents new requests from being generated from the httpClient.
            httpClient.getConnectionManager().shutdown();
          }
        };

        t.start();
      }
      catch (VVMSessionExpiredException e)
      {
        log.i("Session expired when logging out from ", mSession);
      }

      // This is cleared at once, without waiting for the logout request. needsLogin() is true from
      // this point.
      mSession = null;
    }
    else
    {
      // We tried to log out of session that isn't the current one.
      log.i("Changed session: requested logout for: ", session, " now using: ", mSession);
    }
  }

  String getHost() {
    return mHost;
  }

  /**
   * Send updated application data indications set to SAS.
   *
   * @param indications the indications to send
   */
  public void postServiceIndications(ArrayList<ServiceIndicationToSend> indications,
                                     HttpClient httpClient)
    throws IOException, VVMException
  {
    // An empty list sends no request at all.
    if (indications.isEmpty())
    {
      return;
    }

    String specificVersion = null;
    StringBuilder body = new StringBuilder("{\"data\":[");
    boolean isFirst = true;

    for (ServiceIndicationToSend si : indications)
    {
      // All indications go in one body under one version. An indication version equal to mVersion
      // is ignored. If several others differ, the last one wins and the clash is logged.
      String thisVersion = si.specificVersion();

      if (thisVersion != null && !(mVersion.equals(thisVersion)))
      {
        if (specificVersion != null && !specificVersion.equals(thisVersion))
        {
          log.e("Multiple versions specified... ", specificVersion, " ", thisVersion);
        }

        specificVersion = thisVersion;
      }

      if (!isFirst)
      {
        body.append(",");
      }

      isFirst = false;
      si.appendPostData(body);
    }

    body.append("]}");

    // For example, with mVersion V and one indication asking for W, the body is {"data":[A,B]}
    // posted to data.js with version=W.
    String useVersion = (specificVersion == null) ? mVersion : specificVersion;

    postSIBody(body.toString(), httpClient, "data.js", useVersion);
  }

  public void postServiceIndication(ServiceIndicationToSend indication,
                                    HttpClient httpClient,
                                    String indicUrl)
    throws VVMException, IOException
  {
    String specificVersion = indication.specificVersion();
    // An indication without its own version falls back to mVersion.
    String useVersion = (specificVersion == null) ? mVersion : specificVersion;
    postServiceIndication(indication, httpClient, indicUrl, useVersion);
  }

  public void postServiceIndication(ServiceIndicationToSend indication,
                                    HttpClient httpClient,
                                    String indicUrl,
                                    String useVersion)
    throws VVMException, IOException
  {
    StringBuilder body = new StringBuilder("{\"data\":[");

    indication.appendPostData(body);
    body.append("]}");

    postSIBody(body.toString(), httpClient, indicUrl, useVersion);
  }

  private void postSIBody(String body,
                          HttpClient httpClient,
                          String indicUrl,
                          String useVersion)
    throws IOException, VVMException
  {
    StringBuilder url = new StringBuilder(indicUrl);

    // For example, indicUrl "data.js" and version V give "data.js?returnerrorsnow=true&version=V",
    // relative to the session URL.
    url.append("?returnerrorsnow=true")
       .append("&version=")
       .append(useVersion);

    postSIBody(body, httpClient, url.toString(), true);
  }


  /**
   * Sends an HTTP POST request with a specified body to the given URL within
   * the session. Exceptions are passed on to the caller.
   */
  void postSIBody(String body,
                  HttpClient httpClient,
                  String siUrl,
                  boolean returnJson)
    throws IOException, VVMException
  {
    postSIBody(body, httpClient, siUrl, returnJson, null);
  }

  /** 
   * Sends an HTTP POST request with a specified body to the given URL within
   * the session, handling the response with the given request handler, or a
   * default one if it is null. Exceptions are passed on to the caller.
   */
  void postSIBody(String body,
                  HttpClient httpClient,
                  String siUrl,
                  boolean returnJson,
                  RequestHandler requestHandler)
    throws IOException, VVMException
  {
    log.server("postSIBody to ", mHost, "/", mCust);
    String url;
    String session;
    HttpPost request;

    // URL and session are read under one lock, so the handler is given the same session ID that
    // the URL contains.
    synchronized (this) {
      url = getBaseSessionUrl().append(siUrl).toString();
      session = mSession;
    }

    request = new HttpPost(url);

    // This throws VVMSessionExpiredException when there is no session, so nothing is sent.
    setCommonHeaders(request);
    request.setHeader("Content-Type", "application/json");

    // Bodies that may hold a password or contact details are kept out of the server log. Only
    // bodies matching neither check are logged in full.
    if (body.contains(DatatypesToSend.MESSAGE_SECURITY.getDatatype()))
    {
      // password
      log.server("Body: *** hidden as contains password ***");
    }
    else if (body.contains("Contact"))
    {
      // phone numbers, names
      log.server("Body: *** hidden as contains names, see above for details ***");
    }
    else
    {
      log.server("Body: ", body);
    }
    request.setEntity(new StringEntity(body, "UTF-8"));

    // A handler is created only when the caller gave none. The JSON flag picks a RequestHandler or
    // a NonJsonRequestHandler, and both just log success.
    if (requestHandler == null)
    {
      if (!returnJson)
      {
        requestHandler = new NonJsonRequestHandler(this, httpClient, session)
          {
            @Override
            void handleOKResponse(HttpEntity entity) throws IOException, VVMException, JSONException
            {
              // Assume we succeeded
              log.d("got OK response from server");
            }
          };
      }
      else
      {
        requestHandler = new RequestHandler(this, httpClient, session)
          {
            @Override
            void handleOKResponse(HttpEntity entity) throws IOException, VVMException, JSONException
            {
              // Assume we succeeded
              log.d("got OK response from server");
            }
          };
      }
    }

    requestHandler.execute(request, true);
  }

  /**
   * Upload a critical error to SAS.
   *
   * @param httpClient The HTTP client instance.
   * @param errorTitle The error title.
   * @param errorMessage The error message.
   */
  public void uploadCriticalErrorToSas(HttpClient httpClient,
                                       String errorTitle,
                                       String errorMessage)
    throws IOException, VVMException
  {
    log.d("uploadCriticalErrorToSas");
    // The whole context string is URL-encoded as one ContextInfo parameter.
    String contextInfo = "version=" +
                         KoinJavaComponent.get(BrandingUtils.class).getCpVersion() +
                         "&summary=" + errorTitle +
                         "&details=" + errorMessage +
                         "&error=1";

    final String uploadUrl;
    final String session;
    synchronized (this) {
      uploadUrl = getBaseSessionUrl()
                  .append("line/clientlog.gif?ContextInfo=")
                  .append(URLEncoder.encode(contextInfo)).toString();
      session = mSession;
    }

    new RequestHandler(this, httpClient, session) {
      @Override
      void handleOKResponse(HttpEntity entity) throws IOException, VVMException {
        log.i("Diags successfully uploaded to SAS");
      }
    }.execute(basicGet(uploadUrl), true);
  }

  /** Retrieve from CommPortal a token that we can use for future login
   * attempts. This function throws exceptions of any type when it does not
   * manage to retrieve a token. It does not attempt to retry the request. */
  public String getToken(HttpClient httpClient) throws IOException, VVMException {
    log.i("Get token from ", mHost, " customisation ", mCust, " for ", mMailbox);

    String url;
    String session;
    TokenRequestHandler requestHandler;

    synchronized (this) {
      // The password field is sent as a literal "*", never the real password.
      url = getBaseSessionUrl().append("token").append("?returnerrorsnow=true")
      .append("&version=")
      .append(mVersion)
      .append("&Password=")
      .append("*")
      .append("&AllowCapTokenGeneration=RememberMe")
      .append("&Capabilities=RememberMe").toString();

      session = mSession;
    }

    requestHandler = new TokenRequestHandler(this, httpClient, session);

    requestHandler.execute(basicGet(url), true);
    return requestHandler.token;
  }

  /** Make a jump call.
   * @throws IOException
   * @throws JSONException
   * @throws VVMException */
  public CallJumpCallback.CallJumpStatus jumpCall(String number,
                                                  String callID,
                                                  String alertInfo,
                                                  HttpClient httpClient)
    throws IOException, JSONException, VVMException
  {
    log.d("jump call ", callID, " to ", number, " on ", mHost, "/", mCust);

    String url;
    String session;
    JumpCallRequestHandler requestHandler;
    // A null alert info is sent as an empty string, not as "null".
    String effectiveAlertInfo = (alertInfo == null) ? "" : alertInfo;

    // Use the actual VoIP username for the request if we have one, otherwise
    // the mailbox number.
    String dir_num = getDirectoryNumberForRequest();

    // Values are placed straight into the JSON text, and the whole JSON is then URL-encoded as the
    // request parameter.
    String postJsonBody =
      "{\"objectType\":\"SingleStepTransferCall\"," +
        "\"activeCall\":{" +
          "\"callID\":\"" + callID + "\",\"deviceID\":\"" + dir_num + "\"},"
        +
        "\"extensions\":{" +
          "\"privateData\":{" +
            "\"private\":{" +
              "\"callJumpTargetType\":\"number\"," +
              "\"targetAlertInfo\":\"" + effectiveAlertInfo + "\"}}},"
        +
        "\"transferredTo\":\"" + number + "\"," + "\"reason\":\"singleStepTransfer\"}";

    log.d("request: ", postJsonBody);

    String urlEncodedJson = URLEncoder.encode(postJsonBody);

    synchronized (this) {
      // This request always uses version 7.3, not mVersion.
      url = getBaseSessionUrl().append("line/")
                               .append("action.js")
                               .append("?returnerrorsnow=true")
                               .append("&version=")
                               .append("7.3")
                               .append("&request=" + urlEncodedJson)
                               .toString();

      session = mSession;
    }

    requestHandler = new JumpCallRequestHandler(this, httpClient, session);

    // Executing the request raises an exception if something goes wrong. Otherwise we'll
    // get a status in the result.
    requestHandler.execute(basicGet(url), true);

    log.d("returning jump result ", requestHandler.jumpResult);
    AnalyticsAgent.logEvent("Jump complete",
                            "State",
                            requestHandler.jumpResult);
    return requestHandler.jumpResult;
  }

  /** Make a call from the specified calling device to the specified number.
   *  Returns the CallID.
   * @throws IOException
   * @throws VVMException */
  public String fetchCTDCallID(String callingDevice, String number, HttpClient httpClient)
  throws IOException, VVMException
  {
    log.d("Make CTD call between ", callingDevice, " and ", number, " on ", mHost, "/", mCust);

    String url;
    String session;
    CTDMakeCallRequestHandler requestHandler;

    synchronized (this) {
      String jsonString = "{\"objectType\":\"MakeCall\"," + "\"callingDevice\":\""
          + callingDevice + "\"," + "\"calledDirectoryNumber\":\"" + number + "\","
          + "\"autoOriginate\":\"prompt\"" + "}";
      String urlEncodedJson = URLEncoder.encode(jsonString);

      url = getBaseSessionUrl().append("line/")
                               .append("action.js")
                               .append("?returnerrorsnow=true")
                               .append("&version=")
                               .append(mVersion)
                               .append("&request=" + urlEncodedJson)
                               .toString();

      session = mSession;
    }

    requestHandler = new CTDMakeCallRequestHandler(this, httpClient, session);

    // Executing the request raises an exception if something goes wrong. Otherwise we'll
    // get the call ID in the result.
    requestHandler.execute(basicGet(url), true);

    return requestHandler.mCallId;
  }

  /** Instruct Communication Portal to clear the CTD call we've initiated. Requires:
   * - the ID of the call (obtained from a previous MakeCall operation)
   * - the device ID for the call
   * @throws IOException
   * @throws JSONException
   * @throws VVMException */
  public void endCTDCall(String callID, String callingDevice, HttpClient httpClient)
  throws IOException, JSONException, VVMException
  {
    log.d("End CTD call with call ID ", callID, " on ", mHost, " customisation ", mCust);

    String url;
    String session;

    synchronized (this) {
      String jsonString = "{\"objectType\":\"EndCall\"," +
                              "\"connectionToBeCleared\":{\"callID\":\"" + callID + "\"," +
                                                         "\"deviceID\":\"" + callingDevice + "\"}"+
                          "}";
      String urlEncodedJson = URLEncoder.encode(jsonString);

      session = mSession;
      url = getBaseSessionUrl(). append("line/")
                                .append("action.js")
                                .append("?returnerrorsnow=true")
                                .append("&version=")
                                .append(mVersion)
                                .append("&request=" + urlEncodedJson)
                                .toString();
    }

    new CTDEndCallRequestHandler(this, httpClient, session).execute(basicGet(url), true);
  }

  /**
   * Send an HTTP POST request to SAS to prepare for a BYOD call, and return
   * the access number from the response.
   *
   * @throws IOException
   * @throws JSONException
   * @throws VVMException
   */
  public String byodPrepareForCall(String body,
                                   HttpClient httpClient,
                                   String siUrl)
    throws IOException, JSONException, VVMException
  {
    log.d("Send BYOD prepare-for-call");

    // The handler collects the access number while postSIBody runs it, so it can be read once that
    // call returns.
    ByodPrepareRequestHandler requestHandler =
      new ByodPrepareRequestHandler(this, httpClient, mSession);

    // Executing the request raises an exception if something goes wrong. Otherwise we'll
    // get the access number in the result.
    postSIBody(body, httpClient, siUrl, false, requestHandler);

    return requestHandler.getAccessNumber();
  }

  /**
   * Sets the latest version of the EAS protocol supported by the CommPortal client & server, and
   * updates all the objects that need to know the version in order to build the correct EAS
   * messages.
   */
  void setLatestAPIVersion(CommPortalVersion latestVersion)
  {
    mLatestAPIVersion = latestVersion;
    mMailbox.siMsphSubscriberBaseInformation.setEasVersion(latestVersion);

    WorkRequestManager workRequestManager = mMailbox.workRequestManager;
    // The work request manager may not exist yet, so it is updated only when present.
    if (workRequestManager != null)
    {
      workRequestManager.mainWorkThread.sendMsphSubscriberBaseInformation.setEasVersion(latestVersion);
    }

    mEasHelper.setEasVersion(latestVersion);
  }

  boolean isValidateTokenSupported()
  {
    final CommPortalVersion VALIDATE_PAT_VERSION = new CommPortalVersion("9.1");

    // For example, mVersion 8.0 with latest null gives false, and with latest 9.2 gives true. Any
    // mVersion of 9.1 or above gives true regardless of the server.
    if (VALIDATE_PAT_VERSION.compareTo( new CommPortalVersion(mVersion)) > 0)
    {
      // Our version is too old, so rely on the server's latest version.
      if (mLatestAPIVersion == null ||
          VALIDATE_PAT_VERSION.compareTo(mLatestAPIVersion) > 0)
      {
        return false;
      }
    }

    return true;
  }

  /**
   * Request a single service indication.
   *
   * @param si Service indication to be requested.
   * @param httpClient HTTP client to use for the request.
   * @throws IOException
   * @throws VVMException
   */
  public void getServiceIndication(ServiceIndication si,
                                   HttpClient httpClient)
    throws IOException, VVMException
  {
    // A single indication goes through the same filtering and version grouping as a list.
    List<ServiceIndication> siList = new ArrayList<ServiceIndication>(1);
    siList.add(si);

    getServiceIndications(siList, httpClient);
  }

  /**
   * Request multiple service indications, grouped by version.
   *
   * @param siList List of service indications.
   * @param httpClient HTTP client to use for the request.
   * @throws IOException
   * @throws VVMException
   */
  public void getServiceIndications(List<ServiceIndication> siList,
                                    HttpClient httpClient)
    throws IOException, VVMException
  {
    Map<CommPortalVersion, CommPortalSIs> versionMap =
      new HashMap<CommPortalVersion, CommPortalSIs>(1);

    CommPortalVersion currVersion = new CommPortalVersion(mVersion);

    for (ServiceIndication si : siList)
    {
      String requestString = si.getRequestString();

      if (!si.isSupportedByServer())
      {
        log.i(requestString, " not supported by server, not sending it");
        continue;
      }

      CommPortalSIs indicsThisVersion;
      CommPortalVersion thisVersion =
        (si.specificVersion() != null)
        ? new CommPortalVersion(si.specificVersion())
        : currVersion;

      // An indication asking for a version other than ours is sent only if the server's latest
      // version is known and is not older than it. With no latest version known, all such
      // indications are skipped.
      if (!thisVersion.equals(currVersion) &&
          (mLatestAPIVersion == null ||
           thisVersion.compareTo(mLatestAPIVersion) > 0))
      {
        log.i("Not requesting ", requestString,
              " as version ", thisVersion,
              " not supported by the server: ", mLatestAPIVersion);
        continue;
      }

      // Indications with equal versions share one group, so each version needs only one request.
      indicsThisVersion = versionMap.get(thisVersion);

      if (indicsThisVersion == null)
      {
        indicsThisVersion = new CommPortalSIs(thisVersion);
        versionMap.put(thisVersion, indicsThisVersion);
      }

      indicsThisVersion.add(si);
    }

    // Each version group is requested separately. HashMap iteration gives no fixed order between
    // groups.
    for (Map.Entry<CommPortalVersion, CommPortalSIs> e : versionMap.entrySet())
    {
      e.getValue().request(this, httpClient);
    }
  }

  /**
   * Send a service indication request.
   *
   * @param data The service indications to request.
   * @param siUrl URL path within the session.
   * @param useVersion Version to request.
   * @param httpClient HTTP client to use for the request.
   */
  protected void getServiceIndications(String data,
                                       String siUrl,
                                       String useVersion,
                                       HttpClient httpClient)
    throws IOException, VVMException
  {
    String url;
    String session;
    ServiceIndicationRequestHandler requestHandler;

    synchronized (this) {
      log.i("getServiceIndications from ", mHost, "/", mCust, " ", mSession, " ", siUrl, " for ", data);
      url = getBaseSessionUrl().append(siUrl)
                               .append("?returnerrorsnow=true")
                               .append("&version=")
                               .append(useVersion)
                               .append("&data=")
                               .append(data).toString();

      session = mSession;
    }

    requestHandler = new ServiceIndicationRequestHandler(this, httpClient, session);

    // Executing the request raises an exception if something goes wrong.
    requestHandler.execute(basicGet(url), true);
  }

  /**
   * Downloads the body of the given message from the server.
   */
  void downloadMsgBody(Cursor cursor, HttpClient httpClient)
    throws IOException, VVMException, VVMMessageNotFoundException
  {
    String mid = cursor.getString(cursor.getColumnIndex("commportal_id"));
    final int type = cursor.getInt(cursor.getColumnIndex("type"));
    final int folder = cursor.getInt(cursor.getColumnIndex("folder"));
    long rowId = cursor.getLong(cursor.getColumnIndex("_id"));
    long mailboxId =  cursor.getLong(cursor.getColumnIndex("mailbox_id"));

    log.i("Download message body ID ", mid);

    // Find the cache entry to make this message stick in the file system.
    final MessageBody msg = mCacheFactory.findOrCreateCache(mailboxId).getCacheEntry(rowId);

    // Read the URL using the returned parameters.
    final String url;
    final String session;
    synchronized (this) {
      // The URL and the session are read together under the lock, for the same reason as in
      // postSIBody.
      url = getMsgBodyUrl(type, folder, mid, false);
      session = mSession;
    }

    try
    {
      new RequestHandler(this, httpClient, session)
      {
        @Override
        void handleOKResponse(HttpEntity entity)
          throws IOException
        {
          log.d("download OK response");
          msg.downloadFromStream(entity.getContent(), entity.getContentLength());
        }
      }.execute(basicGet(url), true);
    }
    catch (VVMSessionExpiredException e)
    {
      // The folder decides which resync flags go on the exception. It is then rethrown unchanged
      // to the caller.
      log.w("Possible session expiry while downloading message, triggering resync");
      // The resync flags depend on the folder the message is in.
      e.setSyncFlags(folder == 1 ? 2L : 256L);

      // Rethrow the exception
      throw e;
    }
  }

  /**
   * Builds and returns the URL for the body of the given message, based on its
   * type.
   *
   * @param video - should we return the video version of this message
   */
  String getMsgBodyUrl(int type, int folder, String commportalId, boolean video)
    throws VVMSessionExpiredException
  {
    final String page;

    log.d("getMsgBodyUrl");
    // Type 2 gets the PDF. Type 4 gets the MP4 only when video is requested, else the WAV. Every
    // other type gets the WAV.
    if (type == 2) {
      log.d("Message is a fax");
      page = "fax.pdf";
    }
    else if (type == 4)
    {
      log.d("Message is a videomail");
      if (video)
      {  
        log.d("get video");
        page = "videomessage.mp4";
      }
      else
      {
        log.d("get as a voicemail");
        page = "voicemail.wav";
      }
    }
    else {
      log.d("Message is a voicemail");
      page = "voicemail.wav";
    }

    // For example, type 4, video false, ID m1 and folder 2 give
    // ".../sessionS/voicemail.wav?id=m1&markAsRead=false&folder=Trash".
    StringBuilder sb = getBaseSessionUrl();
    sb.append(page);
    sb.append("?id=");
    sb.append(commportalId);
    sb.append("&markAsRead=false");
    if (folder == 2) {
      sb.append("&folder=Trash");
    }
    return sb.toString();
  }

  /**
   * Set the socket timeout of the HttpClient's connection manager from
   * the specified comet discoverer
   *
   * @param httpClient HTTP Client
   * @param cometRequestDiscovery Comet discoverer that controls the timeout
   */
  protected void setSocketTimeout(HttpClient httpClient,
                                  CometRequestDiscovery cometRequestDiscovery)
    throws SocketException
  {
    setSocketTimeout(httpClient, cometRequestDiscovery.getSocketTimeout());
  }

  /**
   * Set the socket timeout to a specified value
   *
   * @param httpClient HTTP Client
   * @param timeout Value to set the socket timeout, in ms
   */
  protected void setSocketTimeout(HttpClient httpClient,
                                  int timeout)
    throws SocketException
  {
    Socket socket = getSocket(httpClient);
    log.d("Socket timeout: ", timeout);

    // With no live socket, the timeout is stored in the client parameters so the next connection
    // picks it up. Otherwise it applies to the current socket at once.
    if ((socket == null) || socket.isClosed()) {
      // We haven't connected yet, or have been shut down, so make sure the
      // connector is set up with the right settings
      httpClient.getParams().setIntParameter(CoreConnectionPNames.SO_TIMEOUT,
                                             timeout);
      return;
    }

    socket.setSoTimeout(timeout);
  }


  /**
   * Perform a CommPortal comet request.
   *
   * @param workItem the work request to perform a comet request for. This is
   * used to get the event and the data that comes with the event (the items
   * to be fetched in a fetch request).
   *
   * @param longPoll Whether to set the timeout in the request.
   *
   * @param cometRequestDiscovery Used to control the timeout.
   *
   * @param requestStats Statistics updated with the outcome of the request.
   *
   * @param httpClient the HTTP client used to do the request.
   *
   */
  void cometRequest(CometWorkItem workItem,
                    boolean longPoll,
                    CometRequestDiscovery cometRequestDiscovery,
                    RequestStatistics requestStats,
                    HttpClient httpClient)
    throws VVMException, IOException

  {
    // A short poll sends timeout=0. Only long polls use the discovered timeout, and the same value
    // is passed to the statistics.
    long timeout = longPoll ? cometRequestDiscovery.getTimeout() : 0;

    requestStats.onStartRequest(timeout);

    String event = workItem.getEventString();
    String fetchString = workItem.fetchSpecifierString();

    log.i("cometRequest from ", mHost, "/", mCust, " for ", event);
    String url;
    String session;
    PollingRequestHandler requestHandler;

    synchronized (this) {

      String dir_num = getDirectoryNumberForRequest();

      // The URL is the base session URL, then "line", the directory number, the fetch specifier
      // and "/events.js". With session S, number 123 and an empty fetch string it reads
      // ".../sessionS/line123/events.js?version=V&events=E&timeout=0&timestamps". "&reset" is
      // added only after an IOException on the previous comet request.
      url =     getBaseSessionUrl().append("line")
      .append(dir_num)
      .append(fetchString)
      .append("/events.js?version=")
      .append(mCometVersion)
      .append("&events=")
      .append(event)
      .append("&timeout=")
      .append(timeout)
      .append(mIOErrorOnPreviousRequest ? "&reset" : "")
      .append("&timestamps")
      .toString();

      session = mSession;
    }

    requestHandler = new PollingRequestHandler(this,
                                               httpClient,
                                               cometRequestDiscovery,
                                               session,
                                               event,
                                               workItem);


    try
    {
      // Execute the request, which will check the validity of the response
      // and process any events received.
      requestHandler.execute(basicGet(url), true);
      // This is cleared only after a successful execute, so the next request adds "&reset" only if
      // the last one failed with an IOException.
      mIOErrorOnPreviousRequest = false;

      // If we didn't get an event, the server must have timed out this
      // request.
      if (!requestHandler.mEventReceived && longPoll)
      {
        // With no event on a long poll, the server ended the request itself. That feeds the
        // timeout discovery, unlike a socket timeout on our side.
        log.i("COMET: on server timeout");
        requestStats.onSuccessNoEvents();
        cometRequestDiscovery.onServerTimeout();
      }
      else
      {
        log.i("COMET: got events");
        requestStats.onSuccessGotEvents();
      }
    }
    catch (SocketTimeoutException e)
    {
      log.w("Socket timeout for comet poll");
      cometRequestDiscovery.onCometSocketTimeout();
      requestStats.onSocketTimeout();
      // Set before rethrowing, so the next comet URL asks the server to reset.
      mIOErrorOnPreviousRequest = true;
      throw e;
    }
    catch (IOException e)
    {
      // A plain SSLException is treated the same as a socket timeout.
      if (e.getClass().equals(SSLException.class))
      {
        // Only an exception whose class is exactly SSLException gets here. Subclasses such as
        // SSLHandshakeException fall to the generic branch and count as exceptions, not timeouts.
        log.w("SSL Socket error for comet poll");
        cometRequestDiscovery.onCometSocketTimeout();
        requestStats.onSocketTimeout();
        mIOErrorOnPreviousRequest = true;
        throw e;
      }
      else
      {
        // Some other unspecified error (not a socket timeout); rethrow it.
        mIOErrorOnPreviousRequest = true;
        // A non-SSL IOException still sets the reset flag, but it counts as an exception rather
        // than a socket timeout.
        requestStats.onException(e);
        throw e;
      }
    }
    catch (VVMException e)
    {
      requestStats.onException(e);
      throw e;
    }
  }

  /** Inform the CommPortal Session that the current session has expired.
   *
   * @param indication The indication the method has been called in response to.
   * @param session The session that has expired.
   *
   * This request is synchronized for the same reasons as logout()
   * */
  synchronized void sessionExpired(String indication, String session) {
    // Like logout, this clears mSession only when the expired ID matches the current one, so a
    // late report about an old session is ignored.
    if (mSession == null) {
        log.i("Session expiration requested for: ", session, " with no session");
    }
    else if (mSession.equals(session)) {
      log.i("Session ", mSession, " has expired");
      AnalyticsAgent.logServiceEvent("SYS session expired",
                                     "Indication",
                                     indication);
      mSession = null;
    }
    else {
      log.i("Session expiration requested for: ", session, " with session: ", mSession);
    }
  }

  /** Set the common HTTP headers, and return the HttpGet. */
  private HttpGet basicGet(String url) throws VVMSessionExpiredException {
    HttpGet request = new HttpGet(url);
    setCommonHeaders(request);
    return request;
  }

  /** Set the common HTTP headers (user agent, session cookie and cache control) on the request. */
  private synchronized void setCommonHeaders(AbstractHttpMessage request)
    throws VVMSessionExpiredException {
    request.setHeader("User-Agent", getUAString());
    request.setHeader("Cookie", "session=" + mSession);
    request.setHeader("Cache-Control", "No-Transform");
    // Headers are set before the check. When mSession is null the exception means the request is
    // never returned for sending.
    if (mSession == null) {
      throw new VVMSessionExpiredException(mSession);
    }
  }

  /** Get the base URL for this server with the session ID included. */
  public synchronized StringBuilder getBaseSessionUrl() throws VVMSessionExpiredException {
    StringBuilder sb = new StringBuilder(getProtocol()).append(mHost)
                                                       .append(getCustomizationUrlPath())
                                                       .append("/session")
                                                       .append(mSession)
                                                       .append("/");
    
    // The builder is made first, but when there is no session it is thrown away and the caller
    // gets VVMSessionExpiredException instead.
    if (mSession == null) {
      throw new VVMSessionExpiredException(mSession);
    }
    
    return sb;
  }

  /** Get the current session ID */
  public synchronized String getSessionID() {
    return mSession;
  }

  public String toString() {
    StringBuilder sb = new StringBuilder("CommPortalSession ");
    sb.append(mMailboxNumber);
    return sb.toString();
  }

  /** Get the protocol used in URLs. */
  private String getProtocol()
  {
    // This follows useSSL(), so setUseSSL changes the scheme of every URL built afterwards.
    return (useSSL()) ? "https://" : "http://";
  }

  /** Get the SAS logging URL, or null if there is no session.*/
  String getSASAnalyticsUrl()
  {
    // Returns null rather than throwing when there is no session.
    String sasAccessUrl = null;
    try
    {
      sasAccessUrl =
          getBaseSessionUrl().append("/saslogging/accession").toString();
    }
    catch (VVMSessionExpiredException e)
    {
      /* Intentionally empty */
    }
    return sasAccessUrl;
  }

  /**
   * Get the directory number to use in a request. Use the SIP username if we have
   * one, otherwise the mailbox number.
   */
  private String getDirectoryNumberForRequest()
  {
    // The SIP username, when present, takes precedence over the mailbox number.
    String voip_username = KoinJavaComponent.get(SipStore.class).getCPUsername();

    String dir_num = voip_username != null ? voip_username : mMailboxNumber;
    return dir_num;
  }

  /**
   * Async task to shut down the http connection.
   */
  static private class ShutDownConnectionAsyncTask extends AsyncTask<HttpClient, Void, Void> {

    @Override
    protected Void doInBackground(HttpClient... httpclients) {

      // Shutting down each connection manager closes its connections and stops the client making
      // new requests.
      for (HttpClient httpClient: httpclients) {
        // Shutdown the connection manager. This closes all connections and
        // prevents new requests from being generated from the httpClient.
        ClientConnectionManager connectionManager =
            httpClient.getConnectionManager();
        connectionManager.shutdown();
      }
      return null;
    }

  }
}
