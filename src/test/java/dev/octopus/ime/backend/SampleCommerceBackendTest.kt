package dev.octopus.ime.backend

import dev.octopus.ime.extension.BrokerChannel
import dev.octopus.ime.extension.CoreResultStore
import dev.octopus.ime.extension.ExtensionInsertHandoff
import dev.octopus.ime.extension.ExtensionLease
import dev.octopus.ime.extension.ExtensionRegistry
import dev.octopus.ime.extension.api.ResultRef
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Demo mode: the descriptors' requests answered by the sample backend and kept by the result store. */
@RunWith(RobolectricTestRunner::class)
class SampleCommerceBackendTest {
    private val app = RuntimeEnvironment.getApplication().also {
        shadowOf(it.packageManager).getInternalMutablePackageInfo(it.packageName).applicationInfo!!.metaData
            .putBoolean("dev.octopus.ime.LOOKUP_MOCK", true)
    }
    private val descriptors = ExtensionRegistry.discover(app).descriptors

    private inner class Session(id: String) {
        val descriptor = descriptors.single { it.id == id }
        val lease = ExtensionLease(id) { true }
        val store = CoreResultStore(lease, descriptor.resultContract)
        val channel = BrokerChannel(lease, SampleBackendTransport(app)) {}

        fun request(action: String, params: JSONObject = JSONObject(), base: ResultRef? = null): Pair<String, ResultRef?> {
            val stamp = base?.let(store::snapshot)
            stamp?.let { params.put("scopeToken", it.scopeToken).put("resultToken", it.resultToken) }
            val prepared = requireNotNull(store.prepareRequest(action, params, base))
            var out: Pair<String, ResultRef?>? = null
            channel.request(descriptor.actions.getValue(action), params, stamp, action) { body, ticket ->
                val reply = store.reply(ticket, action, body, base, prepared)
                out = reply.status to reply.acceptResult()
            }
            return requireNotNull(out)
        }
    }

    @Test
    fun productSearchAnswersTheTypedQueryPageByPageAndAuthorizesInserts() {
        val products = Session("commerce.product")
        val first = requireNotNull(products.request("search", JSONObject().put("keyword", "001")).second)
        assertEquals("00129", products.store.insertionText(first, "129"))
        assertEquals(6, products.store.images(first, "129").size)
        assertNull(products.store.insertionText(first, "151"))
        val second = requireNotNull(products.request("more", base = first).second)
        assertEquals("00151", products.store.insertionText(second, "151"))

        val stamp = requireNotNull(products.store.snapshot(second))
        var answer: JSONObject? = null
        products.channel.request("prepareInsert", products.descriptor.insertMapping!!.request("151", stamp), stamp) { body, _ -> answer = body }
        assertNotNull(ExtensionInsertHandoff.authorize(products.lease, stamp, answer, "00151", { true }, { true }))

        val trousers = requireNotNull(products.request("search", JSONObject().put("keyword", "裤")).second)
        assertEquals("00131", products.store.insertionText(trousers, "131"))
        assertNull(products.store.insertionText(trousers, "129"))
        assertEquals("LOOKUP_UPSTREAM_UNAVAILABLE" to null, products.request("search", JSONObject().put("keyword", "err")))
        assertEquals("LOGIN_REQUIRED" to null, products.request("search", JSONObject().put("keyword", "login")))
    }

    @Test
    fun customerSearchSelectAndOrdersFollowTheSnapshotLayers() {
        val customers = Session("commerce.customer")
        val found = requireNotNull(customers.request("search", JSONObject().put("keyword", "wj")).second)
        val params = JSONObject().put("keyword", "wj").put("customerId", "187")
        val selected = requireNotNull(customers.request("select", JSONObject(params.toString()), found).second)
        // This customer's first order request fails; the retry answers.
        assertEquals("LOOKUP_UPSTREAM_UNAVAILABLE", customers.request("orders", JSONObject(params.toString()), selected).first)
        assertNotNull(customers.request("orders", JSONObject(params.toString()), selected).second)
    }
}
