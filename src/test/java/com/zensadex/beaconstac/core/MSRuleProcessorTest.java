/*
 * Checks which synced rules MSRuleProcessor fires for a beacon event and the user's facts. Before
 * each test, setUp syncs the rules, waits for the success broadcast and builds an MSBLEService
 * through Robolectric to serve as the processor's context. fire stores the beacon and the event as
 * facts on that service, runs a fresh processor and returns the ruleName of each TRIGGERED_RULE
 * broadcast. User facts set through beaconstac stay in place across fire calls within a test, so
 * each assertion sees every fact set before it.
 */
package com.zensadex.beaconstac.core;

import static com.zensadex.beaconstac.core.Broadcasts.await;
import static com.zensadex.beaconstac.core.Broadcasts.sent;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.zalrevio.stub.StubServer;
import com.zalrevio.testing.TestSupport;
import com.zensadex.beaconstac.utils.MSSharedPreference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** The conditions of the synced rules, evaluated by MSRuleProcessor for the service. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.zensadex.beaconstac")
public class MSRuleProcessorTest {
    /**
     * A beacon key in the uuid:major:minor form, built from the stores UUID of MSBLEServiceTest.
     */
    private static final String COUNTER = MSBLEServiceTest.UUID_STORES + ":100:2";
    private static final String MEMBERS_RULE = "Counter offers for members";

    private Application app;
    private Beaconstac beaconstac;
    private MSBLEService service;

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        app = RuntimeEnvironment.getApplication();
        beaconstac = Beaconstac.getInstance(app);
        beaconstac.syncRules();
        await("RULE_SYNC_SUCCESS");
        // create() runs the service's onCreate before the service is used as a Context.
        service = Robolectric.buildService(MSBLEService.class).create().get();
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.resetSingletons();
    }

    /** The rules that fire at once for the event at the beacon. */
    private List<String> fire(int event, String beaconKey) {
        // Without this, rules fired by earlier calls in the same test would be counted again.
        shadowOf(app).clearBroadcastIntents();
        MSSharedPreference.setFact(service, "nearbeacon", beaconKey);
        MSSharedPreference.setFact(service, "lastEvent", event);
        // A new processor for each call reads the two facts just stored.
        new MSRuleProcessor(service).processRule();
        List<String> names = new ArrayList<>();
        for (Intent i : sent("TRIGGERED_RULE")) {
            names.add(i.getStringExtra("ruleName"));
        }
        return names;
    }

    @Test
    public void connectorJoinsStringAndNumericFacts() {
        // "member&visits|tier": membership matches gold and visits >= 3, or tier contains vip.
        assertEquals(List.of(), fire(1, COUNTER));
        beaconstac.setUserFacts("membership", "Gold");
        beaconstac.setUserFacts("visits", 2);
        // Gold matches gold regardless of case, but 2 visits falls short of 3, and no tier fact is
        // set, so nothing fires.
        assertEquals(List.of(), fire(1, COUNTER));
        beaconstac.setUserFacts("visits", 3);
        // At 3 visits the member branch holds and the rule fires once.
        assertEquals(List.of(MEMBERS_RULE), fire(1, COUNTER));

        beaconstac.setUserFacts("membership", "silver");
        // Silver fails the member branch and no tier is set yet, so nothing fires.
        assertEquals(List.of(), fire(1, COUNTER));
        beaconstac.setUserFacts("tier", "VIP-plus");
        // VIP-plus contains vip regardless of case, so the tier branch alone fires the rule.
        assertEquals(List.of(MEMBERS_RULE), fire(1, COUNTER));
    }

    @Test
    public void eventAndBeaconMustMatchTheRule() {
        // Event 1 at minor 1 of major 100 fires only the entry rule.
        assertEquals(List.of("Store entry"), fire(1, MSBLEServiceTest.UUID_STORES + ":100:1"));
        // The entry rule's beacon on exit, and a beacon no rule names.
        assertEquals(List.of(), fire(2, MSBLEServiceTest.UUID_STORES + ":100:1"));
        assertEquals(List.of(), fire(1, MSBLEServiceTest.UUID_STORES + ":100:9"));
        // Organization 8's rule was never synced.
        assertEquals(List.of(), fire(1, "9d4f1a6e-2b7c-4c3d-8e5f-0a1b2c3d4e5f:1:1"));
    }
}
