/*
 * Implements the ad mediation manager by turning most public calls into numbered ManagerTask
 * runnables handed to CASHandler, whose run method sends each id to the matching controller or
 * method. Construction posts task 1, which applies the builder and picks demo, cached or remotely
 * requested settings. Demo and cached settings go through updateConfig into finishInitialization,
 * while stale ones start a SettingsLoader request. finishInitialization sets initialized, replaces
 * the banner, interstitial and rewarded controllers with ones built from the final config, lets
 * each take over from its predecessor, and notifies initialization listeners through task 15.
 * Controllers reach the manager only through a WeakReference, and enabledPlacements is a bit mask
 * (1 banner, 2 interstitial, 4 rewarded) read when types are enabled, queried or carried over.
 */
package com.cleversolutions.internal.mediation

import android.app.Activity
import android.util.Log
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdLoadCallback
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.ads.AdStatusListener
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.InitialConfiguration
import com.cleversolutions.ads.InitializationListener
import com.cleversolutions.ads.LastPageAdContent
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.mediation.MediationInfo
import com.cleversolutions.ads.mediation.MediationUnit
import com.cleversolutions.basement.CASEvent
import com.cleversolutions.basement.CASHandler
import com.cleversolutions.internal.ActivityTracker
import com.cleversolutions.internal.AdsConfigProvider
import com.cleversolutions.internal.AdsInternalConfig
import com.cleversolutions.internal.AdsStorage
import com.cleversolutions.internal.AppReturnAdsController
import com.cleversolutions.ads.android.CASBannerView
import com.cleversolutions.internal.EventTracker
import com.cleversolutions.internal.ManagerBuilderImpl
import com.cleversolutions.internal.NetworkConfig
import com.cleversolutions.internal.SettingsImpl
import com.cleversolutions.internal.SettingsLoader
import com.cleversolutions.internal.bidding.BiddingRegistry
import com.cleversolutions.internal.content.BannerContent
import com.cleversolutions.internal.content.FullscreenContent

import java.lang.ref.WeakReference

/**
 * Holds one manager's state, registered in ActivityTracker's registry under managerId. The builder
 * supplies the id, the starting placement mask and the optional init listener, and is later passed
 * whole to applyBuilder through task 1.
 */
internal class MediationManagerImpl(builder: ManagerBuilderImpl) : MediationManager {

    private val managerId = builder.managerId
    /**
     * Starts as a default AdsInternalConfig that applyBuilder or updateConfig replaces; the
     * controllers created below keep this default until finishInitialization rebuilds them.
     */
    private var config = AdsInternalConfig()
    /**
     * Bit mask of placements: 1 banner, 2 interstitial, 4 rewarded. Task 7 sets or clears bits,
     * and finishInitialization reads bits 2 and 4 to decide whether new controllers take over from
     * the old ones.
     */
    private var enabledPlacements = builder.enabledPlacements
    /**
     * Set only in finishInitialization; loadBanner checks it to choose between config.Banner and
     * an empty array.
     */
    private var initialized = false

    /**
     * setBannerSize updates this value at once, while the rekeying of bannerControllers happens
     * later in task 8.
     */
    private var bannerSize = AdSize.BANNER

    // Values map: AdSize, WaterfallController
    private var bannerControllers = mutableMapOf<AdSize, BannerWaterfallController>()

    /**
     * Placeholder controller with an empty int array, used until finishInitialization replaces it
     * with one built from config.Interstitial; rewardedHandler below follows the same pattern.
     */
    private var interstitialHandler = AdRequestController(
        AdType.Interstitial,
        config, intArrayOf(), null
    )

    private var rewardedHandler = AdRequestController(
        AdType.Rewarded,
        config, intArrayOf(), null
    )

    /**
     * Listeners added before initialization; task 15 calls and then clears them, while task 20
     * calls them without clearing.
     */
    private val initListeners = CASEvent<InitializationListener>()
    private val adLoadEvent = CASEvent<AdLoadCallback>()
    private val statusEvent = CASEvent<AdStatusListener>()

    private var lastPageAdContent: LastPageAdContent? = null

    init {
        builder.initListener?.let { initListeners.add(it) }
        // The WeakReference lets the controllers and ActivityTracker refer to this manager without
        // keeping it from garbage collection; one reference object is shared by both handlers and
        // the registry.
        val ref = WeakReference(this)
        interstitialHandler.setManager(ref)
        rewardedHandler.setManager(ref)
        ActivityTracker.tracker.registry[getManagerID()] = ref
        ActivityTracker.tracker.register(this)
        // Builder processing is deferred to CASHandler as task 1 rather than done in the
        // constructor.
        CASHandler.post(ManagerTask(1, builder))
    }

