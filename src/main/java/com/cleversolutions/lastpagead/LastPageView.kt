/*
 * Builds a white, centred, vertical layout holding the headline, the ad text and an Open button. A
 * tap on Open reports a click to the given agent, then tries to open the destination URL.
 */
package com.cleversolutions.lastpagead

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.view.Gravity
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.cleversolutions.ads.LastPageAdContent
import com.cleversolutions.ads.mediation.MediationAgent

/**
 * The last page ad: its headline, its text and a button that opens its destination URL.
 */
internal fun createLastPageView(context: Context, content: LastPageAdContent, agent: MediationAgent): LinearLayout {
    return LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER
        setBackgroundColor(Color.WHITE)
        addView(TextView(context).apply {
            text = content.headline
            textSize = 18f
            setTextColor(Color.BLACK)
        })
        addView(TextView(context).apply {
            text = content.adText
            setTextColor(Color.DKGRAY)
        })
        addView(Button(context).apply {
            text = "Open"
            setOnClickListener {
                agent.onAdClicked()
                try {
                    // FLAG_ACTIVITY_NEW_TASK lets the activity start even when the context is not
                    // an Activity.
                    context.startActivity(
                        Intent(Intent.ACTION_VIEW, Uri.parse(content.destinationURL))
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    )
                } catch (e: Throwable) {
                    // A failed start, such as no app that handles the URL, is logged as a warning
                    // on the agent and not thrown. The click has already been reported by then.
                    agent.warning("Open ${content.destinationURL} failed: $e")
                }
            }
        })
    }
}
