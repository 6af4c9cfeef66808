package com.cleversolutions.internal

import android.content.Context
import com.cleversolutions.ads.android.CAS
import com.google.gson.Gson

/**
 * Keeps each manager's remote settings for a day.
 */
internal object AdsStorage {
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, one day.
     */
    const val CACHE_TIME = 24 * 60 * 60 * 1000L

    /**
     * Drops settings saved by another SDK version.
     */
    fun prepare(context: Context) {
        val prefs = NetworkConfig.getPreferences(context)
        if (prefs.getString("config_version", null) == CAS.getSDKVersion()) return
        val edit = prefs.edit()
        // "config_version" matches the prefix too. The put in the same edit writes it back.
        prefs.all.keys.filter { it.startsWith("config_") }.forEach { edit.remove(it) }
        edit.putString("config_version", CAS.getSDKVersion()).apply()
    }

    /**
     * Saves settings just received; applied or demo ones are not saved.
     */
    fun saveConfig(context: Context, config: AdsInternalConfig) {
        // An actual config came from a save or was applied already. An empty id has no key to save
        // under.
        if (config.actual || config.managerId.isEmpty()) return
        NetworkConfig.getPreferences(context).edit()
            .putString("config_" + config.managerId, Gson().toJson(config))
            .putLong("config_time_" + config.managerId, System.currentTimeMillis())
            .apply()
    }
}
