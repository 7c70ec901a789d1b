/*
 * Stand-in for the app's own API (api.zalrevio.example, paths under /v1/), which cannot be had
 * here. It answers from stubs/data/app-api.json (vendors with their rewards and beacons, the gift
 * box, feedback forms) and from what the app sent: check-ins, analytics hits and the events those
 * raise for the long-poll.
 */
package com.zalrevio.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/** The app API's routes of the stand-in server (see StubServer). */
public final class AppApi {
    /** The longest a long-poll is held before it answers that nothing came. */
    static final long MAX_POLL_MILLIS = 5000;

    private static final Object lock = new Object();
    private static final Random random = new Random();

    private static JSONObject data;
    /** Per user: events raised and not yet fetched by a long-poll. */
    private static final Map<String, List<JSONObject>> events = new HashMap<>();
    /** Per user: the automatic check-in waiting for a beacon of its vendor. */
    private static final Map<String, JSONObject> waitingCheckins = new HashMap<>();
    /** Per user: gifts the server gave, and ids of gifts already redeemed. */
    private static final Map<String, List<JSONObject>> userGifts = new HashMap<>();
    private static final Map<String, Set<String>> redeemed = new HashMap<>();
    private static final List<Map<String, String>> hits = new ArrayList<>();
    private static final List<JSONObject> checkins = new ArrayList<>();
    private static final List<JSONObject> feedback = new ArrayList<>();
    private static int giftCount;

    private AppApi() {
    }

    static void register(HttpsServer server) {
        // A long-poll holds its exchange while the hit that ends it comes in on another one.
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/v1/", AppApi::handle);
    }

    static void reset() throws Exception {
        synchronized (lock) {
            data = new JSONObject(StubServer.data("app-api.json"));
            events.clear();
            waitingCheckins.clear();
            userGifts.clear();
            redeemed.clear();
            hits.clear();
            checkins.clear();
            feedback.clear();
            giftCount = 0;
            lock.notifyAll();
        }
    }

    /** Analytics hits received so far: each one's query parameters. */
    public static List<Map<String, String>> hits() {
        synchronized (lock) {
            return new ArrayList<>(hits);
        }
    }

    /** Check-ins answered with a PIN: reward_id, vendor_id, user_id, automatic, pin, expiry. */
    public static List<JSONObject> checkins() {
        synchronized (lock) {
            return new ArrayList<>(checkins);
        }
    }

    /** Feedback forms received: form_id, user_id and the posted answers, content and type. */
    public static List<JSONObject> feedback() {
        synchronized (lock) {
            return new ArrayList<>(feedback);
        }
    }

    private static void handle(HttpExchange ex) {
        try {
            String[] path = ex.getRequestURI().getPath().substring("/v1/".length()).split("/");
            Map<String, String> q = StubServer.query(ex);
            String method = ex.getRequestMethod();
            if (method.equals("GET") && path.length == 3 && path[0].equals("vendors") && path[2].equals("rewards")) {
                vendorRewards(ex, path[1]);
            } else if (method.equals("GET") && path.length == 3 && path[0].equals("rewards") && path[2].equals("checkin")) {
                checkin(ex, path[1], q);
            } else if (method.equals("GET") && String.join("/", path).equals("events/poll")) {
                poll(ex, q);
            } else if (method.equals("GET") && String.join("/", path).equals("analytics/hit")) {
                hit(ex, q);
            } else if (method.equals("GET") && String.join("/", path).equals("giftbox")) {
                giftBox(ex, q.getOrDefault("user_id", ""));
            } else if (method.equals("GET") && String.join("/", path).equals("feedback")) {
                pendingForms(ex, q.getOrDefault("user_id", ""));
            } else if (method.equals("POST") && path.length == 2 && path[0].equals("feedback")) {
                submitFeedback(ex, path[1], q.getOrDefault("user_id", ""));
            } else {
                error(ex, 404, "NOT_FOUND", "No such API call.");
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                error(ex, 500, "SERVER_ERROR", String.valueOf(e));
            } catch (Exception ignored) {
                ex.close();
            }
        }
    }

