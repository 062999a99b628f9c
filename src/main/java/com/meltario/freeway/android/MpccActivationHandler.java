/*
 * Runs a chain of HTTP calls that gets a token from an operator web service and then, depending on
 * the request type, reads the active or available subscription lists and activates a free pack,
 * reporting the outcome to registered listeners. One shared instance owns a HandlerThread.
 * startActivation, getActiveList and activatePack only queue messages whose what is a
 * HandlerMessageType ordinal, and handleMessage runs one stage per message. When the flow goes on,
 * a stage queues the next stage instead of notifying. The usual order is redirect probe, config.js
 * fetch, usage, active list, available list, activation, with serverUrl, token, queryParam,
 * transactionId and the chosen pack kept in fields between stages. Connecting to a different
 * network clears the activated flag and restarts the chain.
 */
package com.meltario.freeway.android;

import com.d.a.a.ConnectivityUtil;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.d.core.util.Injector;
import com.d.a.a.FileLogger;
import com.d.core.net.Result;
import com.d.core.net.ResultListener;
import com.meltario.freeway.android.catalog.WebApiRequests;

/**
 * Acts as the Handler.Callback of its own background handler, so every network stage runs on that
 * HandlerThread one message at a time, and as a network observer so a new connection restarts
 * activation.
 */
public class MpccActivationHandler implements Handler.Callback, NetworkStateListener.NetworkStateObserver {

    /**
     * Volatile so the double-checked locking in getInstance never hands another thread a reference
     * to a half-built instance.
     */
    private static volatile MpccActivationHandler sInstance;

    /**
     * Cached because values() returns a new array on every call; handleMessage indexes it with
     * Message.what, which sendMessage fills with the constant's ordinal, so both ends agree
     * whatever order the constants have.
     */
    private static final HandlerMessageType[] messageTypes = HandlerMessageType.values();

    /**
     * Background thread that owns the looper of handler; started in the constructor and never quit
     * here, so it lives as long as the process holds the singleton.
     */
    private HandlerThread handlerThread;
    /**
     * Handler on the background looper with this class as callback; every stage message goes
     * through it.
     */
    private Handler handler;
    /**
     * Handler on the main looper, used only to deliver results to listeners on the UI thread.
     */
    private Handler mainHandler;
    /**
     * Query string taken from the redirect Location in buildConfigResponse and sent as "msg" in
     * the USAGE body; it keeps its last value when a later run goes straight to USAGE.
     */
    private String queryParam;
    /**
     * Base address read from config.js by parseConfigUrl; every later stage builds its
     * "/subscriptions/..." URL from it, and clearing it makes startActivation begin again at the
     * redirect probe.
     */
    private String serverUrl;
    /**
     * Token returned by the usage call; sent in the list and activate bodies and cleared when the
     * server reports tokenExpired.
     */
    private String token;

    /**
     * Static last connected network, seeded in the constructor, so onNetworkStateChanged reacts
     * only when a CONNECTED event carries a different network id.
     */
    private static NetworkStateListener.NetworkStateEvent lastNetworkState;
    /**
     * Created fresh on each USAGE call and reused as "tid" by the list and activation stages that
     * follow it; a null value makes those stages restart activation.
     */
    private UUID transactionId;

    /**
     * True only after a notified response of type SUCCESS; reset on every new network and set
     * again each time listeners are notified.
     */
    private boolean mpccActivated;
    /**
     * Free pack entry picked by findFreePack from the last list response; its "packageCode" is
     * what ACTIVATE_PACK sends, and while it is null ACTIVATE_PACK first fetches the active list.
     */
    private JSONObject roamFreeJsonObj;

    /**
     * Listener list changed only under lock; registerListener keeps it free of nulls and
     * duplicates.
     */
    List<MpccActivationListener> listeners = new ArrayList<MpccActivationListener>();
    /**
     * Every host contacted so far; the whole set is handed to FreewaySdkManager each time a host
     * is added.
     */
    private Set<String> directDomains = new HashSet<String>();
    //Locking for thread safe access
    static Object lock = new Object();

    /**
     * Private so instances come only from getInstance. The thread must be started before getLooper
     * is called, because HandlerThread.getLooper returns null for a thread that is not running.
     * The current network state is read before the observer is added, so the network that is
     * already up does not count as a change.
     */
    private MpccActivationHandler() {
        handlerThread = new HandlerThread("MpccActivationHandler Thread");
        handlerThread.start();
        handler = new Handler((handlerThread.getLooper()), this);
        mainHandler = new Handler(Looper.getMainLooper());

        lastNetworkState = NetworkStateListener.getNetworkState(BaseFreewayApplicationLib.getInstance());

        //Register to receive network state change notification
        NetworkStateListener.addListener(this);
    }

    /**
     * Starts a new activation only for a CONNECTED event whose network id differs from the last
     * one seen. For example, if id 7 was current, another CONNECTED event for id 7 is ignored,
     * while one for id 8 becomes the new lastNetworkState and triggers the chain. Disconnect
     * events are ignored and leave lastNetworkState unchanged.
     */
    @Override
    public void onNetworkStateChanged(Intent intent, NetworkStateListener.NetworkStateEvent networkState) {
        FileLogger.logInfo("MpccActivationHandler","onNetworkUpdate=>");

        if (networkState != null && networkState.getState() == ConnectivityUtil.ConnectionState.CONNECTED &&
                (lastNetworkState == null || networkState.getId() != lastNetworkState.getId())) {

            lastNetworkState = networkState;

            // Cleared before the new attempt, so isMpccActivated reports false until a SUCCESS
            // response arrives on the new network.
            mpccActivated = false;

            if (!isNetworkUnusable(networkState)) {//network not unusable
                FileLogger.logInfo("MpccActivationHandler","onNetworkUpdate=> start MPCC Activation");
                startTokenActivation();
            } else {
                // On an unusable network no request is queued; listeners get a FAIL with
                // unknownError and httpCode -1 for a synthetic GET_TOKEN request with null data.
                MpccResponse mpccResponse = new MpccResponse<>(new MpccRequest(MpccRequestType.GET_TOKEN, null), MpccResponseType.FAIL,
                        -1, MpccError.unknownError);

                FileLogger.logInfo("MpccActivationHandler","onNetworkUpdate=> No exampletel operator. mpccResponse " + mpccResponse);
                notifyListeners(mpccResponse);
            }
        }
    }

    /**
     * Creating the singleton is what starts the background thread and subscribes to network
     * changes, so this must run before the first network event is expected.
     */
    public static void init() {
        //initialize the signleton instance
        getInstance();
    }

    /**
     * Checks whether the network can not be used for activation
     */
    private boolean isNetworkUnusable(NetworkStateListener.NetworkStateEvent networkState) {
        // Unusable when AppUtils reports no operator network, when there is no state event, or
        // when the event says it is not usable; any one of the three is enough.
        return !AppUtils.isOperatorNetwork()//operator network not available
                || networkState == null//no network type information
                || !networkState.isUsable(); //unusable network
    }

    /**
     * Double-checked lazy creation: the unlocked check avoids synchronizing once the instance
     * exists, and the second check inside the lock stops two racing first callers from each
     * building an instance with its own thread.
     */
    public static MpccActivationHandler getInstance() {
        if (sInstance == null) {
            synchronized (MpccActivationHandler.class) {
                //Check again after acquiring lock
                if (sInstance == null) {
                    sInstance = new MpccActivationHandler();
                }
            }
        }
        return sInstance;
    }


    /**
     * Null and duplicate listeners are ignored; contains uses equals, so a listener equal to one
     * already registered is not added again.
     */
    public void registerListener(MpccActivationListener mpccActivationListener) {
        FileLogger.logInfo("MpccActivationHandler","registerMpccActivationLister:: " + mpccActivationListener);
        synchronized (lock) {
            if (mpccActivationListener != null && !listeners.contains(mpccActivationListener)) {
                listeners.add(mpccActivationListener);
            }
        }
    }

