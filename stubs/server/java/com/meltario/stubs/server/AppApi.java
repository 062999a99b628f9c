/*
 * Stand-in part: the app API of the stand-in server (stubs/server), /scspsd/v2/<name> and
 * /scspsd/v3/getContentCatalogue, with the VPN's calls on the same path (setManifest, setUsageStats,
 * setNativeUsage, usageUpdates, getPackageIds, setSessionState) and the reward conversion URL it
 * hands out. Users sign in with a one-time code; the token they get must come with later calls
 * (query, form or JSON "token", or the VPN's "accessToken"), else 401. Claims, favourites,
 * requests, rewards, top-ups, usage and metadata are kept per user and shape later answers.
 */
package com.meltario.stubs.server;

import java.io.IOException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class AppApi {

    static final class User {
        String userId;
        String customerId;
        String msisdn;
        String countryCode;
        String deviceSecret;
        String token;
        String profile;
        boolean testUser;
        double balance;
        String operatorId;
        String catalogueKey;
        long changedAt;
        final Set<Integer> favorites = new LinkedHashSet<>();
        final List<String> requested = new ArrayList<>();
        final List<Claim> claims = new ArrayList<>();
        final List<Topup> topups = new ArrayList<>();
        final Map<String, Long> appUsage = new HashMap<>();
        /** Subscription offer id -> whether the store still renews it. */
        final Map<Integer, Boolean> subscriptions = new HashMap<>();
        JSONObject metadata;
        JSONObject userdata;
        int events;
        String sessionState;
        int manifests;
        /** The version the app last reported in its metadata. */
        String appVersion;
    }

    static final class Claim {
        int claimId;
        int campaignId;
        boolean reward;
        long claimedOn;
        long expiresAt;
        long downlink;
        long uplink;
        boolean partial;
        /** When the reward turned PARTIAL: the app counts a partial reward's expiresAfter from it. */
        long partialOn;
        long rewardedOn;
        User user;
    }

    static final class Topup {
        int topupId;
        String operatorId;
        int type;
        double amount;
        String status = "PENDING";
        long redeemedOn;
        long completedOn;
        String pin;
    }

    private static final class PendingCode {
        String code;
        int attempts;
    }

    private final StubServer server;
    private final JSONObject data;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, User> usersByMsisdn = new HashMap<>();
    private final Map<String, User> usersByToken = new HashMap<>();
    private final Map<Integer, Claim> claimsById = new HashMap<>();
    private final Map<String, PendingCode> pendingCodes = new HashMap<>();
    private final Map<String, String> issuedCodes = new LinkedHashMap<>();
    private int nextUserId = 1000;
    private int nextClaimId = 5000;
    private int nextTopupId = 7000;
    private int anonymousEvents;
    private long anonymousUsageBytes;
    /** The oldest app version still served (a test releases a newer one); null: every version. */
    private String requiredAppVersion;

    AppApi(StubServer server) {
        this.server = server;
        this.data = server.data;
    }

    synchronized JSONObject userData(String token) {
        User user = usersByToken.get(token);
        return user == null ? null : user.userdata;
    }

    synchronized void setSubscription(String token, int offerId, boolean renewing) {
        User user = usersByToken.get(token);
        user.subscriptions.put(offerId, renewing);
        touch(user);
    }

    synchronized void requireAppVersion(String version) {
        requiredAppVersion = version;
    }

    /** The app reported a version older than the required one (the numbers before any "-"). */
    private boolean isOutdated(User user) {
        if (requiredAppVersion == null || user.appVersion == null || user.appVersion.isEmpty()) {
            return false;
        }
        String[] have = user.appVersion.split("-")[0].split("\\.");
        String[] need = requiredAppVersion.split("-")[0].split("\\.");
        for (int i = 0; i < Math.max(have.length, need.length); i++) {
            int a = i < have.length ? parseInt(have[i], 0) : 0;
            int b = i < need.length ? parseInt(need[i], 0) : 0;
            if (a != b) {
                return a < b;
            }
        }
        return false;
    }

    synchronized int eventsReceived() {
        int count = anonymousEvents;
        for (User user : usersByToken.values()) {
            count += user.events;
        }
        return count;
    }

    synchronized String lastCode(String msisdn) {
        String digits = msisdn.replaceAll("\\D", "");
        String found = issuedCodes.get(digits);
        if (found == null) {
            for (Map.Entry<String, String> e : issuedCodes.entrySet()) {
                if (e.getKey().endsWith(digits)) {
                    found = e.getValue();
                }
            }
        }
        return found;
    }

    synchronized void handle(Call call) throws Exception {
        if (call.path.equals("/conversion")) {
            conversion(call);
            return;
        }
        String name = call.endpoint();
        switch (name) {
            case "authenticate":
                authenticate(call);
                return;
            case "verifyCode":
                verifyCode(call);
                return;
            case "checkCountrySupport":
                checkCountrySupport(call);
                return;
            case "logEvent":
            case "setUsageStats":
            case "usageUpdates":
            case "setNativeUsage":
                optionalTokenCall(call, name);
                return;
            default:
                break;
        }
        User user = userOf(call);
        if (user == null) {
            call.error(401, 0, "Sign in again");
            return;
        }
        // An outdated app is told to upgrade (308); its metadata, which names its version, still goes.
        if (!name.equals("setMetadata") && isOutdated(user)) {
            call.error(308, 0, "Update the app to go on using it");
            return;
        }
        switch (name) {
            case "getContentCatalogue":
                catalogue(call, user);
                break;
            case "setFavorite":
                setFavorite(call, user);
                break;
            case "contentRequest":
                contentRequest(call, user);
                break;
            case "claimCampaign":
                claimCampaign(call, user);
                break;
            case "claimReward":
                claimReward(call, user);
                break;
            case "getRewardStatus":
                rewardStatus(call, user);
                break;
            case "topup":
                topup(call, user);
                break;
            case "getTopupStatus":
                topupStatus(call, user);
                break;
            case "getTopupDenominations":
                denominations(call);
                break;
            case "setMetadata":
                setMetadata(call, user);
                break;
            case "setUserdata":
                user.userdata = call.json;
                call.json(200, new JSONObject().put("userId", user.userId));
                break;
            case "reset":
                reset(call, user);
                break;
            case "promoRewardConversionCallback":
                promoConversion(call, user);
                break;
            case "verifySubscription":
                verifySubscription(call, user);
                break;
            case "purchaseSubscription":
            case "verifyPurchase":
                // No store receipt can be checked here, so no purchase is ever accepted.
                call.error(400, 3, "The purchase could not be verified");
                break;
            case "weather":
                weather(call);
                break;
            case "setSessionState":
                user.sessionState = call.param("state");
                call.json(200, new JSONObject().put("state", user.sessionState));
                break;
            case "setManifest":
                // The VPN sends the manifest until the server has seen it twice.
                user.manifests++;
                call.json(200, user.manifests < 2
                        ? new JSONObject().put("verifyManifest", true)
                        : new JSONObject().put("isVerified", true));
                break;
            case "getPackageIds":
                packageIds(call);
                break;
            default:
                call.error(404, 404, "Unknown endpoint " + name);
                break;
        }
    }

    // ---- sign-in ----

    private User userOf(Call call) {
        String token = call.param("token");
        if (token == null) {
            token = call.param("accessToken");
        }
        if (token == null) {
            token = call.header("token");
        }
        return token == null ? null : usersByToken.get(token);
    }

    private JSONObject country(String countryCode) {
        JSONArray countries = data.optJSONArray("countries");
        for (int i = 0; i < countries.length(); i++) {
            JSONObject c = countries.optJSONObject(i);
            if (c.optString("countryCode").equals(countryCode) || c.optString("iso").equalsIgnoreCase(countryCode)) {
                return c;
            }
        }
        return null;
    }

    private void authenticate(Call call) throws Exception {
        String phone = digits(call.param("phoneNumber"));
        String countryCode = digits(call.param("countryCode"));
        if (phone.isEmpty()) {
            call.error(400, 1, "Enter your phone number");
            return;
        }
        if (country(countryCode) == null) {
            call.error(403, 4, "The service is not available in your country yet");
            return;
        }
        String msisdn = countryCode + phone;
        User user = usersByMsisdn.get(msisdn);
        String secret = call.param("deviceSecret");
        if (user != null && secret != null && !secret.isEmpty() && secret.equals(user.deviceSecret)) {
            // A number already verified on this device signs in without a new code.
            call.json(200, registration(user, false, call.param("sandboxKey")));
            return;
        }
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < data.optInt("codeLength", 6); i++) {
            code.append(random.nextInt(10));
        }
        PendingCode pending = new PendingCode();
        pending.code = code.toString();
        pendingCodes.put(msisdn, pending);
        issuedCodes.remove(msisdn);
        issuedCodes.put(msisdn, pending.code);
        System.out.println("[stub-server] one-time code for +" + msisdn + ": " + pending.code);
        call.json(200, new JSONObject().put("message", "A code was sent to +" + msisdn)
                .put("codeLength", pending.code.length()));
    }

    private void verifyCode(Call call) throws Exception {
        String msisdn = digits(call.param("countryCode")) + digits(call.param("phoneNumber"));
        PendingCode pending = pendingCodes.get(msisdn);
        if (pending == null) {
            call.error(409, 5, "Ask for a new code first");
            return;
        }
        if (!pending.code.equals(call.param("code"))) {
            pending.attempts++;
            if (pending.attempts >= 3) {
                pendingCodes.remove(msisdn);
                call.error(409, 5, "Too many wrong codes; ask for a new one");
            } else {
                call.error(401, 2, "The code is not correct");
            }
            return;
        }
        pendingCodes.remove(msisdn);
        User user = usersByMsisdn.get(msisdn);
        boolean isNew = user == null;
        if (isNew) {
            user = new User();
            user.userId = String.valueOf(nextUserId++);
            user.customerId = "C" + user.userId;
            user.msisdn = msisdn;
            user.countryCode = digits(call.param("countryCode"));
            user.balance = data.optDouble("installBalance", 0);
            usersByMsisdn.put(msisdn, user);
        } else {
            usersByToken.remove(user.token);
        }
        user.token = newToken();
        user.deviceSecret = call.param("deviceSecret");
        usersByToken.put(user.token, user);
        touch(user);
        call.json(200, registration(user, isNew, call.param("sandboxKey")));
    }

    private JSONObject registration(User user, boolean isNew, String sandboxKey) throws JSONException {
        JSONArray keys = data.optJSONArray("sandboxKeys");
        if (sandboxKey != null && contains(keys, sandboxKey)) {
            user.testUser = true;
        }
        JSONObject answer = new JSONObject()
                .put("token", user.token)
                .put("userId", user.userId)
                .put("customerId", user.customerId)
                .put("isNewUser", isNew)
                .put("isTestUser", user.testUser)
                .put("isSubscriptionSupported", data.optBoolean("isSubscriptionSupported"))
                .put("clientConfig", data.optJSONObject("clientConfig"))
                .put("operatorId", data.optJSONObject("operatorCodes"))
                .put("balance", money(user.balance));
        if (user.profile != null) {
            answer.put("profile", user.profile);
        }
        if (isNew) {
            answer.put("installBonus", data.optString("installBonus"));
        }
        putCountrySupport(answer, user.countryCode);
        return answer;
    }

    private void putCountrySupport(JSONObject answer, String countryCode) throws JSONException {
        JSONObject c = country(countryCode);
        answer.put("isCountrySupported", c != null);
        answer.put("eligibilityLogicType", c != null ? c.optJSONArray("eligibilityLogicType") : new JSONArray());
    }

    private void checkCountrySupport(Call call) throws Exception {
        User user = userOf(call);
        String countryCode = user != null ? user.countryCode : null;
        if (countryCode == null) {
            // Before sign-in the country comes from the region of the accept-language header.
            String language = call.header("accept-language");
            if (language != null && language.matches("[a-zA-Z]{2}[-_][a-zA-Z]{2}.*")) {
                countryCode = language.substring(3, 5);
            }
        }
        JSONObject answer = new JSONObject().put("clientConfig", data.optJSONObject("clientConfig"));
        putCountrySupport(answer, countryCode == null ? "" : countryCode);
        call.json(200, answer);
    }

    // ---- catalogue ----

    private void catalogue(Call call, User user) throws Exception {
        String operatorId = call.param("operatorId");
        String type = call.param("type");
        String key = operatorId + "/" + type + "/" + call.param("isUserInRoaming");
        long since = parseSince(call.header("If-Modified-Since"));
        if (since > 0 && key.equals(user.catalogueKey) && user.changedAt <= since) {
            call.send(304, null, null);
            return;
        }
        user.catalogueKey = key;
        if (operatorId != null && !operatorId.isEmpty()) {
            user.operatorId = operatorId;
        }
        long now = System.currentTimeMillis();
        JSONObject c = new JSONObject();
        c.put("serverTime", iso(now));
        for (String copied : new String[]{"currencySymbol", "dataRate", "operatorDataRates", "minTopup", "maxTopup",
                "updateFrequency", "maxRewardCount", "isSubscriptionSupported", "clientConfig", "order", "sponsors",
                "categories", "contents", "featuredCampaigns", "rewards", "featuredRewards", "subscriptions",
                "featuredSubscriptions"}) {
            c.put(copied, data.opt(copied));
        }
        c.put("isTestUser", user.testUser);
        c.put("freewayUrlPrefix", server.base + "/apk");
        c.put("balance", money(user.balance));
        c.put("favoriteContents", new JSONArray(user.favorites));
        JSONArray requested = new JSONArray();
        for (String name : user.requested) {
            requested.put(new JSONObject().put("name", name));
        }
        c.put("requestedContents", requested);

        // Offers are for sponsored operators only, and each lists the operators it runs on.
        JSONArray campaigns = new JSONArray();
        if (!"NON_SPONSORED".equalsIgnoreCase(type)) {
            JSONArray all = data.optJSONArray("campaigns");
            for (int i = 0; i < all.length(); i++) {
                JSONObject campaign = all.optJSONObject(i);
                JSONArray operators = campaign.optJSONArray("operators");
                if (operators == null || operatorId == null || contains(operators, operatorId)) {
                    campaigns.put(campaign);
                }
            }
        }
        c.put("campaigns", campaigns);

        JSONArray claimed = new JSONArray();
        JSONArray pendingRewards = new JSONArray();
        JSONArray completedRewards = new JSONArray();
        for (Claim claim : user.claims) {
            JSONObject entry = claimJson(claim, now);
            if (!claim.reward) {
                claimed.put(entry);
            } else if (claim.rewardedOn > 0) {
                completedRewards.put(entry);
            } else {
                pendingRewards.put(entry);
            }
        }
        c.put("claimedCampaigns", claimed);
        c.put("pendingRewards", pendingRewards);
        c.put("completedRewards", completedRewards);
        JSONArray purchased = new JSONArray();
        for (Map.Entry<Integer, Boolean> held : user.subscriptions.entrySet()) {
            if (held.getValue()) {
                purchased.put(new JSONObject().put("id", held.getKey()).put("purchaseId", held.getKey())
                        .put("appStoreProductId", productOf(held.getKey())).put("purchasedOn", iso(user.changedAt)));
            }
        }
        c.put("purchasedSubscriptions", purchased);
        c.put("completedSubscriptions", new JSONArray());

        JSONArray pendingTopups = new JSONArray();
        JSONArray completedTopups = new JSONArray();
        for (Topup topup : user.topups) {
            ("PENDING".equals(topup.status) ? pendingTopups : completedTopups).put(topupJson(topup));
        }
        c.put("pendingTopups", pendingTopups);
        c.put("completedTopups", completedTopups);
        putCountrySupport(c, user.countryCode);
        call.json(200, c);
    }

    private JSONObject claimJson(Claim claim, long now) throws JSONException {
        JSONObject entry = new JSONObject()
                .put("id", claim.campaignId)
                .put("claimId", claim.claimId)
                .put("claimedOn", iso(claim.claimedOn))
                // Seconds of validity from the claim (from the PARTIAL mark for a partial reward), as the
                // app adds them to that time.
                .put("expiresAfter", (claim.expiresAt - (claim.partial ? claim.partialOn : claim.claimedOn)) / 1000)
                .put("usage", claim.downlink + claim.uplink)
                .put("downlinkBytes", claim.downlink)
                .put("uplinkBytes", claim.uplink);
        if (claim.reward) {
            if (claim.rewardedOn > 0) {
                entry.put("rewardedOn", iso(claim.rewardedOn)).put("completedOn", iso(claim.rewardedOn))
                        .put("status", "COMPLETED");
            } else {
                entry.put("status", claim.partial ? "PARTIAL" : "PENDING").put("conversionUrl", conversionUrl(claim));
                if (claim.partial) {
                    entry.put("rewardedOn", iso(claim.partialOn));
                }
            }
        }
        return entry;
    }

    private JSONObject topupJson(Topup topup) throws JSONException {
        JSONObject entry = new JSONObject()
                .put("id", topup.topupId)
                .put("amount", topup.amount)
                .put("type", topup.type)
                .put("status", topup.status)
                .put("redeemedOn", iso(topup.redeemedOn));
        if (topup.completedOn > 0) {
            entry.put("completedOn", iso(topup.completedOn));
        }
        return entry;
    }

    private void setFavorite(Call call, User user) throws Exception {
        int contentId = parseInt(call.param("contentId"), -1);
        if (findById("contents", contentId) == null) {
            call.error(404, 6, "No such app");
            return;
        }
        if (Boolean.parseBoolean(call.param("favoriteStatus"))) {
            user.favorites.add(contentId);
        } else {
            user.favorites.remove(contentId);
        }
        touch(user);
        call.json(200, new JSONObject().put("favoriteContents", new JSONArray(user.favorites)));
    }

    private void contentRequest(Call call, User user) throws Exception {
        String name = call.param("contentName");
        if (name == null || name.trim().isEmpty()) {
            call.error(400, 7, "Name the app you want");
            return;
        }
        if (!user.requested.contains(name.trim())) {
            user.requested.add(name.trim());
        }
        touch(user);
        call.json(200, new JSONObject().put("requestedContents", new JSONArray(user.requested)));
    }

    // ---- offers and rewards ----

    private void claimCampaign(Call call, User user) throws Exception {
        int id = parseInt(call.param("id"), -1);
        JSONObject campaign = findById("campaigns", id);
        long now = System.currentTimeMillis();
        if (campaign == null || !running(campaign, now)) {
            call.error(410, 8, "This offer has ended");
            return;
        }
        for (Claim claim : user.claims) {
            if (!claim.reward && claim.campaignId == id && claim.expiresAt > now && !usedUp(claim, campaign)) {
                call.error(409, 9, "You already have this offer");
                return;
            }
        }
        Claim claim = newClaim(user, id, false, now, campaign.optLong("duration", 0) * 1000);
        call.json(200, new JSONObject()
                .put("id", id)
                .put("claimId", claim.claimId)
                .put("claimedOn", iso(claim.claimedOn))
                .put("expiresAfter", (claim.expiresAt - now) / 1000));
    }

    private void claimReward(Call call, User user) throws Exception {
        int id = parseInt(call.param("id"), -1);
        JSONObject reward = findById("rewards", id);
        long now = System.currentTimeMillis();
        if (reward == null || !running(reward, now)) {
            call.error(410, 8, "This reward has ended");
            return;
        }
        Claim claim = claimsById.get(parseInt(call.param("claimId"), -1));
        if (claim == null || claim.user != user || claim.campaignId != id) {
            claim = null;
            int open = 0;
            for (Claim c : user.claims) {
                if (c.reward && c.campaignId == id && c.rewardedOn > 0) {
                    call.error(409, 10, "You already earned this reward");
                    return;
                }
                if (c.reward && c.rewardedOn == 0 && c.expiresAt > now) {
                    open++;
                    if (c.campaignId == id) {
                        claim = c;
                    }
                }
            }
            if (claim == null) {
                if (open >= data.optInt("maxRewardCount", Integer.MAX_VALUE)) {
                    call.error(403, 11, "Finish a reward you started first");
                    return;
                }
                claim = newClaim(user, id, true, now, reward.optLong("rewardExpiryTime", 2592000) * 1000);
            }
        }
        call.json(200, new JSONObject()
                .put("id", id)
                .put("claimId", claim.claimId)
                .put("claimedOn", iso(claim.claimedOn))
                .put("expiresAfter", Math.max(0, (claim.expiresAt - now) / 1000))
                .put("balance", money(user.balance))
                .put("rewardUrl", reward.optString("rewardUrl"))
                .put("conversionUrl", conversionUrl(claim)));
    }

    private Claim newClaim(User user, int campaignId, boolean reward, long now, long validMs) {
        Claim claim = new Claim();
        claim.claimId = nextClaimId++;
        claim.campaignId = campaignId;
        claim.reward = reward;
        claim.claimedOn = now;
        claim.expiresAt = now + validMs;
        claim.user = user;
        user.claims.add(claim);
        claimsById.put(claim.claimId, claim);
        touch(user);
        return claim;
    }

    private String conversionUrl(Claim claim) {
        return server.base + "/conversion?claimId=" + claim.claimId;
    }

    /** GET of a conversion URL the server handed out: the reward is earned (or marked PARTIAL). */
    private void conversion(Call call) throws Exception {
        Claim claim = claimsById.get(parseInt(call.param("claimId"), -1));
        if (claim == null || !claim.reward) {
            call.error(404, 12, "Unknown claim");
            return;
        }
        long now = System.currentTimeMillis();
        if (claim.rewardedOn == 0) {
            if (claim.expiresAt <= now) {
                call.error(410, 8, "This reward has expired");
                return;
            }
            if ("PARTIAL".equalsIgnoreCase(call.param("status"))) {
                if (!claim.partial) {
                    claim.partialOn = now;
                }
                claim.partial = true;
            } else {
                JSONObject reward = findById("rewards", claim.campaignId);
                claim.rewardedOn = now;
                claim.user.balance += reward == null ? 0 : reward.optDouble("reward", 0);
            }
            touch(claim.user);
        }
        call.json(200, new JSONObject()
                .put("claimId", claim.claimId)
                .put("status", claim.rewardedOn > 0 ? "COMPLETED" : claim.partial ? "PARTIAL" : "PENDING")
                .put("balance", money(claim.user.balance)));
    }

    private void rewardStatus(Call call, User user) throws Exception {
        List<Integer> ids = ids(call.param("ids"));
        long now = System.currentTimeMillis();
        JSONArray rewards = new JSONArray();
        JSONArray pending = new JSONArray();
        JSONArray completed = new JSONArray();
        for (Claim claim : user.claims) {
            if (claim.reward && (ids.contains(claim.claimId) || ids.contains(claim.campaignId))) {
                JSONObject entry = claimJson(claim, now);
                rewards.put(entry);
                (claim.rewardedOn > 0 ? completed : pending).put(entry);
            }
        }
        call.json(200, new JSONObject().put("balance", money(user.balance)).put("rewards", rewards)
                .put("pendingRewards", pending).put("completedRewards", completed));
    }

    private void promoConversion(Call call, User user) throws Exception {
        long earning = parseLong(call.param("earning"), -1);
        if (earning < 0) {
            call.error(400, 13, "No earning given");
            return;
        }
        // The earning is in bytes; clientConfig.runningCounterRate is the credit per MB.
        double rate = Double.parseDouble(data.optJSONObject("clientConfig").optString("runningCounterRate", "0"));
        user.balance += earning / 1048576.0 * rate;
        touch(user);
        call.json(200, new JSONObject().put("adapter", call.param("adapter")).put("balance", money(user.balance)));
    }

    // ---- top-ups ----

    private void topup(Call call, User user) throws Exception {
        double amount;
        try {
            amount = Double.parseDouble(call.param("amount"));
        } catch (Exception e) {
            call.error(400, 14, "Choose an amount");
            return;
        }
        double min = Double.parseDouble(data.optString("minTopup", "0"));
        double max = Double.parseDouble(data.optString("maxTopup", "0"));
        if (amount <= 0 || amount < min || (max > 0 && amount > max)) {
            call.error(400, 15, "The amount must be between " + min + " and " + max);
            return;
        }
        List<Double> offered = offeredAmounts(call.param("id"));
        if (!offered.isEmpty() && !offered.contains(amount)) {
            call.error(400, 15, "Choose one of the amounts offered");
            return;
        }
        if (amount > user.balance + 1e-9) {
            call.error(400, 16, "Your balance is too low");
            return;
        }
        user.balance -= amount;
        Topup topup = new Topup();
        topup.topupId = nextTopupId++;
        topup.operatorId = call.param("id");
        topup.type = parseInt(call.param("type"), 0);
        topup.amount = amount;
        topup.redeemedOn = System.currentTimeMillis();
        user.topups.add(topup);
        touch(user);
        JSONObject answer = new JSONObject()
                .put("topupId", topup.topupId)
                .put("balance", money(user.balance))
                .put("redeemedOn", iso(topup.redeemedOn));
        String shortCode = call.param("shortCode");
        if (shortCode != null && !shortCode.isEmpty()) {
            // A voucher top-up gets a PIN to dial.
            topup.pin = String.valueOf(100000000L + (long) (random.nextDouble() * 899999999L));
            answer.put("pin", topup.pin).put("instructions", "Dial *" + shortCode + "*" + topup.pin + "# to load it");
        }
        call.json(200, answer);
    }

    /** The amounts of the operator's denominations, over all its wallets; empty for no operator. */
    private List<Double> offeredAmounts(String operatorId) {
        List<Double> amounts = new ArrayList<>();
        JSONArray topups = data.optJSONObject("topupDenominations").optJSONArray("topups");
        for (int i = 0; operatorId != null && i < topups.length(); i++) {
            JSONObject wallets = topups.optJSONObject(i).optJSONObject(operatorId);
            for (Iterator<String> it = wallets == null ? null : wallets.keys(); it != null && it.hasNext(); ) {
                JSONArray denominations = wallets.optJSONObject(it.next()).optJSONArray("denominations");
                for (int j = 0; denominations != null && j < denominations.length(); j++) {
                    amounts.add(denominations.optJSONObject(j).optDouble("amount"));
                }
            }
        }
        return amounts;
    }

    /** A pending top-up is delivered when its status is asked for. */
    private void topupStatus(Call call, User user) throws Exception {
        List<Integer> ids = ids(call.param("ids"));
        JSONArray topups = new JSONArray();
        for (Topup topup : user.topups) {
            if (ids.contains(topup.topupId)) {
                if ("PENDING".equals(topup.status)) {
                    topup.status = "COMPLETED";
                    topup.completedOn = System.currentTimeMillis();
                    touch(user);
                }
                topups.put(topupJson(topup));
            }
        }
        call.json(200, new JSONObject().put("balance", money(user.balance)).put("topups", topups));
    }

    private void denominations(Call call) throws Exception {
        JSONObject all = data.optJSONObject("topupDenominations");
        String id = call.param("id");
        if (id == null || id.isEmpty()) {
            call.json(200, all);
            return;
        }
        JSONArray topups = new JSONArray();
        JSONArray source = all.optJSONArray("topups");
        for (int i = 0; i < source.length(); i++) {
            if (source.optJSONObject(i).has(id)) {
                topups.put(source.optJSONObject(i));
            }
        }
        if (topups.length() == 0) {
            call.error(404, 17, "No top-ups for " + id);
            return;
        }
        call.json(200, new JSONObject().put("operators", all.optJSONArray("operators")).put("topups", topups));
    }

    // ---- user data ----

    private void setMetadata(Call call, User user) throws Exception {
        if (call.json == null) {
            call.error(400, 18, "Metadata must be JSON");
            return;
        }
        user.metadata = call.json;
        user.appVersion = call.json.optString("appVersion", user.appVersion);
        if (call.json.has("profile")) {
            user.profile = call.json.isNull("profile") ? null : call.json.opt("profile").toString();
        }
        JSONObject operator = call.json.optJSONObject("operator");
        if (operator != null && operator.has("operatorId")) {
            user.operatorId = operator.optString("operatorId");
        }
        touch(user);
        call.json(200, new JSONObject().put("userId", user.userId));
    }

    /** Clears what the user did; the sign-in stays. */
    private void reset(Call call, User user) throws Exception {
        for (Claim claim : user.claims) {
            claimsById.remove(claim.claimId);
        }
        user.claims.clear();
        user.favorites.clear();
        user.requested.clear();
        user.topups.clear();
        user.appUsage.clear();
        user.profile = null;
        user.metadata = null;
        user.userdata = null;
        user.manifests = 0;
        user.balance = data.optDouble("installBalance", 0);
        touch(user);
        call.json(200, new JSONObject().put("id", user.userId).put("customerId", user.customerId));
    }

    private void verifySubscription(Call call, User user) throws Exception {
        // Purchases are never accepted here; a subscription a test recorded is good while it renews,
        // then cancelled (CANCELLED_BUNDLE, 102); any other id is unknown (BUNDLE_NOT_FOUND, 100).
        JSONArray active = call.json == null ? null : call.json.optJSONArray("activeSubscriptionIds");
        JSONArray invalid = new JSONArray();
        for (int i = 0; active != null && i < active.length(); i++) {
            Boolean renewing = user.subscriptions.get(active.optInt(i));
            if (renewing == null) {
                invalid.put(new JSONObject().put("purchaseId", active.optInt(i)).put("code", 100)
                        .put("message", "No purchase on record"));
            } else if (!renewing) {
                invalid.put(new JSONObject().put("purchaseId", active.optInt(i)).put("code", 102)
                        .put("message", "Cancelled at the store"));
            }
        }
        call.json(200, new JSONObject().put("invalid", invalid));
    }

    /** logEvent and the usage uploads may come before sign-in; a token they carry must be valid. */
    private void optionalTokenCall(Call call, String name) throws Exception {
        User user = userOf(call);
        boolean hasToken = call.param("token") != null || call.param("accessToken") != null;
        if (hasToken && user == null) {
            call.error(401, 0, "Sign in again");
            return;
        }
        if (name.equals("logEvent")) {
            JSONArray events = call.json == null ? null : call.json.optJSONArray("events");
            int count = events == null ? 0 : events.length();
            if (user != null) {
                user.events += count;
            } else {
                anonymousEvents += count;
            }
            call.json(200, new JSONObject().put("received", count));
            return;
        }
        long bytes = 0;
        if (call.json != null) {
            JSONObject campaignUsage = call.json.optJSONObject("campaignUsage");
            if (campaignUsage != null && user != null) {
                bytes += campaignUsage(user, campaignUsage.optJSONArray("sponsoredUsage"));
            }
            JSONArray usage = call.json.optJSONArray("usage");
            if (usage != null) {
                bytes += appUsage(user, usage);
            }
        }
        if (user == null) {
            anonymousUsageBytes += bytes;
        } else {
            touch(user);
        }
        call.json(200, new JSONObject().put("bytes", bytes));
    }

    /** The VPN's Freeway upload: bytes per campaign go onto the user's claim of it. */
    private long campaignUsage(User user, JSONArray sponsored) {
        long total = 0;
        for (int i = 0; sponsored != null && i < sponsored.length(); i++) {
            JSONObject entry = sponsored.optJSONObject(i);
            int campaignId = entry.optInt("campaignId");
            JSONObject usage = entry.optJSONObject("usage");
            if (usage == null) {
                continue;
            }
            Claim target = null;
            for (Claim claim : user.claims) {
                if (!claim.reward && claim.campaignId == campaignId) {
                    target = claim;
                }
            }
            for (Iterator<String> it = usage.keys(); it.hasNext(); ) {
                JSONObject bytes = usage.optJSONObject(it.next());
                long down = bytes.optLong("downlinkBytes");
                long up = bytes.optLong("uplinkBytes");
                total += down + up;
                if (target != null) {
                    target.downlink += down;
                    target.uplink += up;
                }
            }
        }
        return total;
    }

    /** The DataFlex and legacy uploads: bytes per app id. */
    private long appUsage(User user, JSONArray usage) {
        long total = 0;
        for (int i = 0; i < usage.length(); i++) {
            JSONObject entry = usage.optJSONObject(i);
            if (entry == null) {
                continue;
            }
            JSONArray apps = entry.optJSONArray("appData");
            if (apps == null) {
                apps = new JSONArray().put(entry);
            }
            for (int j = 0; j < apps.length(); j++) {
                JSONObject app = apps.optJSONObject(j);
                long bytes = app.optLong("inBytes") + app.optLong("outBytes");
                for (String section : new String[]{"sponsoredData", "nonSponsoredData"}) {
                    JSONObject part = app.optJSONObject(section);
                    if (part != null) {
                        bytes += part.optLong("inBytes") + part.optLong("outBytes");
                    }
                }
                total += bytes;
                if (user != null) {
                    user.appUsage.merge(app.optString("appId"), bytes, Long::sum);
                }
            }
        }
        return total;
    }

    private void packageIds(Call call) throws Exception {
        JSONArray names;
        try {
            names = new JSONArray(call.param("packageNames"));
        } catch (Exception e) {
            call.error(400, 19, "packageNames must be a JSON array");
            return;
        }
        JSONArray ids = new JSONArray();
        JSONArray contents = data.optJSONArray("contents");
        for (int i = 0; i < names.length(); i++) {
            for (int j = 0; j < contents.length(); j++) {
                JSONObject app = contents.optJSONObject(j);
                if (!app.optString("packageName").isEmpty() && app.optString("packageName").equals(names.optString(i))) {
                    ids.put(new JSONObject().put(names.optString(i), app.optInt("id")));
                }
            }
        }
        call.json(200, new JSONObject().put("ids", ids));
    }

    // ---- weather: the nearest city of the data file and a forecast worked out from it ----

    private void weather(Call call) throws Exception {
        double lat;
        double lng;
        try {
            lat = Double.parseDouble(call.param("lat"));
            lng = Double.parseDouble(call.param("long"));
        } catch (Exception e) {
            call.error(400, 20, "lat and long are needed");
            return;
        }
        JSONArray cities = data.optJSONArray("cities");
        JSONObject city = null;
        double best = Double.MAX_VALUE;
        for (int i = 0; i < cities.length(); i++) {
            JSONObject c = cities.optJSONObject(i);
            double d = OutsideHosts.distanceMeters(lat, lng, c.optDouble("lat"), c.optDouble("long"));
            if (d < best) {
                best = d;
                city = c;
            }
        }
        SimpleDateFormat text = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        text.setTimeZone(TimeZone.getTimeZone("UTC"));
        long day = 86400000L;
        long start = System.currentTimeMillis() / day * day + day / 2;
        JSONArray forecast = new JSONArray();
        String[] icons = {"01d", "02d", "03d", "10d", "04d"};
        for (int i = 0; i < 5; i++) {
            long t = start + i * day;
            int dayOfYear = (int) ((t / day) % 365);
            double seasonal = 8 * Math.cos(2 * Math.PI * (dayOfYear - 200) / 365.0) * Math.signum(lat);
            double c = Math.round((city.optDouble("meanC") + seasonal + ((dayOfYear * 7 + (int) lat) % 5 - 2)) * 10) / 10.0;
            forecast.put(new JSONObject()
                    .put("td", t / 1000)
                    .put("tdText", text.format(new Date(t)))
                    .put("tempC", new JSONObject().put("temp", c))
                    .put("tempF", new JSONObject().put("temp", Math.round((c * 9 / 5 + 32) * 10) / 10.0))
                    .put("weatherIcon", icons[Math.floorMod(dayOfYear + (int) lng, icons.length)]));
        }
        JSONObject location = new JSONObject()
                .put("city", city.optString("city"))
                .put("state", city.optString("state"))
                .put("country", city.optString("country"))
                .put("countryCode", city.optString("countryCode"))
                .put("display", city.optString("city") + ", " + city.optString("country"));
        call.json(200, new JSONObject().put("location", location).put("weatherForecast", forecast));
    }

    // ---- helpers ----

    private JSONObject findById(String section, int id) {
        JSONArray list = data.optJSONArray(section);
        for (int i = 0; list != null && i < list.length(); i++) {
            if (list.optJSONObject(i).optInt("id") == id) {
                return list.optJSONObject(i);
            }
        }
        return null;
    }

    private static boolean running(JSONObject item, long now) {
        long start = parseIso(item.optString("startTime"));
        long end = parseIso(item.optString("endTime"));
        return (start <= 0 || start <= now) && (end <= 0 || now < end);
    }

    private static boolean usedUp(Claim claim, JSONObject campaign) {
        long limit = campaign.optLong("usage", -1);
        return limit >= 0 && claim.downlink + claim.uplink >= limit;
    }

    private String productOf(int offerId) {
        JSONArray offers = data.optJSONArray("subscriptions");
        for (int i = 0; i < offers.length(); i++) {
            if (offers.optJSONObject(i).optInt("id") == offerId) {
                return offers.optJSONObject(i).optJSONObject("products").optJSONObject("0").optString("appStoreProductId");
            }
        }
        return null;
    }

    private void touch(User user) {
        user.changedAt = System.currentTimeMillis();
    }

    private String newToken() {
        return Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
    }

    private static String digits(String s) {
        return s == null ? "" : s.replaceAll("\\D", "");
    }

    private static List<Integer> ids(String raw) {
        List<Integer> ids = new ArrayList<>();
        Matcher m = Pattern.compile("\\d+").matcher(raw == null ? "" : raw);
        while (m.find()) {
            ids.add(Integer.parseInt(m.group()));
        }
        return ids;
    }

    private static int parseInt(String s, int fallback) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return fallback;
        }
    }

    private static long parseLong(String s, long fallback) {
        try {
            return Long.parseLong(s.trim());
        } catch (Exception e) {
            return fallback;
        }
    }

    static String money(double value) {
        return String.format(Locale.US, "%.2f", value);
    }

    static String iso(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    static long parseIso(String text) {
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            return format.parse(text).getTime();
        } catch (Exception e) {
            return 0;
        }
    }

    /** If-Modified-Since as the app stores it (epoch millis or seconds), or an HTTP date. */
    private static long parseSince(String value) {
        if (value == null || value.trim().isEmpty()) {
            return 0;
        }
        String v = value.trim();
        if (v.matches("\\d+")) {
            long n = Long.parseLong(v);
            return n < 100000000000L ? n * 1000 : n;
        }
        try {
            SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
            return format.parse(v).getTime();
        } catch (Exception e) {
            return 0;
        }
    }

    static boolean contains(JSONArray array, String value) {
        for (int i = 0; array != null && i < array.length(); i++) {
            if (array.optString(i).equals(value)) {
                return true;
            }
        }
        return false;
    }
}
