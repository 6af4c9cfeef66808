/*
 * Reports one ad format's callbacks as centred toasts and warning logs, and checks that fullscreen
 * callbacks come in order. markRequested, onShown, onClosed and onShowFailed move callbackState.
 * Each fullscreen callback asserts the state it expects and throws IllegalStateException
 * otherwise. When an ad is shown, showAdStatus writes a one-line summary to shared preferences and
 * to the optional info view, and loadLastInfo reads that summary back.
 */
package app.mediation

import android.content.Context
import android.util.Log
import android.view.Gravity
import android.widget.TextView
import android.widget.Toast
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.AdViewListener
import com.cleversolutions.ads.android.CASBannerView
import com.cleversolutions.ads.testsuit.CASTestActivity

class AdEventListener(
    private val context: Context,
    private val adType: AdType,
    private val infoView: TextView?
) : AdCallback, AdViewListener {

    // 0: idle, 1: requested, 2: shown
    private var callbackState = 0

    init {
        // Runs at construction, so the saved summary is shown and the banner listener is attached
        // before any callback arrives.
        loadLastInfo()
    }

    /**
     * Network N with priceAccuracy 1 and creative id C gives "N(bid:<cpm>$) Id:C". Accuracy 0
     * writes "floor" in place of "bid", and any other accuracy writes "(unknown price)" with no
     * cpm. A null creative id drops the Id part.
     */
    private fun showAdStatus(status: AdStatusHandler) {
        val info = StringBuilder()
        info.append(status.network)
        when (status.priceAccuracy) {
            0 -> {
                info.append("(floor:")
                info.append(CASTestActivity.formatDouble(status.cpm))
                info.append("$)")
            }
            1 -> {
                info.append("(bid:")
                info.append(CASTestActivity.formatDouble(status.cpm))
                info.append("$)")
            }
            else -> info.append("(unknown price)")
        }
        status.creativeIdentifier?.also {
            info.append(" Id:")
            info.append(it)
        }
        val resultString = info.toString()
        @Suppress("DEPRECATION")
        context.getSharedPreferences("casTestSuitLastInfo", Context.MODE_PRIVATE)?.edit()?.run {
            // The key depends on the ad type, so each format keeps only its latest summary, and
            // loadLastInfo reads it back with the same key.
            putString("ad_" + adType.toFlag(), resultString)
            apply()
        }
        infoView?.text = resultString
    }

    private fun showToast(message: String, long: Boolean = false) {
        Log.w("CAS", "[Debugger] $message")
        @Suppress("DEPRECATION")
        val toast = Toast.makeText(
            context, message,
            if (long) Toast.LENGTH_LONG else Toast.LENGTH_SHORT
        )
        toast.setGravity(Gravity.CENTER, 0, 0)
        toast.show()
    }

    private fun assertOrder(condition: Boolean) {
        if (!condition) throw IllegalStateException("Ad Callback miss order")
    }

    /**
     * Valid only on an idle listener, and returns this so the call can be chained.
     */
    fun markRequested(): AdEventListener {
        assertOrder(callbackState == 0)
        callbackState = 1
        return this
    }

    fun loadLastInfo() {
        infoView?.apply {
            @Suppress("DEPRECATION")
            val pref = this@AdEventListener.context.getSharedPreferences("casTestSuitLastInfo", Context.MODE_PRIVATE)
            // If nothing has been saved yet for this ad type, the view shows Not found.
            text = pref?.getString("ad_" + adType.toFlag(), "Not found")
        }
        if (adType == AdType.Banner) {
            @Suppress("DEPRECATION")
            CASTestActivity.getBannerView()?.setAdListener(this)
        }
    }

    /**
     * Banner callbacks never read or change callbackState, so their order is not checked.
     */
    override fun onAdViewClicked(view: CASBannerView) {
        showToast("AdView Clicked")
    }

    override fun onAdViewFailed(view: CASBannerView, error: AdError) {
        showToast("AdView Failed: ${error.message}", true)
    }

    override fun onAdViewLoaded(view: CASBannerView) {
        showToast("AdView Loaded")
    }

    override fun onAdViewPresented(view: CASBannerView, info: AdStatusHandler) {
        showAdStatus(info)
        showToast("AdView Shown " + info.network)
    }

    /**
     * Clicks and completion are accepted only while an ad is shown, and they leave the state
     * there, so they may repeat before onClosed.
     */
    override fun onClicked() {
        assertOrder(callbackState == 2)
        showToast("${adType.name} Ad Clicked")
    }

    override fun onClosed() {
        assertOrder(callbackState == 2)
        callbackState = 0
        showToast("${adType.name} Ad Closed")
    }

    override fun onComplete() {
        assertOrder(callbackState == 2)
        showToast("${adType.name} Ad Completed")
    }

    override fun onShowFailed(message: String) {
        // Accepts state 1 and 2, so a show failure is legal only after markRequested, before or
        // after the ad was shown; from idle it throws.
        assertOrder(callbackState > 0)
        callbackState = 0
        showToast("${adType.name} Show failed: $message", true)
    }

    /**
     * Valid only after markRequested; a second onShown without a close or show failure in between
     * throws.
     */
    override fun onShown(ad: AdStatusHandler) {
        assertOrder(callbackState == 1)
        callbackState = 2
        showAdStatus(ad)
        showToast("${adType.name} Ad Shown " + ad.network)
    }
}