    override fun getManagerID(): String {
        return managerId
    }

    override fun getBannerSize(): AdSize {
        return bannerSize
    }

    override fun setBannerSize(value: AdSize) {
        // Setting the same size again is a no-op, so no rekey task is queued.
        if (bannerSize == value) return
        if (MediationManager2.isNativeDebugMode) {
            Log.v("CAS", "Banner size changed to $value")
        }
        // The task carries the old size as its key because bannerControllers is keyed by the size
        // in use so far, so it is built before bannerSize is assigned.
        CASHandler.selft(ManagerTask(8, bannerSize, value))
        bannerSize = value
    }

    override fun getLastPageAdContent(): LastPageAdContent? {
        return lastPageAdContent
    }

    override fun setLastPageAdContent(value: LastPageAdContent?) {
        // Null clears the content. A value with an empty destinationURL is rejected with an error
        // log, and because the property is then set to null, any previously applied content is
        // dropped as well.
        lastPageAdContent = when {
            value == null -> value
            value.destinationURL.isEmpty() -> {
                Log.e("CAS", "Last Page Ad should always have a non-empty destination URL. Please fill ad fields and try again to apply the content.")
                null
            }
            else -> value
        }
    }

    override fun onPause() {
    }

    override fun onResume() {
    }

    override fun setManualPauseControl(enabled: Boolean) {
    }

    override fun isEnabled(type: AdType): Boolean {
        val flag = type.toFlag()
        // Every bit of the flag must be set. For example, with enabledPlacements 6 (binary 110),
        // Interstitial's flag 2 gives 6 and 2 = 2, so true, while Banner's flag 1 gives 0, so
        // false.
        return (enabledPlacements and flag) == flag
    }

    override fun setEnabled(type: AdType, enabled: Boolean) {
        if (MediationManager2.isNativeDebugMode) {
            Log.v("CAS", "Set enabled processing by user of type $type to $enabled")
        }
        CASHandler.selft(ManagerTask(7, type, enabled))
    }

    override fun isAdReady(type: AdType): Boolean {
        // Banners are never reported ready here. Interstitial and Rewarded defer to
        // canRequest(true, true) on their controller, and other types fall through to false.
        if (type != AdType.Banner) {
            val handler = getHandler(type)
            if (handler != null) {
                return handler.canRequest(true, true)
            }
        }
        return false
    }

    override fun isDemoAdMode(): Boolean {
        return MediationManager2.testMode == true
    }

    override fun isInterstitialReady(): Boolean {
        return interstitialHandler.canRequest(true, true)
    }

    override fun isRewardedAdReady(): Boolean {
        return rewardedHandler.canRequest(true, true)
    }

    override fun isFullscreenAdVisible(): Boolean {
        return FullscreenContent.hasActive()
    }

    override fun isValidCallback(type: AdType, callback: AdCallback): Boolean {
        return false
    }

    override fun loadInterstitial() {
        CASHandler.selft(ManagerTask(2))
    }

    override fun loadRewardedVideo() {
        loadRewardedAd()
    }

    override fun loadRewardedAd() {
        CASHandler.selft(ManagerTask(3))
    }

    override fun show(type: AdType) {
        show(type, null)
    }

    @Deprecated("")
    override fun show(type: AdType, callback: AdCallback?) {
        // Only Interstitial and Rewarded map to tasks 4 and 5. This overload passes no Activity,
        // so the task's payload cast yields null and the callback travels in extra.
        val task = when (type) {
            AdType.Interstitial -> 4
            AdType.Rewarded -> 5
            else -> {
                Log.e("CAS", "You are trying to show an invalid ad type. Only Interstitial and Rewarded Ads are supported.")
                return
            }
        }
        CASHandler.selft(ManagerTask(task, extra = callback))
    }

    override fun getLastActiveMediation(type: AdType): String {
        return ""
    }

    override fun getMediationOrder(type: AdType): List<MediationInfo> {
        // Uses the waterfall view (preferBiddingRef false) and, for banners, the controller of the
        // current banner size; an absent controller gives an empty list.
        return getInternalRef(type, false, getBannerSize())?.first ?: emptyList()
    }

