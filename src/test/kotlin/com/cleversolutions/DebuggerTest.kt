/*
 * Drives the test suite's debugger screen, opened by the example app, on its shared manager.
 * page() switches the pager and finds the page's fragment by the tag that FragmentPagerAdapter
 * gives it. rows() lays out the list by hand so its rows exist, then reads each row's text. Each
 * test covers one area: the tabs, the general settings, the banner page, the interstitial page and
 * the rewarded unit list.
 */
package com.cleversolutions

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.AppCompatSpinner
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import app.mediation.MediationAdapter2
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.android.CASBannerView
import com.cleversolutions.ads.testsuit.CASTestActivity
import com.cleversolutions.ads.testsuit.R
import com.cleversolutions.example.ExampleStart
import com.cleversolutions.internal.DeviceIdHelper
import com.google.android.material.tabs.TabLayout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class DebuggerTest {
    /**
     * Opened when the test instance is built, so each test gets a fresh debugger. The manager is
     * the one this debugger uses, and !! fails the test if there is none.
     */
    private val debugger = ExampleStart.openDebugger()
    private val manager = CASTestActivity.getManager()!!

    @After
    fun tearDown() = waitForAdapters()

    private fun page(position: Int, screen: CASTestActivity = debugger): View {
        screen.findViewById<ViewPager>(R.id.view_pager).currentItem = position
        // Gives the fragment switch time to run before the fragment is looked up.
        ExampleStart.runLoopers(100)
        return screen.supportFragmentManager.findFragmentByTag("android:switcher:${R.id.view_pager}:$position")!!.requireView()
    }

    private fun rows(page: View): List<String> {
        val list = page.findViewById<RecyclerView>(R.id.list)
        // An explicit measure and a layout of 1000 by 5000 px make the list bind enough child rows
        // to read.
        list.measure(0, 0)
        list.layout(0, 0, 1000, 5000)
        return (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.content).text.toString() }
    }

    @Test
    fun exampleOpensDebuggerWithBannerAndFourPages() {
        val tabs = debugger.findViewById<TabLayout>(R.id.tabs)
        // The tab order matches the page positions 0 to 3 that page() takes.
        assertEquals(listOf("General", "Banner", "Inter", "Reward"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        waitUntil("banner") { debugger.findViewById<CASBannerView>(R.id.bannerView).childCount == 1 }
    }

    @Test
    fun generalPageChangesSettingsAndManager() {
        val view = page(0)
        view.findViewById<SwitchCompat>(R.id.switchDebugMode).performClick()
        view.findViewById<SwitchCompat>(R.id.switchMute).performClick()
        assertTrue(CAS.settings.debugMode && CAS.settings.mutedAdSounds)
        ExampleStart.runLoopers(1100)
        val inter = view.findViewById<SwitchCompat>(R.id.switchInterEnabled)
        assertTrue(inter.isChecked)
        inter.performClick()
        waitUntil("disabled") { !manager.isEnabled(AdType.Interstitial) }
        view.findViewById<EditText>(R.id.editInterInterval).setText("15")
        // A non-numeric refresh value is ignored, so the interval stays at 30.
        view.findViewById<EditText>(R.id.editBannerRefresh).setText("x")
        assertEquals(15, CAS.settings.interstitialInterval)
        assertEquals(30, CAS.settings.bannerRefreshInterval)
        // Spinner position 4 is expected to give a medium rectangle, and position 5 loading mode
        // 5.
        view.findViewById<AppCompatSpinner>(R.id.bannerSize).setSelection(4)
        view.findViewById<AppCompatSpinner>(R.id.managerMode).setSelection(5)
        ExampleStart.runLoopers(100)
        assertEquals(AdSize.MEDIUM_RECTANGLE, CASTestActivity.getBannerView()!!.size)
        assertEquals(5, CAS.settings.loadingMode)
        view.findViewById<Button>(R.id.exitApp).performClick()
        assertTrue(debugger.isFinishing)
    }

    @Test
    fun bannerPageListsUnitsAndControlsTheBanner() {
        // The layout's banner view belongs to the first manager of the process: open the debugger on it
        CASTestActivity.openDebugger(debugger, CAS.getManager()!!)
        // openDebugger starts a new activity by intent. The intent is taken from the shadow and
        // built into a second debugger screen.
        val screen = Robolectric.buildActivity(CASTestActivity::class.java, shadowOf(debugger).nextStartedActivity).setup().get()
        val view = page(1, screen)
        val banner = CASTestActivity.getBannerView()!!
        waitUntil("banner") { banner.childCount == 1 }
        // Hide removes the ad view, show puts the same ad back at once, and load replaces it with
        // a new one.
        view.findViewById<Button>(R.id.hideAction).performClick()
        assertEquals(View.GONE, banner.visibility)
        assertEquals(0, banner.childCount)
        view.findViewById<Button>(R.id.showAction).performClick()
        assertEquals(1, banner.childCount)
        view.findViewById<Button>(R.id.loadAction).performClick()
        val shown = banner.getChildAt(0)
        waitUntil("next banner") { banner.getChildAt(0) !== shown }
        ExampleStart.runLoopers(100)
        val titles = rows(view)
        // Each section starts with a header row: the bidders come first, then the waterfall units
        // in their order.
        assertEquals("Bidding AdUnits", titles[0])
        assertTrue(titles.toString(), titles[1].startsWith("1. MAX"))
        assertEquals("Waterfall AdUnits", titles[2])
        assertTrue(titles.toString(), titles[3].startsWith("1. AdMob") && titles[4].startsWith("2. IronSource"))
        // A reload off the main thread changes the rows only with its notice on the main thread
        val adapter = view.findViewById<RecyclerView>(R.id.list).adapter as MediationAdapter2
        // Runs on its own thread and is joined, so the adapter's change notice is still queued for
        // the main looper.
        Thread { adapter.setAdSize(AdSize.LEADERBOARD); adapter.reload() }.apply { start(); join() }
        // Until the main looper runs, the item count still matches the old rows.
        assertEquals(titles.size, adapter.itemCount)
        ExampleStart.runLoopers(50)
        // After the notice, the list shrinks to 2 items for the leaderboard size.
        assertEquals(2, adapter.itemCount)
    }

    @Test
    fun interPageLoadsShowsAndKeepsLastInfo() {
        val view = page(2)
        view.findViewById<Button>(R.id.loadAction).performClick()
        waitUntil("interstitial") { manager.isInterstitialReady }
        view.findViewById<Button>(R.id.showAction).performClick()
        waitUntil("shown") { ShadowDialog.getLatestDialog()?.isShowing == true }
        ShadowDialog.getLatestDialog().dismiss()
        ExampleStart.runLoopers(200)
        val info = view.findViewById<TextView>(R.id.lastActiveInfo).text.toString()
        // The info text is the network name followed by the floor price, as the page formats it.
        assertEquals("AdMob(floor:7.2$)", info)
        // A fresh debugger screen shows the same text, so the text outlives the activity instance.
        val restored = page(2, ExampleStart.openDebugger())
        assertEquals(info, restored.findViewById<TextView>(R.id.lastActiveInfo).text.toString())
        // A show that fails after it was asked for is reported, and the next show can be asked for
        CAS.settings.interstitialInterval = 60
        try {
            // Each pass waits for its own failure toast and then resets the toasts, so the second
            // pass proves the button still asks for a show.
            repeat(2) {
                view.findViewById<Button>(R.id.showAction).performClick()
                waitUntil("show failed") { ShadowToast.getTextOfLatestToast() == "Interstitial Show failed: ${DeviceIdHelper.getErrorMessage(2001)}" }
                ShadowToast.reset()
            }
        } finally {
            CAS.settings.interstitialInterval = 0
        }
    }

    @Test
    fun tappingAUnitTogglesItsIgnoreMode() {
        val view = page(3)
        waitUntil("rewarded") { manager.isRewardedAdReady }
        rows(view)
        val list = view.findViewById<RecyclerView>(R.id.list)
        // Row 3 is AdMob's row in the rewarded list. One tap sets AdMob to Skipped and drops its
        // cached ad; a second tap wakes it again.
        list.getChildAt(3).performClick()
        val admob = manager.getMediationStatus(AdType.Rewarded).first { it.network == "AdMob" }
        assertEquals("Skipped", admob.status)
        assertFalse(admob.isAdCached)
        list.getChildAt(3).performClick()
        waitUntil("awake") { admob.status != "Skipped" }
    }
}
