/*
 * Base class for one network ad. The SDK calls loadAd, which runs the network's requestAd, and the
 * network answers through onAdLoaded or onAdFailedToLoad; both update the cached flag and the
 * error on the SDK thread and notify the MediationAgentListener. For a fullscreen show,
 * tryShowFullscreenAd sets the content listener, clears the cached flag and calls showAd. The
 * shown, click, complete, close and show-failure events then go to that content. Log output goes
 * to the waterfall logger when one is set.
 */
package com.cleversolutions.ads.mediation

import android.app.Activity
import android.content.Context
import android.util.Log
import com.cleversolutions.ads.AdType
import com.cleversolutions.basement.CASHandler
import com.cleversolutions.internal.ActivityTracker
import com.cleversolutions.internal.content.BaseContent
import com.cleversolutions.internal.content.BannerContent
import com.cleversolutions.internal.content.FullscreenContent
import com.cleversolutions.internal.mediation.MediationAgentListener
import com.cleversolutions.internal.mediation.MediationManager2
import com.cleversolutions.internal.mediation.WaterfallLogger

/**
 * One ad of a network: the network's code loads it in [requestAd], shows it in [showAd]
 * and reports what happens through the on* methods.
 */
abstract class MediationAgent : MediationUnit() {

    var index = -1
    var manager: MediationAgentListener? = null
    internal var contentListener: BaseContent? = null
    /**
     * Holds the network's code from the last failed load; a later successful load does not reset
     * it.
     */
    var loadCode = 0
    private var loadListener: WaterfallLogger? = null
    private var loaded = false

    override val isAdCached: Boolean
        get() = loaded

    open val isShowWithoutNetwork: Boolean
        get() = false

    /**
     * Uses the logger's context first, then the tracker's; it is null when neither has one.
     */
    val context: Context?
        get() = loadListener?.context ?: ActivityTracker.tracker.getContextOrNull()

    abstract fun requestAd()

    open fun showAd(activity: Activity) {
        throw NotImplementedError()
    }

    open fun disposeAd() {}

    fun setLoadListener(listener: WaterfallLogger?) {
        loadListener = listener
    }

    fun initManager(type: AdType, manager: MediationAgentListener, cpm: Double, info: MediationInfo) {
        adType = type
        this.manager = manager
        this.cpm = cpm
        networkInfo = info
    }

    fun log(message: String, levelDebug: Boolean = false) {
        val listener = loadListener
        // With a logger, the message goes there at the given level. Without one, it is printed
        // only in native debug mode, and levelDebug is then ignored.
        if (listener != null) listener.log("[$identifier] $message", levelDebug)
        else if (MediationManager2.isNativeDebugMode) Log.d("CAS", "[$identifier] $message")
    }

    fun warning(message: String) {
        // Goes to the logger when one is set, otherwise to the system warning log.
        loadListener?.logWarning("[$identifier] $message") ?: Log.w("CAS", "[$identifier] $message")
    }

    fun safeDisposeAd() {
        // The flag is cleared before disposing, so the ad reads as not cached even if disposeAd
        // throws.
        loaded = false
        try {
            disposeAd()
        } catch (e: Throwable) {
            warning("Dispose failed: $e")
        }
    }

    internal fun loadAd() {
        try {
            requestAd()
        } catch (e: Throwable) {
            // A throw from the network's code counts as a failed load with code 0 and delay -1,
            // which waits the growing backoff.
            onAdFailedToLoad(e.toString(), 0, -1L)
        }
    }

    internal fun tryShowFullscreenAd(content: FullscreenContent) {
        contentListener = content
        // Cleared before showing, so the agent reads as not cached during the show and after it.
        loaded = false
        // Uses the activity held by the content's controller, falling back to the tracker's
        // current activity. If neither exists, the thrown error is reported as a show failure.
        val activity = content.controller.context.get() as? Activity ?: ActivityTracker.getActivityOrNull()
        try {
            showAd(activity ?: throw IllegalStateException("Activity lost"))
        } catch (e: Throwable) {
            onAdFailedToShow(e.toString())
        }
    }

    /**
     * The ad is ready: also when the waterfall finds it already cached.
     */
    override fun onRequestSuccess() {
        super.onRequestSuccess()
        manager?.onLoaded(this)
    }

    override fun onIgnoreModeChanged() {
        // Entering ignore mode (status 1) disposes a loaded ad. Waking the unit does not reload
        // anything here.
        if (currStatus == 1) safeDisposeAd()
        manager?.onAgentStatusChanged(this)
    }

    fun onAdLoaded() {
        // Every network callback switches to the SDK thread through selft, so a network may call
        // these methods from any thread.
        CASHandler.selft {
            loaded = true
            error = ""
            onRequestSuccess()
            manager?.onAgentStatusChanged(this)
        }
    }

    /**
     * @param delay as [RequestStatus.onRequestFailed]: negative waits the growing backoff,
     * positive that many milliseconds before the next request.
     */
    fun onAdFailedToLoad(message: String, code: Int, delay: Long) {
        CASHandler.selft {
            loaded = false
            error = message
            loadCode = code
            onRequestFailed(delay, 3)
            // The manager gets onFailedToLoad before the generic status change, in that order.
            manager?.onFailedToLoad(this)
            manager?.onAgentStatusChanged(this)
        }
    }

    fun onAdShown() {
        CASHandler.selft {
            // For a banner, the shown event only marks its impression complete; any other content
            // is notified as shown with this agent.
            when (val content = contentListener) {
                is BannerContent -> content.markImpressionComplete()
                else -> content?.notifyShown(this)
            }
        }
    }

    /**
     * This and the following events do nothing until a show has set the content listener.
     */
    fun onAdClicked() {
        CASHandler.selft { contentListener?.notifyClick(this) }
    }

    fun onAdCompleted() {
        CASHandler.selft { contentListener?.onCompleted(this) }
    }

    fun onAdClosed() {
        CASHandler.selft { contentListener?.onClosed(this) }
    }

    fun onAdFailedToShow(message: String) {
        CASHandler.selft { contentListener?.onShowFailed(this, message) }
    }
}
