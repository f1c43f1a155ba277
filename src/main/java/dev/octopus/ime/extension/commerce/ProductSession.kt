/*
 * Runs a paged product lookup as a small state machine. prepare issues a request and marks the
 * state loading; the caller sends it and reports back through applySuccess or applyFailure. Only
 * the most recently issued request, matched by owner, epoch and the pending reference, may change
 * state. decode validates each page and merges follow-up pages into earlier ones, while cancel and
 * reset raise the epoch so late responses are dropped.
 */
package dev.octopus.ime.extension.commerce

import dev.octopus.ime.ui.LookupPanel
import dev.octopus.ime.ui.LookupProductPresentation
import org.json.JSONObject
import java.util.Collections

/**
 * When mockAccountLabel is non-null, it replaces the label built from the account set id in every
 * decoded state.
 */
class ProductSession(
    private val mockAccountLabel: String? = null,
) {
    enum class Action { SEARCH, MORE }

    interface Request {
        val action: Action
        val params: JSONObject
    }

    data class State(
        val products: List<LookupPanel.Product> = emptyList(),
        val loading: Boolean = false,
        val errorCode: String? = null,
        val searched: Boolean = false,
        val accountLabel: String = "待确认",
        val accountSetId: String? = null,
        val page: Int = 0,
        val total: Long = 0,
        val more: Boolean = false,
    )

    private val owner = Any()
    /**
     * Raised by every issued request and by cancel, so any older request stops matching in
     * current.
     */
    private var epoch = 0L
    private var query = ""
    private var pending: IssuedRequest? = null
    var state: State = State()
        private set

    /**
     * SEARCH returns null for a null, blank or over-128-code-point query; otherwise it keeps the
     * trimmed query and clears state. MORE is refused while loading, before a search, when no
     * pages remain, or at the page cap.
     */
    fun prepare(action: Action, query: String? = null): Request? {
        when (action) {
            Action.SEARCH -> {
                val input = query?.trim() ?: return null
                if (input.isEmpty() || input.codePointCount(0, input.length) > 128) return null
                this.query = input
                state = State()
            }
            Action.MORE -> if (state.loading || !state.searched || !state.more || state.page >= 1_000_000) return null
        }
        epoch += 1
        val params = JSONObject()
        // MORE sends no params; decode works out the page it expects from state instead.
        if (action == Action.SEARCH) params.put("keyword", this.query)
        return IssuedRequest(owner, epoch, action, params.toString()).also {
            pending = it
            state = state.copy(
                loading = true,
                errorCode = null,
            )
        }
    }

    /**
     * Returns false and leaves state alone for a stale request. A decode error replaces state with
     * an empty one carrying the error code. The request is checked again after acceptResult runs,
     * so a cancel or new prepare made inside that callback discards the result.
     */
    fun applySuccess(request: Request, data: JSONObject, acceptResult: () -> Boolean = { true }): Boolean {
        val current = current(request) ?: return false
        val next = try {
            decode(current, data)
        } catch (error: Exception) {
            if (current(request) !== current) return false
            pending = null
            state = State(errorCode = (error as? InvalidPayload)?.code ?: INVALID_RESPONSE)
            return false
        }
        if (!acceptResult() || current(request) !== current) return false
        pending = null
        state = next
        return true
    }

    fun applyFailure(request: Request, status: String?): Boolean {
        current(request) ?: return false
        pending = null
        // A null or unrecognised status is reported as UNAVAILABLE.
        val status = status?.takeIf(KNOWN_ERRORS::contains) ?: UNAVAILABLE
        // Revoking errors drop products and account; other errors keep loaded pages so MORE can be
        // retried.
        state = if (status in REVOKING_ERRORS) {
            State(errorCode = status)
        } else {
            state.copy(
                loading = false,
                errorCode = status,
            )
        }
        return true
    }

    fun cancel() {
        epoch += 1
        pending = null
        state = state.copy(loading = false)
    }

    fun reset() {
        cancel()
        query = ""
        state = State()
    }

    private fun current(request: Request): IssuedRequest? {
        val issued = request as? IssuedRequest ?: return null
        return if (issued.owner === owner && issued.epoch == epoch && pending === issued) issued else null
    }

    /**
     * A failed require throws IllegalArgumentException, which applySuccess reports as
     * INVALID_RESPONSE.
     */
    private fun decode(request: IssuedRequest, data: JSONObject): State {
        require(data["providerType"] == "SLH")
        val accountSetId = data["accountSetId"]
        require(accountSetId is String)
        if (request.action == Action.MORE) require(accountSetId == state.accountSetId)

        val page = data.integer("pageNo")
        val total = data.integer("total")
        // pageNo must be one past the stored page; after SEARCH the state was reset to page 0, so
        // 1 is expected.
        require(page == state.page.toLong() + 1 && page in 1..1_000_000 && total >= 0)
        // RESULTS_CHANGED is a revoking error, so a total that shifts mid-paging clears the list.
        if (request.action == Action.MORE && total != state.total) {
            throw InvalidPayload(RESULTS_CHANGED)
        }

        val items = data.getJSONArray("items")
        require(items.length() <= 15 && items.length() <= total)
        val decoded = List(items.length()) { index ->
            LookupProductPresentation.decode(items.getJSONObject(index)).frozen()
        }
        require(decoded.map { it.id }.distinct().size == decoded.size)
        require(data.opt("hasMore") is Boolean)
        val more = data.getBoolean("hasMore")
        // With 15 per page, page 2 and total 31 give 30 < 31, so hasMore must be true; total 30
        // requires false.
        require(more == (15 * page < total) && (decoded.isNotEmpty() || !more))

        val products = if (request.action == Action.MORE) {
            val merged = LinkedHashMap<String, LookupPanel.Product>()
            state.products.associateByTo(merged) { it.id }
            // A repeated id replaces the earlier product but keeps its original position, because
            // LinkedHashMap preserves insertion order on overwrite.
            decoded.forEach { product -> merged[product.id] = product }
            merged.values.toList()
        } else {
            decoded
        }
        return State(
            products = products.immutable(),
            searched = true,
            accountLabel = mockAccountLabel ?: "商陆花账套 $accountSetId",
            accountSetId = accountSetId,
            page = page.toInt(),
            total = total,
            more = more,
        )
    }

    /**
     * Only Int or Long values pass, so doubles and numeric strings are rejected.
     */
    private fun JSONObject.integer(name: String): Long {
        val value = get(name)
        require(value is Int || value is Long)
        return (value as Number).toLong()
    }

    /**
     * Copies the nested lists into unmodifiable ones, so a State holds no lists that can still
     * change.
     */
    private fun LookupPanel.Product.frozen(): LookupPanel.Product = copy(
        details = details.immutable(),
        variants = variants.immutable(),
        inventoryPoints = inventoryPoints.map { point -> point.copy(variants = point.variants.immutable()) }.immutable(),
        images = images.immutable(),
    )

    private fun <T> List<T>.immutable(): List<T> = Collections.unmodifiableList(toList())

    private class IssuedRequest(
        val owner: Any,
        val epoch: Long,
        override val action: Action,
        private val encodedParams: String,
    ) : Request {
        // Each read parses a fresh JSONObject, so edits to a returned object do not carry over to
        // later reads.
        override val params: JSONObject
            get() = JSONObject(encodedParams)
    }

    /**
     * Carries its own error code through applySuccess instead of INVALID_RESPONSE.
     */
    private class InvalidPayload(val code: String) : IllegalArgumentException()

    private companion object {
        const val INVALID_RESPONSE = "LOOKUP_INVALID_RESPONSE"
        const val RESULTS_CHANGED = "LOOKUP_RESULTS_CHANGED"
        const val UNAVAILABLE = "LOOKUP_UPSTREAM_UNAVAILABLE"

        val REVOKING_ERRORS = setOf(
            "LOGIN_REQUIRED",
            "LOOKUP_SESSION_INVALID",
            "LOOKUP_ACCESS_DENIED",
            "LOOKUP_IDENTITY_UNAVAILABLE",
            "LOOKUP_SCOPE_CHANGED",
            RESULTS_CHANGED,
        )
        /**
         * Any status outside this set is reported as UNAVAILABLE by applyFailure.
         */
        val KNOWN_ERRORS = REVOKING_ERRORS + setOf(
            INVALID_RESPONSE,
            UNAVAILABLE,
            "LOOKUP_QUERY_TOO_BROAD",
            "LOOKUP_REQUEST_INVALID",
        )
    }
}
