/*
 * Stand-in part: the outside hosts the code reads, served by the stand-in server (stubs/server)
 * under their own paths: the public-IP lookup (/ip), the featured-images list (/images.json), the
 * places API (.../local_highlights.json), the roaming-pack portal (/mpcc or, proxied, its own host's
 * root; /mpcc/portal/config.js, /mpcc/api/subscriptions/{usage,active,available,activate}), and the
 * files the catalogue points at (/img/<type>/<name>.png, /apk/<package>.apk, /web/..., /sponsor/...).
 */
package com.meltario.stubs.server;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

final class OutsideHosts {

    private final StubServer server;
    private final JSONObject data;
    private final SecureRandom random = new SecureRandom();
    /** Portal visits that have not yet been turned into a token. */
    private final Set<String> portalSessions = new HashSet<>();
    /** Roaming token -> codes of the packs it has activated. */
    private final Map<String, Set<String>> roamingTokens = new HashMap<>();

    OutsideHosts(StubServer server) {
        this.server = server;
        this.data = server.data;
    }

    synchronized void handle(Call call) throws Exception {
        String path = call.path;
        // The SDK's public-IP lookup names its host; it reaches here through the JVM's http proxy.
        if (path.equals("/ip") || String.valueOf(call.header("Host")).startsWith("whatismyip.akamai.com")) {
            call.send(200, "text/plain", call.remoteAddress().getBytes(StandardCharsets.US_ASCII));
        } else if (path.endsWith("/images.json")) {
            call.json(200, data.optJSONObject("images"));
        } else if (path.endsWith("/local_highlights.json")) {
            places(call);
        } else if (path.startsWith("/mpcc")
                || path.equals("/") && String.valueOf(call.header("Host")).startsWith("roam.exampletel.example")) {
            // The portal root is a fixed host in the code; it reaches here through the JVM's http proxy.
            roamingPortal(call);
        } else if (path.startsWith("/img/")) {
            image(call);
        } else if (path.startsWith("/apk/")) {
            apk(call);
        } else if (path.startsWith("/web/") || path.startsWith("/sponsor/")) {
            String page = "<html><body><h1>" + path.substring(path.lastIndexOf('/') + 1) + "</h1></body></html>";
            call.send(200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
        } else {
            call.error(404, 404, "Nothing at " + path);
        }
    }

    // ---- places: the points of the data file within max_distance, best first ----

    private void places(Call call) throws Exception {
        if (isEmpty(call.param("account")) || isEmpty(call.param("token"))) {
            call.error(401, 1, "account and token are needed");
            return;
        }
        double lat;
        double lng;
        try {
            lat = Double.parseDouble(call.param("latitude"));
            lng = Double.parseDouble(call.param("longitude"));
        } catch (Exception e) {
            call.error(400, 2, "latitude and longitude are needed");
            return;
        }
        double max = call.param("max_distance") == null ? 5000 : Double.parseDouble(call.param("max_distance"));
        List<JSONObject> found = new ArrayList<>();
        JSONArray places = data.optJSONArray("places");
        for (int i = 0; i < places.length(); i++) {
            JSONObject p = places.optJSONObject(i);
            double distance = distanceMeters(lat, lng, p.optDouble("latitude"), p.optDouble("longitude"));
            if (distance <= max) {
                JSONObject size = new JSONObject().put("url", server.base + "/img/medium/" + p.optString("id") + ".png")
                        .put("width", 64).put("height", 64);
                found.add(new JSONObject()
                        .put("id", p.optString("id"))
                        .put("name", p.optString("name"))
                        .put("score", p.optDouble("score"))
                        .put("snippet", p.optString("snippet"))
                        .put("distance", Math.round(distance))
                        .put("coordinates", new JSONObject().put("latitude", p.optDouble("latitude"))
                                .put("longitude", p.optDouble("longitude")))
                        .put("images", new JSONArray().put(new JSONObject().put("sizes", new JSONObject()
                                .put("thumbnail", size).put("medium", size).put("original", size))))
                        .put("attribution", new JSONArray()));
            }
        }
        found.sort((a, b) -> Double.compare(b.optDouble("score"), a.optDouble("score")));
        JSONObject result = new JSONObject().put("pois", new JSONArray(found)).put("poi_division", new JSONArray());
        call.json(200, new JSONObject().put("results", new JSONArray().put(result)));
    }

    static double distanceMeters(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    // ---- the roaming-pack portal ----

    private void roamingPortal(Call call) throws Exception {
        String path = call.path;
        if (path.equals("/mpcc") || path.equals("/mpcc/") || path.equals("/")) {
            // The landing page sends the device on to the portal with its visit in the query.
            String visit = Long.toHexString(random.nextLong());
            portalSessions.add(visit);
            call.redirect(server.base + "/mpcc/portal/welcome?m=s&visit=" + visit);
        } else if (path.equals("/mpcc/portal/config.js")) {
            String js = "var config = {\n  serverUrl : \"" + server.base + "/mpcc/api\"\n};\n";
            call.send(200, "application/javascript", js.getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/mpcc/api/subscriptions/usage")) {
            String msg = call.param("msg");
            String visit = msg == null ? null : msg.replaceAll(".*visit=([0-9a-f]+).*", "$1");
            if (visit == null || !portalSessions.remove(visit)) {
                call.json(200, new JSONObject().put("code", 1001402));
                return;
            }
            String token = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
            roamingTokens.put(token, new HashSet<>());
            call.json(200, new JSONObject().put("code", 0).put("token", token));
        } else if (path.startsWith("/mpcc/api/subscriptions/")) {
            Set<String> active = roamingTokens.get(call.param("token"));
            if (active == null) {
                call.json(200, new JSONObject().put("code", 53));
                return;
            }
            String what = call.endpoint();
            JSONArray packs = data.optJSONArray("roamingPacks");
            if (what.equals("activate")) {
                String code = call.param("packageCode");
                JSONObject pack = null;
                for (int i = 0; i < packs.length(); i++) {
                    if (packs.optJSONObject(i).optString("packageCode").equals(code)) {
                        pack = packs.optJSONObject(i);
                    }
                }
                int result = pack == null ? 1001030
                        : active.contains(code) ? 1001032
                        : !pack.optString("description").contains("<price>free</price>") ? 1001033 : 0;
                if (result == 0) {
                    active.add(code);
                }
                call.json(200, new JSONObject().put("code", result));
                return;
            }
            JSONArray list = new JSONArray();
            for (int i = 0; i < packs.length(); i++) {
                JSONObject pack = packs.optJSONObject(i);
                boolean isActive = active.contains(pack.optString("packageCode"));
                if (what.equals("active") == isActive) {
                    list.put(pack);
                }
            }
            call.json(200, new JSONObject().put("code", 0).put("list", list));
        } else {
            call.error(404, 404, "Nothing at " + path);
        }
    }

    // ---- files the catalogue points at ----

    /** A solid square whose colour comes from the file name, so each picture is told apart. */
    private void image(Call call) throws Exception {
        String name = call.endpoint();
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Color color = Color.getHSBColor((name.hashCode() & 0xffff) / 65535f, 0.6f, 0.85f);
        for (int y = 0; y < 64; y++) {
            for (int x = 0; x < 64; x++) {
                image.setRGB(x, y, color.getRGB());
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        call.send(200, "image/png", out.toByteArray());
    }

    /** An archive named after a catalogue app, for the sponsored-install download. */
    private void apk(Call call) throws Exception {
        String file = call.endpoint();
        String packageName = file.endsWith(".apk") ? file.substring(0, file.length() - 4) : file;
        JSONArray contents = data.optJSONArray("contents");
        boolean known = false;
        for (int i = 0; i < contents.length(); i++) {
            known |= !packageName.isEmpty() && contents.optJSONObject(i).optString("packageName").equals(packageName);
        }
        if (!known) {
            call.error(404, 404, "No app " + packageName);
            return;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry("package.txt"));
            zip.write(packageName.getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        call.send(200, "application/vnd.android.package-archive", out.toByteArray());
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
