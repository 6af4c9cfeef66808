/*
 * Describes a network entry of the remote settings: its name, label, level and raw settings text.
 * Typed getters take a demo value and an optional default. readSettings returns the settings as a
 * MediationSettings JSON object.
 */
package com.cleversolutions.ads.mediation

/**
 * A network entry of the remote settings and what its settings hold.
 */
interface MediationInfo {
    val net: String
    val label: String
    val settings: String
    val lvl: Int
    val isDemo: Boolean
    val identifier: String

    fun getInt(field: String, demo: Int, defVal: Int? = null): Int
    fun getLong(field: String, demo: Long, defVal: Long? = null): Long
    fun getString(field: String, demo: String, defVal: String? = null): String
    fun readSettings(): MediationSettings
    fun <R : Any> value(field: String, demo: R): R
    fun <R : Any> value(field: String, demo: R, defVal: R): R
    fun setLoadingModeDefault(mode: Int)
}
