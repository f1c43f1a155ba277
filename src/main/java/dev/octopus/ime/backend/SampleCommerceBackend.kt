/*
 * Answers the demo extensions' actions with canned JSON and keeps state between calls. A search or
 * customerSearch takes a new random scope token, rewinds the page counter and reloads the product
 * or customer list. Later "more" calls page through that list. Customer actions find the customer
 * by the digits of its id, and order listing keeps its own page counter. Each listing reply
 * carries status OK, the current scope token, a fresh result token and the data.
 */
package dev.octopus.ime.backend

import dev.octopus.ime.extension.api.ExtensionBackend
import dev.octopus.ime.extension.api.ExtensionBackendApi
import dev.octopus.ime.ui.CommerceMockData
import dev.octopus.ime.ui.CommerceMockImages
import java.math.BigDecimal
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * The demo backend SampleBackendTransport loads (meta-data dev.octopus.ime.SAMPLE_BACKEND). It
 * answers the product and customer extensions' legacy actions from CommerceMockData in the reply
 * shapes of the workphone brokers, 15 rows a page (orders 5 a page). The scenario queries answer
 * as an upstream failure, a lapsed login and a changed scope.
 */
class SampleCommerceBackend : ExtensionBackend() {
    /**
     * Set anew on every non-scenario search, so pages of one search share a token and an older
     * search's results carry a different one.
     */
    private var scope = ""
    private var products = emptyList<CommerceMockData.Product>()
    private var customers = emptyList<CommerceMockData.Customer>()
    /**
     * Advanced before slicing on each listing call, so a search's first reply is page 1 and each
     * more call serves the next page.
     */
    private var page = 0
    private var orderPage = 0
    /**
     * Customer ids whose one failing first order request has happened; once added, later
     * customerOrders calls for them succeed.
     */
    private val failedOrders = mutableSetOf<String>()

    override fun request(action: String, params: JSONObject, api: ExtensionBackendApi): JSONObject {
        val keyword = params.optString("keyword").trim()
        if (action == "search" || action == "customerSearch") {
            // A keyword matching a scenario, compared lowercased, answers with that status alone
            // and leaves the previous search's lists, page and scope untouched.
            SCENARIOS[keyword.lowercase()]?.let { return status(it) }
            scope = UUID.randomUUID().toString()
            page = 0
            if (action == "search") products = CommerceMockData.searchProducts(keyword)
            else customers = CommerceMockData.searchCustomers(keyword)
        }
        // Compared as strings: id "KH0231" matches a customerId param of "231". params.opt returns
        // the raw value, so a numeric 231 does not equal it.
        val chosen = customers.find { number(it.id) == params.opt("customerId") }
        val data = JSONObject().put("providerType", "SLH").put("accountSetId", "1")
        when (action) {
            "search", "more" -> paged(data, products.map(::product), 15, ++page)
            "customerSearch", "customerMore" -> paged(data, customers.map(::customer), 15, ++page)
            "customerSelect" -> data.put("customer", customer(chosen ?: return status(CHANGED)))
            "customerOrders", "customerOrdersMore" -> {
                chosen ?: return status(CHANGED)
                // Only customerOrders rewinds order paging and can fail once; customerOrdersMore
                // continues from orderPage.
                if (action == "customerOrders") {
                    orderPage = 0
                    // A customer marked to fail answers its first order request with an outage.
                    if (chosen.ordersFailFirst && failedOrders.add(chosen.id)) return status("LOOKUP_UPSTREAM_UNAVAILABLE")
                }
                // With no orders, both ends of the date range are today as yyyy-MM-dd. Otherwise
                // min and max compare the date strings as text.
                val dates = chosen.orders.map { it.date }.ifEmpty { listOf(SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(Date())) }
                data.put("customerId", number(chosen.id)).put("startDate", dates.min()).put("endDate", dates.max())
                paged(data, chosen.orders.map { order(chosen, it) }, 5, ++orderPage)
            }
            // Insert and image preparation hand back the row's text under the caller's tokens.
            "prepareInsert", "prepareImages" -> return products.find { number(it.code) == params.opt("productId") }
                ?.let { status("OK").put("scopeToken", params.opt("scopeToken")).put("resultToken", params.opt("resultToken")).put("text", it.code) }
                ?: status(CHANGED)
            else -> return status("LOOKUP_REQUEST_INVALID")
        }
        // Reached only by the listing and customerSelect actions; prepare actions, scenarios and
        // failures return earlier.
        return status("OK").put("scopeToken", scope).put("resultToken", UUID.randomUUID().toString()).put("data", data)
    }

    private fun status(value: String) = JSONObject().put("status", value)

    /**
     * Page is 1-based. With 32 rows at size 15, page 2 takes rows 15 to 29 and hasMore is 30 < 32,
     * true. Page 3 takes rows 30 and 31, and hasMore is false.
     */
    private fun paged(data: JSONObject, rows: List<JSONObject>, size: Int, page: Int) {
        data.put("items", JSONArray(rows.drop((page - 1) * size).take(size))).put("pageNo", page)
            .put("total", rows.size).put("hasMore", page * size < rows.size)
    }

    /** Mock codes carry leading zeros ("00129", "KH0231"); ids are their digits without them. */
    private fun number(code: String) = code.filter(Char::isDigit).trimStart('0')

    /**
     * Keeps plain decimals like "12" or "-3.5"; "1,200" or null gives null. JSONObject.put with
     * null removes the key, so such fields are left out.
     */
    private fun decimal(value: String?) = value?.takeIf { it.matches(Regex("-?[0-9]+(?:\\.[0-9]+)?")) }

