/*
 * Reads one quality variant of a media entry from JSON into a data class, keeping the defaults for
 * any key that is absent.
 */
package jp.tjkapp.adfurikunsdk.moviereward.rtb

import org.json.JSONObject

data class RtbMedia(
    var url: String? = null,
    var delivery: String = "progressive",
    var mimeType: String? = null,
    var width: Int = 0,
    var height: Int = 0,
    var quality: String? = null,
) {
    companion object {
        fun getRtbMedia(jsonString: String?, quality: String): RtbMedia {
            val obj = RtbMedia()
            if (jsonString.isNullOrBlank()) {
                return obj
            }
            
            try {
                // Only the object under the quality key is read: for
                // {'high':{'url':'a','width':1280}} and quality 'high' the result is url a, width
                // 1280, height 0, delivery progressive. A missing key gives all defaults, and the
                // quality field is set only by an inner 'quality' key.
                val json = JSONObject(jsonString).optJSONObject(quality) ?: JSONObject()
                val keys = json.keys()
                while (keys.hasNext()) {
                    val key = keys.next()
                    when(key) {
                        "url" -> obj.url = json.optString(key)
                        "delivery" -> obj.delivery = json.optString(key, "progressive")
                        "mimetype" -> obj.mimeType = json.optString(key)
                        "width" -> obj.width = json.optInt(key)
                        "height" -> obj.height = json.optInt(key)
                        "quality" -> obj.quality = json.optString(key)
                    }
                }
            } catch (e: Exception) {
                // nop
            }
            return obj
        }
    }
}
