package com.cleversolutions.internal.mediation

import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.android.CASBannerView
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.cleversolutions.basement.CASHandler
import com.cleversolutions.internal.AdsInternalConfig
import com.cleversolutions.internal.content.BannerContent
import com.cleversolutions.lastpagead.LastPageBannerAgent
import java.lang.ref.WeakReference

/**
 * The banner requests of one size: hands each loaded ad to the banner view that asked for it.
 */
internal class BannerWaterfallController(
    type: AdType,
    remoteData: AdsInternalConfig,
    waterfallData: IntArray,
    size: AdSize
) : AdRequestController(type, remoteData, waterfallData, size) {

    var size = size
        private set
    private var viewRef = WeakReference<CASBannerView>(null)

    /**
     * Binds this controller to the view and its context. A ready ad of the view's size is shown at
     * once; otherwise pending work is cleared and a new request starts.
     */
    fun requestBanner(view: CASBannerView, content: BannerContent?) {
        viewRef = WeakReference(view)
        context = WeakReference(view.context)
        if (!present()) {
            clearPending()
            request()
        }
    }

    /**
     * Waterfall agents and the auction loaded at the old size are dropped before a request at the
     * new size.
     */
    fun setBannerSize(size: AdSize) {
        this.size = size
        waterfallRequest.disposeAll()
        biddingRequest.reset()
        request()
    }

    /**
     * Keeps the banner view and context of the controller this one replaces. Other controller
     * types are passed only to the base.
     */
    override fun takeOverFrom(controller: AdRequestController) {
        (controller as? BannerWaterfallController)?.let {
            viewRef = it.viewRef
            context = it.context
        }
        super.takeOverFrom(controller)
    }

    /**
     * After the reset, any ad still ready goes to the bound view.
     */
    override fun reset() {
        super.reset()
        present()
    }

    override fun failWithCode(errorCode: Int) {
        super.failWithCode(errorCode)
        // A view that was already collected gets no callback.
        val view = viewRef.get() ?: return
        val lastPage = getManager()?.lastPageAdContent
        // Without last page content, the view hears of the failure on the main thread. With it,
        // the last page ad is shown in its place.
        if (lastPage == null) {
            CASHandler.main { view.onFailed(AdError(errorCode)) }
        } else {
            show(view, LastPageBannerAgent(lastPage, view.context, size))
        }
    }

    /**
     * Takes the ready ad out of the waterfall or the auction and shows it in the view.
     */
    private fun present(): Boolean {
        // A view of another size keeps its ad; this one stays ready for a view of this size.
        val view = viewRef.get()?.takeIf { it.size == size } ?: return false
        val agent = pollAgent(true) as? MediationBannerAgent ?: return false
        show(view, agent)
        return true
    }

    private fun show(view: CASBannerView, agent: MediationBannerAgent) {
        // The content is both the agent's listener and the view's content, so agent events reach
        // the view's callback.
        val content = BannerContent(agent, this, view.callback)
        agent.contentListener = content
        CASHandler.main { view.setContent(content) }
    }
}