    /**
     * Removes the listener under the same lock as registerListener; a null or unknown listener is
     * a no-op.
     */
    public void unregisterListener(MpccActivationListener listener) {
        FileLogger.logInfo("MpccActivationHandler","unregisterMpccActivationLister:: " + listener);
        synchronized (lock) {
            if (listener != null && listeners.contains(listener)) {
                listeners.remove(listener);
            }
        }
    }


    /**
     * The only way work reaches the background thread; the stage is encoded as the enum ordinal
     * and decoded through messageTypes in handleMessage, and msg.obj carries the MpccRequest.
     */
    private void sendMessage(HandlerMessageType handlerMessageType, Object data) {
        Message msg = handler.obtainMessage(handlerMessageType.ordinal());
        msg.obj = data;
        msg.sendToTarget();
    }

    /**
     * Entry point for a GET_TOKEN run, which also ends by reading the active list and, where a
     * free pack is offered, activating it.
     */
    public void startTokenActivation() {
        startActivation(MpccRequestType.GET_TOKEN);
    }

    /**
     * With no stored token or serverUrl the run begins at the redirect probe against the fixed
     * entry address; otherwise it skips discovery and posts to the stored server's usage URL. The
     * log line prints the token only when it is empty and "***" otherwise.
     */
    public void startActivation(MpccRequestType requestType) {
        FileLogger.logInfo("MpccActivationHandler","startActivation=> token " + (TextUtils.isEmpty(token) ? token : "***") + " , serverUrl : " + serverUrl);
        if (TextUtils.isEmpty(token) || TextUtils.isEmpty(serverUrl)) {
            MpccRequest<String> mpccRequest = new MpccRequest<String>(requestType, "http://roam.exampletel.example");
            sendMessage(HandlerMessageType.URL_MPCC_ACTIVATION, mpccRequest);
        } else {
            MpccRequest<String> mpccRequest = new MpccRequest<String>(requestType, serverUrl + "/subscriptions/usage");
            sendMessage(HandlerMessageType.USAGE, mpccRequest);
        }
    }


    /**
     * Builds the URL from serverUrl as it stands; if no server or token is known yet, the
     * ACTIVE_LIST stage notices and restarts activation with the same request type.
     */
    public void getActiveList() {
        FileLogger.logInfo("MpccActivationHandler","getMpccActiveList=>");
        MpccRequest<String> mpccRequest = new MpccRequest<String>(MpccRequestType.GET_ACTIVE_PACK_LIST, serverUrl + "/subscriptions/active");
        sendMessage(HandlerMessageType.ACTIVE_LIST, mpccRequest);
    }


    /**
     * Queues the activation stage directly; without a chosen pack, token or transaction id that
     * stage first goes back to the active list with an ACTIVATE_PACK request.
     */
    public void activatePack() {
        MpccRequest<String> mpccRequest = new MpccRequest<String>(MpccRequestType.ACTIVATE_PACK, serverUrl + "/subscriptions/activate");
        sendMessage(HandlerMessageType.ACTIVATE_PACK, mpccRequest);
    }


    /**
     * Turns a redirect Location into the config.js URL of the same directory and saves its query
     * in queryParam. For a location ending in "/p/index.html?m=a&k=1", queryParam becomes "a?k=1"
     * and the result is ".../p/config.js". A null Location makes the URL constructor throw
     * MalformedURLException, which the caller catches.
     */
    private <D> MpccResponse<String, D> buildConfigResponse(
            MpccRequest<D> cachedRequest, String location
            , int httpCode) throws MalformedURLException {
        MpccError mpccError = MpccError.unknownError;
        MpccResponseType mpccResponseType = MpccResponseType.FAIL;
        Exception e = null;
        String configUrl = null;
        URL basePathUrl = new URL(location);
        // Stored in the shared field, not only returned, because the USAGE stage later sends it as
        // "msg".
        queryParam = basePathUrl.getQuery();
            FileLogger.logInfo("MpccActivationHandler","configUrl=> queryParam Before replace: " + queryParam);

            // Rewrites the first "m=<one letter>&" into "<letter>?", e.g. "m=a&k=1" becomes
            // "a?k=1"; replace then substitutes every occurrence of that matched text, and a query
            // with no such part is left as it is.
            Pattern pattern = Pattern.compile("m=([a-zA-Z])&");
            Matcher matcher = pattern.matcher(queryParam != null ? queryParam : "");
            if (matcher.find()) {
                queryParam = queryParam.replace(matcher.group(0), matcher.group(1) + "?");
            }

            // Cuts at the last "/" of the whole location, query included, so the directory is kept
            // and the page name and query are dropped.
            String basePath = stripLastPathSegment(location);
            configUrl = String.format("%s/config.js", basePath);

        FileLogger.logInfo("MpccActivationHandler","configUrl=> configUrl : " + configUrl + " queryParam After replace: " + queryParam);

        if (!TextUtils.isEmpty(configUrl)) {
            mpccResponseType = MpccResponseType.SUCCESS;
            mpccError = MpccError.success;
        } else {
            mpccResponseType = MpccResponseType.ERROR;
            e = new NullPointerException("Empty configUrl");
        }
        return new MpccResponse<String, D>(cachedRequest, mpccResponseType, httpCode,
                mpccError, e, configUrl);
    }

    /**
     * Reads the HTTP status from Result.arg and, only on 200, searches the config.js text for the
     * server address; the usage URL it builds is returned as data with SUCCESS, or the response is
     * ERROR with a NullPointerException when nothing was found.
     */
    private <T, M, D> MpccResponse<M, D> parseConfigUrl(MpccRequest<D> request,
                                                        Result<T> responseObject) {
        int httpCode = responseObject.arg;
        MpccError mpccError = MpccError.unknownError;
        Exception e = null;
        MpccResponseType mpccResponseType = MpccResponseType.FAIL;

        String responseConfigUrl = null;


        FileLogger.logInfo("MpccActivationHandler","parseConfigUrl=> responseObject HttpStatus : " + responseObject.arg);

        if (responseObject.arg == 200) {
            String data = String.valueOf(responseObject.data.data);
            FileLogger.logInfo("MpccActivationHandler","parseConfigUrl=> response of config.js : " + data);

            // Matches a double-quoted http or https address whose host has at least three
            // characters and a dot, followed by two or more non-space characters up to the closing
            // quote.
            String url = "\\\"(https?:\\/\\/(?:www\\.|(?!www))[a-zA-Z0-9][a-zA-Z0-9-]+[a-zA-Z0-9]\\.[^\\s]{2,})\\\"";
            // Requires exactly one whitespace character on each side of the colon after serverUrl;
            // group 1 is that prefix, group 2 the quoted address and group 3 the address without
            // quotes.
            Pattern pattern = Pattern.compile("(serverUrl\\s:\\s)(" + url + ")");
            Matcher matcher = pattern.matcher(data);
            if (matcher.find()) {
                // Overwrites the shared serverUrl, which the later stages and startActivation rely
                // on.
                serverUrl = matcher.group(3);

                FileLogger.logInfo("MpccActivationHandler","parseConfigUrl=> serverUrl : " + serverUrl);

                if (!TextUtils.isEmpty(serverUrl)) {
                    responseConfigUrl = serverUrl + "/subscriptions/usage";

                    FileLogger.logInfo("MpccActivationHandler","parseConfigUrl=> usageUrl : " + responseConfigUrl);
                }
            }
        }

        // An empty result covers a non-200 status, a missing serverUrl entry and a text layout the
        // pattern does not match.
        if (!TextUtils.isEmpty(responseConfigUrl)) {
            mpccResponseType = MpccResponseType.SUCCESS;
            mpccError = MpccError.success;
        } else {
            mpccResponseType = MpccResponseType.ERROR;
            e = new NullPointerException("Empty Usage Url");
        }

        return new MpccResponse<M, D>(request, mpccResponseType, httpCode,
                mpccError, e, (M) responseConfigUrl);
    }

