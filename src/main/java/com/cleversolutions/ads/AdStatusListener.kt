/*
 * Single-method listener handed one ad unit's status handler; usable as a lambda.
 */
package com.cleversolutions.ads

fun interface AdStatusListener {
    fun onAdStatusChanged(status: AdStatusHandler)
}
