/*
 * A single test checks that RnIdentityCoreBarrier.revokeAll returns null when its callback refuses
 * and changes no revision. When the callback accepts, it revokes each extension's sessions in id
 * order, numbering revisions 1 to 4.
 */
package com.sylabex.keyboardidentity

import dev.octopus.ime.OctopusKeyboard
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RnIdentityCoreBarrierTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun revokesEveryExtensionsSessionsInIdOrder() {
        // The refused call leaves the revision at 0, which is why the accepted call below starts
        // numbering at 1.
        assertNull(RnIdentityCoreBarrier.revokeAll(app) { false })
        val revoked = RnIdentityCoreBarrier.revokeAll(app) { true }
        assertEquals(mapOf("commerce.customer" to 1L, "commerce.product" to 2L, "quick.phrases" to 3L, "slh.product" to 4L), revoked)
        assertEquals(4L, OctopusKeyboard.getExtensions(app).revision)
    }
}
