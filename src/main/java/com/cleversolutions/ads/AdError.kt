/*
 * Holds an integer error code and looks up its message text on each read.
 */
package com.cleversolutions.ads

import com.cleversolutions.internal.DeviceIdHelper

class AdError(val code: Int) {
    val message: String
        get() = DeviceIdHelper.getErrorMessage(code)

    override fun toString() = message
}
