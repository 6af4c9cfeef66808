/*
 * Holds process-wide mediation state: a map of network adapters built on first use, the test and
 * debug flags, values from the remote config and the impression counters. applyBuilder stores the
 * user id and extras, loads the saved counters and then builds the adapter map, so a blockNets
 * extra only takes effect if it arrives before the first getAdapters call. applyConfig then gives
 * matching adapters their app IDs, eCPM values and settings, and starts the adapters marked for
 * early init. Mute and debug changes are posted to CASHandler and passed to initialized adapters,
 * and each adapter's exceptions are logged instead of thrown.
 */
package com.cleversolutions.internal.mediation

import android.content.Context
import android.util.Log
import com.cleversolutions.ads.AdNetwork
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.mediation.MediationAdapter
import com.cleversolutions.basement.CASHandler
import com.cleversolutions.internal.AdapterState
import com.cleversolutions.internal.AdsInternalConfig
import com.cleversolutions.internal.DeviceIdHelper
import com.cleversolutions.internal.ManagerBuilderImpl
import com.cleversolutions.internal.NetworkConfig
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.max
import kotlin.math.roundToLong

internal object MediationManager2 {

    /**
     * Stays null until getAdapters builds it, and onSecondProcess sets it back to null; the
     * dispatch methods and isNetAvailable read it directly, so they see no adapters before that
     * first build.
     */
    private var adapters: Map<String, MediationAdapter>? = null
    var netList: List<String>? = null
        private set
    /**
     * Null until the first checkTestMode call, which fixes the value for every later call;
     * onSecondProcess forces it to true.
     */
    var testMode: Boolean? = null
        private set
    var isNativeDebugMode = false
        private set
    /**
     * Replaced only by a positive config value, so a zero or negative cancelNetLvl keeps the
     * previous level.
     */
    var cancelNetLvl = 0
        private set

    /**
     * Loaded from preferences in applyBuilder and raised by one on each recordImpression call.
     */
    var impressionDepth = 0
        private set
    /**
     * Sum of revenue times revenueRatio times 1000, with each impression rounded to a whole
     * number.
     */
    var impressionRevenue = 0L
        private set
    var mediationState: AdapterState? = null
        private set
    private val settingsMap = ConcurrentHashMap<String, String>()
    var userId = ""
        private set
    /**
     * The share of revenue kept after the config commission; for example, a commission of 10 gives
     * 1 - 10/100 = 0.9.
     */
    var revenueRatio = 0.9f
        private set
    val lastInterstitialClosedTime = AtomicLong()

    fun setNetList(list: List<String>?) {
        netList = list
    }

    private fun dispatchDebugMode(enabled: Boolean) {
        adapters?.forEach {
            try {
                if (it.value.isInitialized) it.value.onDebugModeChanged(enabled)
            } catch (ex: Throwable) {
                Log.e("CAS", "Catch Build bidding request " + it.value.net + ":" + ex.javaClass.name, ex)
            }
        }
    }

    fun getAdapter(net: String): MediationAdapter? {
        return getAdapters()[net]
    }

    /**
     * Returns one character per AdNetwork value, in the same order: '1' if an adapter was built
     * for it and '0' otherwise, so three networks with only the second built give "010".
     */
    fun getAdapterMask(): String {
        val adapters = getAdapters()
        val nets = AdNetwork.values()
        return String(CharArray(nets.size) { if (adapters[nets[it]] == null) '0' else '1' })
    }

    fun isNetAvailable(net: String): Boolean {
        // A "Fyber" query is answered by the adapter stored under "FairBid".
        return if (net == "Fyber") adapters?.get("FairBid") != null
        else adapters?.get(net) != null
    }

