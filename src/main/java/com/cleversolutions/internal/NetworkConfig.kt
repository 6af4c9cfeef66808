/*
 * Opens the one private preferences file that the SDK's stored values share, and writes the banner
 * size and the enabled placements into it.
 */
package com.cleversolutions.internal

import android.content.Context
import android.content.SharedPreferences
import com.cleversolutions.ads.AdSize

internal object NetworkConfig {

    fun getPreferences(context: Context): SharedPreferences =
        context.getSharedPreferences("com.cleversolutions.ads", Context.MODE_PRIVATE)

    fun saveBannerSize(preferences: SharedPreferences, context: Context, size: AdSize) {
        // Width and height go into one edit, and apply writes it to disk in the background.
        preferences.edit()
            .putInt("banner_width", size.width)
            .putInt("banner_height", size.height)
            .apply()
    }

    fun saveEnabledPlacements(preferences: SharedPreferences, context: Context, placements: Int) {
        preferences.edit().putInt("enabled_placements", placements).apply()
    }
}
