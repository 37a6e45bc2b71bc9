/*
 * Expands macro placeholders in an RTB beacon URL and posts it with a body through the tracker
 * base. Expanding on each send gives every request a fresh cache-busting value and timestamp.
 */
package jp.tjkapp.adfurikunsdk.moviereward.tracker.rtb.beacon

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunSdk
import jp.tjkapp.adfurikunsdk.moviereward.GlossomAdsLoader
import jp.tjkapp.adfurikunsdk.moviereward.GlossomAdsPreferencesUtil
import jp.tjkapp.adfurikunsdk.moviereward.tracker.GlossomAdsEventTrackerBase

/**
 * RTB用Beacon送信
 */
class GlossomAdsRTBBeaconTracker : GlossomAdsEventTrackerBase(
    GlossomAdsEventTrackerBase.TrackerType.BEACON,
    "GlossomAdsLibrary_Beacon",
    "beacon",
    "glossomAdsLibraryBeacon",
    10,
    2,
    4,
    GlossomAdsLoader.HttpMethod.POST
) {

    private fun buildUrl(url: String): String {
        // Every occurrence of a placeholder gets a single value computed once per call. The random
        // value in 0..99999999 is zero-padded to eight digits, so 42 gives 00000042. The local
        // timestamp has its +0900 offset rewritten to +09:00. The tracking flag is 1 only when the
        // stored idfa_limit flag is true, and 0 otherwise, including when the preferences are
        // unavailable.
        return url.replace(
            "[CACHEBUSTING]",
            (0 .. 99999999).random().toString().padStart(8, '0')
        ).replace(
            "[TIMESTAMP]",
            SimpleDateFormat("yyyy-MM-dd\'T\'HH:mm:ss.SSSZ", Locale.US)
                .apply { timeZone = TimeZone.getDefault() }
                .format(Date())
                .replace("""(\+|-)(\d{2})(\d{2})$""".toRegex(), "\$1\$2:\$3")
        ).replace(
            "[LIMITADTRACKING]",
            if (GlossomAdsPreferencesUtil.getSharedPreferences(AdfurikunSdk.appContext, "GlossomAdsLibrary")?.getBoolean(
                    "idfa_limit", false
                ) == true) "1" else "0"
        )
    }

    fun sendEvent(url: String, uniqueId: String, body: String) {
        sendEvent(buildUrl(url), body, uniqueId, 0)
    }
}
