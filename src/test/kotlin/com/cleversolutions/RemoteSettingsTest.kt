/*
 * Tests the loading of remote settings from a local SettingsServer. Before each test, the
 * cas.settings.url system property points the SDK at a fresh server. After each test, the adapters
 * are awaited, the property is cleared and the server is stopped. The checks use the queries the
 * server recorded, the CAS log lines and the values MediationManager2 applied from the settings.
 */
package com.cleversolutions

import android.provider.Settings
import com.cleversolutions.ads.AdLoadCallback
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.internal.AdsStorage
import com.cleversolutions.internal.DeviceIdHelper
import com.cleversolutions.internal.NetworkConfig
import com.cleversolutions.internal.mediation.MediationManager2
import com.cleversolutions.stubs.SettingsServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

/**
 * This ID is expected to be a key in the server's settings file, while "app.unknown" is not, so
 * requests for it get a 404.
 */
private const val ID = "app.waterfall"

// Test mode is decided once per process, so only the first test (freshLoad) sees the device-id hint.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@RunWith(RobolectricTestRunner::class)
class RemoteSettingsTest {
    /**
     * Each test instance gets its own server on a port the system picks, so its recorded requests
     * start empty.
     */
    private val server = SettingsServer()

    @Before
    fun pointAtServer() {
        System.setProperty("cas.settings.url", server.url)
    }

    @After
    fun stopServer() {
        waitForAdapters()
        // The property is cleared so that tests in other classes do not try the stopped server.
        System.clearProperty("cas.settings.url")
        server.stop()
    }

    private fun log() = ShadowLog.getLogsForTag("CAS").map { it.msg }

    @Test
    fun freshLoad() {
        val activity = startActivity()
        // ANDROID_ID is set before initialization, so the device-id hint can be logged for this
        // value.
        Settings.Secure.putString(activity.contentResolver, Settings.Secure.ANDROID_ID, "device-42")
        val (manager, result) = initManager(activity) {
            withCasId(ID).withAdTypes(AdType.Interstitial).withFramework("Unity", "2.1")
        }
        assertNull(result.error)
        // The server records each request's decoded query by parameter, and exactly one request
        // with these parameters is expected.
        val query = mapOf(
            "sdk" to CAS.getSDKVersion(), "adapters" to MediationManager2.getAdapterMask(), "placements" to "2",
            "bundle" to activity.packageName, "plugin" to "Unity", "pluginVersion" to "2.1"
        )
        assertEquals(query, server.requests.single())
        assertTrue(log().contains(DeviceIdHelper.getTestDeviceMessage("device-42")))
        // The app ID and the 0.8 revenue ratio are the values the server's settings for ID are
        // expected to apply.
        assertEquals("ca-app-test", MediationManager2.getAdapter("AdMob")!!.appID)
        assertEquals(0.8f, MediationManager2.revenueRatio, 1e-6f)

        var loaded = false
        manager.onAdLoadEvent.add(object : AdLoadCallback {
            // Once set, loaded stays true even if other ad types load afterwards.
            override fun onAdLoaded(type: AdType) { loaded = loaded || type == AdType.Interstitial }
            override fun onAdFailedToLoad(type: AdType, error: String?) {}
        })
        manager.loadInterstitial()
        waitUntil("interstitial") { loaded }
        val cached = manager.getMediationStatus(AdType.Interstitial).filter { it.isAdCached }
        assertEquals(listOf("IronSource"), cached.map { it.network })
    }

    @Test
    fun noConnection() {
        val activity = startActivity()
        val (manager, result) = initManager(activity) { withCasId("app.unknown") }
        // The server's 404 for an unknown ID is expected to be reported as "No connection".
        assertEquals("No connection", result.error)
        // A load waits for the settings; a second load while it waits fails
        val failures = ArrayList<String?>()
        manager.onAdLoadEvent.add(object : AdLoadCallback {
            override fun onAdLoaded(type: AdType) {}
            override fun onAdFailedToLoad(type: AdType, error: String?) { failures.add("$type $error") }
        })
        manager.loadInterstitial()
        manager.loadInterstitial()
        waitUntil("the second load fails") { failures.isNotEmpty() }
        // An AdType appears by its name in the string, which gives "Interstitial No Fill".
        assertEquals(listOf("Interstitial No Fill"), failures)
        // The server is stopped at once, so its URL refuses connections and even a known ID fails.
        val stopped = SettingsServer().apply { stop() }
        System.setProperty("cas.settings.url", stopped.url)
        assertEquals("No connection", initManager(activity) { withCasId(ID) }.second.error)
    }

    @Test
    fun savedConfig() {
        val activity = startActivity()
        // The first initialization fetches the settings and caches them for ID.
        initManager(activity) { withCasId(ID) }
        // Debug mode stays on for the cached initializations and is reset in finally so that later
        // tests run without it.
        CAS.settings.debugMode = true
        try {
            assertNull(initManager(activity) { withCasId(ID) }.second.error)
            // One request in total means the second initialization did not contact the server.
            assertEquals(1, server.requests.size)
            assertTrue(log().contains("Remote Settings loaded from cache"))
            // A save older than a day is requested again.
            val old = System.currentTimeMillis() - AdsStorage.CACHE_TIME - 60000
            // The timestamp is one minute past the cache time; commit writes it synchronously
            // before the next initialization reads it.
            NetworkConfig.getPreferences(activity).edit().putLong("config_time_$ID", old).commit()
            assertNull(initManager(activity) { withCasId(ID) }.second.error)
            assertEquals(2, server.requests.size)
        } finally {
            CAS.settings.debugMode = false
        }
    }
}
