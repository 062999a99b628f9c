/*
 * Stand-in part: the eligibility SDK's servers in the stand-in server (stubs/server), reached at
 * <host>/freeway/sdk/<version>/<name> and <host>/click2sdx/sdk/<version>/<name> (getAccessToken,
 * setNetworkInfo, checkEligibility, setManifest, verifyManifest, setSessionState, setUsageStats),
 * plus the carrier authorisation call /sd/v2/sdAuthorizeAppv2. A dev key and user get an access
 * token; the network a device reports (SIM and network MCC/MNC, connection type) decides, with the
 * operators of the data file, whether it is eligible. The SDK sends its token under a hidden
 * parameter name, so any parameter value that is an issued token is taken as the token.
 */
package com.meltario.stubs.server;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class SdkApi {

    private static final class Session {
        String token;
        String devKey;
        String userId;
        int appId;
        JSONObject operator;
        boolean eligible;
        String type = "NOT_SUPPORTED";
        boolean manifestSet;
        String state;
        Boolean reportedEligible;
    }

    private final StubServer server;
    private final JSONObject data;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Session> sessionsByToken = new HashMap<>();
    private final Map<String, Session> sessionsByUser = new HashMap<>();
    private final Map<String, Integer> appIds = new HashMap<>();
    private long sponsoredBytes;
    private long nonSponsoredBytes;
    private int nextSessionId = 1;
    // Test controls: the SDK calls as received, a status for the next call of an endpoint, the
    // verifier period handed out.
    private final java.util.List<Call> calls = new java.util.ArrayList<>();
    private final Map<String, Integer> failNext = new HashMap<>();
    private int updateFrequency = 3600;
    private String mode;

    SdkApi(StubServer server) {
        this.server = server;
        this.data = server.data;
    }

    synchronized void handle(Call call) throws Exception {
        String name = call.endpoint();
        calls.add(call);
        Integer status = failNext.remove(name);
        if (status != null) {
            call.error(status, status, "Failing " + name + " as asked");
            return;
        }
        switch (name) {
            case "sdAuthorizeAppv2":
                authorizeApp(call);
                return;
            case "getAccessToken":
                accessToken(call);
                return;
            case "setUsageStats":
                usageStats(call);
                return;
            case "setNetworkInfo":
                if (call.param("devKey") != null) {
                    networkInfo(call, sessionFor(call));
                    return;
                }
                break;
            default:
                break;
        }
        Session session = sessionOf(call);
        if (session == null) {
            call.error(401, 0, "Access token missing or expired");
            return;
        }
        switch (name) {
            case "setNetworkInfo":
                // The report after a carrier check: the device says whether it was eligible.
                session.reportedEligible = Boolean.valueOf(call.param("isEligible"));
                networkInfo(call, session);
                break;
            case "checkEligibility":
                call.json(200, eligibility(session, new JSONObject()));
                break;
            case "setManifest":
                session.manifestSet = true;
                call.json(200, new JSONObject().put("manifest", "received").put("mode", mode(session)));
                break;
            case "verifyManifest":
                call.json(200, new JSONObject().put("isVerified", session.manifestSet && session.eligible));
                break;
            case "setSessionState":
                session.state = call.param("state");
                call.json(200, new JSONObject().put("state", session.state));
                break;
            default:
                call.error(404, 404, "Unknown endpoint " + name);
                break;
        }
    }

    synchronized java.util.List<Call> calls(String endpoint) {
        java.util.List<Call> matching = new java.util.ArrayList<>();
        for (Call call : calls) {
            if (call.endpoint().equals(endpoint)) {
                matching.add(call);
            }
        }
        return matching;
    }

    synchronized void failNext(String endpoint, int status) {
        failNext.put(endpoint, status);
    }

    synchronized void setMode(String mode) {
        this.mode = mode;
    }

    synchronized void setUpdateFrequency(int seconds) {
        updateFrequency = seconds;
    }

    /** Forgets every issued token, as when they expire. */
    synchronized void expireTokens() {
        sessionsByToken.clear();
        sessionsByUser.clear();
    }

    private Session sessionOf(Call call) {
        for (String value : call.values) {
            Session s = sessionsByToken.get(value);
            if (s != null) {
                return s;
            }
        }
        String header = call.header("token");
        return header == null ? null : sessionsByToken.get(header);
    }

    /** A dev key and user id name one session; a new one gets a new access token. */
    private Session sessionFor(Call call) {
        String devKey = call.param("devKey");
        String userId = call.param("userId");
        String key = devKey + "/" + userId;
        Session session = sessionsByUser.get(key);
        if (session == null) {
            session = new Session();
            session.devKey = devKey;
            session.userId = userId;
            session.appId = appIds.computeIfAbsent(devKey, k -> 100 + appIds.size());
            session.token = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
            sessionsByUser.put(key, session);
            sessionsByToken.put(session.token, session);
        }
        return session;
    }

    private void accessToken(Call call) throws Exception {
        String devKey = call.param("devKey");
        if (devKey == null || devKey.isEmpty()) {
            call.error(400, 1, "devKey is needed");
            return;
        }
        Session session = sessionFor(call);
        call.json(200, new JSONObject()
                .put("accessToken", session.token)
                .put("trackNonSponsoredStats", true)
                .put("proxyEndpoints", proxyEndpoints())
                .put("appId", session.appId)
                .put("serverTime", System.currentTimeMillis())
                .put("clientConfig", new JSONObject().put("proxyProtocol", "2")));
    }

    private void networkInfo(Call call, Session session) throws Exception {
        String simMcc = call.param("operatorMCC");
        String simMnc = call.param("operatorMNC");
        if (simMcc != null) {
            session.operator = operator(simMcc, simMnc);
            boolean cellular = "WWAN".equalsIgnoreCase(call.param("connectionType"));
            boolean roaming = Boolean.parseBoolean(call.param("roamingState"))
                    || !(simMcc + "/" + simMnc).equals(call.param("networkMCC") + "/" + call.param("networkMNC"));
            boolean sponsored = session.operator != null && session.operator.optBoolean("sponsored");
            session.type = session.operator == null ? "NOT_SUPPORTED"
                    : !sponsored ? "NON_SPONSORED" : cellular ? "SPONSORED" : "SPONSORED_WWAN";
            // An operator sponsors its users on mobile data at home, or, when "sponsoredWhileRoaming",
            // only abroad (the roaming brand's own SIM, which the app sponsors only while roaming).
            session.eligible = sponsored && cellular && roaming == session.operator.optBoolean("sponsoredWhileRoaming");
        } else if ("WLAN".equalsIgnoreCase(call.param("connectionType"))) {
            session.eligible = false;
        }
        JSONObject answer = eligibility(session, new JSONObject());
        String opId = session.operator == null ? "0" : session.operator.optString("id");
        String protocol = session.operator == null ? "2" : session.operator.optString("proxyProtocol", "2");
        // The app checks further with the logic type only a device it counts eligible: an eligible
        // one, or one of an operator that does not sponsor. Any other would start its round again
        // at once, without end, on a logic type of 1 or 2: it gets none (0).
        boolean checked = session.eligible || "NON_SPONSORED".equals(session.type);
        answer.put("accessToken", session.token)
                .put("trackNonSponsoredStats", true)
                .put("eligibilityLogicType", checked ? session.operator.optInt("eligibilityLogicType", 2) : 0)
                .put("updateFrequency", updateFrequency)
                .put("appId", session.appId)
                .put("serverTime", System.currentTimeMillis())
                .put("proxyEndpoints", proxyEndpoints())
                .put("operatorConfig", new JSONObject().put(opId, new JSONObject().put("proxyProtocol", protocol)))
                .put("clientConfig", new JSONObject().put("proxyProtocol", protocol))
                .put("deviceIP", call.remoteAddress());
        call.json(200, answer);
    }

    private JSONObject eligibility(Session session, JSONObject answer) throws JSONException {
        JSONArray endpoints = new JSONArray().put(hostPort());
        return answer
                .put("isEligible", session.eligible)
                .put("mode", mode(session))
                .put("operatorId", session.operator == null ? 0 : session.operator.optInt("id"))
                .put("type", session.type)
                .put("operatorProxyEndpoints", new JSONObject().put("sandbox", endpoints).put("production", endpoints));
    }

    private String mode(Session session) {
        if (mode != null) {
            return mode;
        }
        return session.devKey != null && session.devKey.toLowerCase().contains("sandbox") ? "sandbox" : "production";
    }

    private JSONObject operator(String mcc, String mnc) {
        JSONArray operators = data.optJSONArray("operators");
        for (int i = 0; i < operators.length(); i++) {
            JSONObject op = operators.optJSONObject(i);
            if (op.optString("mcc").equals(mcc) && op.optString("mnc").equals(mnc)) {
                return op;
            }
        }
        return null;
    }

    private String hostPort() {
        return server.base.substring("http://".length());
    }

    private JSONObject proxyEndpoints() throws JSONException {
        return new JSONObject().put("sandbox", hostPort()).put("production", hostPort());
    }

    /** {"usage":{feedId:[{statsInfo, sponsoredUsage:[{cellId:[{inBytes,outBytes}]}], ...}]}} */
    private void usageStats(Call call) throws Exception {
        JSONObject usage = call.json == null ? null : call.json.optJSONObject("usage");
        if (usage == null) {
            call.error(400, 2, "usage is needed");
            return;
        }
        long sponsored = 0;
        long nonSponsored = 0;
        for (Iterator<String> feeds = usage.keys(); feeds.hasNext(); ) {
            JSONArray entries = usage.optJSONArray(feeds.next());
            for (int i = 0; entries != null && i < entries.length(); i++) {
                JSONObject entry = entries.optJSONObject(i);
                sponsored += bytes(entry.optJSONArray("sponsoredUsage")) + bytes(entry.optJSONArray("directSponsoredUsage"));
                nonSponsored += bytes(entry.optJSONArray("nonSponsoredUsage"));
            }
        }
        sponsoredBytes += sponsored;
        nonSponsoredBytes += nonSponsored;
        call.json(200, new JSONObject().put("sponsoredBytes", sponsoredBytes).put("nonSponsoredBytes", nonSponsoredBytes));
    }

    private static long bytes(JSONArray cells) {
        long total = 0;
        for (int i = 0; cells != null && i < cells.length(); i++) {
            JSONObject cell = cells.optJSONObject(i);
            for (Iterator<String> ids = cell.keys(); ids.hasNext(); ) {
                JSONArray samples = cell.optJSONArray(ids.next());
                for (int j = 0; samples != null && j < samples.length(); j++) {
                    total += samples.optJSONObject(j).optLong("inBytes") + samples.optJSONObject(j).optLong("outBytes");
                }
            }
        }
        return total;
    }

    /** The carrier's authorisation: each request with a campaign token and device id gets a session. */
    private void authorizeApp(Call call) throws Exception {
        JSONArray requests = call.json == null ? null : call.json.optJSONArray("sdAuthReq");
        if (requests == null) {
            call.json(200, new JSONObject().put("statusCode", 400));
            return;
        }
        JSONArray answers = new JSONArray();
        int port = Integer.parseInt(hostPort().substring(hostPort().indexOf(':') + 1));
        for (int i = 0; i < requests.length(); i++) {
            JSONObject req = requests.optJSONObject(i);
            boolean ok = !req.optString("campaignToken").isEmpty() && !req.optString("deviceID").isEmpty();
            JSONObject answer = new JSONObject().put("reqId", req.optString("reqId")).put("authRespCode", ok ? 1200 : 1400);
            if (ok) {
                int sessionId = nextSessionId++;
                answer.put("instanceId", "inst-" + sessionId)
                        .put("httpsProxyIP", "127.0.0.1")
                        .put("sdPort", port)
                        .put("revalidateBefore", System.currentTimeMillis() / 1000 + 3600)
                        .put("sessionVer", 1)
                        .put("sessionId", sessionId)
                        .put("sessionToken", Long.toHexString(random.nextLong()));
            }
            answers.put(answer);
        }
        call.json(200, new JSONObject().put("statusCode", 200).put("sdAuthResp", answers));
    }
}