    /**
     * Returns the text before the last "/", e.g. "a/b/c" gives "a/b"; text with no slash comes
     * back unchanged, and null or empty input is returned as it was.
     */
    private static String stripLastPathSegment(String urlStr)
    {
        String output = urlStr;
        if (!TextUtils.isEmpty(urlStr))
        {
            int index = urlStr.lastIndexOf("/");

            if (index != -1)
            {
                output = urlStr.substring(0, index);
            }
        }

        return output;
    }

    /**
     * Runs one stage for one message on the background thread. Each case either queues the next
     * stage and sets shouldSendCallback false, or leaves a response (possibly null) for the common
     * block at the end. That block turns it into a listener notification and updates
     * mpccActivated. A break inside an if in a case leaves the whole outer switch.
     */
    @SuppressWarnings({"unused", "unchecked", "rawtypes"})
    @Override
    public boolean handleMessage(final Message msg) {

        Result responseObject = null;
        int httpCode = -1;
        MpccRequest cachedRequest = null;
        MpccResponse mpccResponse = null;
        boolean shouldSendCallback = true;

        // msg.what is the ordinal written by sendMessage, so a message sent by any other code with
        // an out-of-range what would throw here.
        switch (messageTypes[msg.what]) {

            // Redirect probe: a GET to the request's address, expected to answer with a 302 whose
            // Location leads to the server's config.js.
            case URL_MPCC_ACTIVATION:
                cachedRequest = (MpccRequest) msg.obj;

                FileLogger.logInfo("MpccActivationHandler","handleMessage=>URL_MPCC_ACTIVATION=> request : " + (cachedRequest != null ? (String) cachedRequest.data : null));

                if (cachedRequest != null) {
                    int retryRequestCount = 0;
                    // Every answered request sets the counter to -1 and ends the loop; only an
                    // exception leaves it positive, so a request that throws is tried again, for
                    // at most three attempts, and the last exception's ERROR response is what gets
                    // reported.
                    while (retryRequestCount > -1 && retryRequestCount < 3) {
                        retryRequestCount++;
                        FileLogger.logInfo("MpccActivationHandler","handleMessage=>URL_MPCC_ACTIVATION=> retryRequestCount: " + retryRequestCount);
                        HttpURLConnection connection = null;
                        try {

                            URL requestUrl = new URL((String) cachedRequest.data);
                            // The host is registered as a direct domain before the connection
                            // opens, so it is in the set before any traffic goes to it.
                            addDirectDomain((String) cachedRequest.data);
                            connection = (HttpURLConnection) requestUrl.openConnection();
                            // Redirects are not followed, so the 302 status and its Location
                            // header stay readable on this connection.
                            connection.setInstanceFollowRedirects(false);
                            String response = readStream(connection.getInputStream());
                            FileLogger.logInfo("MpccActivationHandler","handleMessage=>URL_MPCC_ACTIVATION=> HeaderFields : " + connection.getHeaderFields());
                            FileLogger.logInfo("MpccActivationHandler","handleMessage=>URL_MPCC_ACTIVATION=> Response : " + response);
                            FileLogger.logInfo("MpccActivationHandler","handleMessage=>URL_MPCC_ACTIVATION=> ResponseMessage: " + connection.getResponseMessage());
                            httpCode = connection.getResponseCode();

                            FileLogger.logInfo("MpccActivationHandler","handleMessage=>URL_MPCC_ACTIVATION=> responseCode: " + httpCode);

                            switch (httpCode) {
                                // Only a 302 continues the chain; for other answered statuses
                                // mpccResponse stays null and the final block reports a FAIL with
                                // that status.
                                case HttpURLConnection.HTTP_MOVED_TEMP:
                                    String basePathUrl = connection.getHeaderField("Location");
                                    FileLogger.logInfo("MpccActivationHandler","handleMessage=>URL_MPCC_ACTIVATION=> basePathUrl: " + basePathUrl);

                                    mpccResponse = buildConfigResponse(cachedRequest, basePathUrl, httpCode);

                                    FileLogger.logInfo("MpccActivationHandler","handleMessage=>URL_MPCC_ACTIVATION=> MpccResponse: " + mpccResponse);

                                    // On success no notification is sent; the config.js URL goes
                                    // to BASE_CONFIG with the original request type.
                                    if (mpccResponse.getResponseType() == MpccResponseType.SUCCESS) {
                                        shouldSendCallback = false;
                                        sendMessage(HandlerMessageType.BASE_CONFIG, new MpccRequest<>(cachedRequest.requestType, mpccResponse.getData()));
                                    }

                                    // Stop retrying to get  new location on determine config url
                                    retryRequestCount = -1;
                                    break;

                                case 403:
                                    FileLogger.logInfo("MpccActivationHandler","handleMessage=>URL_MPCC_ACTIVATION=> responseCode: FORBIDDEN_HTTP_CODE ");
                                    retryRequestCount = -1;
                                    break;
                                default:
                                    FileLogger.logInfo("MpccActivationHandler","handleMessage=>URL_MPCC_ACTIVATION=> default block ");
                                    retryRequestCount = -1;
                                    break;
                            }

                        } catch (MalformedURLException e) {
                            mpccResponse = new MpccResponse<>(cachedRequest, MpccResponseType.ERROR, httpCode,
                                    MpccError.unknownError, e);
                            e.printStackTrace();
                        } catch (IOException e) {
                            mpccResponse = new MpccResponse<>(cachedRequest, MpccResponseType.ERROR, httpCode,
                                    MpccError.unknownError, e);
                            e.printStackTrace();
                        } finally {
                            if (connection != null) {
                                connection.disconnect();
                            }
                        }
                    }
                }
                break;

            // Fetches config.js and, when the server address is found in it, moves to USAGE with
            // the derived usage URL; a failed fetch is reported from the Result event in the final
            // block.
            case BASE_CONFIG:
                cachedRequest = (MpccRequest) msg.obj;

                FileLogger.logInfo("MpccActivationHandler","handleMessage=>BASE_CONFIG=> request : " + (cachedRequest != null ? (String) cachedRequest.data : null));

                if (cachedRequest != null) {
                    String url = (String) cachedRequest.data;
                    addDirectDomain(url);
                    FileLogger.logInfo("MpccActivationHandler","msg.obj " + url);
                    try {
                        // fetch config.js to find the usage url
                        responseObject = WebApiRequests.fetchString(url, false);
                        httpCode = responseObject.arg;

                        FileLogger.logInfo("MpccActivationHandler","handleMessage=>BASE_CONFIG=> responseObject Result :   " + responseObject.event);

                        if (responseObject.event == ResultListener.Event.SUCCESS) {

                            mpccResponse = parseResponse(cachedRequest, responseObject, MpccActivationHandler.this.messageTypes[msg.what]);

                            FileLogger.logInfo("MpccActivationHandler","handleMessage=>BASE_CONFIG=> MpccResponse: " + mpccResponse);

                            // A non-SUCCESS parse result is reported as it is, so listeners see
                            // ERROR with the "Empty Usage Url" exception.
                            if (mpccResponse.getResponseType() == MpccResponseType.SUCCESS) {
                                shouldSendCallback = false;
                                sendMessage(MpccActivationHandler.HandlerMessageType.USAGE, new MpccRequest<>(cachedRequest.requestType,
                                        mpccResponse.getData()));
                            }

                        }

                    } catch (InterruptedException e) {
                        mpccResponse = new MpccResponse<>(cachedRequest, MpccResponseType.ERROR, httpCode,
                                MpccError.unknownError, e);
                        e.printStackTrace();
                    } catch (JSONException e) {
                        mpccResponse = new MpccResponse<>(cachedRequest, MpccResponseType.ERROR, httpCode,
                                MpccError.unknownError, e);
                        e.printStackTrace();
                    }
                }
                break;

            // Posts the redirect query and a fresh transaction id to the usage URL to get a token,
            // then routes by request type. GET_AVAILABLE_PACK_LIST goes to the available list; the
            // other three types go to the active list.
            case USAGE:
                cachedRequest = (MpccRequest) msg.obj;

                FileLogger.logInfo("MpccActivationHandler","handleMessage=>USAGE=> request : " + (cachedRequest != null ? (String) cachedRequest.data : null));

                if (cachedRequest != null) {
                    // A new id per usage call; the following list and activation stages send this
                    // same value as "tid".
                    transactionId = UUID.randomUUID();

                    JSONObject usageBody = new JSONObject();
                    try {
                        // org.json drops a key whose value is null, so when no redirect has set
                        // queryParam the body carries only "tid".
                        usageBody.put("msg", queryParam);
                        usageBody.put("tid", transactionId);

                        // call usage api and notify callback with the response
                        addDirectDomain((String) cachedRequest.data); // add domain to the direct domain set
                        responseObject = WebApiRequests.postJson((String) cachedRequest.data, usageBody, false);

                        httpCode = responseObject.arg;

                        FileLogger.logInfo("MpccActivationHandler","handleMessage=>USAGE=> responseCode : " + httpCode + " responseObject Result " + responseObject.event);

                        if (responseObject.event == ResultListener.Event.SUCCESS) {
                            mpccResponse = parseResponse(cachedRequest, responseObject, MpccActivationHandler.this.messageTypes[msg.what]);

                            FileLogger.logInfo("MpccActivationHandler","handleMessage=>USAGE=> MpccResponse: " + mpccResponse);

                            //Handle cases where token is expired
                            if (mpccResponse.getMpccError() == MpccError.tokenExpired) {
                                shouldSendCallback = false;
                                token = null;
                                serverUrl = null;
                                FileLogger.logInfo("MpccActivationHandler","handleMessage=>USAGE=> startActivation: ");
                                startActivation(cachedRequest.requestType);

                            } else if (mpccResponse.getResponseType() == MpccResponseType.SUCCESS) {
                                FileLogger.logInfo("MpccActivationHandler","handleMessage=>USAGE=> MpccRequestType : " + String.valueOf(cachedRequest.requestType));

                                // The URL passed on is the one parseUsageUrl chose for the request
                                // type, so the routing here and there must stay in step.
                                if (cachedRequest.requestType == MpccRequestType.GET_AVAILABLE_PACK_LIST) {
                                    shouldSendCallback = false;
                                    sendMessage(MpccActivationHandler.HandlerMessageType.AVAILABLE, new MpccRequest<>(cachedRequest.requestType,
                                            mpccResponse.getData()));

                                } else if (cachedRequest.requestType == MpccRequestType.GET_ACTIVE_PACK_LIST
                                        || cachedRequest.requestType == MpccRequestType.ACTIVATE_PACK) {
                                    shouldSendCallback = false;
                                    sendMessage(MpccActivationHandler.HandlerMessageType.ACTIVE_LIST, new MpccRequest<>(cachedRequest.requestType,
                                            mpccResponse.getData()));

                                } else if (cachedRequest.requestType == MpccRequestType.GET_TOKEN) {
                                    shouldSendCallback = false;
                                    sendMessage(MpccActivationHandler.HandlerMessageType.ACTIVE_LIST, new MpccRequest<>(cachedRequest.requestType,
                                            mpccResponse.getData()));

                                }
                            }

                        }

                    } catch (JSONException e) {
                        mpccResponse = new MpccResponse<>(cachedRequest, MpccResponseType.ERROR, httpCode,
                                MpccError.unknownError, e);
                        e.printStackTrace();
                    } catch (InterruptedException e) {
                        mpccResponse = new MpccResponse<>(cachedRequest, MpccResponseType.ERROR, httpCode,
                                MpccError.unknownError, e);
                        e.printStackTrace();
                    }
                }
                break;

            // Reads the list of offered packs. A free pack found there is reported by
            // parseAvailableResponse as FAIL with userActionNeeded, because the request URL is the
            // "/subscriptions/available" one.
            case AVAILABLE:
                cachedRequest = (MpccRequest) msg.obj;
                JSONObject availableObject;
                FileLogger.logInfo("MpccActivationHandler","handleMessage=>AVAILABLE=> request : " + (cachedRequest != null ? (String) cachedRequest.data : null));

                if (cachedRequest != null) {
                    FileLogger.logInfo("MpccActivationHandler","handleMessage=>AVAILABLE=> serverUrl : "
                            + serverUrl + " token : " + (TextUtils.isEmpty(token) ? token : "***") + " uid : "
                            + (transactionId != null ? transactionId.toString() : null));

                    // Without a server, token or transaction id nothing is posted; activation
                    // restarts with the same request type and no listener is notified for this
                    // message.
                    if (TextUtils.isEmpty(serverUrl)
                            || TextUtils.isEmpty(token) || transactionId == null
                            || TextUtils.isEmpty(transactionId.toString())) {
                        shouldSendCallback = false;

                        FileLogger.logInfo("MpccActivationHandler","AVAILABLE -> startActivation...");

                        startActivation(cachedRequest.requestType);
                        // Leaves the outer switch with shouldSendCallback false, so the restart is
                        // the only effect of this message.
                        break;
                    }

                    try {
                        // The body carries only the token, the transaction id as "tid" and an
                        // empty "cacheTag".
                        availableObject = buildAvailableParams(token, transactionId.toString(), 5, "", 1);

                        // call available pack list api and notify callback with the response
                        responseObject = WebApiRequests.postJson((String) cachedRequest.data, availableObject, false);

                        FileLogger.logInfo("MpccActivationHandler","handleMessage=>AVAILABLE=> responseObject Result : " +
                                (responseObject != null ? responseObject.event : null));

                        if (responseObject != null && responseObject
                                .event == ResultListener.Event.SUCCESS) {
                            mpccResponse = parseResponse(cachedRequest, responseObject, MpccActivationHandler.this.messageTypes[msg.what]);

                            FileLogger.logInfo("MpccActivationHandler","handleMessage=>AVAILABLE=> MpccResponse: " + mpccResponse);

                            // The pack is remembered for ACTIVATE_PACK; only an ACTIVATE_PACK
                            // request goes on to activation, and other request types report this
                            // SUCCESS with the pack as data.
                            if (mpccResponse.getResponseType() == MpccResponseType.SUCCESS) {
                                roamFreeJsonObj = (JSONObject) mpccResponse.getData();

                                if (cachedRequest.getRequestType() == MpccRequestType.ACTIVATE_PACK) {
                                    shouldSendCallback = false;
                                    sendMessage(MpccActivationHandler.HandlerMessageType.ACTIVATE_PACK, new MpccRequest<>(cachedRequest.requestType,
                                            serverUrl + "/subscriptions/activate"));
                                }

                            } else if (mpccResponse.getResponseType() == MpccResponseType.FAIL) {

                                // For GET_TOKEN and ACTIVATE_PACK runs a free pack on the offered
                                // list leads straight to activation; a GET_AVAILABLE_PACK_LIST run
                                // instead reports the userActionNeeded response with the pack as
                                // data.
                                if (mpccResponse.getMpccError() == MpccError.userActionNeeded) {
                                    roamFreeJsonObj = (JSONObject) mpccResponse.getData();

                                    if (cachedRequest.getRequestType() == MpccRequestType.GET_TOKEN
                                            || cachedRequest.getRequestType() == MpccRequestType.ACTIVATE_PACK) {
                                        shouldSendCallback = false;
                                        sendMessage(MpccActivationHandler.HandlerMessageType.ACTIVATE_PACK, new MpccRequest<>(cachedRequest.requestType,
                                                serverUrl + "/subscriptions/activate"));
                                    }
                                    break;
                                }

                            }

                            FileLogger.logInfo("MpccActivationHandler","handleMessage=>AVAILABLE=> request: " + roamFreeJsonObj);

                        }

                    } catch (JSONException e) {
                        mpccResponse = new MpccResponse<>(cachedRequest, MpccResponseType.ERROR, httpCode,
                                MpccError.unknownError, e);
                        e.printStackTrace();
                    } catch (InterruptedException e) {
                        mpccResponse = new MpccResponse<>(cachedRequest, MpccResponseType.ERROR, httpCode,
                                MpccError.unknownError, e);
                        e.printStackTrace();
                    }
                }
                break;

            // Reads the active subscriptions. The outcome decides whether to report the result,
            // fall back to the offered list, or report alreadySubscribed for an activation
            // request.
            case ACTIVE_LIST:

                cachedRequest = (MpccRequest) msg.obj;
                JSONObject activeObject;
                FileLogger.logInfo("MpccActivationHandler","handleMessage=>ACTIVE_LIST=> request : " + (cachedRequest != null ? (String) cachedRequest.data : null));

                if (cachedRequest != null) {
                    FileLogger.logInfo("MpccActivationHandler","handleMessage=>ACTIVE_LIST=> serverUrl : "
                            + serverUrl + " token : " + (TextUtils.isEmpty(token) ? token : "***") + " uid : "
                            + (transactionId != null ? transactionId.toString() : null));

                    // Same guard as AVAILABLE: missing state restarts activation instead of
                    // posting with an empty token or a "null/..." URL.
                    if (TextUtils.isEmpty(serverUrl)
                            || TextUtils.isEmpty(token) || transactionId == null
                            || TextUtils.isEmpty(transactionId.toString())) {
                        shouldSendCallback = false;

                        FileLogger.logInfo("MpccActivationHandler","handleMessage=>ACTIVE_LIST=> startActivation...");

                        startActivation(cachedRequest.requestType);
                        break;
                    }

                    try {
                        activeObject = buildAvailableParams(token, transactionId.toString(), 5, "", 1);

                        // call active pack list api and notify callback with the response
                        responseObject = WebApiRequests.postJson((String) cachedRequest.data, activeObject, false);

                        FileLogger.logInfo("MpccActivationHandler","handleMessage=>ACTIVE_LIST=> URL: " + (String) cachedRequest.data);
                        FileLogger.logInfo("MpccActivationHandler","handleMessage=>ACTIVE_LIST=> responseObject Result: " +
                                (responseObject != null ? (responseObject.event + ",responseObject.mOther " + responseObject.payload) : null));
                        FileLogger.logInfo("MpccActivationHandler","handleMessage=>ACTIVE_LIST=> responseObject Result Data: " +
                                (responseObject != null && responseObject.data != null ? (String) responseObject.data.data : null));

                        if (responseObject != null && responseObject.event == ResultListener.Event.SUCCESS) {
                            FileLogger.logInfo("MpccActivationHandler","handleMessage=>ACTIVE_LIST=> request.mData: " + (String) cachedRequest.data);
                            mpccResponse = parseResponse(cachedRequest, responseObject, MpccActivationHandler.this.messageTypes[msg.what]);

                            FileLogger.logInfo("MpccActivationHandler","handleMessage=>ACTIVE_LIST=> MpccResponse: " + mpccResponse);

                            // parseAvailableResponse gives SUCCESS only when it found a free pack,
                            // so here roamFreeJsonObj is always non-null.
                            if (mpccResponse.getResponseType() == MpccResponseType.SUCCESS) {
                                roamFreeJsonObj = (JSONObject) mpccResponse.getData();

                                FileLogger.logInfo("MpccActivationHandler","handleMessage=>ACTIVE_LIST=> MpccRequestType: " + cachedRequest.getRequestType());

                                // An activation request whose active list already holds the free
                                // pack is reported as FAIL with alreadySubscribed and httpCode -1
                                // rather than activating again.
                                if (cachedRequest.getRequestType() == MpccRequestType.ACTIVATE_PACK) {
                                    if (roamFreeJsonObj != null) {
                                        FileLogger.logInfo("MpccActivationHandler","handleMessage=>ACTIVE_LIST=> mRoamFreeJsonObj is not null");
                                        mpccResponse = new MpccResponse<>(cachedRequest, MpccResponseType.FAIL,
                                                -1, MpccError.alreadySubscribed, null);
                                        break;
                                    }
                                } else {

                                    // A GET_TOKEN run ends here with the SUCCESS response;
                                    // GET_ACTIVE_PACK_LIST reaches the same notification by
                                    // falling through to the break after the log line.
                                    if (cachedRequest.getRequestType() == MpccRequestType.GET_TOKEN) {
                                        shouldSendCallback = true;
                                        break;
                                    }
                                }

                            } else if (mpccResponse.getResponseType() == MpccResponseType.FAIL &&
                                    mpccResponse.getMpccError() == MpccError.noAvailablePack) {
                                shouldSendCallback = false;
                                MpccRequest<String> mpccRequest = new MpccRequest<String>(cachedRequest.requestType, serverUrl + "/subscriptions/available");

                                FileLogger.logInfo("MpccActivationHandler","handleMessage=>ACTIVE_LIST=> request: " + mpccRequest.data);
                                sendMessage(MpccActivationHandler.HandlerMessageType.AVAILABLE, mpccRequest);
                                break;

                            } else if (mpccResponse.getResponseType() == MpccResponseType.FAIL &&
                                    (mpccResponse.getMpccError() == MpccError.userActionNeeded)) {
                                roamFreeJsonObj = (JSONObject) mpccResponse.getData();

                                if (cachedRequest.getRequestType() == MpccRequestType.GET_TOKEN) {
                                    shouldSendCallback = false;
                                    MpccRequest<String> mpccRequest = new MpccRequest<String>(cachedRequest.requestType, serverUrl + "/subscriptions/available");

                                    FileLogger.logInfo("MpccActivationHandler","handleMessage=>ACTIVE_LIST=> request: " + mpccRequest.data);
                                    sendMessage(MpccActivationHandler.HandlerMessageType.AVAILABLE, mpccRequest);

                                }
                                break;
                            }

                            FileLogger.logInfo("MpccActivationHandler","handleMessage=>ACTIVE_LIST=> request: " + roamFreeJsonObj);

                        }

                    } catch (JSONException e) {
                        mpccResponse = new MpccResponse<>(cachedRequest, MpccResponseType.ERROR, httpCode,
                                MpccError.unknownError, e);
                        e.printStackTrace();
                    } catch (InterruptedException e) {
                        mpccResponse = new MpccResponse<>(cachedRequest, MpccResponseType.ERROR, httpCode,
                                MpccError.unknownError, e);
                        e.printStackTrace();
                    }
                }
                break;

            // Sends the chosen pack's code to the activate URL and reports the parsed result; it
            // needs a pack, token and transaction id from earlier stages.
            case ACTIVATE_PACK:
                cachedRequest = (MpccRequest) msg.obj;
                JSONObject activateObject;
                FileLogger.logInfo("MpccActivationHandler","handleMessage=>ACTIVATE_PACK=> request : " + (cachedRequest != null ? (String) cachedRequest.data : null));

                if (cachedRequest != null) {
                    FileLogger.logInfo("MpccActivationHandler","handleMessage=>ACTIVATE_PACK=> serverUrl : "
                            + serverUrl + " token : " + (TextUtils.isEmpty(token) ? token : "***") + " uid : "
                            + (transactionId != null ? transactionId.toString() : null) + " ,mRoamFreeJsonObj is null: " + (roamFreeJsonObj == null));

                    // Any missing piece sends the run back to the active list as an ACTIVATE_PACK
                    // request; if serverUrl is also missing, the URL reads
                    // "null/subscriptions/active" and the ACTIVE_LIST guard restarts activation.
                    if (roamFreeJsonObj == null
                            || TextUtils.isEmpty(serverUrl)
                            || TextUtils.isEmpty(token) || transactionId == null || TextUtils.isEmpty(transactionId.toString())) {
                        shouldSendCallback = false;
                        MpccRequest<String> mpccRequest = new MpccRequest<String>(MpccRequestType.ACTIVATE_PACK, serverUrl + "/subscriptions/active");
                        sendMessage(MpccActivationHandler.HandlerMessageType.ACTIVE_LIST, mpccRequest);
                        break;
                    }

                    try {
                        // An entry without "packageCode" is sent with an empty code rather than
                        // stopping here.
                        String roamingPack = roamFreeJsonObj.optString("packageCode", "");

                        FileLogger.logInfo("MpccActivationHandler","handleMessage=>ACTIVATE_PACK=> roamingPack : " + roamingPack);

                        activateObject = buildActivateParams(token, transactionId.toString(), roamingPack);

                        // call activate api and notify callback with the response
                        responseObject = WebApiRequests.postJson((String) cachedRequest.data, activateObject, false);

                        FileLogger.logInfo("MpccActivationHandler","URL: " + (String) cachedRequest.data + ", responseObject.mResult: " +
                                (responseObject != null ? (responseObject.event + "Data: " + (responseObject.event != ResultListener.Event.ERROR ? responseObject.data.data :
                                        responseObject.payload)) : null));

                        // Only a SUCCESS event is parsed; FAIL and ERROR events are turned into
                        // responses by the final block from the Result payload.
                        if (responseObject != null && responseObject.event == ResultListener.Event.SUCCESS) {
                            mpccResponse = parseResponse(cachedRequest, responseObject, MpccActivationHandler.this.messageTypes[msg.what]);

                            FileLogger.logInfo("MpccActivationHandler","handleMessage=>ACTIVATE_PACK=> MpccResponse: " + mpccResponse);
                        }

                    } catch (JSONException e) {
                        mpccResponse = new MpccResponse<>(cachedRequest, MpccResponseType.ERROR, httpCode,
                                MpccError.unknownError, e);
                        e.printStackTrace();
                    } catch (InterruptedException e) {
                        mpccResponse = new MpccResponse<>(cachedRequest, MpccResponseType.ERROR, httpCode,
                                MpccError.unknownError, e);
                        e.printStackTrace();
                    }
                }
                break;

            default:
                break;
        }

        // Common exit: a response is built and delivered only when no stage above queued a
        // follow-up message.
        FileLogger.logInfo("MpccActivationHandler","handleMessage=>ACTIVATE_PACK=> shouldSendCallback : " + shouldSendCallback
                + " ,responseObject is null: " + (responseObject == null));

        if (shouldSendCallback) {
            // A FAIL or ERROR event from the last web call replaces any parsed response, carrying
            // the payload as FAIL data or as the ERROR exception's message.
            if (responseObject != null) {
                if (responseObject.event == ResultListener.Event.FAIL) {
                    mpccResponse = new MpccResponse<>(cachedRequest, MpccResponseType.FAIL, httpCode,
                            MpccError.unknownError, null, String.valueOf(responseObject.payload));

                } else if (responseObject.event == ResultListener.Event.ERROR) {
                    mpccResponse = new MpccResponse<>(cachedRequest, MpccResponseType.ERROR, httpCode,
                            MpccError.unknownError, new Exception(String.valueOf(responseObject.payload)));
                }
            }

            // Covers answered probes without a redirect, e.g. a 403 gives FAIL, unknownError,
            // httpCode 403, and any stage that ended without building a response.
            if (mpccResponse == null) {
                mpccResponse = new MpccResponse<>(cachedRequest, MpccResponseType.FAIL, httpCode,
                        MpccError.unknownError);
            }

            // mpccResponse is never null here because of the fallback above, so the flag follows
            // the response type of whatever is reported, whichever stage it came from.
            mpccActivated = mpccResponse != null ? mpccResponse.getResponseType() == MpccResponseType.SUCCESS : false;

            FileLogger.logInfo("MpccActivationHandler","handleMessage=>ACTIVATE_PACK=> mMpccActivated : "
                    + mpccActivated + " ,mpccResponse " + mpccResponse);

            notifyListeners(mpccResponse);
        }

        // Returning false lets the Handler also run its own handleMessage, which for this plain
        // Handler does nothing.
        return false;
    }

