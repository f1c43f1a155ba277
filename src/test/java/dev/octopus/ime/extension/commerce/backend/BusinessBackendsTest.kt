/*
 * Calls the workphone and slh backends directly, without a runtime. ask gives each backend an
 * ExtensionBackendApi whose call goes through one shared BackendClient with the given account.
 * next copies scopeToken and resultToken from a reply into the following request, as paging and
 * selection need. The server starts once in the companion object on a free port, which the
 * credential helpers put into their URLs. Failures are read as the status of the
 * ExtensionBackendFailure thrown, and the refusal test maps each seeded session to one such
 * status.
 */
package dev.octopus.ime.extension.commerce.backend

import com.sylabex.stubserver.BusinessServer
import dev.octopus.ime.account.AccountCredential
import dev.octopus.ime.account.AccountSchemes
import dev.octopus.ime.backend.BackendClient
import dev.octopus.ime.extension.api.ExtensionBackend
import dev.octopus.ime.extension.api.ExtensionBackendApi
import dev.octopus.ime.extension.api.ExtensionBackendFailure
import dev.octopus.ime.extension.commerce.backend.slh.SlhProductBackend
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

// The backends reach the stand-in business server through BackendClient, as DirectBackendTransport
// does with routes named as the actions; names resolve through the hosts file and TLS is trusted
// through the trust store that the build's argLine sets.
class BusinessBackendsTest {
    /**
     * Builds a workphone credential whose URL uses the port BusinessServer was given.
     */
    private fun workphone(session: String, phone: String) =
        AccountCredential(session, phone, "https://wk.vendor.example:$port/workphone/api/workphone/keyboard/workphone/", "")

    /**
     * Builds an slh credential through AccountSchemes.slh, mapping the issuer slh.vendor.example
     * to the server's slh path on the same port.
     */
    private fun slh(session: String, guid: String) = AccountSchemes.slh(
        JSONObject(mapOf("scheme" to "slh", "sessionId" to session, "issuer" to "slh.vendor.example", "guid" to guid,
            "enterpriseSn" to "E100086", "accountSetId" to "20001")),
        mapOf("slh.vendor.example" to "https://slh.vendor.example:$port/slh/"),
    )

    private fun ExtensionBackend.ask(account: AccountCredential, action: String, params: JSONObject) =
        request(action, params, object : ExtensionBackendApi {
            // Whatever backend asks, every call reaches the server through the shared client with
            // this test's account.
            override fun call(action: String, params: JSONObject) = client.call(account, action, params, { true }, {})
        })

    /**
     * Keeps the reply's scopeToken and resultToken and adds the given pairs, so the next request
     * continues from that reply.
     */
    private fun next(reply: JSONObject, vararg pairs: Pair<String, String>) = JSONObject(mapOf(
        "scopeToken" to reply.getString("scopeToken"), "resultToken" to reply.getString("resultToken"), *pairs))

    /**
     * Returns the status of the ExtensionBackendFailure the block throws; any other outcome fails
     * the test.
     */
    private fun failure(block: () -> Unit) = assertThrows(ExtensionBackendFailure::class.java, block).status

    @Test
    fun workphoneProductSearchPagesThroughTheCatalogue() {
        val account = workphone("wp-valid-1001", "WP0001")
        val backend = WorkphoneProductBackend()
        val first = backend.ask(account, "search", JSONObject().put("keyword", ""))
        // The first search and two more requests reach page three.
        val third = backend.ask(account, "more", next(backend.ask(account, "more", next(first))))
        // 36 products at 15 a page leave 6 on page three, with nothing after it: 15 + 15 + 6 = 36.
        assertEquals(listOf(15, 36, true), first.getJSONObject("data").let { listOf(it.getJSONArray("items").length(), it.get("total"), it.get("hasMore")) })
        assertEquals(listOf(6, 3, false), third.getJSONObject("data").let { listOf(it.getJSONArray("items").length(), it.get("pageNo"), it.get("hasMore")) })
    }

    @Test
    fun workphoneCustomerSearchSelectsAndPagesOrders() {
        val account = workphone("wp-valid-1001", "WP0001")
        val backend = WorkphoneCustomerBackend()
        val found = backend.ask(account, "customerSearch", JSONObject().put("keyword", "王丽"))
        val id = found.getJSONObject("data").getJSONArray("items").getJSONObject(0).getString("customerId")
        // The customerId of the first search item goes along with each later step's tokens.
        val selected = backend.ask(account, "customerSelect", next(found, "customerId" to id))
        val orders = backend.ask(account, "customerOrders", next(selected, "customerId" to id))
        val more = backend.ask(account, "customerOrdersMore", next(orders, "customerId" to id)).getJSONObject("data")
        // Seven sales in the year; a cancelled one and an older one stay out.
        assertEquals(listOf(5, 7L, true), orders.getJSONObject("data").let { listOf(it.getJSONArray("items").length(), it.get("total"), it.get("hasMore")) })
        assertEquals("matrix", more.getJSONArray("items").getJSONObject(0).getJSONArray("lines").getJSONObject(0).getString("displayMode"))
        // Digits scan every customer and match mobile endings.
        val phones = backend.ask(account, "customerSearch", JSONObject().put("keyword", "5678")).getJSONObject("data")
        // The keyword 5678 matches three customers by their mobile endings.
        assertEquals(3L, phones.get("total"))
    }

    @Test
    fun slhProductSearchMeetsTheStrictContract() {
        val account = slh("slh-valid-7001", "7001")
        val backend = SlhProductBackend()
        val first = backend.ask(account, "search", JSONObject().put("keyword", ""))
        val second = backend.ask(account, "more", next(first)).getJSONObject("data")
        // The second slh page is full at 15 of 36, and more remain.
        assertEquals(listOf(15, 2, 36, true), listOf(second.getJSONArray("items").length(), second.get("pageNo"), second.get("total"), second.get("hasMore")))
    }

    @Test
    fun refusalsReachTheBackendsAsTheirCodes() {
        val search = JSONObject().put("keyword", "")
        // An expired session and a valid session sent with another phone both come back as
        // LOGIN_REQUIRED.
        assertEquals("LOGIN_REQUIRED", failure { WorkphoneProductBackend().ask(workphone("wp-expired-1002", "WP0002"), "search", search) })
        assertEquals("LOGIN_REQUIRED", failure { WorkphoneProductBackend().ask(workphone("wp-valid-1001", "WP0002"), "search", search) })
        assertEquals("LOOKUP_ACCESS_DENIED", failure { WorkphoneCustomerBackend().ask(workphone("wp-product-1003", "WP0003"), "customerSearch", JSONObject().put("keyword", "王")) })
        assertEquals("LOOKUP_QUERY_TOO_BROAD", failure { WorkphoneCustomerBackend().ask(workphone("wp-large-1004", "WP0004"), "customerSearch", JSONObject().put("keyword", "139")) })
        assertEquals("LOOKUP_SCOPE_CHANGED", failure { WorkphoneProductBackend().ask(workphone("wp-switching-1005", "WP0005"), "search", search) })
        assertEquals("LOOKUP_SESSION_INVALID", failure { SlhProductBackend().ask(slh("slh-expired-7002", "7002"), "search", search) })
        // A valid slh session with a guid other than its own reports a scope change.
        assertEquals("LOOKUP_SCOPE_CHANGED", failure { SlhProductBackend().ask(slh("slh-valid-7001", "7009"), "search", search) })
    }

    companion object {
        /**
         * One server on a free port serves every test of the class, and one client is shared by
         * all calls.
         */
        private val port = BusinessServer.start(0).address.port
        private val client = BackendClient()
    }
}
