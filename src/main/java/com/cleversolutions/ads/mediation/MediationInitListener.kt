/*
 * Called on the SDK thread when an adapter's initialization ends; the adapter's state tells the
 * outcome.
 */
package com.cleversolutions.ads.mediation

fun interface MediationInitListener {
    fun onMediationInitialized(wrapper: MediationAdapter)
}
