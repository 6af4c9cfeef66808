// Stand-in ads of the stub networks, for tests and the example only: a load ends after a short
// delay, failing where the network's settings say "fail"; a fullscreen ad is a plain dialog with a
// close button, a banner a plain coloured view of the requested size.
package com.cleversolutions.adapters

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.cleversolutions.basement.CASHandler

private fun MediationAgent.loadAfterDelay() {
    CASHandler.post(100) {
        if (networkInfo.getInt("fail", 0, 0) > 0) onAdFailedToLoad("No Fill", 3, -1L)
        else onAdLoaded()
    }
}

private fun MediationAgent.adLabel(context: android.content.Context) = TextView(context).apply {
    text = "Test ad: $network"
    gravity = Gravity.CENTER
    setTextColor(Color.BLACK)
    setBackgroundColor(Color.rgb(255, 224, 130))
    setOnClickListener { onAdClicked() }
}

class StubFullscreenAgent(private val rewarded: Boolean) : MediationAgent() {
    var dialog: Dialog? = null

    override fun requestAd() = loadAfterDelay()

    override fun showAd(activity: Activity) {
        CASHandler.main {
            val layout = LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                addView(adLabel(activity), LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
                addView(Button(activity).apply {
                    text = "Close"
                    setOnClickListener { dialog?.dismiss() }
                })
            }
            dialog = Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen).apply {
                setContentView(layout)
                setOnDismissListener {
                    if (rewarded) onAdCompleted()
                    onAdClosed()
                }
                show()
            }
            onAdShown()
        }
    }
}

class StubBannerAgent(requested: AdSize) : MediationBannerAgent() {
    override var view: View? = null

    init {
        size = requested
    }

    override fun requestAd() {
        CASHandler.main {
            val context = context ?: return@main
            val density = context.resources.displayMetrics.density
            view = adLabel(context).apply {
                layoutParams = ViewGroup.LayoutParams((size.width * density).toInt(), (size.height * density).toInt())
            }
            loadAfterDelay()
        }
    }
}
