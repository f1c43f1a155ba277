/*
 * Checks under Robolectric that preparing a share deletes a share file older than
 * LookupShareProvider.TTL from the provider's directory and keeps one written just now.
 */
package dev.octopus.ime.ui

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class LookupImageShareTest {
    @Test
    fun preparingAShareRemovesExpiredFiles() {
        val app = RuntimeEnvironment.getApplication()
        val directory = LookupShareProvider.directory(app)
        val expired = File(directory, "0123456789abcdef0123456789abcdef.jpg").apply { writeBytes(byteArrayOf(1)) }
        // Backdating by the TTL plus a minute puts the file clearly past expiry, so the result
        // does not hinge on how the exact boundary is compared.
        expired.setLastModified(System.currentTimeMillis() - LookupShareProvider.TTL - 60_000)
        val fresh = File(directory, "fedcba9876543210fedcba9876543210.jpg").apply { writeBytes(byteArrayOf(1)) }
        LookupImageShare(app) { true }.prepare(listOf(LookupPanel.Image(null, null, null))) {}
        assertFalse(expired.exists())
        assertTrue(fresh.exists())
    }
}
