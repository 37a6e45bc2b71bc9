/*
 * Chooses the banner worker class for an ad network key and builds it by reflection. createWorker
 * sends keys starting with 1, 8 or 9 straight to BannerWorker_Banner. Every other key goes through
 * resolveWorkerClassName, which maps the key to a network suffix and a probe class and asks
 * AdNetworkWorkerCommon.isEnable before it forms a class name. The chosen class is loaded by name
 * and built through its constructor that takes the key as a String; any failure gives null.
 */
package jp.tjkapp.adfurikunsdk.moviereward

abstract class BannerWorker : NativeAdWorker() {

    companion object {
        // sdkの依存ライブラリがプロジェクトに組み込まれているかチェックし、サポートしているか？もチェックする
        private fun resolveWorkerClassName(adNetworkKey: String): String {
            // クラス、パッケージチェックが必要な場合はclassCheckName指定する
            var classCheckName = ""
            // The when yields the class-name suffix and, as a side effect, sets classCheckName;
            // for example "6120" gives suffix "Mintegral" with the MBBannerWebView probe, while an
            // unlisted key gives "" for both.
            val classFullName = when (adNetworkKey) {
                "6019", "6060", "6160", "6161", "6162", "6163", "6164" -> {
                    classCheckName = "com.google.android.gms.ads.admanager.AdManagerAdView"
                    "AdMob"
                }
                "6110", "6111", "6112", "6113", "6114", "6115", "6116", "6117", "6118", "6119" -> {
                    classCheckName = "com.ironsource.mediationsdk.IronSource"
                    "IronSource"
                }
                "6120", "6121", "6122", "6123", "6124", "6125", "6126", "6127", "6128", "6129" -> {
                    classCheckName = "com.mbridge.msdk.mbbanner.view.MBBannerWebView"
                    "Mintegral"
                }
                "6001", "6030", "6031", "6032", "6033", "6034", "6035", "6036", "6037", "6038" -> {
                    classCheckName = "com.unity3d.ads.UnityAds"
                    "UnityAds"
                }
                "6006", "6200", "6201", "6202", "6203", "6204", "6205", "6206", "6207", "6208" -> {
                    classCheckName = "com.vungle.ads.VungleAds"
                    "Vungle"
                }
                "6000", "6011", "6012", "6013", "6014", "6015", "6210", "6211", "6212", "6213" -> {
                    classCheckName = "com.applovin.sdk.AppLovinSdk"
                    "AppLovin"
                }
                "6140", "6141", "6142", "6143", "6144", "6145", "6146", "6147", "6148", "6149" -> {
                    classCheckName = "com.fyber.inneractive.sdk.external.InneractiveAdManager"
                    "Fyber"
                }
                "6190", "6191", "6192", "6193", "6194", "6195", "6196", "6197", "6198", "6199" -> {
                    classCheckName = "com.inmobi.sdk.InMobiSdk"
                    "InMobi"
                }
                "6017", "6090", "6091", "6092", "6093", "6094", "6095", "6096", "6097", "6098" -> {
                    classCheckName = "com.bytedance.sdk.openadsdk.api.init.PAGSdk"
                    "Pangle"
                }
                "6016", "6040", "6041" -> {
                    classCheckName = "com.facebook.ads.AdSettings"
                    "Fan"
                }
                else -> ""
            }

            // Even when isEnable is true, a key with no suffix still falls through to the empty
            // result, because both conditions are required.
            var canUseSdk = AdNetworkWorkerCommon.isEnable(adNetworkKey, classCheckName)
            if (canUseSdk && classFullName.isNotBlank()) {
                // For "6120" this yields
                // "jp.tjkapp.adfurikunsdk.moviereward.BannerWorker_Mintegral", so each suffix must
                // match an existing BannerWorker_ class in this package.
                return "${BannerWorker::class.java.`package`?.name}.BannerWorker_$classFullName"
            }

            // The empty string is the "no worker" signal that createWorker checks with isNotBlank.
            return ""
        }

        fun createWorker(adNetworkKey: String): NativeAdWorker? {
            try {
                return when {
                    // This prefix branch is tested first, so a key like "1005" gets
                    // BannerWorker_Banner with no library check at all.
                    adNetworkKey.startsWith("1") || adNetworkKey.startsWith("8") || adNetworkKey.startsWith("9") -> {
                        val workerName = "${BannerWorker::class.java.`package`?.name}.BannerWorker_Banner"
                        LogUtil.d("adfurikun", "workerName[$workerName]")
                        // The target class needs a public constructor taking one String; the safe
                        // cast turns a class that isn't a NativeAdWorker into null instead of
                        // throwing.
                        Class.forName(workerName).getConstructor(
                            String::class.java
                        ).newInstance(adNetworkKey) as? NativeAdWorker
                    }
                    else -> {
                        // sdkの依存ライブラリがプロジェクトに組み込まれているかチェックし、サポートしているか？もチェックする
                        val workerName = resolveWorkerClassName(adNetworkKey)
                        if (workerName.isNotBlank()) {
                            LogUtil.d("adfurikun", "BannerWorker_ workerName[$workerName]")
                            Class.forName(workerName).getConstructor(
                                String::class.java
                            ).newInstance(adNetworkKey) as? NativeAdWorker
                        } else {
                            LogUtil.e("adfurikun", "createWorker $adNetworkKey: sdk not found.")
                            null
                        }
                    }
                }
            } catch (e: Exception) {
                // Reflection errors such as a missing class or constructor, or a throwing
                // constructor, land here and return null, just like the "sdk not found" case.
                LogUtil.e("adfurikun", "createWorker failed. $adNetworkKey")
                return null
            }
        }
    }

}
