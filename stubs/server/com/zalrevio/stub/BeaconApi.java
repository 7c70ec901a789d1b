/*
 * Stand-in for the beacon API (the Beaconstac servers rules-api.example, api.vendor.example and
 * analytics.example; one handler serves all three, by path). It answers from stubs/data/
 * beacon-api.json: organizations with their API tokens, places, beacons and rules. Requests
 * authenticate with "Authorization: Token <api_key>" and see only their organization's data.
 */
package com.zalrevio.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The beacon API's routes of the stand-in server (see StubServer). */
public final class BeaconApi {
    /** Rules per page of /api/1.0/rules/. */
    static final int PAGE_SIZE = 2;

    private static JSONObject data;
    private static final List<JSONObject> eventLogs = Collections.synchronizedList(new ArrayList<>());
    private static final List<JSONObject> webhookCalls = Collections.synchronizedList(new ArrayList<>());

    private BeaconApi() {
    }

    static void register(HttpsServer server) {
        server.createContext("/api/1.0/rules/", ex -> handle(ex, () -> rules(ex)));
        server.createContext("/api/1.0/beacons/", ex -> handle(ex, () -> list(ex, "beacons")));
        server.createContext("/api/1.0/places/", ex -> handle(ex, () -> list(ex, "places")));
        server.createContext("/api/1.0/eventlogger/", ex -> handle(ex, () -> eventLogger(ex)));
        server.createContext("/api/1.0/webhook/", ex -> handle(ex, () -> webhook(ex)));
    }

    static void reset() throws Exception {
        data = new JSONObject(StubServer.data("beacon-api.json"));
        eventLogs.clear();
        webhookCalls.clear();
    }

    /**
     * Event packets posted to the eventlogger, in arrival order; each is the posted JSON with the
     * "organization" of the query added as "_organization".
     */
    public static List<JSONObject> eventLogs() {
        synchronized (eventLogs) {
            return new ArrayList<>(eventLogs);
        }
    }

    /** Webhook calls received: {"headers": {lower-case name: value}, "body": posted JSON}. */
    public static List<JSONObject> webhookCalls() {
        synchronized (webhookCalls) {
            return new ArrayList<>(webhookCalls);
        }
    }

    private interface Route {
        void run() throws IOException, JSONException;
    }

    private static void handle(HttpExchange ex, Route route) throws IOException {
        try {
            route.run();
        } catch (JSONException e) {
            StubServer.send(ex, 400, "{\"detail\":\"Malformed JSON: " + e.getMessage().replace("\"", "'") + "\"}");
        } finally {
            ex.close();
        }
    }

    /**
     * The organization whose token the request carries, or null after answering 401 (no or unknown
     * token) or 403 (the token's organization is not the one asked for).
     */
    private static JSONObject authorize(HttpExchange ex) throws IOException, JSONException {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String token = auth != null && auth.startsWith("Token ") ? auth.substring(6).trim() : null;
        JSONArray orgs = data.getJSONArray("organizations");
        for (int i = 0; i < orgs.length(); i++) {
            JSONObject org = orgs.getJSONObject(i);
            if (org.getString("api_key").equals(token)) {
                String asked = StubServer.query(ex).get("organization");
                if (asked == null || !asked.equals(String.valueOf(org.getInt("id")))) {
                    StubServer.send(ex, 403, "{\"detail\":\"You do not have permission to perform this action.\"}");
                    return null;
                }
                return org;
            }
        }
        StubServer.send(ex, 401, "{\"detail\":\"Invalid token.\"}");
        return null;
    }

    private static boolean method(HttpExchange ex, String method) throws IOException {
        if (!ex.getRequestMethod().equals(method)) {
            StubServer.send(ex, 405, "{\"detail\":\"Method \\\"" + ex.getRequestMethod() + "\\\" not allowed.\"}");
            return false;
        }
        return true;
    }