    private static void error(HttpExchange ex, int status, String code, String description) throws Exception {
        JSONObject body = new JSONObject()
                .put("full_error", new JSONObject().put("description", description))
                .put("err", new JSONObject().put("code", code));
        StubServer.send(ex, status, body.toString());
    }

    private static JSONObject findVendor(String id) throws Exception {
        JSONArray vendors = data.getJSONArray("vendors");
        for (int i = 0; i < vendors.length(); i++) {
            if (vendors.getJSONObject(i).getString("_id").equals(id)) {
                return vendors.getJSONObject(i);
            }
        }
        return null;
    }

    /** The vendor as its rewards name it. */
    private static JSONObject vendorSummary(JSONObject vendor) throws Exception {
        return new JSONObject().put("_id", vendor.getString("_id")).put("name", vendor.getString("name"))
                .put("image", vendor.optString("image"));
    }

    private static JSONObject withVendor(JSONObject reward, JSONObject vendor) throws Exception {
        return new JSONObject(reward.toString()).put("vendor", vendorSummary(vendor));
    }

    private static void vendorRewards(HttpExchange ex, String vendorId) throws Exception {
        JSONObject body;
        synchronized (lock) {
            JSONObject vendor = findVendor(vendorId);
            if (vendor == null) {
                error(ex, 404, "VENDOR_NOT_FOUND", "We could not find this store.");
                return;
            }
            body = vendorSummary(vendor).put("description", vendor.optString("description"));
            JSONArray rewards = new JSONArray();
            JSONArray own = vendor.getJSONArray("rewards");
            for (int i = 0; i < own.length(); i++) {
                rewards.put(withVendor(own.getJSONObject(i), vendor));
            }
            body.put("rewards", rewards);
        }
        StubServer.send(ex, 200, body.toString());
    }

    /** The user's gift box: the shared gifts and the ones given to the user, less those redeemed. */
    private static List<JSONObject> giftsOf(String user) throws Exception {
        List<JSONObject> gifts = new ArrayList<>();
        JSONArray shared = data.getJSONArray("gifts");
        for (int i = 0; i < shared.length(); i++) {
            gifts.add(shared.getJSONObject(i));
        }
        gifts.addAll(userGifts.getOrDefault(user, new ArrayList<>()));
        Set<String> used = redeemed.getOrDefault(user, new HashSet<>());
        gifts.removeIf(g -> used.contains(g.optString("_id")));
        return gifts;
    }

    private static void giftBox(HttpExchange ex, String user) throws Exception {
        JSONArray gifts = new JSONArray();
        synchronized (lock) {
            for (JSONObject gift : giftsOf(user)) {
                gifts.put(gift);
            }
        }
        StubServer.send(ex, 200, new JSONObject().put("gifts", gifts).toString());
    }

