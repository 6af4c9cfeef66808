/*
 * Logs waterfall messages and warnings, and exposes an optional context.
 */
package com.cleversolutions.internal.mediation

import android.content.Context

interface WaterfallLogger {
    val context: Context?
    fun log(message: String, levelDebug: Boolean = false)
    fun logWarning(message: String)
}
