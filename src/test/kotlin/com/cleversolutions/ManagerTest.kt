/*
 * Robolectric tests of manager setup and the SDK's global state. Each test starts an activity,
 * initializes managers through the shared helpers and calls waitUntil, which runs the loopers
 * until asynchronous results appear. CAS and MediationManager2 hold process-wide state, so a later
 * initialization in the same test still sees the first manager, saved settings and earlier log
 * lines. The @After waits until no adapter is left at state 2, so the next test's adapters can
 * still load.
 */
package com.cleversolutions

import android.app.Activity
import android.content.Context
import com.cleversolutions.adapters.StubAdapter
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.mediation.ContextService
import com.cleversolutions.internal.NetworkConfig
import com.cleversolutions.internal.mediation.MediationManager2
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowApplication
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class ManagerTest {
    /**
     * JUnit creates a new test instance for each method, so each test gets its own activity.
     */
    private val activity = startActivity()

    @After
    fun tearDown() = waitForAdapters()

    /**
     * Only messages under the CAS tag are kept, so a check can match message text and ignore
     * everything else in the log.
     */
    private fun logs() = ShadowLog.getLogsForTag("CAS").map { it.msg }

    @Test
    fun builderInitializesManagerInTestAdMode() {
        val (manager, config) = initManager(activity) {
            withCasId("my.app").withAdTypes(AdType.Banner, AdType.Interstitial).withTestAdMode(true)
                .withUserID("user-1").withMediationExtras("blockNets", "FairBid").withFramework("Unity", "2022")
        }
        // A null error together with the same manager in the configuration shows that the
        // completion listener received this manager's result.
        assertNull(config.error)
        assertSame(manager, config.manager)
        val first = CAS.getManager()
        assertNotNull(first)
        assertEquals("my.app", manager.managerID)
        assertTrue(manager.isDemoAdMode)
        assertNotNull(manager.lastPageAdContent)
        assertTrue(manager.isEnabled(AdType.Interstitial))
        assertFalse(manager.isEnabled(AdType.Rewarded))
        // The user ID and mediation extras are read from MediationManager2, not from the manager,
        // because the builder stores them there for the whole process.
        assertEquals("user-1", MediationManager2.userId)
        assertEquals("FairBid", MediationManager2.getSetting("blockNets"))
        assertTrue(logs().any { it.startsWith("Initialization complete in TEST AD MODE by CAS version: ${CAS.getSDKVersion()}") })

        // The second builder lists no ad types, yet Rewarded is expected to be enabled on it,
        // unlike the first manager, which listed only Banner and Interstitial.
        val second = initManager(activity) { withTestAdMode(true) }.first
        assertSame("the first manager stays", first, CAS.getManager())
        assertTrue(second.isEnabled(AdType.Rewarded))
        manager.setEnabled(AdType.Rewarded, true)
        // Saving is asynchronous, so the test polls the stored preference instead of reading it
        // right after setEnabled.
        waitUntil("placements saved") { NetworkConfig.getPreferences(activity).getInt("enabled_placements", 0) == 7 }
        assertTrue(manager.isEnabled(AdType.Rewarded))
    }

    @Test
    @Suppress("DEPRECATION")
    fun everyInitializeFormCompletes() {
        val results = ArrayList<String>()
        // The application form, the ContextService form, the deprecated activity builder and the
        // legacy CAS.initialize call are each expected to reach their listener.
        CAS.buildManager().withTestAdMode(true).withCompletionListener { results.add("application ${it.error}") }
            .initialize(activity.application)
        CAS.buildManager().withTestAdMode(true).withCompletionListener { results.add("service ${it.error}") }
            .initialize(object : ContextService {
                override fun getContext(): Context = activity.applicationContext
                override fun getActivityOrNull(): Activity = activity
            })
        CAS.buildManager(activity).withTestAdMode(true).withInitListener { success, error -> results.add("old $success $error") }
            .initialize()
        CAS.initialize(activity, "legacy", 7, true) { success, _ -> results.add("legacy $success") }
        // Listeners fire asynchronously and in no fixed order, so the test waits for the count and
        // then compares a sorted list.
        waitUntil("all listeners") { results.size == 4 }
        assertEquals(listOf("application null", "legacy true", "old true null", "service null"), results.sorted())
    }

    @Test
    fun settingsReachTheAdapters() {
        initManager(activity)
        // The cast succeeds only because the test build supplies StubAdapter for AdMob, which
        // records the debug and mute flags it is given.
        val adapter = MediationManager2.getAdapter("AdMob") as StubAdapter
        adapter.initialize()
        // The adapter is initialized first, so the settings changes below are delivered to a ready
        // adapter.
        waitUntil("adapter ready") { adapter.isInitialized }
        CAS.settings.debugMode = true
        CAS.settings.mutedAdSounds = true
        // Settings reach adapters asynchronously, hence the polling rather than a direct assert.
        waitUntil("adapters told") { adapter.debugMode && adapter.muted }
        assertTrue(MediationManager2.isNativeDebugMode)
        // Both flags are turned back off because CAS.settings outlives this test and later tests
        // would otherwise see them.
        CAS.settings.debugMode = false
        CAS.settings.mutedAdSounds = false
        waitUntil("adapters told") { !adapter.debugMode && !adapter.muted }
    }

    @Test
    fun validateIntegrationLogsAdaptersAndPermissions() {
        CAS.validateIntegration(activity)
        // Validation logs asynchronously, so the test waits for the final line before checking the
        // others; "stub-1.0" comes from StubAdapter.getVersionAndVerify.
        waitUntil("validation") { "Integration validation complete" in logs() }
        assertTrue(logs().containsAll(listOf(
            "[AdMob] adapter stub-1.0",
            "Permission android.permission.INTERNET declared"
        )))
    }

    @Test
    fun secondProcessRunsInTestMode() {
        // A process name with a ":metrica" suffix marks this as a second process, which is
        // expected to force demo ads even with test mode off and to reset debug mode.
        ShadowApplication.setProcessName(activity.packageName + ":metrica")
        CAS.settings.debugMode = true
        val manager = initManager(activity) { withTestAdMode(false) }.first
        assertTrue(logs().any { it.startsWith("Second process initialized!") })
        assertTrue(manager.isDemoAdMode)
        assertFalse(CAS.settings.debugMode)
    }
}
