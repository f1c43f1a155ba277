package dev.octopus.ime.ui

/**
 * Mock data for the commerce surfaces: products with their 供货库存 and customers with their orders.
 */
object CommerceMockData {

    data class Product(
        val code: String,
        val name: String,
        val fill: Int,            // cloth color argb
        val imageCount: Int,      // number of product images
        val stock: Stock,
        // image indices that fail to load.
        val failedImages: Set<Int> = emptySet(),
    )

    /** 供货库存 modes; quantities are display strings ("0" / "56" / "?"). */
    sealed class Stock {
        object None : Stock()
        /** [sum] over all [points]; [scope] describes how many points are covered, or null. */
        data class Points(val sum: String, val scope: String?, val points: List<Point>) : Stock()
    }

    /** One 供货库存点. [rows] → list mode; [sizes] → matrix mode. */
    data class Point(
        val name: String,
        val type: String,
        val qty: String,          // 合计库存
        val rows: List<Row>,
        val sizes: List<String> = emptyList(),   // non-empty ⇒ point-matrix
        val emptyNote: String? = null,
    ) {
        /**
         * Matrix mode is implied by a non-empty sizes list. No separate flag is stored.
         */
        val matrix get() = sizes.isNotEmpty()
    }

    /** list mode: [name] color + [size] + [qty] 库存. matrix mode: [name] color + [cells] per size. */
    data class Row(val name: String?, val size: String? = null, val qty: String? = null, val cells: List<String?> = emptyList())

    const val ACCOUNT = "示例服饰 · 总部账套"
    private const val LONG = "雾霭蓝灰拼藏青"

    // ── scenario query strings ────────────────────────────────────────────────
    const val QUERY_FAILS = "err"
    const val QUERY_NEEDS_LOGIN = "login"
    const val QUERY_SCOPE_CHANGED = "change"
    const val STRIPE = 0

    private val hqRows = listOf(
        Row("条纹", "均码", "40.000000"), Row("白条", "均码", "40.000000"),
        Row("黑条", "均码", "42.000000"), Row("浅灰拼白", "均码", "50.000000"),
    )

    private val sizes = listOf("S", "M", "L", "XL", "2XL", "3XL")

    /**
     * Object properties initialise top to bottom. hq() reads hqRows, so hqRows must stay
     * declared above every Stock that calls hq(). Otherwise the Point would get a null rows list.
     */
    private val single = Stock.Points("172.000000", "覆盖 1 个库存点", listOf(hq()))
    private val unknownSingle = Stock.Points("?", null, listOf(hq()))
    private val unknownMulti = Stock.Points("?", null, listOf(
        hq(),
        Point("南京路店", "门店", "?", listOf(
            Row("条纹", "均码", "6"), Row("黑条", "均码", "?"), Row("白条", "均码", "0"),
        )),
        Point("湖滨店", "门店", "0", listOf(
            Row("条纹", "均码", "0"), Row("黑条", "均码", "0"),
        )),
        Point("城西店", "门店", "?", emptyList(), emptyNote = "该库存点的数量和颜色尺码明细暂未返回。"),
    ))
    /**
     * This also reads sizes and LONG, which must stay declared above it. A null cell is passed
     * as-is rather than as a display string. Rows carry up to one cell per entry of sizes.
     */
    private val multi = Stock.Points("386.500000", "覆盖 4 个库存点", listOf(
        Point("总部", "仓库", "236", listOf(
            matrixRow("黑色", "12", "24", "30", "18", "6", "0"),
            matrixRow("燕麦白", "10", "20", "26", "14", "0", null),
            matrixRow(LONG, "8", "16", "18", "12", "?", null),
            matrixRow(null, "?", "6", "8", "8", null, null),   // partial-unknown row
        ), sizes),
        Point("南京路店", "门店", "88", listOf(
            matrixRow("黑色", "6", "12", "14", "8", "2", "0"),
            matrixRow("燕麦白", "4", "8", "10", "6", "0", "0"),
            matrixRow(LONG, "2", "6", "6", "4", null, null),
        ), sizes),
        Point("湖滨店", "门店", "-2", listOf(
            matrixRow("黑色", "1", "-3", "0", "0", null, null),
            matrixRow("燕麦白", "0", "0", "0", "0", null, null),
        ), sizes),
        Point("广州仓", "仓库", "64.500", listOf(
            matrixRow("黑色", "10.500", "20", "14", "0", "0", "0"),
            matrixRow("燕麦白", "8", "6", "6", "0", null, null),
        ), sizes),
    ))
    private val noSku = Stock.Points("56", "覆盖 1 个库存点", listOf(
        Point("总部", "仓库", "56", emptyList(), emptyNote = "该商品只返回了总数量，没有颜色尺码信息。")))

    private val names = listOf(
        "开衫", "圆领T恤", "直筒牛仔裤", "针织背心", "连帽卫衣",
        "羊毛大衣", "牛津衬衫", "阔腿裤", "半身裙",
        "风衣", "短款夹克", "西装外套", "休闲裤",
        "polo衫", "高领毛衣", "连衣裙", "卫裤", "棉服",
        "马甲", "吊带裙", "工装裤", "羽绒服", "衬衫裙",
    )

