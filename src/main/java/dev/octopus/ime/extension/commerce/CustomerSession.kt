/*
 * Tracks a customer lookup flow as an immutable State that is replaced on each step: a keyword
 * search with paged results, the choice of one customer, and paged orders for that customer.
 * Callers get a Request from prepare and send its params. They then report the outcome through
 * applySuccess or applyFailure, which only act when owner, epoch and the pending reference all
 * match. cancel, reset, backToResults and showInfo advance the epoch, so any response still in
 * flight is dropped. Decoders check each response strictly, and any exception they throw becomes
 * an invalid-response error.
 */
package dev.octopus.ime.extension.commerce

import dev.octopus.ime.ui.CustomerPresentation
import java.util.Collections
import org.json.JSONObject

class CustomerSession {
    enum class Action {
        SEARCH,
        MORE,
        SELECT,
        ORDERS,
        ORDERS_MORE,
    }

    interface Request {
        val action: Action
        val params: JSONObject
    }
    /**
     * Params are kept as a string, so each read of params builds a fresh JSONObject, and a caller
     * that changes the returned object cannot alter what was issued.
     */
    private class IssuedRequest(
        val owner: Any,
        val epoch: Long,
        override val action: Action,
        val customerId: String?,
        private val encodedParams: String,
    ) : Request {
        override val params: JSONObject
            get() = JSONObject(encodedParams)
    }

    /**
     * Holds two paged lists: customers, 15 per page, tracked by page, total and more; and the
     * selected customer's orders, 5 per page, tracked by orderPage, orderTotal, orderMore and the
     * date range the server reported.
     */
    data class State(
        val accountSetId: String? = null,
        val customers: List<CustomerPresentation.Customer> = emptyList(),
        val selected: CustomerPresentation.Customer? = null,
        val orders: List<CustomerPresentation.Order> = emptyList(),
        val loading: Boolean = false,
        val errorCode: String? = null,
        val searched: Boolean = false,
        val page: Int = 0,
        val total: Long = 0,
        val more: Boolean = false,
        val ordersTab: Boolean = false,
        val ordersSearched: Boolean = false,
        val orderPage: Int = 0,
        val orderTotal: Long = 0,
        val orderMore: Boolean = false,
        val startDate: String = "",
        val endDate: String = "",
    )

    /**
     * Identity token that ties requests to this instance, so a request made by another session
     * never passes current.
     */
    private val owner = Any()
    // Bumped on every new request or cancel so that older responses are ignored.
    private var epoch = 0L
    /**
     * The last accepted trimmed keyword, sent as "keyword" with every request, including SELECT
     * and ORDERS.
     */
    private var query = ""
    private var pending: IssuedRequest? = null
    var state = State()
        private set

    /**
     * Returns null when the action is not allowed now. Otherwise it updates state, advances the
     * epoch, makes the new request the only pending one and marks the state as loading.
     */
    fun prepare(action: Action, query: String? = null, customerId: String? = null): Request? {
        val requested = when (action) {
            // SELECT accepts only an id found in the current customer list. Orders actions need a
            // selected customer, and any given id must match that customer.
            Action.SELECT -> customerId?.takeIf { id -> state.customers.any { it.id == id } }
            Action.ORDERS, Action.ORDERS_MORE -> state.selected?.id?.takeIf { customerId == null || customerId == it }
            else -> null
        }
        if ((action == Action.SELECT || action == Action.ORDERS || action == Action.ORDERS_MORE) && requested == null)
            return null
        when (action) {
            // Clears earlier orders so that decodeOrders expects page 1 (orderPage 0 plus 1).
            Action.SELECT -> state = withoutOrders(state).copy(ordersTab = false)
            Action.ORDERS -> state = withoutOrders(state).copy(ordersTab = true)
            // Paging is refused while loading, before a first page, when the server reported no
            // more, or at the one-million page cap that the decoders also enforce.
            Action.ORDERS_MORE -> if (state.loading || !state.ordersSearched ||
                !state.orderMore || state.orderPage >= 1_000_000) return null
            Action.SEARCH -> {
                val trimmed = query?.trim() ?: return null
                // Counts code points, so a keyword of 128 emoji passes even though its String
                // length is 256.
                if (trimmed.isEmpty() || trimmed.codePointCount(0, trimmed.length) > 128)
                    return null
                this.query = trimmed
                // A new search drops the results, the selection and the account set id, so the
                // next expected page is 1.
                state = State()
            }
            Action.MORE -> if (state.loading || !state.searched || !state.more ||
                state.selected != null || state.page >= 1_000_000) return null
        }
        epoch++
        val params = JSONObject().put("keyword", this.query)
        requested?.let { params.put("customerId", it) }
        val request = IssuedRequest(owner, epoch, action, requested, params.toString())
        pending = request
        state = state.copy(loading = true, errorCode = null)
        return request
    }

