/*
 * Expands macro placeholders in an RTB tracking URL and sends it by GET through the tracker base,
 * skipping null or blank URLs.
 */
package jp.tjkapp.adfurikunsdk.moviereward.tracker.rtb.tracking

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunSdk
import jp.tjkapp.adfurikunsdk.moviereward.GlossomAdsLoader
import jp.tjkapp.adfurikunsdk.moviereward.GlossomAdsPreferencesUtil
import jp.tjkapp.adfurikunsdk.moviereward.tracker.GlossomAdsEventTrackerBase

/**
 * RTB用Tracking送信
 */
class GlossomAdsRTBTrackingTracker : GlossomAdsEventTrackerBase(
    GlossomAdsEventTrackerBase.TrackerType.TRACKING,
    "GlossomAdsLibrary_Tracking",
    "tracking",
    "glossomAdsLibraryTracking",
    10,
    2,
    4,
    GlossomAdsLoader.HttpMethod.GET
) {

    private fun buildUrl(beaconUrl: String): String {
        // Every occurrence of a placeholder gets the same value within a call. The random value in
        // 0..99999999 is padded to eight digits, so 7 becomes 00000007. The local timestamp has
        // its offset rewritten from -0500 to -05:00. The tracking flag is 1 only when the stored
        // idfa_limit flag is true, and 0 otherwise.
        return beaconUrl.replace(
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

    fun sendEvent(url: String?, eventId: String? = null) {
        if (url.isNullOrBlank()) {
            return
        }
        // Passes null in the position where the beacon tracker passes its POST body.
        sendEvent(buildUrl(url), null, eventId)
    }
}