    // garment fill colors (argb), indexed like [names]
    private val fills = longArrayOf(
        0x00000000, 0xFFE8E2D6, 0xFF34557A, 0xFF8A9A7B, 0xFF5B6470, 0xFFB08A62,
        0xFFCBD9E8, 0xFF2F3238, 0xFF9C4F46, 0xFFC8B79A, 0xFF47614F, 0xFF39414D,
        0xFF7E7A72, 0xFFD8D2C4, 0xFF6F4E5C, 0xFFA9B8C4, 0xFF50555C, 0xFF3E5468,
        0xFF8D7B5F, 0xFFD6C9D2, 0xFF6A6F4B, 0xFF2A3540, 0xFFB9C7BE,
    )

    /**
     * Keep this below the Stock values it maps and above products. If it moves after products, the
     * lookups run against an uninitialised map.
     */
    private val stocks = mapOf(
        "00129" to unknownSingle, "00131" to single,
        "00132" to noSku, "00133" to multi, "00134" to unknownMulti,
    )

    // image counts; products not listed have 3
    private val counts = mapOf("00129" to 6, "00133" to 4, "00137" to 6, "00132" to 0, "00136" to 0)

    /**
     * Codes run "00129" to "00151", one per entry of names, and index i also picks the fill. So
     * fills must stay at least as long as names, or initialising this object throws.
     */
    val products = names.mapIndexed { i, n ->
        val code = "00${129 + i}"
        Product(
            code, n,
            fill = fills[i].toInt(),
            imageCount = counts[code] ?: 3,
            stock = stocks[code] ?: Stock.None,
            failedImages = if (code == "00137") setOf(1) else emptySet(),
        )
    }

    data class OrderLine(val code: String, val color: String?, val size: String?, val qty: String)
    data class Order(val date: String, val kind: String, val no: String, val store: String, val lines: List<OrderLine>)
    data class Customer(
        val id: String, val name: String, val initials: String, val contact: String?,
        val phone: String, val tail: String, val type: String, val region: String,
        val address: String?, val owner: String?,
        val orders: List<Order>, val ordersFailFirst: Boolean = false,
    )

    val customers = listOf(
        Customer(
            "KH0231", "王姐服装店", "wjfzd", "王丽", "138****6021", "6021",
            "批发客户", "浙江杭州", "杭州市上城区示例服装市场 3 楼", "张敏",
            listOf(
                Order("2026-10-28", "销售", "XS2610280017", "南京路店", listOf(
                    OrderLine("00129", "黑条", "均码", "3"), OrderLine("00133", "黑色", "L", "2"))),
                Order("2026-09-16", "销售", "XS2609160042", "总部", listOf(
                    OrderLine("00131", null, "M", "1.5"), OrderLine("00132", "藏青", null, "4"))),
                Order("2026-08-03", "退货", "TH2608030006", "南京路店", listOf(
                    OrderLine("00130", "白色", "M", "-2"))),
            ),
        ),
        Customer("KH0187", "王记女装", "wjnz", "王晓红", "139****1180", "1180",
            "零售客户", "江苏苏州", null, "李娜",
            listOf(Order("2026-07-21", "销售", "XS2607210009", "湖滨店", listOf(
                OrderLine("00133", "燕麦白", "M", "1")))), ordersFailFirst = true),
        Customer("KH0302", "万佳买手店", "wjmsd", null, "136****7745", "7745",
            "批发客户", "上海", null, null, emptyList(), false),
    )

    /**
     * An unknown code falls back to the first product instead of failing. products is never empty
     * because names is a fixed non-empty list.
     */
    fun product(code: String): Product = products.find { it.code == code } ?: products[0]

    // ── 搜索 ─────────────────────────────────────────────────────────────────
    // 商品: any substring (including digits) of name OR code.
    fun searchProducts(query: String): List<Product> {
        val s = query.trim().lowercase()
        // A blank query yields no results rather than every product.
        if (s.isEmpty()) return emptyList()
        // Matching is by plain substring on the code too, so "013" hits 00130 through 00139.
        return products.filter { it.code.lowercase().contains(s) || it.name.lowercase().contains(s) }
    }
    // 客户: substring of 首字母, 手机尾号 or ID.
    fun searchCustomers(query: String): List<Customer> {
        val s = query.trim().lowercase()
        if (s.isEmpty()) return emptyList()
        return customers.filter {
            // Only the query and id are lowercased here. initials and tail are matched as stored,
            // so they match only when kept lowercase or numeric. For example, "kh02" finds KH0231.
            it.initials.contains(s) || it.tail.contains(s) || it.id.lowercase().contains(s)
        }
    }

    // 总部 warehouse listing the 00129 rows
    private fun hq() = Point("总部", "仓库", "172.000000", hqRows)

    // matrix-mode row: color name + one cell per size
    private fun matrixRow(name: String?, vararg cells: String?) = Row(name, cells = cells.toList())
}
