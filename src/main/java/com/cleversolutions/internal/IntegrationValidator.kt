/*
 * A Runnable that writes an integration report to the log. For every AdNetwork value it logs
 * whether the adapter is present and what its version check returns, then whether INTERNET and
 * ACCESS_NETWORK_STATE are declared.
 */
package com.cleversolutions.internal

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.util.Log
import com.cleversolutions.ads.AdNetwork
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.internal.mediation.MediationManager2

/**
 * Logs what the app's integration has: the adapters found and missing, and the permissions.
 */
internal class IntegrationValidator(activity: Activity) : Runnable {
    /**
     * Keeps the application context, not the activity.
     */
    private val context = activity.applicationContext

    override fun run() {
        Log.i("CAS", "Integration validation of CAS ${CAS.getSDKVersion()}")
        val adapters = MediationManager2.getAdapters()
        for (net in AdNetwork.values()) {
            val adapter = adapters[net]
            if (adapter == null) {
                Log.w("CAS", "[$net] adapter not found")
            } else {
                val version = try {
                    // A check that throws is logged as a verify-failed line and does not end the
                    // run.
                    adapter.getVersionAndVerify()
                } catch (e: Throwable) {
                    "verify failed: $e"
                }
                Log.i("CAS", "[$net] adapter $version")
            }
        }
        val declared = try {
            context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_PERMISSIONS)
                .requestedPermissions?.toList() ?: emptyList()
        } catch (e: Throwable) {
            // If the package info cannot be read, or it lists no permissions, both permissions are
            // reported missing.
            emptyList()
        }
        for (permission in arrayOf(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE)) {
            if (permission in declared) Log.i("CAS", "Permission $permission declared")
            else Log.e("CAS", "Permission $permission is missing in the manifest")
        }
        Log.i("CAS", "Integration validation complete")
    }
}
