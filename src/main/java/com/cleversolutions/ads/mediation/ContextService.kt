package com.cleversolutions.ads.mediation

import android.app.Activity
import android.content.Context

/**
 * Gives the SDK the application context and the current activity.
 */
interface ContextService {
    fun getContext(): Context
    fun getActivityOrNull(): Activity?
}