    /**
     * Returns true only when the response decodes and is stored for the still-current request.
     * acceptResult runs after decoding. If it returns false, the state is left unchanged and the
     * request stays pending.
     */
    fun applySuccess(
        request: Request,
        data: JSONObject,
        acceptResult: () -> Boolean = { true },
    ): Boolean {
        val issued = current(request) ?: return false
        val updated = try {
            val accountSetId = data.get("accountSetId") as? String ?: throw IllegalArgumentException()
            // Only SEARCH may switch account sets; every later action must match the account set
            // of the results already shown.
            require(issued.action == Action.SEARCH || accountSetId == state.accountSetId)
            val base = when (issued.action) {
                Action.SELECT -> decodeSelection(issued, data)
                Action.ORDERS, Action.ORDERS_MORE -> decodeOrders(issued, data)
                Action.SEARCH, Action.MORE -> decodeCustomers(issued, data)
            }
            base.copy(accountSetId = accountSetId, loading = false, errorCode = null)
        } catch (error: Exception) {
            if (current(request) !== issued) return false
            pending = null
            state = when (issued.action) {
                // A bad customer page wipes everything, because the list cannot be continued.
                // Other actions keep their results and only report the error.
                Action.SEARCH, Action.MORE -> State(errorCode = INVALID_RESPONSE)
                else -> state.copy(loading = false, errorCode = INVALID_RESPONSE)
            }
            return false
        }
        // current is checked again after the callback, so a callback that cancels or issues a new
        // request leaves the state untouched.
        if (!acceptResult() || current(request) !== issued) return false
        pending = null
        state = updated
        return true
    }

    /**
     * A null or unlisted status becomes LOOKUP_UPSTREAM_UNAVAILABLE. Revoking errors wipe the
     * whole state, while other errors keep the results and clear loading.
     */
    fun applyFailure(request: Request, status: String?): Boolean {
        current(request) ?: return false
        pending = null
        val code = normalizedStatus(status)
        state = if (code in REVOKING_ERRORS) State(errorCode = code)
            else state.copy(loading = false, errorCode = code)
        return true
    }

    fun cancel() {
        epoch++
        pending = null
        state = state.copy(loading = false)
    }

    fun reset() {
        cancel()
        query = ""
        state = State()
    }

    /**
     * Returns to the customer list by dropping the selection and its orders, and drops any
     * response still in flight.
     */
    fun backToResults() {
        cancel()
        state = withoutOrders(state).copy(selected = null, errorCode = null, ordersTab = false)
    }

    fun showInfo() {
        cancel()
        state = state.copy(errorCode = null, ordersTab = false)
    }

    /**
     * Returns true when the caller should fetch orders: a customer is selected, nothing is
     * loading, and either no orders page has loaded yet or the last attempt ended in an error.
     */
    fun showOrders(): Boolean {
        if (state.selected == null) return false
        state = state.copy(ordersTab = true)
        return !state.loading && (!state.ordersSearched || state.errorCode != null)
    }

    // Only the latest request issued by this session may still change the state.
    private fun current(request: Request): IssuedRequest? {
        val issued = request as? IssuedRequest ?: return null
        return if (issued.owner === owner && issued.epoch == epoch && pending === issued) issued
            else null
    }

    private fun decodeCustomers(
        request: IssuedRequest,
        data: JSONObject,
    ): State {
        val page = integer(data, "pageNo")
        val total = integer(data, "total")
        // Pages must arrive in order. After page 2 is shown only pageNo 3 is accepted, and a fresh
        // search expects 1.
        require(page == state.page + 1L && page in 1..1_000_000 && total >= 0)
        // The total must stay the same across pages, or the appended list would be inconsistent.
        if (request.action == Action.MORE) require(total == state.total)
        val array = data.getJSONArray("items")
        require(array.length() <= 15 && array.length() <= total)
        val customers = (0 until array.length()).map { CustomerPresentation.customer(array.getJSONObject(it)) }
        require(customers.map { it.id }.distinct().size == customers.size)
        if (request.action == Action.MORE) require(customers.none { item -> state.customers.any { it.id == item.id } })
        val more = data.opt("hasMore") as? Boolean ?: throw IllegalArgumentException()
        // hasMore must agree with a page size of 15. For page 2 with total 31, 30 < 31 means
        // hasMore must be true. An empty page may never claim more.
        require(more == (page * 15 < total) && (array.length() > 0 || !more))
        // MORE appends to the shown list and SEARCH replaces it; either way the selection and
        // orders are cleared.
        val updated = if (request.action == Action.MORE) state.customers + customers else customers
        return withoutOrders(state).copy(
            customers = updated.immutable(),
            selected = null,
            searched = true,
            page = page.toInt(),
            total = total,
            more = more,
            ordersTab = false,
        )
    }

