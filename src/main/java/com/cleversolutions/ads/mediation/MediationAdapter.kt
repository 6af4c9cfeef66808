package com.cleversolutions.ads.mediation

import android.content.Context
import android.util.Log
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.bidding.BiddingUnit
import com.cleversolutions.basement.CASHandler
import com.cleversolutions.basement.CASEvent

/**
 * A network's adapter: initializes its SDK and creates its agents.
 */
abstract class MediationAdapter(val net: String) {

    var appID = ""

    /** Price per ad type: banner, interstitial, rewarded. */
    val adTypeECPM = FloatArray(3)

    /** 0 ready, 1 not initialized, 2 initializing, 5 failed. */
    @Volatile
    var state = 1
        protected set

    private val initListeners = CASEvent<MediationInitListener>()

    val isInitialized: Boolean
        get() = state == 0

    /** Initialize as soon as the settings are applied rather than on the first request. */
    open val isEarlyInit: Boolean
        get() = false

    abstract fun getVersionAndVerify(): String

    /** Starts the network's SDK; it ends with [onInitialized] or [onInitializeFailed]. */
    protected abstract fun initMain()

    fun initialize() {
        // Only a not initialized adapter starts; one initializing or failed returns here.
        if (state != 1) return
        // Marked initializing before the post, so a second call in between returns early.
        state = 2
        CASHandler.post {
            try {
                initMain()
            } catch (e: Throwable) {
                onInitializeFailed(e.toString())
            }
        }
    }

    fun subscribeOnInit(listener: MediationInitListener) {
        // Adding the same listener twice keeps one entry.
        initListeners.add(listener)
    }

    protected fun onInitialized() {
        state = 0
        notifyInitialized()
    }

    protected fun onInitializeFailed(message: String) {
        Log.w("CAS", "[$net] Initialization failed: $message")
        state = 5
        notifyInitialized()
    }

    private fun notifyInitialized() {
        // Listeners are called once on the SDK thread, then dropped; one added after this runs is
        // not called for this result.
        CASHandler.selft {
            initListeners.forEach { it.onMediationInitialized(this) }
            initListeners.clear()
        }
    }

    /** Checks what the network needs before it can initialize; may set the failed state. */
    open fun validateBeforeInit() {}

    open fun prepareSettings(info: MediationInfo) {}

    open fun onDebugModeChanged(enabled: Boolean) {}

    open fun onMuteAdSoundsChanged(muted: Boolean) {}

    open fun onInitSecondProcess(context: Context) {}

    /**
     * The default throws; a network supporting the type overrides it.
     */
    open fun initInterstitial(info: MediationInfo): MediationAgent = throw NotImplementedError()

    open fun initRewarded(info: MediationInfo): MediationAgent = throw NotImplementedError()

    open fun initBanner(info: MediationInfo, size: AdSize): MediationBannerAgent = throw NotImplementedError()

    open fun initBanner(info: MediationInfo): MediationBannerAgent = throw NotImplementedError()

    /** A bidding unit for the ad type flag, or null when the network takes part in the waterfall. */
    open fun initBidding(flag: Int, info: MediationInfo, size: AdSize?): BiddingUnit? = null
}
