/*
 * Builds and drives loading for one ad type. The constructor sorts the configured network indexes
 * into bidding units and waterfall networks. request() starts a BiddingRequest and attaches a
 * MediationWaterfall, and both hold this controller only through a weak reference. When both are
 * done, selectWinner compares the best bid with the ready waterfall agent, then either marks the
 * load as won or fails and schedules a retry. show() and pollAgent() later pass the higher-priced
 * agent to a FullscreenContent presenter, and takeOverFrom releases an older controller's requests
 * before this one loads.
 */
package com.cleversolutions.internal.mediation

import android.app.Activity
import android.content.Context
import android.util.Log
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.bidding.BiddingUnit
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.basement.CASHandler
import com.cleversolutions.basement.CASJob
import com.cleversolutions.internal.ActivityTracker
import com.cleversolutions.internal.AdsInternalConfig
import com.cleversolutions.internal.DeviceIdHelper
import com.cleversolutions.internal.EventTracker
import com.cleversolutions.internal.bidding.BiddingRequest
import com.cleversolutions.internal.bidding.NetworkBiddingUnit
import com.cleversolutions.internal.content.FullscreenContent
import com.cleversolutions.lastpagead.LastPageAdPresenter
import java.lang.ref.WeakReference
import java.util.Locale

/**
 * Holds one load cycle for an ad type and an optional banner size; subclasses can override
 * takeover, automatic request, failure and reset.
 */
