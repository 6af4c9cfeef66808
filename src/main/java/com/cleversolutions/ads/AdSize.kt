package com.cleversolutions.ads

import android.content.Context

/**
 * Banner size in dp. Adaptive and inline sizes differ from a fixed one of the same width and height.
 */
class AdSize private constructor(val width: Int, val height: Int, private val mode: Int) {

    val isAdaptive: Boolean
        get() = mode == 1

    val isInline: Boolean
        get() = mode == 2

    /**
     * The mode is part of equality, so an adaptive 728 x 90 size differs from LEADERBOARD.
     */
    override fun equals(other: Any?): Boolean {
        return other is AdSize && width == other.width && height == other.height && mode == other.mode
    }

    /**
     * Agrees with equals: BANNER hashes to (320 * 31 + 50) * 31 + 0 = 309070.
     */
    override fun hashCode(): Int = (width * 31 + height) * 31 + mode

    /**
     * The mode is left out, so equal strings do not mean equal sizes.
     */
    override fun toString(): String = "($width, $height)"

    companion object {
        @JvmField
        val BANNER = AdSize(320, 50, 0)

        @JvmField
        val LEADERBOARD = AdSize(728, 90, 0)

        @JvmField
        val MEDIUM_RECTANGLE = AdSize(300, 250, 0)

        /**
         * Full screen width; 90 dp high where a leaderboard fits, else 50 dp.
         */
        @JvmStatic
        fun getAdaptiveBannerInScreen(context: Context): AdSize {
            val width = context.resources.configuration.screenWidthDp
            // Example: a 360 dp wide screen gives (360, 50); an 800 dp one gives (800, 90).
            return AdSize(width, if (width >= LEADERBOARD.width) 90 else 50, 1)
        }

        /**
         * Leaderboard on screens wide enough for it, else the standard banner.
         */
        @JvmStatic
        fun getSmartBanner(context: Context): AdSize {
            return if (context.resources.configuration.screenWidthDp >= LEADERBOARD.width) LEADERBOARD
            else BANNER
        }

        @JvmStatic
        fun getInlineBanner(width: Int, maxHeight: Int): AdSize = AdSize(width, maxHeight, 2)
    }
}
