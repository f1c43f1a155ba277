/*
 * Checks a product lookup response, held as a JSONObject, against a strict wire shape, returning
 * on success and throwing SlhContractFailure("LOOKUP_INVALID_RESPONSE") at the first violation.
 * validate checks the top-level fields, then the images, then each inventory point and its SKU
 * rows, then the aggregate SKU list, and cross-checks counts and totals between these levels.
 * Small helpers each check one value's JSON type and format, and requireWire and bad are the
 * single failure path. Unknown keys fail at every level, while a missing key is read as null and
 * passes only where its helper accepts null.
 */
package dev.octopus.ime.extension.commerce.backend.slh

import java.math.BigDecimal
import java.net.URI
import org.json.JSONArray
import org.json.JSONObject

object SlhProductContract {
    fun validate(item: JSONObject) {
        keys(
            item,
            setOf(
                "styleId",
                "styleCode",
                "styleName",
                "salePrice",
                "priceKind",
                "images",
                "imagesComplete",
                "inventoryScope",
                "inventoryScopeVerified",
                "inventoryCoverageComplete",
                "totalInvnum",
                "inventoryPoints",
                "inventoryPointCount",
                "multiInventorySupported",
                "skus",
            ),
        )
        id(item.opt("styleId"))
        text(item.opt("styleCode"))
        text(item.opt("styleName"))
        // Only this exact price kind and inventory scope pair is accepted.
        requireWire(
            item.opt("priceKind") == "GENERAL_SALE_PRICE" &&
                item.opt("inventoryScope") == "CURRENT_LOGIN_VISIBLE_POINTS",
        )
        decimal(item.opt("salePrice"))
        bool(item.opt("imagesComplete"))
        objects(array(item.opt("images"))).forEach { image ->
            keys(image, setOf("docId", "thumbnailUrl", "originUrl"))
            text(image.opt("docId"))
            listOf("thumbnailUrl", "originUrl").forEach { name ->
                val raw = image.opt(name)
                text(raw)
                if (raw is String && raw.isNotEmpty()) {
                    val uri = try { URI(raw) } catch (e: Exception) { bad() }
                    requireWire(
                        uri.scheme in setOf("https", "http") &&
                            !uri.host.isNullOrEmpty() &&
                            uri.rawUserInfo.isNullOrEmpty(),
                    )
                }
            }
        }
        val points = objects(array(item.opt("inventoryPoints")))
        val scopeVerified = bool(item.opt("inventoryScopeVerified"))
        val complete = bool(item.opt("inventoryCoverageComplete"))
        val advisory = bool(item.opt("multiInventorySupported"))
        // With zero points, inventoryScopeVerified must be false, which in turn forces both the
        // coverage flag and the multi-inventory flag to be false.
        requireWire(
            integer(item.opt("inventoryPointCount")) == points.size.toLong() &&
                scopeVerified == points.isNotEmpty() &&
                (!complete || scopeVerified) &&
                (!advisory || scopeVerified),
        )
        val pointIds = linkedSetOf<String>()
        val pointTotals = mutableListOf<Any?>()
        val rawPointSkus = linkedMapOf<String, MutableList<JSONObject>>()
        points.forEach { point ->
            keys(point, setOf("inventoryId", "inventoryName", "inventoryType", "totalInventory", "skus"))
            // add returns false for a repeated inventoryId, so duplicate points fail. The type
            // must be 1 or 10.
            requireWire(pointIds.add(id(point.opt("inventoryId"))) && integer(point.opt("inventoryType")) in setOf(1L, 10L))
            text(point.opt("inventoryName"))
            decimal(point.opt("totalInventory"))
            pointTotals += point.opt("totalInventory")
            val materialIds = linkedSetOf<String>()
            objects(array(point.opt("skus"))).forEach { sku ->
                sku(sku, aggregate = false)
                val matId = id(sku.opt("matId"))
                // A matId may appear only once within a point but may recur across points.
                // rawPointSkus groups the rows of all points by matId.
                requireWire(materialIds.add(matId))
                rawPointSkus.getOrPut(matId) { mutableListOf() }.add(sku)
            }
        }
        sum(item.opt("totalInvnum"), pointTotals, complete)
        val aggregateSku = linkedSetOf<String>()
        objects(array(item.opt("skus"))).forEach { sku ->
            sku(sku, aggregate = true)
            val matId = id(sku.opt("matId"))
            // Every aggregate SKU needs at least one point row with the same matId.
            val rows = rawPointSkus[matId] ?: bad()
            requireWire(aggregateSku.add(matId))
            // For example, with 3 points and a matId found in only 2 of them, rowComplete is
            // false, so this SKU's invnum must be null.
            val rowComplete = complete && rows.size == points.size
            requireWire(bool(sku.opt("inventoryCoverageComplete")) == rowComplete)
            // JSON null and an absent key both compare as null here.
            rows.forEach { row ->
                listOf("colorId", "sizeId").forEach { name ->
                    requireWire(nullable(row.opt(name)) == nullable(sku.opt(name)))
                }
            }
            sum(sku.opt("invnum"), rows.map { it.opt("invnum") }, rowComplete)
        }
        // Aggregate matIds are unique and all were found in rawPointSkus, so equal sizes mean
        // every point matId has an aggregate row.
        requireWire(aggregateSku.size == rawPointSkus.size)
    }

