/*
 * Supplies a manager's settings from two sources: a fixed demo set for test ad mode, and the copy
 * AdsStorage saved in the shared preferences. The saved copy is decoded with Gson and marked
 * actual only while it is younger than AdsStorage.CACHE_TIME.
 */
package com.cleversolutions.internal

import android.content.Context
import com.cleversolutions.ads.LastPageAdContent
import com.cleversolutions.internal.mediation.NetworkInfo
import com.google.gson.Gson

internal object AdsConfigProvider {

    /**
     * Settings for test ad mode: AdMob, IronSource and AppLovin in the waterfall, MAX bidding.
     */
    fun getDemoConfig() = AdsInternalConfig().apply {
        providers = arrayOf(
            NetworkInfo("AdMob"),
            NetworkInfo("IronSource"),
            NetworkInfo("AppLovin"),
            NetworkInfo("MAX", settings = "{\"bid\":2.5}")
        )
        // Every ad type's waterfall uses all four providers, indices 0 to 3 in order, and each
        // eCPM array also holds four values.
        Banner = intArrayOf(0, 1, 2, 3)
        Interstitial = intArrayOf(0, 1, 2, 3)
        Rewarded = intArrayOf(0, 1, 2, 3)
        bEcpm = floatArrayOf(1.5f, 1f, 0.5f, 0f)
        iEcpm = floatArrayOf(8f, 5f, 3f, 0f)
        rEcpm = floatArrayOf(12f, 8f, 4f, 0f)
        waterfallName = "Demo"
    }

    fun getDemoLastPage() = LastPageAdContent(
        "Test Last Page Ad",
        "Shown when no network has an ad.",
        "https://www.example.com"
    )

    /**
     * The saved settings of the id, actual while saved less than a day ago; empty ones if none.
     */
    fun loadConfig(context: Context, id: String): AdsInternalConfig {
        val prefs = NetworkConfig.getPreferences(context)
        // With no saved copy, empty settings are returned and their actual flag stays false.
        val json = prefs.getString("config_$id", null) ?: return AdsInternalConfig()
        val config = try {
            Gson().fromJson(json, AdsInternalConfig::class.java)
        } catch (e: Throwable) {
            InternalLog.log("Read saved settings failed", e)
            return AdsInternalConfig()
        }
        // A copy saved at time T is actual until T plus 24 hours. A missing time reads as 0, so
        // that copy counts as stale.
        config.actual = prefs.getLong("config_time_$id", 0) + AdsStorage.CACHE_TIME > System.currentTimeMillis()
        return config
    }
}
