/*
 * Checks bidding on the app.bidding configs with manual loading. setUp points the SDK at the local
 * server and sets loading mode 5; tearDown restores the saved mode. start() creates a manager and
 * records every loaded type in loaded, which load() waits on. bidder() returns the one bidding
 * unit of a type. presentInterstitial() shows the ad, dismisses it and returns the info that
 * onShown received.
 */
package com.cleversolutions

import android.app.Activity
import android.location.Location
import com.cleversolutions.adapters.StubBiddingUnit
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdLoadCallback
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.android.CASBannerView
import com.cleversolutions.stubs.SettingsServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import java.util.Calendar

/** The bid auction of app.bidding (AdMob waterfall, MAX bids 3.0, FairBid through MAX), loads by hand. */
@RunWith(RobolectricTestRunner::class)
class BiddingTest {
    private val server = SettingsServer()
    private val loaded = ArrayList<AdType>()
    /**
     * Read when the test instance is built, before setUp changes it, so tearDown can put it back.
     */
    private val loadingMode = CAS.settings.loadingMode
    private lateinit var activity: Activity

    @Before
    fun setUp() {
        System.setProperty("cas.settings.url", server.url)
        CAS.settings.loadingMode = 5
    }

    @After
    fun tearDown() {
        waitForAdapters()
        CAS.settings.loadingMode = loadingMode
        server.stop()
    }

    private fun start(id: String = "app.bidding"): MediationManager {
        activity = startActivity()
        return initManager(activity) { withCasId(id).withTestAdMode(false) }.first.apply {
            onAdLoadEvent.add(object : AdLoadCallback {
                override fun onAdLoaded(type: AdType) { loaded += type }
                override fun onAdFailedToLoad(type: AdType, error: String?) {}
            })
        }
    }

    private fun MediationManager.load(type: AdType) {
        if (type == AdType.Interstitial) loadInterstitial() else loadRewardedAd()
        waitUntil("$type loaded") { type in loaded }
    }

    /**
     * single() fails the test unless exactly one bidding unit exists for this type and size.
     */
    private fun MediationManager.bidder(type: AdType, size: AdSize? = null) =
        getInternalRef(type, true, size).second.single() as StubBiddingUnit

    /** Shows the loaded interstitial, closes the stub dialog and gives what onShown was told. */
    private fun MediationManager.presentInterstitial(): AdStatusHandler {
        var shown: AdStatusHandler? = null
        var closed = false
        val callback = object : AdCallback {
            override fun onShown(ad: AdStatusHandler) { shown = ad }
            override fun onClosed() { closed = true }
        }
        showInterstitial(activity, callback)
        waitUntil("shown") { shown != null }
        // The stub ad is a dialog, and dismissing it is what makes onClosed fire.
        ShadowDialog.getLatestDialog().dismiss()
        waitUntil("closed") { closed }
        return shown!!
    }

    @Test
    fun loadSendsBidRequestBuiltFromContextSettingsAndTargeting() {
        val settings = CAS.settings
        val targeting = CAS.targetingOptions
        settings.taggedAudience = 2
        settings.userConsent = 2
        settings.ccpaStatus = 1
        targeting.gender = 1
        targeting.age = 30
        targeting.location = Location("gps").apply { latitude = 1.5; longitude = -2.5 }
        try {
            val manager = start()
            val max = manager.bidder(AdType.Interstitial)
            // The stub's last request stays empty until a load starts an auction.
            assertEquals("no auction before a load", "", max.lastRequest)
            manager.load(AdType.Interstitial)
            val json = JSONObject(max.lastRequest)
            val imp = json.getJSONArray("imp").getJSONObject(0)
            assertEquals(0.0, imp.getDouble("bidfloor"), 0.0)
            assertEquals(activity.packageName, json.getJSONObject("app").getString("bundle"))
            val device = json.getJSONObject("device")
            assertEquals(activity.resources.displayMetrics.widthPixels, device.getInt("w"))
            val geo = device.getJSONObject("geo")
            assertEquals(1.5 to -2.5, geo.getDouble("lat") to geo.getDouble("lon"))
            val user = json.getJSONObject("user")
            // These expectations are how the request maps the settings set above: gender 1 appears
            // as "M", and yob is the current year minus the age of 30.
            assertEquals("M", user.getString("gender"))
            assertEquals(Calendar.getInstance().get(Calendar.YEAR) - 30, user.getInt("yob"))
            assertEquals(0, user.getJSONObject("ext").getInt("consent"))
            val regs = json.getJSONObject("regs")
            assertEquals(0, regs.getInt("coppa"))
            // The regs ext is compared as one whole string, so a different key order or any extra
            // key fails the test.
            assertEquals("""{"gdpr":1,"us_privacy":"1YY-"}""", regs.getJSONObject("ext").toString())
            assertFalse("not in test ad mode", json.has("test"))
        } finally {
            settings.taggedAudience = 0
            settings.userConsent = 0
            settings.ccpaStatus = 0
            targeting.gender = 0
            targeting.age = 0
            targeting.location = null
        }
    }

