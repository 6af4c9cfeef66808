/*
 * Base class for one network ad unit. It keeps request state through RequestStatus and answers
 * AdStatusHandler from its networkInfo, cpm and error, while the version, depth and revenue come
 * from MediationManager2. Toggling ignore mode changes currStatus, and subclasses react to it in
 * onIgnoreModeChanged.
 */
package com.cleversolutions.ads.mediation

import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.ads.AdType
import com.cleversolutions.internal.mediation.MediationManager2
import com.cleversolutions.internal.mediation.NetworkInfo
import com.cleversolutions.internal.mediation.RequestStatus

/**
 * A network's ad unit in a waterfall or a bid auction.
 */
abstract class MediationUnit : RequestStatus(), AdStatusHandler {

    var networkInfo: MediationInfo = NetworkInfo()
        internal set
    override var adType = AdType.None
        internal set
    override var cpm = 0.0
        internal set
    override var priceAccuracy = 0
        internal set
    override var error = ""

    override val network: String
        get() = networkInfo.net
    override val identifier: String
        get() = networkInfo.identifier
    override val versionInfo: String
        get() = try {
            // An unknown network, or any throw from the adapter's version check, yields an empty
            // string.
            MediationManager2.getAdapter(network)?.getVersionAndVerify() ?: ""
        } catch (e: Throwable) {
            ""
        }
    override val impressionDepth: Int
        get() = MediationManager2.impressionDepth
    /**
     * The stored revenue is divided by one million, so 2,500,000 reads as 2.5.
     */
    override val lifetimeRevenue: Double
        get() = MediationManager2.impressionRevenue / 1000000.0
    override val creativeIdentifier: String?
        get() = null

    override val status: String
        get() = when (currStatus) {
            1 -> "Skipped"
            2 -> "Pending"
            3 -> "Failed"
            4 -> "Timeout"
            6 -> "Not supported"
            7 -> "Awake"
            else -> ""
        }

    // Status 1 is the ignore mode; 7 is a unit just woken from it, to be requested again.
    override val isRequestAllowed: Boolean
        get() = currStatus == 7 || currStatus != 1 && super.isRequestAllowed

    override fun toggleIgnoreMode() {
        // Any status other than 1 becomes 1, so a failed unit (3) becomes ignored. Toggling it
        // again gives 7, not the old status.
        currStatus = if (currStatus == 1) 7 else 1
        onIgnoreModeChanged()
    }

    internal abstract fun onIgnoreModeChanged()
}