internal open class AdRequestController(
	val type: AdType,
	remoteData: AdsInternalConfig,
	waterfallData: IntArray,
	size: AdSize?
) {

	/**
	 * Last activity given to show(), held weakly; show() falls back to it when called without an
	 * activity.
	 */
	var context = WeakReference<Context>(null)

	// The status is defined as
	// 0 - Requesting
	// 1 - Loaded
	// 2 - Failed for now
	// 3 - Failed permanent
	// 4 - Pending
	private var state = 0
	/**
	 * Counts automatic retries since the last reset(); failWithCode multiplies the retry delay by
	 * it.
	 */
	private var retryCount: Int = 0
	/**
	 * Highest price raised through applyFloor during the current request; request() and
	 * selectWinner put it back to zero.
	 */
	var requestFloor = 0.0
		private set
	/**
	 * Retry posted by failWithCode; it is cancelled on each request, reset and takeover, so at
	 * most one is queued.
	 */
	private var requestJob: CASJob? = null

	private var manager: WeakReference<MediationManagerImpl>? = null

	val biddingRequest: BiddingRequest
	val waterfallRequest: MediationWaterfall

	/**
	 * Example: with interstitialInterval 30 and a close 10 seconds ago, the close time plus 30000
	 * ms is still ahead of now, so this is true.
	 */
	private val isInterstitialBlocked: Boolean
		get() {
			// This blocks the Interstitial while fewer than interstitialInterval seconds have
			// passed since the time kept in MediationManager2.lastInterstitialClosedTime.
			return type === AdType.Interstitial
					&& CAS.settings.interstitialInterval > 0
					&& MediationManager2.lastInterstitialClosedTime.get() + CAS.settings.interstitialInterval * 1000L > System.currentTimeMillis()
		}

	init {
		val activeNetworks = remoteData.providers
		// Log prefix; banner controllers append the size so that different sizes can be told
		// apart.
		val nameStamp = if (size == null) type.name else type.name + size
		val biddingUnits = ArrayList<BiddingUnit>()

		// Initializing Bidding units
		if (remoteData.actual) {
			// First pass: each index that points at a configured provider with an adapter may get
			// one bidding unit; out-of-range indexes, null entries and networks that already have
			// a unit are skipped.
			for (index in waterfallData) {
				if (index > activeNetworks.lastIndex) continue
				val info = activeNetworks[index] ?: continue
				if (hasNetwork(biddingUnits, info.net)) continue
				val adapter = MediationManager2.getAdapter(
					info.net
				) ?: continue
				// Adapters in state 5 are skipped in both passes.
				if (adapter.state == 5) continue
				try {
					// A null unit leaves the network to the waterfall pass; NotImplementedError is
					// logged only in debug mode, and any other error is always logged.
					val unit = adapter.initBidding(type.toFlag(), info, size) ?: continue
					biddingUnits.add(unit)
				} catch (e: NotImplementedError) {
					debug("$nameStamp [${info.net}] Bidding not implemented")
				} catch (e: Throwable) {
					loge("$nameStamp [${info.net}] $e")
				}
			}
		}

		// Initializing Waterfall units
		var levels = 0
		val readyNetworks = ArrayList<NetworkInfo>()
		if (remoteData.actual) {
			// Second pass: providers that match a bidding unit are left out, so the waterfall gets
			// only networks without a bid unit.
			for (index in waterfallData) {
				try {
					if (index > activeNetworks.lastIndex) continue
					val info = activeNetworks[index] ?: continue
					if (hasNetwork(biddingUnits, info.net)) continue
					val adapter = MediationManager2.getAdapter(info.net) ?: continue
					// Validation runs before the state 5 check, so an adapter in state 1 is judged
					// by whatever state validation leaves it in.
					if (adapter.state == 1) {
						adapter.validateBeforeInit()
					}
					if (adapter.state == 5) continue
					// levels ends as the highest lvl among the ready networks.
					if (info.lvl > levels) levels = info.lvl
					readyNetworks.add(info)
				} catch (e: Throwable) {
					loge("Catch $nameStamp:${e.javaClass.name}", e)
				}
			}
		}
		// Levels are not used for Rewarded ads or with less than 6 Waterfall networks
		if (type === AdType.Rewarded || readyNetworks.size < 6) {
			// Example: five ready networks with lvl up to 3 still give levels 0.
			levels = 0
		}

		// The requests point back only weakly, so they do not keep the controller alive.
		val controllerRef = WeakReference(this)
		biddingRequest = if (size != null && size.height < 50) {
			// Skip bidding on banner sizes less than 50 height
			BiddingRequest(type, emptyArray<BiddingUnit>(), controllerRef)
		} else {
			// Network bidding units are handed to a mediation unit and excluded from the request
			val requestUnits = biddingUnits.toMutableList()
			// Every NetworkBiddingUnit is dropped from the request whether or not some unit
			// accepts its mediation name and network info; a failed connection only logs a
			// warning.
			requestUnits.removeAll { bidding ->
				if (bidding is NetworkBiddingUnit) {
					var connected = false
					for (master in biddingUnits) {
						if (master.tryConnectingMediation(
								bidding.mediationName.lowercase(Locale.ROOT),
								bidding.networkInfo
							)
						) {
							connected = true
							break
						}
					}
					if (!connected) {
						Log.w("CAS", "$nameStamp Cross mediation enable failed ${bidding.network} <- ${bidding.mediationName}")
					}
					return@removeAll true
				}
				false
			}
			BiddingRequest(type, requestUnits.toTypedArray(), controllerRef)
		}
		waterfallRequest = MediationWaterfall(type, readyNetworks, levels, controllerRef)

		// With no units of either kind, request() will park the controller in state 4 or fail with
		// code 3.
		if (biddingUnits.size == 0 && readyNetworks.size == 0) {
			debug("$nameStamp Prepare plug")
		} else {
			debug("$nameStamp Init Bidding[${biddingRequest.units.size}] and Waterfall[${readyNetworks.size}] networks")
		}
	}

	/**
	 * Releases the requests of the previous controller and starts loading
	 * when it was pending or the loading mode is not manual.
	 */
	open fun takeOverFrom(controller: AdRequestController) {
		// Clearing the old job and manager stops its retry, and getManager() returns null for it,
		// so its later failures and load events reach no listener.
		controller.biddingRequest.reset()
		controller.waterfallRequest.disposeAll()
		controller.requestJob?.cancel()
		controller.requestJob = null
		controller.manager = null
		// An old controller in state 4 had a request waiting for initialization, so loading starts
		// even in manual mode.
		if (controller.state == 4 || CAS.settings.loadingMode != 5) {
			// Skip loading on manual mode
			request()
		}
	}

	fun setManager(manager: WeakReference<MediationManagerImpl>?) {
		this.manager = manager
	}

	fun getManager(): MediationManagerImpl? {
		return manager?.get()
	}

	/**
	 * Cancels any scheduled retry first, so a manual request replaces a pending automatic one.
	 */
	fun request() {
		requestJob?.cancel()
		requestJob = null

		val manager = getManager() ?: return
		if (!manager.isEnabled(type)) {
			logw("Request was rejected due to a disabled manager.")
			// The disabled failure is reported once; repeated requests while already in state 2
			// stay silent.
			if (state != 2) {
				state = 2
				val message = DeviceIdHelper.getErrorMessage(1002)
				manager.onAdLoadEvent.invoke {
					it.onAdFailedToLoad(type, message)
				}
			}
			return
		}

		// Nothing to load: demo mode fails at once, otherwise the first call parks in state 4 and
		// the next call while pending fails.
		if (waterfallRequest.netData.isEmpty() && biddingRequest.units.size == 0) {
			if (manager.isDemoAdMode) {
				failWithCode(3)
			} else {
				if (state == 4) {
					// failWithCode reports only from the requesting state
					state = 0
					failWithCode(3)
				} else {
					logd("The request is pending until the initialization is complete.")
					state = 4
				}
			}
			return
		}

		requestFloor = 0.0
		biddingRequest.start(this)
		waterfallRequest.attachController(this)
	}

	open fun autoRequest() {
		// In manual mode (5) nothing loads automatically; the retry job goes through here.
		if (CAS.settings.loadingMode != 5) {
			request()
		}
	}

	fun failNoFill() {
		// State 3 is permanent: notifyLoaded ignores it, and canRequest with activeCheck refuses
		// it in manual mode.
		state = 3
		val message = DeviceIdHelper.getErrorMessage(1001)
		getManager()?.onAdLoadEvent?.invoke {
			it.onAdFailedToLoad(type, message)
		}
	}

	fun clearPending() {
		// Returns to requesting unless pending, so a parked request stays parked.
		if (state != 4) state = 0
	}

	/**
	 * A failure is reported only from state 0, which then moves to 2, so loaded, failed or pending
	 * controllers are not reported again; with a last page ad the controller is marked loaded
	 * instead.
	 */
	open fun failWithCode(errorCode: Int) {
		val manager = getManager() ?: return
		if (manager.lastPageAdContent == null) {
			if (state == 0) {
				state = 2
				val message = DeviceIdHelper.getErrorMessage(errorCode)
				manager.onAdLoadEvent.invoke {
					it.onAdFailedToLoad(type, message)
				}
			}
		} else {
			// Stop loading and show LPA
			notifyLoaded()
		}
		// Retries only outside manual mode and when something could load. The delay grows
		// linearly, for example retryDelay 10000 gives 1000 ms for the first retry and 3000 ms for
		// the third.
		if (CAS.settings.loadingMode != 5
			&& (waterfallRequest.agents.isNotEmpty() || biddingRequest.units.isNotEmpty())
		) {
			val weakRequest = WeakReference(this)
			requestJob?.cancel()
			retryCount++
			val delay = DeviceIdHelper.retryDelay / 10 * retryCount
			logd("Wait of automatic request after $delay millis")
			requestJob = CASHandler.post(delay) {
				// The job holds the controller weakly, so the retry of a discarded controller does
				// nothing.
				val controller = weakRequest.get() ?: return@post
				controller.logd("Automatic request retry ${controller.retryCount}")
				controller.autoRequest()
			}
		}
	}

	private fun notifyLoaded() {
		// Loaded and permanent-failure states absorb further calls, so listeners hear onAdLoaded
		// once per load.
		if (state == 1 || state == 3) return
		state = 1
		getManager()?.onAdLoadEvent?.invoke {
			it.onAdLoaded(type)
		}
	}

	open fun getAdTypeName(): String {
		return type.name
	}

	/**
	 * Set ad status and notify Load listeners.
	 */
	fun selectWinner() {
		// 1. Verify that all requests have completed.
		if (!biddingRequest.isReady()) {
			logd("Wait of Bidding request")
			return
		}
		// Both requests must be finished; this returns early on each partial completion and acts
		// only on the last one.
		if (!waterfallRequest.isFinished) {
			logd("Wait of Waterfall request")
			return
		}
		requestFloor = 0.0

		// 2. Collect the optimal bids and notify load listeners.
		val bestBid = biddingRequest.bestUnit()
		val bestWF = waterfallRequest.readyAgent
		if (bestBid != null) {
			val cpmBid = bestBid.cpm
			if (bestWF == null) {
				logd("Bidding wins with price ${DeviceIdHelper.formatPrice(cpmBid)}")
				// With no waterfall agent, the bid's floor is whatever findNextCpm returns for the
				// bid price.
				biddingRequest.selectUnit(bestBid, waterfallRequest.findNextCpm(cpmBid))
				return
			} else {
				val cpmWF = bestWF.cpm
				// Bidding wins only with a positive price strictly above the waterfall price.
				if (cpmBid > 0 && cpmWF < cpmBid) {
					logd("Bidding wins with price ${DeviceIdHelper.formatPrice(cpmBid)}, Waterfall ${DeviceIdHelper.formatPrice(cpmWF)}")

					// Looking for a smart floor
					val diff = cpmBid - cpmWF
					// The floor sits 10 percent of the gap above the waterfall, e.g. bid 5.0 and
					// waterfall 3.0 give 3.2.
					val valueFloor = cpmWF + diff * 0.1
					biddingRequest.selectUnit(bestBid, valueFloor)
					return
				}
			}
		}

		// A tie, a zero bid or no bid gives the win to the waterfall; reset() then marks the
		// controller loaded.
		if (bestWF != null) {
			val cpmWF = bestWF.cpm
			if (bestBid != null) {
				logd(
					"Waterfall wins with price ${DeviceIdHelper.formatPrice(cpmWF)}, Bidding ${
						DeviceIdHelper.formatPrice(bestBid.cpm)
					}"
				)
			} else {
				logd("Waterfall wins with price ${DeviceIdHelper.formatPrice(cpmWF)}")
			}
			biddingRequest.selectWaterfall(cpmWF, bestWF.network)
			reset()
			return
		}
		logd("Bidding and Waterfall No Fill")
		// The failure code is the highest loadCode among waterfall agents, e.g. codes 0, 3 and 6
		// give 6; with no agents or only negative codes it is 3.
		var errorCode = -1
		for (agent in waterfallRequest.agents) {
			if (agent != null && errorCode < agent.loadCode) {
				errorCode = agent.loadCode
			}
		}
		if (errorCode < 0) errorCode = 3
		failWithCode(errorCode)
	}

	/**
	 * Returns the bid's agent when it outbids the ready waterfall agent (a missing one counts as
	 * 0) and drops that bid; otherwise returns the waterfall agent, which leaves its queue only
	 * when removeFromQueue is true.
	 */
	fun pollAgent(removeFromQueue: Boolean): MediationAgent? {
		val waterfallAgent = waterfallRequest.readyAgent
		val bestBid = biddingRequest.currentUnit()
		if (bestBid != null && (waterfallAgent?.cpm ?: 0.0) < bestBid.cpm) {
			val biddingAgent = bestBid.agent
			if (biddingAgent != null) {
				biddingRequest.dropUnit(bestBid)
				return biddingAgent
			}
		}
		if (waterfallAgent != null) {
			if (removeFromQueue) {
				waterfallRequest.tryFreeAgent(waterfallAgent)
			}
			return waterfallAgent
		}
		return null
	}

	/**
	 * Clears the retry schedule and count, then marks the controller loaded.
	 */
	open fun reset() {
		requestJob?.cancel()
		requestJob = null
		retryCount = 0
		notifyLoaded()
	}

	fun reportStatus(agent: AdStatusHandler) {
		getManager()?.notifyStatusChanged(agent)
	}

	/**
	 * Only raises the floor, e.g. prices 1.5 then 1.2 leave 1.5.
	 */
	fun applyFloor(price: Double, immediately: Boolean) {
		if (requestFloor < price) {
			requestFloor = price
			logd("Apply request floor ${DeviceIdHelper.formatPrice(price)}")
		}
	}

	fun canRequest(activeCheck: Boolean, intervalCheck: Boolean): Boolean {
		val manager = getManager()
		if (manager == null || !manager.isEnabled(type)) {
			return false
		}
		// activeCheck refuses a permanently failed controller only in manual mode.
		if (activeCheck
			&& state == 3
			&& CAS.settings.loadingMode == 5
		) {
			return false
		}
		if (intervalCheck && isInterstitialBlocked) {
			return false
		}
		if (manager.lastPageAdContent != null
			|| waterfallRequest.readyAgent != null
			|| biddingRequest.currentUnit() != null
		) {
			// Can present anytime return to Developer
			// if LPA is available or
			// Bidding or Waterfall is available.
			return true
		}
		if (type === AdType.Rewarded
			&& CAS.settings.allowInterstitialAdsWhenVideoCostAreLower
		) {
			// A Rewarded controller with nothing ready answers for the Interstitial handler when
			// the setting allows it, without the interval check.
			manager.getHandler(AdType.Interstitial)?.let {
				return it.canRequest(true, false)
			}
		}
		return false
	}

	/**
	 * Picks an activity from the argument, the remembered context or the activity tracker, then
	 * checks in order: lost activity, disabled manager, interval, another active fullscreen ad,
	 * paused app; each failure goes to the presenter with its own code.
	 */
	fun show(activity: Activity?, listener: AdCallback?, checkInterval: Boolean) {
		val resolvedActivity: Activity?
		if (activity != null) {
			context = WeakReference(activity)
			resolvedActivity = activity
		} else {
			resolvedActivity = context.get() as? Activity
				?: ActivityTracker.getActivityOrNull()
		}
		val presenter = FullscreenContent(this, listener)
		if (resolvedActivity == null) {
			loge("${getAdTypeName()}Activity to present ads are lost.")
			presenter.notifyShowFailed(0)
			return
		}
		val manager = getManager()
		if (manager == null || !manager.isEnabled(type)) {
			presenter.notifyShowFailed(1002)
			return
		}
		if (checkInterval && isInterstitialBlocked) {
			presenter.notifyShowFailed(2001)
			return
		}
		if (FullscreenContent.hasActive()) {
			presenter.notifyShowFailed(2002)
			EventTracker.logEvent(
				type.name,
				"Displayed:${FullscreenContent.getCurrentNetwork()}"
			)
			return
		}
		if (ActivityTracker.isPaused()) {
			presenter.notifyShowFailed(2003)
			EventTracker.logEvent(type.name, "AppPaused")
			return
		}
		// Passing false leaves the waterfall agent in its queue while the presenter shows it.
		val agent = pollAgent(false)
		if (agent != null) {
			presenter.show(agent)
			return
		}
		if (type === AdType.Rewarded
			&& CAS.settings.allowInterstitialAdsWhenVideoCostAreLower
			&& manager.isEnabled(AdType.Interstitial)
		) {
			val interstitial = manager.getHandler(AdType.Interstitial)
			if (interstitial != null) {
				logd("Ad not ready. But impression redirected to Interstitial Ad")
				// The redirected show skips the interval check and uses the remembered activity.
				interstitial.show(context.get() as? Activity, listener, false)
				return
			}
		}
		val lastPageAdContent = manager.lastPageAdContent
		if (lastPageAdContent != null) {
			presenter.show(LastPageAdPresenter(lastPageAdContent, waterfallRequest))
			return
		}
		logd("Show Failed. Ad are not ready to show.")
		FullscreenContent.runPendingActions()
		// Without a connection the failure is logged and reported separately from no fill.
		if (CASHandler.isNetworkConnected()) {
			EventTracker.logEvent(type.name, "NoFill")
			presenter.notifyShowFailed(1001)
		} else {
			EventTracker.logEvent(type.name, "NoNet")
			presenter.notifyShowFailed(2)
		}
	}

	fun logd(message: String) {
		debug("${getAdTypeName()} $message")
	}

	fun logw(message: String) {
		Log.w("CAS", "${getAdTypeName()} $message")
	}

	private fun debug(message: String) {
		// Debug output appears only in native debug mode.
		if (MediationManager2.isNativeDebugMode) {
			Log.d("CAS", message)
		}
	}

	private fun loge(message: String, e: Throwable? = null) {
		if (e == null) {
			Log.e("CAS", message)
		} else {
			Log.e("CAS", message, e)
		}
	}

	private fun hasNetwork(
		list: ArrayList<BiddingUnit>,
		name: String
	): Boolean {
		// Provider names are mapped to the names bidding units use, so an AppLovin entry matches a
		// MAX unit and Fyber matches FairBid.
		var correctName = name
		if (correctName == "AppLovin") correctName = "MAX"
		else if (correctName == "Fyber") correctName = "FairBid"
		for (item in list) {
			if (item.network == correctName) {
				return true
			}
		}
		return false
	}

}
