/*
 * Downloads rules page by page from a rules web service, stores each page in SQLite and caches the
 * merged result in the "com.beaconstac.rules" preferences, then evaluates the stored rules against
 * facts kept in MSSharedPreference. syncWithServer starts the chain, fetch requests one page at a
 * time through a shared Volley queue, and the outcome is announced with a RULE_SYNC_SUCCESS or
 * RULE_SYNC_FAILURE broadcast. processRule reads rules from the database under a static lock and
 * checks the last event, beacon tags or proximity, dwell time and an optional connector
 * expression. Matching rules become MSAction lists that triggerRule passes to MSBLEService, either
 * at once or after a Handler delay.
 */
package com.zensadex.beaconstac.core;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;

import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.zensadex.beaconstac.R;
import com.zensadex.beaconstac.models.MSAction;
import com.zensadex.beaconstac.models.MSCard;
import com.zensadex.beaconstac.models.MSMedia;
import com.zensadex.beaconstac.models.MSRule;
import com.zensadex.beaconstac.models.MSSQLiteOpenHelper;
import com.zensadex.beaconstac.utils.MSJsonObjectRequest;
import com.zensadex.beaconstac.utils.MSLogger;
import com.zensadex.beaconstac.utils.MSReachability;
import com.zensadex.beaconstac.utils.MSSharedPreference;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MSRuleProcessor {

    /**
     * Handlers created by startTimer for dwell-delayed triggers; clearing this list only drops the
     * references and does not remove callbacks already posted to those handlers.
     */
    private ArrayList<Handler> handlerArray;
    /**
     * Merged JSON of all fetched pages, with the rule array under "results"; loaded from the
     * "fetched" preference at construction and written back when a sync completes. processRule
     * only checks whether it is empty, and evaluates rules from the database.
     */
    private JSONObject ruleDict;
    private Context mAppContext;
    /**
     * Static, so every instance shares the one Volley queue created by the first constructor.
     */
    private static RequestQueue queue;
    private MSPlace place;

    /**
     * Static and reassigned by every constructor, so the organization id of the most recently
     * built instance decides the URL for all instances.
     */
    private static String RULES_URL;
    /**
     * Upper bound on pages per sync: once page 10 is handled the sync completes even if the server
     * still reports a next page.
     */
    private static final int FETCH_COUNT = 10;
    private static final int TIMEOUT_RETRIES = 3;
    /**
     * Counts timeouts across the whole sync, not per page, so three timeouts spread over different
     * pages also use up the retries; reset in syncWithServer.
     */
    private int timeouts;
    /**
     * Held by processRule while it reads and evaluates rules; being static, it serializes
     * evaluation across all instances.
     */
    public static final Object lock = new Object();

    /**
     * Set only when the context is the service itself; when null, triggerRule delivers nothing but
     * still clears the exit facts.
     */
    MSBLEService msBleService;

    public ArrayList<Handler> getHandlerArray() {
        return handlerArray;
    }

    public void clearHandlerArray() {
        this.handlerArray.clear();
    }

    // Enum Event Type
    public enum MSEventType {
        /**
         * The int values are compared with the stored "lastEvent" fact, e.g. a stored 2 means the
         * last event was a beacon exit.
         */
        MSEventTypeNone(0),
        MSEventTypeCampOn(1),
        MSEventTypeExitBeacon(2);

        int value;

        MSEventType(int value) {
            this.value = value;
        }
    }

    /**
     * Of these codes, only Near (2) can satisfy evaluateBeaconProximity.
     */
    public enum MSBeaconProximity {
        MSBeaconProximityNone(0),
        MSBeaconProximityImmediate(1),
        MSBeaconProximityNear(2),
        MSBeaconProximityFar(3);

        private int value;

        MSBeaconProximity(int val) {
            this.value = val;
        }
    }

    /**
     * Runs after every trigger but acts only after an exit: it blanks the near-beacon fact and
     * zeroes the camp-on time so later evaluations do not match the beacon that was left.
     */
    private void clearEventFacts() {
        if (getLastEvent() == MSEventType.MSEventTypeExitBeacon.value) {
            MSSharedPreference.setFact(mAppContext, "nearbeacon", "");
            MSSharedPreference.setFact(mAppContext, "lastCamponDate", 0L);

        }
    }

    /**
     * Detects whether it runs inside MSBLEService, loads cached rules and builds the rules URL;
     * the network is not touched here.
     */
    public MSRuleProcessor(Context context) {
        if (context instanceof MSBLEService) {
            msBleService = (MSBLEService) context;
        }

        mAppContext = context;
        if (queue == null) {
            queue = Volley.newRequestQueue(mAppContext);
        }
        SharedPreferences prefs = context.getSharedPreferences("com.beaconstac.rules", Context.MODE_PRIVATE);
        if (ruleDict == null) {
            try {
                ruleDict = new JSONObject(prefs.getString("fetched", "{}"));
            } catch (JSONException e) {
                ruleDict = new JSONObject();
            }
        }

        if (handlerArray == null) {
            handlerArray = new ArrayList<>();
        }

        place = new MSPlace(mAppContext);

        // fetch appends "&page=N" to this base URL.
        RULES_URL = "https://rules-api.example/api/1.0/rules/?organization=" +
                Beaconstac.getInstance(mAppContext).getOrgId();
    }

    /**
     * With neither Wi-Fi nor mobile data it broadcasts failure and returns. Otherwise it refetches
     * only when forced or when more seconds have passed since the last completed sync than the
     * configured interval.
     */
    public synchronized void syncWithServer(boolean force) {
        if (MSReachability.getInstance(mAppContext).getReachabilityState() != MSReachability.ReachabilityState.reachabilityWifi &&
                MSReachability.getInstance(mAppContext).getReachabilityState() != MSReachability.ReachabilityState.reachabilityMobile) {
            // Broadcast failure intent
                Intent i = new Intent();
                i.setAction("com.zensadex.beaconstac.intent.action.RULE_SYNC_FAILURE");
                mAppContext.sendBroadcast(i);
                return;
        }
        SharedPreferences prefs = mAppContext.getSharedPreferences("com.beaconstac.rules", Context.MODE_PRIVATE);

        long lastFetched = prefs.getLong("synced", 0);
        long diffInSec = (System.currentTimeMillis() - lastFetched) / 1000;
        long syncDelay = mAppContext.getResources().getInteger(R.integer.ruleSyncInterval);
        // The interval is clamped to at least 30 s; e.g. with a configured 60 and a sync 45 s ago,
        // an unforced call does nothing, while on first run "synced" is 0 so the difference is
        // huge and a fetch starts.
        syncDelay = (syncDelay < 30) ? 30 : syncDelay;

        if (force || diffInSec > syncDelay) {
            // Emptying ruleDict makes the first page replace it instead of being appended to the
            // previous sync's rules; zeroing timeouts gives this sync its full retry budget.
            ruleDict = new JSONObject();
            timeouts = 0;
            fetch(1);
        }
    }

    /**
     * Requests one page; Volley delivers the callbacks on the main thread, and each success
     * schedules the next page, so the pages arrive strictly in order.
     */
    private void fetch(final int pageCount) {
        final String url = RULES_URL + "&page=" + pageCount;

        MSJsonObjectRequest request = new MSJsonObjectRequest(mAppContext, Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        MSLogger.debug(MSRuleProcessor.class.getName(), "fetching url " + url);
                        try {
                            // The first page is taken whole, keeping its other keys; later pages
                            // only extend "results", e.g. 5 rules then 3 rules give 8 in ruleDict.
                            if (ruleDict.length() == 0) {
                                ruleDict = response;
                            } else {
                                JSONArray existing_rules = ruleDict.getJSONArray("results");
                                JSONArray new_rules = response.getJSONArray("results");
                                JSONArray rules = new JSONArray();
                                // Concatenate
                                int i;
                                for (i = 0; i < existing_rules.length(); i++) {
                                    rules.put(existing_rules.getJSONObject(i));
                                }
                                for (i = 0; i < new_rules.length(); i++) {
                                    rules.put(new_rules.getJSONObject(i));
                                }
                                ruleDict.put("results", rules);
                            }

                            // Only the current page is written to SQLite, so each page is stored
                            // as it arrives; an empty page skips the write. A JSONException here
                            // skips merging and storing but the next-page check below still runs.
                            JSONArray newrules = response.getJSONArray("results");
                            MSLogger.debug(MSRuleProcessor.class.getName(), "Rules found " + newrules.length());

                            if (newrules.length() > 0) {
                                MSSQLiteOpenHelper.getInstance(mAppContext).insertOrUpdateRules(response);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // isNull is true for a missing or null "next", which ends the sync; the
                        // merged rules and the current time are saved so syncWithServer can
                        // throttle the next call.
                        if (response.isNull("next") || pageCount >= FETCH_COUNT) {
                            SharedPreferences prefs = mAppContext.getSharedPreferences("com.beaconstac.rules",
                                    Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putString("fetched", ruleDict.toString());
                            editor.putLong("synced", System.currentTimeMillis());
                            editor.apply();

                            Intent i = new Intent();
                            i.setAction("com.zensadex.beaconstac.intent.action.RULE_SYNC_SUCCESS");
                            mAppContext.sendBroadcast(i);
                            return;
                        }
                        // Not stack recursion: this only queues the next request and returns.
                        fetch(pageCount + 1);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Apart from retried timeouts, every error ends the sync with a failure broadcast.
                // The saved preferences keep the previous sync's data, while ruleDict in memory
                // keeps whatever pages merged before the error.
                if (error instanceof NoConnectionError) {
                    MSLogger.error(mAppContext.getString(R.string.beaconstac_network_error));
                } else if (error instanceof TimeoutError && ++timeouts <= TIMEOUT_RETRIES) {
                    // A timed out page is asked for again, up to TIMEOUT_RETRIES times in one
                    // sync; only when the retries run out does the sync fail.
                    fetch(pageCount);
                    return;
                } else if(error.networkResponse == null || error.networkResponse.data == null || error.networkResponse.statusCode == 0) {
                    MSLogger.error("Error fetching Rules: " + error.toString());
                } else {
                    MSLogger.error(mAppContext.getString(R.string.beaconstac_server_error));
                }

                Intent i = new Intent();
                i.setAction("com.zensadex.beaconstac.intent.action.RULE_SYNC_FAILURE");
                mAppContext.sendBroadcast(i);
            }
        });

        // The request runs asynchronously, so the synchronized syncWithServer covers only starting
        // the chain, not its completion.
        queue.add(request);
    }

    /**
     * Until a sync has filled ruleDict, a call only triggers rule and place syncs and evaluates
     * nothing.
     */
    public void processRule() {
        if (ruleDict.length() == 0) {
            syncWithServer(false);
            place.syncPlacesWithServer();
            return;
        }

        synchronized (lock) {
            ArrayList<MSRule> ruleResults = MSSQLiteOpenHelper.getInstance(mAppContext).getAllRules();

            for (int ruleIterator = 0; ruleIterator < ruleResults.size(); ruleIterator++) {
                MSRule rule = ruleResults.get(ruleIterator);
                // A rule whose stored JSON does not parse is skipped; the rules after it are still
                // evaluated.
                try {

                    // Only rules in state "A" are evaluated.
                    if (!rule.getState().equals("A")) {
                        continue;
                    }

                    // Only the first proximity entry is used; an empty array leaves an empty
                    // object, which fails the proximity branch below.
                    JSONObject proximityDict = new JSONObject();
                    JSONArray proximityArray = new JSONArray(rule.getProximity());
                    if (proximityArray.length() > 0) {
                        proximityDict = proximityArray.getJSONObject(0);
                    }

                    JSONArray actions = new JSONArray(rule.getActions());
                    JSONArray tagsArray = new JSONArray(rule.getTaggedBeacons());

                    // A rule passes only if its event equals the last event, a tagged beacon or
                    // its proximity entry matches the near beacon, and any exit dwell has elapsed;
                    // a rule with neither tags nor proximity never passes.
                    if (!(evaluateEventCondition(rule.getEvent()) && ((tagsArray.length() > 0 && evaluateTagsArray(tagsArray)) || (proximityDict.length() > 0 && evaluateBeaconProximity(proximityDict))) &&
                            evaluateDwellTimeExpired(rule.getDwellTime()))) {
                        continue;
                    }

                    JSONObject meta = new JSONObject(rule.getMeta());
                    boolean res = true;

                    // The connector is an expression over keys of meta "ifs": "|" splits OR groups
                    // and "&" splits AND terms, e.g. "c1&c2|c3" holds when c1 and c2 hold or when
                    // c3 holds. Without a connector res stays true.
                    String connector = null;

                    if (meta.has("connector")) {
                        connector = meta.getString("connector");
                    }

                    if (connector != null && connector.length() != 0) {
                        res = false;
                        List<String> orArray = Arrays.asList(connector.split("\\|"));
                        for (String s : orArray) {
                            List<String> andArray = Arrays.asList(s.split("&"));
                            boolean andRes = true;
                            for (String s1 : andArray) {
                                // A connector without an "ifs" object throws here, and the rule is
                                // skipped by the catch below.
                                JSONObject ifs = meta.getJSONObject("ifs");
                                // Unknown keys are ignored, so a group made only of unknown keys
                                // counts as true.
                                if (!ifs.has(s1)) {
                                    continue;
                                }

                                JSONObject condition = ifs.getJSONObject(s1);
                                andRes = andRes && evaluateCondition(condition);
                                if (!andRes) {
                                    break;
                                }
                            }

                            // res starts false, so it takes the first true group's result and the
                            // loop stops there.
                            res = res || andRes;
                            if (res) {
                                break;
                            }
                        }
                    }

                    // On camp-on a zero dwell fires at once and a positive dwell waits that many
                    // seconds; on exit the dwell was already checked, so it fires at once; any
                    // other event fires nothing.
                    if (res) {
                        ArrayList<MSAction> actionArray = convertToActionArray(actions, rule.getId(), rule.getName());
                        if (getLastEvent() == MSEventType.MSEventTypeCampOn.value) {
                            if (rule.getDwellTime() == 0) {
                                triggerRule(rule.getName(), actionArray);
                            } else {
                                startTimer(rule.getDwellTime(), rule.getName(), actionArray);
                            }
                        } else if (getLastEvent() == MSEventType.MSEventTypeExitBeacon.value) {
                            triggerRule(rule.getName(), actionArray);
                        }
                    }
                } catch (JSONException exception) {
                    exception.printStackTrace();
                }
            }
        }
    }

    /**
     * Dispatches on "type"; an unrecognized type returns false, which fails its AND group.
     */
    private boolean evaluateCondition(JSONObject conditionDict) throws JSONException {
        boolean result = false;
        switch (conditionDict.getString("type")) {
            case "beacon":
                result = evaluateBeaconProximity(conditionDict);
                break;
            case "location":
                result = evaluateLocationCondition(conditionDict);
                break;
            case "time":
                result = evaluateTimeCondition(conditionDict);
                break;
            case "numeric":
                result = evaluateNumericCondition(conditionDict);
                break;
            case "string":
                result = evaluateStringCondition(conditionDict);
                break;
        }
        return result;
    }

    private boolean evaluateEventCondition(int event) {
        return (event == getLastEvent());
    }

    /**
     * Defaults to 0, the None event, when the fact has never been set.
     */
    private int getLastEvent() {
        return MSSharedPreference.getFact(mAppContext, "lastEvent", 0);
    }

    /**
     * Applies only on exit: the rule fires only once dwell seconds have passed since the last
     * camp-on, e.g. dwell 30 and an exit 20 s after camp-on gives false, 40 s after gives true.
     * Camp-on dwell is handled by startTimer instead.
     */
    private boolean evaluateDwellTimeExpired(int dwell) {
        if (getLastEvent() == MSEventType.MSEventTypeExitBeacon.value) {
            long interval = MSSharedPreference.getFact(mAppContext, "lastCamponDate", 0L);
            if (System.currentTimeMillis() < dwell * 1000 + interval) {
                return false;
            }
        }
        return true;
    }

    /**
     * Builds "UUID:major:minor" keys, e.g. major 100 and minor 7 end in ":100:7", and compares
     * them case-insensitively with the near beacon; a malformed entry is skipped and the rest are
     * still checked.
     */
    private boolean evaluateTagsArray(JSONArray array) {
        for (int i = 0; i < array.length(); i++) {
            try {
                JSONObject tagBeacon = array.getJSONObject(i);
                String beaconKey = String.format("%s:%d:%d", tagBeacon.getString("UUID"), tagBeacon.getInt("major"), tagBeacon.getInt("minor"));
                if (beaconKey.equalsIgnoreCase(MSSharedPreference.getFact(mAppContext, "nearbeacon", ""))) {
                    return true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * True only for proximity Near with a beaconkey equal, ignoring case, to the near beacon;
     * missing keys throw to the caller.
     */
    private boolean evaluateBeaconProximity(JSONObject conditionDict) throws JSONException {
        boolean result = false;
        int proximity = conditionDict.getInt("proximity");
        if (proximity == MSBeaconProximity.MSBeaconProximityNear.value &&
                conditionDict.getString("beaconkey").equalsIgnoreCase(MSSharedPreference.getFact(mAppContext, "nearbeacon", ""))) {
            result = true;
        }
        return result;
    }

    private boolean evaluateLocationCondition(JSONObject conditionDict) {
        boolean result = false;

        return result;
    }

    private boolean evaluateTimeCondition(JSONObject conditionDict) {
        boolean result = false;

        return result;
    }

    /**
     * "operands" names the fact, read as an int with default 0, and compared with "value"; e.g.
     * test ">=" with a fact holding 3 and value 3 is true. An unknown test is false.
     */
    private boolean evaluateNumericCondition(JSONObject conditionDict) throws JSONException {
        boolean result = true;

        String test = conditionDict.getString("test");

        int param1 = MSSharedPreference.getFact(mAppContext, conditionDict.getString("operands"), 0);
        int param2 = conditionDict.getInt("value");

        switch (test) {
            case ">":
                result = param1 > param2;
                break;
            case "<":
                result = param1 < param2;
                break;
            case "=":
                result = param1 == param2;
                break;
            case ">=":
                result = param1 >= param2;
                break;
            case "<=":
                result = param1 <= param2;
                break;
            case "!=":
                result = param1 != param2;
                break;
            default:
                result = false;
                break;
        }
        return result;
    }

    /**
     * Case-insensitive comparison of the named fact with "value"; an unknown test is false.
     */
    private boolean evaluateStringCondition(JSONObject conditionDict) throws JSONException {
        boolean result = true;
        String test = conditionDict.getString("test");
        String fact = MSSharedPreference.getFact(mAppContext, conditionDict.getString("operands"), "");

        String value = conditionDict.getString("value");

        switch (test) {
            case "matches":
                result = fact.equalsIgnoreCase(value);
                break;
            case "contains":
                result = fact.toLowerCase().contains(value.toLowerCase());
                break;
            case "not matches":
                result = !(fact.equalsIgnoreCase(value));
                break;
            case "not contains":
                result = !(fact.toLowerCase().contains(value.toLowerCase()));
                break;
            default:
                result = false;
                break;
        }
        return result;
    }

    /**
     * The no-argument Handler binds to the calling thread's Looper; the delay is given in
     * milliseconds, so dwell is multiplied by 1000.
     */
    private void startTimer(int dwell, String ruleName, ArrayList<MSAction> actionArray) {
        Handler h = new Handler();
        handlerArray.add(h);

        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                triggerRule(ruleName, actionArray);
            }
        }, dwell * 1000);
    }

    /**
     * Single exit point for firing a rule, used by both immediate and delayed triggers.
     */
    private void triggerRule(String ruleName, ArrayList<MSAction> actionArray) {
        if (msBleService != null) {
            msBleService.logEventsAndSendBeaconstacBroadcast(ruleName, actionArray);
        }
        clearEventFacts();
    }


    /**
     * Parses with the shared API date format and throws ParseException on a bad string.
     */
    private Date convertStringToDate(String dateString) throws ParseException {
        return MSConstants.apiDateFormat.parse(dateString);
    }

    /**
     * The catches sit outside the loop, so the first bad action ends conversion and returns only
     * the actions built before it, e.g. a bad date in the third action leaves two.
     */
    private ArrayList<MSAction> convertToActionArray(JSONArray response, int ruleId, String ruleName) {
        ArrayList<MSAction> actionArray = new ArrayList<>();

        try {
            for (int i = 0; i < response.length(); i++) {
                JSONObject dict = response.getJSONObject(i);
                MSAction action = new MSAction(
                        dict.getInt("id"),
                        dict.getString("name"),
                        ruleId,
                        ruleName,
                        dict.getInt("action_type"),
                        dict.getJSONObject("meta"),
                        convertStringToDate(dict.getString("created")),
                        convertStringToDate(dict.getString("updated")),
                        dict.getString("state")
                );

                HashMap<String, Object> messageMap = new HashMap<>();

                switch (action.getType()) {
                    case MSActionTypePopup: {
                        messageMap.put("text", dict.getJSONObject("meta").getJSONObject("params").getString("text"));
                        break;
                    }
                    case MSActionTypeWebpage: {
                        messageMap.put("url", dict.getJSONObject("meta").getJSONObject("params").getString("url"));
                        break;
                    }
                    case MSActionTypeCustom: {
                        messageMap.put("text", dict.getJSONObject("meta").getJSONObject("params").getString("text"));
                        break;
                    }
                    case MSActionTypeWebhook: {
                        messageMap.put("url", dict.getJSONObject("meta").getJSONObject("params").getString("url"));
                        // The facts snapshot is taken when the rule matches, not when a dwell
                        // timer fires later.
                        JSONObject meta = action.getMeta();
                        if (meta == null) {
                            meta = new JSONObject();
                        }

                        meta.put("factsDict",
                                MSSharedPreference.getAllKeys(mAppContext, true).toString());
                        meta.put("headers",
                                dict.getJSONObject("meta").getJSONObject("params").getJSONObject("headers").toString());
                        action.setMeta(meta);
                        break;
                    }
                    case MSActionTypeCard: {
                        JSONObject cardDetail = dict.getJSONObject("card_detail");
                        JSONObject cardmeta;
                        // Card meta is optional and defaults to an empty object; every other card
                        // field is required.
                        try {
                            cardmeta = cardDetail.getJSONObject("meta");
                        } catch (JSONException e) {
                            cardmeta = new JSONObject();
                        }
                        MSCard card = new MSCard(cardDetail.getInt("id"),
                                cardDetail.getString("title"),
                                cardDetail.getString("body"),
                                cardDetail.getInt("organization"),
                                cardDetail.getInt("card_type"),
                                cardmeta,
                                MSConstants.apiDateFormat.parse(cardDetail.getString("created")),
                                MSConstants.apiDateFormat.parse(cardDetail.getString("modified")));

                        ArrayList<MSMedia> mediaArray = new ArrayList<>();
                        JSONArray mediaUrls = cardDetail.getJSONArray("media_urls");
                        for (int j = 0; j < mediaUrls.length(); j++) {
                            JSONObject mediaDict = mediaUrls.getJSONObject(j);
                            // A malformed media URL throws MalformedURLException and ends the
                            // whole conversion.
                            MSMedia media = new MSMedia(
                                    mediaDict.getInt("id"),
                                    mediaDict.getString("name"),
                                    new URL(mediaDict.getString("url")),
                                    mediaDict.getInt("organization"),
                                    mediaDict.getString("content_type"),
                                    MSConstants.apiDateFormat.parse(mediaDict.getString("created")),
                                    MSConstants.apiDateFormat.parse(mediaDict.getString("modified"))
                            );

                            mediaArray.add(media);
                        }
                        card.setMediaArray(mediaArray);
                        messageMap.put("card", card);
                        break;
                    }
                }

                // Action types not handled above get an empty message map.
                action.setMessage(messageMap);
                actionArray.add(action);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return actionArray;
    }
}
