/*
 * Holds an opt-out image URL and link parsed from JSON, plus the local file of the downloaded
 * image; it counts as valid only once that file exists.
 */
package jp.tjkapp.adfurikunsdk.moviereward.rtb

import java.io.File
import org.json.JSONObject

data class RtbExtOptOut(
    var imgUrl: String? = null,
    var url: String? = null,
) {
    var dlImagePath: File? = null

    companion object {
        fun getRtbExtOptOut(jsonString: String?): RtbExtOptOut {
            val obj = RtbExtOptOut()
            // Null, blank or malformed JSON yields an object whose fields are all null.
            if (jsonString.isNullOrBlank()) {
                return obj
            }

            try {
                val json = JSONObject(jsonString)
                val keys = json.keys()
                while (keys.hasNext()) {
                    val key = keys.next()
                    when(key) {
                        "img_url" -> obj.imgUrl = json.optString(key)
                        "url" -> obj.url = json.optString(key)
                    }
                }
            } catch (e: Exception) {
                // nop
            }
            return obj
        }
    }

    fun setDlImagePath(file: File?, contentUrl: String) {
        // Matches by substring: the file is kept only when imgUrl contains contentUrl, so
        // downloads for other URLs are ignored.
        if (imgUrl?.contains(contentUrl) == true) {
            dlImagePath = file
        }
    }

    fun isValid(): Boolean {
        return dlImagePath?.isFile ?: false
    }
}
