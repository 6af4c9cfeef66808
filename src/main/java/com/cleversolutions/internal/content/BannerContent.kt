/*
 * Wraps one banner agent for a CASBannerView. attach moves the agent's view into the container and
 * resumes it, detach pauses the agent and removes the view, and destroy drops the callback and
 * listeners before posting disposal through CASHandler. attachState goes from 0 to 1 on the first
 * successful attach, which fires the shown callback, and to 2 through markImpressionComplete.
 * reset returns it to 0, so the next attach reports shown again. Each view operation catches its
 * own throwable, so one failing step doesn't stop the rest.
 */
package com.cleversolutions.internal.content

import android.util.Log
import android.view.View
import android.view.ViewGroup
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.cleversolutions.basement.CASHandler
import com.cleversolutions.ads.android.CASBannerView
import com.cleversolutions.internal.mediation.AdRequestController
import com.cleversolutions.internal.mediation.WaterfallLogger
import com.cleversolutions.lastpagead.LastPageBannerAgent

internal class BannerContent(
    val agent: MediationBannerAgent,
    controller: AdRequestController,
    callback: AdCallback?
) : BaseContent(controller, callback) {

    /**
     * Only attach raises this to 1, and only markImpressionComplete sets it to 2.
     */
    private var attachState = 0 // 0 - initial, 1 - Shown, 2 - Impressed

    fun setLoadListener(listener: WaterfallLogger?) {
        agent.setLoadListener(listener)
    }

    fun detach(container: CASBannerView) {
        val view = agent.view
        if (view == null) {
            agent.warning("Detach called but Ad View are Null")
            return
        }
        // A view that is already GONE is left untouched, so a repeated detach doesn't pause the
        // agent again.
        if (view.visibility != View.GONE) {
            try {
                agent.log("Hidden agent", true)
                agent.pause()
            } catch (th: Throwable) {
                agent.warning("Exception on pause: $th")
            }
            try {
                view.visibility = View.GONE
                container.removeView(view)
            } catch (th: Throwable) {
                agent.warning("Remove ad from container: $th")
            }
        }
    }

    /**
     * The callback is cleared and closed is set first, so nothing more is reported. Disposal is
     * posted instead of running inline.
     */
    fun destroy() {
        callback = null
        closed = true
        agent.setLoadListener(null)
        agent.contentListener = null
        CASHandler.post { safeDispose(this) }
    }

    fun isRefreshPaused(): Boolean {
        return agent.refreshPaused.get()
    }

    fun isRefreshable(): Boolean {
        return agent.refreshable
    }

    fun onImpression() {
        // attach skips TryShow for the last-page agent, so it is tracked here once the impression
        // has been marked complete (state 2).
        if (attachState >= 2) {
            // Already impression
            if (agent is LastPageBannerAgent) {
                notifyTryShow(agent)
            }
        }
        // impressionComplete runs in every state. If it throws, the error is only logged.
        try {
            agent.impressionComplete()
        } catch (th: Throwable) {
            agent.warning("Impression complete: $th")
        }
    }

    fun reset() {
        attachState = 0
    }

    fun markImpressionComplete() {
        agent.log("The impression is complete")
        attachState = 2
    }

    fun attach(container: CASBannerView): Boolean {
        val view = agent.view
        if (view == null) {
            agent.warning("Attached banner view are null")
            return false
        }
        // A view of a different size is refused before the container is touched.
        if (container.size != agent.size) {
            agent.warning("Size not match with required: " + container.size)
            return false
        }
        // Re-attaching to the same container skips removal and resume, so only the shown
        // bookkeeping below runs.
        if (view.parent != container) {
            // Detach the view from its previous parent before adding it to the container
            try {
                (view.parent as? ViewGroup)?.removeView(view)
            } catch (th: Throwable) {
                Log.e("CAS", "Catch Remove banner from parent:" + th.javaClass.name, th)
            }
            try {
                // Clears any banner shown before, so the container holds only this view.
                container.removeAllViewsInLayout()
            } catch (th: Throwable) {
                Log.e("CAS", "Catch Remove all child:" + th.javaClass.name, th)
            }
            try {
                view.visibility = View.VISIBLE
                container.addView(view)
                agent.log("Resume")
                agent.resume()
            } catch (th: Throwable) {
                agent.warning("Attach banner view: $th")
                // On failure the container is asked to load the next ad, and attach returns false.
                container.loadNextAd()
                return false
            }
        }
        // Shown fires only on the first successful attach after creation or reset. For example,
        // attach, attach, reset, attach gives two onShown calls.
        if (attachState == 0) {
            attachState = 1
            if (agent !is LastPageBannerAgent)
                notifyTryShow(agent)
            notifyShown(agent)
        }
        return true
    }

    private fun safeDispose(content: BannerContent) {
        content.agent.safeDisposeAd()
    }

    fun log(message: String) {
        agent.log(message, false)
    }

}
