/*
 * Writes warnings with their stack trace under the CAS log tag.
 */
package com.cleversolutions.internal

import android.util.Log

internal object InternalLog {
    fun log(message: String, th: Throwable?) {
        Log.w("CAS", message, th)
    }
}
