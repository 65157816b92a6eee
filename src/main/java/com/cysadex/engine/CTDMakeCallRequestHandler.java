/*
 * Handles the reply to a click-to-dial make-call request sent through the RequestHandler base. A
 * 200 body is parsed as JSON. A MakeCallResponse stores the calling device's call ID in mCallId.
 * An ErrorValue clears mCallId and broadcasts a local CTD status change whose code depends on the
 * operation field. Any request failure broadcasts the generic code 11 and then runs the base
 * class's error handling.
 */
package com.cysadex.engine;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cysadex.log.Logger;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

class CTDMakeCallRequestHandler extends RequestHandler {

	private final static Logger log = new Logger(CTDMakeCallRequestHandler.class);
	/**
	 * ID from the last successful make-call reply; set to null by an ErrorValue reply and
	 * untouched by processError.
	 */
	String mCallId;
	
	CTDMakeCallRequestHandler(CommPortalSession session, HttpClient httpClient, String aUrl) {
		super(session, httpClient, aUrl);
	}

	/**
     * Called for a 200 response
     */
    @Override
    public void handleOKResponse(HttpEntity entity)
            throws IOException, JSONException {
        
        // The whole body is read into a string for logging and JSON parsing.
        String responseBody = EntityUtils.toString(entity);
        log.i("Got OK response for CTD make call with data ", responseBody);

        JSONObject root = new JSONObject(responseBody);
        // getString throws JSONException when the key is missing, and the exception leaves this
        // method.
        String objectType = root.getString("objectType");   
        
        if (objectType != null) {
            // Any objectType other than the two handled here is ignored, leaving mCallId as it
            // was.
            if ("MakeCallResponse".equals(objectType)) {
                log.d("CTD make call succeeded");
                // Make call succeeded. Get the call ID.
                JSONObject callingDevice = 
                        root.getJSONObject("callingDevice");
                if (callingDevice != null) {
                    mCallId = callingDevice.getString("callID");
                    log.d("CTD make call ID is ", mCallId); 
                }
            } else if ("ErrorValue".equals(objectType)) {
                
                // Something went wrong. Extract the operation and broadcast
                // the matching CTD status.
                String operation = root.getString("operation");
                mCallId = null;
                log.d("possible CTD make call error ", operation);
                
                // The status change goes only to receivers inside this app, through
                // LocalBroadcastManager.
                Intent i = new Intent("com.cysadex.cp.Cable_Bahamas_Ltd_5126.CTD_STATUS_CHANGED");

                if ((operation != null) && ("invalidCallingNumber".equals(operation))) {
                    log.i("user tried to ring from an invalid number");
                    // Operation invalidCallingNumber maps to status 15, invalidCalledNumber to 16,
                    // and any other value to 11.
                    i.putExtra("ctdstatus", 15);

                } else if ((operation != null) && ("invalidCalledNumber".equals(operation))) {
                    log.i("user tried to ring an invalid number");
                    i.putExtra("ctdstatus", 16);

                } else {
                    // Some other, unknown error		                
                    log.w("CTD make call error ", operation);
                    i.putExtra("ctdstatus", 11);
                }

                // The context comes from the RequestHandler base.
                LocalBroadcastManager.getInstance(context).sendBroadcast(i);
            }
        }
    }

    /**
     * The make call request failed for some reason (not contacted the server
     * at all or negative response). In all cases, we broadcast the failure and
     * also pass up the general error.
     */
    @Override
    void processError(HttpUriRequest aRequest, HttpResponse aHttpResponse,
            HttpEntity aEntity)
            throws IOException, VVMException, JSONException {       
        log.d("Processing MakeCall error");
        // The generic status 11 is sent before delegating, so listeners hear of the failure even
        // if the base handler throws.
        Intent i = new Intent("com.cysadex.cp.Cable_Bahamas_Ltd_5126.CTD_STATUS_CHANGED")
        .putExtra("ctdstatus", 11);
        LocalBroadcastManager.getInstance(context).sendBroadcast(i);

        // The base handling runs afterwards, so its exceptions still reach the caller.
        super.processError(aRequest, aHttpResponse, aEntity);
    }


}
