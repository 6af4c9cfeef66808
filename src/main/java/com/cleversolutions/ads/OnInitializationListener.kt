/*
 * Deprecated single-method listener passing a success flag and an optional error message.
 */
package com.cleversolutions.ads

@Deprecated("Use InitializationListener instead.")
fun interface OnInitializationListener {
    fun onInitialization(success: Boolean, error: String?)
}
