package com.cleversolutions.internal.mediation

import android.util.Log
import com.cleversolutions.ads.AdNetwork
import com.cleversolutions.ads.mediation.MediationAdapter

/**
 * Finds a network's adapter in the app: the class com.cleversolutions.adapters.<net>Adapter.
 */
internal class AdapterBuilder private constructor(private val net: String) {

    /**
     * Looked up once per builder. A missing class gives null rather than an exception.
     */
    private val adapterClass: Class<*>? = try {
        Class.forName("com.cleversolutions.adapters.${net}Adapter")
    } catch (e: Throwable) {
        null
    }

    /** The adapter is missing or not usable. */
    val hasExceptions: Boolean
        get() = adapterClass == null || !MediationAdapter::class.java.isAssignableFrom(adapterClass)

    /** No adapter of this build serves demo ads only. */
    val isDemo: Boolean
        get() = false

    fun build(): MediationAdapter? {
        return try {
            // Needs a public no-argument constructor. A class that is no MediationAdapter gives
            // null.
            adapterClass?.getConstructor()?.newInstance() as? MediationAdapter
        } catch (e: Throwable) {
            Log.e("CAS", "Create [$net] adapter failed: $e")
            null
        }
    }

    companion object {
        /**
         * Each call makes a new builder and repeats the class lookup.
         */
        operator fun get(net: String) = AdapterBuilder(net)

        fun getNetName(net: String): String? = net.takeIf { it in AdNetwork.values() }
    }
}
