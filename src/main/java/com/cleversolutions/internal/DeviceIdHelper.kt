/*
 * Small device and text helpers: the Android ID, the test-device hint, the texts of error codes
 * and price formatting.
 */
package com.cleversolutions.internal

import android.content.Context
import android.provider.Settings
import java.util.Locale

internal object DeviceIdHelper {

    /** Base of the automatic retry delay, in milliseconds. */
    const val retryDelay = 10000L

    fun getInitialBackoff() = 10000L

    fun getDeviceId(context: Context): String? {
        // Null when the ID is missing or empty.
        return Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
            ?.takeIf { it.isNotEmpty() }
    }

    fun getTestDeviceMessage(deviceId: String): String {
        return "To get test ads on this device, set CAS.settings.testDeviceIDs = setOf(\"$deviceId\")"
    }

    /**
     * Any code not listed, such as 7, gives "Unknown error: 7".
     */
    fun getErrorMessage(code: Int): String = when (code) {
        0 -> "Internal error"
        2 -> "No internet connection detected"
        3 -> "No Fill"
        4 -> "Timeout"
        5 -> "Adapter not found"
        6 -> "Invalid configuration"
        1001 -> "Ad are not ready. You need to call Load ads or use one of the automatic cache modes."
        1002 -> "Manager is disabled"
        2001 -> "The interval between impressions Ad has not yet passed"
        2002 -> "Another Ad is already displayed on the screen"
        2003 -> "The application is paused"
        else -> "Unknown error: $code"
    }

    /**
     * The English locale keeps a dot as the decimal mark on every device, so 2.5 gives "2.5000".
     */
    fun formatPrice(price: Double): String = String.format(Locale.ENGLISH, "%.4f", price)
}
