/*
 * Tests the account store as seen through AccountAccess and AccountVault. An account that is set
 * is read back by capture and by a fresh AccountVault over the same storage. Each write returns a
 * new epoch, and complete must quote the latest one. replaceEncoded refuses malformed documents
 * and unknown schemes, and refuses slh documents whose issuer has no meta-data URL. A caller with
 * a different uid is refused by the provider.
 */
package dev.octopus.ime.account

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBinder

@RunWith(RobolectricTestRunner::class)
class AccountVaultTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The workphone document has no scheme key, yet the first test reads the scheme back as
     * workphone, so a missing scheme comes back as workphone.
     */
    private val workphone = JSONObject().put("sessionId", "s-1").put("phoneSn", "SN9").put("serverUrl", "https://wk.example/workphone/")
        .put("staffId", "42").toString()

    @Test
    fun setAccountIsReadBackThroughAccountAccessAndKeptOnDisk() {
        // The reply to set carries the epoch that the captured lease must repeat.
        val set = AccountAccess.call(app, "set", workphone)
        val lease = requireNotNull(AccountAccess.capture(app))
        assertEquals(set.getString("epoch"), lease.epoch)
        assertEquals(listOf("s-1", "SN9", "https://wk.example/workphone/", "42", "workphone"),
            lease.credential.let { listOf(it.session, it.phone, it.server, it.staff, it.scheme) })
        // A fresh vault over the same file sees the same slot.
        assertEquals("s-1", AccountVault(app).read().account?.session)
    }

    @Test
    fun everyWriteRotatesTheEpochAndCompleteNeedsTheCurrentOne() {
        AccountAccess.call(app, "set", workphone)
        val before = requireNotNull(AccountAccess.epoch(app))
        val cleared = AccountAccess.call(app, "clear")
        assertNotEquals(before, cleared.getString("epoch"))
        // The new epoch is 36 characters of lowercase hex and hyphens, the length of a UUID
        // string.
        assertTrue(cleared.getString("epoch")!!.matches(Regex("[a-f0-9-]{36}")))
        assertFalse(cleared.getBoolean("active"))
        assertNull(AccountAccess.capture(app))
        // complete is accepted only with the epoch from the latest write, so the epoch taken
        // before clear is refused.
        assertFalse(AccountAccess.call(app, "complete", workphone, before).getBoolean("accepted"))
        assertTrue(AccountAccess.call(app, "complete", workphone, cleared.getString("epoch")).getBoolean("accepted"))
    }

    @Test
    fun slhAccountsNeedANamedIssuerAndOthersOutsideTheSchemesAreRefused() {
        val vault = AccountVault(app)
        val missing = JSONObject(workphone).apply { remove("staffId") }.toString()
        // Four documents are refused: a truncated JSON, one missing staffId, one with an unknown
        // key, and one naming a scheme outside the known ones.
        for (encoded in listOf("{", missing, JSONObject(workphone).put("extra", 1).toString(),
            JSONObject(workphone).put("scheme", "other").toString())) {
            assertTrue(runCatching { vault.replaceEncoded(encoded) {} }.isFailure)
        }
        val slh = JSONObject().put("scheme", "slh").put("sessionId", "x").put("issuer", "hq").put("guid", "7")
            .put("enterpriseSn", "E1").put("accountSetId", "3").toString()
        // The slh document fails until the manifest meta-data maps its issuer hq to a server URL.
        assertTrue(runCatching { vault.replaceEncoded(slh) {} }.isFailure)
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!.metaData
            .putString("dev.octopus.ime.SLH_ISSUER.hq", "https://slh.example/")
        val account = requireNotNull(vault.replaceEncoded(slh) {}.account)
        // The account's server comes from that meta-data entry, and its scope subject is customer:
        // followed by the guid, here 7.
        assertEquals(listOf("slh", "https://slh.example/", "customer:7"), listOf(account.scheme, account.server, account.scope["subject"]))
    }

    @Test
    fun theProviderRefusesAnotherApp() {
        AccountAccess.call(app, "set", workphone)
        // Making the binder call appear to come from the next uid gets ACCOUNT_ACCESS_DENIED, and
        // the reset in finally returns later tests to the real uid.
        ShadowBinder.setCallingUid(android.os.Process.myUid() + 1)
        try {
            assertEquals("ACCOUNT_ACCESS_DENIED", runCatching { AccountAccess.call(app, "read") }.exceptionOrNull()?.message)
        } finally {
            ShadowBinder.reset()
        }
    }
}
