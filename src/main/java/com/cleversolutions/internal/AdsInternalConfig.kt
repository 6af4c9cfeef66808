/*
 * Gson model of a manager's remote settings, written and read by SettingsLoader, AdsStorage and
 * AdsConfigProvider.
 */
package com.cleversolutions.internal

import com.cleversolutions.internal.mediation.NetworkInfo
import com.google.gson.annotations.SerializedName

/**
 * A manager's remote settings: its networks and, per ad type, the indices of its waterfall.
 */
@Suppress("PropertyName")
internal class AdsInternalConfig {
    /**
     * The field target puts the JSON name on the backing field, where Gson reads it. Keys missing
     * from the JSON keep the defaults set here.
     */
    @field:SerializedName("id")
    var managerId = ""

    /**
     * Entries may be null; SettingsImpl.applyConfig skips them.
     */
    @field:SerializedName("providers")
    var providers: Array<NetworkInfo?> = emptyArray()

    @field:SerializedName("Banner")
    var Banner = IntArray(0)

    @field:SerializedName("Interstitial")
    var Interstitial = IntArray(0)

    @field:SerializedName("Rewarded")
    var Rewarded = IntArray(0)

    @field:SerializedName("cancelNetLvl")
    var cancelNetLvl = 0

    @field:SerializedName("revenueCommission")
    var revenueCommission = 10

    @field:SerializedName("bEcpm")
    var bEcpm = FloatArray(0)

    @field:SerializedName("iEcpm")
    var iEcpm = FloatArray(0)

    @field:SerializedName("rEcpm")
    var rEcpm = FloatArray(0)

    @field:SerializedName("admob_app_id")
    var admob_app_id: String? = null

    @field:SerializedName("applovin_app_id")
    var applovin_app_id: String? = null

    @field:SerializedName("ironsource_app_id")
    var ironsource_app_id: String? = null

    @field:SerializedName("waterfallName")
    var waterfallName = ""

    /** Applied, or read from a save that is still valid. */
    @Transient
    var actual = false
}
