package com.cleversolutions.internal

internal object AdShowHelper {
    /**
     * A rewarded ad closed: the return from a click on it is not met with another ad.
     */
    fun onAdClosed() {
        // The flag holds until the next return that finds an enabled manager.
        AppReturnAdsController.skipNext()
    }
}
