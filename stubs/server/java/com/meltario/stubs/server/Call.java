/*
 * Stand-in part: one request to the stand-in server (stubs/server) and its answer. It reads the
 * query string, a form-encoded or JSON body and the headers the app's HTTP client sends, and writes
 * the answer with a fixed length so that HTTP/1.0 callers that read until EOF get a closed
 * connection.
 */
package com.meltario.stubs.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

final class Call {

    final HttpExchange exchange;
    final String method;
    final String path;
    final String body;
    /** Query and form parameters; a blank name (the SDK's hidden parameter names) is kept as "". */
    final Map<String, String> params = new LinkedHashMap<>();
    /** Every parameter value, in order, also those under a repeated (blank) name. */
    final List<String> values = new ArrayList<>();
    /** The body when it is a JSON object, else null. */
    final JSONObject json;

    Call(HttpExchange exchange) throws IOException {
        this.exchange = exchange;
        this.method = exchange.getRequestMethod();
        // The client sends the absolute URL as request target; getPath() drops scheme and host.
        this.path = exchange.getRequestURI().getPath();
        this.body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        parseForm(exchange.getRequestURI().getRawQuery());
        JSONObject parsed = null;
        String trimmed = body.trim();
        if (trimmed.startsWith("{")) {
            try {
                parsed = new JSONObject(trimmed);
            } catch (JSONException e) {
                parsed = null;
            }
        } else if (!trimmed.isEmpty() && !trimmed.startsWith("[")) {
            parseForm(trimmed);
        }
        this.json = parsed;
    }

    private void parseForm(String raw) {
        if (raw == null || raw.isEmpty()) {
            return;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.putIfAbsent(decode(name), decode(value));
            values.add(decode(value));
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    /** The last path segment: the endpoint name. */
    String endpoint() {
        int slash = path.lastIndexOf('/');
        return slash < 0 ? path : path.substring(slash + 1);
    }

    /** A parameter from the query, the form body or the top level of a JSON body, else null. */
    String param(String name) {
        String value = params.get(name);
        if (value == null && json != null && json.has(name) && !json.isNull(name)) {
            value = json.opt(name).toString();
        }
        return value;
    }

    String header(String name) {
        return exchange.getRequestHeaders().getFirst(name);
    }

    String remoteAddress() {
        return exchange.getRemoteAddress().getAddress().getHostAddress();
    }

    void json(int status, JSONObject answer) throws IOException {
        if (path.startsWith("/scspsd/") && !answer.has("serverTime") && !answer.has("error")) {
            // The app takes its server-time anchor from any API answer that carries one.
            try {
                answer.put("serverTime", AppApi.iso(System.currentTimeMillis()));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }
        send(status, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    void error(int status, int errorCode, String message) throws IOException {
        JSONObject error = new JSONObject();
        try {
            error.put("message", message);
            error.put("errorCode", errorCode);
            json(status, new JSONObject().put("error", error));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    void send(int status, String contentType, byte[] data) throws IOException {
        if (contentType != null) {
            exchange.getResponseHeaders().set("Content-Type", contentType);
        }
        if (data == null || data.length == 0) {
            exchange.sendResponseHeaders(status, -1);
        } else {
            exchange.sendResponseHeaders(status, data.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(data);
            }
        }
        exchange.close();
    }

    void redirect(String location) throws IOException {
        exchange.getResponseHeaders().set("Location", location);
        send(302, null, null);
    }
}
