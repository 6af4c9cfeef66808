/*
 * Global ad settings. Most are plain fields, but debug mode lives in MediationManager2, and the
 * mute flag is also passed there on each change.
 */
package com.cleversolutions.internal

import android.content.Context
import com.cleversolutions.ads.AdsSettings
import com.cleversolutions.internal.mediation.MediationManager2

internal class SettingsImpl : AdsSettings {

    /**
     * No backing field: reads and writes go straight to MediationManager2.
     */
    override var debugMode: Boolean
        get() = MediationManager2.isNativeDebugMode
        set(value) = MediationManager2.setNativeDebugMode(value)

    override var mutedAdSounds = false
        set(value) {
            field = value
            // Forwarded on every set, even when the value does not change.
            MediationManager2.setMuteAdSounds(value)
        }

    override var bannerRefreshInterval = 30
    override var interstitialInterval = 0
    override var loadingMode = 2
    override var testDeviceIDs: Set<String> = emptySet()
    override var taggedAudience = 0
    override var userConsent = 0
    override var ccpaStatus = 0
    override var allowInterstitialAdsWhenVideoCostAreLower = false
    override var pluginPlatformName: String? = null
    override var pluginPlatformVersion: String? = null

    /**
     * Gives the config's networks the loading mode in force.
     */
    fun applyConfig(context: Context, config: AdsInternalConfig) {
        // Null provider entries are skipped.
        config.providers.forEach { it?.setLoadingModeDefault(loadingMode) }
    }
}
