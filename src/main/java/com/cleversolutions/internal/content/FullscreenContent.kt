/*
 * Tracks one fullscreen show attempt for an interstitial or rewarded controller and turns the
 * agent's completion, failure and close events into user callbacks. A companion object keeps the
 * single currently displayed content. Each handler acts only while this content is open and still
 * current, so late events from a replaced show are ignored. A non-last-page failure makes the
 * controller show the next ad. A close either reloads or fails with no fill, depending on the
 * loading mode. Actions queued while an ad is up run after it ends.
 */
package com.cleversolutions.internal.content

import android.util.Log
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.internal.AdShowHelper
import com.cleversolutions.internal.DeviceIdHelper
import com.cleversolutions.internal.mediation.AdRequestController
import com.cleversolutions.internal.mediation.MediationManager2
import com.cleversolutions.lastpagead.LastPageAdPresenter
import java.util.HashSet

internal class FullscreenContent(
    controller: AdRequestController,
    callback: AdCallback?
) : BaseContent(controller, callback) {

    /**
     * Kept so getCurrentNetwork can report the network of the shown ad. It is cleared when the
     * show ends.
     */
    private var agent: MediationAgent? = null
    private var rewardGranted = false

    fun show(agent: MediationAgent) {
        // This is set before the agent is asked to show, so events raised synchronously inside
        // tryShowFullscreenAd already match current.
        current = this
        this.agent = agent
        notifyTryShow(agent)
        agent.tryShowFullscreenAd(this)
    }

    fun notifyShowFailed(code: Int) {
        closed = true
        CallbackDispatcher(callback).dispatch(3, DeviceIdHelper.getErrorMessage(code)) // onShowFailed(message)
    }

    override fun onCompleted(receiver: MediationAgent) {
        // The reward fires at most once, only for rewarded controllers, and only while this show
        // is current and open.
        if (!closed && !rewardGranted && this == current && controller.type == AdType.Rewarded) {
            rewardGranted = true
            receiver.log("Completed")
            CallbackDispatcher(callback).dispatch(1, Unit) // onComplete()
        }
    }

    override fun onShowFailed(receiver: MediationAgent, error: String) {
        if (!closed && this == current) {
            closed = true
            current = null
            agent = null
            receiver.contentListener = null
            receiver.warning("Show failed: $error")
            // A last-page failure is reported straight to the user, with no retry.
            if (receiver is LastPageAdPresenter) {
                notifyShowFailed(0)
                runPendingActions()
                return
            }
            if (error.isNotEmpty()) trackEvent("Fail:$error", receiver, false)
            // The failing agent is marked failed, disposed and reported. Then the controller is
            // asked to show the next ad with the same callback.
            receiver.error = error
            receiver.onRequestFailed(-1L, 3)
            receiver.safeDisposeAd()
            controller.reportStatus(receiver)
            controller.show(null, callback, false)
        }
    }

    override fun onClosed(receiver: MediationAgent) {
        if (!closed && this == current) {
            closed = true
            current = null
            agent = null
            receiver.contentListener = null

            receiver.log("Closed")
            trackEvent("Closed", receiver, false)
            val eventId: Int
            // Interstitials record the close time. onCompleted never sets rewardGranted for
            // interstitials, so the first close sends code 6, which is complete and closed
            // together.
            if (controller.type == AdType.Interstitial) {
                MediationManager2.lastInterstitialClosedTime.set(System.currentTimeMillis())
                if (rewardGranted) {
                    eventId = 2
                } else {
                    rewardGranted = true
                    eventId = 6 // Dummy rewarded event
                }
            } else {
                // Non-interstitial types notify AdShowHelper and send a plain close.
                AdShowHelper.onAdClosed()
                eventId = 2
            }
            CallbackDispatcher(callback).dispatch(eventId, Unit)
            runPendingActions()
            // Loading mode 5 fails the controller with no fill instead of clearing pending work
            // and requesting a new ad.
            if (CAS.settings.loadingMode == 5) {
                controller.failNoFill()
            } else {
                controller.clearPending()
                controller.request()
            }
        }
    }

    companion object FullscreenState {
        // Currently displayed fullscreen content
        private var current: FullscreenContent? = null

        /**
         * This is a set, so the same Runnable added twice runs once, and the run order is not the
         * insertion order.
         */
        private val pendingActions = HashSet<Runnable>()

        fun hasActive(): Boolean = current != null

        fun getCurrentNetwork(): String? {
            return current?.agent?.network
        }

        fun addPendingAction(action: Runnable) {
            pendingActions.add(action)
        }

        /**
         * A throwable from one action is logged so the rest still run. The set is emptied only
         * after all of them have run.
         */
        fun runPendingActions() {
            if (pendingActions.isNotEmpty()) {
                pendingActions.forEach {
                    try {
                        it.run()
                    } catch (th: Throwable) {
                        Log.e("CAS", "Catch Resume action after ad closes:" + th.javaClass.name, th)
                    }
                }
                pendingActions.clear()
            }
        }
    }

}
