/*
 * Shared base for banner and fullscreen content. It holds the request controller and the user
 * callback, and turns agent events into analytics plus callbacks sent through CallbackDispatcher.
 * Subclasses override the onClosed, onShowFailed and onCompleted hooks, which do nothing here, and
 * set closed once the content has ended.
 */
package com.cleversolutions.internal.content

import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.internal.EventTracker
import com.cleversolutions.internal.mediation.AdRequestController
import com.cleversolutions.internal.mediation.MediationManager2

internal abstract class BaseContent(
    val controller: AdRequestController,
    callback: AdCallback?
) {

    /**
     * This is mutable so it can be set to null. Each notify reads the current value, and a null
     * callback silently drops the event.
     */
    var callback: AdCallback? = callback

    protected var closed = false

    open fun onClosed(agent: MediationAgent) {}

    open fun onShowFailed(agent: MediationAgent, error: String) {}

    open fun onCompleted(agent: MediationAgent) {}

    protected fun notifyTryShow(agent: MediationAgent) {
        trackEvent("TryShow", agent, true)
    }

    fun notifyShown(agent: MediationAgent) {
        // The snapshot is built before dispatch, so the callback sees values fixed at show time
        // and not the live agent.
        val statusSnapshot = AdStatusSnapshot(agent)
        statusSnapshot.creativeIdentifier?.let {
            agent.log("Shown creative: $it")
        } ?: agent.log("Shown")
        CallbackDispatcher(callback).dispatch(5, statusSnapshot) // onShown
    }

    fun notifyClick(agent: MediationAgent) {
        agent.log("Click")
        trackEvent("Click", agent, false)
        CallbackDispatcher(callback).dispatch(0, Unit) // onClicked
    }

    protected fun trackEvent(action: String, agent: MediationAgent, impressionAction: Boolean) {
        // Events are not reported in test mode
        if (MediationManager2.testMode != true) {
            val networkName = agent.network
            if (!networkName.isNullOrEmpty()) {
                if (impressionAction) {
                    // LastPage impressions are not recorded as revenue or tracked as impressions,
                    // but the event itself is still logged below.
                    if (agent.network != "LastPage") {
                        controller.context.get()?.let {
                            MediationManager2.recordImpression(it, agent.cpm)
                        }
                        EventTracker.trackImpression(agent)
                    }
                }
                // Logging the event needs the waterfall name from the manager's config, so nothing
                // is logged when the controller has no manager.
                val manager = controller.getManager()
                if (manager != null) {
                    EventTracker.logEvent(
                        agent,
                        action,
                        manager.getConfig().waterfallName,
                        impressionAction
                    )
                }
            }
        }
    }

}
