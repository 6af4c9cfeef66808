package com.cleversolutions.ads

enum class AdType {
    Banner,
    Interstitial,
    Rewarded,
    /**
     * None stands for a unit with no ad type; its flag is 0.
     */
    None;

    /**
     * Bit of the type in an enabled placements mask: 1 banner, 2 interstitial, 4 rewarded.
     */
    fun toFlag(): Int = when (this) {
        Banner -> 1
        Interstitial -> 2
        Rewarded -> 4
        None -> 0
    }
}
