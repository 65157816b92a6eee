/*
 * Sends a call jump request through the RequestHandler base class, using a jump-specific socket
 * timeout, and turns the reply into a CallJumpStatus stored in jumpResult. For an OK reply, the
 * JSON body is parsed. An objectType of SingleStepTransferCallResponse means success, and
 * ErrorValue maps its operation code to a specific status. An HTTP error goes through the base
 * error handling and then becomes NETWORK. jumpResult starts as FAILED and is read once the
 * request is done.
 */
package com.cysadex.engine;

import com.cysadex.calljump.CallJumpCallback;
import com.cysadex.log.Logger;

import java.io.IOException;
import java.net.SocketException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class to send a Call jump request to the CommPortal to be handled.
 */
class JumpCallRequestHandler extends RequestHandler {

    private static final Logger log = new Logger(JumpCallRequestHandler.class);

    // The result of the jump call request
    protected CallJumpCallback.CallJumpStatus jumpResult = CallJumpCallback.CallJumpStatus.FAILED;

    /**
     * Passes the session, the shared client and the target URL straight to RequestHandler.
     * jumpResult stays FAILED until a response hook changes it.
     */
    JumpCallRequestHandler(CommPortalSession commPortalSession,
                           HttpClient httpClient,
                           String aUrl) {
        super(commPortalSession, httpClient, aUrl);
    }

    @Override
    protected void setSocketTimeout() throws SocketException {
        // Replaces the base timeout with the session's jump-request value, applied to the shared
        // HttpClient.
        commPortalSession.setSocketTimeout(mHttpClient, CommPortalSession.JUMP_REQUEST_SOCKET_TIMEOUT);
    }

    @Override
    public void handleOKResponse(HttpEntity entity) throws IOException,
            VVMException, JSONException {
        // Reads the whole body as one string, which consumes the entity.
        String data = EntityUtils.toString(entity);

        log.i("handleOKResponse for call jump with data ", data);

        JSONObject responseObject = new JSONObject(data);

        log.d("data not null");

        // getString throws JSONException when objectType is absent, so that exception goes to the
        // caller and the checks below are never reached.
        String objectType = responseObject.getString("objectType");

        if (objectType != null) {
            if ("SingleStepTransferCallResponse".equals(objectType)) {
                log.d("call jump succeeded");
                jumpResult = CallJumpCallback.CallJumpStatus.SUCCESS;
            } else if ("ErrorValue".equals(objectType)) {
                String error = responseObject.getString("operation");
                if ("noSuchCall".equals(error)) {
                    log.d("no such call error");
                    jumpResult = CallJumpCallback.CallJumpStatus.NO_CALL;
                } else if ("invalidCalledNumber".equals(error)) {
                    log.d("invalid target error");
                    jumpResult = CallJumpCallback.CallJumpStatus.INVALID_TARGET;
                } else if ("featureAlreadySet".equals(error)) {
                    log.d("call jump already in progress error");
                    jumpResult = CallJumpCallback.CallJumpStatus.FEATURE_ALREADY_SET;
                } else if ("serviceNotSupported".equals(error)) {
                    log.d("service not supported error");
                    jumpResult = CallJumpCallback.CallJumpStatus.SERVICE_NOT_SUPPORTED;
                } else {
                    log.e("call jump error ", error);
                    jumpResult = CallJumpCallback.CallJumpStatus.FAILED;
                }
            }
        }
    }

    @Override
    void processError(HttpUriRequest httpUriRequest,
                      HttpResponse httpResponse,
                      HttpEntity entity) throws IOException, VVMException,
            JSONException {
        log.d("Jump call processError");
        // The base handling runs first. If it throws, NETWORK is never set and jumpResult keeps
        // its earlier value.
        super.processError(httpUriRequest, httpResponse, entity);
        jumpResult = CallJumpCallback.CallJumpStatus.NETWORK;
    }
}
