/*
 * Tests Beaconstac's public API against StubServer, with the SDK package instrumented and the
 * application created lazily. The app therefore starts only after the server is up, and setUp can
 * wait for its startup place sync. Settings tests read values back through MSSharedPreference.
 * Sync tests start a sync, wait for the matching success or failure broadcast through
 * Broadcasts.await, and then query the SDK's SQLite store through MSSQLiteOpenHelper or
 * Beaconstac's own getters. tearDown clears the SDK and app singletons so each test gets a new
 * helper and instance.
 */
package com.zensadex.beaconstac.core;

import static com.zensadex.beaconstac.core.Broadcasts.await;
import static com.zensadex.beaconstac.core.Broadcasts.sent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;

import com.zalrevio.stub.StubServer;
import com.zalrevio.testing.TestSupport;
import com.zensadex.beaconstac.models.MSBeacon;
import com.zensadex.beaconstac.models.MSRule;
import com.zensadex.beaconstac.models.MSSQLiteOpenHelper;
import com.zensadex.beaconstac.utils.MSSharedPreference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Beaconstac's settings, rule sync, local queries, beacons and places. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.zensadex.beaconstac")
@LazyApplication(LazyLoad.ON)
public class BeaconstacTest {
    private Application app;
    private Beaconstac beaconstac;

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        // Under LazyApplication this call is what creates the app, after StubServer.start.
        app = RuntimeEnvironment.getApplication();
        beaconstac = Beaconstac.getInstance(app);
        // The app's start, with the stand-in up, syncs the places.
        await("PLACE_SYNC_SUCCESS");
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.resetSingletons();
    }

    @Test
    public void settingsAreCheckedAndKept() {
        // An invalid UUID and an empty identifier are both rejected, so the stored UUID stays
        // UUID_STORES.
        beaconstac.setRegionParams("not-a-uuid", "shop");
        beaconstac.setRegionParams("11111111-2222-3333-4444-555555555555", "");
        assertEquals(MSBLEServiceTest.UUID_STORES, MSSharedPreference.getString(app, MSConstants.BEACON_UUID, ""));
        beaconstac.setRegionParams("11111111-2222-3333-4444-555555555555", "shop");
        assertEquals("shop", MSSharedPreference.getString(app, MSConstants.REGION_IDENTIFIER, ""));

        beaconstac.setDevToken("zt-other");
        assertEquals("zt-other", beaconstac.getDevToken());
        // An empty token does not keep zt-other; the getter falls back to the configured token,
        // just as org id 0 falls back to 7.
        beaconstac.setDevToken("");
        assertEquals("zt-7f3c9a1e5b2d", beaconstac.getDevToken());
        beaconstac.setOrgId(0);
        assertEquals(7, beaconstac.getOrgId());

        // Both bounds are inclusive: the active scan duration must be at least 20 and the passive
        // one at most 30000; out-of-range values return false.
        assertFalse(beaconstac.setActiveScanDuration(19));
        assertTrue(beaconstac.setActiveScanDuration(20));
        assertFalse(beaconstac.setPassiveScanDuration(30001));
        assertTrue(beaconstac.setPassiveScanDuration(30000));
        assertEquals(20, beaconstac.getActiveScanDuration());
        assertEquals(30000, beaconstac.getPassiveScanDuration());

        beaconstac.setIsPowerSaving(true);
        beaconstac.setIsAutoManageBluetooth(true);
        assertTrue(beaconstac.isPowerSaving() && beaconstac.isAutoManageBluetooth());
        beaconstac.setBeaconAffinity(MSBLEService.MSBeaconAffinity.MSBeaconAffinityHigh);
        // MSBeaconAffinityHigh is stored as the integer 5 under BEACON_AFFINITY_KEY.
        assertEquals(5, MSSharedPreference.getInt(app, MSConstants.BEACON_AFFINITY_KEY, 0));

        // A Long fact is read back as the int 4, while a fact with an empty key is never stored.
        beaconstac.setUserFacts("visits", 4L);
        beaconstac.setUserFacts("", "dropped");
        assertEquals(4, MSSharedPreference.getFact(app, "visits", 0));
        assertFalse(MSSharedPreference.getAllKeys(app, true).has(""));
    }

    @Test
    public void syncRulesStoresEveryPageOfTheOrganizationsRules() throws Exception {
        // The sync runs asynchronously; the RULE_SYNC_SUCCESS broadcast marks the point after
        // which every page has been stored.
        beaconstac.syncRules();
        await("RULE_SYNC_SUCCESS");

        List<Integer> ids = new ArrayList<>();
        for (MSRule rule : MSSQLiteOpenHelper.getInstance(app).getAllRules()) {
            ids.add(rule.getId());
        }
        // Five rules of organization 7 over three pages; rule 6 belongs to organization 8.
        assertEquals(List.of(1, 2, 3, 4, 5), ids);
        MSRule rule = beaconstac.getRuleForID(2);
        assertEquals("Counter offers for members", rule.getName());
        // Rule meta is kept as a JSON string whose connector holds the fact expression
        // member&visits|tier as received.
        assertEquals("member&visits|tier", new org.json.JSONObject(rule.getMeta()).getString("connector"));
        assertEquals(2, new JSONArray(rule.getActions()).length());
        // An unknown id gives an MSRule with no name, not null.
        assertNull(beaconstac.getRuleForID(99).getName());
    }

    /** A rule whose beacon has no key is stored; a page that fails to store leaves the database usable. */
    @Test
    public void rulesWithoutBeaconKeyAreStoredAndAFailedPageLeavesNoTransaction() throws Exception {
        // Rules are inserted directly through the helper here, without any sync.
        MSSQLiteOpenHelper helper = MSSQLiteOpenHelper.getInstance(app);
        SQLiteDatabase db = helper.getWritableDatabase();
        helper.insertOrUpdateRules(new JSONObject("{\"results\":[{\"id\":7,\"name\":\"Anywhere\",\"state\":\"A\","
                + "\"beacon_proximity\":[{\"id\":70,\"beacon\":15,\"proximity\":2,\"beaconkey\":\"\"}]}]}"));
        assertEquals("Anywhere", beaconstac.getRuleForID(7).getName());
        assertEquals(List.of(7), beaconstac.getRulesForBeacon(15));
        // The handle taken before the insert is still open afterwards, so the insert does not
        // close the database the helper handed out.
        assertTrue(db.isOpen());

        // This result lacks fields the helper requires, so parsing throws mid-insert;
        // inTransaction being false afterwards shows that the transaction was ended on the failure
        // path.
        assertThrows(JSONException.class, () -> helper.insertOrUpdateRules(new JSONObject(
                "{\"results\":[{\"id\":8,\"beacon_proximity\":[{\"beacon\":15}]}]}")));
        assertFalse(db.inTransaction());
    }

    @Test
    public void localQueriesFollowTheSyncedRules() throws Exception {
        beaconstac.syncRules();
        await("RULE_SYNC_SUCCESS");

        // Beacon 11 is the only beacon of rule 1 in the synced data.
        assertEquals(List.of(11), beaconstac.getBeaconsForRule(1));
        // Rule 3 links beacon 12 by proximity, rule 2 by its tagged beacons.
        assertEquals(List.of(3, 2), beaconstac.getRulesForBeacon(12));
        assertEquals(List.of(5), beaconstac.getRulesForBeacon(14));
        // Rule 2 tags beacon 12 only, not beacon 1.
        assertEquals(List.of(), beaconstac.getRulesForBeacon(1));
    }

    @Test
    public void syncFailsWithAWrongTokenOrOffline() throws Exception {
        // StubServer rejects this token, so each of the three syncs broadcasts its failure.
        beaconstac.setDevToken("zt-0000000000");
        beaconstac.syncRules();
        beaconstac.syncBeacons();
        beaconstac.syncPlaces();
        await("RULE_SYNC_FAILURE");
        await("BEACON_SYNC_FAILURE");
        await("PLACE_SYNC_FAILURE");
        // Failed syncs store nothing, while the two places from the startup sync remain.
        assertTrue(MSSQLiteOpenHelper.getInstance(app).getAllRules().isEmpty());
        assertTrue(beaconstac.getBeacons().isEmpty());
        assertEquals(2, beaconstac.getAllPlaces().size());

        // With no active network and the token reset, the next rule sync still fails, which brings
        // the RULE_SYNC_FAILURE count to two.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        beaconstac.setDevToken("");
        beaconstac.syncRules();
        assertEquals(2, sent("RULE_SYNC_FAILURE").size());
    }

    @Test
    public void syncPlacesStoresTheOrganizationsPlaces() throws Exception {
        // There is no sync call here; the places come from the startup sync that setUp awaited.
        ArrayList<MSPlace> places = beaconstac.getAllPlaces();
        assertEquals(2, places.size());
        assertEquals(1, places.get(0).getPlaceID());
        assertEquals("80 Feet Road, Koramangala", places.get(1).getAddress());
    }

    @Test
    public void syncBeaconsMapsEachBeaconToItsPlace() throws Exception {
        // Places are already stored from setUp, so each synced beacon can be matched to its place.
        beaconstac.syncBeacons();
        await("BEACON_SYNC_SUCCESS");

        assertEquals(4, beaconstac.getBeacons().size());
        Map<String, Integer> placeOf = new HashMap<>();
        for (Map.Entry<MSBeacon, MSPlace> e : beaconstac.getBeaconPlaceMap().entrySet()) {
            placeOf.put(e.getKey().getName(), e.getValue().getPlaceID());
        }
        // Map.of equality checks every beacon name and shows that no other beacon is mapped; the
        // fountain clue belongs to place 2 and the rest to place 1.
        assertEquals(Map.of("Entrance", 1, "Counter", 1, "Fountain clue", 2, "Exit door", 1), placeOf);
    }
}
