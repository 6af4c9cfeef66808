package com.cleversolutions.internal.bidding

import android.content.Context
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.telephony.TelephonyManager
import com.cleversolutions.internal.InternalLog
import java.util.Locale

/**
 * What the app and the device tell a bidder.
 */
internal object ClientInfo {
    var appName = ""
        private set
    var appVersion = ""
        private set
    var country = ""
        private set
    var carrier = ""
        private set
    /**
     * Empty when the system property is missing.
     */
    var userAgent = System.getProperty("http.agent") ?: ""
        private set

    /** 1 mobile, 5 tablet. */
    var deviceType = 1
        private set

    /** The advertising id and its limit are not read without Google Play services. */
    val advertId = ""
    val limitAdTracking = false

    /** The device's public IP is not known here; the bidder sees it on the connection. */
    val ip = ""
    const val secure = 1

    fun collect(context: Context) {
        try {
            val app = context.applicationContext
            appName = app.applicationInfo.loadLabel(app.packageManager).toString()
            // A null versionName is stored as an empty string.
            appVersion = app.packageManager.getPackageInfo(app.packageName, 0).versionName ?: ""
            val telephony = app.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
            carrier = telephony?.networkOperatorName ?: ""
            // "us" becomes "US". An empty or missing value falls back to the default locale's
            // country.
            country = telephony?.networkCountryIso?.uppercase(Locale.ROOT)?.takeIf { it.isNotEmpty() }
                ?: Locale.getDefault().country
            val layout = app.resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK
            // Large and larger screens count as tablets (5), all others as mobile (1).
            deviceType = if (layout >= Configuration.SCREENLAYOUT_SIZE_LARGE) 5 else 1
        } catch (e: Throwable) {
            // Fields set before a failure keep their new values, and the rest keep their old ones.
            InternalLog.log("Collect client info failed", e)
        }
    }

    /**
     * OpenRTB connection type: 0 unknown, 2 wifi, 3 cellular, 1 ethernet.
     */
    @Suppress("DEPRECATION")
    fun connectionType(context: Context): Int {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        // No service or no active network gives 0.
        return when (manager?.activeNetworkInfo?.type) {
            ConnectivityManager.TYPE_WIFI -> 2
            ConnectivityManager.TYPE_MOBILE -> 3
            ConnectivityManager.TYPE_ETHERNET -> 1
            else -> 0
        }
    }
}
