package com.cleversolutions.internal.mediation

import com.cleversolutions.internal.DeviceIdHelper
import kotlin.math.min

abstract class RequestStatus {

    internal var currStatus = 0
    private var nextRequestTime = 0L
    private var backoffMs = DeviceIdHelper.getInitialBackoff()

    internal open val isRequestAllowed: Boolean
        get() = currStatus < 4 && nextRequestTime < System.currentTimeMillis()

    internal val lastResponseTime: Long
        get() = if (nextRequestTime > 0) System.currentTimeMillis() - nextRequestTime else 0L

    /**
     * Marks the start of an ad request.
     */
    open fun beginRequest() {
        currStatus = 2
        nextRequestTime = System.currentTimeMillis()
    }

    /**
     * Marks a failed ad request.
     *
     * @param errCode negative to delay the next request by the current backoff and increase it,
     * positive to delay the next request by this many milliseconds,
     * zero to reset the status and allow requests at once.
     */
    internal open fun onRequestFailed(errCode: Long, status: Int) {
        when {
            errCode < 0 -> {
                currStatus = status
                nextRequestTime = System.currentTimeMillis() + backoffMs
                // Increase the backoff by one fifth up to 5 minutes
                backoffMs = min(backoffMs + backoffMs / 5, 300000L)
            }
            errCode > 0 -> {
                currStatus = status
                nextRequestTime = System.currentTimeMillis() + errCode
            }
            else -> {
                currStatus = 0
                nextRequestTime = 0L
            }
        }
    }

    /**
     * Marks a successful ad request.
     */
    open fun onRequestSuccess() {
        currStatus = 0
    }

    /**
     * Marks the request as timed out.
     */
    internal open fun onRequestTimeout() {
        // Status 4 blocks requests until a success or a zero error code resets it.
        currStatus = 4
    }

}
