/*
 * Checks that a device whose ANDROID_ID is in CAS.settings.testDeviceIDs is put into test ad mode
 * even when the builder turns test mode off, and that both the reason and the test-mode completion
 * are logged.
 */
package com.cleversolutions

import android.provider.Settings
import com.cleversolutions.ads.android.CAS
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class TestDeviceTest {

    @Test
    fun listedDeviceRunsInTestAdMode() {
        val activity = startActivity()
        Settings.Secure.putString(activity.contentResolver, Settings.Secure.ANDROID_ID, "device-7")
        // The list holds an extra ID, so the match must find this device among several entries.
        CAS.settings.testDeviceIDs = setOf("other", "device-7")
        try {
            val (manager, result) = initManager(activity) { withTestAdMode(false) }
            assertNull(result.error)
            assertTrue(manager.isDemoAdMode)
            assertNotNull(manager.lastPageAdContent)
            val log = ShadowLog.getLogsForTag("CAS").map { it.msg }
            assertTrue(log.contains("Test ads mode is activated because your device is listed for testing."))
            assertTrue(log.any { it.startsWith("Initialization complete in TEST AD MODE") })
        } finally {
            // The list is process-wide, so it is emptied to keep other tests out of test mode.
            CAS.settings.testDeviceIDs = emptySet()
        }
    }
}
