package com.cleversolutions.ads

/**
 * Names of the networks the SDK mediates; the adapter mask has one character for each, in this order.
 */
object AdNetwork {
    @JvmStatic
    fun values(): Array<String> = arrayOf("AdMob", "IronSource", "AppLovin", "MAX", "FairBid")
}
