/*
 * Runs the bid auction of one ad type for its AdRequestController, held weakly so the auction
 * never keeps it alive. start sends one bid request per allowed unit, and each result comes back
 * through onBidResult. Once no unit is waiting, the controller chooses, calling selectUnit for a
 * winner or selectWaterfall when the waterfall wins. The winner's agent then loads under
 * agentTimer with this object as its listener: a load resets the controller, and a failure drops
 * the unit and asks the controller to choose again.
 */
package com.cleversolutions.internal.bidding

import android.content.Context
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.bidding.BiddingUnit
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.internal.ActivityTracker
import com.cleversolutions.internal.DeviceIdHelper
import com.cleversolutions.internal.mediation.AdRequestController
import com.cleversolutions.internal.mediation.BidRequestBase
import com.cleversolutions.internal.mediation.MediationAgentListener
import java.lang.ref.WeakReference

/**
 * The bid auction of one ad type: every unit bids, the controller picks the winner, whose agent
 * then loads.
 */
internal class BiddingRequest(
    private val type: AdType,
    val units: Array<BiddingUnit>,
    private var controllerRef: WeakReference<AdRequestController?>
) : MediationAgentListener {

    /**
     * Bid requests in flight; a new start or reset cancels and clears them.
     */
    private val requests = ArrayList<DefaultBidRequest>()
    private val agentTimer = BidRequestBase()
    private var winner: BiddingUnit? = null

    /**
     * Null once the controller is collected, and the callbacks then do nothing.
     */
    private val controller: AdRequestController?
        get() = controllerRef.get()

    fun getBiddingUnits(): List<BiddingUnit> = units.asList()

    /**
     * Asks every unit for a bid at the controller's floor, unless a winner's ad is ready.
     */
    fun start(controller: AdRequestController) {
        // Updated before the early returns, so later callbacks reach the latest controller.
        controllerRef = WeakReference(controller)
        // A winner with a loaded ad means no new auction is started.
        if (currentUnit() != null || units.isEmpty()) return
        // Without any context the auction is not started.
        val context: Context = controller.context.get() ?: ActivityTracker.tracker.getContextOrNull() ?: return
        cancelRequests()
        for (unit in units) {
            unit.request = this
            // Every unit is linked to this auction, even one that may not bid now.
            if (!unit.isRequestAllowed) continue
            val request = DefaultBidRequest(context)
            requests.add(request)
            try {
                request.requestBid(unit, controller.requestFloor)
            } catch (e: Throwable) {
                // A request that throws counts as a failed bid, and the loop goes on to the other
                // units.
                unit.onBidFailed(e.toString())
            }
            controller.reportStatus(unit)
        }
    }

    /** No unit is waiting for its bid. */
    fun isReady(): Boolean = units.none { it.currStatus == 2 }

    /** The highest bid, if any. */
    fun bestUnit(): BiddingUnit? = units.filter { it.currStatus == 0 && it.cpm > 0.0 }.maxByOrNull { it.cpm }

    /** The winner whose ad is loaded. */
    fun currentUnit(): BiddingUnit? = winner?.takeIf { it.agent?.isAdCached == true }

    fun selectUnit(unit: BiddingUnit, floor: Double) {
        controller?.logd("Bidding winner ${unit.network} ${DeviceIdHelper.formatPrice(unit.cpm)} with floor ${DeviceIdHelper.formatPrice(floor)}")
        // Set before the agent is made, so the failure path below can clear it through dropUnit.
        winner = unit
        val agent = try {
            unit.createAgent()
        } catch (e: Throwable) {
            unit.error = e.toString()
            // dropUnit zeroes the cpm, and bestUnit only takes bids above 0, so the failed unit is
            // not picked again. With bids of 2.0 and 1.0, a failure of the 2.0 unit leaves 1.0 as
            // the best. A NetworkBiddingUnit, whose createAgent always throws, ends here.
            dropUnit(unit)
            controller?.selectWinner()
            return
        }
        // This auction becomes the agent's listener, so its load result arrives in onLoaded or
        // onFailedToLoad.
        agent.initManager(type, this, unit.cpm, unit.networkInfo)
        agent.priceAccuracy = 1
        unit.agent = agent
        agentTimer.start(agent, 5)
    }

    /** The waterfall won: the bids are lost. */
    fun selectWaterfall(cpm: Double, network: String) {
        controller?.logd("Bidding lost to $network ${DeviceIdHelper.formatPrice(cpm)}")
        // Clears the winner, stops the timer and zeroes every bid.
        for (unit in units) dropUnit(unit)
    }

    /** The unit's bid and ad are used up. */
    fun dropUnit(unit: BiddingUnit) {
        // Only the winner has a running agentTimer, so only the winner's drop cancels it.
        if (winner === unit) {
            winner = null
            agentTimer.cancel()
        }
        // The agent is released without being disposed; reset disposes the winner's ad first.
        unit.agent = null
        unit.cpm = 0.0
    }

    fun reset() {
        cancelRequests()
        agentTimer.cancel()
        // Must come before the loop, because dropUnit clears the winner.
        winner?.agent?.safeDisposeAd()
        for (unit in units) {
            dropUnit(unit)
            unit.request = null
        }
    }

    private fun cancelRequests() {
        requests.forEach { it.cancel() }
        requests.clear()
    }

    fun onBidResult(unit: BiddingUnit) {
        val controller = controller ?: return
        // The unit's pending requests are cancelled now that it has answered.
        requests.filter { it.isCurrent(unit) }.forEach { it.cancel() }
        controller.reportStatus(unit)
        // With three units all waiting, the first two answers only report. The third leaves none
        // waiting and triggers the choice.
        if (isReady()) controller.selectWinner()
    }

    fun onUnitStatusChanged(unit: BiddingUnit) {
        val controller = controller ?: return
        controller.reportStatus(unit)
        // Status 7 makes the controller request again.
        if (unit.currStatus == 7) controller.request()
    }

    override fun onLoaded(agent: MediationAgent) {
        // Only the winner's own agent stops the timer.
        if (agentTimer.isCurrent(agent)) agentTimer.cancel()
        controller?.reset()
    }

    override fun onFailedToLoad(agent: MediationAgent) {
        val unit = winner ?: return
        // Failures of other agents, such as an earlier winner's, are ignored.
        if (unit.agent !== agent) return
        unit.error = agent.error
        unit.onRequestFailed(-1L, 3)
        dropUnit(unit)
        // The controller chooses again among the remaining bids.
        controller?.selectWinner()
    }

    override fun onAgentStatusChanged(agent: MediationAgent) {
        controller?.reportStatus(agent)
    }
}