    private fun decodeSelection(request: IssuedRequest, data: JSONObject): State {
        val customer = CustomerPresentation.customer(data.getJSONObject("customer"))
        // The returned customer must be the one requested and must still be in the list.
        require(customer.id == request.customerId && state.customers.any { it.id == customer.id })
        return withoutOrders(state).copy(selected = customer, ordersTab = false)
    }

    private fun decodeOrders(request: IssuedRequest, data: JSONObject): State {
        val customerId = requireNotNull(request.customerId)
        require(data.getString("customerId") == customerId &&
            state.selected?.id == customerId)
        val page = integer(data, "pageNo")
        val total = integer(data, "total")
        // Applies the same sequencing rule to orders, so after SELECT or ORDERS reset orderPage
        // only pageNo 1 is valid.
        require(page == state.orderPage + 1L && page in 1..1_000_000 && total >= 0)
        if (request.action == Action.ORDERS_MORE) require(total == state.orderTotal)
        val array = data.getJSONArray("items")
        require(array.length() <= 5 && array.length() <= total)
        val orders = (0 until array.length())
            .map { CustomerPresentation.order(array.getJSONObject(it), customerId) }
            .map { it.copy(lines = it.lines.immutable()) }
        require(orders.map { it.id }.distinct().size == orders.size)
        // After SELECT or ORDERS, state.orders is empty, so this only bites for ORDERS_MORE.
        require(orders.none { order -> state.orders.any { it.id == order.id } })
        val more = data.opt("hasMore") as? Boolean ?: throw IllegalArgumentException()
        // Uses a page size of 5. For page 1 with total 5, 5 < 5 is false, so hasMore must be
        // false.
        require(more == (page * 5 < total) && (array.length() > 0 || !more))
        val start = data.getString("startDate")
        val end = data.getString("endDate")
        // Plain string comparison orders these dates correctly because the pattern fixes
        // four-digit years and two-digit fields.
        require(start.matches(DATE) && end.matches(DATE) && start <= end)
        // Follow-up pages must cover the same date range as the first page.
        if (request.action == Action.ORDERS_MORE)
            require(start == state.startDate && end == state.endDate)
        // New orders are appended to the kept ones; for ORDERS, prepare has already emptied the
        // list.
        return state.copy(
            orders = (state.orders + orders).immutable(),
            ordersSearched = true,
            orderPage = page.toInt(),
            orderTotal = total,
            orderMore = more,
            startDate = start,
            endDate = end,
        )
    }

    private fun withoutOrders(value: State) = value.copy(
        orders = emptyList(),
        ordersSearched = false,
        orderPage = 0,
        orderTotal = 0,
        orderMore = false,
        startDate = "",
        endDate = "",
    )

    /**
     * Copies the list before wrapping it, so later changes to the source list cannot show through.
     */
    private fun <T> List<T>.immutable(): List<T> = Collections.unmodifiableList(toList())
    /**
     * Accepts only Int or Long values, so a number sent as a double or a string fails the
     * response.
     */
    private fun integer(data: JSONObject, key: String): Long =
        data.get(key).let { (it as? Int ?: it as? Long ?: throw IllegalArgumentException()).toLong() }
    private fun normalizedStatus(status: String?): String =
        status?.takeIf { it in KNOWN_ERRORS } ?: UNAVAILABLE

    private companion object {
        const val INVALID_RESPONSE = "LOOKUP_INVALID_RESPONSE"
        const val UNAVAILABLE = "LOOKUP_UPSTREAM_UNAVAILABLE"
        val DATE = Regex("[0-9]{4}-[0-9]{2}-[0-9]{2}")
        // Errors after which the current results can no longer be trusted.
        val REVOKING_ERRORS = setOf("LOGIN_REQUIRED",
            "LOOKUP_SESSION_INVALID", "LOOKUP_ACCESS_DENIED",
            "LOOKUP_IDENTITY_UNAVAILABLE", "LOOKUP_SCOPE_CHANGED",
            "LOOKUP_RESULTS_CHANGED")

        /**
         * Any status outside this set is reported as UNAVAILABLE by normalizedStatus.
         */
        val KNOWN_ERRORS = REVOKING_ERRORS +
            setOf(INVALID_RESPONSE, UNAVAILABLE, "LOOKUP_QUERY_TOO_BROAD",
                "LOOKUP_REQUEST_INVALID")
    }
}