    override fun getMediationStatus(type: AdType): List<AdStatusHandler> {
        // Same lookup as getMediationOrder, with null units dropped from the result.
        return getInternalRef(type, false, getBannerSize())?.second?.filterNotNull() ?: emptyList()
    }

    override fun getOnAdLoadEvent(): CASEvent<AdLoadCallback> {
        return adLoadEvent
    }

    override fun getOnStatusChanged(): CASEvent<AdStatusListener> {
        return statusEvent
    }

    @Deprecated("")
    override fun hideBanner() {
    }

    override fun showInterstitial(activity: Activity, callback: AdCallback?) {
        CASHandler.selft(ManagerTask(4, activity, callback))
    }

    override fun showRewardedAd(activity: Activity, callback: AdCallback?) {
        CASHandler.selft(ManagerTask(5, activity, callback))
    }

    /**
     * App return ads calls are queued as tasks 16 to 18 and handled there by
     * AppReturnAdsController.
     */
    override fun enableAppReturnAds(callback: AdCallback) {
        CASHandler.selft(ManagerTask(16, callback))
    }

    override fun disableAppReturnAds() {
        CASHandler.selft(ManagerTask(17))
    }

    override fun skipNextAppReturnAds() {
        CASHandler.selft(ManagerTask(18))
    }

    // ----- Internal public methods -----

    fun getConfig(): AdsInternalConfig {
        return config
    }

    fun isInitialized(): Boolean {
        return initialized
    }

    fun getInitListeners(): CASEvent<InitializationListener> {
        return initListeners
    }

    fun applyBuilder(builder: ManagerBuilderImpl) {
        // Falls back to the tracker's context when the builder has none; network monitoring,
        // MediationManager2.applyBuilder and storage all receive it before a config is chosen.
        val context = builder.context ?: ActivityTracker.tracker.context
        CASHandler.startNetworkMonitor(context)
        MediationManager2.applyBuilder(builder, context)
        AdsStorage.prepare(context)
        // Test mode uses the demo config, sets the demo last-page content only when none was set,
        // and finishes through updateConfig at once without loading settings.
        if (MediationManager2.checkTestMode(context, builder.testMode)) {
            config = AdsConfigProvider.getDemoConfig()
            if (MediationManager2.isNativeDebugMode) {
                Log.d("CAS", "Apply DEMO ad data for test")
            }
            if (getLastPageAdContent() == null) {
                setLastPageAdContent(AdsConfigProvider.getDemoLastPage())
            }
            updateConfig(null)
        } else {
            config = AdsConfigProvider.loadConfig(context, getManagerID())
            // Cached settings marked actual are used directly. Otherwise SettingsLoader is started
            // with the placement mask and the plugin name and version, where builder values take
            // precedence over CAS.settings.
            if (config.actual) {
                if (MediationManager2.isNativeDebugMode) {
                    Log.d("CAS", "Remote Settings loaded from cache")
                }
                updateConfig(null)
            } else {
                if (MediationManager2.isNativeDebugMode) {
                    Log.d("CAS", "Require update Remote Settings")
                }
                val plugin = builder.pluginPlatformName
                    ?: CAS.settings.pluginPlatformName
                val pluginVersion = builder.pluginPlatformVersion
                    ?: CAS.settings.pluginPlatformVersion

                SettingsLoader(
                    context, this, enabledPlacements,
                    plugin, pluginVersion
                ).request()
            }
        }
    }

    fun loadBanner(container: CASBannerView, content: BannerContent?) {
        val size = container.size
        // There is one controller per banner size. An existing one is reused for any container of
        // that size, so the creation branch and the saved banner size run only the first time a
        // size is seen.
        bannerControllers[size]?.let {
            it.requestBanner(container, content)
            return
        }
        // Before initialization the controller gets an empty array instead of config.Banner;
        // finishInitialization later replaces it with one built from config.Banner.
        val controller = if (initialized) {
            BannerWaterfallController(
                AdType.Banner,
                config, config.Banner, size
            )
        } else {
            BannerWaterfallController(
                AdType.Banner,
                config, intArrayOf(), size
            )
        }
        controller.setManager(WeakReference(this))
        val preferences = NetworkConfig.getPreferences(container.context)
        NetworkConfig.saveBannerSize(preferences, container.context, container.size)
        bannerControllers[size] = controller
        controller.requestBanner(container, content)
    }

    fun requestBanner(container: CASBannerView, content: BannerContent?) {
        // Queued as task 11, so loadBanner runs later through CASHandler.post rather than inside
        // the caller.
        CASHandler.post(ManagerTask(11, container, content))
    }

