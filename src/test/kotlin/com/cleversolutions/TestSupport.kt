package com.cleversolutions

import android.app.Activity
import com.cleversolutions.ads.InitialConfiguration
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.example.ExampleStart
import com.cleversolutions.internal.mediation.MediationManager2
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric

/**
 * Runs the SDK's thread and the main thread, moving the clock on, until the condition holds.
 */
fun waitUntil(message: String = "condition", timeoutMs: Long = 60000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    // The condition is checked before the loopers run, so one that already holds returns at once.
    while (!condition()) {
        // The deadline is checked on each pass, so a stuck condition fails with its message
        // instead of hanging.
        assertTrue("Timed out waiting for $message", System.currentTimeMillis() < end)
        ExampleStart.runLoopers(50)
    }
}

/**
 * Waits until no adapter is still initializing. The adapters live for the whole JVM, and the
 * messages queued on the loopers are dropped between test methods, so one left at state 2 would
 * never load again. Each test class that builds managers calls this in its @After.
 */
fun waitForAdapters() = waitUntil("adapters to initialize") {
    // A state of 2 marks an adapter that is still initializing.
    MediationManager2.getAdapters().values.none { it.state == 2 }
}

/**
 * setup() runs the activity through create, start and resume, so it is ready to host ads.
 */
fun startActivity(): Activity = Robolectric.buildActivity(Activity::class.java).setup().get()

/**
 * Initializes a manager as an app does, and waits for its init listener.
 */
fun initManager(
    activity: Activity,
    build: CAS.ManagerBuilder.() -> CAS.ManagerBuilder = { withTestAdMode(true) }
): Pair<MediationManager, InitialConfiguration> {
    var result: InitialConfiguration? = null
    // The completion listener is set after the caller's block is applied.
    val manager = CAS.buildManager().build().withCompletionListener { result = it }.initialize(activity)
    waitUntil("initialization") { result != null }
    // The wait above guarantees that result is set.
    return manager to result!!
}
