/*
 * Tests how RerollStats copies values kept in PrefStore into a "p_reroll" block of a request and
 * how it clears them. The first constructor flag turns the feature on or off. With both flags
 * true, the block carries cloud 1.
 */
package net.talveren.gamelib.core.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RerollStatsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void appendsStoredTimesAndClearsThemKeepingTheSession() throws Exception {
        RerollStats stats = new RerollStats(context, true, true);
        PrefStore.putLong(context, "p_start_time", 100L);
        PrefStore.putString(context, "p_uuid", "u-1");
        // newSessionId stores a session id that the block then reports; storing times makes
        // isCleared false.
        stats.newSessionId();
        assertFalse(stats.isCleared());

        JSONObject request = new JSONObject();
        stats.appendRerollInfo(request);
        JSONObject reroll = request.getJSONObject("p_reroll");
        assertEquals(100L, reroll.getLong("p_start_time"));
        // A time that was never stored is left out of the block rather than written as zero.
        assertFalse(reroll.has("p_end_time"));
        assertEquals("u-1", reroll.getString("p_uuid"));
        assertNotNull(reroll.optString("p_session_id", null));
        assertEquals(1, reroll.getInt("cloud"));

        // Clearing the times makes isCleared true but keeps p_session_id in prefs.
        stats.clearStoredTimes();
        assertTrue(stats.isCleared());
        assertNotNull(PrefStore.getString(context, "p_session_id"));
    }

    @Test
    public void disabledStatsAddNothingAndKeepNoSession() {
        // With the first flag false, append adds no block, newSessionId stores nothing, and
        // isCleared already reports true.
        RerollStats stats = new RerollStats(context, false, true);
        JSONObject request = new JSONObject();
        stats.appendRerollInfo(request);
        stats.newSessionId();
        assertFalse(request.has("p_reroll"));
        assertNull(PrefStore.getString(context, "p_session_id"));
        assertTrue(stats.isCleared());
    }
}