    /**
     * Adds the URL's host to the shared set and passes the whole set to FreewaySdkManager when the
     * Injector supplies one. The HashSet drops repeated hosts, an empty URL is skipped, and a
     * malformed URL is only logged, so the request itself still goes ahead.
     */
    private void addDirectDomain(String url) {
        if (!TextUtils.isEmpty(url)) {
            try {
                URL targetUrl = new URL(url);
                directDomains.add(targetUrl.getHost());

                FreewaySdkManager fsm = Injector.get(FreewaySdkManager.class);
                if (fsm != null) {
                    FileLogger.logInfo("MpccActivationHandler","MPCC_ACTIVATION setDirectDomainArray " + directDomains);
                    fsm.setDirectDomains(directDomains);
                }

            } catch (MalformedURLException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Written on the background thread when a result is reported and on the network callback's
     * thread; read from whichever thread calls this.
     */
    public boolean isMpccActivated() {
        return mpccActivated;
    }

    /**
     * Immutable result handed to listeners: response type, HTTP status (-1 when none applies),
     * mapped server error, an exception for ERROR cases and stage-specific data such as the next
     * URL or the chosen pack JSON.
     */
    public static class MpccResponse<T, D> {

        /**
         * Holds the whole originating request, despite its name, so listeners can tell which
         * request type the result belongs to.
         */
        private final MpccRequest<D> requestType;
        private final MpccResponseType responseType;
        private final int httpCode;
        private final T data;
        private final Exception exception;
        private final MpccError mpccError;

        /**
         * Constructors are private, so only this handler creates responses; the shorter forms fill
         * the missing exception and data with null.
         */
        private MpccResponse(MpccRequest<D> requestType, MpccResponseType responseType, int httpCode,
                             MpccError mpccError, Exception exception) {
            this(requestType, responseType, httpCode, mpccError, exception, null);
        }

        private MpccResponse(MpccRequest<D> requestType, MpccResponseType responseType, int httpCode,
                             MpccError mpccError) {
            this(requestType, responseType, httpCode, mpccError, null, null);
        }

        private MpccResponse(MpccRequest<D> requestType, MpccResponseType responseType, int httpCode,
                             MpccError mpccError, Exception exception, T data) {
            this.requestType = requestType;
            this.responseType = responseType;
            this.httpCode = httpCode;
            this.mpccError = mpccError;
            this.exception = exception;
            this.data = data;
        }

        public int getHttpCode() {
            return httpCode;
        }

        public MpccError getMpccError() {
            return mpccError;
        }

        public MpccResponseType getResponseType() {
            return responseType;
        }

        public Exception getException() {
            return exception;
        }

        public T getData() {
            return data;
        }

        public MpccRequest<D> getRequest() {
            return requestType;
        }

        /**
         * Builds JSON with the request re-parsed from its own JSON text; org.json drops keys whose
         * value is null, so absent data or exception simply do not appear.
         */
        @Override
        public String toString() {
            JSONObject jsonObject = new JSONObject();
            try {
                JSONObject wrapper = new JSONObject();
                jsonObject.put("mpccResponse", wrapper);
                wrapper.put("responseType", this.responseType);
                wrapper.put("requestType", this.requestType == null ? null : new JSONObject(String.valueOf(this.requestType)));
                wrapper.put("httpCode", this.httpCode);
                wrapper.put("mpccError", this.mpccError);
                wrapper.put("data", this.data);
                wrapper.put("exception", exception);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return jsonObject.toString();
        }
    }

    /**
     * Reads the token and result code from a 200 usage response. The token is stored in the shared
     * field even when empty, and the request type picks the next stage's URL, returned as data. An
     * unparsable body throws JSONException, which the USAGE case reports as ERROR.
     */
    private <T, M, D> MpccResponse<M, D> parseUsageUrl(MpccRequest<D> request,
                                                       Result<T> responseObject) throws JSONException {
        int httpCode = responseObject.arg;
        MpccError mpccError = MpccError.unknownError;
        Exception e = null;

        MpccResponseType mpccResponseType = MpccResponseType.FAIL;

        String responseConfigUrl = null;
        if(responseObject.data==null){

            FileLogger.logInfo("MpccActivationHandler","parseUsageUrl=> responseConfigUrl httpCode : " + httpCode + " responseObject.mResponse is null ");
        }else if(responseObject.data.data==null){
            FileLogger.logInfo("MpccActivationHandler","parseUsageUrl=> responseConfigUrl httpCode : " + httpCode + " responseObject.mResponse.mData is null");
        } else {
            FileLogger.logInfo("MpccActivationHandler","parseUsageUrl=> responseConfigUrl httpCode : " + httpCode + " , responseObject data: " +
                    (responseObject.data.data));
        }
        if (httpCode == 200 && responseObject.data != null &&
                responseObject.data.data != null) {

            String usageStr = String.valueOf(responseObject.data.data);

            FileLogger.logInfo("MpccActivationHandler","parseUsageUrl=> responseConfigUrl : " + usageStr);

            JSONObject responseJsonObject = new JSONObject(usageStr);

            // optString returns an empty string for a missing key, so a response without a token
            // also erases any earlier token.
            token = responseJsonObject.optString("token");

            FileLogger.logInfo("MpccActivationHandler","parseUsageUrl=> token : " + (TextUtils.isEmpty(token) ? token : "***"));

            // A missing "code" defaults to -1, which maps to unknownError; a code no constant has
            // maps to null, and then neither branch below applies and the response stays FAIL.
            int code = responseJsonObject.optInt("code", -1);

            FileLogger.logInfo("MpccActivationHandler","parseUsageUrl=> code : " + code);

            mpccError = errorFromCode(code);

            // The empty-token test comes first, so even a success code gives ERROR without a
            // token, while mpccError keeps the mapped code, which lets tokenExpired still be seen
            // by the caller.
            if (TextUtils.isEmpty(token)) {

                mpccResponseType = MpccResponseType.ERROR;
                e = new NullPointerException("Empty token");

            } else if (mpccError == MpccError.success) {//token success

                mpccError = MpccError.success;
                mpccResponseType = MpccResponseType.SUCCESS;

                // GET_AVAILABLE_PACK_LIST goes to the offered list; the active list URL serves
                // GET_ACTIVE_PACK_LIST, ACTIVATE_PACK and GET_TOKEN.
                if (request.requestType == MpccRequestType.GET_AVAILABLE_PACK_LIST) {
                    responseConfigUrl = serverUrl + "/subscriptions/available";
                    FileLogger.logInfo("MpccActivationHandler","parseUsageUrl=> parseUsageUrl -> : " + responseConfigUrl);

                } else if (request.requestType == MpccRequestType.GET_ACTIVE_PACK_LIST
                        || request.requestType == MpccRequestType.ACTIVATE_PACK) {
                    responseConfigUrl = serverUrl + "/subscriptions/active";
                    FileLogger.logInfo("MpccActivationHandler","parseUsageUrl=> parseUsageUrl -> : " + responseConfigUrl);

                } else if (request.requestType == MpccRequestType.GET_TOKEN) {
                    //re-use serverUrl for active list api
                    responseConfigUrl = serverUrl + "/subscriptions/active";
                    FileLogger.logInfo("MpccActivationHandler","parseUsageUrl=> parseUsageUrl -> : " + responseConfigUrl);
                }
            }

        }
        return new MpccResponse<M, D>(request, mpccResponseType, httpCode, mpccError, e, (M) responseConfigUrl);
    }

    /**
     * Parses the result according to the handler message type it belongs to.
     */
    <T, M, D> MpccResponse<M, D> parseResponse(MpccRequest<D> mpccRequest, Result<T> result, HandlerMessageType type) throws JSONException {
        // Chooses the parser for the stage that made the call; URL_MPCC_ACTIVATION and any
        // unlisted stage return null, since the redirect probe is handled without a Result.
        MpccResponse mpccResponse = null;

        switch (messageTypes[type.ordinal()]) {
            case URL_MPCC_ACTIVATION:
                break;

            case BASE_CONFIG:
                mpccResponse = parseConfigUrl(mpccRequest, result);
                break;

            case USAGE:
                mpccResponse = parseUsageUrl(mpccRequest, result);
                break;

            case AVAILABLE:
            // Both list stages share one parser; the request URL decides whether a found free pack
            // counts as SUCCESS or as userActionNeeded.
            case ACTIVE_LIST:
                mpccResponse = parseAvailableResponse(mpccRequest, result);
                break;

            case ACTIVATE_PACK:
                mpccResponse = parseActivateResponse(mpccRequest, result);
                break;

            default:
                break;
        }

        return mpccResponse;
    }

    /**
     * Parses a 200 list response and looks for a free pack. A success code with a free pack is
     * SUCCESS, unless the request went to the "/subscriptions/available" URL, in which case it is
     * FAIL with userActionNeeded. A success code with no free pack is FAIL with noAvailablePack.
     * Any other code is FAIL with that code's error, and the pack (or null) is returned as data.
     */
    private <T, M, D> MpccResponse<M, D> parseAvailableResponse(
            MpccRequest<D> request, Result<T> responseObject) throws JSONException {

        FileLogger.logInfo("MpccActivationHandler"," " + "responseObject : " + responseObject.data.data);


        int httpCode = responseObject.arg;
        MpccError mpccError = MpccError.unknownError;
        MpccResponseType mpccResponseType = MpccResponseType.FAIL;

        FileLogger.logInfo("MpccActivationHandler"," availableApiUrl httpCode : " + httpCode + " responseObject.mResponse : " + responseObject.data);

        JSONObject roamFreeJSONObj = null;
        if (httpCode == 200 && responseObject.data != null && responseObject.data.data != null) {
            String usageStr = String.valueOf(responseObject.data.data);

            JSONObject responseJsonObject = new JSONObject(usageStr);

            mpccError = errorFromCode(responseJsonObject.optInt("code", -1));

            if (mpccError == MpccError.success) {//token success
                mpccResponseType = MpccResponseType.SUCCESS;

                roamFreeJSONObj = findFreePack(responseJsonObject);

                FileLogger.logInfo("MpccActivationHandler"," availableApiUrl roamFreeJSONObj : " + (roamFreeJSONObj));
                FileLogger.logInfo("MpccActivationHandler"," availableApiUrl mpccRequest Data : " + (request.data));

                if (roamFreeJSONObj == null) {
                    mpccResponseType = MpccResponseType.FAIL;
                    mpccError = MpccError.noAvailablePack;

                } else if ((serverUrl + "/subscriptions/available").equals(request.data)) {
                    mpccResponseType = MpccResponseType.FAIL;
                    mpccError = MpccError.userActionNeeded;
                }

            }
        }

        return new MpccResponse<M, D>(request, mpccResponseType, httpCode, mpccError, null, (M) roamFreeJSONObj);
    }

    /**
     * Any 200 response with a body is SUCCESS; the server's own result code only lands in
     * mpccError, e.g. code 1001033 gives SUCCESS with insufficientBalance, so listeners must check
     * both.
     */
    private <T, M, D> MpccResponse<M, D> parseActivateResponse(
            MpccRequest<D> request, Result<T> responseObject) throws JSONException {

        FileLogger.logInfo("MpccActivationHandler"," " + "responseObject : " + responseObject.data.data);

        int httpCode = responseObject.arg;
        MpccError mpccError = MpccError.unknownError;
        MpccResponseType mpccResponseType = MpccResponseType.FAIL;

        if (httpCode == 200 && responseObject.data != null && responseObject.data.data != null) {
            FileLogger.logInfo("MpccActivationHandler","availableApiUrl responseObject.mResponse.mData : " + responseObject.data.data);

            String usageStr = String.valueOf(responseObject.data.data);
            JSONObject responseJsonObject = new JSONObject(usageStr);

            mpccResponseType = MpccResponseType.SUCCESS;
            mpccError = errorFromCode(responseJsonObject.optInt("code", -1));

        }
        return new MpccResponse<M, D>(request, mpccResponseType, httpCode, mpccError, null, null);
    }

    /**
     * Returns the first entry of the "list" array whose price is "free", or null.
     */
    private JSONObject findFreePack(JSONObject responseJsonObject) {
        // Looks at each element of the "list" array in order and returns the first whose
        // serialized JSON contains a price tag reading "free" in any letter case; a missing or
        // empty list, or no match, gives null.
        JSONObject jsonObject = null;

        if (responseJsonObject != null) {
            JSONArray listArr = responseJsonObject.optJSONArray("list");

            if (listArr != null && listArr.length() > 0) {
                for (int i = 0; i < listArr.length(); i++) {

                    // The closing tag must have a backslash before its slash, the form a "/" takes
                    // in the JSON text produced by toString(), so the tag can sit inside any
                    // string field of the entry.
                    Pattern pattern = Pattern.compile("<price>(\\w+)<\\\\\\/price>");

                    JSONObject listObj = listArr.optJSONObject(i);

                    FileLogger.logInfo("MpccActivationHandler","listObj: " + listObj.toString() + "\nPattern: <price>(\\w+)<\\\\\\/price>");

                    if (listObj != null) {
                        Matcher matcher = pattern.matcher(listObj.toString());

                        // Only the first price tag of an entry is checked; an entry whose first
                        // tag is not free is skipped even if a later tag is.
                        if (matcher.find()) {
                            String roamCategory = matcher.group(1);
                            if ("free".equalsIgnoreCase(roamCategory)) {
                                jsonObject = listObj;
                                break;
                            }
                        }
                    }
                }
            }
        }

        FileLogger.logInfo("MpccActivationHandler","Returning jsonObject: " + jsonObject);

        return jsonObject;
    }

    /**
     * Builds the list request body with keys "token", "tid" and "cacheTag", the last taken from
     * receipt; both list stages pass an empty receipt.
     */
    private JSONObject buildAvailableParams(String token, String uid, int model,
                                            String receipt, int isRoutine) throws JSONException {
        JSONObject availableObject = new JSONObject();

        availableObject.put("token", token);
        availableObject.put("tid", uid);
        availableObject.put("cacheTag", receipt);

        return availableObject;
    }

    /**
     * Builds the activate body; the pack code read from the chosen list entry is sent as
     * "packageCode".
     */
    private JSONObject buildActivateParams(String token, String uid, String roamingCategory) throws JSONException {
        JSONObject activateObject = new JSONObject();

        activateObject.put("token", token);
        activateObject.put("tid", uid);
        activateObject.put("packageCode", roamingCategory);

        return activateObject;
    }

    /**
     * Linear search over the enum by numeric code; returns null when no constant has the code, so
     * callers comparing the result with == treat it as no known error.
     */
    private MpccError errorFromCode(int code) {
        for (MpccError mpccError : MpccError.values()) {
            if (mpccError.getCode() == code) {
                return mpccError;
            }
        }
        return null;
    }

    /**
     * Null responses are dropped; otherwise an MpccResultNotifier for this handler and response is
     * posted to the main looper, so it runs after the background stage has returned.
     */
    private void notifyListeners(MpccResponse mpccResponse) {
        if (mpccResponse != null && mainHandler != null)
            mainHandler.post(new MpccResultNotifier(this, mpccResponse));
    }

    /**
     * Reads the whole stream as UTF-8 text and closes it in every case; any exception is logged
     * and the result is null.
     */
    private String readStream(InputStream is) {
        String streamString = null;
        try {
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(is, "UTF-8"));
            StringBuilder sb = new StringBuilder();
            String line = null;
            // readLine strips line terminators, so lines are joined with nothing between them,
            // e.g. "a\nb" is read as "ab".
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            streamString = sb.toString();
            is.close();
            return streamString;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The stream is closed again here so it is also closed when reading failed; closing an
            // already closed stream is allowed.
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return streamString;
    }

    /**
     * Receives each reported MpccResponse; it is registered and removed through registerListener
     * and unregisterListener.
     */
    public interface MpccActivationListener {
        void onResult(MpccResponse mpccResponse);
    }

    /**
     * Types of Mpcc Response that can be received during activation
     */
    public enum MpccResponseType {
        /**
         * SUCCESS when the stage's check passed, ERROR when an exception or an empty token or URL
         * stopped the stage, FAIL for server codes other than success and for missing responses.
         */
        SUCCESS, ERROR, FAIL
    }

    /**
     * Types of Mpcc Requests that can be made to the web api
     */
    public static enum MpccRequestType {
        /**
         * The request type stays the same for the whole chain of one run and decides the route
         * after USAGE and at each list stage.
         */
        GET_TOKEN, GET_AVAILABLE_PACK_LIST, GET_ACTIVE_PACK_LIST, ACTIVATE_PACK
    }

    /**
     * Types of Mpcc Errors that can be received during mpcc activation
     */
    public enum MpccError {

        success(0),
        tokenExpired(53),
        unknownError(-1),
        networkError(-2),
        tokenLost(-3),

        unlockSuccess(1001100),
        invalidPlan(1001030),
        permissionDenied(1001031),
        alreadySubscribed(1001032),
        insufficientBalance(1001033),
        purchaseInProgress(1001034),
        subscriptionFailed(1001300),
        renewInProgress(1001400),
        alreadyRenewed(1001401),
        urlExpired(1001402),
        checkBillingInfoError(1001403),
        checkBillingInfoTimeout(1001404),
        frequentRequest(1001405),
        userActionNeeded(1001406),
        renewInsufficientBalance(1001407),
        deductFailed(1001408),

        invalidParameter(51),
        unknownCustomer(52),
        invalidSubscriber(55),
        noMoreRecords(56),
        noAvailablePack(57);

        int code;

        MpccError(int code) {
            this.code = code;
        }

        int getCode() {
            return this.code;
        }
    }

    /**
     * Types of Messages that can be delivered to handler
     */
    enum HandlerMessageType {
        /**
         * Stages of the activation chain; the ordinal is sent as Message.what and decoded through
         * messageTypes.
         */
        URL_MPCC_ACTIVATION, BASE_CONFIG, USAGE, AVAILABLE, ACTIVE_LIST, ACTIVATE_PACK
    }

    /**
     * Immutable pair of the run's request type and stage input, usually the URL to call next; the
     * constructor is private, so only the handler creates requests.
     */
    public static class MpccRequest<T> {

        private final MpccRequestType requestType;
        private final T data;

        private MpccRequest(MpccRequestType requestType, T data) {
            this.requestType = requestType;
            this.data = data;
        }

        public MpccRequestType getRequestType() {
            return requestType;
        }

        public T getData() {
            return data;
        }

        /**
         * Serialized as JSON because MpccResponse.toString parses this text back into a
         * JSONObject; a null data value leaves out the "data" key.
         */
        @Override
        public String toString() {
            JSONObject jsonObject = new JSONObject();
            try {
                JSONObject wrapper = new JSONObject();
                jsonObject.put("mpccRequest", wrapper);
                wrapper.put("requestType", this.requestType);
                wrapper.put("data", this.data);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return jsonObject.toString();
        }
    }

}