    /**
     * Extras are merged before getAdapters runs, so their blockNets value can filter the networks;
     * an empty user id or empty extras leaves the earlier values in place.
     */
    fun applyBuilder(builder: ManagerBuilderImpl, context: Context) {
        if (builder.getUserId().isNotEmpty()) userId = builder.getUserId()
        if (builder.getExtras().isNotEmpty()) settingsMap.putAll(builder.getExtras())
        val prefs = NetworkConfig.getPreferences(context)
        impressionDepth = prefs.getInt("prefs_impression_depth", 0)
        impressionRevenue = prefs.getLong("prefs_impression_revenue", 0)
        // Create the adapters
        getAdapters()
    }

    private fun dispatchMuteChanged(mute: Boolean) {
        adapters?.forEach {
            try {
                if (it.value.isInitialized) it.value.onMuteAdSoundsChanged(mute)
            } catch (ex: Throwable) {
                Log.e("CAS", "Catch Build bidding request " + it.value.net + ":" + ex.javaClass.name, ex)
            }
        }
    }

    fun getSetting(key: String): String? {
        return try {
            settingsMap[key]
        } catch (ex: Throwable) {
            null
        }
    }

    fun setMuteAdSounds(mute: Boolean) {
        CASHandler.post {
            dispatchMuteChanged(mute)
        }
    }

    /**
     * If deviceID is null, testMode stays false, so later calls also return false without checking
     * the device list again.
     */
    fun checkTestMode(context: Context, manual: Boolean): Boolean {
        val currentTestMode = testMode
        if (currentTestMode != null) return currentTestMode
        testMode = manual
        if (manual) return true
        val deviceID = DeviceIdHelper.getDeviceId(context)
        if (deviceID == null) {
            Log.w("CAS", "Get device id failed")
            return false
        }
        for (item in CAS.settings.testDeviceIDs) {
            if (deviceID == item) {
                Log.w("CAS", "Test ads mode is activated because your device is listed for testing.")
                testMode = true
                break
            }
        }
        // Reached as false only when the device id matched no entry in testDeviceIDs.
        if (testMode == false) {
            Log.i("CAS", DeviceIdHelper.getTestDeviceMessage(deviceID))
            return false
        }
        return true
    }

    fun applyConfig(data: AdsInternalConfig) {
        if (data.cancelNetLvl > 0) cancelNetLvl = data.cancelNetLvl
        val commission = data.revenueCommission
        // A commission outside 0..100 leaves the previous revenueRatio unchanged.
        if (commission in 0..100) {
            revenueRatio = 1f - commission / 100f
        }

        data.actual = true

        // Apply the settings of each provider
        data.providers.forEachIndexed { index, networkInfo ->
            if (networkInfo != null) {
                applyNetSettings(networkInfo, data, index)
            } else {
                Log.w("CAS", "Create are empty info")
            }
        }
        // Starting early initialize for adapters
        adapters?.forEach {
            if (it.value.isEarlyInit) it.value.initialize()
        }
    }

    fun setNativeDebugMode(enabled: Boolean) {
        // Only a real change is logged and posted to the adapters; setting the same value again
        // does nothing.
        if (isNativeDebugMode != enabled) {
            Log.w("CAS", "Native debug mode changed to $enabled")
            isNativeDebugMode = enabled
            CASHandler.post {
                dispatchDebugMode(enabled)
            }
        }
    }

    fun getAdapters(): Map<String, MediationAdapter> {
        adapters?.let { return it }
        // Networks listed in the blockNets setting are skipped
        val blockedNets = getSetting("blockNets")?.split(' ')
        val list = HashMap<String, MediationAdapter>()

        AdNetwork.values().forEach { net ->
            if (net.isNotEmpty()) {
                if (blockedNets != null && blockedNets.contains(net)) {
                    AdapterBuilder.getNetName(net)?.let {
                        val msg = "Create [$it]: Network in black list"
                        if (isNativeDebugMode) Log.d("CAS", msg)
                    }
                } else {
                    val adapterBuilder = AdapterBuilder[net]
                    // A builder with exceptions or in demo state gets no adapter, and a build that
                    // returns null is left out of the map.
                    if (!adapterBuilder.hasExceptions && !adapterBuilder.isDemo) {
                        // Create the adapter
                        adapterBuilder.build()?.let { list[net] = it }
                    }
                }
            }
        }
        if (isNativeDebugMode) {
            val message = StringBuilder("Create mediation:")
            list.forEach {
                val netName = AdapterBuilder.getNetName(it.key) ?: return@forEach
                message.append("\n - $netName: ")
                try {
                    message.append(it.value.getVersionAndVerify())
                } catch (ignored: Throwable) {
                }
            }
            Log.d("CAS", message.toString())
        }
        adapters = list
        return list
    }

