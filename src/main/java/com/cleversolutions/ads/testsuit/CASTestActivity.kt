/*
 * Hosts a debug screen with a tabbed pager of mediation pages, and keeps static weak references
 * that those pages read through the companion. openDebugger stores the manager before starting the
 * screen, and onCreate stores the banner view. Until those steps run, or once either object has
 * been garbage collected, the getters return null.
 */
package com.cleversolutions.ads.testsuit

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager.widget.ViewPager
import app.mediation.MediationPagerAdapter
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.ads.android.CASBannerView
import com.google.android.material.tabs.TabLayout
import java.lang.ref.WeakReference
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

internal class CASTestActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_castest)

        // Held weakly in the companion so that the static reference does not keep the view alive
        // after the screen is destroyed.
        bannerViewRef = WeakReference(findViewById(R.id.bannerView))

        // Create the adapter that will return a fragment for each section of the activity.
        val sectionsPagerAdapter = MediationPagerAdapter(supportFragmentManager)

        // Set up the ViewPager with the sections adapter.
        val viewPager: ViewPager = findViewById(R.id.view_pager)
        viewPager.adapter = sectionsPagerAdapter

        val tabLayout: TabLayout = findViewById(R.id.tabs)
        tabLayout.setupWithViewPager(viewPager)
    }

    companion object {
        private var managerRef: WeakReference<MediationManager?>? = null
        private var bannerViewRef: WeakReference<CASBannerView?>? = null
        fun getBannerView(): CASBannerView? {
            return bannerViewRef?.get()
        }

        /**
         * English symbols keep the decimal separator a dot, and the four-digit limit overrides the
         * pattern's single fraction digit, so 1.234567 prints as 1.2346 and 2.0 as 2.
         */
        private val decimalFormat = DecimalFormat(
            "#.#",
            DecimalFormatSymbols.getInstance(Locale.ENGLISH)
        ).apply {
            maximumFractionDigits = 4
        }

        fun formatDouble(value: Double) = decimalFormat.format(value)

        fun getManager() = managerRef?.get()

        /**
         * Falls back to AdSize.BANNER when no banner view is stored or the stored one has been
         * collected.
         */
        fun getBannerSize() = getBannerView()?.size ?: AdSize.BANNER

        @JvmStatic
        fun openDebugger(activity: Activity, manager: MediationManager) {
            val intent = Intent(activity, CASTestActivity::class.java)
            managerRef = WeakReference(manager)
            activity.startActivity(intent)
        }
    }
}