    /**
     * A reward of a vendor, or a gift in the user's box. A known reward must be checked in at its
     * own vendor; it must be unlocked. The answer carries a fresh PIN and its expiry.
     */
    private static void checkin(HttpExchange ex, String rewardId, Map<String, String> q) throws Exception {
        String user = q.getOrDefault("user_id", "");
        String vendorId = q.getOrDefault("vendor_id", "");
        boolean automatic = Boolean.parseBoolean(q.get("automatic"));
        JSONObject body;
        synchronized (lock) {
            JSONObject reward = null;
            boolean gift = false;
            JSONObject vendor = findVendor(vendorId);
            if (vendor != null) {
                JSONArray rewards = vendor.getJSONArray("rewards");
                for (int i = 0; i < rewards.length(); i++) {
                    if (rewards.getJSONObject(i).getString("_id").equals(rewardId)) {
                        reward = rewards.getJSONObject(i);
                    }
                }
                for (JSONObject g : giftsOf(user)) {
                    if (g.getString("_id").equals(rewardId)
                            && g.getJSONObject("vendor").getString("_id").equals(vendorId)) {
                        reward = g;
                        gift = true;
                    }
                }
            }
            if (reward == null) {
                error(ex, 404, "REWARD_NOT_FOUND", "We could not find this reward at this store.");
                return;
            }
            JSONObject params = reward.optJSONObject("params");
            if (params == null || !params.optBoolean("active")) {
                error(ex, 403, "REWARD_LOCKED", params != null && params.has("reject_message")
                        ? params.getString("reject_message") : "This reward is still locked.");
                return;
            }

            SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            iso.setTimeZone(TimeZone.getTimeZone("UTC"));
            long validity = data.getLong("pin_validity_minutes") * 60000;
            String pin = String.format("%04d", random.nextInt(10000));
            String expiry = iso.format(new Date(System.currentTimeMillis() + validity));

            if (gift) {
                redeemed.computeIfAbsent(user, k -> new HashSet<>()).add(rewardId);
            }
            if (automatic) {
                waitingCheckins.put(user, new JSONObject().put("vendor_id", vendorId).put("reward_id", rewardId));
            }
            checkins.add(new JSONObject().put("reward_id", rewardId).put("vendor_id", vendorId)
                    .put("user_id", user).put("automatic", automatic).put("pin", pin).put("expiry", expiry));
            body = new JSONObject().put("vendor", vendorSummary(vendor)).put("reward", withVendor(reward, vendor))
                    .put("pin", pin).put("expiry", expiry).put("automatic", automatic);
        }
        StubServer.send(ex, 200, body.toString());
    }

    private static boolean contains(JSONArray array, String value) throws Exception {
        for (int i = 0; i < array.length(); i++) {
            if (array.getString(i).equals(value)) {
                return true;
            }
        }
        return false;
    }

    private static void raise(String user, JSONObject event) {
        events.computeIfAbsent(user, k -> new ArrayList<>()).add(event);
        lock.notifyAll();
    }

    /**
     * Records the hit. Two hits raise events: Facebook_Checkin_Done gives the user the vendor's
     * Facebook gift (facebook_gift_received), and Beacon_Ranged of a beacon of the vendor where
     * the user's automatic check-in waits validates it (Checkin_Validated).
     */
    private static void hit(HttpExchange ex, Map<String, String> q) throws Exception {
        String event = q.get("event");
        if (event == null || event.isEmpty()) {
            error(ex, 400, "NO_EVENT", "An analytics hit needs an event.");
            return;
        }
        String user = q.getOrDefault("user_id", "");
        synchronized (lock) {
            hits.add(q);
            if (event.equals("Facebook_Checkin_Done")) {
                JSONObject vendor = findVendor(q.getOrDefault("dimensions[vendor_id]", ""));
                String postId = q.get("dimensions[post_id]");
                if (vendor != null && vendor.has("facebook_gift") && postId != null) {
                    JSONObject gift = withVendor(vendor.getJSONObject("facebook_gift"), vendor)
                            .put("_id", "gift-" + (++giftCount));
                    gift.getJSONObject("params").put("active", true)
                            .put("for", new JSONObject().put("post_id", postId).put("type", "Facebook_Action"));
                    userGifts.computeIfAbsent(user, k -> new ArrayList<>()).add(gift);
                    raise(user, new JSONObject().put("result", true).put("event", "facebook_gift_received")
                            .put("reward", gift));
                }
            } else if (event.equals("Beacon_Ranged")) {
                JSONObject waiting = waitingCheckins.get(user);
                JSONObject vendor = waiting == null ? null : findVendor(waiting.getString("vendor_id"));
                String beacon = q.getOrDefault("dimensions[beacon_id]", "");
                if (vendor != null && contains(vendor.getJSONArray("beacons"), beacon)) {
                    waitingCheckins.remove(user);
                    raise(user, new JSONObject().put("result", true).put("event", "Checkin_Validated")
                            .put("vendor_id", waiting.getString("vendor_id"))
                            .put("reward_id", waiting.getString("reward_id")).put("beacon_id", beacon));
                }
            }
        }
        StubServer.send(ex, 200, new JSONObject().put("result", true).toString());
    }

