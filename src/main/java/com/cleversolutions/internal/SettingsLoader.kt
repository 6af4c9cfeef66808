/*
 * Fetches a manager's settings on its own thread: request starts the thread, run calls load, and
 * the result or the failure goes back to the manager through CASHandler. load builds a GET URL
 * from the server property, the manager id and a query of SDK, adapter, placement, package and
 * plugin values. It then decodes the JSON body with Gson.
 */
package com.cleversolutions.internal

import android.content.Context
import android.util.Log
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.basement.CASHandler
import com.cleversolutions.internal.mediation.MediationManager2
import com.cleversolutions.internal.mediation.MediationManagerImpl
import com.google.gson.Gson
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * Requests a manager's settings from the settings server, whose address is the system property
 * cas.settings.url.
 */
internal class SettingsLoader(
    private val context: Context,
    private val manager: MediationManagerImpl,
    private val placements: Int,
    private val plugin: String?,
    private val pluginVersion: String?
) : Runnable {

    fun request() {
        Thread(this, "CASSettings").start()
    }

    override fun run() {
        val config = try {
            load()
        } catch (e: Throwable) {
            Log.w("CAS", "Remote Settings request failed: $e")
            // Every failure ends here, including a missing server, a reply other than 200 or bad
            // JSON, and the manager receives ManagerTask(20) instead of settings.
            CASHandler.main(manager.ManagerTask(20))
            return
        }
        // The manager gets the new settings through the handler, not on this thread.
        CASHandler.post { manager.updateConfig(config) }
    }

    private fun load(): AdsInternalConfig {
        // Without the property no request is made, and the IOException takes the failure path in
        // run.
        val server = System.getProperty("cas.settings.url") ?: throw IOException("No settings server")
        // Null plugin values are dropped, so plugin and pluginVersion appear only when a framework
        // was set. Every value is URL-encoded.
        val query = mapOf(
            "sdk" to CAS.getSDKVersion(),
            "adapters" to MediationManager2.getAdapterMask(),
            "placements" to placements.toString(),
            "bundle" to context.packageName,
            "plugin" to plugin,
            "pluginVersion" to pluginVersion
        ).filterValues { it != null }.map { it.key + "=" + URLEncoder.encode(it.value, "UTF-8") }
        val id = manager.getManagerID()
        // A trailing slash on the server value is trimmed, so exactly one slash comes before the
        // encoded id.
        val url = URL(server.trimEnd('/') + "/" + URLEncoder.encode(id, "UTF-8") + "?" + query.joinToString("&"))
        val connection = url.openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = 10000
            connection.readTimeout = 10000
            // Any status other than 200 is thrown as an IOException that carries the code.
            if (connection.responseCode != HttpURLConnection.HTTP_OK) throw IOException("HTTP ${connection.responseCode}")
            val json = connection.inputStream.bufferedReader().use { it.readText() }
            // The id comes from the request, so the settings carry it even if the reply omits it.
            // AdsStorage.saveConfig skips settings whose id is empty.
            return Gson().fromJson(json, AdsInternalConfig::class.java).apply { managerId = id }
        } finally {
            // Disconnect runs on success and on every failure.
            connection.disconnect()
        }
    }
}
