package com.zensadex.beaconstac.utils;

import com.zensadex.beaconstac.models.MSRule;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Turns API responses into models.
 */
public class JsonParser {

    /**
     * Returns the value as text: strings as they are, JSON arrays and objects as their JSON text,
     * numbers as their digits, and the fallback for a missing or null value.
     */
    private static String text(JSONObject object, String key, String fallback) {
        Object value = object.opt(key);
        if (value == null || value == JSONObject.NULL) {
            return fallback;
        }
        return value.toString();
    }

    /**
     * Parses the "results" array of a rules page. String fields are never null, because
     * MSSQLiteOpenHelper binds each of them: a missing list reads as "[]", a missing meta as "{}"
     * and other missing text as "". raw_json keeps the whole rule object.
     */
    public static ArrayList<MSRule> ruleParser(JSONObject response) throws JSONException {
        ArrayList<MSRule> rules = new ArrayList<>();
        JSONArray results = response.getJSONArray("results");
        for (int i = 0; i < results.length(); i++) {
            JSONObject object = results.getJSONObject(i);
            MSRule rule = new MSRule();
            rule.setId(object.getInt("id"));
            rule.setName(text(object, MSRule.KEY_RULE_NAME, ""));
            rule.setOrganization(object.optInt(MSRule.KEY_RULE_ORGANIZATION));
            rule.setState(text(object, MSRule.KEY_RULE_STATE, ""));
            rule.setDwellTime(object.optInt(MSRule.KEY_RULE_DWELL_TIME));
            rule.setEvent(object.optInt(MSRule.KEY_RULE_EVENT));
            rule.setMeta(text(object, MSRule.KEY_RULE_META, "{}"));
            rule.setActions(text(object, MSRule.KEY_RULE_ACTIONS, "[]"));
            rule.setCreated(text(object, MSRule.KEY_RULE_CREATED, ""));
            rule.setUpdated(text(object, MSRule.KEY_RULE_UPDATED, ""));
            rule.setRawJson(object.toString());
            rule.setBeacons(text(object, MSRule.KEY_RULE_BEACONS, "[]"));
            rule.setProximity(text(object, MSRule.KEY_RULE_BEACON_PROXIMITY, "[]"));
            rule.setTags(text(object, MSRule.KEY_RULE_TAGS, "[]"));
            rule.setTaggedBeacons(text(object, MSRule.KEY_RULE_TAGGED_BEACONS, "[]"));
            rules.add(rule);
        }
        return rules;
    }
}