    /**
     * Answers the user's pending event of that name at once; otherwise waits for one up to the
     * client's timeout less half a second (at most MAX_POLL_MILLIS), then answers 408 with
     * {"result": false}.
     */
    private static void poll(HttpExchange ex, Map<String, String> q) throws Exception {
        String name = q.get("event");
        if (name == null || name.isEmpty()) {
            error(ex, 400, "NO_EVENT", "A long-poll needs an event.");
            return;
        }
        String user = q.getOrDefault("user_id", "");
        long timeout = q.containsKey("timeout") ? Long.parseLong(q.get("timeout")) : MAX_POLL_MILLIS;
        long deadline = System.currentTimeMillis() + Math.max(0, Math.min(timeout - 500, MAX_POLL_MILLIS));
        JSONObject found = null;
        synchronized (lock) {
            while (found == null) {
                Iterator<JSONObject> it = events.getOrDefault(user, new ArrayList<>()).iterator();
                while (found == null && it.hasNext()) {
                    JSONObject e = it.next();
                    if (e.getString("event").equals(name)) {
                        found = e;
                        it.remove();
                    }
                }
                long left = deadline - System.currentTimeMillis();
                if (found != null || left <= 0) {
                    break;
                }
                lock.wait(left);
            }
        }
        if (found == null) {
            StubServer.send(ex, 408, new JSONObject().put("result", false).put("event", name).toString());
        } else {
            StubServer.send(ex, 200, found.toString());
        }
    }

    /** The feedback forms this user has not submitted, each as {"feedback": form}. */
    private static void pendingForms(HttpExchange ex, String user) throws Exception {
        JSONArray pending = new JSONArray();
        synchronized (lock) {
            JSONArray forms = data.getJSONArray("feedback_forms");
            for (int i = 0; i < forms.length(); i++) {
                boolean submitted = false;
                for (JSONObject sent : feedback) {
                    submitted |= sent.getString("user_id").equals(user)
                            && sent.getString("form_id").equals(forms.getJSONObject(i).getString("_id"));
                }
                if (!submitted) {
                    pending.put(new JSONObject().put("feedback", forms.getJSONObject(i)));
                }
            }
        }
        StubServer.send(ex, 200, pending.toString());
    }

    /** Takes the answers of a known form: one rating from 0 to 5 for each of its questions. */
    private static void submitFeedback(HttpExchange ex, String formId, String user) throws Exception {
        JSONObject body = new JSONObject(StubServer.body(ex));
        synchronized (lock) {
            JSONObject form = null;
            JSONArray forms = data.getJSONArray("feedback_forms");
            for (int i = 0; i < forms.length(); i++) {
                if (forms.getJSONObject(i).getString("_id").equals(formId)) {
                    form = forms.getJSONObject(i);
                }
            }
            if (form == null) {
                error(ex, 404, "FORM_NOT_FOUND", "We could not find this feedback form.");
                return;
            }
            JSONArray answers = body.optJSONArray("answers");
            boolean valid = answers != null && answers.length() == form.getJSONArray("questions").length();
            for (int i = 0; valid && i < answers.length(); i++) {
                double rating = answers.optDouble(i, -1);
                valid = rating >= 0 && rating <= 5;
            }
            if (!valid) {
                error(ex, 400, "BAD_ANSWERS", "Rate each question from 0 to 5.");
                return;
            }
            feedback.add(new JSONObject().put("form_id", formId).put("user_id", user).put("answers", answers)
                    .put("content", body.optString("content")).put("type", body.optString("type")));
        }
        StubServer.send(ex, 200, new JSONObject().put("result", true).put("_id", formId).toString());
    }
}