    /** The entries of data[kind] that belong to the organization. */
    private static List<JSONObject> ofOrganization(String kind, int orgId) throws JSONException {
        List<JSONObject> found = new ArrayList<>();
        JSONArray all = data.getJSONArray(kind);
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getInt("organization") == orgId) {
                found.add(all.getJSONObject(i));
            }
        }
        return found;
    }

    private static JSONObject page(List<JSONObject> items, Object next, Object previous) throws JSONException {
        JSONObject answer = new JSONObject();
        answer.put("count", items.size());
        answer.put("next", next);
        answer.put("previous", previous);
        answer.put("results", new JSONArray(items));
        return answer;
    }

    /** GET beacons or places of the organization, all in one page. */
    private static void list(HttpExchange ex, String kind) throws IOException, JSONException {
        if (!method(ex, "GET")) {
            return;
        }
        JSONObject org = authorize(ex);
        if (org == null) {
            return;
        }
        StubServer.send(ex, 200, page(ofOrganization(kind, org.getInt("id")), JSONObject.NULL,
                JSONObject.NULL).toString());
    }

    /** GET rules of the organization, PAGE_SIZE a page; "next" is null on the last page. */
    private static void rules(HttpExchange ex) throws IOException, JSONException {
        if (!method(ex, "GET")) {
            return;
        }
        JSONObject org = authorize(ex);
        if (org == null) {
            return;
        }
        int pageNo;
        try {
            pageNo = Integer.parseInt(StubServer.query(ex).getOrDefault("page", "1"));
        } catch (NumberFormatException e) {
            pageNo = 0;
        }
        List<JSONObject> rules = ofOrganization("rules", org.getInt("id"));
        int from = (pageNo - 1) * PAGE_SIZE;
        if (pageNo < 1 || (from >= rules.size() && pageNo > 1)) {
            StubServer.send(ex, 404, "{\"detail\":\"Invalid page.\"}");
            return;
        }
        int to = Math.min(from + PAGE_SIZE, rules.size());
        String base = "https://" + ex.getRequestHeaders().getFirst("Host") + ex.getRequestURI().getPath()
                + "?organization=" + org.getInt("id") + "&page=";
        Object next = to < rules.size() ? base + (pageNo + 1) : JSONObject.NULL;
        Object previous = pageNo > 1 ? base + (pageNo - 1) : JSONObject.NULL;
        JSONObject answer = page(rules.subList(from, to), next, previous);
        answer.put("count", rules.size());
        StubServer.send(ex, 200, answer.toString());
    }

    /** POST of one header's events; kept in memory, answered with the number of events taken. */
    private static void eventLogger(HttpExchange ex) throws IOException, JSONException {
        if (!method(ex, "POST")) {
            return;
        }
        JSONObject org = authorize(ex);
        if (org == null) {
            return;
        }
        JSONObject packet = new JSONObject(StubServer.body(ex));
        JSONArray events = packet.getJSONArray("events");
        packet.put("_organization", org.getInt("id"));
        eventLogs.add(packet);
        StubServer.send(ex, 201, new JSONObject().put("status", "created")
                .put("events", events.length()).toString());
    }

    /** A webhook target: records the headers and JSON body it got and echoes the body's keys. */
    private static void webhook(HttpExchange ex) throws IOException, JSONException {
        if (!method(ex, "POST")) {
            return;
        }
        Map<String, String> headers = new TreeMap<>();
        for (Map.Entry<String, List<String>> h : ex.getRequestHeaders().entrySet()) {
            headers.put(h.getKey().toLowerCase(Locale.ROOT), String.join(",", h.getValue()));
        }
        String raw = StubServer.body(ex);
        JSONObject body = raw.isEmpty() ? new JSONObject() : new JSONObject(raw);
        webhookCalls.add(new JSONObject().put("headers", new JSONObject(headers)).put("body", body));
        StubServer.send(ex, 200, new JSONObject().put("received", body.names() == null
                ? new JSONArray() : body.names()).toString());
    }
}
