/*
 * Unit tests of rules that need no server: a FailedMediationAgent's request state machine, typed
 * reads of NetworkInfo settings, MediationManager2.applyConfig merging a config into adapters, and
 * the price an AdStatusSnapshot shows. Each check calls the code directly and asserts the result
 * at once, with no looper waits.
 */
package com.cleversolutions

import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.mediation.NotFoundIDException
import com.cleversolutions.internal.AdsInternalConfig
import com.cleversolutions.internal.FailedMediationAgent
import com.cleversolutions.internal.content.AdStatusSnapshot
import com.cleversolutions.internal.mediation.MediationManager2
import com.cleversolutions.internal.mediation.NetworkInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RulesTest {

    @Test
    fun requestStatusBacksOffAndBlocksOnTimeout() {
        // A FailedMediationAgent serves as a plain agent to drive the request state.
        val unit = FailedMediationAgent(0, 3, "")
        // A failure with code 0 leaves requests allowed.
        unit.onRequestFailed(0L, 0)
        assertTrue(unit.isRequestAllowed)
        unit.onRequestFailed(-1L, 3)
        assertFalse("backoff", unit.isRequestAllowed)
        assertEquals("Failed", unit.status)
        unit.onRequestFailed(0L, 3)
        assertTrue("zero code resets", unit.isRequestAllowed)
        unit.beginRequest()
        // A timeout during a started request blocks further requests until a success.
        unit.onRequestTimeout()
        assertFalse("timeout blocks", unit.isRequestAllowed)
        unit.onRequestSuccess()
        assertEquals("", unit.status)
        // The first toggle gives Skipped and blocks requests; the second gives Awake and allows
        // them again.
        unit.toggleIgnoreMode()
        assertEquals("Skipped", unit.status)
        assertFalse("ignored", unit.isRequestAllowed)
        unit.toggleIgnoreMode()
        assertEquals("Awake", unit.status)
        assertTrue(unit.isRequestAllowed)
    }

    @Test
    fun networkSettingsAreReadByTheDemoValueType() {
        // The settings JSON mixes strings and numbers to test typed reads of both.
        val info = NetworkInfo("AdMob", "x", "{\"id\":\"ca-1\",\"n\":\"12\",\"zero\":0,\"price\":1.5,\"zone\":42}")
        assertEquals("AdMob_x", info.identifier)
        assertEquals("ca-1", info.getString("id", ""))
        assertEquals(12, info.getInt("n", 0))
        assertEquals("a number read as text", "42", info.getString("zone", ""))
        assertEquals(1.5, info.value("price", 0.0), 0.0)
        // The zero value counts as missing, so the third argument, 7, is returned.
        assertEquals("non-positive is missing", 7, info.getInt("zero", 0, 7))
        // Settings that fail to parse fall back to the given default, 3L.
        assertEquals(3L, NetworkInfo(settings = "not json").getLong("n", 0L, 3L))
        // The two-argument form of getInt throws NotFoundIDException for a missing key, unlike the
        // three-argument form.
        try {
            info.getInt("missing", 0)
            throw AssertionError("no exception")
        } catch (expected: NotFoundIDException) {
        }
    }

    @Test
    fun remoteConfigAppliesCommissionAndRisingPrices() {
        val config = AdsInternalConfig().apply {
            // A null entry in providers is accepted and skipped.
            providers = arrayOf(NetworkInfo("IronSource"), null)
            iEcpm = floatArrayOf(3f)
            // A commission of 25 gives a revenue ratio of (100 - 25) / 100 = 0.75.
            revenueCommission = 25
            ironsource_app_id = "is-app"
        }
        MediationManager2.applyConfig(config)
        val adapter = MediationManager2.getAdapter("IronSource")!!
        assertEquals(0.75f, MediationManager2.revenueRatio)
        assertEquals(3f, adapter.adTypeECPM[1])
        assertEquals("is-app", adapter.appID)
        config.iEcpm = floatArrayOf(1f)
        // A commission of 101 is out of range, so the ratio stays at 0.75.
        config.revenueCommission = 101
        config.ironsource_app_id = "other"
        MediationManager2.applyConfig(config)
        assertEquals("price only rises", 3f, adapter.adTypeECPM[1])
        assertEquals("commission out of range is kept", 0.75f, MediationManager2.revenueRatio)
        assertEquals("app id set is kept", "is-app", adapter.appID)
    }

    @Test
    fun shownPriceIsRoundedAfterCommissionAndSizesKeepTheirKind() {
        val agent = FailedMediationAgent(0, 3, "")
        agent.cpm = 1.23456
        // The shown cpm is the price times the ratio, rounded to three decimals; with a ratio of
        // 1, 1234.56 rounds to 1235, which gives 1.235.
        assertEquals(Math.rint(1.23456 * MediationManager2.revenueRatio * 1000) / 1000, AdStatusSnapshot(agent).cpm, 0.0)
        agent.priceAccuracy = 2
        // With priceAccuracy 2, the shown cpm is 0.0.
        assertEquals("unknown price is hidden", 0.0, AdStatusSnapshot(agent).cpm, 0.0)
        // The size from getInlineBanner(320, 50) compares unequal to AdSize.BANNER.
        assertNotEquals(AdSize.BANNER, AdSize.getInlineBanner(320, 50))
    }
}
