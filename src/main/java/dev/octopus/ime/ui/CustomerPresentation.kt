/*
 * Validates customer and order JSON rows and turns them into display objects with normalized text,
 * ids and decimal strings. Text fields must be strings or null, and blank text becomes null. Ids
 * must be positive decimal integers with no leading zero. order() expands each item: a flat item
 * yields one line, and a matrix item yields one line per colour row and size present in qtyBySize.
 * Any invalid input throws from require, error or the JSON getters, so callers must catch those
 * exceptions.
 */
package dev.octopus.ime.ui

import java.math.BigDecimal
import org.json.JSONObject

/**
 * 把桌面端返回的客户/订单 JSON 校验后转成展示用对象。
 */
object CustomerPresentation {
    private const val MAX_ORDER_LINES = 3000
    private const val MAX_MATRIX_SIDE = 200

    data class Customer(
        val id: String, val name: String?, val mobile: String?, val code: String?,
        val address: String?, val shop: String?, val seller: String?,
        val contact: String? = null, val type: String? = null, val region: String? = null,
        val lastPurchase: String? = null, val noPurchase: Boolean = false,
    )

    data class Line(
        val code: String?, val name: String?, val color: String?, val size: String?,
        val quantity: String?, val image: LookupPanel.Image?,
    )

    data class Order(
        val id: String, val customerId: String, val date: String?, val number: String?,
        val shop: String?, val kind: String?, val quantity: String, val amount: String,
        val lines: List<Line>,
    )

    // 字段须为字符串或 null,长度 ≤ 2048;空白视为 null。
    private fun JSONObject.text(name: String) = opt(name).let { v -> require(v == null || v == JSONObject.NULL || v is String); (v as? String)?.also { require(it.length <= 2048) }?.takeIf { it.isNotBlank() } }
    /**
     * The pattern rejects zero and leading zeros, so "0012" fails and "12" passes; a missing or
     * blank field fails requireNotNull.
     */
    private fun JSONObject.id(name: String) = requireNotNull(text(name)).also { require(it.matches(Regex("[1-9][0-9]{0,18}"))) }
    /**
     * Accepts a Number or a String, so "1.500" becomes "1.5" and "1E+2" becomes "100"; an absent
     * key or JSON null gives null.
     */
    fun decimal(raw: Any?): String? = raw?.takeIf { it != JSONObject.NULL }?.let { v -> require(v is Number || v is String); BigDecimal(v.toString()).also { require(it.precision() <= 40 && it.scale() in -20..20) }.stripTrailingZeros().toPlainString() }
    fun mobile(value: String?) = when {
        value == null -> null
        // An 11-digit value keeps its first three and last four digits, so "13812345678" becomes
        // "138****5678"; any other value is returned unchanged.
        value.matches(Regex("[0-9]{11}")) -> "${value.take(3)}****${value.takeLast(4)}"
        else -> value
    }

    fun customer(row: JSONObject) = Customer(
        row.id("customerId"), row.text("name"), row.text("mobile"), row.text("vipCode"), row.text("address"), row.text("shopName"),
        row.text("sellerName"), row.text("contactName"), row.text("customerType"), row.text("region"),
        row.text("lastPurchaseDate")?.take(10), row.has("lastPurchaseDate") && row.isNull("lastPurchaseDate"),
    )

    fun order(row: JSONObject, customerId: String): Order {
        // The row must belong to the customer being shown.
        require(row.id("customerId") == customerId)
        val items = row.getJSONArray("lines"); require(items.length() <= 1000); val lines = mutableListOf<Line>()
        repeat(items.length()) { index ->
            val item = items.getJSONObject(index); val code = item.text("code"); val name = item.text("name")
            val imageUrl = item.text("imgUrl"); val bigImageUrl = item.text("imgUrlBig")
            // An image is built only when at least one URL is present.
            val image = if (imageUrl == null && bigImageUrl == null) null else LookupPanel.Image(null, imageUrl, bigImageUrl)
            when (item.getString("displayMode")) {
                "flat" -> lines.add(Line(code, name, null, null, decimal(item.getJSONObject("flat").opt("num")), image))
                "matrix" -> {
                    val matrix = item.getJSONObject("matrix"); val sizes = matrix.getJSONArray("sizes"); val rows = matrix.getJSONArray("rows")
                    require(sizes.length() <= MAX_MATRIX_SIDE && rows.length() <= MAX_MATRIX_SIDE)
                    repeat(rows.length()) { row ->
                        val matrixRow = rows.getJSONObject(row); val quantities = matrixRow.getJSONObject("qtyBySize")
                        repeat(sizes.length()) { size ->
                            val sizeValue = sizes.getJSONObject(size); val key = sizeValue.text("sizeIdText") ?: sizeValue.get("sizeId").also { require(it is Int || it is Long) }.toString()
                            // Cells missing from qtyBySize add no line, so a 3×4 matrix with 5
                            // keys gives 5 lines.
                            if (quantities.has(key)) lines.add(Line(code, name, matrixRow.text("color"), sizeValue.text("sizeName"), decimal(quantities.opt(key)), image))
                        }
                    }
                }
                else -> error("Invalid order presentation")
            }
            // The cap counts lines from all items so far and is checked once each item has been
            // expanded.
            require(lines.size <= MAX_ORDER_LINES)
        }
        // Quantity and amount are mandatory, and a missing or null value fails requireNotNull.
        return Order(row.id("saleId"), customerId, row.text("saleDate"), row.text("billNo"), row.text("shopName"), row.text("documentType"), requireNotNull(decimal(row.opt("quantity"))), requireNotNull(decimal(row.opt("amount"))), lines)
    }
}
