/*
 * Hosts a banner ad. loadNextAd asks the manager implementation for a banner, and the outcome
 * arrives through setContent or onFailed, each forwarded to the app's AdViewListener. Loaded
 * content is attached only while the view is visible, and each successful attach starts a refresh
 * timer on the main thread; hiding the view cancels the timer. When the timer fires, the
 * impression is recorded and a refreshable ad is replaced by a new load.
 */
package com.cleversolutions.ads.android

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.ads.AdViewListener
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.basement.CASHandler
import com.cleversolutions.basement.CASJob
import com.cleversolutions.internal.content.BannerContent
import com.cleversolutions.internal.mediation.MediationManagerImpl

/**
 * A banner ad: loads through its manager's banner waterfall and shows the winning ad.
 * Its manager is [CAS.getManager] unless one is given.
 */
class CASBannerView(context: Context, attrs: AttributeSet?, private val givenManager: MediationManager?) :
    FrameLayout(context, attrs) {

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, null)

    constructor(context: Context, manager: MediationManager?) : this(context, null, manager)

    private var listener: AdViewListener? = null
    private var content: BannerContent? = null
    private var refreshJob: CASJob? = null

    /**
     * Resolved on each read, so without a given manager the view follows whatever the global
     * manager is at that moment.
     */
    val manager: MediationManager?
        get() = givenManager ?: CAS.getManager()

    /** Changing the size loads an ad of the new size. */
    var size: AdSize = AdSize.BANNER
        set(value) {
            // AdSize equality also compares the mode, so switching from a fixed 320x50 to an
            // adaptive 320x50 still loads a new ad.
            if (field != value) {
                field = value
                loadNextAd()
            }
        }

    /**
     * Passed to the content so that a shown or clicked ad reaches the app's listener with this
     * view.
     */
    internal val callback = object : AdCallback {
        override fun onShown(ad: AdStatusHandler) {
            listener?.onAdViewPresented(this@CASBannerView, ad)
        }

        override fun onClicked() {
            listener?.onAdViewClicked(this@CASBannerView)
        }
    }

    fun setAdListener(listener: AdViewListener?) {
        this.listener = listener
    }

    /**
     * Only the manager implementation can request banners; any other manager makes this a no-op.
     * The current content is passed along with the request.
     */
    fun loadNextAd() {
        (manager as? MediationManagerImpl)?.requestBanner(this, content)
    }

    /**
     * Shows the loaded ad in place of the one before.
     */
    internal fun setContent(content: BannerContent) {
        val old = this.content
        // Setting the same content again keeps it as it is; a different previous content is
        // detached and destroyed before the new one takes its place.
        if (old != null && old !== content) {
            old.detach(this)
            old.destroy()
        }
        this.content = content
        listener?.onAdViewLoaded(this)
        // A hidden view keeps the new content unattached until setVisibility makes it visible; the
        // refresh timer starts only after an attach succeeds.
        if (visibility == VISIBLE && content.attach(this)) scheduleRefresh()
    }

    internal fun onFailed(error: AdError) {
        listener?.onAdViewFailed(this, error)
    }

    /** A view placed on screen loads its first ad unless the loading mode is manual. */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Loading mode 5 is manual, so the app must call loadNextAd itself; a view that already
        // has content does not reload.
        if (content == null && CAS.settings.loadingMode != 5) loadNextAd()
    }

    override fun setVisibility(visibility: Int) {
        super.setVisibility(visibility)
        // With no content yet, a visibility change only updates the view.
        val content = content ?: return
        if (visibility == VISIBLE) {
            if (content.attach(this)) scheduleRefresh()
        } else {
            refreshJob?.cancel()
            content.detach(this)
        }
    }

    /**
     * Replaces a refreshable ad after bannerRefreshInterval seconds on screen.
     */
    private fun scheduleRefresh() {
        refreshJob?.cancel()
        val interval = CAS.settings.bannerRefreshInterval
        // Zero or a negative interval turns refresh off entirely.
        if (interval <= 0) return
        // For example, an interval of 30 seconds posts the job 30000 ms later on the main thread.
        refreshJob = CASHandler.main(interval * 1000L) {
            val content = content ?: return@main
            // While refresh is paused, the check waits another full interval instead of replacing
            // the ad.
            if (content.isRefreshPaused()) {
                scheduleRefresh()
            } else {
                // The impression is recorded even for a non-refreshable ad, but only a refreshable
                // one triggers a new load.
                content.onImpression()
                if (content.isRefreshable()) loadNextAd()
            }
        }
    }
}
