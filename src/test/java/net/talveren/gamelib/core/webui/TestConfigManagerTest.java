/*
 * Tests TestConfigManager fetching a config through WebUIRestApi from the stub and passing it to
 * observers and per-key feature listeners. Every callback becomes a string in one queue. The stub
 * serves a "data" wrapper whose "config" holds a "features" array of key/data entries; observers
 * receive the inner config object. The manager's fetching flag tells the tests when a background
 * fetch has finished.
 */
package net.talveren.gamelib.core.webui;

import static gameserver.GameServerStub.TEST_CONFIG;
import static net.talveren.gamelib.core.ServerTestSupport.take;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import gameserver.GameServerStub;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TestConfigManagerTest {
    /**
     * One feature, "banner", whose data holds a color.
     */
    private static final String CONFIG = "{\"data\":{\"result\":\"success\",\"config\":{\"features\":["
            + "{\"key\":\"banner\",\"data\":{\"color\":\"red\"}}]}}}";

    private final GameServerStub stub;
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();

    public TestConfigManagerTest() throws Exception {
        stub = new GameServerStub();
    }

    @After
    public void tearDown() {
        stub.close();
    }

    /**
     * Reports the number of features in the config it was given, e.g. "config 1".
     */
    private final TestConfigManager.Observer observer = new TestConfigManager.Observer() {
        public void onTestConfigUpdated(JSONObject config) {
            events.add("config " + config.optJSONArray("features").length());
        }

        public void onTestConfigError() {
            events.add("error");
        }
    };

    /**
     * Reports a found feature as "<name> <color>", or its error or missing case.
     */
    private TestConfigManager.FeatureConfigListener feature(String name) {
        return new TestConfigManager.FeatureConfigListener() {
            public void onFeatureConfig(JSONObject feature) {
                events.add(name + " " + feature.optJSONObject("data").optString("color"));
            }

            public void onFeatureConfigError() {
                events.add(name + " error");
            }

            public void onFeatureConfigMissing() {
                events.add(name + " missing");
            }
        };
    }

    /**
     * Adding the first observer is enough to bring the first "config 1" event, with no explicit
     * fetch.
     */
    private TestConfigManager loaded() throws Exception {
        stub.serve(TEST_CONFIG, CONFIG, "\"t1\"");
        TestConfigManager manager = new TestConfigManager(
                new WebUIRestApi(RuntimeEnvironment.getApplication(), stub.baseUrl()), "app-1");
        manager.addObserver(observer);
        assertEquals("config 1", take(events));
        // Waits for the background fetch to end, so the next fetch starts from an idle manager and
        // the stub's request list is complete.
        idle(manager);
        // Drops any further events from the first load, so tests begin with an empty queue.
        events.clear();
        return manager;
    }

    private static void idle(TestConfigManager manager) throws InterruptedException {
        // Polls at most 1000 times, 10 ms apart, about 10 seconds; it returns even if a fetch is
        // still running.
        for (int i = 0; manager.fetching.get() && i < 1000; i++) {
            Thread.sleep(10);
        }
    }

    @Test
    public void managerFeedsObserversAndFindsFeaturesByKey() throws Exception {
        TestConfigManager manager = loaded();
        // The POST body carries the app id the manager was built with.
        JSONObject sent = new JSONObject(stub.received(TEST_CONFIG).get(0).body);
        assertEquals("app-1", sent.getString("app_id"));

        // With the config already loaded, a new feature listener is answered at once from it.
        manager.addFeatureObserver("banner", feature("banner"));
        assertEquals("banner red", take(events));
        assertEquals("red", manager.getFeatureData("banner").getString("color"));
    }

    @Test
    public void notModifiedAnswersFromTheCacheAndAFailureKeepsTheLastConfig() throws Exception {
        TestConfigManager manager = loaded();
        // A key absent from the features array reaches the listener as "missing".
        manager.addFeatureObserver("video", feature("video"));
        assertEquals("video missing", take(events));

        // A refetch notifies observers again and re-runs feature lookups, so the video listener
        // hears "missing" a second time.
        manager.fetchAsync();
        assertEquals("config 1", take(events));
        assertEquals("video missing", take(events));
        idle(manager);
        List<GameServerStub.Received> received = stub.received(TEST_CONFIG);
        // The refetch sends the stored ETag; the stub answers 304, and the events above came from
        // the cached config.
        assertEquals("\"t1\"", received.get(1).headers.get("if-none-match"));
        assertEquals(304, received.get(1).status);

        // A 500 reaches observers and feature listeners as errors, yet getFeatureData still
        // answers from the last good config.
        stub.answerNext(TEST_CONFIG, 500);
        manager.fetchAsync();
        assertEquals("error", take(events));
        assertEquals("video error", take(events));
        assertEquals("red", manager.getFeatureData("banner").getString("color"));
    }

    @Test
    public void noAppIdTellsObserversOfTheErrorAtOnce() {
        // Without an app id the error arrives before fetchAsync returns, which is why poll is used
        // instead of take, and no request is sent.
        TestConfigManager manager = new TestConfigManager(
                new WebUIRestApi(RuntimeEnvironment.getApplication(), stub.baseUrl()), null);
        manager.addObserver(observer);
        manager.fetchAsync();
        assertEquals("error", events.poll());
        assertTrue(stub.received(TEST_CONFIG).isEmpty());
    }
}