    fun notifyStatusChanged(adStatusHandler: AdStatusHandler) {
        // Each listener is called in its own try block, so a throwing listener is logged and the
        // rest are still notified.
        statusEvent.forEach {
            try {
                it.onAdStatusChanged(adStatusHandler)
            } catch (e: Throwable) {
                Log.e("CAS", "Catched SafeEvent", e)
            }
        }
    }

    fun getHandler(type: AdType): AdRequestController? {
        return when (type) {
            AdType.Interstitial -> interstitialHandler
            AdType.Rewarded -> rewardedHandler
            else -> null
        }
    }

    // ----- Initialization handlers -----

    fun updateConfig(remoteSettings: AdsInternalConfig?) {
        // A null argument keeps the current demo or cached config; a non-null one from remote
        // settings replaces it before it is applied and saved.
        if (remoteSettings != null) {
            if (MediationManager2.isNativeDebugMode) {
                Log.d("CAS", "Update Remote settings success")
            }
            config = remoteSettings
        }
        // Global settings, storage, event tracking, MediationManager2 and bidding all receive the
        // final config before finishInitialization builds controllers from it.
        val context = ActivityTracker.tracker.context
        (CAS.settings as SettingsImpl)
            .applyConfig(context, config)
        AdsStorage.saveConfig(context, config)
        EventTracker.register(this)
        MediationManager2.applyConfig(config)
        BiddingRegistry.register(context, config, getManagerID())
        finishInitialization()
    }

    fun finishInitialization() {
        // When validateOrPost answers false, the method returns and task 19, which calls this
        // method again, goes to CASHandler instead; the rest runs only when it answers true.
        if (!CASHandler.validateOrPost(ManagerTask(19))) return
        initialized = true
        if (isDemoAdMode()) {
            Log.e("CAS", "Initialization complete in TEST AD MODE by CAS version: ${CAS.getSDKVersion()} for enabled placements: ${enabledPlacements.toString(2)}\n!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!\nMake sure you replace these test ad mode to FALSE before publishing your app.\n!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!")
        } else {
            Log.d("CAS", "Initialization complete with id: ${getManagerID()} by CAS version: ${ CAS.getSDKVersion() } for enabled placements: ${enabledPlacements.toString(2)}")
        }

        val weakManager = WeakReference(this)
        // The old map is swapped out first, so each size key gets a fresh controller built from
        // config.Banner that takes over from the controller it replaces.
        val oldControllers = bannerControllers
        bannerControllers = mutableMapOf()
        for (item in oldControllers) {
            bannerControllers[item.key] = BannerWaterfallController(
                AdType.Banner,
                config, config.Banner, item.key
            ).apply {
                setManager(weakManager)
                takeOverFrom(item.value)
            }
        }

        // Inside apply the property still holds the old controller, because the assignment happens
        // only after apply returns, so takeOverFrom receives the previous instance. It runs only
        // when bit 2 is set: a mask of 5 gives 5 and 2 = 0 and skips it.
        interstitialHandler = AdRequestController(
            AdType.Interstitial,
            config, config.Interstitial, null
        ).apply {
            setManager(weakManager)
            // Interstitial placement flag
            if ((enabledPlacements and 2) == 2) takeOverFrom(
                interstitialHandler
            )
        }

        // Same pattern with bit 4: a mask of 6 gives 6 and 4 = 4, so the old rewarded controller
        // is taken over.
        rewardedHandler = AdRequestController(
            AdType.Rewarded,
            config, config.Rewarded, null
        ).apply {
            setManager(weakManager)
            // Rewarded placement flag
            if ((enabledPlacements and 4) == 4) takeOverFrom(rewardedHandler)
        }

        // Listeners are notified through task 15 via CASHandler.main only when at least one is
        // registered.
        if (initListeners.root != null) {
            CASHandler.main(ManagerTask(15))
        }
    }

    override fun getInternalRef(type: AdType, preferBiddingRef: Boolean, size: AdSize?): Pair<List<MediationInfo>, List<MediationUnit?>>? {
        val handler = if (type == AdType.Banner) {
            bannerControllers[size]
        } else {
            getHandler(type)
        }
        // For banners the size selects the controller, so a null size or a size with no controller
        // returns null. With preferBiddingRef, the MediationInfo list is built from each bidding
        // unit's networkInfo, index for index. Otherwise the waterfall's netData and agents are
        // returned.
        return handler?.let {
            if (preferBiddingRef) {
                val biddingAds = it.biddingRequest
                    .getBiddingUnits().toMutableList()
                val mediations = mutableListOf<MediationInfo>()
                for (ad in biddingAds) mediations.add(ad.networkInfo)
                Pair(mediations, biddingAds)
            } else {
                Pair(it.waterfallRequest.netData, it.waterfallRequest.agents.asList())
            }
        }
    }