    @Test
    fun bidAboveWaterfallWinsAndItsAdIsShown() {
        val manager = start()
        manager.load(AdType.Interstitial)
        val ad = manager.presentInterstitial()
        // The MAX bid wins the auction here, so MAX's ad is shown, and its price accuracy is
        // expected to be 1.
        assertEquals("MAX", ad.network)
        assertEquals(1, ad.priceAccuracy)
    }

    @Test
    fun waterfallWinsOnHigherPriceAndOnTie() {
        // Runs two passes: a waterfall priced above the bid on rewarded, and an equal price in
        // app.bidding.tie on interstitial. In both passes the waterfall ad wins.
        for ((id, type) in listOf("app.bidding" to AdType.Rewarded, "app.bidding.tie" to AdType.Interstitial)) {
            val manager = start(id)
            val bids = ArrayList<Double>()
            // Collects the cpm of every MAX status change, to prove that the 3.0 bid did arrive.
            manager.onStatusChanged.add { if (it.network == "MAX") bids += it.cpm }
            // Cleared so that load() waits for this pass's load and not the previous one.
            loaded.clear()
            manager.load(type)
            assertTrue("$id: MAX bid", 3.0 in bids)
            // A lost bid leaves the bidder without an agent.
            assertNull("$id: the bid is dropped, no MAX ad loads", manager.bidder(type).agent)
        }
    }

    @Test
    fun crossMediatedNetworkJoinsItsBidderAndUnitsAreListed() {
        val manager = start()
        val max = manager.bidder(AdType.Interstitial)
        assertEquals("MAX", max.network)
        // FairBid is served through MAX, so it is listed as connected to MAX and not as a bidder
        // of its own.
        assertEquals(listOf("FairBid"), max.connected)
        manager.load(AdType.Interstitial)
        // Only AdMob is in the waterfall order; MAX is listed in the bidding units.
        assertEquals(listOf("AdMob"), manager.getMediationOrder(AdType.Interstitial).map { it.net })
        assertEquals(listOf("AdMob" to 2.0), manager.getMediationStatus(AdType.Interstitial).map { it.network to it.cpm })
        // first holds the bidding units of the rewarded type.
        assertEquals(listOf("MAX"), manager.getInternalRef(AdType.Rewarded, true, null).first.map { it.net })
        // Banners bid at a height of 50 and more; smaller ones have only the waterfall.
        val small = AdSize.getInlineBanner(320, 32)
        // Loading each view makes a controller for its size, and the wait below polls for the
        // small size's controller.
        for (size in listOf(AdSize.BANNER, small)) CASBannerView(activity, manager).also { it.size = size }.loadNextAd()
        waitUntil("banner controllers") { manager.getInternalRef(AdType.Banner, true, small) != null }
        assertEquals("MAX", manager.bidder(AdType.Banner, AdSize.BANNER).network)
        assertEquals(0, manager.getInternalRef(AdType.Banner, true, small).second.size)
    }
}
