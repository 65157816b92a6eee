/*
 * Loads a bundled JSON file of sample voicemails from the app assets and feeds it through the
 * inherited processGetData path, as if it were message data. createSampleVoicemails reads the
 * asset through loadJSONFromAsset, takes objectIdentity and data from the parsed object, and
 * passes both on.
 */
package com.cysadex.engine;

import com.cysadex.log.Logger;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SampleVoicemailCreator extends SIMessages
{
    private static final Logger log = new Logger(SampleVoicemailCreator.class);
    
    SampleVoicemailCreator(String aMailboxNumber,
                           SIParameters aAppContext,
                           SIAccountSettings aAccountSettings) {
        super(aMailboxNumber, aAppContext, aAccountSettings);
    }
    public void createSampleVoicemails()
    {
        JSONArray jsonArray;
        JSONObject data;
        JSONObject objectID;
        try
        {
            JSONObject jsonObj = new JSONObject(loadJSONFromAsset());
            
            objectID = jsonObj.getJSONObject("objectIdentity");
            data = new JSONObject();
            // data is normally an object; if it is an array, it is wrapped in a new object under
            // the key array, and if neither parses, the empty object is passed on.
            try
            {
                data = jsonObj.getJSONObject("data");
            }
            catch (JSONException e)
            {
                try
                {
                    jsonArray = jsonObj.getJSONArray("data");
                    data.put("array", jsonArray);
                }
                catch (JSONException errorInArray)
                {
                    log.e("Error in loading JSON data: ", errorInArray.toString());
                }
            }
            processGetData(data, objectID, true);
            log.i("success");
        }
        catch (JSONException er)
        {
            log.e(er.toString());
        }
    }

    public String loadJSONFromAsset()
    {
        String json = null;
        try (InputStream is = context.getAssets().open("samples/voicemails.json"))
        {
            // The buffer is sized from available() and filled by a single read call, then decoded
            // as UTF-8.
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            json = new String(buffer, "UTF-8");
        }
        catch (IOException ex)
        {
            log.e("Error in loading JSON file: ", ex.toString());
        }
        log.i("Loaded file");
        // json is still null here if opening or reading the asset threw an IOException.
        return json;
    }
}
