package com.cleversolutions.example

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import com.cleversolutions.ads.testsuit.CASTestActivity
import com.cleversolutions.basement.CASHandler
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowSystemClock
import java.io.File
import java.time.Duration

/**
 * The host's part, under Robolectric: starts the example, then the debugger it opens, prints the
 * SDK's log and saves the debugger screen to target/debugger.png.
 * Run: mvn -q -B test -Dtest=ExampleStart
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class ExampleStart {

    @Test
    fun start() {
        // Sends Android log output, the SDK's included, to standard output so the test prints it.
        ShadowLog.stream = System.out
        val debugger = openDebugger()
        // Runs both loopers through 3000 simulated milliseconds so posted work is done before the
        // screen is drawn.
        runLoopers(3000)
        val root = debugger.window.decorView
        // Takes the decor view's laid-out size; a zero width or height would make createBitmap
        // throw.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target/debugger.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Debugger screen saved to ${file.absolutePath}")
    }

    companion object {
        /** The example under the debugger, kept as the system keeps its back stack. */
        private var host: ExampleActivity? = null

        /**
         * Starts the example and the debugger it opens, as the system would.
         */
        internal fun openDebugger(): CASTestActivity {
            val host = Robolectric.buildActivity(ExampleActivity::class.java).setup().get()
            this.host = host
            var intent = shadowOf(host).nextStartedActivity
            // Polls for up to 10 seconds of real time, advancing 50 simulated milliseconds a
            // round, since the debugger opens only from the completion listener.
            val end = System.currentTimeMillis() + 10000
            while (intent == null && System.currentTimeMillis() < end) {
                runLoopers(50)
                intent = shadowOf(host).nextStartedActivity
            }
            assertNotNull("The example opened no debugger", intent)
            return Robolectric.buildActivity(CASTestActivity::class.java, intent).setup().get()
        }

        /**
         * Runs the SDK's thread and the main thread while the given milliseconds pass.
         */
        fun runLoopers(millis: Long) {
            // Each 50 ms step drains both queues, then advances the clock so delayed posts come
            // due; the short sleep lets other threads run.
            for (step in 0 until millis step 50) {
                shadowOf(CASHandler.looper).idle()
                shadowOf(Looper.getMainLooper()).idle()
                ShadowSystemClock.advanceBy(Duration.ofMillis(50))
                Thread.sleep(1)
            }
            // A last drain runs the work that came due on the final clock advance.
            shadowOf(CASHandler.looper).idle()
            shadowOf(Looper.getMainLooper()).idle()
        }
    }
}
