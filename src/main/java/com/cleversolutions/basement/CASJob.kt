package com.cleversolutions.basement

import android.os.Handler

/**
 * A task posted to a handler; [cancel] takes it off the queue if it has not run yet.
 */
class CASJob internal constructor(private val handler: Handler, private val action: Runnable) : Runnable {

    override fun run() {
        action.run()
    }

    fun cancel() {
        handler.removeCallbacks(this)
    }
}