    /**
     * For aggregate rows the extra coverage key passes this key check, but validate later requires
     * it to be a Boolean.
     */
    private fun sku(sku: JSONObject, aggregate: Boolean) {
        keys(
            sku,
            setOf("matId", "colorId", "colorName", "sizeId", "sizeName", "invnum") +
                if (aggregate) setOf("inventoryCoverageComplete") else emptySet(),
        )
        id(sku.opt("matId"))
        listOf("colorId", "sizeId").forEach { name ->
            requireWire(nullable(sku.opt(name)).let { it == null || (it is String && it.isNotBlank()) })
        }
        text(sku.opt("colorName"))
        text(sku.opt("sizeName"))
        decimal(sku.opt("invnum"))
    }

    // With full coverage the total must equal the sum of its parts; otherwise it must be absent.
    private fun sum(raw: Any?, components: List<Any?>, covered: Boolean) {
        val total = decimal(raw)
        val values = components.map(::decimal)
        // For example, components "2" and "3.50" accept a total of "5.5", because compareTo
        // ignores scale.
        if (!covered || values.any { it == null }) requireWire(total == null) else {
            val sum = values.fold(BigDecimal.ZERO) { acc, value -> acc.add(checkNotNull(value)) }
            requireWire(total != null && total.compareTo(sum) == 0)
        }
    }

    private fun decimal(raw: Any?): BigDecimal? {
        val value = nullable(raw) ?: return null
        // Only plain decimal strings pass, such as "-12.5". Values like "1e3", "+1", ".5" or a
        // JSON number fail.
        requireWire(value is String && value.length <= 256 && value.matches(Regex("-?[0-9]+(?:\\.[0-9]+)?")))
        return try { BigDecimal(value as String) } catch (e: Exception) { bad() }
    }

    fun id(raw: Any?): String {
        // The value must have 1 to 19 digits with no leading zero and must fit in a Long.
        // "9999999999999999999" matches the pattern, but toLongOrNull returns null for it, so it
        // fails.
        requireWire(raw is String && raw.matches(Regex("[1-9][0-9]{0,18}")) && raw.toLongOrNull()?.let { it > 0 } == true)
        return raw as String
    }

    fun integer(raw: Any?): Long {
        // Any other Number type, such as a Double, fails.
        requireWire(raw is Int || raw is Long)
        return (raw as Number).toLong()
    }

    private fun bool(raw: Any?): Boolean {
        requireWire(raw is Boolean)
        return raw as Boolean
    }

    /**
     * Null, absent and JSON null pass, as does any string, including an empty one.
     */
    private fun text(raw: Any?) { requireWire(nullable(raw) == null || raw is String) }

    fun array(raw: Any?): JSONArray {
        requireWire(raw is JSONArray)
        return raw as JSONArray
    }

    /**
     * This only rejects extra keys. Whether a key must be present is left to each field's own
     * check.
     */
    fun keys(value: JSONObject, allowed: Set<String>) =
        requireWire(value.keys().asSequence().all { it in allowed })

    /**
     * Every element must be an object, so a JSON null element fails.
     */
    private fun objects(array: JSONArray): List<JSONObject> = (0 until array.length()).map {
        when (val value = array.opt(it)) {
            is JSONObject -> value
            else -> bad()
        }
    }

    // Maps JSONObject.NULL to a Kotlin null.
    private fun nullable(value: Any?): Any? = if (value === JSONObject.NULL) null else value

    fun requireWire(value: Boolean) {
        if (!value) bad()
    }

    private fun bad(): Nothing = throw SlhContractFailure("LOOKUP_INVALID_RESPONSE")
}
