/*
 * Checks ExtensionRegistry.discover against the app's manifest. The four descriptors load in a
 * fixed order with their actions, insert mapping, result contract and backend. A meta-data entry
 * pointing at a non-descriptor XML is skipped without losing the others. ExtensionDescriptor.parse
 * is also called directly with a minimal manifest to show what it refuses. The last tests cover
 * revocation through ExtensionContentChanges and the unavailable reason that ExtensionManagement
 * reports with and without an account.
 */
package dev.octopus.ime.extension

import dev.octopus.ime.R
import dev.octopus.ime.account.AccountAccess
import dev.octopus.ime.extension.api.ExtensionContentChanges
import dev.octopus.ime.interop.KeyboardControlApi
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ExtensionRegistryTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun theAppDescriptorsLoadInOrderWithTheValuesTheirExtensionsExpect() {
        val registry = ExtensionRegistry.discover(app)
        assertEquals(listOf("commerce.product", "commerce.customer", "slh.product", "quick.phrases"), registry.descriptors.map { it.id })
        // This destructuring relies on the order asserted just above.
        val (product, customer, slh, phrases) = registry.descriptors
        assertEquals("prepareInsert", product.insertAction)
        assertEquals("productId", product.insertMapping?.idParam)
        assertEquals(mapOf("search" to "search", "more" to "more"), product.actions)
        // The product result contract pages its more layer 15 at a time.
        assertEquals(15, product.resultContract?.layer("more")?.paging?.size)
        assertEquals("workphone", product.backend?.scheme)
        assertEquals("slh" to "dev.octopus.ime.extension.commerce.backend.slh.SlhProductBackend", slh.backend?.let { it.scheme to it.className })
        assertEquals("customerOrdersMore", customer.actions["ordersMore"])
        assertEquals(listOf("customers", "customer", "orders"), customer.resultContract?.layers?.map { it.id })
        assertTrue(phrases.localInsert && phrases.needsAccount && !phrases.needsBroker && !phrases.usesDraft)
    }

    @Test
    fun aDescriptorBreakingTheFormatIsRefusedWhileTheOthersLoad() {
        // An <input-method> document under an extension key is not a descriptor.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!.metaData
            .putInt(ExtensionRegistry.PREFIX + "broken.one", R.xml.octopus_input_method)
        assertEquals(listOf("commerce.product", "commerce.customer", "slh.product", "quick.phrases"), ExtensionRegistry.discover(app).descriptors.map { it.id })
    }

    @Test
    fun descriptorRulesRejectWhatTheFormatForbids() {
        // base parses on its own, and each case below adds one thing to it.
        val base = mapOf("title" to "T", "icon" to "search", "class" to "a.B")
        fun parse(manifest: Map<String, String>, actions: List<Pair<String, String>> = emptyList(), routes: List<Pair<String, String>> = emptyList()) =
            runCatching { ExtensionDescriptor.parse("x.y", manifest, actions, routes, null, emptyList(), emptyList()) }
        assertTrue(parse(base).isSuccess)
        // A key outside the format, such as colour, is refused.
        assertTrue(parse(base + ("colour" to "red")).isFailure)
        // usesDraft does not accept the value yes.
        assertTrue(parse(base + ("usesDraft" to "yes")).isFailure)
        // A scheme without a backend class is refused.
        assertTrue(parse(base + ("scheme" to "workphone")).isFailure)
        // Routes are refused both without a backend and, with a backend and the workphone scheme,
        // for the value /api.
        assertTrue(parse(base, routes = listOf("context" to "api/context")).isFailure)
        assertTrue(parse(base + ("backend" to "a.C") + ("scheme" to "workphone"), routes = listOf("context" to "/api")).isFailure)
        // Two actions mapped to the same name x are refused.
        assertTrue(parse(base, actions = listOf("a" to "x", "b" to "x")).isFailure)
        // An insertAction alone, with no insert mapping, is refused.
        assertTrue(parse(base + ("insertAction" to "prepareInsert")).isFailure)
    }

    @Test
    fun revokeThroughThePermissionsProviderReturnsTheSavedRevision() {
        // revoke returns a positive revision that grows with each call, and throws for an id that
        // is not registered.
        val first = ExtensionContentChanges.revoke(app, "quick.phrases")
        assertTrue(first > 0)
        assertTrue(ExtensionContentChanges.revoke(app, "commerce.product") > first)
        assertTrue(runCatching { ExtensionContentChanges.revoke(app, "not.registered") }.isFailure)
    }

    @Test
    fun extensionsAskForALoginWhileNoAccountIsSet() {
        // All four entries, quick phrases included, report LOGIN_REQUIRED while no account is
        // stored.
        assertEquals(List(4) { "LOGIN_REQUIRED" }, ExtensionManagement.get(app).entries.map { it.unavailableReason })
        AccountAccess.call(app, "set", JSONObject().put("sessionId", "s").put("phoneSn", "p").put("serverUrl", "https://w.example/")
            .put("staffId", "1").toString())
        // The SLH lookup needs an account of its own scheme.
        assertEquals(listOf(null, null, "ACCOUNT_SCHEME_MISMATCH", null), ExtensionManagement.get(app).entries.map { it.unavailableReason })
        // clearAccount through KeyboardControlApi removes the account, so every entry asks for a
        // login again.
        KeyboardControlApi(app).invoke("clearAccount")
        assertEquals(List(4) { "LOGIN_REQUIRED" }, ExtensionManagement.get(app).entries.map { it.unavailableReason })
    }
}
