package com.cleversolutions.ads

/**
 * What is known of one ad unit: its network, price and state.
 */
interface AdStatusHandler {
    val adType: AdType
    val network: String

    /** 0 floor price, 1 bid price, 2 unknown. */
    val priceAccuracy: Int
    val versionInfo: String
    val identifier: String
    val impressionDepth: Int
    val lifetimeRevenue: Double
    val cpm: Double
    val isAdCached: Boolean
    val creativeIdentifier: String?
    val status: String
    /**
     * Empty when the unit has no error; a successful request resets it to empty.
     */
    val error: String

    /** Turns the unit's ignore mode on or off: an ignored unit is skipped by requests. */
    fun toggleIgnoreMode()
}
