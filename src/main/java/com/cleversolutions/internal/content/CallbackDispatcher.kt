/*
 * Delivers one AdCallback event on the main handler, chosen by an integer code with an optional
 * argument set in dispatch. Codes 0, 1, 2, 3 and 5 each map to a single callback. Codes 4 and 6
 * are compound: 4 sends show-failed then closed, and 6 sends complete then closed. Exceptions
 * thrown by the user callback are logged and not rethrown.
 */
package com.cleversolutions.internal.content

import android.util.Log
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.basement.CASHandler

internal class CallbackDispatcher(private val callback: AdCallback?) : Runnable {

    private var code = -1
    private var argument: Any = Unit

    override fun run() {
        val callback = this.callback
        if (callback != null) {
            invoke(callback, code, argument)
        }
    }

    /**
     * Use a new instance for each event. code and argument are stored on the object and read when
     * run executes, so reusing an instance before it runs would overwrite the pending event.
     */
    fun dispatch(code: Int, argument: Any) {
        this.code = code
        this.argument = argument
        // With no callback, nothing is posted.
        if (callback != null) {
            CASHandler.main(this)
        }
    }

    private fun invoke(callback: AdCallback, code: Int, argument: Any?) {
        try {
            when (code) {
                0 -> callback.onClicked()
                1 -> callback.onComplete()
                2 -> callback.onClosed()
                // Code 3 needs a String argument. Any other type throws ClassCastException, which
                // is caught and logged below.
                3 -> callback.onShowFailed(argument as String)
                4 -> {
                    invoke(callback, 3, argument)
                    invoke(callback, 2, argument)
                }
                5 -> callback.onShown(argument as AdStatusHandler)
                6 -> {
                    invoke(callback, 1, argument)
                    invoke(callback, 2, argument)
                }
            }
        } catch (th: Throwable) {
            Log.e("CAS", "Catch Callback: $code:" + th.javaClass.name, th)
        }
    }
}
