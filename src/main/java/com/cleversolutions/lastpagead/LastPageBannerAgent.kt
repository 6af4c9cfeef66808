/*
 * Wraps the last page ad as a banner agent. Its view is built at construction, and it counts as
 * loaded the moment it is requested, so a banner can show it without any network load.
 */
package com.cleversolutions.lastpagead

import android.content.Context
import android.view.View
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.LastPageAdContent
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.cleversolutions.internal.mediation.NetworkInfo

/**
 * The app's last page ad in a banner.
 */
internal class LastPageBannerAgent(content: LastPageAdContent, context: Context, size: AdSize) : MediationBannerAgent() {

    override val view: View = createLastPageView(context, content, this)

    init {
        networkInfo = NetworkInfo("LastPage")
        adType = AdType.Banner
        priceAccuracy = 2
        this.size = size
    }

    override fun requestAd() {
        onAdLoaded()
    }
}
