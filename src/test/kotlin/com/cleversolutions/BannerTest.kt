/*
 * Drives a real banner view against a local settings server and records each listener call as a
 * string in events, so tests can assert the exact sequence. banner() points the SDK at the server,
 * starts an activity, creates a manager for the given config id and attaches the view. The helpers
 * then wait for the view's first child to change. stop() waits for adapters, stops the server and
 * puts back the refresh interval and loading mode that tests change.
 */
package com.cleversolutions

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.AdViewListener
import com.cleversolutions.ads.LastPageAdContent
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.android.CASBannerView
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.cleversolutions.example.ExampleStart.Companion.runLoopers
import com.cleversolutions.stubs.SettingsServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Banner views on the settings server's configs (app.waterfall: IronSource fills; app.nofill: none). */
@RunWith(RobolectricTestRunner::class)
class BannerTest {
    private val server = SettingsServer()
    private val events = ArrayList<String>()
    private lateinit var activity: Activity
    private lateinit var manager: MediationManager

    @After
    fun stop() {
        waitForAdapters()
        server.stop()
        CAS.settings.bannerRefreshInterval = 30
        CAS.settings.loadingMode = 2
    }

    private fun banner(id: String = "app.waterfall"): CASBannerView {
        // Set before the manager is created, so its settings come from this test's server.
        System.setProperty("cas.settings.url", server.url)
        activity = startActivity()
        manager = initManager(activity) { withCasId(id).withTestAdMode(false) }.first
        return CASBannerView(activity, manager).apply {
            setAdListener(object : AdViewListener {
                override fun onAdViewLoaded(view: CASBannerView) { events += "loaded" }
                override fun onAdViewFailed(view: CASBannerView, error: AdError) { events += "failed ${error.code}" }
                override fun onAdViewPresented(view: CASBannerView, info: AdStatusHandler) { events += "presented ${info.network}" }
                override fun onAdViewClicked(view: CASBannerView) { events += "clicked" }
            })
            activity.setContentView(this) // attached to the window: loads by itself
        }
    }

    /**
     * The view holds its ad as child 0; this is null while nothing is shown.
     */
    private fun CASBannerView.ad(): View? = getChildAt(0)

    private fun CASBannerView.waitForNewAd(old: View?): View {
        // An ad counts as new only when it is a different view object from old.
        waitUntil("a new ad") { ad() != null && ad() !== old }
        return ad()!!
    }

    @Test
    fun showsWaterfallWinnerAndReportsClick() {
        val view = banner()
        val ad = view.waitForNewAd(null)
        // One load gives exactly these two events, in this order.
        assertEquals(listOf("loaded", "presented IronSource"), events)
        assertEquals(1, view.childCount)
        ad.performClick()
        // Lets the click callback, posted to a looper, arrive before the check.
        runLoopers(100)
        assertEquals("clicked", events.last())
    }

    @Test
    fun manualModeLoadsOnLoadNextAdThenRefreshReplacesTheAd() {
        // The test treats mode 5 as manual loading, and a 2-second refresh lets it see a
        // replacement soon after the first ad.
        CAS.settings.loadingMode = 5
        CAS.settings.bannerRefreshInterval = 2
        val view = banner()
        runLoopers(1000)
        assertEquals("no load on attach in manual mode", 0, events.size)
        view.loadNextAd()
        val first = view.waitForNewAd(null)
        val second = view.waitForNewAd(first)
        assertEquals(1, view.childCount)
        // The final event list proves that this click on the replaced ad adds nothing.
        first.performClick() // the replaced ad no longer reports
        runLoopers(100)
        assertEquals(listOf("loaded", "presented IronSource", "loaded", "presented IronSource"), events)
    }

    @Test
    fun hiddenBannerIsDetachedAndNotRefreshed() {
        CAS.settings.bannerRefreshInterval = 1
        val view = banner()
        val ad = view.waitForNewAd(null)
        // Hiding removes the ad at once. The unchanged event count proves no refresh ran while
        // hidden. Showing again brings back the same ad before a new one loads.
        view.visibility = View.GONE
        assertEquals(0, view.childCount)
        runLoopers(3000)
        assertEquals(2, events.size)
        view.visibility = View.VISIBLE
        assertSame(ad, view.ad())
        view.waitForNewAd(ad)
    }

    @Test
    fun sizeChangesLoadAtTheNewSize() {
        val view = banner()
        val ad = view.waitForNewAd(null)
        // The manager's size was also this view's size. A medium rectangle now loads, while the
        // view keeps its ad of the old size until the view itself changes size.
        manager.bannerSize = AdSize.MEDIUM_RECTANGLE // the manager's banners (the view's size so far)
        waitUntil("a ready medium rectangle") {
            manager.getMediationStatus(AdType.Banner).any { it.isAdCached && (it as MediationBannerAgent).size == AdSize.MEDIUM_RECTANGLE }
        }
        assertSame("a view keeps the ad of its own size", ad, view.ad())
        view.size = AdSize.MEDIUM_RECTANGLE
        // A medium rectangle is 250 dp tall, so at a density of 1.5 the shown ad should be 375 px
        // high.
        val height = (250 * activity.resources.displayMetrics.density).toInt()
        waitUntil("a medium rectangle shown") { view.ad()?.layoutParams?.height == height }
    }

    @Test
    fun sizeChangeDuringALoadLoadsAtTheNewSize() {
        banner()
        // Waits until IronSource is mid-load, so the size change lands during a load.
        waitUntil("IronSource loading") {
            manager.getMediationStatus(AdType.Banner).any { it.network == "IronSource" && (it as MediationAgent).currStatus == 2 }
        }
        manager.bannerSize = AdSize.MEDIUM_RECTANGLE
        waitUntil("a ready medium rectangle") {
            manager.getMediationStatus(AdType.Banner).any { it.isAdCached && (it as MediationBannerAgent).size == AdSize.MEDIUM_RECTANGLE }
        }
    }

    @Test
    fun noFillFailsOrShowsLastPageAd() {
        val view = banner("app.nofill")
        waitUntil("failure") { events.isNotEmpty() }
        // The no-fill config ends in a failure with code 3.
        assertEquals("failed 3", events[0])
        // With last page content set, the next load shows it instead of failing. Child 0 of that
        // ad is the headline and child 2 is the Open button.
        manager.lastPageAdContent = LastPageAdContent("Headline", "Text", "https://example.com/")
        view.loadNextAd()
        val ad = view.waitForNewAd(null) as ViewGroup
        assertEquals("Headline", (ad.getChildAt(0) as TextView).text)
        assertEquals("presented LastPage", events.last())
        (ad.getChildAt(2) as Button).performClick()
        runLoopers(100)
        assertEquals("clicked", events.last())
        // Open starts a view intent for the destination URL.
        assertEquals("https://example.com/", shadowOf(activity).nextStartedActivity.dataString)
    }
}
