/*
 * Handles the response to a COMET poll request. Before sending, it applies the poll discovery's
 * socket timeout. On an OK response it reads the body as JSON, passes any non-empty "errors" array
 * to processErrors along with the polled events string, and then hands each element of "events" to
 * the work item in order. mEventReceived is set once an event is handed over and stays visible at
 * package level. Parse and JSON failures are logged rather than thrown, so the method returns
 * normally.
 */
package com.cysadex.engine;

import com.cysadex.log.Logger;

import java.io.IOException;
import java.net.SocketException;

import org.apache.http.HttpEntity;
import org.apache.http.ParseException;
import org.apache.http.client.HttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This RequestHandler subclass handles COMET polling requests.
 */
class PollingRequestHandler extends RequestHandler {

    private final static Logger log = new Logger(PollingRequestHandler.class);
    private final CometRequestDiscovery mPollDiscovery;
    private final CometWorkItem mWorkItem;
    /* package */ boolean mEventReceived;
    private final String mEvents;

    /**
     * @param session the current CommPortalSession
     * @param httpClient the current HttpClient
     * @param discover the COMET poll discovery used for the socket timeout
     * @param url the COMET poll request to be sent
     * @param events the events being polled for
     * @param dummyWork the work item which processes received event data */
    public PollingRequestHandler(CommPortalSession session,
                                 HttpClient httpClient,
                                 CometRequestDiscovery discover,
                                 String url,
                                 String events,
                                 CometWorkItem dummyWork) {
        super(session, httpClient, url);
        mPollDiscovery = discover;
        mEvents = events;
        mWorkItem = dummyWork;
    }

    @Override
    protected void setSocketTimeout() throws SocketException{
        commPortalSession.setSocketTimeout(mHttpClient, mPollDiscovery);
    }

    @Override
    void handleOKResponse(HttpEntity entity) throws IOException, VVMException {
        log.d("handleOKResponse");
        // An OK response means this request's I/O succeeded, so the flag from any earlier failed
        // request is cleared.
        commPortalSession.mIOErrorOnPreviousRequest = false;

        JSONObject json;
        try {
            String jsonStr = EntityUtils.toString(entity);
            json = new JSONObject(jsonStr);

            JSONArray errors = json.optJSONArray("errors");
            if (errors != null && errors.length() > 0) {
                log.e("Events errors: ", errors);
                // Reported errors don't stop processing, and events in the same response are still
                // handled below.
                processErrors(mEvents, errors, mSession);
            }

            JSONArray events = json.optJSONArray("events");
            if (events != null) {
                log.i("Events data: ", events);
                int total = events.length();
                if (total == 0) {
                    log.d("No data");
                }
                else {
                    log.d("Have some data");

                    // Each event goes with its position and the count, e.g. indices 0, 1 and 2
                    // with total 3.
                    for (int ll = 0; ll < total; ll++) {
                        json = events.getJSONObject(ll);
                        // The flag is set only once an event object is actually read, so an empty
                        // or absent array leaves it unchanged.
                        mEventReceived = true;
                        mWorkItem.processEventData(json, ll, total);
                    }
                }
            }
        } catch (ParseException e) {
            // Failures are logged and swallowed, and any events handed over before a malformed
            // element stay processed.
            log.exception("error parsing COMET response", e);
        } catch (JSONException e) {
            log.exception("error invalid COMET JSON", e);
        }
    }
}
