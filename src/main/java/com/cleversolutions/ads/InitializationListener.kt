/*
 * Single-method listener handed a manager's initialization result; usable as a lambda.
 */
package com.cleversolutions.ads

fun interface InitializationListener {
    fun onCASInitialized(config: InitialConfiguration)
}
