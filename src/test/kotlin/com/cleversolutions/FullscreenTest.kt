/*
 * Checks interstitial, rewarded, last page and app return ads against the local settings server.
 * callback turns each show callback into a string in events, and waitFor() polls for an event by
 * its prefix. manager() creates a manager for a config id on one activity, which the lifecycle
 * checks pause and destroy. tearDown waits for adapters, stops the server, and resets the loading
 * mode, the interval and the rewarded-to-interstitial fallback that tests change.
 */
package com.cleversolutions

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdLoadCallback
import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.LastPageAdContent
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.internal.mediation.MediationManager2
import com.cleversolutions.example.ExampleStart
import com.cleversolutions.stubs.SettingsServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class FullscreenTest {
    private val server = SettingsServer()
    private val events = ArrayList<String>()
    private val callback = object : AdCallback {
        // The cpm is printed as given, for example 3.2 for the IronSource interstitial.
        override fun onShown(ad: AdStatusHandler) { events.add("shown ${ad.adType} ${ad.network} ${ad.cpm}") }
        override fun onShowFailed(message: String) { events.add("failed $message") }
        override fun onClicked() { events.add("clicked") }
        override fun onComplete() { events.add("complete") }
        override fun onClosed() { events.add("closed") }
    }
    /**
     * Each test instance has its own activity, so pausing or destroying it affects only that test.
     */
    private val controller = Robolectric.buildActivity(Activity::class.java).setup()
    private val activity = controller.get()

    @Before
    fun setUp() {
        System.setProperty("cas.settings.url", server.url)
    }

    @After
    fun tearDown() {
        waitForAdapters()
        server.stop()
        CAS.settings.loadingMode = 2
        CAS.settings.interstitialInterval = 0
        CAS.settings.allowInterstitialAdsWhenVideoCostAreLower = false
    }

    private fun manager(id: String) = initManager(activity) { withCasId(id) }.first

    private fun waitFor(event: String) = waitUntil(event) { events.any { it.startsWith(event) } }

    private fun latestDialog(): Dialog = ShadowDialog.getLatestDialog()

    /**
     * Searches depth first for the first TextView whose text starts with prefix, and returns null
     * when there is none.
     */
    private fun View.findText(prefix: String): View? {
        if (this is TextView && text.startsWith(prefix)) return this
        if (this is ViewGroup) for (i in 0 until childCount) getChildAt(i).findText(prefix)?.let { return it }
        return null
    }

    @Test
    fun interstitialLoadsShowsAndRecordsImpression() {
        val manager = manager("app.waterfall")
        waitUntil("interstitial") { manager.isInterstitialReady && manager.isAdReady(AdType.Interstitial) }
        // Read before the show, so the check below expects exactly one more impression.
        val depth = MediationManager2.impressionDepth
        manager.showInterstitial(activity, callback)
        waitFor("shown")
        assertEquals("shown Interstitial IronSource 3.2", events[0])
        assertTrue(manager.isFullscreenAdVisible)
        // The stub ad's text is clickable. The click is recorded before complete and closed.
        latestDialog().window!!.decorView.findText("Test ad")!!.performClick()
        latestDialog().dismiss()
        waitFor("closed")
        assertEquals(listOf("clicked", "complete", "closed"), events.drop(1))
        assertFalse(manager.isFullscreenAdVisible)
        assertEquals(depth + 1, MediationManager2.impressionDepth)
        // A cpm of 3.2 is expected as a revenue of 3200, which is 3.2 times 1000.
        assertEquals(3200L, MediationManager2.impressionRevenue)
        // The next ad loads by itself
        waitUntil("next interstitial") { manager.isInterstitialReady }
    }

    @Test
    fun rewardedGivesRewardThenClose() {
        val manager = manager("app.waterfall")
        manager.loadRewardedAd()
        waitUntil("rewarded") { manager.isRewardedAdReady }
        manager.showRewardedAd(activity, callback)
        waitFor("shown")
        latestDialog().dismiss()
        waitFor("closed")
        // Dismissing the rewarded ad gives complete before closed, with no click.
        assertEquals(listOf("complete", "closed"), events.drop(1))
    }

    @Test
    fun loadFailuresAndShowErrors() {
        val manager = manager("app.nofill")
        val loads = ArrayList<String>()
        manager.onAdLoadEvent.add(object : AdLoadCallback {
            override fun onAdLoaded(type: AdType) { loads.add("loaded $type") }
            override fun onAdFailedToLoad(type: AdType, error: String?) { loads.add("$type $error") }
        })
        // Debug mode is on only while the test waits for the retry log line, which is what shows
        // the automatic retry.
        CAS.settings.debugMode = true
        manager.loadInterstitial()
        waitUntil("no fill") { "Interstitial No Fill" in loads }
        waitUntil("retry") { ShadowLog.getLogsForTag("CAS").any { it.msg.startsWith("Interstitial Automatic request retry") } }
        CAS.settings.debugMode = false
        manager.showInterstitial(activity, callback)
        waitFor("failed")
        // Showing with nothing loaded fails with the not-ready message.
        assertEquals("failed Ad are not ready. You need to call Load ads or use one of the automatic cache modes.", events.last())

        // Once a type is disabled, a load of that type fails with the manager-disabled message.
        manager.setEnabled(AdType.Rewarded, false)
        waitUntil("disabled type") { !manager.isEnabled(AdType.Rewarded) }
        manager.loadRewardedAd()
        waitUntil("disabled") { "Rewarded Manager is disabled" in loads }

        // While the activity is paused, a show fails as paused.
        controller.pause()
        events.clear()
        manager.showInterstitial(activity, callback)
        waitFor("failed")
        assertEquals("failed The application is paused", events.last())
        // After the activity is destroyed, a show without an activity argument fails with Internal
        // error.
        controller.stop().destroy()
        events.clear()
        manager.show(AdType.Rewarded, callback)
        waitFor("failed")
        assertEquals("failed Internal error", events.last())
    }

    @Test
    fun intervalAndAnotherAdOnScreen() {
        val manager = manager("app.waterfall")
        waitUntil("interstitial") { manager.isInterstitialReady }
        manager.showInterstitial(activity, callback)
        waitFor("shown")
        // A second show while the first ad is on screen fails.
        manager.showInterstitial(activity, callback)
        waitFor("failed")
        assertEquals("failed Another Ad is already displayed on the screen", events.last())
        latestDialog().dismiss()
        waitFor("closed")
        // With a 60-second interval, the show after a close fails the interval check even though
        // an ad is cached.
        CAS.settings.interstitialInterval = 60
        waitUntil("next interstitial") { manager.getMediationStatus(AdType.Interstitial).any { it.isAdCached } }
        manager.showInterstitial(activity, callback)
        waitUntil("interval") { events.last().startsWith("failed The interval") }
    }

    @Test
    fun manualModeAndRewardedFallsBackToInterstitial() {
        // Manual loading plus the fallback lets a rewarded show use the loaded interstitial when
        // no rewarded ad is cached.
        CAS.settings.loadingMode = 5
        CAS.settings.allowInterstitialAdsWhenVideoCostAreLower = true
        val manager = manager("app.waterfall")
        manager.loadInterstitial()
        waitUntil("interstitial") { manager.isInterstitialReady }
        assertFalse(manager.getMediationStatus(AdType.Rewarded).any { it.isAdCached })
        manager.showRewardedAd(activity, callback)
        waitFor("shown")
        assertTrue(events[0], events[0].startsWith("shown Interstitial"))
        latestDialog().dismiss()
        waitFor("closed")
        // A second passes with nothing ready, which proves manual mode does not reload after a
        // close.
        ExampleStart.runLoopers(1000)
        assertFalse("manual mode loads nothing by itself", manager.isInterstitialReady)
    }

    @Test
    fun lastPageAdShowsWhenNothingLoaded() {
        val manager = manager("app.nofill")
        // Content with an empty destination is refused, and the property reads back as null.
        manager.lastPageAdContent = LastPageAdContent("Headline", "Text", "")
        assertNull(manager.lastPageAdContent)
        manager.lastPageAdContent = LastPageAdContent("Headline", "Text", "https://example.com/page")
        manager.showInterstitial(activity, callback)
        waitFor("shown")
        // With nothing filled, the show falls back to the last page presenter.
        assertTrue(events[0], events[0].startsWith("shown Interstitial LastPage"))
        val view = latestDialog().window!!.decorView
        view.findText("Open")!!.performClick()
        // The Open click's intent is read from the application's shadow.
        val intent = shadowOf(activity.application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://example.com/page", intent.dataString)
        // Close dismisses the dialog, whose dismiss listener reports closed.
        view.findText("Close")!!.performClick()
        waitFor("closed")
    }

    @Test
    fun appReturnAds() {
        val manager: MediationManager = manager("app.waterfall")
        // A second activity is cycled to send the app to the background and back. The skipped
        // return shows nothing, the next return shows an ad, and after disabling nothing shows
        // again.
        val controller = Robolectric.buildActivity(Activity::class.java).setup()
        waitUntil("interstitial") { manager.isInterstitialReady }
        manager.enableAppReturnAds(callback)
        // Skips only the next return.
        manager.skipNextAppReturnAds()
        ExampleStart.runLoopers(100)
        controller.pause().stop()
        controller.restart().resume()
        ExampleStart.runLoopers(500)
        assertTrue("skipped return", events.isEmpty())
        controller.pause().stop()
        controller.restart().resume()
        waitFor("shown")
        latestDialog().dismiss()
        waitFor("closed")
        manager.disableAppReturnAds()
        ExampleStart.runLoopers(100)
        events.clear()
        waitUntil("next interstitial") { manager.isInterstitialReady }
        controller.pause().stop()
        controller.restart().resume()
        ExampleStart.runLoopers(500)
        assertTrue("disabled", events.isEmpty())
    }

    @Test
    fun statusListenersAndMediationOrder() {
        val statuses = ArrayList<String>()
        // Manual mode means the recorded statuses come only from the single load below.
        CAS.settings.loadingMode = 5
        val manager = manager("app.waterfall")
        manager.onStatusChanged.add { statuses.add(it.network + ":" + it.status) }
        manager.loadInterstitial()
        waitUntil("interstitial") { manager.isInterstitialReady }
        // AdMob fails first and then IronSource is tried, matching the order asserted next.
        assertTrue(statuses.toString(), statuses.containsAll(listOf("AdMob:Pending", "AdMob:Failed", "IronSource:Pending")))
        // The order is compared by identifier, which can differ from the network name, as
        // AppLovin_Second shows.
        assertEquals(listOf("AdMob", "IronSource", "AppLovin_Second"), manager.getMediationOrder(AdType.Interstitial).map { it.identifier })
        val units = manager.getMediationStatus(AdType.Interstitial)
        assertEquals("Failed", units.first { it.network == "AdMob" }.status)
        assertTrue(units.first { it.network == "IronSource" }.isAdCached)
    }
}