    /**
     * Runnable whose taskId selects an action. payload and extra carry its arguments and are cast
     * per id, so callers must pass matching types: task 8 expects two AdSize values, and task 7 an
     * AdType and a Boolean.
     */
    inner class ManagerTask(private val taskId: Int, private val payload: Any? = null, private val extra: Any? = null) : Runnable {

        override fun run() {
            when (taskId) {
                // Apply MediationManager.Builder and
                // invoke Remote Settings loader
                1 -> applyBuilder(payload as ManagerBuilderImpl)
                // An explicit load clears whatever the controller has pending before requesting
                // again; task 3 does the same for rewarded.
                2 -> {
                    interstitialHandler.clearPending()
                    interstitialHandler.request()
                }
                3 -> {
                    rewardedHandler.clearPending()
                    rewardedHandler.request()
                }
                4 -> {
                    interstitialHandler.show(
                        payload as? Activity,
                        extra as? AdCallback,
                        true
                    )
                }
                5 -> {
                    rewardedHandler.show(
                        payload as? Activity,
                        extra as? AdCallback,
                        false
                    )
                }
                // Enable or disable ad type by user
                7 -> {
                    val type = payload as AdType
                    val enabled = extra as Boolean
                    val flag = type.toFlag()
                    if (enabled) {
                        enabledPlacements = enabledPlacements or flag
                        // The widened mask is saved to preferences only when a context is
                        // available. After that, the controllers of the newly enabled type are
                        // asked to auto-request.
                        val context = ActivityTracker.tracker.getContextOrNull()
                        if (context != null) {
                            NetworkConfig.saveEnabledPlacements(
                                NetworkConfig.getPreferences(context),
                                context, enabledPlacements
                            )
                        }
                        when (flag) {
                            1 -> {
                                bannerControllers.onEach {
                                    it.value.autoRequest()
                                }
                            }
                            2 -> {
                                interstitialHandler.autoRequest()
                            }
                            4 -> {
                                rewardedHandler.autoRequest()
                            }
                        }
                    } else {
                        // Clears the flag's bit whether or not it was set. Mask 7 with flag 2
                        // gives 7 or 2 = 7, then 7 xor 2 = 5; mask 5 gives 5 or 2 = 7, then xor 2
                        // = 5 again. Unlike enabling, this branch writes nothing to preferences.
                        enabledPlacements = flag xor (enabledPlacements or flag)
                    }
                }
                8 -> {
                    // Rekeyed by the new size, so lookups and later size changes find it.
                    bannerControllers.remove(payload as AdSize)?.let {
                        // When no controller was stored under the old size, remove returns null
                        // and nothing moves; a moved controller is also told its new size.
                        bannerControllers[extra as AdSize] = it
                        it.setBannerSize(extra)
                    }
                }
                11 -> loadBanner(payload as CASBannerView, extra as? BannerContent)

                // Work with listeners
                15 -> {
                    // A null error marks success. Listeners are cleared afterwards, so each one is
                    // called only once on success.
                    val result = InitialConfiguration(null, this@MediationManagerImpl)
                    initListeners.forEach {
                        try {
                            it.onCASInitialized(result)
                        } catch (e: Throwable) {
                            Log.e("CAS", "Catched SafeEvent", e)
                        }
                    }
                    initListeners.clear()
                }

                // App return ads
                16 -> AppReturnAdsController.enable(this@MediationManagerImpl, payload as AdCallback)
                17 -> AppReturnAdsController.disable(this@MediationManagerImpl)
                18 -> AppReturnAdsController.skipNext()

                // Finish initialization
                19 -> finishInitialization()
                20 -> {
                    // Reports a connection failure but keeps the listeners, so a later task 15 can
                    // still call them.
                    val result = InitialConfiguration("No connection", this@MediationManagerImpl)
                    initListeners.forEach {
                        try {
                            it.onCASInitialized(result)
                        } catch (e: Throwable) {
                            Log.e("CAS", "Catched SafeEvent", e)
                        }
                    }
                }
            }
        }
    }
}
