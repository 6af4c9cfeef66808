package com.cleversolutions.example

import android.app.Activity
import android.os.Bundle
import android.widget.TextView
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.testsuit.CASTestActivity

/**
 * A host app: initializes a manager in test ad mode and opens the debugger once it is ready.
 */
class ExampleActivity : Activity() {
    /** The manager this app keeps; the SDK and the debugger hold it weakly. */
    lateinit var manager: MediationManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A plain text view shows until the debugger opens.
        setContentView(TextView(this).apply { text = "Initializing ads" })
        manager = CAS.buildManager()
            .withTestAdMode(true)
            .withCompletionListener {
                // The debugger opens only on a successful initialization; on an error the app
                // stays on the placeholder text.
                if (it.error == null) CASTestActivity.openDebugger(this, it.manager)
            }
            .initialize(this)
    }
}
