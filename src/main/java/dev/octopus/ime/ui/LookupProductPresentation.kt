/*
 * Turns one product JSON object into a LookupPanel.Product, throwing on anything outside a strict
 * shape. decode first checks the style id and the fixed price and scope markers. It then builds
 * inventory points, style-level variants and images through the local helpers text and decimal,
 * which throw on values of the wrong type. Stock counts are kept only when both coverage flags are
 * true, so the panel gets null instead of a partial total.
 */
package dev.octopus.ime.ui

import org.json.JSONObject

object LookupProductPresentation {
    fun decode(item: JSONObject): LookupPanel.Product {
        // styleId must be 1 to 19 digits with no leading zero, so "0123" fails. The three flags
        // must be real JSON booleans, so the string "true" fails. require throws
        // IllegalArgumentException and getString throws JSONException on a missing key.
        val styleId = item.getString("styleId"); require(Regex("""[1-9][0-9]{0,18}""").matches(styleId)); require(item.getString("priceKind") == "GENERAL_SALE_PRICE" && item.getString("inventoryScope") == "CURRENT_LOGIN_VISIBLE_POINTS"); require(item.opt("inventoryCoverageComplete") is Boolean && item.opt("inventoryScopeVerified") is Boolean && item.opt("imagesComplete") is Boolean)
        // A missing key or JSON null becomes null, but any other non-string value, such as the
        // number 5, throws.
        fun text(value: Any?): String? = if (value == null || value == JSONObject.NULL) null else { require(value is String); value }
        // Accepts "-12.50" or "7" but rejects "1e3", ".5", "+1" and any string longer than 256
        // characters.
        fun decimal(value: Any?): String? = text(value)?.also { require(it.length <= 256 && Regex("""-?[0-9]+(?:\.[0-9]+)?""").matches(it)) }
        val complete = item.getBoolean("inventoryCoverageComplete") && item.getBoolean("inventoryScopeVerified")
        // Only style-level SKUs carry their own coverage flag; SKUs under an inventory point are always usable.
        fun variant(json: JSONObject, requireScope: Boolean): LookupPanel.Variant {
            // For a style-level SKU, usable needs item-level completeness and its own flag. For
            // example, complete=true with a SKU flag of false drops that SKU's invnum to null.
            val usable = if (requireScope) { require(json.opt("inventoryCoverageComplete") is Boolean); complete && json.getBoolean("inventoryCoverageComplete") } else true
            val invnum = decimal(json.opt("invnum"))
            return LookupPanel.Variant(text(json.opt("colorName")), text(json.opt("sizeName")), invnum.takeIf { usable }, usable)
        }
        // inventoryType may only be 1 or 10. A point's totalInventory is passed through without
        // the coverage check that applies to totalInvnum.
        val points = item.getJSONArray("inventoryPoints").let { array -> (0 until array.length()).map { i -> val point = array.getJSONObject(i); val type = point.getInt("inventoryType"); require(type == 1 || type == 10); val skus = point.getJSONArray("skus"); LookupPanel.InventoryPoint(text(point.opt("inventoryName")), type, decimal(point.opt("totalInventory")), (0 until skus.length()).map { index -> variant(skus.getJSONObject(index), false) }) } }
        val skus = item.getJSONArray("skus"); val images = item.getJSONArray("images")
        // A null styleCode or styleName becomes an empty string. totalInvnum is null unless
        // complete is true.
        return LookupPanel.Product(styleId, text(item.opt("styleCode")) ?: "", text(item.opt("styleName")) ?: "", decimal(item.opt("salePrice")), decimal(item.opt("totalInvnum")).takeIf { complete }, complete, variants = (0 until skus.length()).map { variant(skus.getJSONObject(it), true) }, inventoryPoints = points, images = (0 until images.length()).map { i -> val image = images.getJSONObject(i); LookupPanel.Image(text(image.opt("docId")), text(image.opt("thumbnailUrl")), text(image.opt("originUrl"))) }, imagesComplete = item.getBoolean("imagesComplete"))
    }
}