    private fun applyNetSettings(info: NetworkInfo, config: AdsInternalConfig, index: Int) {
        // Providers whose network has no built adapter are skipped.
        val adapter = getAdapter(info.net) ?: return
        // A config app ID is used only when the adapter has none yet, and only for the four
        // networks listed.
        if (adapter.appID.isEmpty()) {
            val appID = when (adapter.net) {
                "AdMob" -> config.admob_app_id
                "MAX" -> config.applovin_app_id
                "AppLovin" -> config.applovin_app_id
                "IronSource" -> config.ironsource_app_id
                else -> null
            }
            if (appID != null) adapter.appID = appID
        }
        // Ad types 0, 1 and 2 use bEcpm, iEcpm and rEcpm in that order.
        for (adType in 0 until 3) {
            applyEcpm(adapter, adType, config, index)
        }
        try {
            adapter.prepareSettings(info)
        } catch (ex: Throwable) {
            if (isNativeDebugMode) Log.d("CAS", "Apply settings [${info.identifier}] with error: $ex")
        }
    }

    private fun applyEcpm(adapter: MediationAdapter, type: Int, config: AdsInternalConfig, index: Int) {
        val ecpmArray = when (type) {
            0 -> config.bEcpm
            1 -> config.iEcpm
            2 -> config.rEcpm
            else -> return
        }
        if (index < ecpmArray.size) {
            // Keeps the larger of the config value and the adapter's current value, so a new
            // config can raise an adapter's eCPM but never lower it.
            adapter.adTypeECPM[type] = max(ecpmArray[index], adapter.adTypeECPM[type])
        }
    }

    fun onSecondProcess(context: Context) {
        testMode = true
        if (isNativeDebugMode) {
            Log.d("CAS", "Second process initialized!\nThe second process could be created by services such as Yandex App Metric.\nThe code in the Application.onCreate() method runs for each processes.\nMake sure the third party libraries is only initialized in the main process.")
        }
        isNativeDebugMode = false
        // getAdapters builds the map if needed, so every adapter that can be built gets the
        // second-process call before the map is cleared.
        getAdapters().onEach {
            try {
                it.value.onInitSecondProcess(context)
            } catch (ex: Throwable) {
                Log.e("CAS", "Catch Init second process ${it.value.net}:${ex.javaClass.name}", ex)
            }
        }
        // Clearing the map means the next getAdapters call builds new adapter objects.
        adapters = null
    }

    /**
     * For example, revenue 0.002 with revenueRatio 0.9 adds round(0.002 × 0.9 × 1000) = round(1.8)
     * = 2.
     */
    fun recordImpression(context: Context, revenue: Double) {
        try {
            val edit = NetworkConfig.getPreferences(context).edit()
            // The depth goes up in memory before it is saved, so it counts even if the write to
            // preferences fails; revenue of zero or less changes only the depth.
            edit.putInt("prefs_impression_depth", ++impressionDepth)
            if (revenue > 0) {
                impressionRevenue += (revenue * revenueRatio * 1000).roundToLong()
                edit.putLong("prefs_impression_revenue", impressionRevenue)
            }
            edit.apply()
        } catch (ex: Throwable) {
            Log.e("CAS", "Catch Edit CAS Prefs failed:" + ex.javaClass.name, ex)
        }
    }
}
