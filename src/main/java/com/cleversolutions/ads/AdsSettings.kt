package com.cleversolutions.ads

interface AdsSettings {
    var debugMode: Boolean
    var mutedAdSounds: Boolean

    /** Seconds between banner refreshes. */
    var bannerRefreshInterval: Int

    /** Seconds that must pass after an interstitial closes before the next one shows. */
    var interstitialInterval: Int

    /** 0 FastestRequests ... 4 HighestPerformance, 5 Manual: no automatic loads. */
    var loadingMode: Int
    var testDeviceIDs: Set<String>

    /** 1 children, 2 not children, 0 undefined. */
    var taggedAudience: Int

    /** 1 accepted, 2 denied, 0 undefined. */
    var userConsent: Int

    /** 1 opted out of sale, 2 opted in, 0 undefined. */
    var ccpaStatus: Int
    var allowInterstitialAdsWhenVideoCostAreLower: Boolean
    var pluginPlatformName: String?
    var pluginPlatformVersion: String?
}
