/*
 * Describes one mediation network entry from the config: its net, label, level values and a
 * settings string that holds JSON. Typed values are read by parsing that JSON again on every call,
 * and the type of the demo argument decides how each raw value is converted. A missing, empty or
 * non-positive value, or settings that are not valid JSON, makes the read throw; the defVal
 * overloads return defVal in those cases.
 */
package com.cleversolutions.internal.mediation

import com.cleversolutions.ads.mediation.MediationInfo
import com.cleversolutions.ads.mediation.MediationSettings
import com.cleversolutions.ads.mediation.NotFoundIDException
import com.google.gson.annotations.SerializedName
import org.json.JSONException
import org.json.JSONObject

class NetworkInfo(
    @field:SerializedName("net") override val net: String = "",
    @field:SerializedName("label") override val label: String = "",
    @field:SerializedName("settings") override val settings: String = "",
    @field:SerializedName("lvl") override val lvl: Int = 0,
    @field:SerializedName("interLvl") private val interLvl: Int = 0
) : MediationInfo {

    override val isDemo: Boolean
        get() = false

    /**
     * Two entries are equal when net and label match; hashCode uses the identifier built from
     * those same two fields, so equal entries have equal hashes.
     */
    override fun equals(other: Any?): Boolean {
        val info = other as? NetworkInfo
        return info != null && net == info.net && label == info.label
    }

    override fun hashCode() = identifier.hashCode()

    /**
     * For example, net "AdMob" with label "b" gives "AdMob_b"; with an empty label it is just
     * "AdMob".
     */
    override val identifier: String
        get() = if (label.isEmpty()) net else "${net}_${label}"

    @Throws(NotFoundIDException::class, JSONException::class)
    override fun getInt(field: String, demo: Int, defVal: Int?): Int {
        // A null defVal uses the version of value that throws, so a missing field throws
        // NotFoundIDException instead of returning a default.
        if (defVal == null) return value(field, demo)
        return value(field, demo, defVal)
    }

    @Throws(NotFoundIDException::class, JSONException::class)
    override fun getLong(field: String, demo: Long, defVal: Long?): Long {
        if (defVal == null) return value(field, demo)
        return value(field, demo, defVal)
    }

    @Throws(NotFoundIDException::class, JSONException::class)
    override fun getString(field: String, demo: String, defVal: String?): String {
        if (defVal == null) return value(field, demo)
        return value(field, demo, defVal)
    }

    @Throws(JSONException::class)
    override fun readSettings(): MediationSettings {
        return MediationSettings(settings)
    }

    @Suppress("UNCHECKED_CAST")
    @Throws(NotFoundIDException::class, JSONException::class)
    override fun <R : Any> value(field: String, demo: R): R {
        // Empty or malformed settings make the JSONObject constructor throw JSONException here,
        // before any lookup.
        val raw = JSONObject(settings).opt(field)
        // For example, {"id":"123"} read with an Int demo gives 123 through toIntOrNull, while
        // {"id":0} is rejected by the positive check and ends up throwing NotFoundIDException.
        if (raw != null) {
            // The type of the demo value selects how the raw value is read; empty or non-positive values are missing
            val result: Any? = when (demo) {
                is String -> (raw as? String ?: raw.toString()).takeIf { it.isNotEmpty() }
                is Int -> when (raw) {
                    is Int -> raw
                    is Number -> raw.toInt()
                    else -> raw.toString().toIntOrNull()
                }?.takeIf { it > 0 }
                is Long -> when (raw) {
                    is Long -> raw
                    is Number -> raw.toLong()
                    else -> raw.toString().toLongOrNull()
                }?.takeIf { it > 0L }
                is Float -> when (raw) {
                    is Float -> raw
                    is Number -> raw.toFloat()
                    else -> raw.toString().toFloatOrNull()
                }?.takeIf { it > 0f }
                is Double -> when (raw) {
                    is Double -> raw
                    is Number -> raw.toDouble()
                    else -> raw.toString().toDoubleOrNull()
                }?.takeIf { it > 0.0 }
                else -> null
            }
            // The cast is unchecked; for String a non-string raw value is returned as its text.
            if (result != null) return result as R
        }
        // Also reached when the demo is of a type not listed above, such as Boolean.
        throw NotFoundIDException(field)
    }

    /**
     * Catches every Throwable, so JSON errors and conversion errors also return defVal.
     */
    override fun <R : Any> value(field: String, demo: R, defVal: R): R {
        return try {
            value(field, demo)
        } catch (e: Throwable) {
            defVal
        }
    }

    override fun setLoadingModeDefault(mode: Int) {
        // Ignored
    }

    override fun toString() = if (settings.isEmpty()) {
        "$identifier with no data"
    } else {
        "$identifier with $settings"
    }
}
