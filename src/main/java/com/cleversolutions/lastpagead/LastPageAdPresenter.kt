/*
 * Turns the app's last page ad into a full screen agent. It reports itself loaded as soon as it is
 * requested. On show, it builds the last page view in a full screen dialog on the main thread and
 * adds a Close button. Dismissing the dialog, by the button or any other way, reports the ad
 * closed.
 */
package com.cleversolutions.lastpagead

import android.app.Activity
import android.app.Dialog
import android.widget.Button
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.LastPageAdContent
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.basement.CASHandler
import com.cleversolutions.internal.mediation.MediationWaterfall
import com.cleversolutions.internal.mediation.NetworkInfo

/**
 * Shows the app's last page ad full screen, with a close button.
 */
internal class LastPageAdPresenter(
    private val content: LastPageAdContent,
    waterfall: MediationWaterfall
) : MediationAgent() {

    init {
        networkInfo = NetworkInfo("LastPage")
        // Takes the type of the waterfall's controller, or None when the waterfall has no
        // controller.
        adType = waterfall.controller?.type ?: AdType.None
        priceAccuracy = 2
        setLoadListener(waterfall)
    }

    override fun requestAd() {
        onAdLoaded()
    }

    override fun showAd(activity: Activity) {
        CASHandler.main {
            val dialog = Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
            val view = createLastPageView(activity, content, this)
            view.addView(Button(activity).apply {
                text = "Close"
                setOnClickListener { dialog.dismiss() }
            })
            dialog.setContentView(view)
            dialog.setOnDismissListener { onAdClosed() }
            dialog.show()
            onAdShown()
        }
    }
}
