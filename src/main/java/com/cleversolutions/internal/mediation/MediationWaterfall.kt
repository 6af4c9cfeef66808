/*
 * Runs a priority waterfall of ad network entries for one ad format, creating and requesting at
 * most one agent at a time in list order. run() advances currentIndex and returns whenever it must
 * wait for an adapter to initialize or an agent to load; onMediationInitialized, onLoaded and
 * onFailedToLoad resume it. Each pass skips entries whose lvl is below priority and stops early
 * when an agent's cpm is under the controller floor. At the end of a pass continueWaterfall either
 * lowers priority and restarts through attachController or calls selectWinner. The controller is
 * held weakly, and most paths return early once it is gone.
 */
package com.cleversolutions.internal.mediation

import android.content.ActivityNotFoundException
import android.content.Context
import android.util.Log
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.mediation.MediationAdapter
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.cleversolutions.ads.mediation.MediationInitListener
import com.cleversolutions.ads.mediation.NotFoundIDException
import com.cleversolutions.basement.CASHandler
import com.cleversolutions.internal.FailedMediationAgent
import org.json.JSONException
import java.lang.ref.WeakReference

/**
 * Wrapper for handling Waterfall agents by priority.
 *
 * @property adType Format of Ad like a Banner, Interstitial or Rewarded Ad.
 * @property netData List of Network info for current waterfall [adType]
 * @property priority Number by which agents with [NetworkInfo.lvl] less will be skipped
 * @property controllerRef Weak reference to the Ad Controller that selects the winner agent.
 */
