package com.cleversolutions.ads

/**
 * The app's own ad, shown when no network has an ad. [destinationURL] opens on a click.
 */
class LastPageAdContent(
    val headline: String,
    val adText: String,
    val destinationURL: String
)