    private fun product(value: CommerceMockData.Product): JSONObject {
        // Only point-based stock yields per-point and per-SKU figures; any other stock kind leaves
        // points empty.
        val stock = value.stock as? CommerceMockData.Stock.Points
        val points = stock?.points.orEmpty()
        // A coverage note means every point reported its stock.
        val complete = stock?.scope != null
        // One SKU list per point, in points' order. A matrix point yields each non-null cell with
        // the size at that cell's column; a plain point yields one SKU from its row's size and
        // qty.
        val pointSkus = points.map { point ->
            point.rows.flatMap { row ->
                if (point.matrix) row.cells.mapIndexedNotNull { index, cell -> cell?.let { sku(row.name, point.sizes[index], it) } }
                else listOf(sku(row.name, row.size, row.qty))
            }
        }
        // Merges SKUs of the same color and size across points. Counts "3" and "2.5" with complete
        // coverage give invnum "5.5". A missing count or incomplete coverage drops invnum and sets
        // inventoryCoverageComplete to false.
        val skus = pointSkus.flatten().groupBy { it.opt("colorName") to it.opt("sizeName") }.values.map { rows ->
            val counts = rows.map { decimal(it.opt("invnum") as? String) }
            val known = complete && counts.all { it != null }
            // The first row is copied through its JSON text, so these puts leave the per-point SKU
            // objects under inventoryPoints unchanged.
            JSONObject(rows[0].toString()).put("invnum", if (known) counts.sumOf { BigDecimal(it) }.toPlainString() else null)
                .put("inventoryCoverageComplete", known)
        }
        // inventoryScopeVerified is true only when at least one point exists; totalInvnum is
        // dropped unless stock.sum is a plain decimal.
        return JSONObject().put("styleId", number(value.code)).put("styleCode", value.code).put("styleName", value.name)
            .put("priceKind", "GENERAL_SALE_PRICE").put("inventoryScope", "CURRENT_LOGIN_VISIBLE_POINTS")
            .put("inventoryScopeVerified", points.isNotEmpty()).put("inventoryCoverageComplete", complete)
            .put("totalInvnum", decimal(stock?.sum)).put("imagesComplete", true).put("inventoryPointCount", points.size)
            .put("inventoryPoints", JSONArray(points.mapIndexed { index, point ->
                JSONObject().put("inventoryId", "${index + 1}").put("inventoryName", point.name)
                    .put("inventoryType", if (point.type == "仓库") 1 else 10).put("totalInventory", decimal(point.qty))
                    .put("skus", JSONArray(pointSkus[index]))
            }))
            .put("skus", JSONArray(skus))
            .put("images", JSONArray((0 until value.imageCount).map { shot ->
                val url = CommerceMockImages.url(value.code, shot, shot in value.failedImages)
                // Thumbnail and origin carry the same URL, so any shot's URL appears under both
                // fields.
                JSONObject().put("docId", "${value.code}-$shot").put("thumbnailUrl", url).put("originUrl", url)
            }))
    }

    private fun sku(color: String?, size: String?, count: String?) =
        JSONObject().put("colorName", color).put("sizeName", size).put("invnum", decimal(count))

    /**
     * lastPurchaseDate is JSONObject.NULL when there are no orders, so the key stays present
     * instead of being removed.
     */
    private fun customer(value: CommerceMockData.Customer) = JSONObject().put("customerId", number(value.id))
        .put("name", value.name).put("mobile", value.phone).put("vipCode", value.id).put("address", value.address)
        .put("sellerName", value.owner).put("contactName", value.contact).put("customerType", value.type)
        .put("region", value.region).put("lastPurchaseDate", value.orders.maxOfOrNull { it.date } ?: JSONObject.NULL)

    /**
     * amount is always "0", and quantity sums line quantities exactly as BigDecimal. Each line is
     * written as a one-size matrix whose size id "1" keys the line's qty.
     */
    private fun order(customer: CommerceMockData.Customer, value: CommerceMockData.Order) = JSONObject()
        .put("saleId", number(value.no)).put("customerId", number(customer.id)).put("invalid", false)
        .put("saleDate", value.date).put("billNo", value.no).put("documentType", if (value.kind == "退货") "RETURN" else "SALE")
        .put("shopName", value.store).put("quantity", value.lines.sumOf { BigDecimal(it.qty) }.toPlainString()).put("amount", "0")
        .put("lines", JSONArray(value.lines.map { line ->
            val image = CommerceMockImages.url(line.code, 0, false).takeIf { CommerceMockData.product(line.code).imageCount > 0 }
            // imgUrl and imgUrlBig are dropped when the line's product has no images.
            JSONObject().put("displayMode", "matrix").put("code", line.code).put("name", CommerceMockData.product(line.code).name)
                .put("imgUrl", image).put("imgUrlBig", image)
                .put("matrix", JSONObject().put("sizes", JSONArray().put(JSONObject().put("sizeIdText", "1").put("sizeName", line.size)))
                    .put("rows", JSONArray().put(JSONObject().put("color", line.color).put("qtyBySize", JSONObject().put("1", line.qty)))))
        }))

    private companion object {
        const val CHANGED = "LOOKUP_RESULTS_CHANGED"
        // Scenario keywords map to the status their search answers with instead of results.
        val SCENARIOS = mapOf(
            CommerceMockData.QUERY_FAILS to "LOOKUP_UPSTREAM_UNAVAILABLE",
            CommerceMockData.QUERY_NEEDS_LOGIN to "LOGIN_REQUIRED",
            CommerceMockData.QUERY_SCOPE_CHANGED to "LOOKUP_SCOPE_CHANGED",
        )
    }
}