internal class MediationWaterfall(
    private val adType: AdType,
    val netData: MutableList<NetworkInfo>,
    private var priority: Int,
    private var controllerRef: WeakReference<AdRequestController?>
) : Runnable, MediationInitListener, MediationAgentListener, WaterfallLogger {

    /**
     * One slot per netData entry, at the same index, sized at construction; a slot stays null
     * until an agent is created for it.
     */
    val agents = arrayOfNulls<MediationAgent>(netData.size)
    /**
     * Network name mapped to the agent whose request is in progress, so each network has at most
     * one in-flight request; releaseAgent removes entries and disposeAll clears them.
     */
    private val agentsByNetwork = mutableMapOf<String, MediationAgent>()
    /**
     * Starting at netData.size makes the waterfall count as finished, so the first
     * attachController resets it to 0.
     */
    private var currentIndex = netData.size
    /**
     * Started for each agent that begins loading; the load callbacks use isCurrent to tell whether
     * a result belongs to the request run() is waiting on.
     */
    private val requestTimer = BidRequestBase()

    val controller: AdRequestController?
        get() = controllerRef.get()

    val readyAgent: MediationAgent?
        get() {
            // Returns the first cached agent in slot order; while offline, a cached agent that may
            // not show without a network is logged and passed over.
            val networkConnected = CASHandler.isNetworkConnected()
            for (agent in agents) {
                if (agent != null && agent.isAdCached) {
                    if (networkConnected || agent.isShowWithoutNetwork)
                        return agent
                    agent.log("Ready but show are not allowed without network connection")
                }
            }
            return null
        }

    val isFinished
        get() = currentIndex >= agents.size

    val hasRetries
        get() = priority > 0

    /**
     * Prefixes the controller type, or "Detached" once the controller has been collected.
     */
    private fun decorateMessage(message: String) = "${controller?.type ?: "Detached"} Waterfall | $message"

    override fun log(message: String, levelDebug: Boolean) {
        // Outside native debug mode, debug-level messages are dropped.
        if (MediationManager2.isNativeDebugMode) {
            val decoratedMessage = decorateMessage(message)
            if (levelDebug)
                Log.v("CAS", decoratedMessage)
            else {
                Log.d("CAS", decoratedMessage)
                MediationManager2.mediationState
            }
        } else if (!levelDebug) MediationManager2.mediationState
    }

    override fun logWarning(message: String) {
        // Warnings are written whatever the debug mode.
        Log.w("CAS", decorateMessage(message))
    }

    /**
     * Outputs the status of all agents in the current request session to the log.
     */
    private fun logWaterfall() {
        // Prints one character per slot: '.' for an empty slot, the status code mapped to a symbol
        // otherwise, and '+' versus '*' for status 0 with or without a cached ad.
        if (MediationManager2.isNativeDebugMode) {
            controller?.apply {

                if (agents.isEmpty())
                    return@apply
                val builder = StringBuilder("$adType Waterfall:")
                for (agent in agents) {
                    builder.append(when (agent?.currStatus) {
                        null -> '.'
                        0 -> if (agent?.isAdCached == true) '+' else '*'
                        1, 6 -> '_'
                        2 -> '~'
                        3 -> '-'
                        4 -> 'T'
                        7, 8 -> '>'
                        else -> '?'
                    })
                }
                Log.v("CAS", builder.toString())
            }
        }
    }

    /**
     * Use this function to quickly exit the Waterfall if its triggered during processing.
     */
    private fun skipToEnd() {
        // Makes isFinished true, which ends run's loop and changes how onLoaded routes a late
        // result.
        currentIndex = agents.size
    }

    override val context: Context?
        get() = controller?.context?.get()

    override fun onFailedToLoad(agent: MediationAgent) {
        // Frees the network entry first so another agent of this network can be requested.
        releaseAgent(agent)

        // Only a failure of the agent the timer tracks resumes the waterfall; failures from other
        // agents do not advance it.
        if (requestTimer.isCurrent(agent)) {
            requestTimer.cancel()
            run()
        }
    }

    override fun onLoaded(agent: MediationAgent) {
        releaseAgent(agent)

        if (requestTimer.isCurrent(agent)) {
            requestTimer.cancel() // Cancel the timer for this Agent
        }

        val controller = controller ?: return
        // The loaded cpm becomes the floor, so later agents priced below it end the pass in run.
        controller.applyFloor(agent.cpm, true)

        // If the pass is still running and the loaded agent is at or before the current position,
        // the rest of the pass is dropped; a load after the pass ended, or from an agent past the
        // current position, resets the controller instead.
        if (currentIndex < agents.size && currentIndex >= agent.index) {
            skipToEnd()
            continueWaterfall(controller)
        } else {
            controller.reset()
        }
    }

    override fun onMediationInitialized(wrapper: MediationAdapter) {
        // Continue flow if caller was waiting for initialization
        run()
    }

    override fun run() {
        val controller = controller ?: return
        // When validateOrPost returns false the request is postponed, as logged, and this call
        // does nothing more.
        if (!CASHandler.validateOrPost(this)) {
            log("Request was postponed.", true)
            return
        }
        while (currentIndex < agents.size) {
            val netInfo = netData[currentIndex]
            // A skipped entry can still be requested in a later pass, once priority has dropped to
            // its lvl.
            if (netInfo.lvl < priority) {
                currentIndex++
                continue // Skip ad network with low priority
            }
            var agent = agents[currentIndex]
            if (agent == null) {
                val wrapper = MediationManager2.getAdapter(netInfo.net)
                if (wrapper != null) {
                    // State 0 creates the agent; 1 starts initialization and 2 only subscribes,
                    // and both return so onMediationInitialized resumes here. Any other state, or
                    // a null from createAgent, leaves the agent null and the index advances.
                    when (wrapper.state) {
                        0 -> {
                            agent = createAgent(currentIndex, wrapper, netInfo)
                        }
                        1 -> {
                            wrapper.subscribeOnInit(this)
                            wrapper.initialize()
                            return
                        }
                        2 -> {
                            wrapper.subscribeOnInit(this)
                            return
                        }
                    }
                } else {
                    // A missing adapter gets a failed agent in the slot, so later passes find it
                    // and skip it without a new lookup.
                    agent = FailedMediationAgent(currentIndex, 5, "Adapter not found")
                    agent.initManager(adType, this, -1.0, netInfo)
                    agents[currentIndex] = agent
                    onAgentStatusChanged(agent)
                }
            }
            if (agent != null && agent !is FailedMediationAgent) {
                // Check floor price
                val floor = controller.requestFloor
                // A floor of zero or below disables the check. Example: floor 2.0 and cpm 1.5 end
                // the whole pass, so no later entry is tried.
                if (floor > 0.0 && agent.cpm < floor) {
                    // Agent eCPM less than Current floor.
                    log("Skipped with floor $floor")
                    skipToEnd()
                    break
                }

                // Request the agent to load
                if (requestAgent(agent))
                    // True means a callback or the winner path now drives the flow, so run must
                    // stop here.
                    return
            }
            currentIndex++
        }
        // Reached once every entry is consumed or the floor check ended the pass.
        continueWaterfall(controller)
    }

    /**
     * Scans slots in order: a created agent counts by its cpm unless its status is 3, an empty
     * slot by its positive configured eCPM. Example: floor 3.0 and slots [cpm 4.0, cpm 2.5 with
     * status 3, empty slot configured at 1.2] give 1.2; -5.0 means nothing cheaper was found.
     */
    fun findNextCpm(floor: Double): Double {
        for (i in agents.indices) {
            val agent = agents[i]
            if (agent != null) {
                if (agent.currStatus != 3 && agent.cpm < floor)
                    return agent.cpm
            } else if (i < netData.size) {
                val configuredEcpm = getConfiguredEcpm(netData[i])
                if (configuredEcpm > 0.0 && configuredEcpm < floor)
                    return configuredEcpm
            }
        }
        return -5.0 // Lower price not found
    }

    /**
     * Returns true only when run should wait: the agent is already loading (status 2), its cached
     * ad was handed to onRequestSuccess, or a new request began. False moves on to the next entry.
     */
    private fun requestAgent(agent: MediationAgent): Boolean {
        if (agent.currStatus == 2) {
            // Waiting for load
            return true
        }
        if (!agent.isRequestAllowed) {
            // Continue waterfall for now
            return false
        }
        try {
            // An agent whose ad still has a content listener attached is not reloaded.
            if (agent.contentListener != null) {
                agent.error = "Agent still visible"
                onAgentStatusChanged(agent)
                return false
            }
            // Agent already has cached ad
            if (agent.isAdCached) {
                // Try apply this is winner Agent
                agent.onRequestSuccess()
                return true
            } else {
                val network = netData[agent.index].net
                val currentAgent = agentsByNetwork[network]
                // Check if another agent already assigned to this Network Name and is currently in the processing.
                if (currentAgent == null || currentAgent == agent) {
                    agent.error = ""
                    agent.log("Begin request", true)
                    agentsByNetwork[network] = agent
                    // The timer starts only after the network entry is taken, so the callbacks
                    // release and match the same agent.
                    requestTimer.start(agent, 5)
                    onAgentStatusChanged(agent)
                    return true
                } else {
                    agent.error = "Another is already processed"
                    onAgentStatusChanged(agent)
                }
            }
        } catch (e: Throwable) {
            // Any error marks the agent failed, disposes its ad, frees its network entry and
            // returns false so the pass continues.
            Log.e("CAS", "Catch ${adType.name}\t[${agent.network}] request error: :${e.javaClass.name}", e)
            agent.error = e.toString()
            agent.onRequestFailed(120000L, 3)
            agent.safeDisposeAd()
            releaseAgent(agent)
            onAgentStatusChanged(agent)
        }
        return false
    }

    fun tryFreeAgent(agent: MediationAgent) {
        // Replaces the slot at the agent's index with a newly created agent; the old agent object
        // is not touched, and the slot becomes null if creation is delayed.
        val index = agent.index
        if (index <= -1 || index >= netData.size) {
            logWarning("Try Free agent with invalid index: $index")
            return
        }
        val netInfo = netData[index]
        val wrapper = MediationManager2.getAdapter(netInfo.net)
        if (wrapper != null)
            createAgent(index, wrapper, netInfo)
        else
            logWarning("Try Free agent but Network Adapter not found.")
    }

    fun attachController(controller: AdRequestController) {
        // Rebinding lets a waterfall be reused by a new controller.
        controllerRef = WeakReference(controller)
        // A finished pass restarts from index 0 at the current priority; an unfinished one keeps
        // its position and raises the new controller's floor to the ready agent's cpm.
        if (isFinished) {
            currentIndex = 0
            log("Begin request with priority $priority")
        } else {
            val bestAgent = readyAgent
            if (bestAgent != null)
                controller.applyFloor(bestAgent.cpm, false)
        }
        // run is scheduled through CASHandler.post instead of being called here.
        CASHandler.post(this)
    }

    private fun releaseAgent(agent: MediationAgent) {
        // The entry is freed only if this agent holds it, so a late callback from another agent
        // cannot release the network while a newer request is active.
        if (agentsByNetwork.isNotEmpty()) {
            val network = netData[agent.index].net
            if (agentsByNetwork[network] == agent)
                agentsByNetwork.remove(network)
        }
    }

    override fun onAgentStatusChanged(agent: MediationAgent) {
        val controller = controller ?: return
        // Statuses 7 and 8 also make the controller issue a new request.
        controller.reportStatus(agent)

        if (agent.currStatus == 7 || agent.currStatus == 8) {
            controller.request()
        }
    }

    fun disposeAll() {
        // Cancels the timer first so no pending request stays matched, then detaches and empties
        // every slot; a later attachController starts at 0 and re-creates the agents.
        requestTimer.cancel()
        for (index in agents.indices) {
            val agent = agents[index]
            if (agent != null) {
                agent.safeDisposeAd()
                agent.setLoadListener(null)
                agent.manager = null
                agents[index] = null
            }
        }
        // The disposed agents no longer hold their networks
        agentsByNetwork.clear()
        skipToEnd()
    }

    /**
     * An ActivityNotFoundException leaves the slot null so a later pass can try again; any other
     * error, including an unsupported ad type, stores a failed agent with code 6. Only non-null
     * agents get the configured eCPM and a status report.
     */
    private fun createAgent(index: Int, wrapper: MediationAdapter, netInfo: NetworkInfo): MediationAgent? {
        var agent: MediationAgent? = null
        try {
            val created = when (adType) {
                AdType.Banner -> createBannerAgent(wrapper, netInfo)
                AdType.Interstitial -> wrapper.initInterstitial(netInfo)
                AdType.Rewarded -> wrapper.initRewarded(netInfo)
                else -> throw NotImplementedError()
            }
            created.index = index
            created.setLoadListener(this)
            created.log("Agent created", true)
            agent = created
        } catch (t: ActivityNotFoundException) {
            log("${netInfo.net} Init Agent delayed: $t")
        } catch (t: Throwable) {
            logWarning("${netInfo.net} Invalid configuration: ${t.localizedMessage}")
            agent = FailedMediationAgent(index, 6, t.localizedMessage ?: "")
            agent.loadCode = 6
        }
        agents[index] = agent
        if (agent != null) {
            agent.initManager(adType, this, getConfiguredEcpm(netInfo), netInfo)
            onAgentStatusChanged(agent)
        }
        return agent
    }

    @Throws(NotFoundIDException::class, JSONException::class)
    private fun createBannerAgent(wrapper: MediationAdapter, netInfo: NetworkInfo): MediationBannerAgent {
        // The cast fails when the controller is missing or is not a banner controller, and
        // createAgent turns that error into a failed agent.
        val controller = controller as BannerWaterfallController

        // The sized init is tried first. On any error the unsized init is tried, and if that one
        // is not implemented the first error is rethrown; the size is set on the result either
        // way.
        val agent: MediationBannerAgent = try {
            wrapper.initBanner(netInfo, controller.size)
        } catch (e: Throwable) {
            try {
                wrapper.initBanner(netInfo)
            } catch (ignored: NotImplementedError) {
                // Fallback without size is not implemented, rethrow the original error
                throw e
            }
        }

        agent.size = controller.size
        return agent
    }

    private fun getConfiguredEcpm(netInfo: NetworkInfo): Double {
        // The price is looked up by netInfo's position in config.providers within the array for
        // the format. Example: providers [A, B, C] with iEcpm [3.0, 1.5] give C -1.0, as do a
        // missing config, an unsupported type or an empty array.
        val config = controller?.getManager()?.getConfig() ?: return -1.0
        val configPriceByProvider: FloatArray = when (adType) {
            AdType.Banner -> config.bEcpm
            AdType.Interstitial -> config.iEcpm
            AdType.Rewarded -> config.rEcpm
            else -> return -1.0
        }
        if (configPriceByProvider.isNotEmpty()) {
            val index = config.providers.indexOf(netInfo)
            if (index > -1 && index < configPriceByProvider.size) {
                return configPriceByProvider[index].toDouble()
            }
        }
        return -1.0
    }

    private fun continueWaterfall(controller: AdRequestController) {
        // The waterfall state is printed before the controller is reset, reattached or asked for a
        // winner.
        logWaterfall()
        if (hasRetries) {
            // Retry From Start if agents has tries
            priority--
            if (readyAgent != null)
                // With an ad already cached the controller is reset before the next pass; the
                // floor onLoaded set from that ad's cpm stays, and attachController sets it again
                // when the reset started a new request.
                controller.reset()
            attachController(controller)
        } else {
            // No passes remain once priority has reached zero, so the controller's selectWinner
            // ends the request.
            controller.selectWinner()
        }
    }

}
