/*
 * Runs a paged product keyword search against an SLH provider and keeps the keyword, page, total
 * and caller identity between calls. A "search" action resets that state and fetches page 1. A
 * "more" action must echo the tokens from the previous reply and fetches the next page. Identity
 * fields, request id, page number and total are all checked before state advances, so a rejected
 * page leaves the paging state unchanged.
 */
package dev.octopus.ime.extension.commerce.backend.slh

import dev.octopus.ime.extension.api.ExtensionBackend
import dev.octopus.ime.extension.api.ExtensionBackendApi
import dev.octopus.ime.extension.api.ExtensionBackendFailure
import org.json.JSONObject
import java.util.UUID

class SlhProductBackend : ExtensionBackend() {
    /**
     * The scope token is created on a search's first accepted page and then kept. The result token
     * is renewed on every page, so only the latest reply's tokens allow "more".
     */
    private var scope: String? = null
    private var result: String? = null
    private var keyword: String? = null
    private var page = 0
    private var total = 0L
    private var more = false
    /**
     * JSON text of the identity used for the last accepted page.
     */
    private var context: String? = null

    override fun request(action: String, params: JSONObject, api: ExtensionBackendApi): JSONObject = try {
        if (action == "search") {
            SlhProductContract.keys(params, setOf("keyword"))
            val value = params.opt("keyword")
            // The 128 limit counts code points before trimming.
            requireWire(value is String && value.codePointCount(0, value.length) <= 128)
            scope = null
            result = null
            context = null
            keyword = (value as String).trim()
            page = 0
            total = 0L
            more = false
        } else {
            requireWire(action == "more")
            SlhProductContract.keys(params, setOf("scopeToken", "resultToken"))
            // After a new "search", both tokens are null until a page is accepted, so an early
            // "more" fails here.
            if (scope == null || result == null || params.opt("scopeToken") != scope || params.opt("resultToken") != result) fail("LOOKUP_SCOPE_CHANGED")
            requireWire(more && page < 1000000)
        }
        val identity = api.call("context", JSONObject())
        requireWire(identity.opt("providerType") == "SLH")
        // Only a "more" reaches this with context set. The account fields must match those of the
        // previous page.
        context?.let { previous ->
            val old = JSONObject(previous)
            if (listOf("subject", "enterpriseSn", "accountSetId").any { old.opt(it) != identity.opt(it) }) {
                fail("LOOKUP_SCOPE_CHANGED")
            }
        }
        val next = page + 1
        val request = JSONObject().put("keyword", checkNotNull(keyword)).put("pageNo", next)
            .put("requestId", UUID.randomUUID().toString())
        listOf("subject", "enterpriseSn", "accountSetId").forEach {
            requireWire(identity.opt(it) is String && identity.getString(it).isNotEmpty())
            request.put(it, identity.get(it))
        }
        val data = api.call("search", request)
        // The provider must echo the identity it was given, plus the providerType from context.
        if (listOf("subject", "enterpriseSn", "accountSetId", "providerType").any { data.opt(it) != identity.opt(it) }) {
            fail("LOOKUP_SCOPE_CHANGED")
        }
        requireWire(data.opt("requestId") == request.opt("requestId"))
        validatePage(data, next)
        // The total must stay fixed across one search. For example, a total of 40 on page 1 and 41
        // on page 2 fails.
        if (page != 0 && SlhProductContract.integer(data.opt("total")) != total) fail("LOOKUP_RESULTS_CHANGED")
        page = next
        total = SlhProductContract.integer(data.opt("total"))
        more = data.getBoolean("hasMore")
        context = identity.toString()
        if (scope == null) scope = UUID.randomUUID().toString()
        result = UUID.randomUUID().toString()
        JSONObject()
            .put("status", "OK")
            .put("scopeToken", scope)
            .put("resultToken", result)
            .put("data", JSONObject().apply {
                // Only these provider fields are passed on to the caller.
                listOf("providerType", "accountSetId", "pageNo", "total", "hasMore", "items")
                    .forEach { put(it, data.get(it)) }
            })
    } catch (failure: SlhContractFailure) {
        throw ExtensionBackendFailure(failure.code)
    }

    private fun requireWire(value: Boolean) = SlhProductContract.requireWire(value)

    /**
     * This throws ExtensionBackendFailure directly, so the catch for SlhContractFailure does not
     * handle it.
     */
    private fun fail(status: String): Nothing {
        throw ExtensionBackendFailure(status)
    }

    companion object {
        // Checks a search page against the requested page number and its own paging fields.
        internal fun validatePage(data: JSONObject, expected: Int) {
            val pageNo = SlhProductContract.integer(data.opt("pageNo"))
            val pageTotal = SlhProductContract.integer(data.opt("total"))
            val items = SlhProductContract.array(data.opt("items"))
            val hasMore = data.opt("hasMore")
            // hasMore must match pageNo * 15 < total. For example, page 2 with a total of 31 needs
            // true, and with a total of 30 needs false. An empty page cannot claim more.
            SlhProductContract.requireWire(
                pageNo == expected.toLong() && pageNo in 1L..1000000L &&
                    pageTotal >= 0L && items.length() <= 15 &&
                    pageTotal >= items.length() && hasMore is Boolean &&
                    hasMore == (pageNo * 15 < pageTotal) &&
                    (items.length() != 0 || hasMore != true)
            )
            val identities = HashSet<String>()
            for (index in 0 until items.length()) {
                val item = items.opt(index) as? JSONObject ?: throw SlhContractFailure("LOOKUP_INVALID_RESPONSE")
                // HashSet.add returns false for a styleId already seen on this page, which rejects
                // duplicates.
                SlhProductContract.requireWire(identities.add(SlhProductContract.id(item.opt("styleId"))))
                SlhProductContract.validate(item)
            }
        }
    }
}
