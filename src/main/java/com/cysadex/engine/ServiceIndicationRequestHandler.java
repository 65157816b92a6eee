package com.cysadex.engine;

import com.cysadex.log.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.client.HttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extension of RequestHandler that processes service indications
 */
class ServiceIndicationRequestHandler extends RequestHandler
{
  private static final Logger log = new Logger(ServiceIndicationRequestHandler.class);

  /**
   * Constructs a new ServiceIndicationRequestHandler object
   *
   * @param s Comm Portal session object
   * @param client Http client
   */
  ServiceIndicationRequestHandler(CommPortalSession s, HttpClient client, String t)
  {
    super(s, client, t);
  }

 /**
  * Processes 2xx response from Comm Portal for service indication requests
  *
  * @param messageEntity Resource of the response, identified by the URI used in the request
  * @throws IOException if it cannot read the content of the entity
  * @throws JSONException if it is not valid JSON
  */
  @Override
  void handleOKResponse(HttpEntity messageEntity) throws IOException, VVMException, JSONException
  {
    String messageReqResp = EntityUtils.toString(messageEntity);
    JSONObject messageJson = new JSONObject(messageReqResp);
    JSONArray dataArray = messageJson.getJSONArray("data");

    // Create copy of the list of owners so that this list is not altered by access from CommPortalSession
    List<CommPortalThread> localOwners;
    synchronized (commPortalSession.mOwners)
    {
      // Owners are copied under the session's lock so the loop below can run without holding it.
      localOwners = new ArrayList<CommPortalThread>(commPortalSession.mOwners);
    }

    for (int i = 0; i < dataArray.length(); ++i)
    {
      JSONObject obj = dataArray.getJSONObject(i);
      // The entry is still held in obj, so it is only dropped from the array.
      dataArray.put(i, JSONObject.NULL); //Erase the datum from the array, in case we can free it
      logSI (obj);

      // First, check for errors. If there are errors, then we won't need to call 'processUpdatedData'
      // but we will need to call the ServerError handler in each 'owner' of the notification.
      boolean bHandledError = false;
      String dataType = obj.getString("dataType");
      JSONArray errors=null;
      try
      {
        errors = obj.getJSONArray("errors");
        if ((errors != null) && (errors.length() > 0))
        {
          log.e ("Get errors: ", errors);
          JSONObject errorData = new JSONObject();
          errorData.put("errors", errors);
          for (CommPortalThread ownerThread : localOwners)
          {
            // |= still calls notifyCPErrors on every owner after one has already returned true, so
            // all owners see the errors.
            bHandledError |= ownerThread.notifyCPErrors(errorData, dataType);
          }
        }

        if (!bHandledError)
        {
          // The error list was read without problems but no owner thread handled it:
          // pass on the error information to the App.
          try
          {
            // Reached whenever an "errors" array is present, even an empty one, as long as no
            // owner handled it. A missing "errors" key throws before this point and skips it.
            processErrors(dataType, errors, mSession);
          }
          catch(JSONException e)
          {
          }
        }
      }
      catch(JSONException e)
      {
      }

      if (!bHandledError)
      {
        // Either this is an SI that isn't an error, or the error SI was not
        // handled by any of the threads in localOwners: notify each of the
        // 'owner' threads about the changes this notification has given rise to.
        JSONObject data = new JSONObject();
        try
        {
          // "data" may be an object or an array. An array is wrapped under the key "array", and if
          // it is neither, owners get an empty object.
          data = obj.getJSONObject("data");
        }
        catch (JSONException e)
        {
          try
          {
            data.put("array", obj.getJSONArray("data"));
          }
          catch (JSONException e1)
          {
            log.e ("Error in JSON, dataType: ", dataType, ", data: ", dataArray);
          }
        }
        // A missing "objectIdentity" throws out of the method, so later entries in this response
        // are not processed.
        JSONObject objectIdentity = obj.getJSONObject("objectIdentity");

        for (CommPortalThread ownerThread : localOwners)
        {
          // The last argument is true only for the final entry. Nulling entries earlier never
          // shrinks the array, so its length stays the count of received entries.
          ownerThread.notifyCPResponse(data, dataType, objectIdentity, i == dataArray.length()-1);
        }
      }
    }
  }

  private void logSI(JSONObject obj) throws JSONException
  {
    String dataType = obj.getString("dataType");
    log.server("SI type: ", dataType);
    // These types only have their size logged, or nothing at all, because their bodies are
    // typically big.
    if ("Contacts".equals(dataType) ||
        "Meta_SubscriberDevice_MetaSphere_ICM".equals(dataType))
    {
      log.server("SI body: *** unlogged ", obj.toString().length(), " chars as SI is typically big ***");
    }
    else if ("Msph_BusinessGroup_ChildrenList_Subscriber_AllFragments".equals(dataType))
    {
      log.server("SI body: *** unlogged as SI is typically big ***");
    }
    else if ("SubscriberAllMessages".equals(dataType))
    {
      // Only log a subset of the message fields
      StringBuilder sb = new StringBuilder("SI messages body: [");
      JSONArray dataArray = obj.getJSONArray("data");
      for (int i = 0; i < dataArray.length(); i++) {
        sb.append("{");
        JSONObject sms = dataArray.getJSONObject(i);
        JSONArray smsFields = sms.names();
        for (int j=0; j<smsFields.length(); j++) {
          String smsType = (String)smsFields.get(j);
          String smsValue = sms.get(smsType).toString();
          // Only these message fields are logged, and all others are left out.
          if ("ReadReceipt".equals(smsType) ||
              "CalledNumber".equals(smsType) ||
              "Type".equals(smsType) ||
              "HasVideo".equals(smsType) ||
              "Received".equals(smsType) ||
              "Id".equals(smsType) ||
              "From".equals(smsType)) {
            sb.append(smsType)
              .append(":")
              .append(smsValue)
              .append(",");
          }
        }
        sb.append("},");
      }
      sb.append("]");
      log.server(sb.toString());
    }
    else
    {
      log.server("SI body: ", obj.toString());
    }
  }
}
