package com.cleversolutions.ads

/**
 * Events of one shown ad; every method defaults to doing nothing.
 */
interface AdCallback {
    fun onShown(ad: AdStatusHandler) {}
    fun onShowFailed(message: String) {}
    fun onClicked() {}

    /** The ad was watched to the end: the reward is earned. */
    fun onComplete() {}
    fun onClosed() {}
}
