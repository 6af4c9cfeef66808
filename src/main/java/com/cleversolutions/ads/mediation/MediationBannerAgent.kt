package com.cleversolutions.ads.mediation

import android.view.View
import com.cleversolutions.ads.AdSize
import java.util.concurrent.atomic.AtomicBoolean

abstract class MediationBannerAgent : MediationAgent() {

    abstract val view: View?
    var size: AdSize = AdSize.BANNER

    /** Set while the ad must not be replaced, such as while it is expanded. */
    val refreshPaused = AtomicBoolean(false)

    open val refreshable: Boolean
        get() = true

    open fun pause() {}

    open fun resume() {}

    /** The ad was on screen for a whole refresh interval. */
    open fun impressionComplete() {}
}
